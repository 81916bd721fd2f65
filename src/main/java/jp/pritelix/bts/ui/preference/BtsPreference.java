/*
 * Reads the network settings from the plugin's preference store and returns them ready to use:
 * ports as ints, the multicast address as a dotted string and the two timeouts in milliseconds.
 * getInstance creates one shared instance lazily, and that instance keeps the store it fetched at
 * construction. Every getter falls back to the matching NetworkPreferencePage constant when the
 * stored text is null or blank. Callers therefore get values even if that page never registered
 * its defaults.
 */
package jp.pritelix.bts.ui.preference;

import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A Utility for controlling the Preference data.
 * 
 */
public class BtsPreference {

	/** A Instance. */
	private static BtsPreference instance = null;

	/** A Storage of the preference data. */
	private IPreferenceStore preference;

	/**
	 * @return a instance.
	 */
	public static synchronized BtsPreference getInstance() {
		// The synchronized method and the null check together build only one instance, even when
		// several threads make the first call at once. BtsPlugin must already exist at that point,
		// because the constructor asks it for the store.
		if (instance == null) {
			instance = new BtsPreference();
		}
		return instance;

	}

	/**
	 * Constructor.
	 */
	private BtsPreference() {
		preference = BtsPlugin.getInstance().getPreferenceStore();
	}

	/**
	 * @return multicast port.
	 */
	public int getMulticastPort() {
		String port = preference.getString(NetworkPreferencePage.MULTIPORT);
		if (port == null || port.trim().equals("")) {
			return NetworkPreferencePage.DEFAULT_MULTIPORT;
		} else {
			// The text is parsed untrimmed, so anything other than an optional sign and digits,
			// including surrounding spaces, throws NumberFormatException to the caller.
			return Integer.parseInt(port);
		}
	}

	/**
	 * @return multicast address.
	 */
	public String getMulticastAddress() {
		String address1 = preference.getString(NetworkPreferencePage.ADDRESS1);
		if (address1 == null || address1.trim().equals("")) {
			address1 = String.valueOf(NetworkPreferencePage.DEFAULT_ADDRESS1);
		}
		String address2 = preference.getString(NetworkPreferencePage.ADDRESS2);
		if (address2 == null || address2.trim().equals("")) {
			address2 = String.valueOf(NetworkPreferencePage.DEFAULT_ADDRESS2);
		}
		String address3 = preference.getString(NetworkPreferencePage.ADDRESS3);
		if (address3 == null || address3.trim().equals("")) {
			address3 = String.valueOf(NetworkPreferencePage.DEFAULT_ADDRESS3);
		}
		String address4 = preference.getString(NetworkPreferencePage.ADDRESS4);
		if (address4 == null || address4.trim().equals("")) {
			address4 = String.valueOf(NetworkPreferencePage.DEFAULT_ADDRESS4);
		}
		StringBuffer buf = new StringBuffer();
		buf.append(address1);
		buf.append(".");
		buf.append(address2);
		buf.append(".");
		buf.append(address3);
		buf.append(".");
		buf.append(address4);

		return buf.toString();
	}

	/**
	 * @return tcp port.
	 */
	public int getTCPPort() {
		String port = preference.getString(NetworkPreferencePage.TCPPORT);
		if (port == null || port.trim().equals("")) {
			return NetworkPreferencePage.DEFAULT_TCPPORT;
		} else {
			return Integer.parseInt(port);
		}
	}

	/**
	 * @return send timeout (msec).
	 */
	public int getSendTimeout() {
		String timeout = preference
				.getString(NetworkPreferencePage.SEND_TIMEOUT);
		if (timeout == null || timeout.trim().equals("")) {
			// The store holds seconds, so the default 10 becomes 10000 ms here, and a stored 3
			// becomes 3000 ms below.
			return NetworkPreferencePage.DEFAULT_SEND_TIMEOUT * 1000;
		} else {
			return Integer.parseInt(timeout) * 1000;
		}
	}

	/**
	 * @return sync timeout (msec).
	 */
	public int getSyncTimeout() {
		String timeout = preference
				.getString(NetworkPreferencePage.SYNC_TIMEOUT);
		if (timeout == null || timeout.trim().equals("")) {
			return NetworkPreferencePage.DEFAULT_SYNC_TIMEOUT * 1000;
		} else {
			return Integer.parseInt(timeout) * 1000;
		}
	}
}
