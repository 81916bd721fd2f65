package jp.pritelix.bts.command.client;

import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.command.MulticastClientCommand;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.Logging;

/**
 * Multicasts that this member leaves the project.
 */
public class Leave extends MulticastClientCommand implements Logging {

    public Leave(NetworkConfig myconfig) {
        super(myconfig);
    }

    /**
     * Sends the leave command. Errors are only logged.
     */
    public void execute() {
        Request request = new Request();
        request.setCommand("leave");
        // Only the SSID goes along; the receiving LeaveServer finds the member by its sender
        // address. A failed send is logged, not thrown.
        request.setSSID(myconfig.getSSID());
        try {
            send(request);
        } catch (Exception e) {
            BtsPlugin.getInstance().errorlog(e);
        }
    }
}
