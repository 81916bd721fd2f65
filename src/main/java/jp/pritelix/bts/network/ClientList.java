/*
 * Keeps a process-wide table of known peers, one ClientInfo per IP address string, in static state
 * shared by every caller. Entries come in through add, either built from an InetAddress or given
 * whole, and addMyInfo registers the local host with the project user name and the preferred TCP
 * port. Lookups go by address string, by InetAddress or by client name. Every method is
 * synchronized on the class, so reads and writes do not interleave.
 */
package jp.pritelix.bts.network;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.preference.BtsPreference;

public class ClientList {
	
	// keyed by client IP address
	private static Map clients = null;

	private static ClientList clientList = null;

	private ClientList(){		
	}
	/**
	 * Lazily creates the single instance; the table itself is static, so the instance carries no
	 * state.
	 */
	public static synchronized ClientList getInstance(){
		if (clientList == null) {
			clientList = new ClientList();
		}
		return clientList;
	}
	
	public static synchronized void add(InetAddress ipAddress, String clientName, int port) {
		ClientInfo clientInfo = new ClientInfo();
		clientInfo.setClientAddress(ipAddress.getHostAddress());
		clientInfo.setClientHostName(ipAddress.getHostName());
		clientInfo.setClientName(clientName);
		clientInfo.setPort(new Integer(port));
		ClientList.add(clientInfo);
	}
	
	public static synchronized void add(ClientInfo clientInfo) {
		if(clients == null){
			clients = Collections.synchronizedMap( new TreeMap());
		}
		// A second add for the same address replaces the earlier entry.
		clients.put(clientInfo.getClientAddress(), clientInfo);
	}
	
	public static synchronized void addMyInfo(){

		// Any failure in resolving the local host, reading the user name or reading the port is
		// logged and swallowed, and add is never reached, so the table is unchanged.
		try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			String userName = CurrentProject.getInsance().getProjectConfig().getUserName();
			int tcpPort = BtsPreference.getInstance().getTCPPort();
			add(inetAddress, userName , tcpPort);
			
		} catch (Exception e) {
			BtsPlugin.getInstance().errorlog(e);
		}
	}
	
	public static synchronized String getClientName(InetAddress ipAddress) {
		return getClientName(ipAddress.getHostAddress());
	}
	public static synchronized String getClientName(String ipAddress){
		ClientInfo clientInfo = getClientInfo(ipAddress);
		String result = null;
		if (clientInfo != null) {
			result = clientInfo.getClientName();
		}
		return result;
	}
	
	public static synchronized ClientInfo[] getClientInfoList(){
		if (clients == null) {
			return new ClientInfo[0];
		}
		Collection col = clients.values();
		return (ClientInfo[])col.toArray(new ClientInfo[0]);
	}
	public static synchronized int getPort(String ipAddress) {
		ClientInfo clientInfo = getClientInfo(ipAddress);
		// -1 marks an address with no entry.
		int result = -1;
		if (clientInfo != null) {
			result = clientInfo.getPort().intValue();
		}
		return result;
	}

	public static synchronized ClientInfo getClientInfo(String ipAddress){
		ClientInfo clientInfo = null;
		if(clients != null && clients.containsKey(ipAddress)){
			clientInfo = (ClientInfo)clients.get(ipAddress);
		}
		return clientInfo;
	}

	public static synchronized ClientInfo getClientInfoByClientName(String userName) {
		if (clients == null) {
			return null;
		}
		Collection col = clients.values();
		// Walks entries in address order and returns the first whose name equals userName, so with
		// duplicate names the lowest address wins.
		for (Iterator iterator = col.iterator(); iterator.hasNext();) {
			ClientInfo info = (ClientInfo) iterator.next();
			if (userName.equals(info.getClientName())){
				return info;
			}
		}
		return null;
	}
	

	public static synchronized ClientInfo getClientInfo(InetAddress inetAddress) {
		return getClientInfo(inetAddress.getHostAddress());
	}	
	
	public static synchronized ClientInfo getMyInfo(){

		try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			// Returns null both when the local address was never registered and when resolving the
			// local host fails.
			return getClientInfo(inetAddress.getHostAddress());
			
		} catch (Exception e) {
			BtsPlugin.getInstance().errorlog(e);
			return null;
		}
	}
	
	public static synchronized void remove(InetAddress ipAddress) {
		if(clients != null){
			clients.remove(ipAddress.getHostAddress());
		}
	}
	
	public static synchronized String[] addresses(){
		String[] result = new String[0];
		if (clients != null) {
			result = (String[]) clients.keySet().toArray(result);
		}
		return result;
	}
	
	public static synchronized void clear(){
		if (clients != null) {
			clients.clear();
			// Dropping the map lets the next add start a fresh one.
			clients = null;
		}
	}
}
