package jp.pritelix.bts.data;

import java.io.Serializable;
import java.util.Date;

/**
 * One change record of an issue: the changed attribute, its values before and after, the user
 * and the time.<br>
 * The properties match the columns of table ISSUEHISTORY.
 */
public class IssueHistory implements Serializable {

	private static final long serialVersionUID = -5207617226718924560L;

	/**
	 * UPDATEATTRIBUTE of an issue saved without changes. Like the IssueAttribute labels it is
	 * localized text, stored in the table and shown as it is.
	 */
	public static final String ISSUE_NON_UPDATE = Messages.getString("IssueHistory.0"); //$NON-NLS-1$

	/** UPDATEATTRIBUTE of the first registration of an issue. */
	public static final String ISSUE_INITIAL_REGIST = Messages.getString("IssueHistory.1"); //$NON-NLS-1$

	/** UPDATEATTRIBUTE of the move of an issue to the garbage box. */
	public static final String ISSUE_MOVE_GARBAGE = Messages.getString("IssueHistory.2"); //$NON-NLS-1$

	/** fingerprint of the issue */
	private String fingerPrint = null;

	/** issue type (R/D/C/G) of the issue the record belongs to */
	private String type = null;

	/** changed attribute: an IssueAttribute label or one of the constants above */
	private String updateAttribute = null;

	/** value before the change */
	private String updateBefore = null;

	/** value after the change */
	private String updateAfter = null;

	/** user who made the change */
	private String updateUser = null;

	/** time of the change */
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
		// Stored in TYPE. A read by fingerprint and type, such as the R read in SyncIssueServer,
		// finds the record only under this value.
		this.type = type;
	}

	/**
	 * @return Returns the updateAttribute.
	 */
	public String getUpdateAttribute() {
		return updateAttribute;
	}

	/**
	 * @param updateAttribute The updateAttribute to set.
	 */
	public void setUpdateAttribute(String updateAttribute) {
		// The constants above are read from the message bundle when the class loads, so a stored
		// value equals one of them only if it was written with the same messages.
		this.updateAttribute = updateAttribute;
	}

	/**
	 * @return Returns the updateBefore.
	 */
	public String getUpdateBefore() {
		return updateBefore;
	}

	/**
	 * @param updateBefore The updateBefore to set.
	 */
	public void setUpdateBefore(String updateBefore) {
		// Kept as text, whatever the type of the changed attribute.
		this.updateBefore = updateBefore;
	}

	/**
	 * @return Returns the updateAfter.
	 */
	public String getUpdateAfter() {
		return updateAfter;
	}

	/**
	 * @param updateAfter The updateAfter to set.
	 */
	public void setUpdateAfter(String updateAfter) {
		this.updateAfter = updateAfter;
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
		// Returns the stored Date itself, not a copy, so changing it changes this record.
		return updateDate;
	}

	/**
	 * @return Returns the updateDate timestamp.
	 */
	public long getUpdateDateTimestamp() {
		// Throws NullPointerException if updateDate was never set.
		return updateDate.getTime();
	}
}
