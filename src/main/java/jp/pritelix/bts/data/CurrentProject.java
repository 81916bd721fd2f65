package jp.pritelix.bts.data;

import java.util.ArrayList;
import java.util.Iterator;

import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.navigator.IProjectDialogSettings;
import jp.pritelix.bts.ui.navigator.ProjectConfig;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.action.Action;

/**
 * カレントプロジェクトを管理するクラスです
 *
 */
public class CurrentProject implements Logging {
	
    /**
     * ファイルシステムのセパレータ
     */
    private static final String SEPARATOR = System.getProperty("file.separator");

	/**
	 * Created lazily by getInsance, which is synchronized so only one instance is ever built.
	 */
	private static CurrentProject instance;

	/**
	 * Never null. It starts as an empty config, is replaced by a new one when a project is opened,
	 * and otherwise only by a config with the same SSID.
	 */
	private ProjectConfig currentConfig = new ProjectConfig();
	/**
	 * Gates getProjectConfig, getSSID and isCurrentProject, which return null or false while this
	 * is false.
	 */
	private boolean open = false;

	/**
	 * Actions registered here are enabled on open and disabled on close.
	 */
	private ArrayList actions = new ArrayList();

	/**
	 * コンストラクタ
	 */
	private CurrentProject() {
		super();
	}

	/**
	 * シングルトンのインスタンスを取得します.
	 * @return シングルトンのインスタンス
	 */
	public synchronized static CurrentProject getInsance() {
		if (instance == null) {
			instance = new CurrentProject();
		}
		return instance;
	}

	/**
	 * カレントのオブジェクトを設定する
	 * @param ssid ssid
	 */
	public void setCurrentProject(String ssid) {
		// Copies every field from the settings section for this ssid, so that section must exist.
		// The fields go into a new config, so one given to setProjectConfig is left as it is.
		IProjectDialogSettings setting = BtsPlugin.getInstance().getProjectDialogSettings().getSection(ssid);
		currentConfig = new ProjectConfig();
		currentConfig.setProjectName(setting.get("PROJECT"));
		currentConfig.setUserName(setting.get("USER"));
		currentConfig.setSsid(setting.get("SSID"));
		currentConfig.setMailCheck(setting.getBoolean("MAILCHECK"));
		currentConfig.setSmtp(setting.get("SMTP"));
		currentConfig.setSender(setting.get("SENDER"));
		currentConfig.setRecipient(setting.get("RECIPIENT"));
		currentConfig.setPrefix(setting.get("PREFIX"));
		currentConfig.setCategory(setting.get("CATEGORY"));
		currentConfig.setPriority(setting.get("PRIORITY"));
		currentConfig.setAssigned(setting.get("ASSIGNED"));
		currentConfig.setVoteCheck(setting.getBoolean("VOTECHECK"));
		currentConfig.setVote(setting.get("VOTE"));
		currentConfig.setUntilDeadLineCheck(setting.getBoolean("UNTILDEADLINECHECK"));
		currentConfig.setUntilDeadLine(setting.get("UNTILDEADLINE"));
		currentConfig.setFixedSyncCheck(setting.getBoolean("FIXEDSYNCCHECK"));
		currentConfig.setAddress1(setting.get("ADDRESS1"));
		currentConfig.setAddress2(setting.get("ADDRESS2"));
		currentConfig.setAddress3(setting.get("ADDRESS3"));
		currentConfig.setAddress4(setting.get("ADDRESS4"));
		currentConfig.setPort(setting.get("PORT"));
		currentConfig.setAutoSyncCheck(setting.getBoolean("AUTOSYNCCHECK"));
		currentConfig.setNormalSyncRadio(setting.getBoolean("NORMALSYNCRADIO"));
		currentConfig.setAppointSyncRadio(setting.getBoolean("APPOINTSYNCRADIO"));
		// The project is marked open only after all fields are loaded. The registered actions are
		// then enabled.
		open = true;
		setActionsEnabled(true);
	}

	/**
	 * カレントプロジェクトと同じSSIDの場合のみ設定を更新します.
	 * 異なる場合は無視します.
	 * @param projectConfig 設定
	 */
	public void setProjectConfig(ProjectConfig projectConfig) {
		String thisSSID = currentConfig.getSsid();
		String thatSSID = projectConfig.getSsid();
		// Calls equals on the argument's SSID, so the incoming config must carry one. A different
		// SSID leaves the current config untouched.
		if (thatSSID.equals(thisSSID)) {
			this.currentConfig = projectConfig;
		}
	}

	/**
	 * カレントコンフィグを取得します
	 * カレントプロジェクトがオープンしていない場合、nullを返します.
	 * @return カレントコンフィグ
	 */
	public ProjectConfig getProjectConfig() {
		if (!isOpen()) {
			return null;
		} else {
			return this.currentConfig;
		}
	}

	/**
	 * カレントのプロジェクトのSSIDを取得します.
	 * カレントプロジェクトがオープンしていない場合、nullを返します.
	 * @return カレントのプロジェクトのSSID
	 */
	public String getSSID() {
		if (!isOpen()) {
			return null;
		} else {
			return currentConfig.getSsid();
		}
	}

	/**
	 * 対象のプロジェクトがカレントプロジェクトかどうかを判定します.
	 * 判定対象のプロジェクトを、引数で指定します.
	 * SSIDでの判定です
	 * @param ssid 判定対象プロジェクトのSSID
	 * @return カレントプロジェクト（true） : それ以外（false）
	 */
	public boolean isCurrentProject(String ssid) {
		if (!isOpen()) {
			return false;
		} else {
			return ssid.equals(currentConfig.getSsid());
		}
	}

	/**
	 * 対象のプロジェクトがカレントプロジェクトかどうかを判定します.
	 * 判定対象のプロジェクトを、引数で指定します.
	 * SSIDでの判定です.
	 * @param projectConfig 判定対象プロジェクトのprojectConfig
	 * @return カレントプロジェクト（true） : それ以外（false）
	 */
	public boolean isCurrentProject(ProjectConfig projectConfig) {
		if (!isOpen()) {
			return false;
		} else {
			return projectConfig.getSsid().equals(currentConfig.getSsid());
		}
	}

	/**
	 * カレントプロジェクトをクローズします.
	 */
	public void close() {
		// The config is kept, so getBaseDir still builds the last project's directory after
		// closing.
		open = false;
		setActionsEnabled(false);
	}

	/**
	 * カレントプロジェクト状態を取得します.
	 * open：true , !open：false
	 * @return
	 */
	public boolean isOpen() {
		return open;
	}

	/**
	 * actionを登録します.
	 * オープンクローズに連動して、自動的にEnableされます.
	 */
	public void addAction(Action action) {
		// Adding an action does not change its enabled state. It only follows the next open or
		// close.
		actions.add(action);
	}

	/**
	 * 登録されたactionのEnableを変更します.
	 */
	public void setActionsEnabled(boolean enabled) {
		for (Iterator it = actions.iterator(); it.hasNext();) {
			Action action = (Action) it.next();
			action.setEnabled(enabled);
		}
	}

	/**
	 * actionを登録解除します.
	 * @param action
	 */
	public void removeAction(Action action) {
		actions.remove(action);
	}
	
    /**
     * 下位階層を含めた、プロジェクトのベースディレクトリを取得します.
     * カレントプロジェクト状態は考慮しません.
     * @return
     */
    public String getBaseDir() {
        //データ格納先はプラグイン内部ディレクトリ
        String baseDir = BtsPlugin.getInstance().getStateLocation().toString();
        // Ignores the open state. For example, state location /ws/state and ssid ABC give
        // /ws/state/ABC/ on a system that uses "/" as the separator.
        String ssid = currentConfig.getSsid();
        return new StringBuffer(baseDir).append(SEPARATOR).append(ssid).append(SEPARATOR).toString();
    }
}
