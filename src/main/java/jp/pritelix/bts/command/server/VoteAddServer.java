/*
 * Handles a voteAdd request that arrives by multicast. It reads the Vote parameter, logs who voted
 * for which fingerprint and hands the vote to VoteAddFacade. A missing vote or a failed store is
 * only logged, and nothing is sent back.
 */
package jp.pritelix.bts.command.server;

import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.data.Vote;
import jp.pritelix.bts.facade.VoteDAOFacade;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.command.MulticastServerCommand;
import jp.pritelix.bts.ui.BtsPlugin;

/**
 * <p>Server command of voteAdd: a member voted for an issue.</p>
 */
public class VoteAddServer extends MulticastServerCommand {
    /**
     * Stores the received vote.
     * @param request request
     * @param myconfig own settings
     */
    public void execute(Request request, NetworkConfig myconfig) {
        // Only a null parameter takes the early return below; a parameter of another type fails at
        // this cast instead.
        Vote vote = (Vote) request.getParameterObject("vote");
        if (vote == null) {
            logger.error("voteAdd request without vote");
            return;
        }
        logger.debug("VoteAdd :" + vote.getVoteUser() + " " + vote.getFingerPrint());
        try {
            VoteDAOFacade facade = new VoteDAOFacade();
            // Any exception from the facade, checked or not, is logged twice, to the logger and to
            // the plugin error log, and the method then returns normally.
            facade.addVote(vote);
        } catch (Exception e) {
            String msg = "failed 'vote add request'";
            logger.fatal(msg, e);
            BtsPlugin.getInstance().errorlog(msg, e);
        }
    }
}
