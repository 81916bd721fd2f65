/*
 * Multicasts a "voteAdd" request carrying this node's SSID and the vote given to setVote. A send
 * failure is logged, not thrown.
 */
package jp.pritelix.bts.command.client;

import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.data.Vote;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.command.MulticastClientCommand;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.Logging;

/**
 * <p>投票（新規または修正）する旨をブロードキャストするコマンド</p>
 *
 */
public class VoteAdd extends MulticastClientCommand implements Logging {
    /** 投票データ */
    private Vote vote;

    /**
     * 投票する旨をブロードキャストするコマンドを生成する。
     * @param myconfig 自分の設定
     */
    public VoteAdd(NetworkConfig myconfig) {
        super(myconfig);
    }

    /**
     * 投票する旨をブロードキャストするコマンドを発行する。
     */
    public void execute() {
        Request request = new Request();
        request.setCommand("voteAdd");
        request.setSSID(myconfig.getSSID());
        // The vote is added exactly as it was last set, so without a prior setVote call the
        // parameter is null.
        request.addParameter("vote", vote);
        try {
            send(request);
        } catch (Exception e) {
            // Catching here means execute never throws and the caller cannot tell that the
            // multicast failed.
            BtsPlugin.getInstance().errorlog(e);
        }
    }

    /**
     * 投票データをセットする。
     * @param vote 投票データ
     */
    public void setVote(Vote vote) {
        this.vote = vote;
    }

}
