/*
 * Stores and reads the change history of issues in the ISSUEHISTORY table, using the database
 * connection inherited from DataBaseAccessor. Each row records, for one fingerprint and type,
 * which attribute changed, its value before and after, who changed it and when. Every method
 * builds a fresh Commons DbUtils QueryRunner and passes parameters by position, in the order of
 * the SQL placeholders. Any failure is rethrown as BtsDBException. createTable must have run
 * before the insert, select, delete and update methods can succeed, and dropTable removes the
 * table together with its dependents.
 */
package jp.pritelix.bts.dao;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.connection.DBConnection;
import jp.pritelix.bts.data.IssueHistory;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;

public class IssueHistoryDAO extends DataBaseAccessor {

    /**
     * Two statements in one string: the table, then an index on FINGERPRINT, the column that every
     * query, delete and update here filters on.
     */
    private final static String CREATE_TABLE = "CREATE TABLE ISSUEHISTORY (" + " FINGERPRINT     VARCHAR(30) " + ", TYPE            CHAR(1)  " + ", UPDATEATTRIBUTE LONGVARCHAR " + ", UPDATEBEFORE    LONGVARCHAR " + ", UPDATEAFTER     LONGVARCHAR " + ", UPDATEUSER      VARCHAR(30)  " + ", UPDATEDATE      TIMESTAMP" + " ) ;" + "CREATE INDEX IDX_HISTORY ON ISSUEHISTORY(FINGERPRINT) ;";

    private final static String DROP_TABLE = "DROP TABLE ISSUEHISTORY CASCADE;";

    private final static String INSERT_SQL = "INSERT INTO ISSUEHISTORY" + " ( FINGERPRINT , TYPE , UPDATEATTRIBUTE , UPDATEBEFORE , UPDATEAFTER , UPDATEUSER , UPDATEDATE ) "
            + " VALUES" + "(?, ?, ?, ?, ?, ?, ?)";

    private final static String DELETE_SQL = "DELETE FROM ISSUEHISTORY WHERE FINGERPRINT=? AND TYPE=?";

    /**
     * Rows come back newest first, so element 0 of the array from getByFingerPrint is the latest
     * change.
     */
    private final static String SELECT_BY_FINGERPRINT = "SELECT  "
            + " FINGERPRINT , TYPE , UPDATEATTRIBUTE , UPDATEBEFORE , UPDATEAFTER , UPDATEUSER , UPDATEDATE"
            + " FROM " + " ISSUEHISTORY"
            + " WHERE FINGERPRINT=? AND TYPE=?" + " ORDER BY UPDATEDATE DESC";

    /**
     * Matches on UPDATEATTRIBUTE, not TYPE, so it finds the entry whose attribute field holds
     * IssueHistory.ISSUE_MOVE_GARBAGE, whatever its type.
     */
    private final static String SELECT_MOVED_GARBAGE = "SELECT  "
            + " FINGERPRINT , TYPE , UPDATEATTRIBUTE , UPDATEBEFORE , UPDATEAFTER , UPDATEUSER , UPDATEDATE"
            + " FROM " + " ISSUEHISTORY"
            + " WHERE FINGERPRINT=? AND UPDATEATTRIBUTE=?";

    /**
     * Retags every row of the fingerprint whose TYPE is 'R' as 'G'; rows of any other type are
     * left unchanged.
     */
    private final static String UPDATE_GARBAGE = "UPDATE ISSUEHISTORY SET TYPE='G' WHERE FINGERPRINT=? AND TYPE='R'";

    public IssueHistoryDAO(DBConnection connection) {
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

    /**
     * The parameter list must follow the column order of INSERT_SQL exactly, because QueryRunner
     * binds the values by position.
     */
    public void addHistory(IssueHistory issueHistory) throws BtsDBException {
        try {
            List param = new ArrayList();
            param.add(issueHistory.getFingerPrint());
            param.add(issueHistory.getType());
            param.add(issueHistory.getUpdateAttribute());
            param.add(issueHistory.getUpdateBefore());
            param.add(issueHistory.getUpdateAfter());
            param.add(issueHistory.getUpdateUser());
            // The date becomes a java.sql.Timestamp through its millisecond value, so the time of
            // day is kept; a null date is inserted as SQL NULL.
            if (issueHistory.getUpdateDate() != null) {
                param.add(new Timestamp(issueHistory.getUpdateDate().getTime()));
            } else {
                param.add(null);
            }
            QueryRunner run = new QueryRunner();
            run.update(con, INSERT_SQL, param.toArray());
        } catch (Exception e) {
            throw new BtsDBException(e);
        }
    }

    /**
     * Deletes every history row for the fingerprint and type pair; if nothing matches, nothing is
     * deleted and no error is raised.
     */
    public void deleteByFingerPrint(String fingerprint, String type) throws BtsDBException {
        try {
            List param = new ArrayList();
            param.add(fingerprint);
            param.add(type);
            QueryRunner run = new QueryRunner();
            run.update(con, DELETE_SQL, param.toArray());
        } catch (Exception e) {
            throw new BtsDBException(e);
        }
    }

    /**
     * BeanListHandler maps each row to an IssueHistory by matching column names to bean
     * properties; when no rows match, the empty array created first is returned.
     */
    public IssueHistory[] getByFingerPrint(String fingerprint, String type) throws BtsDBException {
        IssueHistory[] issueHistories = new IssueHistory[0];
        try {
            List param = new ArrayList();
            param.add(fingerprint);
            param.add(type);

            ResultSetHandler rsh = new BeanListHandler(IssueHistory.class);
            List result = (List) new QueryRunner().query(con, SELECT_BY_FINGERPRINT, param.toArray(), rsh);
            issueHistories = (IssueHistory[]) result.toArray(issueHistories);
        } catch (Exception e) {
            throw new BtsDBException(e);
        }
        return issueHistories;
    }

    public IssueHistory getMovedGarbageHistory(String fingerPrint) throws BtsDBException {
        try {
            List param = new ArrayList();
            param.add(fingerPrint);
            param.add(IssueHistory.ISSUE_MOVE_GARBAGE);

            // BeanHandler maps only the first matching row and yields null when there is none, so
            // the caller gets null rather than an exception for an issue without such an entry.
            ResultSetHandler rsh = new BeanHandler(IssueHistory.class);
            return (IssueHistory)new QueryRunner().query(con,SELECT_MOVED_GARBAGE,param.toArray(),rsh);
        } catch (Exception e) {
            throw new BtsDBException(e);
        }
    }
    /**
     * Runs UPDATE_GARBAGE for one fingerprint; the count of changed rows that QueryRunner returns
     * is discarded.
     */
    public void changeGarbageVersion(String fingerPrint) throws BtsDBException {
        try {
            List param = new ArrayList();
            param.add(fingerPrint);

            QueryRunner run = new QueryRunner();
            run.update(con, UPDATE_GARBAGE, param.toArray());
        } catch (Exception e) {
            throw new BtsDBException(e);
        }

    }
}
