/*
 * Base for handlers of a received multicast Request. MulticastServer fills in the request, packet
 * and config through the setters, then runs the instance on its own thread, where run passes them
 * to the subclass's execute.
 */
package jp.pritelix.bts.network.command;

import java.net.DatagramPacket;
import java.net.InetAddress;

import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.util.Logging;

public abstract class MulticastServerCommand implements Runnable, Logging{
	
	private NetworkConfig myconfig = null;
	private Request request = null;
	private DatagramPacket packet = null;

	public void setPacket(DatagramPacket packet){
		this.packet = packet;
	}
	
	
	public void setRequest(Request request) {
		this.request = request;
	}
	
	public void setConfig(NetworkConfig myconfig) {
		this.myconfig = myconfig;
	}

	/**
	 * Needs setPacket to have been called; gives the sender's address from the datagram.
	 */
	protected InetAddress getRequestClient(){
		return packet.getAddress();
	}
	
	public void run() {
		execute(request,myconfig);
	}
	
	public abstract void execute(Request request, NetworkConfig config) ;

}
