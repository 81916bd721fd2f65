/*
 * Applies issues received from a sync peer to the local issue and vote databases, then writes a
 * report of what changed. applySyncIssues opens one connection per database, runs applyIssue and
 * then applyGarbage on them, and commits or rolls back both together. The two apply methods append
 * "[display ID] title" lines to three list fields, which createMessage later reads. saveMessage
 * therefore has to be called on the same instance after applySyncIssues for the report to list
 * anything. The lists are never cleared, so a reused instance carries earlier entries, and entries
 * added before a rollback stay in them.
 */
package jp.pritelix.bts.facade;

import java.util.ArrayList;

import jp.pritelix.bts.connection.IssueDBConnection;
import jp.pritelix.bts.connection.VoteDBConnection;
import jp.pritelix.bts.dao.AttachmentDAO;
import jp.pritelix.bts.dao.CommentHistoryDAO;
import jp.pritelix.bts.dao.IssueDAO;
import jp.pritelix.bts.dao.IssueHistoryDAO;
import jp.pritelix.bts.dao.VoteDAO;
import jp.pritelix.bts.data.CommentHistory;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.data.Vote;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.Logging;

import org.eclipse.core.runtime.IProgressMonitor;

public class SyncClientFacade implements Logging {
	/**
	 * The three lists hold report lines for issues inserted, replaced and turned to garbage, in
	 * that order, in the order they were processed.
	 */
	private ArrayList updateList = new ArrayList();
	private ArrayList addList = new ArrayList();
	private ArrayList garbageList = new ArrayList();
	
	public void applySyncIssues(Issue[] syncIssues, Issue[] syncGarbages, IProgressMonitor monitor) throws Exception {
		// One unit of work per received issue, matching the single worked(1) call per loop pass.
		// For example, 3 issues and 2 garbages give a task of 5.
		int taskCnt = 0;
		if (syncIssues != null)
			taskCnt += syncIssues.length;
		if (syncGarbages != null)
			taskCnt += syncGarbages.length;
		// With nothing to apply, the method returns before the monitor task starts or any
		// connection opens.
		if (taskCnt == 0)
			return;

		monitor.beginTask(Messages.getString("SyncClientFacade.2"), taskCnt); //$NON-NLS-1$
		
		// Both connections stay open across both phases, so every change lands in a single commit
		// per database.
		IssueDBConnection issueDbcon = new IssueDBConnection();
		VoteDBConnection voteDbcon = new VoteDBConnection();

		try {
			if (syncIssues != null)
				applyIssue(syncIssues, monitor, issueDbcon, voteDbcon);

			if (syncGarbages != null)
				applyGarbage(syncGarbages, monitor, issueDbcon);

			issueDbcon.commit();
			voteDbcon.commit();
		} catch (Exception e) {
			// Any failure, including the InterruptedException thrown on cancellation, rolls back
			// both databases and rethrows the original exception.
			issueDbcon.rollback();
			voteDbcon.rollback();
			throw e;
		} finally {
			issueDbcon.close();
			issueDbcon = null;
			voteDbcon.close();
			voteDbcon = null;
		}
	}

	private void applyIssue(Issue[] syncIssues, IProgressMonitor monitor, IssueDBConnection issueDbcon, VoteDBConnection voteDbcon) throws Exception {
		monitor.subTask(Messages.getString("SyncClientFacade.3")); //$NON-NLS-1$
		
		IssueDAO issueDAO = new IssueDAO(issueDbcon);
		IssueHistoryDAO historyDAO = new IssueHistoryDAO(issueDbcon);
		CommentHistoryDAO commentDAO = new CommentHistoryDAO(issueDbcon);
		
		VoteDAO voteDAO = new VoteDAO(voteDbcon);
		
		for (int i = 0; i < syncIssues.length; i++) {
			// Whether a released ("R") row with this fingerprint exists locally decides between
			// inserting the issue and replacing it.
			Issue localIssue = issueDAO.getByFingerPrint(syncIssues[i].getFingerPrint(), "R");
		
			if (localIssue == null) {
				addList.add(new StringBuffer("[").append(syncIssues[i].getDisplayIssueID()).append("] ").append(syncIssues[i].getTitle()).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// insert
				issueDAO.addIssue(syncIssues[i]);
				
				IssueHistory[] histories = syncIssues[i].getIssueHistories();
				// Every received history entry is inserted as given. Comments and votes below are
				// skipped when their arrays are null.
				for (int idx = 0; idx < histories.length; idx++)
					historyDAO.addHistory(histories[idx]);
				
				CommentHistory[] comments = syncIssues[i].getCommentHistories();
				if (comments != null) {
					for (int idx = 0; idx < comments.length; idx++) {
						commentDAO.addComment(comments[idx]);
					}
				}
				
				AttachmentFacade.addFromEntity(syncIssues[i], issueDbcon);

				Vote[] votes = syncIssues[i].getVotes();
				if (votes != null) {
					for (int idx = 0; idx < votes.length; idx++) {
						voteDAO.insert(votes[idx]);
					}
				}
			} else {
				updateList.add(new StringBuffer("[").append(syncIssues[i].getDisplayIssueID()).append("] ").append(syncIssues[i].getTitle()).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// update
				issueDAO.modifyIssue(syncIssues[i], "R");
				
				// An update replaces the stored data instead of merging it. Released history,
				// comment and attachment rows, and all votes for the fingerprint, are deleted
				// before the received copies are inserted. Local rows that are missing from the
				// sync data are lost.
				historyDAO.deleteByFingerPrint(syncIssues[i].getFingerPrint(), "R");
				IssueHistory[] histories = syncIssues[i].getIssueHistories();
				for (int idx = 0; idx < histories.length; idx++)
					historyDAO.addHistory(histories[idx]);
				
				commentDAO.deleteByFingerPrint(syncIssues[i].getFingerPrint(), "R");
				CommentHistory[] comments = syncIssues[i].getCommentHistories();
				if (comments != null) {
					for (int idx = 0; idx < comments.length; idx++) {
						commentDAO.addComment(comments[idx]);
					}
				}
				
				AttachmentFacade.deleteAll(syncIssues[i], "R", issueDbcon);
				AttachmentFacade.addFromEntity(syncIssues[i], issueDbcon);

				// Votes are deleted by fingerprint alone, with no version type, because they live
				// in the separate vote database.
				voteDAO.deleteByFingerPrint(syncIssues[i].getFingerPrint());
				Vote[] votes = syncIssues[i].getVotes();
				if (votes != null) {
					for (int idx = 0; idx < votes.length; idx++) {
						voteDAO.insert(votes[idx]);
					}
				}
			}
			
			// Cancellation is checked after each issue is fully written. The exception propagates
			// to applySyncIssues, which undoes the work done so far.
			if (monitor.isCanceled()) {
				throw new InterruptedException(Messages.getString("SyncClientFacade.4")); //$NON-NLS-1$
			}
			monitor.worked(1);
		}
	}

	private void applyGarbage(Issue[] syncGarbages, IProgressMonitor monitor, IssueDBConnection issueDbcon) throws Exception {
		monitor.subTask(Messages.getString("SyncClientFacade.5")); //$NON-NLS-1$
		
		IssueDAO issueDAO = new IssueDAO(issueDbcon);
		IssueHistoryDAO historyDAO = new IssueHistoryDAO(issueDbcon);
		CommentHistoryDAO commentDAO = new CommentHistoryDAO(issueDbcon);
		AttachmentDAO attachmentDAO = new AttachmentDAO(issueDbcon);
		
		for (int i = 0; i < syncGarbages.length; i++) {
			String fingerPrint = syncGarbages[i].getFingerPrint();
		
			// check
			Issue releaseIssue = issueDAO.getByFingerPrint(fingerPrint, "R");
			// A garbage entry applies only when the issue exists locally as released. Otherwise it
			// is skipped but still counts as a unit of work.
			if (releaseIssue != null) {
				garbageList.add(new StringBuffer("[").append(syncGarbages[i].getDisplayIssueID()).append("] ").append(syncGarbages[i].getTitle()).toString());//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// garbage
				issueDAO.changeGarbageVersion(fingerPrint);
				attachmentDAO.changeGarbageVersion(fingerPrint);
				historyDAO.changeGarbageVersion(fingerPrint);
				commentDAO.changeGarbageVersion(fingerPrint);
				
				IssueHistory[] histories = syncGarbages[i].getIssueHistories();
				// After the released rows are converted, only the first received history entry is
				// added, recording the garbage step.
				if (histories != null && histories.length != 0) {
					historyDAO.addHistory(histories[0]);
				}
			}
			
			if (monitor.isCanceled()) {
				throw new InterruptedException(Messages.getString("SyncClientFacade.4")); //$NON-NLS-1$
			}
			monitor.worked(1);
		}
	}

	/**
	 * register sync report message
	 * @param syncUserName
	 * @param syncAddress
	 */
	public void saveMessage(String syncUserName, String syncAddress) {
		MessagePacket message = new MessagePacket();
		message.setFromUser(syncUserName);
		message.setSent(System.currentTimeMillis());
		// The report is stored as a type "S" message from the syncing user, stamped with the
		// current time.
		message.setMessageType("S");
		message.setMessage(createMessage(syncUserName, syncAddress));
		
		MessagePacketFacade facade = new MessagePacketFacade();
		facade.addMessage(message, false);
	}

	/**
	 * create report message.
	 * @param syncUserName
	 * @param syncAddress
	 * @return report message
	 */
	private String createMessage(String syncUserName, String syncAddress) {
		StringBuffer msg = new StringBuffer();

		// The layout is a header with the current date, then the peer's address and user name,
		// then three sections. Each section has its count followed by one indented line per issue.
		// For example, two added issues give a count of 2 and then two lines, each starting with
		// two spaces.
		msg.append(Messages.getString("SyncClientFacade.6")).append(BTSUtility.formatDate(System.currentTimeMillis())); //$NON-NLS-1$
		msg.append("\n\n"); //$NON-NLS-1$
		
		msg.append(Messages.getString("SyncClientFacade.7")); //$NON-NLS-1$
		msg.append("  (").append(syncAddress).append(")   ").append(syncUserName); //$NON-NLS-1$ //$NON-NLS-2$
		msg.append("\n\n"); //$NON-NLS-1$
		msg.append(Messages.getString("SyncClientFacade.8")); //$NON-NLS-1$
		
		String indent = "  "; //$NON-NLS-1$
		String returnCode = "\n"; //$NON-NLS-1$
		
		// The same closing text, SyncClientFacade.10, follows the count in all three sections.
		msg.append(Messages.getString("SyncClientFacade.9")).append(addList.size()).append(Messages.getString("SyncClientFacade.10")); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < addList.size(); i++) {
			msg.append(indent).append((String) addList.get(i)).append(returnCode);
		}
		msg.append(returnCode);
		
		msg.append(Messages.getString("SyncClientFacade.11")).append(updateList.size()).append(Messages.getString("SyncClientFacade.10")); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < updateList.size(); i++) {
			msg.append(indent).append((String) updateList.get(i)).append(returnCode);
		}
		msg.append(returnCode);
		
		msg.append(Messages.getString("SyncClientFacade.12")).append(garbageList.size()).append(Messages.getString("SyncClientFacade.10")); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < garbageList.size(); i++) {
			msg.append(indent).append((String) garbageList.get(i)).append(returnCode);
		}
		msg.append(returnCode);
		
		return msg.toString();
	}
}
