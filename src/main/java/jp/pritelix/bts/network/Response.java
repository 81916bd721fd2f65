/*
 * Carries a server command's reply back over the object stream, where TCPClientCommand.send reads
 * it and isSuccessful compares getCode with "okay". Parameters share one map, so adding a name
 * twice keeps only the last value.
 */
package jp.pritelix.bts.network;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The reply of a TCP server command: a code ("okay" or "error"),
 * a message and named parameters.
 */
public class Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code = null;

	private String message = null;

	private Map parameters = new HashMap();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void addParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public Object getParameterObject(String name) {
		return parameters.get(name);
	}

	/**
	 * Returns null for an unknown name, and throws ClassCastException if the stored value is not a
	 * String.
	 */
	public String getParameterString(String name) {
		return (String) parameters.get(name);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{code=" + code);
		buf.append(", message=" + message);
		buf.append(", parameters=" + parameters.keySet() + "}");
		return buf.toString();
	}
}
