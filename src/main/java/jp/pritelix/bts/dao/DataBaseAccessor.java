package jp.pritelix.bts.dao;

import java.sql.Connection;

import jp.pritelix.bts.connection.DBConnection;

/**
 * The base class of the DAOs.<br>
 * It takes the JDBC connection out of the DBConnection, so every DAO made on the same
 * DBConnection works in its transaction.
 */
public abstract class DataBaseAccessor {

	/** JDBC connection of the DBConnection given to the constructor. */
	protected Connection con = null;

	/**
	 * Constructor
	 * @param connection the connection the DAO works on
	 */
	public DataBaseAccessor(DBConnection connection) {
		// Read once here. It is null when the database failed to open, and it is not renewed if
		// the DBConnection is closed later.
		con = connection.getConnection();
	}
}
