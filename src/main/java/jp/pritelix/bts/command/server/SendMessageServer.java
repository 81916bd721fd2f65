/*
 * Handles a remark request. With no MessagePacket it replies "error" with a message. Otherwise it
 * replies "okay" and then adds the packet through ReceiveMessageFacade.
 */
package jp.pritelix.bts.command.server;

import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.facade.ReceiveMessageFacade;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.Response;
import jp.pritelix.bts.network.command.TCPServerCommand;

/**
 * リマークコマンドに対してのサーバーコマンド
 */
public class SendMessageServer extends TCPServerCommand {
    /**
     * リマークコマンドに対しての処理。
     * リマークが無い場合はエラーコードが返り、処理をしない。<br>
     * リマークがある場合は、受信したリマークを追加する。
     * @param request リクエスト
     * @param response レスポンス
     * @param myconfig 自分の設定
     */
    public void execute(
        Request request,
        Response response,
        NetworkConfig myconfig) {
        MessagePacket messagePacket =
            (MessagePacket) request.getParameterObject("message");

        if (messagePacket == null) {
            response.setCode("error");
            response.setMessage(
                "NullPointerException : MessagePacket is null");
            reply(response);
            // Returning here means that a missing packet is never stored and only one reply is
            // sent.
            return;
        }

        response.setCode("okay");
        // The reply is sent before addMessage, so a failure while storing the remark is not
        // reported to the sender.
        reply(response);

        // リマークを登録する。
        ReceiveMessageFacade facade = new ReceiveMessageFacade();
        facade.addMessage(messagePacket);
    }
}
