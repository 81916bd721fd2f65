/*
 * Holds eight String properties with plain getters and setters and no validation, so callers
 * supply values already formatted as text.
 */
package jp.pritelix.bts.data;

public class OutputBugChart {
	public String getClosedBug() {
		return closedBug;
	}

	public void setClosedBug(String closedBug) {
		this.closedBug = closedBug;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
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

	public String getOpenedBug() {
		return openedBug;
	}

	public void setOpenedBug(String openedBug) {
		this.openedBug = openedBug;
	}

	public String getRemainBug() {
		return remainBug;
	}

	public void setRemainBug(String remainBug) {
		this.remainBug = remainBug;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * Declared after the accessors; each field starts as null until its setter runs.
	 */
	private String date;

	private String openedBug;

	private String closedBug;

	/**
	 * remainBug is stored as given; nothing here derives it from openedBug and closedBug.
	 */
	private String remainBug;

	private String header;

	private String footer;

	private String nowDate;

	/**
	 * unit is kept as text like the rest, with no check of allowed values.
	 */
	private String unit;

}
