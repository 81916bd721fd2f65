/*
 * Tracks a vote count per user for each fingerprint in the VOTE table. A vote row is created with
 * insert and then raised by one at a time with cntPlus, which matches on both fingerprint and
 * user. get returns all rows of a fingerprint, and getSum adds up their counts.
 * deleteByFingerPrint clears every vote of a fingerprint. Failures are wrapped in BtsDBException,
 * and each call uses a new QueryRunner.
 */
package jp.pritelix.bts.dao;

import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.connection.DBConnection;
import jp.pritelix.bts.data.Vote;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

public class VoteDAO extends DataBaseAccessor {
	private static final String CREATE_TABLE = "CREATE TABLE VOTE ("
		+ " FINGERPRINT CHAR(40)"
		+ " , VOTEUSER \t  VARCHAR(30)"
		+ " , VOTECNT \t  INTEGER DEFAULT 0"
		+ " ) ;";

	private static final String DROP_TABLE = "DROP TABLE VOTE CASCADE;";

	private static final String INSERT_SQL = "INSERT INTO VOTE"
		+ " ( FINGERPRINT , VOTEUSER , VOTECNT )"
		+ " VALUES "
		+ "(?, ?, ?)";

	private static final String DELETE_SQL = "DELETE FROM VOTE WHERE FINGERPRINT=?";

	private static final String SELECT_ALL = "SELECT  "
		+ " FINGERPRINT , VOTEUSER , VOTECNT"
		+ " FROM" + " VOTE";

	private static final String SELECT_BY_FINGERPRINT =
		SELECT_ALL + " WHERE FINGERPRINT=?";

	/**
	 * The increment happens in SQL, so the new count builds on the stored value rather than on one
	 * read earlier.
	 */
	private static final String UPDATE_VOTECNT = "UPDATE VOTE  "
		+ " SET"
		+ " VOTECNT=VOTECNT+1"
		+ " WHERE FINGERPRINT=? AND VOTEUSER=?";
	
	private static final String VOTECNT_SUM = "SELECT SUM ( VOTECNT ) FROM VOTE WHERE FINGERPRINT=?";
		

	public VoteDAO(DBConnection connection) {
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
	 * The row is stored with whatever count the Vote carries; nothing checks for an existing row
	 * of the same fingerprint and user.
	 */
	public void insert(Vote vote) throws BtsDBException {

		try {
			List param = new ArrayList();
			param.add(vote.getFingerPrint());
			param.add(vote.getVoteUser());
			param.add(new Integer(vote.getVoteCnt()));

			QueryRunner run = new QueryRunner();
			run.update(con, INSERT_SQL, param.toArray());
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	/**
	 * Removes the votes of all users for the fingerprint at once.
	 */
	public void deleteByFingerPrint(String fingerPrint) throws BtsDBException {
		try {
			QueryRunner run = new QueryRunner();
			run.update(con, DELETE_SQL, fingerPrint);
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	/**
	 * BeanListHandler maps FINGERPRINT, VOTEUSER and VOTECNT to the Vote's properties; when no
	 * rows match, the empty array is returned.
	 */
	public Vote[] get(String fingerPrint) throws BtsDBException {
		Vote[] votes = new Vote[0];

		try {
			ResultSetHandler rsh = new BeanListHandler(Vote.class);
			List result =
				(List) new QueryRunner().query(
					con,
					SELECT_BY_FINGERPRINT,
					fingerPrint,
					rsh);
			votes = (Vote[]) result.toArray(votes);
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
		return votes;
	}
	
	/**
	 * Returns the number of rows updated: 0 when no row exists for this fingerprint and user, in
	 * which case nothing is counted.
	 */
	public int cntPlus(Vote vote) throws BtsDBException {
		try {
			List param = new ArrayList();
			param.add(vote.getFingerPrint());
			param.add(vote.getVoteUser());
			
			return new QueryRunner().update(con,UPDATE_VOTECNT,param.toArray());
		} catch(Exception e) {
			throw new BtsDBException(e);
		}
	}
	
	/**
	 * With rows counting 2 and 3 the sum is 5; with no rows, SUM yields NULL and 0 is returned.
	 */
	public int getSum( String fingerPrint ) throws BtsDBException {
		try {
			ResultSetHandler rsh = new ScalarHandler(1);
			Object result = new QueryRunner().query(con,VOTECNT_SUM,fingerPrint,rsh);
			
			if ( result == null ) return 0;
			return Integer.parseInt( result.toString() );
		} catch ( Exception e ) {
			throw new BtsDBException( e );
		}
	}

}
