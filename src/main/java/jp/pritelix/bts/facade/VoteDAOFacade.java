package jp.pritelix.bts.facade;

import java.sql.SQLException;

import jp.pritelix.bts.connection.VoteDBConnection;
import jp.pritelix.bts.dao.BtsDBException;
import jp.pritelix.bts.dao.VoteDAO;
import jp.pritelix.bts.data.Vote;
import jp.pritelix.bts.util.Logging;

/**
 * The votes of the issues, on the vote database of the current project.
 * Each method opens its own connection and closes it.
 */
public class VoteDAOFacade implements Logging {

	/**
	 * @param fingerPrint fingerprint of the issue
	 * @return the total of the votes of the issue, 0 when it has none
	 * @throws BtsDBException when the database cannot be read
	 */
	public int getSum(String fingerPrint) throws BtsDBException {
		VoteDBConnection dbcon = new VoteDBConnection();
		try {
			return new VoteDAO(dbcon).getSum(fingerPrint);
		} finally {
			dbcon.close();
		}
	}

	/**
	 * @param fingerPrint fingerprint of the issue
	 * @return the votes of the issue, an empty array when it has none
	 * @throws BtsDBException when the database cannot be read
	 */
	public Vote[] get(String fingerPrint) throws BtsDBException {
		VoteDBConnection dbcon = new VoteDBConnection();
		try {
			return new VoteDAO(dbcon).get(fingerPrint);
		} finally {
			dbcon.close();
		}
	}

	/**
	 * Replaces the votes of an issue by the given ones (of a received or imported issue).
	 * The issue is the one of the first vote; null or no votes leave everything as it is.
	 * @param votes the votes of one issue
	 * @throws BtsDBException when the votes cannot be stored; nothing is changed then
	 */
	public void cleanInsert(Vote[] votes) throws BtsDBException {
		if (votes == null || votes.length == 0) {
			return;
		}
		VoteDBConnection dbcon = new VoteDBConnection();
		try {
			VoteDAO dao = new VoteDAO(dbcon);
			// All votes must share the first vote's fingerprint; only that issue's old votes are
			// deleted.
			dao.deleteByFingerPrint(votes[0].getFingerPrint());
			for (int i = 0; i < votes.length; i++) {
				dao.insert(votes[i]);
			}
			// Delete and inserts commit together, so a failed insert leaves the old votes in
			// place.
			dbcon.commit();
		} catch (BtsDBException e) {
			dbcon.rollback();
			throw e;
		} catch (SQLException e) {
			dbcon.rollback();
			throw new BtsDBException(e);
		} finally {
			dbcon.close();
		}
	}

	/**
	 * Adds one vote: the user's count of the issue is raised by one, or the user's first vote
	 * is stored.
	 * @param vote the vote (fingerprint and user)
	 * @throws BtsDBException when the vote cannot be stored; nothing is changed then
	 */
	public void addVote(Vote vote) throws BtsDBException {
		VoteDBConnection dbcon = new VoteDBConnection();
		try {
			VoteDAO dao = new VoteDAO(dbcon);
			// A result of 0 means no row of this user and issue was raised, so the user's first
			// vote is inserted.
			if (dao.cntPlus(vote) == 0) {
				dao.insert(vote);
			}
			dbcon.commit();
		} catch (BtsDBException e) {
			dbcon.rollback();
			throw e;
		} catch (SQLException e) {
			dbcon.rollback();
			throw new BtsDBException(e);
		} finally {
			dbcon.close();
		}
	}
}
