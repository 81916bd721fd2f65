/*
 * Listens on the configured multicast group and dispatches each incoming Request to a
 * MulticastServerCommand on its own thread. The constructor opens and joins the group, and run
 * loops on receive until stop closes the socket. Each packet is deserialized, then dropped if it
 * came from this host or carries another project's SSID, and otherwise looked up by command name
 * through BTSUtility.
 */
package jp.pritelix.bts.network.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.command.MulticastServerCommand;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.IOUtility;
import jp.pritelix.bts.util.Logging;


class MulticastServer implements Runnable,Logging {
	
	private NetworkConfig myconfig = null;
	private MulticastSocket multicastSocket = null;
	private InetAddress multicastAddrss = null;

	public MulticastServer(NetworkConfig myconfig) throws IOException {
		this.myconfig = myconfig;
		
		String address = myconfig.getMulticastAddress();
		int port = myconfig.getMulticastPort();
		// Binds to the port before joining. If joining fails the socket is closed so the port is
		// freed, and the exception goes on to the caller.
		multicastSocket = new MulticastSocket(port);
		try {
			multicastAddrss = InetAddress.getByName(address);
			multicastSocket.joinGroup(multicastAddrss);	
		} catch (IOException e) {
			multicastSocket.close();
			throw e;
		}
		logger.info(Messages.getString("MulticastServer.0") + port + ",MulticastAddress:" + address + "}");
	}

	public void run() {
		Request request = null;
		boolean active = true;

		while (active && multicastSocket != null) {
			try {
				// Each datagram gets a new 1024-byte buffer, and the whole buffer is passed to
				// deserialization. The packet handed to a command thread is therefore not
				// overwritten by the next receive.
				byte[] buf = new byte[1024];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				multicastSocket.receive(packet);
				byte[] receiveData = packet.getData();
				request = (Request) IOUtility.toObject(receiveData);
				
				// ignore packets sent from this host
				if (isLocalRequest(packet)) {
					continue;
				}
				
				if (!isMyProject(request)) {
					logger.info(Messages.getString("MulticastServer.1")+request.getSSID());
					continue;
				}
				
				Object command = BTSUtility.getCommand(request.getCommand());

				if (command != null && command instanceof MulticastServerCommand) {
					MulticastServerCommand udpCommand = (MulticastServerCommand) command;
					udpCommand.setRequest(request);
					udpCommand.setPacket(packet);
					udpCommand.setConfig(myconfig);
					Thread t = new Thread(udpCommand,"MulticastServerCommand");	
					t.start();
				} else {
					// Caught by the generic handler below, so an unknown command is logged and the
					// loop keeps running.
					throw new ClassNotFoundException(Messages.getString("MulticastServer.2"));
				}

			} catch (SocketException e) {
				// the socket was closed by stop()
				logger.info(Messages.getString("MulticastServer.3"));
				active = false;
				
			} catch (Exception e) {
				// Bad packets, including one with a missing SSID, are logged and skipped without
				// stopping the server.
				logger.error(Messages.getString("MulticastServer.4"), e);
			}
		}
		logger.info(Messages.getString("MulticastServer.5"));
	}

	public void stop() throws IOException {

		if (multicastSocket != null) {
			try {
				// Leaves the group first. The finally still closes and clears the socket if
				// leaving fails, and closing makes receive in run throw a SocketException that
				// ends the loop.
				multicastSocket.leaveGroup(multicastAddrss);
			} finally {
				multicastSocket.close();
				multicastSocket = null;
			}
		}	
	}
	
	private boolean isMyProject(Request request) {
		
		String requestSSID = request.getSSID();
		if (requestSSID == null || requestSSID.equals("")) {
			throw new IllegalArgumentException(Messages.getString("MulticastServer.6"));
		}
		String mySSID = CurrentProject.getInsance().getSSID();
		return mySSID.equals(requestSSID);
		
	}
	
	private boolean isLocalRequest(DatagramPacket packet) {
		try {
			String localAddress = InetAddress.getLocalHost().getHostAddress();
			String remoteAddress = packet.getAddress().getHostAddress();
			return localAddress.equals(remoteAddress);
		} catch (Exception e) {
			return false;
		}
	}
	
}
