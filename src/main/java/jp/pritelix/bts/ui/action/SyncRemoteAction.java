/*
 * Synchronizes issues from the one server configured for the project. run() stops with a message
 * when fixed sync is off, pings the configured host and port, and starts the sync command only
 * after a successful ping. The sync command's completion result is kept in finished and read
 * through isFinished().
 */
package jp.pritelix.bts.ui.action;

import jp.pritelix.bts.command.client.Ping;
import jp.pritelix.bts.command.client.SyncIssue;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.navigator.ProjectConfig;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Project毎にあるサーバからデータを同期する。
 */
public class SyncRemoteAction extends Action implements Logging {
	// 通常時のイメージ
	private static final ImageDescriptor THIS_IMAGE = 
		BtsPlugin.getInstance().getImageDescriptor("sync1.gif"); //$NON-NLS-1$
	
	// 使用不可時のイメージ
	private static final ImageDescriptor THIS_IMAGE_DISABLE = 
		BtsPlugin.getInstance().getImageDescriptor("sync1_disable.gif"); //$NON-NLS-1$
	
	/**
	 * Assigned only after the sync command runs, so a run that returns early leaves the value from
	 * the previous run.
	 */
	private boolean finished = false;

	/**
	 * コンストラクター
	 */
	public SyncRemoteAction(){
		setText(Messages.getString("SyncRemoteAction.0")); //$NON-NLS-1$
		setToolTipText(Messages.getString("SyncRemoteAction.1")); //$NON-NLS-1$
		setImageDescriptor(THIS_IMAGE);
		setDisabledImageDescriptor(THIS_IMAGE_DISABLE);
	}
	
	public void run(){
		// 設定情報を取得する。
		ProjectConfig config = CurrentProject.getInsance().getProjectConfig();
		
		// sync fixedのチェックがOFFの場合、処理を終了する。
		if(config.isFixedSyncCheck() == false){
			MessageDialog.openInformation(
					BtsPlugin.getInstance().getShell(), 
					Messages.getString("SyncRemoteAction.4"), //$NON-NLS-1$
					Messages.getString("SyncRemoteAction.15")); //$NON-NLS-1$
			return;
		}
		
		// サーバ情報を取得する。
		String host = config.getSyncAddress();
		int port = config.getSyncPort();
		
		NetworkConfig networkConfig = new NetworkConfig();
		
		// 最初にPingコマンドを送信する。
		Ping ping = new Ping(networkConfig,host,port);
		ping.execute();
		// On a failed ping the ping's own error text is shown and the sync is not attempted.
		if(ping.isSuccessful() == false){
			MessageDialog.openError(
				BtsPlugin.getInstance().getShell(), 
				Messages.getString("SyncRemoteAction.4"), //$NON-NLS-1$
				ping.getErrorMsg());
			return;
		}
		
		// 同期のコマンドを実行する。
		SyncIssue syncIssue = new SyncIssue(networkConfig,host,port);
		
		// The remote user name comes from a message resource, not from the project's configured
		// user name.
		syncIssue.setRemoteUserName(Messages.getString("SyncRemoteAction.16"));
		syncIssue.execute();
		finished = syncIssue.isFinished();
	}	
	
	public boolean isFinished(){
		return finished;
	}
}
