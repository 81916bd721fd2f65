/*
 * Shows the votes already cast on an issue, one row per vote with user and count, plus their
 * total. It returns OK when the user presses the vote button. The static showVoteCount is used
 * separately to write a vote total onto an editor's hyperlink. It turns the link red and bold when
 * the project's vote check is on and the total exceeds the configured number. The dialog only
 * displays, and storing the vote is left to the code that opened it.
 */
package jp.pritelix.bts.ui.editor;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.Vote;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.navigator.ProjectConfig;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * 投票ダイアログ
 * <p>
 * issueへのこれまでの投票(メンバーと票数)を表示し、「投票」ボタンで1票を投じる。
 */
public class VoteDialog extends Dialog {

	/** 投票対象のissue */
	private Issue issue;

	/** これまでの投票 */
	private Vote[] votes;

	/**
	 * コンストラクタ
	 * @param parentShell 親シェル
	 * @param issue 投票対象のissue
	 * @param votes これまでの投票(nullも可)
	 */
	public VoteDialog(Shell parentShell, Issue issue, Vote[] votes) {
		super(parentShell);
		this.issue = issue;
		// null becomes an empty array, so the table and getSum need no null checks.
		this.votes = votes == null ? new Vote[0] : votes;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("VoteDialog.0")); //$NON-NLS-1$
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout());

		Label titleLbl = new Label(composite, SWT.NONE);
		// The heading combines the localized prefix, the issue's display ID and its title,
		// separated by a space.
		titleLbl.setText(Messages.getString("VoteDialog.1") + issue.getDisplayIssueID() + " " + issue.getTitle()); //$NON-NLS-1$ //$NON-NLS-2$

		Table table = new Table(composite, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		// Weights 200 and 80 split the table width between the user and count columns, about 71%
		// and 29%.
		tableLayout.addColumnData(new ColumnWeightData(200, true));
		tableLayout.addColumnData(new ColumnWeightData(80, true));
		TableColumn userColumn = new TableColumn(table, SWT.NONE, 0);
		userColumn.setText(Messages.getString("VoteDialog.2")); //$NON-NLS-1$
		TableColumn cntColumn = new TableColumn(table, SWT.RIGHT, 1);
		cntColumn.setText(Messages.getString("VoteDialog.3")); //$NON-NLS-1$

		TableViewer viewer = new TableViewer(table);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.heightHint = 100;
		gridData.widthHint = 280;
		viewer.getControl().setLayoutData(gridData);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new VoteTableLabelProvider());
		// Each Vote in the array becomes one row through ArrayContentProvider.
		viewer.setInput(votes);

		Label sumLbl = new Label(composite, SWT.NONE);
		sumLbl.setText(Messages.getString("VoteDialog.4") + getSum(votes)); //$NON-NLS-1$

		Label guideLbl = new Label(composite, SWT.NONE);
		guideLbl.setText(Messages.getString("VoteDialog.5")); //$NON-NLS-1$

		return composite;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the vote itself.
		createButton(parent, IDialogConstants.OK_ID, Messages.getString("VoteDialog.6"), true); //$NON-NLS-1$
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * 票数の合計を返す。
	 * @param votes 投票
	 * @return 合計
	 */
	private static int getSum(Vote[] votes) {
		// Example: counts 1, 1 and 2 give 4, and an empty array gives 0.
		int sum = 0;
		for (int i = 0; i < votes.length; i++) {
			sum += votes[i].getVoteCnt();
		}
		return sum;
	}

	/**
	 * エディタの投票リンクに票数を表示する。
	 * 概要タブ({@link OverviewPart})と同じく、プロジェクト設定の警告値を超えたら赤の太字にする。
	 * @param voteLink 投票リンク
	 * @param voteSum 票数の合計
	 */
	public static void showVoteCount(ImageHyperlink voteLink, int voteSum) {
		String voteStr = new StringBuffer(Messages.getString("OverviewPart.40")).append(voteSum).append(Messages.getString("OverviewPart.41")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		// Colour and font are reset first, so a link that was red and bold returns to normal when
		// a later total is no longer above the limit.
		voteLink.setForeground(null);
		voteLink.setFont(null);
		ProjectConfig config = CurrentProject.getInsance().getProjectConfig();
		if (config.isVoteCheck()) {
			// The limit is stored as text and must parse as a decimal integer. The test is strict:
			// with a limit of 5, a total of 5 keeps the normal look, while 6 switches to the
			// warning keys, red and bold.
			int warningCnt = Integer.parseInt(config.getVote());
			if (voteSum > warningCnt) {
				voteStr = new StringBuffer(Messages.getString("OverviewPart.42")).append(voteSum).append(Messages.getString("OverviewPart.43")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
				// Display.getCurrent() is the display of the calling thread, so this method is
				// meant for the UI thread.
				voteLink.setForeground(new Color(Display.getCurrent(), 255, 0, 0));
				voteLink.setFont(BtsPlugin.getInstance().getFont(SWT.BOLD));
			}
		}
		voteLink.setText(voteStr);
		// The link sits in the section title bar; its new width needs a new layout there.
		voteLink.getParent().layout(true);
	}

	/**
	 * 投票テーブルのラベルプロバイダ
	 */
	private static class VoteTableLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			Vote vote = (Vote) element;
			// Column 0 is the voting user and column 1 the count, and any other index yields an
			// empty string.
			switch (columnIndex) {
			case 0:
				return vote.getVoteUser();
			case 1:
				return String.valueOf(vote.getVoteCnt());
			default:
				return ""; //$NON-NLS-1$
			}
		}
	}
}
