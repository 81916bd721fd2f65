/*
 * Wraps an Issue so that editor widgets can read its fields without null checks. Text getters turn
 * a null field into an empty string, and dates become formatted text. Flags, status checks and the
 * attachment list get defaults. IssueMultiPageEditorInput holds one of these and swaps its issue
 * through setIssue, so every getter reflects the Issue set last.
 */
package jp.pritelix.bts.ui.editor;

import java.util.ArrayList;

import jp.pritelix.bts.data.CommentHistory;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.util.BTSUtility;

/**
 * Issueエディタ画面表示データ
 * 
 * <p>
 * エディタ画面表示データクラスとするため、以下の動作をさせる。
 * <li>画面表示するため値がnullでないこと
 */
public class IssueDisplayValue {
	/**
	 * Resolved once, when the class is initialised.
	 */
	private static final String TEMPOLARY_ISSUE_ID_LABLEL = Messages.getString("IssueDisplayValue.0"); //$NON-NLS-1$

	/**
	 * Starts as an empty Issue, so the field is not null before setIssue is called.
	 */
	private Issue issue = new Issue();

	/**
	 * 画面に表示するIssueをセットする。
	 * 
	 * @param issue issue
	 */
	public void setIssue(Issue issue) {
		// Stores the reference as given, so later changes to that Issue show through the getters.
		this.issue = issue;
	}

	/**
	 * 画面に表示するIssueを取得する。
	 * 
	 * @return Issue
	 */
	public Issue getIssue() {
		return this.issue;
	}

	/** @see Issue#getCreateDate() */
	public String getCreateDate() {
		if (issue.getCreateDate() == null) {
			return ""; //$NON-NLS-1$
		}
		// Formatted with BTSUtility's default date pattern.
		return BTSUtility.formatDate(issue.getCreateDate());
	}

	/** @see Issue#getCreateUser() */
	public String getCreateUser() {
		if (issue.getCreateUser() == null) {
			return ""; //$NON-NLS-1$
		}
		return issue.getCreateUser();
	}

	/** @see Issue#getUpdateDate() */
	public String getUpdateDate() {
		if (issue.getUpdateDate() == null) {
			return ""; //$NON-NLS-1$
		}
		return BTSUtility.formatDate(issue.getUpdateDate());
	}

	/** @see Issue#getVersion() */
	public String getVersion() {
		// Prefixes the version text, e.g. a version of 3 reads Ver.3.
		return "Ver." + issue.getVersion().toString(); //$NON-NLS-1$
	}

	/** @see Issue#getDisplayIssueID() */
	public String getDisplayIssueID() {
		// Only an empty ID is replaced by the temporary label; any other value is returned
		// unchanged.
		if ("".equals(issue.getDisplayIssueID())) {
			// 登録前の場合は、仮のIssueIDを表示
			return TEMPOLARY_ISSUE_ID_LABLEL;
		}
		return issue.getDisplayIssueID();
	}

	/** @see Issue#getCategory() */
	public String getCategory() {
		if (issue.getCategory() == null) {
			return ""; //$NON-NLS-1$
		}
		return issue.getCategory();
	}

	/** @see Issue#getTitle() */
	public String getTitle() {
		if (issue.getTitle() == null) {
			return ""; //$NON-NLS-1$
		}
		return issue.getTitle();
	}

	/** @see Issue#getDescription() */
	public String getDescription() {
		if (issue.getDescription() == null) {
			return ""; //$NON-NLS-1$
		}
		return issue.getDescription();
	}

	/** @see Issue#getPriority() */
	public String getPriority() {
		if (issue.getPriority() == null) {
			return ""; //$NON-NLS-1$
		}
		return issue.getPriority();
	}

	/**
	 * Issueステータスがオープンであるか判定する。
	 * 
	 * @return true:オープン
	 * @return false:オープンでない
	 */
	public boolean isStatusOpened() {
		// A missing status counts as opened, while every other isStatus check returns false for
		// it, so a null status satisfies only this check.
		if (issue.getStatus() == null) {
			return true;
		}
		return issue.getStatus().equals(IssueStatus.OPENED_VALUE);
	}

	/**
	 * Issueステータスがアサインであるか判定する。
	 * 
	 * @return true:アサイン
	 * @return false:アサインでない
	 */
	public boolean isStatusAssigned() {
		if (issue.getStatus() == null) {
			return false;
		}
		return issue.getStatus().equals(IssueStatus.ASSIGNED_VALUE);
	}

	/**
	 * Issueステータスがリゾルブであるか判定する。
	 * 
	 * @return true:リゾルブ
	 * @return false:リゾルブでない
	 */
	public boolean isStatusResolved() {
		if (issue.getStatus() == null) {
			return false;
		}
		return issue.getStatus().equals(IssueStatus.RESOLVED_VALUE);
	}

	/**
	 * Issueステータスがベリファイであるか判定する。
	 * 
	 * @return true:ベリファイ
	 * @return false:ベリファイでない
	 */
	public boolean isStatusVerified() {
		if (issue.getStatus() == null) {
			return false;
		}
		return issue.getStatus().equals(IssueStatus.VERIFIED_VALUE);
	}

	/**
	 * Issueステータスがクローズドであるか判定する。
	 * 
	 * @return true:クローズド
	 * @return false:クローズドでない
	 */
	public boolean isStatusClosed() {
		if (issue.getStatus() == null) {
			return false;
		}
		return issue.getStatus().equals(IssueStatus.CLOSED_VALUE);
	}

	/** @see Issue#getAssigned() */
	public String getAssigned() {
		if (issue.getAssigned() == null) {
			return ""; //$NON-NLS-1$
		}
		return issue.getAssigned();
	}

	/** @see Issue#getDeadline() */
	public String getDeadline() {
		if (issue.getDeadline() == null) {
			return ""; //$NON-NLS-1$
		}
		// Uses the date-only pattern yyyy/MM/dd, unlike the create and update dates.
		return BTSUtility.formatDate(issue.getDeadline(), "yyyy/MM/dd");
	}

	/** @see Issue#isSecretBug() */
	public boolean isSecretBug() {
		// A null Boolean flag reads as false; otherwise the value is unboxed.
		if (issue.isSecretBug() == null) {
			return false;
		}
		return issue.isSecretBug();
	}

	/** @see Issue#isSuspend() */
	public boolean isSuspend() {
		if (issue.isSuspend() == null) {
			return false;
		}
		return issue.isSuspend();
	}

	/** @see Issue#getAttachmentList() */
	public ArrayList getAttachmentList() {
		// Returns the issue's own list when it has one, so changes made through it reach the
		// issue; a null list yields a fresh empty list not attached to the issue.
		ArrayList list = issue.getAttachmentList();
		if (list == null) {
			return new ArrayList<>();
		} else {
			return list;
		}
	}

	/**
	 * コメント画面表示用
	 * 
	 * @return CommentHistory[]
	 */
	public CommentHistory[] getCommentHistories() {
		// Passed through without a null default, unlike the other getters.
		return issue.getCommentHistories();
	}

}
