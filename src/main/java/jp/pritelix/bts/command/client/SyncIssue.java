/*
 * Runs issue synchronisation with one remote host inside a cancelable progress dialog. The
 * background task sends the local issue header list and garbage header list as a "syncIssue"
 * request. It reads back arrays of issues and garbages, applies them through SyncClientFacade and
 * saves a result message naming the remote user. The view is refreshed and the finished flag is
 * set only when the dialog returns normally, so isFinished reports whether that whole path
 * completed. Cancellation and sync failures reach the user as a warning dialog.
 */
package jp.pritelix.bts.command.client;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.facade.SyncClientFacade;
import jp.pritelix.bts.facade.SyncHeaderFacade;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.Response;
import jp.pritelix.bts.network.command.TCPClientCommand;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.action.RefreshAction;
import jp.pritelix.bts.util.Logging;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * 同期コマンドを発行するクライアントコマンド
 */
public class SyncIssue extends TCPClientCommand implements Logging {
    /**
     * This name appears in the progress subtask and in the saved result message. setRemoteUserName
     * must be called before execute, or null shows up in both places.
     */
    private String userName;
    private boolean finished = false;

    /**
     * 同期コマンドを発行するクライアントコマンドを生成する。
     * @param myconfig 自分の設定
     * @param host ホスト名
     * @param port ポート番号
     */
    public SyncIssue(NetworkConfig myconfig, String host, int port) {
        super(myconfig, host, port);
        // The sync timeout from the config replaces the parent's default timeout for this command.
        setTimeout(myconfig.getSyncTimeout()); // 同期用のタイムアウト時間を設定
    }

    public void execute() {
        try {
            // プログレスバーをつける
            IRunnableWithProgress progress = new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {
                    // 送信リクエストを組み立てる
                    Request request = new Request();
                    request.setCommand("syncIssue");
                    // The steps below report 1 + 1 + 2 = 4 of the 5 units. The monitor is then
                    // handed to applySyncIssues.
                    monitor.beginTask(Messages.getString("SyncIssue.1"), 5); //$NON-NLS-1$

                    SyncHeaderFacade syncHeaderFacade =
                        new SyncHeaderFacade();

                    List issueHeaderList =
                        syncHeaderFacade.getIssueHeaderList();
                    request.addParameter("issueHeader", issueHeaderList);
                    monitor.worked(1);

                    List garbageHeaderList =
                        syncHeaderFacade.getGarbageHeaderList();
                    request.addParameter("garbageHeader", garbageHeaderList);
                    monitor.worked(1);

                    // This check comes before the network call, so a cancel during header
                    // collection skips sending entirely.
                    if (monitor.isCanceled())
                        throw new InterruptedException(
                            Messages.getString("SyncIssue.4")); //$NON-NLS-1$

                    try {
                        monitor.subTask("[ " 
                                + userName + " (" 
                                + host 
                                + Messages.getString("SyncIssue.2")); //$NON-NLS-1$ //$NON-NLS-2$
                        Response response =
                            send(request);
                        monitor.worked(2);

                        // A cancel after the reply arrives still stops the task before any
                        // received issue is applied locally.
                        if (monitor.isCanceled())
                            throw new InterruptedException(
                                Messages.getString("SyncIssue.4")); //$NON-NLS-1$

                        // When the reply is unsuccessful, its message becomes the text of the
                        // warning shown to the user.
                        if (!isSuccessful())
                            throw new InterruptedException(
                                response.getMessage());

                        // The casts expect the reply to carry Issue arrays under the keys
                        // "syncIssues" and "syncGarbages".
                        Issue[] syncIssues =
                            (Issue[]) response.getParameterObject("syncIssues");
                        Issue[] syncGarbages =
                            (Issue[]) response.getParameterObject("syncGarbages");

                        SyncClientFacade syncFacade =
                            new SyncClientFacade();
                        syncFacade.applySyncIssues(
                            syncIssues,
                            syncGarbages,
                            monitor);
                        // 取り込み結果のメッセージを保存
                        syncFacade.saveMessage(userName, host);
                        monitor.done();

                    } catch (Exception e) {
                        // Every exception in this try is logged as fatal, including the
                        // InterruptedExceptions thrown just above for cancel and unsuccessful
                        // replies. It is then rethrown as a new InterruptedException carrying only
                        // the message.
                        logger.fatal(Messages.getString("SyncIssue.5"), e); //$NON-NLS-1$
                        throw new InterruptedException(e.getMessage());
                    }
                }
            };
            // アクション処理
            ProgressMonitorDialog dialog =
                new ProgressMonitorDialog(BtsPlugin.getInstance().getShell());
            // Forking runs the task off the UI thread. Cancelable lets monitor.isCanceled become
            // true. Exceptions other than InterruptedException from the task come back wrapped in
            // InvocationTargetException.
            dialog.run(
                true, // fork
                true, // cancelable
                progress);

            // リフレッシュ
            RefreshAction refreshAction = new RefreshAction();
            // The refresh is reached only if dialog.run returned without throwing.
            refreshAction.run();
            finished = true;
        } catch (InvocationTargetException e) {
            // This catches failures raised outside the inner try, such as during header
            // collection. They are logged, and no dialog is shown.
            BtsPlugin.getInstance().errorlog(e);

        } catch (InterruptedException e) {
            // Cancellation, an unsuccessful reply and sync failures all end here as a warning. In
            // these cases finished stays false.
            MessageDialog.openWarning(
                BtsPlugin.getInstance().getShell(),
                Messages.getString("SyncIssue.3"),
                e.getMessage());
        }
    }

    public void setRemoteUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 同期が完了したかどうかを返す。
     * @return 同期が完了したかどうか
     */
    public boolean isFinished() {
        return finished;
    }
}
