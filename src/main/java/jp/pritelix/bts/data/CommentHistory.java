package jp.pritelix.bts.data;

import java.io.Serializable;
import java.util.Date;

/**
 * One comment of an issue: its text, author and time.<br>
 * The properties match the columns of table COMMENTHISTORY.
 */
public class CommentHistory implements Serializable {

	private static final long serialVersionUID = 2205958433377380574L;

	/** fingerprint of the issue */
	private String fingerPrint = null;

	/** issue type (R/D/C/G) of the issue the comment belongs to */
	private String type = null;

	/** comment text */
	private String description = null;

	/** user who wrote the comment */
	private String updateUser = null;

	/** time of the comment */
	private Date updateDate = null;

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
	 * @return Returns the type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type The type to set.
	 */
	public void setType(String type) {
		// Stored in TYPE. Reads by fingerprint and type find the comment only under this value.
		this.type = type;
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return Returns the updateUser.
	 */
	public String getUpdateUser() {
		return updateUser;
	}

	/**
	 * @param updateUser The updateUser to set.
	 */
	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	/**
	 * 日付(Date)を指定してupdateDateを設定します
	 * @param updateDate The updateDate to set.
	 */
	public void setUpdateDate(Date updateDate) {
		// null is ignored and a non-null date is copied.
		if (updateDate != null) {
			this.updateDate = new Date(updateDate.getTime());
		}
	}

	/**
	 * 日付(Timestamp)を指定してupdateDateを設定します
	 * @param timestamp The updateDate to set.
	 */
	public void setUpdateDate(long timestamp) {
		// Unlike the Date setter, this always sets a value; 0 gives the epoch.
		this.updateDate = new Date(timestamp);
	}

	/**
	 * @return Returns the updateDate.
	 */
	public Date getUpdateDate() {
		// Returns the stored Date itself, not a copy. The setter copies on input only.
		return updateDate;
	}
}
