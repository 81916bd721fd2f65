package jp.pritelix.bts.dao;

/**
 * The single exception of the DAO layer.<br>
 * It wraps the SQLException or other cause of a failed database access.
 */
public class BtsDBException extends Exception {

	private static final long serialVersionUID = -3526812004981317226L;

	/**
	 * Constructor
	 * @param cause the cause of the failure
	 */
	public BtsDBException(Throwable cause) {
		// The cause is kept, so callers can still reach the SQLException through getCause.
		super(cause);
	}
}
