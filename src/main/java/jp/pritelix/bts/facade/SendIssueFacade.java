package jp.pritelix.bts.facade;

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
import jp.pritelix.bts.ui.BtsException;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.Logging;

/**
 * you have to use this class for
 * creating dao calling method.
 */
public class SendIssueFacade implements Logging {
	/**
	 * Refreshed by every successful registHistory call given at least one entry, so after an add,
	 * update or garbage it holds the full history list of that issue for the type of the first new
	 * history entry.
	 */
	private IssueHistory[] allHistory;
	/**
	 * Refreshed by every registComment call and always holds the "R" comments of the issue,
	 * whatever type the issue itself was written as.
	 */
	private CommentHistory[] allComment;
	
	/**
	 * add a new issue with history data and attachment datas.
	 * <ul>
	 * <li>create DBConnection</li>
	 * <li>execute DAO`s method</li>
	 * <li>connection commit if successful</li>
	 * <li>connection rollback if falure</li>
	 * <ul>
	 * @param newIssue the new issue
	 * @param newHistories the add issue history data
	 * @param newComment the new comment data
	 * @throws BtsException when an error occurs
	 */
	public void addIssue(Issue newIssue, IssueHistory[] newHistories, CommentHistory newComment) throws BtsException {
		IssueDBConnection dbcon = new IssueDBConnection();
		
		try {
			// Must run before the insert so a new issue carries its number. Numbering and the
			// insert hold the same lock, so a concurrent add cannot take the same number before
			// this row is written. If numbering fails, nothing is stored.
			synchronized (SendIssueFacade.class) {
				setIssueID(newIssue, dbcon);
				
				IssueDAO dao = new IssueDAO(dbcon);
				dao.addIssue(newIssue);
			}
			
			AttachmentFacade.add(newIssue, dbcon);
			
			// Runs before registHistory, so allComment is refreshed even when history registration
			// then fails and the transaction is rolled back.
			registComment(newIssue.getFingerPrint(), newComment, dbcon);
			registHistory(newHistories, dbcon);
			dbcon.commit();
		} catch (Exception e) {
			// Everything written through dbcon, including attachments and comments, is undone
			// together. The caller only sees the wrapped BtsException.
			dbcon.rollback();
			String msg = Messages.getString("SendIssueFacade.0"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
			throw new BtsException(e);
		} finally {
			dbcon.close();
			dbcon = null;
		}
	}
	
	/**
	 * replace / update an issue from a new issue data.
	 * <ul>
	 * <li>create DBConnection</li>
	 * <li>execute DAO`s method</li>
	 * <li>connection commit if successful</li>
	 * <li>connection rollback if falure</li>
	 * <ul>
	 * @param newIssue the new issue data
	 * @param newHistories the replace/update issue history data
	 * @param deleteList delete attachment list
	 * @param newComment the new comment data
	 * @return delete issue data that is a replacing target
	 * @throws BtsException when an error occurs
	 */
	public Issue updateRelease(Issue newIssue, IssueHistory[] newHistories, Attachment[] deleteList, CommentHistory newComment) throws BtsException {
		Issue deleteBeforeIssue = null;
		IssueDBConnection dbcon = new IssueDBConnection();
		
		try {
			IssueDAO dao = new IssueDAO(dbcon);
			
			// As in addIssue, the lock is held until the numbered row is written.
			synchronized (SendIssueFacade.class) {
				setIssueID(newIssue, dbcon);
				
				// The existing "R" row must be read before it is deleted, because the caller receives
				// it as the replaced issue. It is null when there was none.
				deleteBeforeIssue = dao.getByFingerPrint(newIssue.getFingerPrint(), "R");
				if (deleteBeforeIssue != null)
					dao.deleteByFingerPrint(newIssue.getFingerPrint(), "R");
				// The issue is written as "D" but then takes the place of the deleted "R" row, which
				// is how a draft becomes the release version.
				dao.modifyIssue(newIssue, "D");
			}
			
			// Attachment order matters: existing attachments are moved to the release version
			// first, then the listed ones are removed, and new ones are added last.
			AttachmentFacade.replaceReleaseVersion(newIssue, dbcon);
			AttachmentFacade.delete(deleteList, dbcon);
			AttachmentFacade.add(newIssue, dbcon);
			
			registComment(newIssue.getFingerPrint(), newComment, dbcon);
			registHistory(newHistories, dbcon);
			dbcon.commit();
			
			return deleteBeforeIssue;
		} catch (Exception e) {
			dbcon.rollback();
			String msg = Messages.getString("SendIssueFacade.1"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
			throw new BtsException(e);
		} finally {
			dbcon.close();
			dbcon = null;
		}
	}
	
	/**
	 * update registed issue data from a update version issue data.
	 * <ul>
	 * <li>create DBConnection</li>
	 * <li>execute DAO`s method</li>
	 * <li>connection commit if successful</li>
	 * <li>connection rollback if falure</li>
	 * <ul>
	 * @param newIssue the update version issue data
	 * @param newHistories the update issue history data
	 * @param deleteList delete attachment list
	 * @param newComment the new comment data
	 * @throws BtsException
	 */
	public void updateVersion(Issue newIssue, IssueHistory[] newHistories, Attachment[] deleteList, CommentHistory newComment) throws BtsException {
		IssueDBConnection dbcon = new IssueDBConnection();
		
		try {
			IssueDAO dao = new IssueDAO(dbcon);
			// Unlike updateRelease, the issue keeps its own type and no issue number is assigned,
			// so the issue is expected to be registered already.
			dao.modifyIssue(newIssue, newIssue.getType());
		
			AttachmentFacade.delete(deleteList, dbcon);
			AttachmentFacade.add(newIssue, dbcon);
			
			registComment(newIssue.getFingerPrint(), newComment, dbcon);
			registHistory(newHistories, dbcon);
			dbcon.commit();
		} catch (Exception e) {
			dbcon.rollback();
			String msg = Messages.getString("SendIssueFacade.2"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
			throw new BtsException(e);
		} finally {
			dbcon.close();
			dbcon = null;
		}
	}
	
	/**
	 * register the issue histories and reload all histories of the issue.
	 * @param newHistories
	 * @param dbcon
	 * @throws BtsDBException
	 */
	private void registHistory(IssueHistory[] newHistories, IssueDBConnection dbcon) throws BtsDBException {
		IssueHistoryDAO dao = new IssueHistoryDAO(dbcon);
		// Null or empty arrays skip the inserts and the reload, which reads the fingerprint and
		// type of the first entry.
		if (newHistories != null && newHistories.length != 0) {
			for (int i = 0; i < newHistories.length; i++) {
				dao.addHistory(newHistories[i]);
			}
			allHistory = dao.getByFingerPrint(newHistories[0].getFingerPrint(), newHistories[0].getType());
		}
	}

	/**
	 * register the comment and reload all release version comments of the issue.
	 * @param fingerPrint
	 * @param newComment
	 * @param dbcon
	 * @throws BtsDBException
	 */
	private void registComment(String fingerPrint, CommentHistory newComment, IssueDBConnection dbcon) throws BtsDBException {
		CommentHistoryDAO dao = new CommentHistoryDAO(dbcon);
		if (newComment != null)
			dao.addComment(newComment);
		
		// Always reloads the "R" comments, even when newComment is null, so getAllComment reflects
		// the stored state.
		allComment = dao.getByFingerPrint(fingerPrint, "R");
	}

	public IssueHistory[] getAllHistory() {
		return allHistory;
	}
	
	public CommentHistory[] getAllComment() {
		return allComment;
	}
	
	/**
	 * set issue ID to a new data by using a connection.
	 * Callers hold the class lock until the numbered issue is written.
	 * @param newIssue
	 * @param dbcon
	 * @throws BtsDBException when numbering fails
	 */
	private static synchronized void setIssueID(Issue newIssue, IssueDBConnection dbcon) throws BtsDBException {
		// A non-zero ID is kept as is, so issues that already have an ID are never renumbered.
		if (newIssue.getIssueID() == 0) {
			try {
				IssueDAO dao = new IssueDAO(dbcon);
				int cnt = dao.getUsefulIssueCnt();
				// The next number is the highest ID plus one. For example, highest ID 7 gives ID 8.
				newIssue.setIssueID(cnt + 1);
			} catch (Exception e) {
				String msg = Messages.getString("SendIssueFacade.3"); //$NON-NLS-1$
				logger.fatal(msg, e);
				BtsPlugin.getInstance().error(msg, e);
				// The caller's transaction is rolled back, so no issue is stored without a number.
				throw new BtsDBException(e);
			}
		}
	}

	/**
	 * garbage by fingerPrint<br>
	 * existing garbage data is deleted, and the rest is changed to garbage data.
	 * @param fingerPrint
	 * @param history
	 */
	public void garbageByFingerPrint(String fingerPrint, IssueHistory history) {
		IssueDBConnection dbcon = new IssueDBConnection();
		
		try {
			changeGarbageVersion(fingerPrint, dbcon);
			// Runs after the version change, so the history is reloaded with the type carried by
			// the given history entry.
			registHistory(new IssueHistory[]{ history }, dbcon);
			dbcon.commit();
		} catch (Exception e) {
			// No exception is rethrown here, so callers cannot tell that garbage failed except
			// through the log and the plugin error.
			dbcon.rollback();
			String msg = Messages.getString("SendIssueFacade.4") + fingerPrint; //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		} finally {
			dbcon.close();
			dbcon = null;
		}
	}

	/**
	 * Changes the released rows of the issue in every table to garbage rows, in the caller's
	 * transaction; ReceiveGarbageIssueFacade uses it too.
	 * @return the garbage copy that was there before and is deleted, or null
	 */
	static Issue changeGarbageVersion(String fingerPrint, IssueDBConnection dbcon) throws Exception {
		IssueDAO issueDAO = new IssueDAO(dbcon);
		IssueHistoryDAO historyDAO = new IssueHistoryDAO(dbcon);
		CommentHistoryDAO commentHistoryDAO = new CommentHistoryDAO(dbcon);
		
		Issue garbageIssue = issueDAO.getByFingerPrint(fingerPrint, "G");
		
		// Only one garbage copy per fingerprint is kept. The old "G" rows of every table are
		// removed first so the version change below does not collide with them.
		if (garbageIssue != null) {
			issueDAO.deleteByFingerPrint(fingerPrint, "G");
			AttachmentFacade.deleteAll(fingerPrint, "G", dbcon);
			historyDAO.deleteByFingerPrint(fingerPrint, "G");
			commentHistoryDAO.deleteByFingerPrint(fingerPrint, "G");
		}
		
		issueDAO.changeGarbageVersion(fingerPrint);

		AttachmentDAO attachmentDAO = new AttachmentDAO(dbcon);
		attachmentDAO.changeGarbageVersion(fingerPrint);
		historyDAO.changeGarbageVersion(fingerPrint);
		commentHistoryDAO.changeGarbageVersion(fingerPrint);
		return garbageIssue;
	}
}
