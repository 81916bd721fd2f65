package jp.pritelix.bts.facade;

import java.util.Date;
import java.util.List;

import jp.pritelix.bts.connection.IssueDBConnection;
import jp.pritelix.bts.dao.IssueDAO;
import jp.pritelix.bts.dao.IssueHistoryDAO;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.ui.BtsException;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.Logging;

/**
 * 不用キューへの移動を受信した場合のファサードです。<br>
 * Another member (or an imported file) moved a released issue to the garbage box; the local
 * released issue is moved the same way.
 */
public class ReceiveGarbageIssueFacade implements Logging {

	/**
	 * Kept from changeGarbageIssue for saveReceiveMessage, which must run after it.
	 */
	private Issue receiveIssue;

	/**
	 * Moves the local released issue of the received one to the garbage box, as
	 * SendIssueFacade.garbageByFingerPrint does: an older garbage copy is deleted, the released
	 * rows become garbage rows and the received garbage history (the first one) is added. Without a
	 * local released issue nothing changes.
	 * @param receiveIssue the received garbage issue
	 * @throws BtsException when the issue cannot be moved; nothing is changed then
	 */
	public void changeGarbageIssue(Issue receiveIssue) throws BtsException {
		// Stored before any check, so saveReceiveMessage uses this issue even when nothing was
		// moved.
		this.receiveIssue = receiveIssue;
		String fingerPrint = receiveIssue.getFingerPrint();

		Issue releaseIssue = null;
		Issue oldGarbageIssue = null;
		Issue garbageIssue = null;

		IssueDBConnection dbcon = new IssueDBConnection();
		try {
			IssueDAO issueDAO = new IssueDAO(dbcon);

			releaseIssue = issueDAO.getByFingerPrint(fingerPrint, "R"); //$NON-NLS-1$
			if (releaseIssue == null) {
				// Nothing was changed, so the commit and the listeners are skipped; the finally
				// still closes the connection.
				return;
			}

			// Runs on this connection, so the rollback below also undoes the deleted old copy and
			// the moved rows.
			oldGarbageIssue = SendIssueFacade.changeGarbageVersion(fingerPrint, dbcon);

			// The histories come newest first, so the first one records the move.
			IssueHistory[] histories = receiveIssue.getIssueHistories();
			if (histories != null && histories.length != 0) {
				new IssueHistoryDAO(dbcon).addHistory(histories[0]);
			}

			// Read back after the move, so listeners get the issue as it is now stored.
			garbageIssue = issueDAO.getByFingerPrint(fingerPrint, "G"); //$NON-NLS-1$
			dbcon.commit();
		} catch (Exception e) {
			dbcon.rollback();
			String msg = Messages.getString("ReceiveGarbageIssueFacade.0") + fingerPrint; //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().errorlog(msg, e);
			throw new BtsException(e);
		} finally {
			dbcon.close();
			dbcon = null;
		}

		// Listener起動
		List listeners = BtsPlugin.getInstance().getListeners();
		// Reached only after the commit; each listener drops the old garbage copy and the released
		// issue before getting the moved one.
		for (int idx = 0; idx < listeners.size(); idx++) {
			IBtsListener listener = (IBtsListener) listeners.get(idx);
			if (oldGarbageIssue != null) {
				listener.deleteIssue(oldGarbageIssue);
			}
			listener.deleteIssue(releaseIssue);
			listener.addIssue(garbageIssue);
		}
	}

	/**
	 * Stores the message that the issue received by changeGarbageIssue was moved to the
	 * garbage box by another member.
	 * @param fromUser the member who moved it
	 * @param fromAddr the member's address
	 */
	public void saveReceiveMessage(String fromUser, String fromAddr) {
		// changeGarbageIssue must have run first; receiveIssue is null otherwise and this throws.
		StringBuffer msg = new StringBuffer();
		msg.append(Messages.getString("ReceiveGarbageIssueFacade.1")) //$NON-NLS-1$
			.append(receiveIssue.getDisplayIssueID())
			.append("]"); //$NON-NLS-1$
		msg.append(receiveIssue.getTitle());
		msg.append(Messages.getString("ReceiveGarbageIssueFacade.2")); //$NON-NLS-1$
		msg.append("\n  (").append(fromAddr).append(")    ").append(fromUser); //$NON-NLS-1$ //$NON-NLS-2$
		msg.append(Messages.getString("ReceiveGarbageIssueFacade.3")); //$NON-NLS-1$
		msg.append(BTSUtility.formatDate(new Date()));

		saveMessage(fromUser, msg.toString());
	}

	/**
	 * Stores the message that the issue given to changeGarbageIssue was imported from a file.
	 * The user is the one of the issue's first history.
	 */
	public void saveReceiveMessage() {
		IssueHistory[] histories = receiveIssue.getIssueHistories();
		// Needs at least one history; with none this throws.
		String userName = histories[0].getUpdateUser();

		StringBuffer msg = new StringBuffer();
		msg.append(Messages.getString("ReceiveGarbageIssueFacade.4")) //$NON-NLS-1$
			.append(receiveIssue.getDisplayIssueID())
			.append("]"); //$NON-NLS-1$
		msg.append(receiveIssue.getTitle());
		msg.append(Messages.getString("ReceiveGarbageIssueFacade.2")); //$NON-NLS-1$
		msg.append("\n  ").append(userName); //$NON-NLS-1$
		msg.append(Messages.getString("ReceiveGarbageIssueFacade.5")); //$NON-NLS-1$

		saveMessage(userName, msg.toString());
	}

	/**
	 * Stores an issue notice of the garbage issue.
	 */
	private void saveMessage(String fromUser, String text) {
		MessagePacket message = new MessagePacket();
		message.setFromUser(fromUser);
		message.setSent(System.currentTimeMillis());
		message.setFingerPrint(receiveIssue.getFingerPrint());
		// Type "I" with issue type "G" marks the message as a notice about a garbage issue.
		message.setMessageType("I"); //$NON-NLS-1$
		message.setIssueType("G"); //$NON-NLS-1$
		message.setMessage(text);

		new MessagePacketFacade().addMessage(message);
	}
}
