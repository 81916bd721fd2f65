/*
 * Receives an issue pushed by a peer, acknowledges it at once, and then stores it according to its
 * type. A type "R" issue is saved along with a receive message, and its votes are written through
 * cleanInsert. A type "G" issue updates the garbage queue and records a receive message. Any other
 * type is acknowledged but not stored. A request with no issue gets an "error" reply.
 */
package jp.pritelix.bts.command.server;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.facade.ReceiveGarbageIssueFacade;
import jp.pritelix.bts.facade.ReceiveReleaseIssueFacade;
import jp.pritelix.bts.facade.VoteDAOFacade;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.Response;
import jp.pritelix.bts.network.command.TCPServerCommand;
import jp.pritelix.bts.ui.BtsPlugin;

/**
 * <p>issueを送信（新規または修正）するコマンドに対してのサーバーコマンド</p>
 *
 */
public class SendIssueServer extends TCPServerCommand {
    /**
     * 送信されたissueを受信して登録する。
     * @param request リクエスト
     * @param response レスポンス
     * @param myconfig 自分の設定
     */
    public void execute(
        Request request,
        Response response,
        NetworkConfig myconfig) {
        // ＃リクエストからのデータ取得
        // リクエストからチケットと
        // フロムユーザーを取得
        Issue receiveIssue = (Issue)request.getParameterObject("issue");
        // fromUser is used only in the debug log and the saved receive message.
        String fromUser = request.getParameterString("fromUser");
        
        if (receiveIssue != null) {       
            // リクエスト応答
            response.setCode("okay");
            // The reply is sent before anything is stored, so the sender sees "okay" even if
            // saving fails afterwards.
            reply(response);
            
            // The sender's address is taken from the connection, not from the request.
            String fromAddr = getRequestClient().getHostAddress();
            logger.debug(
                "FromUser    :" + fromUser + "(" + fromAddr + ")");
            logger.debug(
                "RequestIssue:" + receiveIssue.getTitle());
            
            try {
                if ("R".equals(receiveIssue.getType())) {
                    // 受信したチケットを登録
                    // 受信送信を記録
                    ReceiveReleaseIssueFacade facade =
                        new ReceiveReleaseIssueFacade();
                    facade.saveReceivedIssue(receiveIssue);
                    facade.saveReceiveMessage(fromUser, fromAddr);
                    VoteDAOFacade voteDAOFacade =
                        new VoteDAOFacade();
                    // Votes are written after the issue itself is saved, using the vote list
                    // carried inside the received issue.
                    voteDAOFacade.cleanInsert(receiveIssue.getVotes());                    
                } else if ("G".equals(receiveIssue.getType())) {
                    // 不用キューを変更
                    // 受信を記録
                    ReceiveGarbageIssueFacade facade =
                        new ReceiveGarbageIssueFacade();
                    facade.changeGarbageIssue(receiveIssue);
                    facade.saveReceiveMessage(fromUser, fromAddr);
                }       
            } catch (Exception e) {
                // A save failure is logged and reported through the plugin only; the sender has
                // already been answered.
                String msg = "failed 'send issue request'";
                logger.fatal(msg, e);
                BtsPlugin.getInstance().error(msg, e);
            }
            // Returning here keeps the error reply below from being sent after the "okay" that
            // already went out.
            return;
        }
        response.setCode("error");
        response.setMessage("NullPointerException : request data is null");

        reply(response);
    }
}
