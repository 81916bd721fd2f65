/*
 * Reads and writes the ATTACHMENT rows of the issue database with commons-dbutils. Each method
 * runs one statement on the connection taken from the DBConnection and wraps any exception in
 * BtsDBException. None of the methods commits, so the owner of the DBConnection decides when the
 * work becomes durable. TYPE follows the life of the attachments: addAttachment stores the type
 * carried by the Attachment, replaceReleaseVersion turns D rows into R, and changeGarbageVersion
 * turns R rows into G.
 */
package jp.pritelix.bts.dao;

import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.connection.DBConnection;
import jp.pritelix.bts.data.Attachment;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;

/**
 * One row per attached file of an issue. The file itself lies in the project folder under
 * REALPATH, written by AttachmentUtility.
 */
public class AttachmentDAO extends DataBaseAccessor {

	/**
	 * There is no key or unique constraint, so adding the same attachment twice yields two rows.
	 */
	private final static String CREATE_TABLE = "CREATE TABLE ATTACHMENT ("
		+ " FINGERPRINT  CHAR(40) "
		+ " , TYPE         CHAR(1) "
		+ " , DISPLAYNAME  VARCHAR(255) "
		+ " , REALPATH     VARCHAR(255) "
		+ " )";

	/**
	 * CASCADE also drops objects that depend on the table.
	 */
	private final static String DROP_TABLE = "DROP TABLE ATTACHMENT CASCADE";

	private final static String INSERT_SQL = "INSERT INTO ATTACHMENT"
		+ " ( FINGERPRINT , TYPE , DISPLAYNAME , REALPATH )"
		+ " VALUES (?, ?, ?, ?)";

	/**
	 * REALPATH is a file name unique to each stored file, so it identifies the row.
	 */
	private final static String DELETE_SQL = "DELETE FROM ATTACHMENT WHERE REALPATH=?";

	/**
	 * Removes every row of one issue in one type, for example all its drafts, and leaves other
	 * types untouched. The files under REALPATH are not touched here.
	 */
	private final static String DELETE_BY_FINGERPRINT = "DELETE FROM ATTACHMENT WHERE FINGERPRINT=? AND TYPE=?";

	/**
	 * There is no ORDER BY, so the list comes back in whatever order the database returns.
	 */
	private final static String SELECT_BY_FINGERPRINT = "SELECT "
		+ " FINGERPRINT , TYPE , DISPLAYNAME , REALPATH"
		+ " FROM ATTACHMENT"
		+ " WHERE FINGERPRINT=? AND TYPE=?";

	/**
	 * The draft attachments become the release version.
	 */
	private final static String UPDATE_RELEASE = "UPDATE ATTACHMENT SET TYPE='R' WHERE FINGERPRINT=? AND TYPE='D'";

	/**
	 * Only released rows move to garbage; draft rows of the same issue keep type D.
	 */
	private final static String UPDATE_GARBAGE = "UPDATE ATTACHMENT SET TYPE='G' WHERE FINGERPRINT=? AND TYPE='R'";

	/**
	 * The JDBC connection is taken once, here. If the DBConnection failed to open it, the
	 * connection is null and every later call ends in a BtsDBException.
	 */
	public AttachmentDAO(DBConnection connection) {
		super(connection);
	}

	/**
	 * Fails when ATTACHMENT already exists; the caller then gets a BtsDBException wrapping the SQL
	 * error.
	 */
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

	/**
	 * The parameter order must match the column list of INSERT_SQL: fingerprint, type, display
	 * name, real path.
	 */
	public void addAttachment(Attachment attachment) throws BtsDBException {
		try {
			List param = new ArrayList();
			param.add(attachment.getFingerPrint());
			param.add(attachment.getType());
			param.add(attachment.getDisplayName());
			param.add(attachment.getRealPath());

			QueryRunner run = new QueryRunner();
			run.update(con, INSERT_SQL, param.toArray());
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	/**
	 * Only the real path is matched, so the fingerprint and type of the given attachment play no
	 * part.
	 */
	public void delete(Attachment attachment) throws BtsDBException {
		try {
			QueryRunner run = new QueryRunner();
			run.update(con, DELETE_SQL, attachment.getRealPath());
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	/**
	 * Returns an empty list, not null, when nothing matches. The attachments come back
	 * registered, without their file bytes.
	 */
	public ArrayList getByFingerPrint(String fingerPrint, String type) throws BtsDBException {
		try {
			List param = new ArrayList();
			param.add(fingerPrint);
			param.add(type);

			ResultSetHandler rsh = new BeanListHandler(Attachment.class);
			// BeanListHandler fills each Attachment through setters named after the columns. The
			// list is copied because the declared return type is ArrayList.
			List result = (List) new QueryRunner().query(con, SELECT_BY_FINGERPRINT, param.toArray(), rsh);
			return new ArrayList(result);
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
			run.update(con, DELETE_BY_FINGERPRINT, param.toArray());
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	/**
	 * Existing R rows are not removed. If the issue had both D and R rows, both sets are R after
	 * this call unless the caller deleted the old ones first.
	 */
	public void replaceReleaseVersion(String fingerPrint) throws BtsDBException {
		try {
			QueryRunner run = new QueryRunner();
			run.update(con, UPDATE_RELEASE, fingerPrint);
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	public void changeGarbageVersion(String fingerPrint) throws BtsDBException {
		try {
			QueryRunner run = new QueryRunner();
			run.update(con, UPDATE_GARBAGE, fingerPrint);
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}
}
