/*
 * Keeps one issue filter in the plugin's dialog settings, under a single section, and rebuilds it
 * from there. save replaces the section with a new one, and modify writes into the section that
 * already exists. Both fill it through setIssueFilter, one key per IssueFilter field.
 * getIssueFilter reads the same keys back into a new IssueFilter. All methods share the static
 * settings object taken from the plugin when the class loads, so every caller reads and writes the
 * same stored filter.
 */
package jp.pritelix.bts.ui.issuelist;

import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.jface.dialogs.IDialogSettings;

public class IssueFilterManager {

	/**
	 * Taken once, at class load, from the plugin singleton, so the plugin must already be running
	 * when this class is first used.
	 */
	private static IDialogSettings setting = BtsPlugin.getInstance().getDialogSettings();

	/**
	 * IssueListView looks up this name to decide whether a saved filter exists and should be
	 * applied at startup.
	 */
	public static final String SECTION_NAME = "IssueFilter";

	/**
	 * Each key below maps one IssueFilter field; setIssueFilter and getIssueFilter must use the
	 * same key for the same field, or values come back in the wrong field.
	 */
	public static final String KEY_ISSUEID  = "ISSUEID";
	public static final String KEY_FROM = "FROM";
	public static final String KEY_TO   = "TO";

	public static final String KEY_TITLECOMBO = "TITLECOMBO";
	public static final String KEY_TITLE     = "TITLE";
	public static final String KEY_DESCCOMBO  = "DESCCOMBO";
	public static final String KEY_DESC      = "DESC";
	public static final String KEY_ASSIGNED  = "ASSIGNED";
	public static final String KEY_PRIORITY  = "PRIORITY";
	public static final String KEY_STOPEN    = "STOPEN";
	public static final String KEY_STASSIGNED = "STASSIGNED";
	public static final String KEY_STRESOLVED = "STRESOLVED";
	public static final String KEY_STVERIFIED = "STVERIFIED";
	public static final String KEY_STCLOSED   = "STCLOSED";
	public static final String KEY_SECRET     = "SECRET";
	public static final String KEY_RESERVE    = "RESERVE";
	public static final String KEY_DEADLINE   = "DEADLINE";

	/**
	 * 課題フィルター設定を保持
	 * @param config 課題フィルター設定
	 */
	public static void save(IssueFilter config) {
		// addNewSection builds a new, empty section, so no value from an earlier save is carried
		// over; every key is then written again.
		IDialogSettings section = setting.addNewSection(SECTION_NAME);
		setIssueFilter(section, config);
		setting.addSection(section);
	}

	/**
	 * 課題フィルター変更
	 * 既存のフィルター設定に上書きします
	 * @param target 置き換え対象
	 * @param source 変更先
	 */
	public static void modify(IssueFilter target, IssueFilter source) {
		// Needs a section made by an earlier save: getSection returns null when there is none, and
		// the put calls would then throw.
		IDialogSettings section = setting.getSection(SECTION_NAME);
		setIssueFilter(section, source);
	}


	public static void setIssueFilter(IDialogSettings section, IssueFilter config) {

		// String values go in as they are, including null; booleans further down are stored as
		// text and read back with getBoolean.
		section.put(KEY_ISSUEID, config.getIssueID());
		section.put(KEY_FROM, config.getFrmDate());
		section.put(KEY_TO, config.getToDate());

		section.put(KEY_TITLECOMBO, config.getTitleCmb());
		section.put(KEY_TITLE, config.getTitle());
		section.put(KEY_DESCCOMBO, config.getDescCmb());
		section.put(KEY_DESC, config.getDesc());
		section.put(KEY_ASSIGNED, config.getAssignedChk());
		section.put(KEY_PRIORITY, config.getPriorityChk());
		// Flags are written for both true and false, so a later read gives exactly the saved
		// state.
		section.put(KEY_STOPEN, config.isStOpenChk());
		section.put(KEY_STASSIGNED, config.isStAssignedChk());
		section.put(KEY_STRESOLVED, config.isStResolvedChk());
		section.put(KEY_STVERIFIED, config.isStVerifiedChk());
		section.put(KEY_STCLOSED, config.isStClosedChk());
		section.put(KEY_SECRET, config.isSecretChk());
		section.put(KEY_RESERVE, config.isReserveChk());
		section.put(KEY_DEADLINE, config.isDeadLineChk());
	}


	/**
	 * 現在設定されている課題フィルター設定を取得
	 * @return　課題フィルター設定
	 */
	public static IssueFilter getIssueFilter() {
		// Callers check first that the section exists, as IssueListView does, because a null
		// section would throw on the first get.
		IDialogSettings section = setting.getSection(SECTION_NAME);
		IssueFilter config = new IssueFilter();
		config.setIssueID(section.get(KEY_ISSUEID));
		config.setFrmDate(section.get(KEY_FROM));
		config.setToDate(section.get(KEY_TO));

		config.setTitleCmb(section.get(KEY_TITLECOMBO));
		config.setTitle(section.get(KEY_TITLE));
		config.setDescCmb(section.get(KEY_DESCCOMBO));
		config.setDesc(section.get(KEY_DESC));
		config.setAssignedChk(section.get(KEY_ASSIGNED));
		config.setPriorityChk(section.get(KEY_PRIORITY));
		// getBoolean turns a missing or non-"true" value into false, so a key that was never saved
		// reads as unchecked.
		config.setStOpenChk(section.getBoolean(KEY_STOPEN));
		config.setStAssignedChk(section.getBoolean(KEY_STASSIGNED));
		config.setStResolvedChk(section.getBoolean(KEY_STRESOLVED));
		config.setStVerifiedChk(section.getBoolean(KEY_STVERIFIED));
		config.setStClosedChk(section.getBoolean(KEY_STCLOSED));
		config.setSecretChk(section.getBoolean(KEY_SECRET));
		config.setReserveChk(section.getBoolean(KEY_RESERVE));
		config.setDeadLineChk(section.getBoolean(KEY_DEADLINE));

		return config;
	}
}
