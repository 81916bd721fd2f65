/*
 * Answers a ping by comparing the request's SSID with the current project's SSID. It replies
 * "okay" on a match and "error" otherwise. No message is set, so the caller sees only the code.
 */
package jp.pritelix.bts.command.server;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.Response;
import jp.pritelix.bts.network.command.TCPServerCommand;

/**
 * <p>Ping に対してのサーバーコマンド(ping => pong)</p>
 */
public class PingServer extends TCPServerCommand implements Runnable {
    /**
     * ping に対してPongを返す。ただし、自分の SSID と一致しなかった場合は、
     * エラーコードを返す。
     * @param request リクエスト
     * @param response レスポンス
     * @param myconfig 自分の設定
     */
    public void execute(
        Request request,
        Response response,
        NetworkConfig myconfig) {

        String requestSSID = request.getSSID();
        String currentSSID = CurrentProject.getInsance().getSSID();
        
        // The comparison is exact and case-sensitive, and it is called on the request's SSID.
        if (requestSSID.equals(currentSSID)) {
            response.setCode("okay");
            
        } else {
            response.setCode("error");           
        }
        
        // A reply goes out in both branches, so the pinging side always receives a code.
        reply(response);
    }
}
