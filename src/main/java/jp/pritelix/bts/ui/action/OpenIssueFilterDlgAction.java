/*
 * Menu action that opens the issue list filter dialog for the IssueListView passed at
 * construction. The constructor sets the label and the enabled and disabled filter images, and
 * each run opens a dialog bound to that view.
 */
package jp.pritelix.bts.ui.action;

import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.issuelist.IssueFilterDialog;
import jp.pritelix.bts.ui.issuelist.IssueListView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 課題リストフィルターダイアログを開くアクション
 * <p>
 * 課題リストの検索のために使用される。
 *
 */
public class OpenIssueFilterDlgAction extends Action {

	/** メニューイメージ */
	private static final ImageDescriptor THIS_IMAGE = BtsPlugin.getInstance().getImageDescriptor("filter.gif"); //$NON-NLS-1$
	/** メニューイメージ:非活性 */
	private static final ImageDescriptor THIS_IMAGE_DISABLE = BtsPlugin.getInstance().getImageDescriptor("filter_disable.gif"); //$NON-NLS-1$
	/** このアクションを呼び出したView（ダイアログの親となる） */
	private IssueListView view;



	/**
	 * @param parent このアクションを呼び出したView（ダイアログの親となる）
	 */
	public OpenIssueFilterDlgAction(IssueListView parent) {
		this.view = parent;
		this.setText(Messages.getString("OpenIssueFilterDlgAction.0")); //$NON-NLS-1$
		this.setImageDescriptor(THIS_IMAGE);
		this.setDisabledImageDescriptor(THIS_IMAGE_DISABLE);
	}


	/**
	 * 課題リストフィルターダイアログを開く
	 */
	public void run() {
		// A new dialog instance is created on every run and is given the view itself rather than a
		// shell.
		IssueFilterDialog dialog = new IssueFilterDialog(view);
		dialog.open();
	}
}
