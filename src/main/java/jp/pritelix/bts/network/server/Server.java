/*
 * Single entry point that starts and stops the two listeners, a MulticastServer and a TCPServer.
 * Both are built from one shared NetworkConfig and each runs on its own thread.
 */
package jp.pritelix.bts.network.server;

import java.io.IOException;

import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.ui.BtsException;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.Logging;

public class Server implements Logging{
	private static Server server;
	
	private MulticastServer multicastServer = null;
	private TCPServer tcpServer = null;
	
	private Server(){
	}
	
	public static synchronized Server getServer(){
		if(server==null){
			server = new Server();	
		}
		return server;
	}

	public void startServer()throws BtsException{
		// stop servers left over from a previous start
		if (multicastServer != null) {
			try {
				multicastServer.stop();
			} catch (Exception e) {
			}
		}
		
		if (tcpServer != null) {
			try {
				tcpServer.stop();
			} catch (Exception e) {
			}
		}

		// Both servers share this one config instance.
		NetworkConfig config = new NetworkConfig();

		try {
			multicastServer = new MulticastServer(config);
		} catch (IOException e) {
			String msg = Messages.getString("Server.0") + Messages.getString("Server.1")
							+ config.getMulticastPort() + Messages.getString("Server.2");
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
			stopServer();
			throw new BtsException(msg, e);
		}
		
		try {
			tcpServer = new TCPServer(config);
		} catch (IOException e) {
			String msg = Messages.getString("Server.3") + Messages.getString("Server.4")
							+config.getTCPPort() + Messages.getString("Server.5");
			// The multicast socket opened above is released before the error is raised.
			stopServer();
			throw new BtsException(msg, e);
		}
		
		// Threads start only after both sockets are open, so a failed start launches no listener.
		Thread multicastThread = new Thread(multicastServer, "MulticastServer"); 
		multicastThread.start();
		
		Thread tcpThread = new Thread(tcpServer, "TCPServer"); 
		tcpThread.start();
		logger.info(Messages.getString("Server.6"));    
		
	}
		
	public void stopServer() {
		
		// Each server is stopped in its own try, so a failure on one still lets the other stop. A
		// field is nulled only after its stop succeeds.
		try {
			if (multicastServer != null) {
				multicastServer.stop();
				multicastServer = null;
			}
		} catch (Exception e) {
			logger.fatal( e);
		}

		try {
			if (tcpServer != null) {
				tcpServer.stop();
				tcpServer = null;
			}
		} catch (Exception e) {
			logger.fatal( e);
		}
	}	
}
