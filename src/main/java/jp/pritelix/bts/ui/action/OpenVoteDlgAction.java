/*
 * Lets the user vote on one issue: run loads the issue's existing votes through VoteDAOFacade and
 * shows them in a VoteDialog. On OK it stores one vote for the project's user, broadcasts it with
 * a VoteAdd command, and rewrites the editor's vote link with the new total. setIssue must be
 * called before run, because run reads the issue's fingerprint first. Any exception is logged as
 * fatal and reported through the plugin's error display.
 */
package jp.pritelix.bts.ui.action;

import jp.pritelix.bts.command.client.VoteAdd;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.data.Vote;
import jp.pritelix.bts.facade.VoteDAOFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.editor.OverviewPart;
import jp.pritelix.bts.ui.editor.VoteDialog;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * 投票ダイアログを開くアクション
 * <p>
 * 投票されたら、投票を保存して全員に通知(voteAdd)し、エディタの投票リンクの票数を更新する。
 */
public class OpenVoteDlgAction extends Action implements Logging {

	/** このアクションを呼び出したエディタのページ（ダイアログの親となる） */
	private OverviewPart part;

	/** 票数を表示する投票リンク */
	private ImageHyperlink voteLink;

	/** 投票対象のissue */
	private Issue issue;

	/**
	 * コンストラクタ
	 * @param part このアクションを呼び出したエディタのページ
	 * @param voteLink 票数を表示する投票リンク
	 */
	public OpenVoteDlgAction(OverviewPart part, ImageHyperlink voteLink) {
		this.part = part;
		this.voteLink = voteLink;
	}

	/**
	 * 投票ダイアログを開く
	 */
	public void run() {
		try {
			String fingerPrint = issue.getFingerPrint();
			VoteDAOFacade facade = new VoteDAOFacade();

			VoteDialog dialog = new VoteDialog(part.getSite().getShell(), issue, facade.get(fingerPrint));
			// Cancelling or closing the dialog returns here, so nothing is stored or sent.
			if (dialog.open() != Window.OK) {
				return;
			}

			// 自分の1票
			Vote vote = new Vote();
			vote.setFingerPrint(fingerPrint);
			vote.setVoteUser(CurrentProject.getInsance().getProjectConfig().getUserName());
			// Each run adds a vote with a count of 1; the total shown on the link comes from
			// facade.getSum.
			vote.setVoteCnt(1);

			// 保存して全員に通知する。
			facade.addVote(vote);
			VoteAdd voteAdd = new VoteAdd(new NetworkConfig());
			voteAdd.setVote(vote);
			voteAdd.execute();

			// The sum is read after addVote and the broadcast, so the link reflects the votes
			// stored at that point.
			VoteDialog.showVoteCount(voteLink, facade.getSum(fingerPrint));
		} catch (Exception e) {
			String msg = Messages.getString("OpenVoteDlgAction.0"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}
	}

	/**
	 * 投票対象のissueを設定する
	 * @param issue 投票対象のissue
	 */
	public void setIssue(Issue issue) {
		this.issue = issue;
	}
}
