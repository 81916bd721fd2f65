package jp.pritelix.bts.facade;

import java.util.List;

import jp.pritelix.bts.connection.MessageDBConnection;
import jp.pritelix.bts.dao.BtsDBException;
import jp.pritelix.bts.dao.MessagePacketDAO;
import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;
import jp.pritelix.bts.util.AttachmentUtility;
import jp.pritelix.bts.util.Logging;

/**
 * The messages of the message list, on the message database of the current project.<br>
 * Adding and deleting tell the listeners. The methods may run off the UI thread (network
 * servers, progress threads), so failures are logged, not shown in a dialog.
 */
public class MessagePacketFacade implements Logging {

	/**
	 * Stores a message and tells the listeners.
	 * @param message the message to store
	 */
	public void addMessage(MessagePacket message) {
		addMessage(message, true);
	}

	/**
	 * Stores a message. The message gets the ID the database gave it.
	 * @param message the message to store
	 * @param notify true to tell the listeners; false when the views are refreshed afterwards
	 */
	public void addMessage(MessagePacket message, boolean notify) {
		// One message at a time, so the highest ID read back is the one just inserted.
		synchronized (MessagePacketFacade.class) {
			// Opened inside the lock so the insert and the read of the highest ID use one
			// connection.
			MessageDBConnection dbcon = new MessageDBConnection();
			try {
				MessagePacketDAO dao = new MessagePacketDAO(dbcon);
				dao.addMessage(message);
				// The ID is needed to delete or mark the message later.
				message.setMessageID(dao.getMaxMessageID());
				dbcon.commit();
			} catch (Exception e) {
				dbcon.rollback();
				String msg = Messages.getString("MessagePacketFacade.0"); //$NON-NLS-1$
				logger.fatal(msg, e);
				BtsPlugin.getInstance().errorlog(msg, e);
				// Returning here skips the listeners, and the message keeps whatever ID it had.
				return;
			} finally {
				dbcon.close();
				dbcon = null;
			}
		}

		// Listeners run outside the lock and only after the commit, so they never get a message
		// that was rolled back.
		if (notify) {
			List listeners = BtsPlugin.getInstance().getListeners();
			for (int idx = 0; idx < listeners.size(); idx++) {
				IBtsListener listener = (IBtsListener) listeners.get(idx);
				listener.addMessage(message);
			}
		}
	}

	/**
	 * Deletes a message with its attachment file and tells the listeners.
	 * @param message the message to delete
	 */
	public void deleteByMessageID(MessagePacket message) {
		MessageDBConnection dbcon = new MessageDBConnection();
		try {
			MessagePacketDAO dao = new MessagePacketDAO(dbcon);
			dao.deleteByMessageID(message.getMessageID());
			dbcon.commit();
		} catch (Exception e) {
			dbcon.rollback();
			String msg = Messages.getString("MessagePacketFacade.1"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().errorlog(msg, e);
			return;
		} finally {
			dbcon.close();
			dbcon = null;
		}

		// Only a non-empty attachment name has a file; the row is deleted first, so a failed file
		// delete never keeps the row.
		if (message.getAttachFileName() != null && !"".equals(message.getAttachFileName())) { //$NON-NLS-1$
			try {
				new AttachmentUtility().delete(message);
			} catch (Exception e) {
				// The message is gone already; a file left behind is only logged.
				logger.error(Messages.getString("MessagePacketFacade.1"), e); //$NON-NLS-1$
			}
		}

		// Listeners are told even when the file delete failed, since the row is already gone.
		List listeners = BtsPlugin.getInstance().getListeners();
		for (int idx = 0; idx < listeners.size(); idx++) {
			IBtsListener listener = (IBtsListener) listeners.get(idx);
			listener.deleteMessage(message);
		}
	}

	/**
	 * Marks a message as read.
	 * @param message the message that was read
	 */
	public void setOpened(MessagePacket message) {
		MessageDBConnection dbcon = new MessageDBConnection();
		try {
			new MessagePacketDAO(dbcon).setOpend(message.getMessageID());
			dbcon.commit();
		} catch (Exception e) {
			dbcon.rollback();
			String msg = Messages.getString("MessagePacketFacade.2"); //$NON-NLS-1$
			logger.fatal(msg, e);
			// The failure is only logged; the message stays unread and the caller is not told.
			BtsPlugin.getInstance().errorlog(msg, e);
		} finally {
			dbcon.close();
			dbcon = null;
		}
	}

	/**
	 * @return every stored message; an empty array when there is none or they cannot be read
	 */
	public MessagePacket[] getAllMessage() {
		MessageDBConnection dbcon = new MessageDBConnection();
		try {
			return new MessagePacketDAO(dbcon).getAllMessage();
		} catch (Exception e) {
			String msg = Messages.getString("MessagePacketFacade.3"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().errorlog(msg, e);
			return new MessagePacket[0];
		} finally {
			dbcon.close();
			dbcon = null;
		}
	}

	/**
	 * @return the senders of the stored messages, each once
	 * @throws BtsDBException when the messages cannot be read
	 */
	public String[] getFromUser() throws BtsDBException {
		// Unlike the other methods, a read error is thrown to the caller, not logged here.
		MessageDBConnection dbcon = new MessageDBConnection();
		try {
			return new MessagePacketDAO(dbcon).getFromUser();
		} finally {
			dbcon.close();
			dbcon = null;
		}
	}
}
