/*
 * Action that opens the message list filter dialog for the MessageListView passed at construction.
 * The constructor sets the label, tooltip and the enabled and disabled filter images, and each run
 * opens a dialog bound to that view.
 */
package jp.pritelix.bts.ui.action;

import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.msglist.MessageFilterDialog;
import jp.pritelix.bts.ui.msglist.MessageListView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * メッセージリストフィルターダイアログを開くアクション
 * <p>
 * メッセージリストの検索の担うために使用される。
 *
 */
public class OpenMsgFilterDlgAction extends Action {

	/** メニューイメージ */
	private static final ImageDescriptor THIS_IMAGE = BtsPlugin.getInstance().getImageDescriptor("filter.gif");
	/** メニューイメージ:非活性 */
	private static final ImageDescriptor THIS_IMAGE_DISABLE = BtsPlugin.getInstance().getImageDescriptor("filter_disable.gif");
	/** このアクションを呼び出したView（ダイアログの親となる） */
	private MessageListView view;



	/**
	 * @param parent このアクションを呼び出したView（ダイアログの親となる）
	 */
	public OpenMsgFilterDlgAction(MessageListView parent) {
		this.view = parent;
		this.setText(Messages.getString("OpenMsgFilterDlgAction.0")); //$NON-NLS-1$
		this.setToolTipText(Messages.getString("OpenMsgFilterDlgAction.1")); //$NON-NLS-1$
		this.setImageDescriptor(THIS_IMAGE);
		this.setDisabledImageDescriptor(THIS_IMAGE_DISABLE);
	}


	/**
	 * メッセージリストフィルターダイアログを開く
	 */
	public void run() {
		// A new dialog is built on every run from the stored view, so the view must be set before
		// the action runs.
		MessageFilterDialog dialog = new MessageFilterDialog(view);
		dialog.open();
	}
}
