/*
 * Holds fifteen String properties with plain getters and setters and no checks or computation.
 * Four states each pair a count with an Over count, closed has only a count, and the Sum fields
 * finish the set. All values are text, so number formatting happens where the object is filled.
 */
package jp.pritelix.bts.data;

public class OutputStatus {
	public String getAssignedCnt() {
		return assignedCnt;
	}

	public void setAssignedCnt(String assignedCnt) {
		this.assignedCnt = assignedCnt;
	}

	public String getAssignedOverCnt() {
		return assignedOverCnt;
	}

	public void setAssignedOverCnt(String assignedOverCnt) {
		this.assignedOverCnt = assignedOverCnt;
	}

	public String getClosedCnt() {
		return closedCnt;
	}

	public void setClosedCnt(String closedCnt) {
		this.closedCnt = closedCnt;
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

	public String getNotClosedOverSum() {
		return notClosedOverSum;
	}

	public void setNotClosedOverSum(String notClosedOverSum) {
		this.notClosedOverSum = notClosedOverSum;
	}

	public String getNotClosedSum() {
		return notClosedSum;
	}

	public void setNotClosedSum(String notClosedSum) {
		this.notClosedSum = notClosedSum;
	}

	public String getNowDate() {
		return nowDate;
	}

	public void setNowDate(String nowDate) {
		this.nowDate = nowDate;
	}

	public String getOpenedCnt() {
		return openedCnt;
	}

	public void setOpenedCnt(String openedCnt) {
		this.openedCnt = openedCnt;
	}

	public String getOpenedOverCnt() {
		return openedOverCnt;
	}

	public void setOpenedOverCnt(String openedOverCnt) {
		this.openedOverCnt = openedOverCnt;
	}

	public String getResolvedCnt() {
		return resolvedCnt;
	}

	public void setResolvedCnt(String resolvedCnt) {
		this.resolvedCnt = resolvedCnt;
	}

	public String getResolvedOverCnt() {
		return resolvedOverCnt;
	}

	public void setResolvedOverCnt(String resolvedOverCnt) {
		this.resolvedOverCnt = resolvedOverCnt;
	}

	public String getStatusSum() {
		return statusSum;
	}

	public void setStatusSum(String statusSum) {
		this.statusSum = statusSum;
	}

	public String getVerifiedCnt() {
		return verifiedCnt;
	}

	public void setVerifiedCnt(String verifiedCnt) {
		this.verifiedCnt = verifiedCnt;
	}

	public String getVerifiedOverCnt() {
		return verifiedOverCnt;
	}

	public void setVerifiedOverCnt(String verifiedOverCnt) {
		this.verifiedOverCnt = verifiedOverCnt;
	}

	/**
	 * Fields follow the accessors; each is null until its setter is called, so a getter for an
	 * unset value returns null.
	 */
	private String openedCnt;

	/**
	 * Each Over field is set on its own; nothing here checks it against the matching count.
	 */
	private String openedOverCnt;

	private String assignedCnt;

	private String assignedOverCnt;

	private String resolvedCnt;

	private String resolvedOverCnt;

	private String verifiedCnt;

	private String verifiedOverCnt;

	private String closedCnt;

	/**
	 * notClosedSum and notClosedOverSum are stored as given; nothing here adds up the per-state
	 * counts.
	 */
	private String notClosedSum;

	private String notClosedOverSum;

	/**
	 * statusSum is likewise taken as supplied text.
	 */
	private String statusSum;

	/**
	 * header, footer and nowDate are plain text like the counts.
	 */
	private String header;

	private String footer;

	private String nowDate;

}
