/*
 * Base for handlers of a Request that arrived over a TCP connection. TCPServer sets the request,
 * socket and config, then runs the instance on a new thread, and run calls execute with a fresh
 * empty Response for the subclass to fill and send back through reply.
 */
package jp.pritelix.bts.network.command;

import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.Response;
import jp.pritelix.bts.util.Logging;

public abstract class TCPServerCommand implements Runnable, Logging {
	private NetworkConfig myconfig = null;
	private Request request = null;
	private Socket socket = null;
	
	public void setSocket(Socket socket) {
		this.socket = socket;
	}
	
	public void setConfig(NetworkConfig myconfig) {
		this.myconfig = myconfig ;
	}
	
	public void setRequest(Request request) {
		this.request = request;
	}
	
	protected void reply(Response response){
		ObjectOutputStream os;
		try {
			// Closing the object stream also closes the socket's output and with it the socket, so
			// reply works once per request. Failures are logged, not thrown.
			os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(response);
			os.flush();
			os.close();
		} catch (Exception e) {
			logger.fatal(e.getMessage(),e);
		}
		
	}
		
	protected InetAddress getRequestClient(){
		return socket.getInetAddress();
	}
	
	public void run() {
		Response response = new Response();
		execute(request,response,myconfig);
	}
	
	public abstract void execute(Request request, Response response, NetworkConfig config);
}
