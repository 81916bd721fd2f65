/*
 * Base for commands that broadcast a Request. send serializes it with IOUtility and transmits it
 * as one datagram to the multicast address and port taken from the NetworkConfig given at
 * construction.
 */
package jp.pritelix.bts.network.command;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.util.IOUtility;

public abstract class MulticastClientCommand  {
	
	protected NetworkConfig myconfig = null;

	public MulticastClientCommand(NetworkConfig myconfig){
		this.myconfig = myconfig;
	}

	protected void send(Request request) throws IOException{
		MulticastSocket socket = null;
		InetAddress multicastAdrs = null;
		
		try {
			int port = myconfig.getMulticastPort();
			String address = myconfig.getMulticastAddress();
			
			// A fresh unbound socket is used for each send. It is closed in finally even when
			// resolving the address or sending fails, and the IOException still reaches the
			// caller.
			socket = new MulticastSocket();
			multicastAdrs = InetAddress.getByName(address);
			byte[] bytes = IOUtility.toByte(request);
			DatagramPacket packet = new DatagramPacket(bytes, bytes.length,
					multicastAdrs, port);
			socket.send(packet);
			
		} finally {

			if (socket != null) {
				socket.close();
				socket = null;
			}
		}
	}
}
