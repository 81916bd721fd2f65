/*
 * Holds one project's settings as plain fields, each read and written through its own getter and
 * setter. The String fields start as "" and the booleans as false, so a new instance reads as
 * empty rather than null. Where they are stored is in the class comment. The only derived values
 * are the fixed sync server's address and port, built from the four address parts and the port
 * text. Setters store whatever they are given without checking it.
 */
package jp.pritelix.bts.ui.navigator;

/**
 * プロジェクトの設定を保持するクラスです.
 * 設定はSSIDを名前とするセクションに保存されます(ProjectConfigManager).
 * 
 */
public class ProjectConfig {
	/** プロジェクト名 */
	private String projectName = "";
	/** ユーザ名 */
	private String userName = "";
	/** SSID */
	private String ssid = "";
	/** メール送信の有無 */
	private boolean mailCheck = false;
	/** SMTPサーバ */
	private String smtp = "";
	/** 送信者アドレス */
	private String sender = "";
	/** 送信先アドレス */
	private String recipient = "";
	/** 件名のプレフィックス */
	private String prefix = "";
	/** カテゴリ */
	private String category = "";
	/** 優先度 */
	private String priority = "";
	/** 担当者 */
	private String assigned = "";
	/** 投票数警告の有無 */
	private boolean voteCheck = false;
	/** 投票数の警告値 */
	private String vote = "";
	/** 期限警告の有無 */
	private boolean untilDeadLineCheck = false;
	/** 期限前の警告日数 */
	private String untilDeadLine = "";
	/** 固定同期サーバの有無 */
	private boolean fixedSyncCheck = false;
	/** 同期サーバアドレス(1) */
	private String address1 = "";
	/** 同期サーバアドレス(2) */
	private String address2 = "";
	/** 同期サーバアドレス(3) */
	private String address3 = "";
	/** 同期サーバアドレス(4) */
	private String address4 = "";
	/** 同期サーバポート */
	private String port = "";
	/** 自動同期の有無 */
	private boolean autoSyncCheck = false;
	/** 通常同期 */
	private boolean normalSyncRadio = false;
	/** 指定同期 */
	private boolean appointSyncRadio = false;

	/**
	 * コンストラクタ
	 */
	public ProjectConfig() {
		super();
	}

	/**
	 * A getter returns "" until its setter is called. After that it returns exactly what was
	 * stored, null included.
	 */
	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public boolean isMailCheck() {
		return mailCheck;
	}

	public void setMailCheck(boolean mailCheck) {
		this.mailCheck = mailCheck;
	}

	public String getSmtp() {
		return smtp;
	}

	public void setSmtp(String smtp) {
		this.smtp = smtp;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getAssigned() {
		return assigned;
	}

	public void setAssigned(String assigned) {
		this.assigned = assigned;
	}

	public boolean isVoteCheck() {
		return voteCheck;
	}

	public void setVoteCheck(boolean voteCheck) {
		this.voteCheck = voteCheck;
	}

	public String getVote() {
		return vote;
	}

	public void setVote(String vote) {
		this.vote = vote;
	}

	public boolean isUntilDeadLineCheck() {
		return untilDeadLineCheck;
	}

	public void setUntilDeadLineCheck(boolean untilDeadLineCheck) {
		this.untilDeadLineCheck = untilDeadLineCheck;
	}

	public String getUntilDeadLine() {
		return untilDeadLine;
	}

	public void setUntilDeadLine(String untilDeadLine) {
		this.untilDeadLine = untilDeadLine;
	}

	public boolean isFixedSyncCheck() {
		return fixedSyncCheck;
	}

	public void setFixedSyncCheck(boolean fixedSyncCheck) {
		this.fixedSyncCheck = fixedSyncCheck;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getAddress3() {
		return address3;
	}

	public void setAddress3(String address3) {
		this.address3 = address3;
	}

	public String getAddress4() {
		return address4;
	}

	public void setAddress4(String address4) {
		this.address4 = address4;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public boolean isAutoSyncCheck() {
		return autoSyncCheck;
	}

	public void setAutoSyncCheck(boolean autoSyncCheck) {
		this.autoSyncCheck = autoSyncCheck;
	}

	public boolean isNormalSyncRadio() {
		return normalSyncRadio;
	}

	public void setNormalSyncRadio(boolean normalSyncRadio) {
		this.normalSyncRadio = normalSyncRadio;
	}

	public boolean isAppointSyncRadio() {
		return appointSyncRadio;
	}

	public void setAppointSyncRadio(boolean appointSyncRadio) {
		this.appointSyncRadio = appointSyncRadio;
	}

	/**
	 * 固定同期サーバのアドレスを取得します.
	 * @return ADDRESS1-4 を "." でつないだアドレス
	 */
	public String getSyncAddress() {
		StringBuffer buf = new StringBuffer();
		buf.append(address1);
		buf.append(".");
		buf.append(address2);
		buf.append(".");
		buf.append(address3);
		buf.append(".");
		buf.append(address4);
		return buf.toString();
	}

	/**
	 * 固定同期サーバのポートを取得します.
	 * @return ポート番号
	 */
	public int getSyncPort() {
		// Integer.parseInt throws NumberFormatException on the "" default or on any non-digit
		// text. Call this only after a port has been set, for example one the dialog checked as
		// digits up to 65535.
		return Integer.parseInt(port);
	}

	public String toString() {
		// Shows only projectName, userName and ssid, for example "{projectName=P, userName=U,
		// ssid=S}". The other settings never appear in this text.
		StringBuffer buf = new StringBuffer();
		buf.append("{projectName=" + projectName);
		buf.append(", userName=" + userName);
		buf.append(", ssid=" + ssid + "}");
		return buf.toString();
	}
}
