/*
 * Opens a chart dialog for issues of type "R". Run loads those issues through ModifyIssueFacade,
 * shows an error dialog and stops if the load fails or returns no issues, otherwise builds an
 * IssueChartRender over the list and opens IssueChartDialog on the view's shell with the same
 * list.
 */
package jp.pritelix.bts.ui.action;

import java.util.List;

import jp.pritelix.bts.dao.BtsDBException;
import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.navigator.IssueChartDialog;
import jp.pritelix.bts.util.IssueChartRender;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.part.ViewPart;

/**
 * Chart表示の処理
 *
 */
public class OpenChartDlgAction extends Action {
	
	/**
	 * Icons are looked up once, when the class is first loaded.
	 */
	private static final ImageDescriptor THIS_IMAGE =
		BtsPlugin.getInstance().getImageDescriptor("chart.gif");  //$NON-NLS-1$

	private static final ImageDescriptor THIS_IMAGE_DISABLE =
		BtsPlugin.getInstance().getImageDescriptor("chart_disable.gif");  //$NON-NLS-1$

	/**
	 * Used only to supply the shell that parents the chart dialog.
	 */
	private ViewPart view;

	/**
	 * コンストラクタ
	 *
	 */
	public OpenChartDlgAction(ViewPart view) {
		this.view = view;
		setText(Messages.getString("OpenChartDlgAction.0")); //$NON-NLS-1$
		setToolTipText(Messages.getString("OpenChartDlgAction.1")); //$NON-NLS-1$
		setImageDescriptor(THIS_IMAGE);
		setDisabledImageDescriptor(THIS_IMAGE_DISABLE);
	}

	/**
	 * 実行処理
	 *
	 */
	public void run() {
		// 返却されてきた情報が1件以上あるか
		ModifyIssueFacade issueModifyFacade = new ModifyIssueFacade();
		List chartIssueList;
		try {
			// A database failure shows an error and returns, so no chart or dialog is created.
			chartIssueList = issueModifyFacade.getByType("R");
		} catch (BtsDBException e) {
			MessageDialog.openError(
				BtsPlugin.getInstance().getShell(),
				Messages.getString("OpenChartDlgAction.2"),
				Messages.getString("OpenChartDlgAction.3")
			);
			return;
		}
		// An empty result also stops here, so the chart is only built for at least one issue.
		if (chartIssueList.size() == 0) {
			MessageDialog.openError(
				BtsPlugin.getInstance().getShell(),
				Messages.getString("OpenChartDlgAction.4"),
				Messages.getString("OpenChartDlgAction.5")
			);
			return;
		}
		
		// Chartの作成
		IssueChartRender render = new IssueChartRender(chartIssueList);
		render.createChart();

		// The dialog gets the same list the renderer was built from.
		IssueChartDialog issueChartDialog = new IssueChartDialog(
			view.getSite().getShell(),
			chartIssueList
		);
		issueChartDialog.open();
	}

}
