/*
 * Stores the comments of issues in table COMMENTHISTORY through commons-dbutils, on the connection
 * of the DBConnection given to the constructor. Each method runs one statement with a new
 * QueryRunner and turns any exception into a BtsDBException; none of them commits. Reads, deletes
 * and the move to garbage all select rows by fingerprint and type. Each of them therefore works on
 * every comment of one issue in one type at once, never on a single comment.
 */
package jp.pritelix.bts.dao;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.connection.DBConnection;
import jp.pritelix.bts.data.CommentHistory;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;

/**
 * The comments of the issues, one row per comment.
 */
public class CommentHistoryDAO extends DataBaseAccessor {

	/**
	 * UPDATEUSER holds at most 30 characters, so addComment fails with a BtsDBException for a
	 * longer user name. There is no key, so the same comment can be stored twice.
	 */
	private final static String CREATE_TABLE = "CREATE TABLE COMMENTHISTORY ("
		+ " FINGERPRINT  CHAR(40) "
		+ " , TYPE         CHAR(1) "
		+ " , DESCRIPTION  LONGVARCHAR "
		+ " , UPDATEUSER   VARCHAR(30) "
		+ " , UPDATEDATE   TIMESTAMP "
		+ " )";

	private final static String DROP_TABLE = "DROP TABLE COMMENTHISTORY CASCADE";

	private final static String INSERT_SQL = "INSERT INTO COMMENTHISTORY"
		+ " ( FINGERPRINT , TYPE , DESCRIPTION , UPDATEUSER , UPDATEDATE )"
		+ " VALUES (?, ?, ?, ?, ?)";

	/**
	 * There is no statement here that deletes a single comment; the only delete removes all
	 * comments of one issue in one type.
	 */
	private final static String DELETE_SQL = "DELETE FROM COMMENTHISTORY WHERE FINGERPRINT=? AND TYPE=?";

	/**
	 * Oldest first, the order the comments were written in.
	 */
	private final static String SELECT_BY_FINGERPRINT = "SELECT "
		+ " FINGERPRINT , TYPE , DESCRIPTION , UPDATEUSER , UPDATEDATE"
		+ " FROM COMMENTHISTORY"
		+ " WHERE FINGERPRINT=? AND TYPE=?"
		+ " ORDER BY UPDATEDATE";

	/**
	 * Only rows of type R become G; comments of any other type keep their type.
	 */
	private final static String UPDATE_GARBAGE = "UPDATE COMMENTHISTORY SET TYPE='G' WHERE FINGERPRINT=? AND TYPE='R'";

	public CommentHistoryDAO(DBConnection connection) {
		super(connection);
	}

	public void createTable() throws BtsDBException {
		try {
			QueryRunner run = new QueryRunner();
			run.update(con, CREATE_TABLE);
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	public void dropTable() throws BtsDBException {
		try {
			QueryRunner run = new QueryRunner();
			run.update(con, DROP_TABLE);
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	public void addComment(CommentHistory comment) throws BtsDBException {
		try {
			List param = new ArrayList();
			param.add(comment.getFingerPrint());
			param.add(comment.getType());
			param.add(comment.getDescription());
			param.add(comment.getUpdateUser());
			// The Date is turned into a Timestamp so the time of day is kept.
			if (comment.getUpdateDate() != null) {
				param.add(new Timestamp(comment.getUpdateDate().getTime()));
			} else {
				// A null date is stored as NULL. Where such a comment lands in the ordered read
				// depends on how the database sorts NULL.
				param.add(null);
			}
			QueryRunner run = new QueryRunner();
			run.update(con, INSERT_SQL, param.toArray());
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	public void deleteByFingerPrint(String fingerPrint, String type) throws BtsDBException {
		try {
			List param = new ArrayList();
			param.add(fingerPrint);
			param.add(type);
			QueryRunner run = new QueryRunner();
			run.update(con, DELETE_SQL, param.toArray());
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	/**
	 * Returns an empty array, not null, when nothing matches.
	 */
	public CommentHistory[] getByFingerPrint(String fingerPrint, String type) throws BtsDBException {
		// The empty array is both the result when nothing matches and the type template for
		// toArray. With no rows, toArray returns this same array; with three rows, it allocates a
		// new array of length three.
		CommentHistory[] comments = new CommentHistory[0];
		try {
			List param = new ArrayList();
			param.add(fingerPrint);
			param.add(type);

			ResultSetHandler rsh = new BeanListHandler(CommentHistory.class);
			List result = (List) new QueryRunner().query(con, SELECT_BY_FINGERPRINT, param.toArray(), rsh);
			comments = (CommentHistory[]) result.toArray(comments);
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
		return comments;
	}

	/**
	 * Runs on every released comment of the issue in one statement; an issue with no R comments
	 * updates nothing and raises no error.
	 */
	public void changeGarbageVersion(String fingerPrint) throws BtsDBException {
		try {
			QueryRunner run = new QueryRunner();
			run.update(con, UPDATE_GARBAGE, fingerPrint);
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}
}
