/*
 * Stores each project's configuration as one section of the plugin's project dialog settings,
 * named by its SSID, and reads every section back into ProjectConfig objects. save and modify both
 * write all fields through setProjectConfig under the KEY_ constants, and getProjectConfigs reads
 * the same keys back, so a key added on one side must be added on the other. Lookups by SSID scan
 * a list that is rebuilt from the settings on each call, so each lookup reflects the latest write.
 */
package jp.pritelix.bts.ui.navigator;

import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.ui.BtsPlugin;

/**
 * プロジェクトコンフィグを管理するクラス。
 * 
 */
public class ProjectConfigManager {

	/**
	 * The settings object is taken from the plugin when this class first loads and is shared by
	 * all methods, so the plugin instance must exist before first use.
	 */
	private static IProjectDialogSettings setting = BtsPlugin.getInstance().getProjectDialogSettings();

	/**
	 * These are the key names inside each section; renaming one makes values saved under the old
	 * name unreadable.
	 */
	public static final String KEY_PROJECT = "PROJECT"; //$NON-NLS-1$
	public static final String KEY_USER = "USER"; //$NON-NLS-1$
	public static final String KEY_SSID = "SSID"; //$NON-NLS-1$
	public static final String KEY_MAILCHECK = "MAILCHECK"; //$NON-NLS-1$
	public static final String KEY_SMTP = "SMTP"; //$NON-NLS-1$
	public static final String KEY_SENDER = "SENDER"; //$NON-NLS-1$
	public static final String KEY_RECIPIENT = "RECIPIENT"; //$NON-NLS-1$
	public static final String KEY_PREFIX = "PREFIX"; //$NON-NLS-1$
	public static final String KEY_CATEGORY = "CATEGORY"; //$NON-NLS-1$
	public static final String KEY_PRIORITY = "PRIORITY"; //$NON-NLS-1$
	public static final String KEY_ASSIGNED = "ASSIGNED"; //$NON-NLS-1$
	public static final String KEY_VOTECHECK = "VOTECHECK"; //$NON-NLS-1$
	public static final String KEY_VOTE = "VOTE"; //$NON-NLS-1$
	public static final String KEY_UNTILDEADLINECHECK = "UNTILDEADLINECHECK"; //$NON-NLS-1$
	public static final String KEY_UNTILDEADLINE = "UNTILDEADLINE"; //$NON-NLS-1$
	public static final String KEY_FIXEDSYNCCHECK = "FIXEDSYNCCHECK"; //$NON-NLS-1$
	public static final String KEY_ADDRESS1 = "ADDRESS1"; //$NON-NLS-1$
	public static final String KEY_ADDRESS2 = "ADDRESS2"; //$NON-NLS-1$
	public static final String KEY_ADDRESS3 = "ADDRESS3"; //$NON-NLS-1$
	public static final String KEY_ADDRESS4 = "ADDRESS4"; //$NON-NLS-1$
	public static final String KEY_PORT = "PORT"; //$NON-NLS-1$
	public static final String KEY_AUTOSYNCCHECK = "AUTOSYNCCHECK"; //$NON-NLS-1$
	public static final String KEY_NORMALSYNCRADIO = "NORMALSYNCRADIO"; //$NON-NLS-1$
	public static final String KEY_APPOINTSYNCRADIO = "APPOINTSYNCRADIO"; //$NON-NLS-1$

	/**
	 * プロジェクトコンフィグを保存する。
	 * 
	 * @param config プロジェクトコンフィグ。
	 */
	public static void save(ProjectConfig config) {
		// A new section named by the SSID is filled with every field before addSection attaches it
		// to the settings.
		IProjectDialogSettings section = setting.addNewSection(config.getSsid());
		setProjectConfig(section, config);
		setting.addSection(section);
	}

	/**
	 * プロジェクトコンフィグを変更する。
	 * 
	 * @param oldConfig 変更前のプロジェクトコンフィグ。
	 * @param newConfig 変更後のプロジェクトコンフィグ。
	 */
	public static void modify(ProjectConfig oldConfig, ProjectConfig newConfig) {
		// The section is found by the new config's SSID; oldConfig is never read, so the write
		// goes to whichever section carries the new SSID.
		IProjectDialogSettings section = setting.getSection(newConfig.getSsid());
		setProjectConfig(section, newConfig);
	}
	
	/**
	 * Puts every field of the config into the section, booleans included, under the same keys that
	 * getProjectConfigs reads back.
	 */
	private static void setProjectConfig(IProjectDialogSettings section, ProjectConfig config) {
		section.put(KEY_PROJECT, config.getProjectName());
		section.put(KEY_USER, config.getUserName());
		section.put(KEY_SSID, config.getSsid());
		section.put(KEY_MAILCHECK, config.isMailCheck());
		section.put(KEY_SMTP, config.getSmtp());
		section.put(KEY_SENDER, config.getSender());
		section.put(KEY_RECIPIENT, config.getRecipient());
		section.put(KEY_PREFIX, config.getPrefix());
		section.put(KEY_CATEGORY, config.getCategory());
		section.put(KEY_PRIORITY, config.getPriority());
		section.put(KEY_ASSIGNED, config.getAssigned());
		section.put(KEY_VOTECHECK, config.isVoteCheck());
		section.put(KEY_VOTE, config.getVote());
		section.put(KEY_UNTILDEADLINECHECK, config.isUntilDeadLineCheck());
		section.put(KEY_UNTILDEADLINE, config.getUntilDeadLine());
		section.put(KEY_FIXEDSYNCCHECK, config.isFixedSyncCheck());
		section.put(KEY_ADDRESS1, config.getAddress1());
		section.put(KEY_ADDRESS2, config.getAddress2());
		section.put(KEY_ADDRESS3, config.getAddress3());
		section.put(KEY_ADDRESS4, config.getAddress4());
		section.put(KEY_PORT, config.getPort());
		section.put(KEY_AUTOSYNCCHECK, config.isAutoSyncCheck());
		section.put(KEY_NORMALSYNCRADIO, config.isNormalSyncRadio());
		section.put(KEY_APPOINTSYNCRADIO, config.isAppointSyncRadio());	
	}

	/**
	 * 指定したSSIDに該当するプロジェクトコンフィグを取得する。
	 * 
	 * @param ssid プロジェクトSSID
	 * @return 指定したSSIDのプロジェクトコンフィグ
	 */
	public static ProjectConfig getProjectConfig(String ssid) {
		// This is a linear search over freshly rebuilt configs: the first match wins and null
		// means no section has that SSID. Each stored config needs a non-null SSID, or equals
		// throws.
		ProjectConfig[] configs = getProjectConfigs();
		for (int i = 0; i < configs.length; i++) {
			ProjectConfig config = configs[i];
			if (config.getSsid().equals(ssid)) {
				return config;
			}
		}
		return null;
	}
	
	/**
	 * プロジェクトコンフィグを取得する。
	 * 
	 * @return プロジェクトコンフィグ
	 */
	public static ProjectConfig[] getProjectConfigs() {
		// Sections are used in the order the settings return them, and the content provider's
		// refresh adds project nodes in that same order.
		IProjectDialogSettings[] sections = setting.getSections();
		List list = new ArrayList(sections.length);
		for (int i = 0; i < sections.length; i++) {
			IProjectDialogSettings settings = sections[i];
			ProjectConfig config = new ProjectConfig();
			config.setProjectName(settings.get(KEY_PROJECT));
			config.setUserName(settings.get(KEY_USER));
			config.setSsid(settings.get(KEY_SSID));
			// Flags are read with getBoolean, while all other values, the port included, come back
			// as strings.
			config.setMailCheck(settings.getBoolean(KEY_MAILCHECK));
			config.setSmtp(settings.get(KEY_SMTP));
			config.setSender(settings.get(KEY_SENDER));
			config.setRecipient(settings.get(KEY_RECIPIENT));
			config.setPrefix(settings.get(KEY_PREFIX));
			config.setCategory(settings.get(KEY_CATEGORY));
			config.setPriority(settings.get(KEY_PRIORITY));
			config.setAssigned(settings.get(KEY_ASSIGNED));
			config.setVoteCheck(settings.getBoolean(KEY_VOTECHECK));
			config.setVote(settings.get(KEY_VOTE));
			config.setUntilDeadLineCheck(settings.getBoolean(KEY_UNTILDEADLINECHECK));
			config.setUntilDeadLine(settings.get(KEY_UNTILDEADLINE));
			config.setFixedSyncCheck(settings.getBoolean(KEY_FIXEDSYNCCHECK));
			config.setAddress1(settings.get(KEY_ADDRESS1));
			config.setAddress2(settings.get(KEY_ADDRESS2));
			config.setAddress3(settings.get(KEY_ADDRESS3));
			config.setAddress4(settings.get(KEY_ADDRESS4));
			config.setPort(settings.get(KEY_PORT));
			config.setAutoSyncCheck(settings.getBoolean(KEY_AUTOSYNCCHECK));
			config.setNormalSyncRadio(settings.getBoolean(KEY_NORMALSYNCRADIO));
			config.setAppointSyncRadio(settings.getBoolean(KEY_APPOINTSYNCRADIO));

			list.add(config);
		}
		// An empty settings store yields an empty array, not null, so callers can loop over the
		// result without a check.
		return (ProjectConfig[]) list.toArray(new ProjectConfig[0]);
	}

	/**
	 * 引数で指定したSSIDに属するプロジェクトコンフィグを削除する。
	 * 
	 * @param ssid 削除対象のプロジェクトコンフィグに含まれるSSID。
	 */
	public static void remove(String ssid) {
		// Dropping the section removes every key of that project at once.
		setting.removeSection(ssid);
	}
}
