/*
 * Accepts TCP connections on the configured port and reads one serialized Request from each
 * through an ObjectInputStream with IOUtility's filter. It then hands the open socket to the
 * matching TCPServerCommand on a new thread, which owns replying. It runs until stop closes the
 * server socket.
 */
package jp.pritelix.bts.network.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.command.TCPServerCommand;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.IOUtility;
import jp.pritelix.bts.util.Logging;

class TCPServer implements Runnable, Logging {

	private NetworkConfig myconfig = null;
	private ServerSocket serverSocket = null;

	public TCPServer(NetworkConfig myconfig) throws IOException {
		this.myconfig = myconfig;
		int port = myconfig.getTCPPort();
		serverSocket = new ServerSocket(port);
		logger.info(Messages.getString("TCPServer.0") + port + "}");
	}

	public void run() {
		boolean active = true;
		while (active && serverSocket != null) {
			Socket socket = null;
			try {
				Request request = null;
				// Blocks here. Once stop closes the server socket, accept throws while socket is
				// still null, and the SocketException handler uses that to tell shutdown from a
				// client failure.
				socket = serverSocket.accept();
				ObjectInputStream is = new ObjectInputStream(socket.getInputStream());
				// The filter is set before readObject so it applies to the request object.
				is.setObjectInputFilter(IOUtility.FILTER);
				request = (Request) is.readObject();
				Object command = BTSUtility.getCommand(request.getCommand());

				if (command != null && command instanceof TCPServerCommand) {
					TCPServerCommand tcpCommand = (TCPServerCommand) command;
					tcpCommand.setRequest(request);
					// The socket is left open here for the command thread to use.
					tcpCommand.setSocket(socket);
					tcpCommand.setConfig(myconfig);
					Thread t = new Thread(tcpCommand,"TCPServerCommand");	
					t.start();
				} else {
					throw new ClassNotFoundException(Messages.getString("TCPServer.1"));
				}

			} catch (SocketException e)  {
				if (socket == null) {
					// the server socket was closed by stop()
					logger.info(Messages.getString("TCPServer.2"));
					active = false;
				} else {
					// the client dropped its connection
					logger.error(Messages.getString("TCPServer.3"), e);
					close(socket);
				}
				
			} catch (Exception e) {
				logger.error(Messages.getString("TCPServer.3"), e);
				// On any failure before hand-off the server closes the connection itself; socket
				// is still null if accept failed.
				close(socket);
			}
		}
		logger.info(Messages.getString("TCPServer.4"));
	}
	
	/**
	 * Close errors are ignored since the connection is being dropped anyway.
	 */
	private void close(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}

	public void stop() throws IOException{
		if (serverSocket !=  null) {
			serverSocket.close();
			serverSocket = null;
		}	
	}
}
