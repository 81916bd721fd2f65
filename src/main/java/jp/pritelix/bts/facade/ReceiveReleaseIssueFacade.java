/*
 * Stores an issue received from another user, or imported, in the local database, then records a
 * message about it. saveReceivedIssue looks up the local "R" row. If there is none it inserts a
 * new issue; if the received version is higher it replaces the local issue and its histories,
 * attachments and comments; otherwise it stores the received issue as a separate "C" conflict
 * copy. Registered listeners are notified inside the transaction, before commit. The fields
 * receiveIssue, receiveMode and localVersion link the calls: saveReceiveMessage must follow
 * saveReceivedIssue, and saveImportMessage must follow importReleaseIssue, on the same instance.
 * The private helpers use the caller's connection and never commit.
 */
package jp.pritelix.bts.facade;

import java.util.Date;
import java.util.List;

import jp.pritelix.bts.connection.IssueDBConnection;
import jp.pritelix.bts.dao.BtsDBException;
import jp.pritelix.bts.dao.CommentHistoryDAO;
import jp.pritelix.bts.dao.IssueDAO;
import jp.pritelix.bts.dao.IssueHistoryDAO;
import jp.pritelix.bts.data.Attachment;
import jp.pritelix.bts.data.CommentHistory;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.ui.BtsException;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.Logging;

/**
 * 公開Bug等を受信した場合のファサードです。
 */
public class ReceiveReleaseIssueFacade implements Logging {

    /**
     * These three values are the possible receiveModes; only saveReceiveMessage reads them, to
     * choose the message type.
     */
    private static final int RECEIVE_NEW_ISSUE = 0;
    private static final int RECEIVE_UPDATE_ISSUE = 1;
    private static final int RECEIVE_CONFLICT_ISSUE = 2;

    /**
     * Starts as new, and only saveReceivedIssue changes it; importReleaseIssue leaves it as it
     * was.
     */
    private int receiveMode = RECEIVE_NEW_ISSUE;
    
    /**
     * Set at the start of saveReceivedIssue or importReleaseIssue. The message builders read it,
     * so one of those methods must run first.
     */
    private Issue receiveIssue;
    /**
     * Set only in the conflict branch; otherwise it stays null or keeps the value from an earlier
     * conflict.
     */
    private Integer localVersion;

    /**
     * 公開Bugを受信した場合のIssue保存ファサード。
     * @param receiveIssue Issue　受信したIssueです。 
     */
    public void saveReceivedIssue(Issue receiveIssue) throws BtsException {
        // Read before any step runs; in the conflict branch setConflict later sets the elements of
        // these same arrays to type "C".
        IssueHistory[] histories = receiveIssue.getIssueHistories();
        CommentHistory[] comment = receiveIssue.getCommentHistories();
        
        // Stored before the transaction starts, so it is set even if the save then fails.
        this.receiveIssue = receiveIssue;

        IssueDBConnection dbcon = new IssueDBConnection();

        try {
            IssueDAO issueDAO = new IssueDAO(dbcon);
            // Only the "R" row counts as the local copy; "C" and "D" rows do not decide the
            // branch.
            Issue localIssue =
                issueDAO.getByFingerPrint(receiveIssue.getFingerPrint(), "R");
            if (localIssue == null) {
                addIssue(receiveIssue, dbcon);

                addIssueHistory(histories, dbcon);

                AttachmentFacade.addFromEntity(receiveIssue, dbcon);

                addCommentHistory(comment, dbcon);

                this.receiveMode = RECEIVE_NEW_ISSUE;
            } else {

                // Example: local version 3 and received 4 gives the update branch; received 3 or 2
                // gives the conflict branch, since only a strictly higher version may overwrite.
                if (receiveIssue.getVersion().intValue() > localIssue.getVersion().intValue()) {

                    updateIssue(localIssue, receiveIssue, dbcon);

                    deleteIssueHistory(receiveIssue.getFingerPrint(), dbcon);
                    addIssueHistory(histories, dbcon);

                    // The "R" attachments are removed in full, then rebuilt from the received
                    // entity.
                    AttachmentFacade.deleteAll(receiveIssue, "R", dbcon);
                    AttachmentFacade.addFromEntity(receiveIssue, dbcon);

                    deleteCommentHistory(receiveIssue.getFingerPrint(), dbcon);
                    addCommentHistory(comment, dbcon);

                    this.receiveMode = RECEIVE_UPDATE_ISSUE;
                } else {
                    // Any earlier "C" copy of this fingerprint is removed first, so the new
                    // conflict copy replaces it; the local "R" rows are left unchanged.
                    deleteConflictIssue(receiveIssue, dbcon);

                    // Must run before the inserts below, so that the issue, attachments, histories
                    // and comments are all stored as "C".
                    setConflict(receiveIssue, histories, comment);
                    addConflictIssue(receiveIssue, dbcon);

                    // This also clears "C" histories when no "C" issue row was found, a case in
                    // which deleteConflictIssue returns early and deletes nothing.
                    addConflictIssueHistory(histories, dbcon);

                    AttachmentFacade.addFromEntity(receiveIssue, dbcon);

                    addCommentHistory(comment, dbcon);

                    this.receiveMode = RECEIVE_CONFLICT_ISSUE;
                    // Kept for createConflictMessage, which shows the local version next to the
                    // received one.
                    this.localVersion = localIssue.getVersion();
                }
            }
                        
            // One commit covers whichever branch ran.
            dbcon.commit();
        } catch (Exception e) {
            // Rolls back, then wraps the cause in BtsException. Listeners were already notified
            // during the steps above.
            dbcon.rollback();
            String msg = Messages.getString("ReceiveReleaseIssueFacade.0");
            logger.fatal(msg,e);
            BtsPlugin.getInstance().error(
                msg,
                e);
            throw new BtsException(e);
        } finally {
            dbcon.close();
            dbcon = null;
        }
    }

    /**
     * 同一Issueの他者Modifyが既に存在していた場合、
     * これを削除します。
     * @param receiveIssue Issue 受信したIssueです。
     * 
     * @throws Exception
     */
    private void deleteConflictIssue(Issue receiveIssue, IssueDBConnection dbcon)
        throws Exception {

        String fingerPrint = receiveIssue.getFingerPrint();

        IssueDAO issueDAO = new IssueDAO(dbcon);
        Issue conflictIssue =
            issueDAO.getByFingerPrint(fingerPrint, "C");

        // With no existing "C" issue, nothing is deleted and no listener is called.
        if (conflictIssue == null) {
            return;
        }

        issueDAO.deleteByFingerPrint(fingerPrint, "C");

        AttachmentFacade.deleteAll(fingerPrint, "C", dbcon);

        IssueHistoryDAO historyDAO = new IssueHistoryDAO(dbcon);
        historyDAO.deleteByFingerPrint(fingerPrint, "C");
        
        CommentHistoryDAO commentHistoryDAO = new CommentHistoryDAO(dbcon);
        commentHistoryDAO.deleteByFingerPrint(fingerPrint, "C");
        

        //Listener起動
        List listeners = BtsPlugin.getInstance().getListeners();
        // Each listener gets the conflict issue as read before the delete.
        for (int idx = 0; idx < listeners.size(); idx++) {
            IBtsListener listnener = (IBtsListener) listeners.get(idx);
            listnener.deleteIssue(conflictIssue);
        }
    }

    /**
     * Conflict Issueを追加します。
     * @param receiveIssue
     * @param dbcon
     */
    private void addConflictIssue(Issue receiveIssue, IssueDBConnection dbcon)
        throws BtsDBException {
        IssueDAO dao = new IssueDAO(dbcon);
        dao.addIssue(receiveIssue);

        // Listener起動
        List listeners = BtsPlugin.getInstance().getListeners();
        for (int idx = 0; idx < listeners.size(); idx++) {
            IBtsListener listnener = (IBtsListener) listeners.get(idx);
            listnener.addIssue(receiveIssue);
        }
    }

    /**
     * 指定されたIssueとヒストリをConflict状態にします。
     * @param receiveIssue
     */
    private void setConflict(Issue receiveIssue, 
        IssueHistory[] histories,
        CommentHistory[] comment) {

        // Attachments and comments are null-checked, but histories is looped over directly and
        // must not be null.
        receiveIssue.setType("C");
        Attachment[] attachments = receiveIssue.getAttachments();
        if (attachments != null) {
            for (int i = 0; i < attachments.length; i++) {
                attachments[i].setType("C");
            }
        }

        for (int i = 0; i < histories.length; i++) {
            histories[i].setType("C");
        }

        if (comment != null) {
            for (int i = 0; i < comment.length; i++) {
                comment[i].setType("C");
            }
        }

    }

    /**
     * Issueを保存します。
     * @param receiveIssue
     */
    private void addIssue(Issue receiveIssue, IssueDBConnection dbcon)
        throws BtsDBException {
        IssueDAO dao = new IssueDAO(dbcon);
        dao.addIssue(receiveIssue);

        // Listener起動
        List listeners = BtsPlugin.getInstance().getListeners();
        for (int idx = 0; idx < listeners.size(); idx++) {
            IBtsListener listnener = (IBtsListener) listeners.get(idx);
            listnener.addIssue(receiveIssue);
        }
    }

    /**
     * Commentを保存します。
     * @param comment
     * @param dbcon
     */
    private void addCommentHistory(
        CommentHistory[] comment,
        IssueDBConnection dbcon)
        throws BtsDBException {

        // Null and empty arrays are both accepted and write nothing.
        if (comment == null || comment.length == 0) {
            return;
        }
        CommentHistoryDAO dao = new CommentHistoryDAO(dbcon);
        for (int i = 0; i < comment.length; i++) {
            dao.addComment(comment[i]);
        }
    }

    /**
     * Commentを削除します。
     * @param fingerprint
     * @param dbcon
     */
    private void deleteCommentHistory(
        String fingerprint,
        IssueDBConnection dbcon)
        throws BtsDBException {

        CommentHistoryDAO dao = new CommentHistoryDAO(dbcon);
        // The old "R" comments are deleted even when the received issue carries none.
        dao.deleteByFingerPrint(
            fingerprint,
            "R");
    }

    /**
     * IssueHistoryを保存
     * @param histories
     * @throws BtsDBException
     */
    private void addIssueHistory(IssueHistory[] histories, IssueDBConnection dbcon)
        throws BtsDBException {
        IssueHistoryDAO dao = new IssueHistoryDAO(dbcon);
        // A null array throws here; an empty one writes nothing.
        for (int i = 0; i < histories.length; i++) {
            dao.addHistory(histories[i]);
        }
    }

    /**
     * IssueHistoryを削除
     * @param fingerprint
     * @throws BtsDBException
     */
    private void deleteIssueHistory(
        String fingerprint,
        IssueDBConnection dbcon)
        throws BtsDBException {
        IssueHistoryDAO dao = new IssueHistoryDAO(dbcon);
        dao.deleteByFingerPrint(fingerprint, "R");
    }

    /**
     * IssueHistoryを保存
     * @param histories
     * @throws BtsDBException
     */
    private void addConflictIssueHistory(
        IssueHistory[] histories,
        IssueDBConnection dbcon)
        throws BtsDBException {

        IssueHistoryDAO dao = new IssueHistoryDAO(dbcon);

        // The fingerprint comes from the first history, so the array must have at least one entry.
        dao.deleteByFingerPrint(histories[0].getFingerPrint(), "C");

        for (int i = 0; i < histories.length; i++) {
            dao.addHistory(histories[i]);
        }
    }

    /**
     * Bug等を更新
     * @param receiveIssue
     * @throws BtsDBException
     */
    private int updateIssue(
        Issue localIssue,
        Issue receiveIssue, 
        IssueDBConnection dbcon)
        throws BtsDBException {
        IssueDAO dao = new IssueDAO(dbcon);
        // modifyIssue's return value is passed back, but saveReceivedIssue ignores it; listeners
        // get both the old local issue and the received one.
        int updateCount = 
            dao.modifyIssue(receiveIssue, "R");

        // Listener起動
        List listeners = BtsPlugin.getInstance().getListeners();
        for (int idx = 0; idx < listeners.size(); idx++) {
            IBtsListener listnener = (IBtsListener) listeners.get(idx);
            listnener.updateIssue(localIssue, receiveIssue);
        }

        return updateCount;
    }

    /**
     * IssueReceived Messageを保存します。
     * 
     * @param fromUser String
     * @param fromAddr String
     */
    public void saveReceiveMessage(String fromUser, String fromAddr) {
        // Depends on receiveIssue and receiveMode from the last saveReceivedIssue call on this
        // instance.
        MessagePacket message = new MessagePacket();
        message.setFromUser(fromUser);
        message.setSent(System.currentTimeMillis());
        message.setFingerPrint(receiveIssue.getFingerPrint());
        // Conflict mode gives message type "C" and issue type "C" with the conflict text. New and
        // update modes both give "I" and "R" with the receive text.
        if (this.receiveMode == RECEIVE_CONFLICT_ISSUE) {
            message.setMessageType("C");
            message.setMessage(createConflictMessage(fromUser, fromAddr));
            message.setIssueType("C");
        } else {
            message.setMessageType("I");
            message.setMessage(createReceiveMessage(fromUser, fromAddr));
            message.setIssueType("R");
        }

        MessagePacketFacade facade = new MessagePacketFacade();
        facade.addMessage(message);
    }

    /**
     *  IssueReceived Messageを作成します。
     * @param fromUser
     * @param fromAddr
     * @return String
     */
    private String createReceiveMessage(String fromUser, String fromAddr) {

        // Made from localized fragments with the display ID in brackets, the title, the sender's
        // address and name, the current date and the received version.
        StringBuffer msg = new StringBuffer();
        msg.append(Messages.getString("ReceiveReleaseIssueFacade.1"))
            .append(receiveIssue.getDisplayIssueID())
            .append("]");

        msg.append(receiveIssue.getTitle());

        msg.append(Messages.getString("ReceiveReleaseIssueFacade.2"));

        msg.append("\n  (").append(fromAddr).append(")    ").append(fromUser);

        msg.append(Messages.getString("ReceiveReleaseIssueFacade.3"));

        msg.append(BTSUtility.formatDate(new Date()));
        
        msg.append(Messages.getString("ReceiveReleaseIssueFacade.4"));

        msg.append("\n  Ver.").append(receiveIssue.getVersion());

        return msg.toString();
    }

    /**
     * Conflict Messageを作成します。
     * @param fromUser
     * @param fromAddr
     * @return String
     */
    private String createConflictMessage(String fromUser, String fromAddr) {

        // Like the receive message, but with extra localized lines and both the received version
        // and localVersion at the end.
        StringBuffer msg = new StringBuffer();
        msg.append(Messages.getString("ReceiveReleaseIssueFacade.5"))
            .append(receiveIssue.getDisplayIssueID())
            .append("]");

        msg.append(receiveIssue.getTitle());

        msg.append(Messages.getString("ReceiveReleaseIssueFacade.6"));

        msg.append(Messages.getString("ReceiveReleaseIssueFacade.7"));

        msg.append(Messages.getString("ReceiveReleaseIssueFacade.8"));

        msg.append(Messages.getString("ReceiveReleaseIssueFacade.9"));

        msg.append("\n  (").append(fromAddr).append(")    ").append(fromUser);

        msg.append(Messages.getString("ReceiveReleaseIssueFacade.10"));

        msg.append(BTSUtility.formatDate(new Date()));
        
        msg.append(Messages.getString("ReceiveReleaseIssueFacade.11"));

        msg.append(Messages.getString("ReceiveReleaseIssueFacade.12")).append(
            receiveIssue.getVersion());
            
        // localVersion was set by the conflict branch, which is the only mode that calls this
        // builder.
        msg.append(Messages.getString("ReceiveReleaseIssueFacade.13"))        .append(this.localVersion);

        return msg.toString();
    }

    /**
     * 公開Bug等をインポートした場合のIssue保存ファサード。
     * 同一Issueが既に存在した場合は上書きをします。
     * @param importIssue Issue　インポートしたIssueです。
     */
    public void importReleaseIssue(Issue importIssue) throws BtsException {
        IssueHistory[] histories = importIssue.getIssueHistories();
        CommentHistory[] comment = importIssue.getCommentHistories();
        
        this.receiveIssue = importIssue;

        IssueDBConnection dbcon = new IssueDBConnection();

        try {
            // Listener群
            List listeners = BtsPlugin.getInstance().getListeners();

            IssueDAO issueDAO = new IssueDAO(dbcon);
            // The old "R" row is deleted outright, with no version check, so an import always
            // overwrites.
            int deleteCnt =
                issueDAO.deleteByFingerPrint(
                    importIssue.getFingerPrint(),
                    "R");
            // Listeners hear of a deletion only when a row was really removed; they are given the
            // imported issue, not the deleted row.
            if (deleteCnt != 0) {
                for (int idx = 0; idx < listeners.size(); idx++) {
                    IBtsListener listnener = (IBtsListener) listeners.get(idx);
                    listnener.deleteIssue(importIssue);
                }
            }

            // Inserted whether or not a row was deleted, so after a commit the imported issue is
            // the only "R" copy written for this fingerprint.
            issueDAO.addIssue(importIssue);
            for (int idx = 0; idx < listeners.size(); idx++) {
                IBtsListener listnener = (IBtsListener) listeners.get(idx);
                listnener.addIssue(importIssue);
            }

            // Histories, attachments and comments are each cleared for "R" and then written again
            // from the import, as in the update branch.
            deleteIssueHistory(importIssue.getFingerPrint(), dbcon);
            addIssueHistory(histories, dbcon);

            AttachmentFacade.deleteAll(importIssue, "R", dbcon);
            AttachmentFacade.addFromEntity(importIssue, dbcon);

            deleteCommentHistory(importIssue.getFingerPrint(), dbcon);
            addCommentHistory(comment, dbcon);
            
            dbcon.commit();
        } catch (Exception e) {
            dbcon.rollback();
            String msg = Messages.getString("ReceiveReleaseIssueFacade.0");
            logger.fatal(msg, e);
            BtsPlugin.getInstance().error(
                msg,
                e);
            throw new BtsException(e);
        } finally {
            dbcon.close();
            dbcon = null;
        }
    }

    /**
     * ImportedMessageを保存します。
     * 
     */
    public void saveImportMessage() {
        // Requires a prior importReleaseIssue on this instance, and its issue must have at least
        // one history, since the sender is the first history's update user.
        MessagePacket message = new MessagePacket();
        IssueHistory[] histories = receiveIssue.getIssueHistories();
        String userName = histories[0].getUpdateUser();

        message.setFromUser(userName);
        message.setSent(System.currentTimeMillis());
        message.setFingerPrint(receiveIssue.getFingerPrint());
        message.setMessageType("I");

        StringBuffer msg = new StringBuffer(); 
        msg.append(Messages.getString("ReceiveReleaseIssueFacade.15"))
            .append(receiveIssue.getDisplayIssueID())
            .append("]");

        msg.append(receiveIssue.getTitle());

        msg.append(Messages.getString("ReceiveReleaseIssueFacade.2"));

        // No sender address is known on import, so only the user name follows the title.
        msg.append("\n  ").append(userName);

        msg.append(Messages.getString("ReceiveReleaseIssueFacade.14"));

        message.setMessage(msg.toString());
        
        // Always "R": imports never create a conflict copy.
        message.setIssueType("R");

        MessagePacketFacade facade = new MessagePacketFacade();
        facade.addMessage(message);
    }
}
