/*
 * Serializable holder of a fingerprint, a voting user and a vote count, with protected fields that
 * subclasses can reach directly.
 */
package jp.pritelix.bts.data;

import java.io.Serializable;

public class Vote implements Serializable {

	/**
	 * Kept fixed so serialized Votes stay readable while the class shape stays compatible.
	 */
	private static final long serialVersionUID = 4979333782255953111L;

	protected String fingerPrint = null;

	protected String voteUser = null;

	/**
	 * A new Vote counts as 1 until setVoteCnt changes it.
	 */
	protected int voteCnt = 1;

	public String getFingerPrint() {
		return fingerPrint;
	}

	public void setFingerPrint(String fingerPrint) {
		this.fingerPrint = fingerPrint;
	}

	public String getVoteUser() {
		return voteUser;
	}

	public void setVoteUser(String voteUser) {
		this.voteUser = voteUser;
	}

	public int getVoteCnt() {
		return voteCnt;
	}

	public void setVoteCnt(int voteCnt) {
		this.voteCnt = voteCnt;
	}

}
