/*
 * Plain holder for one peer's name, IP address, host name and port. Equality is decided by address
 * alone, so two records for the same address match whatever their names or ports.
 */
package jp.pritelix.bts.network;

public class ClientInfo {

	protected String clientName = null;
	protected String clientAddress = null;
	protected String clientHostName = null;
	protected Integer port = null;

	public String getClientAddress() {
		return clientAddress;
	}

	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}

	public String getClientHostName() {
		return clientHostName;
	}

	public void setClientHostName(String clientHostName) {
		this.clientHostName = clientHostName;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}
	
	/**
	 * Boxes a primitive port so callers holding an int need not wrap it themselves.
	 */
	public void setPort(int port) {
		this.port = new Integer(port);
	}

	public boolean equals(Object obj) {
		if (obj instanceof ClientInfo) {
			ClientInfo that = (ClientInfo) obj;
			return this.clientAddress.equals(that.getClientAddress());
		}
		return false;
	}

	public String toString() {
		// Host name is left out of the text form; only name, address and port appear.
		StringBuffer buf = new StringBuffer();
		buf.append("{clientName=" + clientName);
		buf.append(", clientAddress=" + clientAddress);
		buf.append(", port=" + port + "}");
		return buf.toString();
	}
}
