/*
 * Defines a closed set of four message kinds, each pairing a one-letter code with a description
 * taken from Messages when the class is initialized. The private constructor makes the four
 * constants the only instances, so they can be compared by reference. Both lookups scan the array
 * from getEnums in its fixed order and throw IllegalArgumentException for null or unmatched input
 * instead of returning null.
 */
package jp.pritelix.bts.data;

public final class MessageType {
	private String description;

	private String value;

	public static final String USER_VALUE = "U"; //$NON-NLS-1$

	public static final String ISSUE_VALUE = "I"; //$NON-NLS-1$

	public static final String CONFLICT_VALUE = "C"; //$NON-NLS-1$

	public static final String SYNC_VALUE = "S"; //$NON-NLS-1$

	public static final MessageType USER = new MessageType(USER_VALUE, Messages.getString("MessageType.0")); //$NON-NLS-1$

	public static final MessageType ISSUE = new MessageType(ISSUE_VALUE, Messages.getString("MessageType.1")); //$NON-NLS-1$

	public static final MessageType CONFLICT = new MessageType(CONFLICT_VALUE, Messages.getString("MessageType.2")); //$NON-NLS-1$

	public static final MessageType SYNC = new MessageType(SYNC_VALUE, Messages.getString("MessageType.3")); //$NON-NLS-1$

	/**
	 * Private, so USER, ISSUE, CONFLICT and SYNC are the only instances that can exist.
	 */
	private MessageType(String value, String description) {
		this.value = value;
		this.description = description;
	}

	/**
	 * enum値を配列にして返す
	 * 
	 * @return
	 */
	public static MessageType[] getEnums() {
		// Builds a fresh array on each call, so a caller changing it cannot disturb later lookups.
		return new MessageType[] { USER, ISSUE, CONFLICT, SYNC };
	}

	/**
	 * 値からenumを返す
	 * 
	 * @param value
	 * @return
	 */
	public static MessageType getEnumByValue(String value) {
		if (value == null) {
			throw new IllegalArgumentException("Invalid MessageType-value : null"); //$NON-NLS-1$
		}
		MessageType[] msgType = getEnums();
		for (int idx = 0; idx < msgType.length; idx++) {
			// Exact, case-sensitive match: "U" gives USER, while "u" falls through to the
			// exception.
			if (value.equals(msgType[idx].getValue())) {
				return msgType[idx];
			}
		}
		throw new IllegalArgumentException("Invalid MessageType-value : " + value); //$NON-NLS-1$
	}

	/**
	 * 説明値からenumを返す
	 * 
	 * @param description
	 * @return
	 */
	public static MessageType getEnumByDescription(String description) {
		if (description == null) {
			throw new IllegalArgumentException("Invalid MessageType-value : null"); //$NON-NLS-1$
		}
		MessageType[] msgType = getEnums();
		for (int idx = 0; idx < msgType.length; idx++) {
			// Descriptions are the text Messages returned at class initialization, so input must
			// match that text exactly.
			if (description.equals(msgType[idx].getDescription())) {
				return msgType[idx];
			}
		}
		throw new IllegalArgumentException("Invalid MessageType-value : " + description); //$NON-NLS-1$
	}

	public String getDescription() {
		return description;
	}

	public String getValue() {
		return value;
	}
}
