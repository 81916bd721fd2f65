/*
 * Holds seventeen String properties with plain getters and setters and no validation or
 * computation. Counts, sums, a rate and its average, header, footer and date are all kept as text,
 * so any arithmetic or number formatting happens in the code that fills the object.
 */
package jp.pritelix.bts.data;

public class OutputAssigned {
	public String getAllSum() {
		return allSum;
	}

	public void setAllSum(String allSum) {
		this.allSum = allSum;
	}

	public String getAssigned() {
		return assigned;
	}

	public void setAssigned(String assigned) {
		this.assigned = assigned;
	}

	public String getAssignedCnt() {
		return assignedCnt;
	}

	public void setAssignedCnt(String assignedCnt) {
		this.assignedCnt = assignedCnt;
	}

	public String getAssignedRate() {
		return assignedRate;
	}

	public void setAssignedRate(String assignedRate) {
		this.assignedRate = assignedRate;
	}

	public String getAssignedRateAvg() {
		return assignedRateAvg;
	}

	public void setAssignedRateAvg(String assignedRateAvg) {
		this.assignedRateAvg = assignedRateAvg;
	}

	public String getAssignedSum() {
		return assignedSum;
	}

	public void setAssignedSum(String assignedSum) {
		this.assignedSum = assignedSum;
	}

	public String getClosedCnt() {
		return closedCnt;
	}

	public void setClosedCnt(String closedCnt) {
		this.closedCnt = closedCnt;
	}

	public String getClosedSum() {
		return closedSum;
	}

	public void setClosedSum(String closedSum) {
		this.closedSum = closedSum;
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

	public String getResolvedCnt() {
		return resolvedCnt;
	}

	public void setResolvedCnt(String resolvedCnt) {
		this.resolvedCnt = resolvedCnt;
	}

	public String getResolvedSum() {
		return resolvedSum;
	}

	public void setResolvedSum(String resolvedSum) {
		this.resolvedSum = resolvedSum;
	}

	public String getSum() {
		return sum;
	}

	public void setSum(String sum) {
		this.sum = sum;
	}

	public String getVerifiedCnt() {
		return verifiedCnt;
	}

	public void setVerifiedCnt(String verifiedCnt) {
		this.verifiedCnt = verifiedCnt;
	}

	public String getVerifiedSum() {
		return verifiedSum;
	}

	public void setVerifiedSum(String verifiedSum) {
		this.verifiedSum = verifiedSum;
	}

	/**
	 * Fields are declared after the accessors; each starts as null, so any getter whose setter was
	 * never called returns null.
	 */
	private String assigned;

	private String assignedCnt;

	private String resolvedCnt;

	private String verifiedCnt;

	private String closedCnt;

	private String sum;

	/**
	 * Even rates and averages are stored as text, so the filler decides rounding and format;
	 * nothing here derives assignedRateAvg from assignedRate or any sum from its counts.
	 */
	private String assignedRate;

	private String assignedSum;

	private String resolvedSum;

	private String verifiedSum;

	private String closedSum;

	/**
	 * allSum is set on its own; nothing here adds up the other sums to produce it.
	 */
	private String allSum;

	private String assignedRateAvg;

	private String openedCnt;

	/**
	 * header, footer and nowDate are stored the same way as the count fields, with no formatting
	 * of their own.
	 */
	private String header;

	private String footer;

	private String nowDate;

}
