package jp.pritelix.bts.data;

/**
 * Value holder for one row of the issue list export, written with XMLEncoder and
 * transformed by doc/outputIssues.xsl. Every value is a String set by the caller; nothing is
 * parsed or computed here, and unset fields stay null.
 */
public class OutputIssues {
	/**
	 * XMLEncoder needs the implicit public no-argument constructor, so any constructor with
	 * arguments must be added beside a no-argument one.
	 */
	public String getAssigned() {
		return assigned;
	}

	public void setAssigned(String assigned) {
		this.assigned = assigned;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getDeadline() {
		return deadline;
	}

	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * XMLEncoder names this property issueID, unlike issueId in OutputDetails; renaming the getter
	 * pair changes the element the stylesheet gets.
	 */
	public String getIssueID() {
		return issueID;
	}

	public void setIssueID(String issueID) {
		this.issueID = issueID;
	}

	public String getIssueNum() {
		return issueNum;
	}

	public void setIssueNum(String issueNum) {
		this.issueNum = issueNum;
	}

	public String getLimit() {
		return limit;
	}

	public void setLimit(String limit) {
		this.limit = limit;
	}

	public String getNowDate() {
		return nowDate;
	}

	public void setNowDate(String nowDate) {
		this.nowDate = nowDate;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusValue() {
		return statusValue;
	}

	public void setStatusValue(String statusValue) {
		this.statusValue = statusValue;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * XMLEncoder compares each property with a newly constructed instance, so a field left null is
	 * not written.
	 */
	private String issueID;

	private String title;

	private String category;

	private String priority;

	private String statusValue;

	private String status;

	private String assigned;

	private String createDate;

	/**
	 * The code from BTSUtility.judgeLimit as text ("0" safe, "1" warning, "2" over), not a date.
	 */
	private String deadline;

	private String header;

	private String footer;

	private String nowDate;

	/**
	 * The project's deadline setting shown on the page, or "-".
	 */
	private String limit;

	private String issueNum;

}
