/*
 * Sends one "ping" request, tagged with the current project's SSID, to a single host and port over
 * TCP. After execute, getErrorMsg returns null on success. Otherwise it holds either the localized
 * failure text for an unsuccessful reply or the exception message, each followed by the address
 * and port.
 */
package jp.pritelix.bts.command.client;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.command.TCPClientCommand;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.Logging;

/**
 * <p>ピンを発行するクライアントコマンド(ping => pong)</p>
 *
 */
public class Ping extends TCPClientCommand implements Logging {
    /** デフォルトのタイムアウト時間 */
    private static final int PING_TIMEOUT = 4000;
    /** エラーメッセージ */
    private String errorMsg;

    /**
     * ピンを発行するクライアントコマンドを生成する。
     * @param myconfig 自分の設定
     * @param host ホスト名
     * @param port ポート番号
     */
    public Ping(NetworkConfig myconfig, String host, int port) {
        super(myconfig, host, port);
        // The timeout is set in the constructor, so the 4000 ms limit applies to the first send.
        setTimeout(PING_TIMEOUT);
    }

    /**
     * ピンを発行する。
     * 応答が成功でなかった場合はエラーメッセージを設定する。
     */
    public void execute() {
        try {
            Request request = new Request();
            request.setCommand("ping");
            // The SSID comes from the current project, not from myconfig as it does in Join.
            String ssid = CurrentProject.getInsance().getSSID();
            request.setSSID(ssid);

            send(request); // 例外の場合はCATCHでメッセージ書き出し

            // An unsuccessful reply does not throw, so it is handled here. This message also
            // includes the SSID, which lets the user compare it with the remote side's project.
            if (!isSuccessful()) {
                errorMsg =
                    Messages.getString("Ping.1")
                        + "\n addr="
                        + host
                        + ", port="
                        + port
                        + ", ssid="
                        + ssid;
            }
        } catch (Exception e) {
            // The exception path leaves out the SSID and also writes to the plugin error log,
            // while an unsuccessful reply only sets the message.
            errorMsg = e.getMessage() + "\n  addr=" + host + ", port=" + port;
            BtsPlugin.getInstance().errorlog(errorMsg, e);
        }
    }

    /**
     * エラーメッセージを返す。 
     * null の場合はエラーが発生しなかった場合。
     * @return エラーメッセージ
     */
    public String getErrorMsg() {
        return errorMsg;
    }
}
