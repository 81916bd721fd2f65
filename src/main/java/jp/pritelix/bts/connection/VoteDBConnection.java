package jp.pritelix.bts.connection;

/**
 * The connection to the vote database: VOTE.
 */
public class VoteDBConnection extends DBConnection {

	/** database name in the project folder */
	public static final String DB_NAME = "vote"; //$NON-NLS-1$

	/**
	 * Opens the database of the current project.
	 */
	public VoteDBConnection() {
		// Opens on construction. Close it after use so that the database can shut down.
		super(DB_NAME);
	}

	/**
	 * Opens the database in the given project folder.
	 * @param baseDir project folder, ending with a separator
	 */
	public VoteDBConnection(String baseDir) {
		super(baseDir, DB_NAME);
	}
}
