/*
 * Synchronizes issues from one member chosen by the user. run calls findMembers, which rebuilds
 * the shared ClientList inside a progress dialog. It clears the list, adds this client, sends a
 * Join, waits JOIN_WAIT milliseconds for replies, then keeps every entry that is not the local
 * host. The user picks one member in a list dialog, and a Ping to its address and port must
 * succeed before a SyncIssue runs against it. isFinished reports the isFinished result of the last
 * SyncIssue run.
 */
package jp.pritelix.bts.ui.action;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.command.client.Join;
import jp.pritelix.bts.command.client.Ping;
import jp.pritelix.bts.command.client.SyncIssue;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.network.ClientList;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.Logging;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * 選択したメンバーからデータを同期する。
 * <p>
 * プロジェクトのメンバーをJOINで集め、ユーザーが選んだメンバーに
 * Ping を送ってから同期する。
 */
public class SyncSelectionRemoteAction extends Action implements Logging {
	// JOINの応答を待つ時間
	private static final int JOIN_WAIT = 2000;

	/**
	 * Stays false until a SyncIssue has run; each return before that step leaves it untouched.
	 */
	private boolean finished = false;

	/**
	 * コンストラクター
	 */
	public SyncSelectionRemoteAction() {
		setText(Messages.getString("SyncSelectionRemoteAction.0")); //$NON-NLS-1$
		setToolTipText(Messages.getString("SyncSelectionRemoteAction.1")); //$NON-NLS-1$
	}

	public void run() {
		NetworkConfig networkConfig = new NetworkConfig();

		// メンバーを集める。
		ClientInfo[] members = findMembers(networkConfig);
		// null means findMembers failed or was interrupted, and that case ends without a message,
		// while an empty array is reported to the user.
		if (members == null) {
			return;
		}
		if (members.length == 0) {
			MessageDialog.openInformation(
					BtsPlugin.getInstance().getShell(),
					Messages.getString("SyncSelectionRemoteAction.3"), //$NON-NLS-1$
					Messages.getString("SyncSelectionRemoteAction.4")); //$NON-NLS-1$
			return;
		}

		// 同期するメンバーを選択する。
		ListDialog dialog = new ListDialog(BtsPlugin.getInstance().getShell());
		dialog.setTitle(Messages.getString("SyncSelectionRemoteAction.3")); //$NON-NLS-1$
		dialog.setMessage(Messages.getString("SyncSelectionRemoteAction.5")); //$NON-NLS-1$
		dialog.setContentProvider(new ArrayContentProvider());
		dialog.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				ClientInfo info = (ClientInfo) element;
				return info.getClientName() + " (" + info.getClientAddress() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		dialog.setInput(members);
		// The first member is preselected, and only the first entry of the result is used.
		dialog.setInitialSelections(new Object[] { members[0] });
		if (dialog.open() != ListDialog.OK || dialog.getResult().length == 0) {
			return;
		}
		ClientInfo member = (ClientInfo) dialog.getResult()[0];
		String host = member.getClientAddress();
		int port = member.getPort().intValue();

		// 最初にPingコマンドを送信する。
		Ping ping = new Ping(networkConfig, host, port);
		ping.execute();
		// The ping's error text is shown and the sync is skipped.
		if (ping.isSuccessful() == false) {
			MessageDialog.openError(
					BtsPlugin.getInstance().getShell(),
					Messages.getString("SyncSelectionRemoteAction.3"), //$NON-NLS-1$
					ping.getErrorMsg());
			return;
		}

		// 同期のコマンドを実行する。
		SyncIssue syncIssue = new SyncIssue(networkConfig, host, port);
		syncIssue.setRemoteUserName(member.getClientName());
		syncIssue.execute();
		finished = syncIssue.isFinished();
	}

	/**
	 * JOINを発行して応答したメンバー(自分以外)を返す。
	 * キャンセルされた場合はnullを返す。
	 * @param networkConfig 自分の設定
	 * @return メンバー
	 */
	private ClientInfo[] findMembers(final NetworkConfig networkConfig) {
		final List members = new ArrayList();
		IRunnableWithProgress progress = new IRunnableWithProgress() {
			// Runs on a worker thread because the dialog is started with fork true; the dialog's
			// run blocks until it ends, so members is complete when findMembers reads it.
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask(Messages.getString("SyncSelectionRemoteAction.2"), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
				// リストを初期化し、JOINの応答で作り直す。
				ClientList.clear();
				ClientList.addMyInfo();
				Join join = new Join(networkConfig);
				join.execute();
				// メンバーが応答する時間を与える。
				Thread.sleep(JOIN_WAIT);

				// Whatever ClientList holds after the 2000 ms wait is taken, and later replies are
				// not seen by this call.
				ClientInfo[] clientInfo = ClientList.getClientInfoList();
				for (int i = 0; i < clientInfo.length; i++) {
					// 自分は同期先にしない。
					if (BTSUtility.isLocalHost(clientInfo[i]) == false) {
						members.add(clientInfo[i]);
					}
				}
				monitor.done();
			}
		};
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(BtsPlugin.getInstance().getShell());
			dialog.run(true, true, progress);
		} catch (InvocationTargetException e) {
			// A failure inside the runnable is logged and treated like a cancel by returning null.
			BtsPlugin.getInstance().errorlog(e);
			return null;
		} catch (InterruptedException e) {
			return null;
		}
		return (ClientInfo[]) members.toArray(new ClientInfo[0]);
	}

	public boolean isFinished() {
		return finished;
	}
}
