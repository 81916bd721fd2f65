package jp.pritelix.bts.command.server;

import java.net.InetAddress;
import java.util.List;

import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.network.ClientList;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.command.MulticastServerCommand;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;

/**
 * <p>Server command of leave: a member left the project.</p>
 */
public class LeaveServer extends MulticastServerCommand {
    /**
     * Removes the member from the client list and tells the listeners.
     * @param request request
     * @param myconfig own settings
     */
    public void execute(Request request, NetworkConfig myconfig) {
        InetAddress client = getRequestClient();
        ClientInfo clientInfo = ClientList.getClientInfo(client);
        if (clientInfo == null) {
            // not in the list: the listeners find the member by its address
            clientInfo = new ClientInfo();
            clientInfo.setClientAddress(client.getHostAddress());
        }
        logger.debug("Leave :" + clientInfo);
        // The entry is removed only after the lookup above, so the listeners still get the name
        // and port of a known member.
        ClientList.remove(client);

        List listeners = BtsPlugin.getInstance().getListeners();
        for (int idx = 0; idx < listeners.size(); idx++) {
            IBtsListener listener = (IBtsListener) listeners.get(idx);
            listener.leaveMember(clientInfo);
        }
    }
}
