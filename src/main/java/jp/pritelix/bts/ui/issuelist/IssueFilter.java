/*
 * Plain holder for the criteria of one issue filter, all starting as null or false. The fields are
 * text values (ID, a from/to date pair, a combo choice and text for title and for description, and
 * assignee and priority selections) plus on/off flags for five states and for secret, reserve and
 * deadline. IssueFilterManager copies every field into the plugin's dialog settings and builds a
 * new instance from them. No field is checked or converted here, so a date stays whatever string
 * the caller set.
 */
package jp.pritelix.bts.ui.issuelist;

/**
 * 課題フィルター画面のイベントのバインド用クラス.
 */
public class IssueFilter {

	/** ID. */
	private String issueID = null;

	/** 日付（FROM to）. */
	private String frmDate = null;
	/**
	 * Upper end of the date range, paired with frmDate; both are kept as unparsed strings.
	 */
	private String toDate = null;

	/** 項目タイトル・フィルター文字列. */
	private String titleCmb = null;
	/**
	 * Text matched against the title, in the way chosen by titleCmb.
	 */
	private String title = null;

	/** 項目種別・フィルター文字列. */
	private String descCmb = null;
	/**
	 * Text matched against the description, in the way chosen by descCmb.
	 */
	private String desc = null;

	/** 解決者のコンボ選択文字列. */
	private String assignedChk = null;

	/** 優先度のコンボ選択文字列.  */
	private String priorityChk = null;

	/** 状態（オープン）. */
	private boolean stOpenChk = false;

	/** 状態（割当済み）. */
	private boolean stAssignedChk = false;

	/** 状態（実装済み）. */
	private boolean stResolvedChk = false;

	/** 状態（確認済み）. */
	private boolean stVerifiedChk = false;

	/** 状態（クローズ）. */
	private boolean stClosedChk = false;

	/** 秘密. */
	private boolean secretChk = false;

	/** 保留中. */
	private boolean reserveChk = false;

	/** 期限切れ. */
	private boolean deadLineChk = false;

	/**
	 * Returns a String selection, not a flag, despite the Chk suffix; null until set or restored.
	 */
	public String getAssignedChk() {
		return assignedChk;
	}
	public void setAssignedChk(String assignedChk) {
		this.assignedChk = assignedChk;
	}

	public boolean isDeadLineChk() {
		return deadLineChk;
	}
	public void setDeadLineChk(boolean deadLineChk) {
		this.deadLineChk = deadLineChk;
	}

	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDescCmb() {
		return descCmb;
	}
	public void setDescCmb(String descCmb) {
		this.descCmb = descCmb;
	}

	public String getFrmDate() {
		return frmDate;
	}
	public void setFrmDate(String frmDate) {
		this.frmDate = frmDate;
	}

	public String getIssueID() {
		return issueID;
	}
	public void setIssueID(String issueID) {
		this.issueID = issueID;
	}

	/**
	 * Like assignedChk, a String selection that stays null when no priority was chosen.
	 */
	public String getPriorityChk() {
		return priorityChk;
	}
	public void setPriorityChk(String priorityChk) {
		this.priorityChk = priorityChk;
	}

	public boolean isReserveChk() {
		return reserveChk;
	}
	public void setReserveChk(boolean reserveChk) {
		this.reserveChk = reserveChk;
	}

	/**
	 * Saved under KEY_SECRET by IssueFilterManager and read back as false when that key is absent.
	 */
	public boolean isSecretChk() {
		return secretChk;
	}
	public void setSecretChk(boolean secretChk) {
		this.secretChk = secretChk;
	}

	public boolean isStAssignedChk() {
		return stAssignedChk;
	}
	public void setStAssignedChk(boolean stAssignedChk) {
		this.stAssignedChk = stAssignedChk;
	}

	public boolean isStClosedChk() {
		return stClosedChk;
	}
	public void setStClosedChk(boolean stClosedChk) {
		this.stClosedChk = stClosedChk;
	}

	/**
	 * The five st* flags are independent, so any mix of states, including none, can be selected.
	 */
	public boolean isStOpenChk() {
		return stOpenChk;
	}
	public void setStOpenChk(boolean stOpenChk) {
		this.stOpenChk = stOpenChk;
	}

	public boolean isStResolvedChk() {
		return stResolvedChk;
	}
	public void setStResolvedChk(boolean stResolvedChk) {
		this.stResolvedChk = stResolvedChk;
	}

	public boolean isStVerifiedChk() {
		return stVerifiedChk;
	}
	public void setStVerifiedChk(boolean stVerifiedChk) {
		this.stVerifiedChk = stVerifiedChk;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleCmb() {
		return titleCmb;
	}
	public void setTitleCmb(String titleCmb) {
		this.titleCmb = titleCmb;
	}

	public String getToDate() {
		return toDate;
	}
	public void setToDate(String toDate) {
		this.toDate = toDate;
	}
}
