package jp.pritelix.bts.facade;

import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.AttachmentUtility;
import jp.pritelix.bts.util.Logging;

/**
 * Stores a user message received from another member.
 */
public class ReceiveMessageFacade implements Logging {

	/**
	 * Writes the attachment of the message into the project folder, then stores the message
	 * and tells the listeners. Runs on a server thread, so failures are only logged.
	 * @param message the received message
	 */
	public void addMessage(MessagePacket message) {
		try {
			// The bytes arrive compressed, as the sender stored them.
			new AttachmentUtility().writeWorkspaceFromEntity(message);
		} catch (Exception e) {
			String msg = Messages.getString("ReceiveMessageFacade.0") + message.getAttachFileName(); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().errorlog(msg, e);
			// Without its attachment the message is dropped rather than stored, so no stored
			// message names a file that was never written.
			return;
		}

		new MessagePacketFacade().addMessage(message);
	}
}
