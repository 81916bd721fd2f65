package jp.pritelix.bts.command.client;

import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.command.TCPClientCommand;
import jp.pritelix.bts.util.Logging;

/**
 * リマーク コマンドを発行するクライアントコマンド
 *
 */
public class SendMessage extends TCPClientCommand implements Logging {
    /** リマーク */
    private MessagePacket messagePacket = null;

    /**
     * リマーク コマンドを発行するクライアントコマンドを生成する。
     * @param myconfig 自分の設定
     * @param host ホスト名
     * @param port ポート番号
     */
    public SendMessage(NetworkConfig myconfig, String host, int port) {
        super(myconfig, host, port);
    }

    /**
     * リマークをセットする。
     * @param messagePacket リマーク
     */
    public void setMessagePacket(MessagePacket messagePacket) {
        this.messagePacket = messagePacket;
    }

    /**
     * リマーク コマンドを発行する。
     * リマークがない場合は何もしない。
     * @throws Exception すべて例外は上位へ
     */
    public void execute() throws Exception {
        // With no packet set, execute returns without sending anything.
        if (messagePacket == null)
            return;

        // No SSID is set on this request, and any exception from send reaches the caller.
        Request request = new Request();
        request.setCommand("sendMessage");
        request.addParameter("message", messagePacket);

        send(request);
    }
}
