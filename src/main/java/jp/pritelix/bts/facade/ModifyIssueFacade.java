/*
 * Saves, updates, replaces and deletes issues, and reads them back, through the DAOs and
 * AttachmentFacade. Every method opens its own IssueDBConnection, does all its work on that one
 * connection and closes it in finally. The write methods commit once at the end. On any exception
 * they roll back, log at fatal level, report through BtsPlugin and rethrow, except
 * deleteByFingerPrint, which does not rethrow. getByFingerPrint builds a full issue with its
 * attachments, comments and histories. The other readers hand one DAO result straight back and let
 * BtsDBException reach the caller.
 */
package jp.pritelix.bts.facade;

import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.connection.IssueDBConnection;
import jp.pritelix.bts.dao.AttachmentDAO;
import jp.pritelix.bts.dao.BtsDBException;
import jp.pritelix.bts.dao.CommentHistoryDAO;
import jp.pritelix.bts.dao.IssueDAO;
import jp.pritelix.bts.dao.IssueHistoryDAO;
import jp.pritelix.bts.data.Attachment;
import jp.pritelix.bts.data.CommentHistory;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.Logging;

/**
    プロジェクトのBug,Task等を更新するファサード機能提供クラスです  
 */
public class ModifyIssueFacade implements Logging {

    /**
        新たに作成されたIssueを保存します。また、AttachmentがあればAttachmentも保存します。    
        @param issue Issue 追加するIssueクラスです。
    */
    public void addNewDraftIssue(Issue issue) throws Exception {

        // The connection is shared by the issue insert and the attachment step, so the single
        // commit below covers both or neither.
        IssueDBConnection dbcon = new IssueDBConnection();

        try {
            IssueDAO dao = new IssueDAO(dbcon);
            dao.addIssue(issue);

            // Attachments are written after the issue row on the same connection, so a failure
            // here also undoes the issue insert.
            AttachmentFacade.add(issue, dbcon);
            dbcon.commit();
        } catch (Exception e) {
            // Rolls back the partial work, adds the issue ID to the localized message for the log
            // and the plugin error, then rethrows the original exception.
            dbcon.rollback();
            String msg = Messages.getString("ModifyIssueFacade.0") + issue.getIssueID();
            logger.fatal(msg, e);
            BtsPlugin.getInstance().error(msg, e);
            throw e;
        } finally {
            // Runs after both commit and rollback, so the connection is closed on every path.
            dbcon.close();
            dbcon = null;
        }
    }

    /**
        新たにクローンしたIssueを保存します。また、その際にAttachmentのクローンも作成します。
        @param issue Issue 新規Issueです。
    */
    public void addCloneIssue(Issue issue) throws Exception {

        IssueDBConnection dbcon = new IssueDBConnection();

        try {
            IssueDAO dao = new IssueDAO(dbcon);
            dao.addIssue(issue);

            // Both attachment steps run inside the same transaction as the issue insert; an
            // exception in either rolls back all three.
            AttachmentFacade.clone(issue, dbcon);
            AttachmentFacade.add(issue, dbcon);

            dbcon.commit();
        } catch (Exception e) {
            dbcon.rollback();
            String msg = Messages.getString("ModifyIssueFacade.1") + issue.getIssueID();
            logger.fatal(msg, e);
            BtsPlugin.getInstance().error(msg, e);
            throw e;
        } finally {
            dbcon.close();
            dbcon = null;
        }
    }

    /**
        Issueを更新します。また、AttachmentがあればAttachmentも保存します。
        @param issue Issue 更新するIssueです。 
        @param deleteList Attachment[] 削除するAttachmentです。
    */
    public void updateIssue(Issue issue, Attachment[] deleteList) throws Exception {

        IssueDBConnection dbcon = new IssueDBConnection();

        try {
            IssueDAO dao = new IssueDAO(dbcon);
            // The update is made with type "D", so only the "D" row for this issue is changed.
            dao.modifyIssue(issue, "D");

            // The listed attachments are deleted before the issue's own attachments are added, all
            // in one transaction.
            AttachmentFacade.delete(deleteList, dbcon);

            AttachmentFacade.add(issue, dbcon);

            dbcon.commit();
        } catch (Exception e) {
            dbcon.rollback();
            String msg = Messages.getString("ModifyIssueFacade.2") + issue.getIssueID();
            logger.fatal(msg, e);
            BtsPlugin.getInstance().error(msg, e);
            throw e;
        } finally {
            dbcon.close();
            dbcon = null;
        }
    }

    /**
        Draft側のIssueを置き換えます。Draft側のAttachmentは全て削除し、クローンを作成し直します。
        @param issue Issue 更新するIssueです。 
    */
    public void replaceIssue(Issue issue, Attachment[] deleteList) throws Exception {

        IssueDBConnection dbcon = new IssueDBConnection();

        try {
            IssueDAO dao = new IssueDAO(dbcon);
            dao.modifyIssue(issue, "D");

            // Every "D" attachment of the issue is removed before clone and add rebuild them;
            // deleteList plays no part here.
            AttachmentFacade.deleteAll(issue, "D", dbcon);

            AttachmentFacade.clone(issue, dbcon);
            AttachmentFacade.add(issue, dbcon);

            dbcon.commit();
        } catch (Exception e) {
            dbcon.rollback();
            String msg = Messages.getString("ModifyIssueFacade.3") + issue.getIssueID();
            logger.fatal(msg, e);
            BtsPlugin.getInstance().error(msg, e);
            throw e;
        } finally {
            dbcon.close();
            dbcon = null;
        }
    }

    /**
     * 指定されたFingerPrintのIssueを削除します。<br>
     * 関連するAttachment、IssueHistory、Commentも削除します。
     * 種別「R」は指定できません。
     * @param fingerPrint 削除対象IssueのFingerPrint
     * @param type String 削除対象Issueの種別
     */
    public void deleteByFingerPrint(String fingerPrint, String type) {
        // The check runs before a connection is opened, so a request for "R" throws
        // IllegalArgumentException and touches no data.
        if ("R".equals(type)) {
            throw new IllegalArgumentException(Messages.getString("ModifyIssueFacade.4"));
        }

        IssueDBConnection dbcon = new IssueDBConnection();

        try {
            //ISSUE削除
            IssueDAO issueDAO = new IssueDAO(dbcon);
            // The issue, its attachments, its history and its comments are deleted by the same
            // fingerprint and type on one connection, then committed once.
            issueDAO.deleteByFingerPrint(fingerPrint, type);

            //関連Attachment削除
            AttachmentFacade.deleteAll(fingerPrint, type, dbcon);

            //ISSUE HISTORY削除
            IssueHistoryDAO historyDAO = new IssueHistoryDAO(dbcon);
            historyDAO.deleteByFingerPrint(fingerPrint, type);

            //関連コメント削除
            CommentHistoryDAO commentHistoryDAO = new CommentHistoryDAO(dbcon);
            commentHistoryDAO.deleteByFingerPrint(fingerPrint, type);
            
            dbcon.commit();
        } catch (Exception e) {
            // Failures are rolled back, logged and reported, but not rethrown, so the method
            // returns normally either way.
            dbcon.rollback();
            String msg = Messages.getString("ModifyIssueFacade.5") + fingerPrint;
            logger.fatal(msg, e);
            BtsPlugin.getInstance().error(msg, e);
        } finally {
            dbcon.close();
            dbcon = null;
        }
    }

    /**
        指定されたFingerPrintのIssueを取得します。
        @param fingerPrint String 取得したいIssueのFingerPrint。
    */
    public Issue getByFingerPrint(String fingerPrint, String type) {

        IssueDBConnection dbcon = new IssueDBConnection();

        try {
            IssueDAO issueDAO = new IssueDAO(dbcon);
            Issue issue = issueDAO.getByFingerPrint(fingerPrint, type);

            // No issue for this fingerprint and type gives null; the finally block still closes
            // the connection.
            if (issue == null) {
                return null;
            }

            AttachmentDAO attachmentDAO = new AttachmentDAO(dbcon);
            ArrayList attachmentList = attachmentDAO.getByFingerPrint(fingerPrint, type);
            // A null result becomes an empty list, so the returned issue always has a non-null
            // attachment list.
            if (attachmentList == null) {
                attachmentList = new ArrayList();
            }
            issue.setAttachmentList(attachmentList);

            // Example: for ("fp", "D") the issue and attachments are read as "D", but type is now
            // "R", so both the comments below and the issue histories at the next step are read as
            // "R".
            if (type.equals("D")) {
                type = "R"; //Draft Issueの場合、
                            //Commentはpublishされたもののみを
                            //返却する
            }

            CommentHistoryDAO commentHistoryDAO = new CommentHistoryDAO(dbcon);
            CommentHistory[] commentHistories = commentHistoryDAO.getByFingerPrint(fingerPrint, type);
            issue.setCommentHistories(commentHistories);

            IssueHistoryDAO issueHistoryDAO = new IssueHistoryDAO(dbcon);
            IssueHistory[] issueHistories = issueHistoryDAO.getByFingerPrint(fingerPrint, type);
            issue.setIssueHistories(issueHistories);

            return issue;
        } catch (Exception e) {
            // Read errors also return null, the same result as not found; there is no rollback
            // because nothing was written.
            String msg = Messages.getString("ModifyIssueFacade.6") + fingerPrint;
            logger.fatal(msg, e);
            BtsPlugin.getInstance().error(msg, e);
            return null;
        } finally {
            dbcon.close();
            dbcon = null;
        }
    }

    /**
        現在保存されているIssueの一覧を取得します。
        @return List Issueの一覧。
        @exception BtsDBException  
    */
    public List getIssueList() throws BtsDBException {

        // No catch block: a BtsDBException from the DAO propagates after finally has closed the
        // connection.
        List issueList = null;
        IssueDBConnection dbcon = new IssueDBConnection();

        try {
            IssueDAO dao = new IssueDAO(dbcon);

            issueList = dao.getIssueList();
        } finally {
            dbcon.close();
            dbcon = null;
        }
        return issueList;
    }

    /**
     * 指定されたIssueTypeのIssueを取得します。
     * @return List 指定された種別のIssueの一覧。
     * @exception BtsDBException  
     */
    public List getByType(String type) throws BtsDBException {

        // Same pattern as getIssueList, filtered by the given type.
        List issueList = null;
        IssueDBConnection dbcon = new IssueDBConnection();

        try {
            IssueDAO dao = new IssueDAO(dbcon);

            issueList = dao.getByType(type);
        } finally {
            dbcon.close();
            dbcon = null;
        }
        return issueList;
    }

    /**
     * 現在保存されているIssueのAssignの一覧を取得します。
     * @return String[] 現在使用されているAssign。
     * @exception BtsDBException  
     */
    public String[] getAssigned() throws BtsDBException {

        // Left unassigned because the try block either sets it or throws, and the return is
        // reached only after a normal exit.
        String[] assigned;
        IssueDBConnection dbcon = new IssueDBConnection();

        try {
            IssueDAO dao = new IssueDAO(dbcon);

            assigned = dao.getAssigned();
        } finally {
            dbcon.close();
            dbcon = null;
        }
        return assigned;
    }

    /**
     * 現在保存されている種別「R」のIssueのAssignの一覧を取得します。
     * @return String[] 現在使用されているAssign。
     * @exception BtsDBException  
     */
    public String[] getAssignedTypeR() throws BtsDBException {

        // Same pattern as getAssigned, but read through the DAO's type-"R" query.
        String[] assigned;
        IssueDBConnection dbcon = new IssueDBConnection();

        try {
            IssueDAO dao = new IssueDAO(dbcon);

            assigned = dao.getAssignedTypeR();
        } finally {
            dbcon.close();
            dbcon = null;
        }
        return assigned;
    }

    /**
     * 現在保存されている種別「R」のIssueのCategoryの一覧を取得します。
     * @return String[] 現在使用されているCategory。
     * @exception BtsDBException  
     */
    public String[] getCategoryTypeR() throws BtsDBException {

        // Like getAssignedTypeR, but returns the categories of type-"R" issues.
        String[] category;
        IssueDBConnection dbcon = new IssueDBConnection();

        try {
            IssueDAO dao = new IssueDAO(dbcon);

            category = dao.getCategoryTypeR();
        } finally {
            dbcon.close();
            dbcon = null;
        }
        return category;
    }

    /**
     * 現在保存されているIssueのPriorityの一覧を取得します。
     * @return String[] 現在使用されているPriority。
     * @exception BtsDBException  
     */
    public String[] getPriority() throws BtsDBException {

        // Another single-DAO read; only the connection handling is shared with the other readers.
        String[] priority;
        IssueDBConnection dbcon = new IssueDBConnection();

        try {
            IssueDAO dao = new IssueDAO(dbcon);

            priority = dao.getPriority();
        } finally {
            dbcon.close();
            dbcon = null;
        }
        return priority;
    }
}
