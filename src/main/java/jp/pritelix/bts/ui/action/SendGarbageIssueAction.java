/*
 * Moves a shared issue into the garbage queue after the user confirms, then tells this PC and the
 * other members. A "G" history entry is built, the facade moves the issue, and the "G" copy is
 * read back. The shared issue's editor is then closed, and each local listener drops the original
 * and adds the garbage copy. The inherited run and the sendMail, sendIssue and saveMessage calls
 * then distribute the garbage copy. setIssue must be called before run.
 */
package jp.pritelix.bts.ui.action;

import java.util.List;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.facade.SendIssueFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * 共有済みissueを不用キュー(ゴミ箱)に移動し、その旨を全員に送信する。
 */
public class SendGarbageIssueAction extends SendIssueAction {

	// 処理対象のissue
	private Issue issue;

	/**
	 * コンストラクター
	 */
	public SendGarbageIssueAction() {
		setImageDescriptor(BtsPlugin.getInstance().getImageDescriptor("garbage.gif")); //$NON-NLS-1$
		setText(Messages.getString("SendGarbageIssueAction.0")); //$NON-NLS-1$
		setToolTipText(Messages.getString("SendGarbageIssueAction.1")); //$NON-NLS-1$
	}

	/**
	 * 移動して送信する。
	 */
	public void run() {
		try {
			boolean res = MessageDialog.openQuestion(
					BtsPlugin.getInstance().getShell(),
					Messages.getString("SendGarbageIssueAction.2"), //$NON-NLS-1$
					Messages.getString("SendGarbageIssueAction.3") + issue.getTitle() + Messages.getString("SendGarbageIssueAction.4")); //$NON-NLS-1$ //$NON-NLS-2$
			// Declining the question returns before any change is made.
			if (res == false) {
				return;
			}

			String fingerPrint = issue.getFingerPrint();
			// One timestamp serves as both the history date and the garbage issue's update date,
			// so the two match.
			long now = System.currentTimeMillis();

			// 不用キューへの移動履歴
			IssueHistory history = new IssueHistory();
			history.setFingerPrint(fingerPrint);
			history.setType("G"); //$NON-NLS-1$
			history.setUpdateAttribute(IssueHistory.ISSUE_MOVE_GARBAGE);
			history.setUpdateBefore(""); //$NON-NLS-1$
			history.setUpdateAfter(""); //$NON-NLS-1$
			history.setUpdateUser(CurrentProject.getInsance().getProjectConfig().getUserName());
			history.setUpdateDate(now);

			SendIssueFacade facade = new SendIssueFacade();
			facade.garbageByFingerPrint(fingerPrint, history);

			// The facade reports its own failure; without a garbage issue there is nothing to send.
			ModifyIssueFacade modifyFacade = new ModifyIssueFacade();
			Issue garbageIssue = modifyFacade.getByFingerPrint(fingerPrint, "G"); //$NON-NLS-1$
			if (garbageIssue == null) {
				return;
			}

			// 共有済みissueの編集エディターを閉じる。
			BtsPlugin.getInstance().closeIssueEditor(fingerPrint, "R"); //$NON-NLS-1$

			// localPC内の他editorへの通知
			List listeners = BtsPlugin.getInstance().getListeners();
			for (int idx = 0; idx < listeners.size(); idx++) {
				IBtsListener listener = (IBtsListener) listeners.get(idx);
				// Removal uses the issue set through setIssue and addition uses the reloaded "G"
				// copy, so listeners see a move rather than an edit.
				listener.deleteIssue(issue);
				listener.addIssue(garbageIssue);
			}

			// Rebuilds the member list (JOIN) before the send.
			super.run();

			// 受信側は先頭の履歴を移動履歴として登録する。メールはこの更新日時の履歴を記載する。
			garbageIssue.setIssueHistories(new IssueHistory[] { history });
			garbageIssue.setUpdateDate(now);

			// 送信＆通知
			sendMail(garbageIssue);
			// sendIssue, like sendMail above and saveMessage below, works on the garbage copy that
			// now carries only the move history.
			sendIssue(garbageIssue);
			saveMessage(garbageIssue, "G"); //$NON-NLS-1$

		} catch (Exception e) {
			String msg = Messages.getString("SendGarbageIssueAction.5"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}
	}

	/**
	 * 処理対象のissueを設定する。
	 * @param issue 共有済みissue
	 */
	public void setIssue(Issue issue) {
		this.issue = issue;
	}
}
