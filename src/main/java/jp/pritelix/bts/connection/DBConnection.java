package jp.pritelix.bts.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.util.Logging;

/**
 * One JDBC connection, auto-commit off, to an HSQLDB file database of a project.<br>
 * The database files (name.script, name.properties, ...) lie directly in the project folder.
 * The database is opened with shutdown=true, so it is shut down when its last connection is
 * closed and the folder can then be deleted.
 */
public abstract class DBConnection implements Logging {

	private static final String DRIVER = "org.hsqldb.jdbcDriver"; //$NON-NLS-1$

	private static final String USER = "sa"; //$NON-NLS-1$

	private static final String PASSWORD = ""; //$NON-NLS-1$

	/** JDBC connection; null when the database could not be opened. */
	private Connection con = null;

	/**
	 * Opens the database of the current project.
	 * @param dbName database name, the file name without extension
	 */
	protected DBConnection(String dbName) {
		this(CurrentProject.getInsance().getBaseDir(), dbName);
	}

	/**
	 * Opens the database in the given folder.
	 * @param baseDir project folder, ending with a separator
	 * @param dbName database name, the file name without extension
	 */
	protected DBConnection(String baseDir, String dbName) {
		// Example: baseDir "/w/p/" and dbName "issue" give
		// jdbc:hsqldb:file:/w/p/issue;shutdown=true. Without the trailing separator the name would
		// merge into the folder name.
		String url = "jdbc:hsqldb:file:" + baseDir + dbName + ";shutdown=true"; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			Class.forName(DRIVER);
			con = DriverManager.getConnection(url, USER, PASSWORD);
			// With auto-commit off, every DAO on this connection shares one transaction until
			// commit.
			con.setAutoCommit(false);
		} catch (Exception e) {
			// The DAOs then fail on the null connection and report it as a BtsDBException.
			logger.fatal("cannot open the database " + url, e); //$NON-NLS-1$
			// This closes a connection that opened but then failed in setAutoCommit; con is null
			// afterwards.
			close();
		}
	}

	/**
	 * @return the JDBC connection
	 */
	public Connection getConnection() {
		return con;
	}

	/**
	 * Commits the transaction.
	 * @throws SQLException when the commit fails
	 */
	public void commit() throws SQLException {
		// Needs an opened database, since con is not checked here.
		con.commit();
	}

	/**
	 * Rolls the transaction back. A failure is only logged.
	 */
	public void rollback() {
		if (con == null) {
			return;
		}
		try {
			con.rollback();
		} catch (SQLException e) {
			logger.error("rollback failed", e); //$NON-NLS-1$
		}
	}

	/**
	 * Closes the connection; what was not committed is lost. A failure is only logged.
	 */
	public void close() {
		if (con == null) {
			return;
		}
		try {
			con.close();
		} catch (SQLException e) {
			logger.error("close failed", e); //$NON-NLS-1$
		}
		// Cleared so that a second close or a rollback does nothing.
		con = null;
	}
}
