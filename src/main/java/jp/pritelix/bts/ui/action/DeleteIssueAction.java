/*
 * Deletes the issue handed in through setIssue once the user confirms. The facade removes it by
 * fingerprint and type, any editor open on it is closed, and every registered IBtsListener is told
 * through deleteIssue.
 */
package jp.pritelix.bts.ui.action;

import java.util.List;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * イシュー削除要求
 * State Changed from : Opened
 */
public class DeleteIssueAction extends Action {

    /**
     * Issue to delete; it must be set before run, which reads its fingerprint and type with no
     * null check.
     */
    private Issue issue;

    /**
     * コンストラクタ
     */
    public DeleteIssueAction() {
        super();
        this.setText(Messages.getString("DeleteIssueAction.0")); //$NON-NLS-1$
        this.setToolTipText(Messages.getString("DeleteIssueAction.1")); //$NON-NLS-1$
        this.setImageDescriptor(
            BtsPlugin.getInstance().getImageDescriptor("delete.gif")); //$NON-NLS-1$
    }

    /**
     * 実態
     * 注意：ユーザ確認後イシュー削除処理を行う
     */
    public void run() {

        boolean res =
            MessageDialog.openQuestion(
                BtsPlugin.getInstance().getShell(),
                Messages.getString("DeleteIssueAction.2"), //$NON-NLS-1$
                Messages.getString("DeleteIssueAction.3")); //$NON-NLS-1$

        // Answering no leaves storage, editors and listeners untouched.
        if (res == false) return;

        ModifyIssueFacade facade = new ModifyIssueFacade();
        facade.deleteByFingerPrint(
            issue.getFingerPrint(),
            issue.getType());

        // The editor is matched by the same fingerprint and type pair that was used for the
        // delete.
        BtsPlugin.getInstance().closeIssueEditor(
                issue.getFingerPrint(),
                issue.getType() );

        List listeners = BtsPlugin.getInstance().getListeners();
        for (int idx = 0; idx < listeners.size(); idx++) {
            //各リスナーに対して通知メッセージ
            IBtsListener listnener = (IBtsListener) listeners.get(idx);
            // Listeners get the same issue object only after deleteByFingerPrint and the editor
            // close have returned.
            listnener.deleteIssue(issue);
        }

    }

    /**
     * 処理対象となるイシューのセット
     * @param _issue イシュークラスのオブジェクト
     */
    public void setIssue(Issue _issue) {
        issue = _issue;
    }

}
