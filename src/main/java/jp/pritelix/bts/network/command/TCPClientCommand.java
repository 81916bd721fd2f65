package jp.pritelix.bts.network.command;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.Response;
import jp.pritelix.bts.util.IOUtility;

/**
 * A client command that sends one Request to the TCP server of a member
 * and reads its Response.
 */
public abstract class TCPClientCommand {

	protected NetworkConfig myconfig = null;

	protected String host = null;

	protected int port = -1;

	private int timeout = 0;

	private Response response = null;

	public TCPClientCommand(NetworkConfig myconfig, String host, int port) {
		this.myconfig = myconfig;
		this.host = host;
		this.port = port;
		this.timeout = myconfig.getSendTimeout();
	}

	/**
	 * Sets the connect and read timeout in milliseconds.
	 * @param timeout timeout
	 */
	protected void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Sends the request and waits for the response of the server.
	 * @param request request
	 * @return response
	 * @throws Exception connection, timeout or stream error
	 */
	protected Response send(Request request) throws Exception {
		// Cleared first, so a failed send makes isSuccessful false instead of reporting the
		// previous response.
		response = null;
		Socket socket = new Socket();
		try {
			// The same timeout bounds the connect and, through setSoTimeout, every read; 0 waits
			// without limit.
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(request);
			os.flush();
			// Created after the request is flushed, since this constructor blocks reading the
			// server's stream header.
			ObjectInputStream is = new ObjectInputStream(socket.getInputStream());
			// Set before readObject, so classes outside the filter are rejected while reading.
			is.setObjectInputFilter(IOUtility.FILTER);
			response = (Response) is.readObject();
			return response;
		} finally {
			socket.close();
		}
	}

	/**
	 * Returns whether the last send got a response with the code "okay".
	 * @return true if successful
	 */
	public boolean isSuccessful() {
		return response != null && "okay".equals(response.getCode());
	}
}
