package jp.pritelix.bts.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.pritelix.bts.data.Attachment;
import jp.pritelix.bts.data.CommentHistory;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueAttribute;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.ui.navigator.ProjectConfig;

/**
 * Issueの編集、送信で使用するユーティリティクラスです。
 * <ul>
 * <li>エディタのコンボに表示する担当者、優先度、カテゴリの候補</li>
 * <li>新規Issueのフィンガープリント</li>
 * <li>削除された添付ファイル</li>
 * <li>変更履歴(IssueHistory)の作成</li>
 * </ul>
 */
public class IssueUtility implements Logging {

	/** プロジェクト設定の候補の区切り文字 */
	private static final String SEPARATOR = ","; //$NON-NLS-1$

	/** 変更履歴に記録する期限の形式 */
	private static final String DEADLINE_FORMAT = "yyyy/MM/dd"; //$NON-NLS-1$

	/**
	 * 担当者の候補を返します。
	 * プロジェクト設定の担当者と、登録済みIssueで使用されている担当者です。
	 * @return 担当者の候補
	 */
	public static String[] getAssigned() {
		ProjectConfig config = CurrentProject.getInsance().getProjectConfig();
		String[] used = null;
		try {
			used = new ModifyIssueFacade().getAssigned();
		} catch (Exception e) {
			// The combo still offers the configured names when the database cannot be read.
			logger.error(Messages.getString("IssueUtility.0"), e); //$NON-NLS-1$
		}
		// Configured names come first in their configured order, followed by names found only in
		// issues.
		return merge(config.getAssigned(), used);
	}

	/**
	 * 優先度の候補を返します。
	 * プロジェクト設定の優先度と、登録済みIssueで使用されている優先度です。
	 * @return 優先度の候補
	 */
	public static String[] getPriorities() {
		ProjectConfig config = CurrentProject.getInsance().getProjectConfig();
		String[] used = null;
		try {
			used = new ModifyIssueFacade().getPriority();
		} catch (Exception e) {
			// As with the assignees, a read failure still leaves the configured priorities.
			logger.error(Messages.getString("IssueUtility.0"), e); //$NON-NLS-1$
		}
		return merge(config.getPriority(), used);
	}

	/**
	 * カテゴリの候補を返します。
	 * プロジェクト設定のカテゴリと、共有済み(R)Issueで使用されているカテゴリです。
	 * @return カテゴリの候補
	 */
	public static String[] getCategories() {
		ProjectConfig config = CurrentProject.getInsance().getProjectConfig();
		String[] used = null;
		try {
			used = new ModifyIssueFacade().getCategoryTypeR();
		} catch (Exception e) {
			logger.error(Messages.getString("IssueUtility.0"), e); //$NON-NLS-1$
		}
		return merge(config.getCategory(), used);
	}

	/**
	 * カンマ区切りの設定値の後に、まだ含まれない使用済みの値を加えます。
	 * @param configured カンマ区切りの設定値(nullも可)
	 * @param used 使用済みの値(nullも可)
	 * @return 重複と空文字を除いた候補
	 */
	private static String[] merge(String configured, String[] used) {
		List list = new ArrayList();
		if (configured != null) {
			// Example: "a,,b , a" splits to "a", "", "b ", " a"; trimming and the checks below
			// reduce it to a, b.
			String[] items = configured.split(SEPARATOR);
			for (int i = 0; i < items.length; i++) {
				String item = items[i].trim();
				if (!"".equals(item) && !list.contains(item)) { //$NON-NLS-1$
					list.add(item);
				}
			}
		}
		if (used != null) {
			for (int i = 0; i < used.length; i++) {
				// Used values are compared as stored, without trimming.
				if (used[i] != null && !"".equals(used[i]) && !list.contains(used[i])) { //$NON-NLS-1$
					list.add(used[i]);
				}
			}
		}
		// When both inputs are null or empty, this is an empty array.
		return (String[]) list.toArray(new String[0]);
	}

	/**
	 * 新規Issueに一意のフィンガープリント(40桁のSHA1)を設定します。
	 * プロジェクト、ユーザ、アドレス、時刻と乱数から作成します。
	 * @param issue フィンガープリントを設定するIssue
	 */
	public static void createFingerPrint(Issue issue) {
		ProjectConfig config = CurrentProject.getInsance().getProjectConfig();
		StringBuffer seed = new StringBuffer();
		// The seed mixes project, user and host with two clocks and a random number, so two issues
		// made in the same millisecond on one host get different seeds.
		seed.append(config.getSsid());
		seed.append(config.getUserName());
		seed.append(BTSUtility.getMyAddress());
		seed.append(System.currentTimeMillis());
		seed.append(System.nanoTime());
		seed.append(Math.random());
		issue.setFingerPrint(CipherUtility.hash(seed.toString()));
	}

	/**
	 * 保存済みの添付ファイルのうち、編集後の一覧に無いもの(削除されたもの)を返します。
	 * @param oldAttachList 保存済みの添付ファイル
	 * @param newAttachList 編集後の添付ファイル
	 * @return 削除する添付ファイル。無い場合は空の配列
	 */
	public static Attachment[] getAttachmentDeleteList(ArrayList oldAttachList, ArrayList newAttachList) {
		List deleteList = new ArrayList();
		// A null old list gives an empty result; a null new list marks every stored attachment as
		// deleted.
		if (oldAttachList != null) {
			for (int i = 0; i < oldAttachList.size(); i++) {
				Attachment attachment = (Attachment) oldAttachList.get(i);
				// Attachment.equals compares the stored path.
				if (newAttachList == null || !newAttachList.contains(attachment)) {
					deleteList.add(attachment);
				}
			}
		}
		return (Attachment[]) deleteList.toArray(new Attachment[0]);
	}

	/**
	 * 新規登録されたIssueの初期登録履歴を作成します。
	 * @param newIssue 新規登録するIssue
	 * @return 初期登録の履歴1件
	 */
	public static IssueHistory[] createInitialHistory(Issue newIssue) {
		// Before and after are empty; the attribute alone marks the registration, which
		// IssueChartRender counts as an opening.
		IssueHistory history = createHistory(newIssue, IssueHistory.ISSUE_INITIAL_REGIST, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return new IssueHistory[] { history };
	}

	/**
	 * 変更前と変更後のIssueを比較し、変更された属性ごとの変更履歴を作成します。
	 * 変更が無い場合は「変更なし」の履歴を1件返します。
	 * @param oldIssue 変更前のIssue(nullの場合は初期登録として扱う)
	 * @param newIssue 変更後のIssue
	 * @param newComment 追加されたコメント(無い場合はnull)
	 * @return 変更履歴(空にはならない)
	 */
	public static IssueHistory[] createIssueHistory(Issue oldIssue, Issue newIssue, CommentHistory newComment) {
		// Without a previous released version the issue is registered for the first time.
		if (oldIssue == null) {
			return createInitialHistory(newIssue);
		}
		List list = new ArrayList();

		// The order of these calls is the order of the history entries.
		addHistory(list, newIssue, IssueAttribute.CATEGORY, oldIssue.getCategory(), newIssue.getCategory());
		addHistory(list, newIssue, IssueAttribute.TITLE, oldIssue.getTitle(), newIssue.getTitle());
		addHistory(list, newIssue, IssueAttribute.DESCRIPTION, oldIssue.getDescription(), newIssue.getDescription());
		addHistory(list, newIssue, IssueAttribute.PRIORITY, oldIssue.getPriority(), newIssue.getPriority());
		// Status is recorded by its description rather than its stored value.
		addHistory(list, newIssue, IssueAttribute.STATUS, statusText(oldIssue.getStatus()), statusText(newIssue.getStatus()));
		addHistory(list, newIssue, IssueAttribute.ASSIGNED, oldIssue.getAssigned(), newIssue.getAssigned());
		// Deadlines compare as yyyy/MM/dd text, so a change of time within one day records
		// nothing.
		addHistory(list, newIssue, IssueAttribute.DEADLINE, deadlineText(oldIssue.getDeadline()), deadlineText(newIssue.getDeadline()));
		// Null and false give the same text, so a change from null to false records nothing.
		addHistory(list, newIssue, IssueAttribute.SECRETBUG, booleanText(oldIssue.isSecretBug()), booleanText(newIssue.isSecretBug()));
		addHistory(list, newIssue, IssueAttribute.SUSPEND, booleanText(oldIssue.isSuspend()), booleanText(newIssue.isSuspend()));

		// The attachments changed when a file was removed or added; the texts list the file names.
		ArrayList oldAttachList = oldIssue.getAttachmentList();
		ArrayList newAttachList = newIssue.getAttachmentList();
		if (!sameAttachments(oldAttachList, newAttachList)) {
			list.add(createHistory(newIssue, IssueAttribute.ATTACHMENT.getValue(),
					attachmentText(oldAttachList), attachmentText(newAttachList)));
		}

		if (newComment != null) {
			// A comment has no before text; only the new description is stored.
			list.add(createHistory(newIssue, IssueAttribute.COMMENT.getValue(), "", newComment.getDescription())); //$NON-NLS-1$
		}

		// At least one entry is always returned, so a send with no change still leaves a history.
		if (list.size() == 0) {
			list.add(createHistory(newIssue, IssueHistory.ISSUE_NON_UPDATE, "", "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return (IssueHistory[]) list.toArray(new IssueHistory[0]);
	}

	/**
	 * 変更前と変更後の文字列が異なる場合に履歴を加えます。nullは空文字と同じとみなします。
	 */
	private static void addHistory(List list, Issue newIssue, IssueAttribute attribute, String before, String after) {
		// With null taken as empty, a change from "" to null records nothing.
		String beforeText = before == null ? "" : before; //$NON-NLS-1$
		String afterText = after == null ? "" : after; //$NON-NLS-1$
		if (!beforeText.equals(afterText)) {
			list.add(createHistory(newIssue, attribute.getValue(), beforeText, afterText));
		}
	}

	/**
	 * 共有済み(R)Issueの履歴を1件作成します。更新者はプロジェクトのユーザ、
	 * 更新日時は変更後Issueの更新日時(未設定の場合は現在時刻)です。
	 */
	private static IssueHistory createHistory(Issue newIssue, String attribute, String before, String after) {
		IssueHistory history = new IssueHistory();
		history.setFingerPrint(newIssue.getFingerPrint());
		// Every history made here is of type R, whatever the type of newIssue.
		history.setType("R"); //$NON-NLS-1$
		history.setUpdateAttribute(attribute);
		history.setUpdateBefore(before);
		history.setUpdateAfter(after);
		history.setUpdateUser(CurrentProject.getInsance().getProjectConfig().getUserName());
		// The same time as the issue's update, so the mail of the send lists these entries.
		Date updateDate = newIssue.getUpdateDate();
		// Without an update date, each entry takes its own current time, so the entries of one
		// call can differ by milliseconds.
		if (updateDate == null) {
			updateDate = new Date();
		}
		history.setUpdateDate(updateDate);
		return history;
	}

	private static String statusText(String status) {
		if (status == null) {
			return ""; //$NON-NLS-1$
		}
		return IssueStatus.getEnumFromValue(status).getDescription();
	}

	private static String deadlineText(Date deadline) {
		if (deadline == null) {
			return ""; //$NON-NLS-1$
		}
		return BTSUtility.formatDate(deadline, DEADLINE_FORMAT);
	}

	private static String booleanText(Boolean value) {
		if (value != null && value.booleanValue()) {
			return Messages.getString("IssueUtility.1"); //$NON-NLS-1$
		}
		return Messages.getString("IssueUtility.2"); //$NON-NLS-1$
	}

	/**
	 * 添付ファイル名の一覧が同じかどうかを返します。順序は問いません。
	 * A draft holds copies of the released files under other paths, so the names are compared.
	 */
	private static boolean sameAttachments(ArrayList oldAttachList, ArrayList newAttachList) {
		List oldNames = attachmentNames(oldAttachList);
		List newNames = attachmentNames(newAttachList);
		// Sorting makes the order irrelevant; duplicates still count, so [a, b] equals [b, a] but
		// [a, a] differs from [a].
		Collections.sort(oldNames);
		Collections.sort(newNames);
		return oldNames.equals(newNames);
	}

	private static List attachmentNames(ArrayList attachList) {
		List names = new ArrayList();
		if (attachList != null) {
			for (int i = 0; i < attachList.size(); i++) {
				// String.valueOf turns a null name into "null", so the sort never meets a null.
				names.add(String.valueOf(((Attachment) attachList.get(i)).getDisplayName()));
			}
		}
		return names;
	}

	private static String attachmentText(ArrayList attachList) {
		StringBuffer buf = new StringBuffer();
		if (attachList != null) {
			for (int i = 0; i < attachList.size(); i++) {
				if (buf.length() != 0) {
					buf.append("\n"); //$NON-NLS-1$
				}
				// Names are joined by newlines, for example "a.txt\nb.png"; an empty or null list
				// gives "".
				buf.append(((Attachment) attachList.get(i)).getDisplayName());
			}
		}
		return buf.toString();
	}
}
