package jp.pritelix.bts.command.server;

import java.net.InetAddress;
import java.util.List;

import jp.pritelix.bts.command.client.Join;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.network.ClientList;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.command.MulticastServerCommand;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;

/**
 * <p>Server command of join: a member joined the project.</p>
 */
public class JoinServer extends MulticastServerCommand {
    /**
     * Adds the member to the client list and tells the listeners.
     * A join that asks for a callback is answered with a join without callback,
     * so the newcomer learns this member too.
     * @param request request
     * @param myconfig own settings
     */
    public void execute(Request request, NetworkConfig myconfig) {
        Integer port = (Integer) request.getParameterObject("port");
        Boolean callback = (Boolean) request.getParameterObject("callback");
        String name = request.getParameterString("name");

        InetAddress client = getRequestClient();
        logger.debug("Join :" + name + "(" + client.getHostAddress() + ":" + port + ")");
        // The member is keyed by its sender address, and the name and port come from the request.
        // The listeners get the entry read back from the list.
        ClientList.add(client, name, port.intValue());
        ClientInfo clientInfo = ClientList.getClientInfo(client);

        List listeners = BtsPlugin.getInstance().getListeners();
        for (int idx = 0; idx < listeners.size(); idx++) {
            IBtsListener listener = (IBtsListener) listeners.get(idx);
            listener.joinMember(clientInfo);
        }

        // A null callback counts as false. The answer goes out with callback false, so the
        // newcomer does not answer it again and the exchange stops there.
        if (callback != null && callback.booleanValue()) {
            Join join = new Join(myconfig);
            join.setCallback(false);
            join.execute();
        }
    }
}
