/*
 * Holds network settings copied once from the BtsPreference singleton in the constructor, so an
 * existing instance does not see later preference changes. Only the SSID is read through the
 * project configuration, and it is read on every call.
 */
package jp.pritelix.bts.data;

import jp.pritelix.bts.ui.navigator.ProjectConfig;
import jp.pritelix.bts.ui.preference.BtsPreference;

/**
 * ネットワーク関連の設定を保持するためのクラス
 */
public class NetworkConfig {

	/**
	 * Fixed at construction, so getSSID keeps using the project config that was current when this
	 * object was made.
	 */
	private ProjectConfig prjctConf = CurrentProject.getInsance().getProjectConfig();

	//フィールド
	private int multicastPort = -1;

	private String multicastAddress = ""; //$NON-NLS-1$

	private int tcpPort = -1;

	/**
	 * The 10 * 1000 and 25 * 1000 defaults are always overwritten by the constructor.
	 */
	private int sendTimeout = 10 * 1000;

	private int syncTimeout = 25 * 1000;

	/**
	 * コンストラクタ
	 */
	public NetworkConfig() {
		BtsPreference preference = BtsPreference.getInstance();

		this.multicastPort = preference.getMulticastPort();
		this.multicastAddress = preference.getMulticastAddress();
		this.tcpPort = preference.getTCPPort();
		this.sendTimeout = preference.getSendTimeout();
		this.syncTimeout = preference.getSyncTimeout();
	}

	public String getSSID() {
		return prjctConf.getSsid();
	}

	public int getMulticastPort() {
		return multicastPort;
	}

	public String getMulticastAddress() {
		return multicastAddress;
	}

	public int getTCPPort() {
		return tcpPort;
	}

	public int getSendTimeout() {
		return sendTimeout;
	}

	public int getSyncTimeout() {
		return syncTimeout;
	}
}
