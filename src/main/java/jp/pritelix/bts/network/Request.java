package jp.pritelix.bts.network;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A request sent from a client command to the servers of the other members.
 * The command name is looked up as "cmd.&lt;command&gt;" in the command bundle.
 * A multicast request must serialize to less than 1024 bytes.
 */
public class Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private String command = null;

	private String ssid = null;

	/**
	 * Values must be Serializable to be sent, and they count toward the 1024-byte multicast limit.
	 */
	private Map parameters = new HashMap();

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getSSID() {
		return ssid;
	}

	public void setSSID(String ssid) {
		this.ssid = ssid;
	}

	public void addParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public Object getParameterObject(String name) {
		return parameters.get(name);
	}

	public String getParameterString(String name) {
		// Throws ClassCastException when the value is not a String; gives null when the name is
		// absent.
		return (String) parameters.get(name);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{command=" + command);
		buf.append(", SSID=" + ssid);
		buf.append(", parameters=" + parameters.keySet() + "}");
		return buf.toString();
	}
}
