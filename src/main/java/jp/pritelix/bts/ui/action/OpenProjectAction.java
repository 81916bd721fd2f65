/*
 * Opens the project named by the SSID as the current project and brings the application into
 * working state for it. run stops with a notice if a project is already open. Otherwise it sets
 * the current project, starts the server, optionally runs a sync chosen by the project config,
 * refreshes when no sync finished, clears the issue list filter, and expands the project node in
 * the tree on the UI thread. setSSID must be called before run, and any exception is logged as
 * fatal and reported.
 */
package jp.pritelix.bts.ui.action;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.network.server.Server;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.issuelist.IssueListView;
import jp.pritelix.bts.ui.issuelist.IssueListViewFilter;
import jp.pritelix.bts.ui.navigator.ProjectConfig;
import jp.pritelix.bts.ui.navigator.TreeHelper;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * プロジェクトを開くアクション
 * <p>
 * プロジェクトを編集状態(カレントプロジェクト)にするときに使用される。
 * オプション値としてSSIDを指定することにより開くプロジェクトを指定する。
 * <p>
 * 本アクションにより、アプリケーションとしては課題、メッセージの編集・閲覧の仕が可能となる。
 *
 */
public class OpenProjectAction extends Action implements Logging {

	/** プロジェクトリストから直接ダブルクリックなどの操作により本アクションを起動した場合に渡されるオプション値。 */
	private String ssid = ""; //$NON-NLS-1$

	/**
	 * デフォルトコンストラクタ
	 * <p>
	 * メニューバー、ツールバーなど編集中プロジェクトの選択ができない場合に使用される。
	 */
	public OpenProjectAction() {
		this.setText(Messages.getString("OpenProjectAction.0")); //$NON-NLS-1$
		this.setToolTipText(Messages.getString("OpenProjectAction.1")); //$NON-NLS-1$
		this.setImageDescriptor(BtsPlugin.getInstance().getImageDescriptor("project.gif"));
	}


	/**
	 * ツリー上で選択中プロジェクトのSSIDを設定する。
	 * @param ssid SSID
	 */
	public void setSSID(String ssid) {
		this.ssid = ssid;
	}


	/**
	 * プロジェクトを開く。
	 * <p>
	 * 指定されたSSIDを編集状態(カレントプロジェクト)にし、サーバーを起動する。
	 * その後プロジェクトツリー上の当該プロジェクトを開いた状態にする。
	 */
	public void run() {

		try {
			CurrentProject current = CurrentProject.getInsance();
			// 既にプロジェクトが開いている場合
			if(current.isOpen()) {
				// Returns before any state changes, so the project that is already open stays
				// current.
				MessageDialog.openInformation(BtsPlugin.getInstance().getShell(),
						Messages.getString("OpenProjectAction.2"), Messages.getString("OpenProjectAction.3")); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			// カレントプロジェクトとして設定
			current.setCurrentProject(this.ssid);
			// サーバーを起動
			Server server = Server.getServer();
			// The server starts only after setCurrentProject has run.
			server.startServer();
			// 最新同期が設定されていたら実行
			boolean isSyncFinished = false;
			// The config is read after setCurrentProject, so it belongs to the project just
			// opened.
			ProjectConfig prjctConf = CurrentProject.getInsance().getProjectConfig();
			// With auto sync on, the normal option runs a full sync and the appoint option runs a
			// selection sync. With neither option, or with auto sync off, isSyncFinished stays
			// false.
			if (prjctConf.isAutoSyncCheck()) {
				if (prjctConf.isNormalSyncRadio()) {
					SyncRemoteAction syncAction = new SyncRemoteAction();
					syncAction.run();
					isSyncFinished = syncAction.isFinished();
				} else if (prjctConf.isAppointSyncRadio()) {
					SyncSelectionRemoteAction syncAction = new SyncSelectionRemoteAction();
					syncAction.run();
					isSyncFinished = syncAction.isFinished();
				}
			}
			// 同期が完了していない場合だけ、最新表示に変更する
			if (!isSyncFinished) {
				// For example, with auto sync off, isSyncFinished is false, so this refresh is the
				// only thing that loads the display.
				RefreshAction refresh = new RefreshAction();
				refresh.run();
			}
			// 課題リストビューのフィルタをクリアする
			IssueListView view = BtsPlugin.getInstance().getIssueView();
			// getIssueView may return null, so the filter is cleared only when a view is returned.
			if(view != null) {
				IssueListViewFilter filter = new IssueListViewFilter(view);
				filter.setClearFilter();
			}

			// SSIDを指定してプロジェクトツリー上でプロジェクトを編集状態にさせる。
			Display.getDefault().syncExec(
				new Runnable() { // ツリーノードはSWTコンポーネントなので同期処理が必要
					public void run() {
						// The runnable reads the ssid field when it executes, and syncExec waits
						// for it to finish before run continues.
						TreeHelper.openProjectNode(ssid);
					}
				}
			);

		}
		catch(Exception e) {
			// Every failure after the try begins, including a failure to start the server or to
			// sync, ends here with a fatal log and an error report.
			String msg = Messages.getString("OpenProjectAction.4"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}

	}


}
