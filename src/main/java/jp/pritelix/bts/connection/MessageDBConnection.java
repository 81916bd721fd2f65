package jp.pritelix.bts.connection;

/**
 * The connection to the message database: MESSAGEPACKET.
 */
public class MessageDBConnection extends DBConnection {

	/** database name in the project folder */
	public static final String DB_NAME = "message"; //$NON-NLS-1$

	/**
	 * Opens the database of the current project.
	 */
	public MessageDBConnection() {
		// Opens on construction. The caller must close it; the database shuts down only after its
		// last connection is closed.
		super(DB_NAME);
	}

	/**
	 * Opens the database in the given project folder.
	 * @param baseDir project folder, ending with a separator
	 */
	public MessageDBConnection(String baseDir) {
		super(baseDir, DB_NAME);
	}
}
