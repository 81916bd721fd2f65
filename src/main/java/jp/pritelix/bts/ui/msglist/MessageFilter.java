/*
 * Holds one set of message-list filter choices: two flags, a combo text, a message text, two date
 * strings and a sender string. The dialog fills one from its widgets, and the manager copies each
 * field to and from a settings section. Nothing here checks or parses the values.
 */
package jp.pritelix.bts.ui.msglist;

public class MessageFilter {
	private boolean msgSystemChk = false;

	private boolean msgUserChk = false;

	private String messageCmb = null;

	private String message = null;

	private String frmDate = null;
	
	private String toDate = null;

	/**
	 * Senders the user unchecked, joined by "|" as the dialog builds them. For example "b|c", or
	 * empty when every sender is checked.
	 */
	private String senderChk = null;

	public MessageFilter() {
		super();
	}

	public String getFrmDate() {
		return frmDate;
	}

	public void setFrmDate(String frmDate) {
		this.frmDate = frmDate;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessageCmb() {
		return messageCmb;
	}

	public void setMessageCmb(String messageCmb) {
		this.messageCmb = messageCmb;
	}

	public boolean isMsgSystemChk() {
		return msgSystemChk;
	}

	public void setMsgSystemChk(boolean msgSystemChk) {
		this.msgSystemChk = msgSystemChk;
	}

	public boolean isMsgUserChk() {
		return msgUserChk;
	}

	public void setMsgUserChk(boolean msgUserChk) {
		this.msgUserChk = msgUserChk;
	}

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}

	public String getSenderChk() {
		return senderChk;
	}

	public void setSenderChk(String senderChk) {
		this.senderChk = senderChk;
	}
	
}
