package jp.pritelix.bts.data;

import java.io.Serializable;
import java.util.Date;

import jp.pritelix.bts.util.CipherUtility;

/**
 * One entry of the message list: a user message (U), an issue notice (I), a conflict notice (C)
 * or a sync report (S), see MessageType.<br>
 * The properties match the columns of table MESSAGEPACKET. The attachment bytes travel in
 * attachFile only; the database keeps its file name.
 */
public class MessagePacket implements Serializable {

	private static final long serialVersionUID = -1652795606327478123L;

	/** ID given by the database, 0 until the message is stored */
	private int messageID = 0;

	/** message type (U/I/C/S) */
	private String messageType = null;

	/** sender */
	private String fromUser = null;

	/** time the message was sent */
	private Date sent = null;

	/** message text */
	private String message = null;

	/** original file name of the attachment */
	private String attachFileName = null;

	/** fingerprint of the issue a notice refers to */
	private String fingerPrint = null;

	/** issue type of the issue a notice refers to */
	private String issueType = null;

	/** read already */
	private boolean opened = false;

	/** attachment bytes (compressed once written to the project folder) */
	private byte[] attachFile = null;

	/**
	 * @return Returns the messageID.
	 */
	public int getMessageID() {
		return messageID;
	}

	/**
	 * @param messageID The messageID to set.
	 */
	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}

	/**
	 * @return Returns the messageType.
	 */
	public String getMessageType() {
		return messageType;
	}

	/**
	 * @param messageType The messageType to set.
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	/**
	 * @return Returns the fromUser.
	 */
	public String getFromUser() {
		return fromUser;
	}

	/**
	 * @param fromUser The fromUser to set.
	 */
	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	/**
	 * 日付(Date)を指定してsentを設定します
	 * @param sent The sent to set.
	 */
	public void setSent(Date sent) {
		// null is ignored and a non-null date is copied.
		if (sent != null) {
			// The Date is copied, so a caller that changes its own Date later does not change the
			// sent time or the realpath.
			this.sent = new Date(sent.getTime());
		}
	}

	/**
	 * 日付(Timestamp)を指定してsentを設定します
	 * @param timestamp The sent to set.
	 */
	public void setSent(long timestamp) {
		// Always sets sent. A timestamp of 0 hashes in getRealpath the same as a missing date.
		this.sent = new Date(timestamp);
	}

	/**
	 * @return Returns the sent.
	 */
	public Date getSent() {
		// Returns the stored Date itself, not a copy. Changing it changes the name getRealpath
		// gives.
		return sent;
	}

	/**
	 * @return Returns the message.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message The message to set.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return Returns the attachFileName.
	 */
	public String getAttachFileName() {
		return attachFileName;
	}

	/**
	 * @param attachFileName The attachFileName to set.
	 */
	public void setAttachFileName(String attachFileName) {
		this.attachFileName = attachFileName;
	}

	/**
	 * @return Returns the fingerPrint.
	 */
	public String getFingerPrint() {
		return fingerPrint;
	}

	/**
	 * @param fingerPrint The fingerPrint to set.
	 */
	public void setFingerPrint(String fingerPrint) {
		this.fingerPrint = fingerPrint;
	}

	/**
	 * @return Returns the issueType.
	 */
	public String getIssueType() {
		return issueType;
	}

	/**
	 * @param issueType The issueType to set.
	 */
	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}

	/**
	 * @return Returns the opened.
	 */
	public boolean isOpened() {
		return opened;
	}

	/**
	 * @param opened The opened to set.
	 */
	public void setOpened(boolean opened) {
		this.opened = opened;
	}

	/**
	 * @return Returns the attachFile.
	 */
	public byte[] getAttachFile() {
		return attachFile;
	}

	/**
	 * @param attachFile The attachFile to set.
	 */
	public void setAttachFile(byte[] attachFile) {
		// Kept as given, not copied: the caller's array and this packet share the bytes.
		this.attachFile = attachFile;
	}

	/**
	 * Returns the file name of the attachment inside the project folder.<br>
	 * MESSAGEPACKET has no column for it, so it is the hash of the sender, the sent time and the
	 * attachment name: the same before the message is stored and after it is read back.
	 * @return Returns the realpath.
	 */
	public String getRealpath() {
		// A packet without a sent time hashes with 0, so its name then rests on the sender and the
		// file name alone.
		long time = (sent == null) ? 0 : sent.getTime();
		// Example: fromUser "u1", sent at 1000 ms and attachFileName "a.txt" hash the text
		// "u11000a.txt". A null sender or name enters as the text "null". Changing any of the
		// three after storing gives another name, which no longer finds the stored file.
		return CipherUtility.hash(fromUser + time + attachFileName);
	}
}
