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
			try {
				Request request = null;
				Socket socket = serverSocket.accept();
				ObjectInputStream is = new ObjectInputStream(socket.getInputStream());
				request = (Request) is.readObject();
				Object command = BTSUtility.getCommand(request.getCommand());

				if (command != null && command instanceof TCPServerCommand) {
					TCPServerCommand tcpCommand = (TCPServerCommand) command;
					tcpCommand.setRequest(request);
					tcpCommand.setSocket(socket);
					tcpCommand.setConfig(myconfig);
					Thread t = new Thread(tcpCommand,"TCPServerCommand");	
					t.start();
				} else {
					throw new ClassNotFoundException(Messages.getString("TCPServer.1"));
				}

			} catch (SocketException e)  {
				// the server socket was closed by stop()
				logger.info(Messages.getString("TCPServer.2"));
				active = false;
				
			} catch (Exception e) {
				logger.error(Messages.getString("TCPServer.3"), e);
			}
		}
		logger.info(Messages.getString("TCPServer.4"));
	}
	
	public void stop() throws IOException{
		if (serverSocket !=  null) {
			serverSocket.close();
			serverSocket = null;
		}	
	}
}
