/*
 * Static storage of MessageFilter values under fixed keys in one named section of the plugin's
 * dialog settings. save creates the section, modify rewrites the existing one, and
 * getMessageFilter reads it back into a new MessageFilter. save and modify both write through
 * setMessageFilter, one key per field. The settings object is fetched once when the class loads
 * and shared by every call.
 */
package jp.pritelix.bts.ui.msglist;

import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.jface.dialogs.IDialogSettings;

public class MessageFilterManager {

	/**
	 * Fetched once at class initialization, so every method works on this same settings object.
	 */
	private static IDialogSettings setting = BtsPlugin.getInstance()
			.getDialogSettings();

	/**
	 * プロパティのセクション名
	 */
	public static final String SECTION_NAME = "MessageFilter"; //$NON-NLS-1$

	public static final String KEY_SYSTEM = "SYSTEM"; //$NON-NLS-1$

	public static final String KEY_USER = "USER"; //$NON-NLS-1$

	public static final String KEY_MESSAGECOMBO = "MESSAGECOMBO"; //$NON-NLS-1$

	public static final String KEY_MESSAGE = "MESSAGE"; //$NON-NLS-1$

	public static final String KEY_FROM = "FROM"; //$NON-NLS-1$

	public static final String KEY_TO = "TO"; //$NON-NLS-1$

	/**
	 * 除外した送信者
	 */
	public static final String KEY_SENDER = "SENDER"; //$NON-NLS-1$

	/**
	 * 
	 * <p>
	 * フィルター設定を保存する
	 * </p>
	 * 
	 * @param config
	 */
	public static void save(MessageFilter config) {

		// Used when the section does not exist yet: a section with this name is created, filled
		// and registered in the settings.
		IDialogSettings section = setting.addNewSection(SECTION_NAME);
		setMessageFilter(section, config);
		setting.addSection(section);
	}

	public static void modify(MessageFilter oldConfig,
			MessageFilter newConfig) {
		// oldConfig is not read. Each key of the existing section is overwritten with newConfig's
		// value.
		IDialogSettings section = setting.getSection(SECTION_NAME);
		setMessageFilter(section, newConfig);
	}

	/**
	 * フィルター設定値を登録する
	 */
	public static void setMessageFilter(IDialogSettings section,
			MessageFilter config) {

		// Booleans are stored as their string form; getMessageFilter parses them back with
		// getBoolean.
		section.put(KEY_SYSTEM, config.isMsgSystemChk());

		section.put(KEY_USER, config.isMsgUserChk());

		section.put(KEY_MESSAGECOMBO, config.getMessageCmb());

		section.put(KEY_MESSAGE, config.getMessage());

		section.put(KEY_FROM, config.getFrmDate());

		section.put(KEY_TO, config.getToDate());

		section.put(KEY_SENDER, config.getSenderChk());

	}

	/**
	 * 
	 * <p>
	 * フィルター設定を取得する
	 * </p>
	 * 
	 * @return
	 */
	public static MessageFilter getMessageFilter() {
		IDialogSettings section = setting.getSection(SECTION_NAME);

		MessageFilter config = new MessageFilter();

		// getBoolean parses the stored string, so a missing key reads as false, while get returns
		// null for a missing string key.
		config.setMsgSystemChk(section.getBoolean(KEY_SYSTEM));
		config.setMsgUserChk(section.getBoolean(KEY_USER));
		config.setMessageCmb(section.get(KEY_MESSAGECOMBO));
		config.setMessage(section.get(KEY_MESSAGE));
		config.setFrmDate(section.get(KEY_FROM));
		config.setToDate(section.get(KEY_TO));
		config.setSenderChk(section.get(KEY_SENDER));
		return config;
	}

}
