/*
 * Builds a "join" request carrying this node's SSID, TCP port, callback flag and the current
 * project's user name, and multicasts it through the parent command. A failed send is logged and
 * not thrown. The callback flag starts as true, so setCallback must be called before execute to
 * send false.
 */
package jp.pritelix.bts.command.client;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.command.MulticastClientCommand;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.Logging;

/**
 * プロジェクトに参加する旨をブロードキャストするクライアントコマンド
 *
 */
public class Join extends MulticastClientCommand implements Logging {
    private boolean callback = true;

    public Join(NetworkConfig myconfig) {
        super(myconfig);
    }

    /**
     * joinコマンドを発行する。
     */
    public void execute() {
        Request request = new Request();
        request.setCommand("join");
        request.setSSID(myconfig.getSSID());
        // The port announced is the TCP port from this node's config, sent alongside the SSID set
        // just above.
        request.addParameter("port", new Integer(myconfig.getTCPPort()));
        request.addParameter("callback", new Boolean(callback));
        // The user name is read when execute runs, not when the command is built, so a later
        // change to the project config is picked up.
        String userName = CurrentProject.getInsance()
                .getProjectConfig()
                .getUserName();
        request.addParameter("name", userName);
        try {
            send(request);
        } catch (Exception e) {
            BtsPlugin.getInstance().errorlog(e);
        }
    }

    /**
     * コールバックするかどうかを返す。
     * @return コールバックするかどうか
     */
    public boolean isCallback() {
        return callback;
    }

    /**
     * コールバックするかどうかを指定する。
     * @param callback コールバック
     */
    public void setCallback(boolean callback) {
        this.callback = callback;
    }
}
