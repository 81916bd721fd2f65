package jp.pritelix.bts.command.server;

import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.connection.IssueDBConnection;
import jp.pritelix.bts.connection.VoteDBConnection;
import jp.pritelix.bts.dao.AttachmentDAO;
import jp.pritelix.bts.dao.CommentHistoryDAO;
import jp.pritelix.bts.dao.IssueDAO;
import jp.pritelix.bts.dao.IssueHistoryDAO;
import jp.pritelix.bts.dao.VoteDAO;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.data.IssueSyncHeader;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.Response;
import jp.pritelix.bts.network.command.TCPServerCommand;
import jp.pritelix.bts.util.AttachmentUtility;

/**
 * <p>Server command of syncIssue: returns the issues the requester lacks.</p>
 */
public class SyncIssueServer extends TCPServerCommand {
    /**
     * Compares the headers of the requester with the stored issues.
     * The released issues that the requester does not hold in the same or a newer
     * version go, complete (attachments, histories, comments, votes), to "syncIssues";
     * the garbage issues the requester does not hold as garbage go, with the history
     * of their move, to "syncGarbages".
     * @param request request
     * @param response response
     * @param myconfig own settings
     */
    public void execute(
        Request request,
        Response response,
        NetworkConfig myconfig) {
        List issueHeader = (List) request.getParameterObject("issueHeader");
        // null when the requester has no garbage
        List garbageHeader = (List) request.getParameterObject("garbageHeader");

        // Both connections stay open for the whole request and are closed in the finally block,
        // also on failure.
        IssueDBConnection issueDbcon = new IssueDBConnection();
        VoteDBConnection voteDbcon = new VoteDBConnection();
        try {
            // Issues first, then garbage. An exception in either gives an error response that
            // carries neither list.
            Issue[] syncIssues = getSyncIssues(issueHeader, issueDbcon, voteDbcon);
            Issue[] syncGarbages = getSyncGarbages(garbageHeader, issueDbcon);
            logger.debug("SyncIssue :" + syncIssues.length + " issues, "
                    + syncGarbages.length + " garbages to "
                    + getRequestClient().getHostAddress());

            response.setCode("okay");
            response.addParameter("syncIssues", syncIssues);
            response.addParameter("syncGarbages", syncGarbages);
        } catch (Exception e) {
            String msg = "failed 'sync issue request'";
            logger.fatal(msg, e);
            response.setCode("error");
            response.setMessage(msg + " : " + e.getMessage());
        } finally {
            issueDbcon.close();
            issueDbcon = null;
            voteDbcon.close();
            voteDbcon = null;
        }
        // This is sent after the finally block, so the requester gets an answer in every case,
        // okay or error.
        reply(response);
    }

    /**
     * The released issues that are newer than the requester's, complete.
     */
    private Issue[] getSyncIssues(List issueHeader,
        IssueDBConnection issueDbcon, VoteDBConnection voteDbcon) throws Exception {
        IssueDAO issueDAO = new IssueDAO(issueDbcon);
        AttachmentDAO attachmentDAO = new AttachmentDAO(issueDbcon);
        IssueHistoryDAO historyDAO = new IssueHistoryDAO(issueDbcon);
        CommentHistoryDAO commentDAO = new CommentHistoryDAO(issueDbcon);
        VoteDAO voteDAO = new VoteDAO(voteDbcon);
        AttachmentUtility utility = new AttachmentUtility();

        List result = new ArrayList();
        // Only released (R) issues are offered here; drafts and garbage are not compared.
        List localHeaders = issueDAO.getIssueSyncHeaders("R");
        for (int i = 0; i < localHeaders.size(); i++) {
            IssueSyncHeader localHeader = (IssueSyncHeader) localHeaders.get(i);
            // IssueSyncHeader.equals is true when the other has the same fingerprint
            // and the same or a newer version: then the requester is up to date.
            if (issueHeader.contains(localHeader)) {
                continue;
            }
            String fingerPrint = localHeader.getFingerPrint();
            // Everything below is read with type R, so a complete released issue goes out.
            Issue issue = issueDAO.getByFingerPrint(fingerPrint, "R");

            ArrayList attachmentList = attachmentDAO.getByFingerPrint(fingerPrint, "R");
            // The rows come back without file bytes, so they pass through utility.read before they
            // go out.
            utility.read(attachmentList);
            issue.setAttachmentList(attachmentList);
            issue.setIssueHistories(historyDAO.getByFingerPrint(fingerPrint, "R"));
            issue.setCommentHistories(commentDAO.getByFingerPrint(fingerPrint, "R"));
            // The votes come from the separate vote database through voteDbcon.
            issue.setVotes(voteDAO.get(fingerPrint));
            result.add(issue);
        }
        // This is an empty array, not null, when nothing is missing, so execute can always log its
        // length.
        return (Issue[]) result.toArray(new Issue[0]);
    }

    /**
     * The garbage issues the requester does not hold as garbage, each with the
     * history entry of its move to the garbage box.
     */
    private Issue[] getSyncGarbages(List garbageHeader,
        IssueDBConnection issueDbcon) throws Exception {
        IssueDAO issueDAO = new IssueDAO(issueDbcon);
        IssueHistoryDAO historyDAO = new IssueHistoryDAO(issueDbcon);

        List result = new ArrayList();
        List garbages = issueDAO.getGarbageList();
        for (int i = 0; i < garbages.size(); i++) {
            Issue garbage = (Issue) garbages.get(i);
            // garbageHeader holds plain fingerprints, not sync headers, so a garbage issue is
            // skipped by fingerprint alone, whatever its version. Null means every garbage issue
            // is sent.
            if (garbageHeader != null
                    && garbageHeader.contains(garbage.getFingerPrint())) {
                continue;
            }
            IssueHistory moved = historyDAO.getMovedGarbageHistory(garbage.getFingerPrint());
            // Without a move record the garbage issue goes out with no history attached.
            if (moved != null) {
                garbage.setIssueHistories(new IssueHistory[] { moved });
            }
            result.add(garbage);
        }
        return (Issue[]) result.toArray(new Issue[0]);
    }
}
