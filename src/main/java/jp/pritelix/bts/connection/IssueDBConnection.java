package jp.pritelix.bts.connection;

/**
 * The connection to the issue database: ISSUE, ISSUEHISTORY, COMMENTHISTORY and ATTACHMENT.
 */
public class IssueDBConnection extends DBConnection {

	/** database name in the project folder */
	public static final String DB_NAME = "issue"; //$NON-NLS-1$

	/**
	 * Opens the database of the current project.
	 */
	public IssueDBConnection() {
		// Opens on construction. The caller must close it, because the database shuts down only
		// when its last connection closes.
		super(DB_NAME);
	}

	/**
	 * Opens the database in the given project folder.
	 * @param baseDir project folder, ending with a separator
	 */
	public IssueDBConnection(String baseDir) {
		super(baseDir, DB_NAME);
	}
}
