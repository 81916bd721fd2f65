/*
 * Carries the sixteen values of one issue's detail export as bean properties: each private field
 * has a public getter and setter, and the class relies on its implicit no-argument constructor,
 * which XMLEncoder needs to create and compare instances. XMLEncoder writes only properties that
 * differ from a new instance, so a field left null is omitted from the XML rather than written
 * empty.
 */
package jp.pritelix.bts.data;

/**
 * Value holder for the details export of one issue, written with XMLEncoder and
 * transformed by doc/outputDetails.xsl. Every value is a String set by the caller; nothing is
 * parsed or computed here, and unset fields stay null.
 */
public class OutputDetails {
	public String getAssigned() {
		return assigned;
	}

	public void setAssigned(String assigned) {
		this.assigned = assigned;
	}

	public String getAttach() {
		return attach;
	}

	public void setAttach(String attach) {
		this.attach = attach;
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

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	/**
	 * The property name is deadLine with a capital L, so the XML names it that way, while
	 * OutputIssues spells its property deadline.
	 */
	public String getDeadLine() {
		return deadLine;
	}

	public void setDeadLine(String deadLine) {
		this.deadLine = deadLine;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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
	 * The property is issueId here but issueID in OutputIssues, so a stylesheet written for one
	 * export does not match the other's property names.
	 */
	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	/**
	 * Stores the flag exactly as given; nothing here limits it to the two values named at the
	 * field.
	 */
	public String getSecretBug() {
		return secretBug;
	}

	public void setSecretBug(String secretBug) {
		this.secretBug = secretBug;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSuspend() {
		return suspend;
	}

	public void setSuspend(String suspend) {
		this.suspend = suspend;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	private String issueId;

	private String createUser;

	private String category;

	private String title;

	private String description;

	private String priority;

	private String status;

	private String assigned;

	private String deadLine;

	private String createDate;

	private String updateDate;

	private String header;

	private String footer;

	/**
	 * "ON" or "OFF", as are suspend.
	 */
	private String secretBug;

	private String suspend;

	private String attach;

}
