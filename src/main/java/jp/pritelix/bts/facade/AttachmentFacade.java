/*
 * Keeps attachment files and attachment rows in step for an issue. Each method makes a fresh
 * AttachmentUtility for the file work and an AttachmentDAO on the caller's connection for the
 * rows. Add paths write files before inserting rows, and delete paths remove files before rows.
 * Exceptions propagate unchanged and no commit or rollback happens here, so a failure part way
 * leaves the earlier steps done.
 */
package jp.pritelix.bts.facade;

import java.util.ArrayList;

import jp.pritelix.bts.connection.IssueDBConnection;
import jp.pritelix.bts.dao.AttachmentDAO;
import jp.pritelix.bts.data.Attachment;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.util.AttachmentUtility;
import jp.pritelix.bts.util.Logging;

public class AttachmentFacade implements Logging {

	/**
	 * ワークスペースにある新規の添付ファイルをRepositoryに反映
	 * 
	 * @param issue
	 * @param dbcon
	 * @throws Exception
	 */
	public static void add(Issue issue, IssueDBConnection dbcon) throws Exception {
		AttachmentUtility utility = new AttachmentUtility();
		// Only the attachments the utility returns get rows, and a null or empty result ends the
		// method before the database is touched.
		Attachment[] addList = utility.writeWorkspaceFromLocal(issue.getAttachments());
		if (addList == null || addList.length == 0) {
			return;
		}
		AttachmentDAO attachmentDAO = new AttachmentDAO(dbcon);
		for (int i = 0; i < addList.length; i++) {
			logger.debug("AddAttachment:" + addList[i].getDisplayName()); //$NON-NLS-1$
			attachmentDAO.addAttachment(addList[i]);
		}
	}

	/**
	 * Repositoryから未添付となった添付ファイルを削除
	 * 
	 * @param deleteList
	 * @param dbcon
	 * @throws Exception
	 */
	public static void delete(Attachment[] deleteList, IssueDBConnection dbcon) throws Exception {
		// A null or empty list returns before any file or row is touched.
		if (deleteList == null || deleteList.length == 0) {
			return;
		}
		AttachmentUtility utility = new AttachmentUtility();
		// Files go first; if this throws, no rows are deleted.
		utility.delete(deleteList);
		AttachmentDAO attachmentDAO = new AttachmentDAO(dbcon);
		for (int i = 0; i < deleteList.length; i++) {
			logger.debug("DeleteAttachment:" + deleteList[i].getDisplayName()); //$NON-NLS-1$
			attachmentDAO.delete(deleteList[i]);
		}
	}

	/**
	 * 指摘に紐づく添付ファイルを全て削除
	 * 
	 * @param issue
	 * @param dbcon
	 * @throws Exception
	 */
	public static void deleteAll(Issue issue, String type, IssueDBConnection dbcon) throws Exception {
		deleteAll(issue.getFingerPrint(), type, dbcon);
	}

	public static void deleteAll(String fingerPrint, String type, IssueDBConnection dbcon) throws Exception {

		AttachmentDAO attachmentDAO = new AttachmentDAO(dbcon);

		// The rows found by fingerprint and type decide which files are removed, so this lookup
		// must come before deleteByFingerPrint clears them.
		ArrayList deleteList = attachmentDAO.getByFingerPrint(fingerPrint, type);
		if (deleteList == null || deleteList.size() == 0) {
			return;
		}

		// The raw ArrayList is copied into a typed array; an element that is not an Attachment
		// raises ArrayStoreException here.
		Attachment[] deleteAttachments = (Attachment[]) deleteList.toArray(new Attachment[0]);
		AttachmentUtility utility = new AttachmentUtility();
		utility.delete(deleteAttachments);

		// The guard skips building a log string per attachment when debug is off.
		if (logger.isDebugEnabled()) {
			for (int i = 0; i < deleteAttachments.length; i++) {
				logger.debug("DeleteAllAttachment:" + deleteAttachments[i].getDisplayName()); //$NON-NLS-1$
			}
		}
		attachmentDAO.deleteByFingerPrint(fingerPrint, type);
	}

	/**
	 * 指摘に紐づく添付ファイルのコピーをDBに登録する
	 * 
	 * @param issue
	 * @param dbcon
	 * @throws Exception
	 */
	public static void clone(Issue issue, IssueDBConnection dbcon) throws Exception {
		AttachmentUtility utility = new AttachmentUtility();
		// The copies the utility returns are inserted, not the issue's own attachments.
		Attachment[] cloneList = utility.clone(issue.getAttachments());
		if (cloneList == null || cloneList.length == 0) {
			return;
		}
		AttachmentDAO attachmentDAO = new AttachmentDAO(dbcon);
		for (int i = 0; i < cloneList.length; i++) {
			logger.debug("CloneAttachment:" + cloneList[i].getDisplayName()); //$NON-NLS-1$
			attachmentDAO.addAttachment(cloneList[i]);
		}
	}

	/**
	 * 指摘が保持する添付ファイルをRepositoryおよびワークスペースに反映
	 * 
	 * @param issue
	 * @param dbcon
	 * @throws Exception
	 */
	public static void addFromEntity(Issue issue, IssueDBConnection dbcon) throws Exception {
		Attachment[] attachments = issue.getAttachments();
		// Only null is checked; an empty array passes through and inserts nothing.
		if (attachments == null) {
			return;
		}
		AttachmentUtility utility = new AttachmentUtility();
		utility.writeWorkspaceFromEntity(attachments);
		AttachmentDAO attachmentDAO = new AttachmentDAO(dbcon);
		for (int i = 0; i < attachments.length; i++) {
			logger.debug("AddAttachment:" + attachments[i].getDisplayName()); //$NON-NLS-1$
			attachmentDAO.addAttachment(attachments[i]);
		}
	}

	/**
	 * Existing "R" files and rows for the issue are removed before the DAO call, so that call runs
	 * on a fingerprint with no "R" rows left.
	 */
	public static void replaceReleaseVersion(Issue issue, IssueDBConnection dbcon) throws Exception {

		//添付ファイルのRelease版を削除して登録
		deleteAll(issue, "R", dbcon); //$NON-NLS-1$

		AttachmentDAO attachmentDAO = new AttachmentDAO(dbcon);
		attachmentDAO.replaceReleaseVersion(issue.getFingerPrint());
	}
}
