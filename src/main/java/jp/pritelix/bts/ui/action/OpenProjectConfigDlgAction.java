/*
 * Opens the project settings dialog in one of three forms, chosen by the mode and by whether an
 * SSID is set. The view constructor records the mode and the view's shell. The editor constructor
 * takes the current project's SSID and fixes the mode to EDIT_ISSUE. In run, a null SSID opens the
 * dialog with no project, whatever the mode. With an SSID, a dialog opens only in EDIT mode, which
 * edits that project, or in EDIT_ISSUE mode, which also passes the mode flag.
 */
package jp.pritelix.bts.ui.action;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.navigator.ProjectConfigDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.ViewPart;

/**
 * プロジェクト設定ダイアログを開くアクション
 * <p>
 * プロジェクトの設定のために使用される。
 * オプション値として<code>mode</code>を指定することにより機能を選択することができる。
 */
public class OpenProjectConfigDlgAction extends Action {

	/** モード:新しいプロジェクトを作成 */
	public static final int NEW = 0;
	/** モード:既存のプロジェクト設定を編集 */
	public static final int EDIT = 1;
	/** モード:エディタから現在のプロジェクト設定を編集 */
	public static final int EDIT_ISSUE = 2;

	/** モード(デフォルトは「既存のプロジェクト設定を編集」) */
	private int mode = EDIT;

	/** このアクションを呼び出した親(ダイアログの親となる) */
	private Shell parent;


	/** オプション値:編集設定対象プロジェクトの識別ID */
	private String ssid;


	/**
	 * @param parent このアクションを呼び出したView（ダイアログの親となる）
	 * @param mode モードの設定値
	 */
	public OpenProjectConfigDlgAction(ViewPart parent, int mode) {
		this.mode = mode;
		// The shell is captured once here and is used as the parent of every dialog this action
		// opens.
		this.parent = parent.getSite().getShell();
		// Only NEW and EDIT set a label here, and only NEW sets an image.
		if(mode == NEW) {
			this.setText(Messages.getString("OpenProjectConfigDlgAction.0")); //$NON-NLS-1$
			this.setToolTipText(Messages.getString("OpenProjectConfigDlgAction.1")); //$NON-NLS-1$
			this.setImageDescriptor(BtsPlugin.getInstance().getImageDescriptor("project_new.gif"));
		} else if(mode == EDIT) {
			this.setText(Messages.getString("OpenProjectConfigDlgAction.2")); //$NON-NLS-1$
			this.setToolTipText(Messages.getString("OpenProjectConfigDlgAction.3")); //$NON-NLS-1$
		}
	}

	/**
	 * @param editor このアクションを呼び出したエディタ（ダイアログの親となる）
	 */
	public OpenProjectConfigDlgAction(IEditorPart editor) {
		// The SSID is captured when the action is built, so it stays fixed until setSSID is
		// called.
		this.ssid = CurrentProject.getInsance().getSSID();
		this.parent = editor.getSite().getShell();
		this.mode = EDIT_ISSUE;
	}


	/**
	 * プロジェクト編集ダイアログを開く
	 */
	public void run() {
		// For example, a NEW action whose SSID was never set has a null SSID and opens the dialog
		// with only the parent shell.
		if(ssid == null) {
			ProjectConfigDialog dialog = new ProjectConfigDialog(parent);
			dialog.open();
		} else if(ssid != null && mode == EDIT) {
			ProjectConfigDialog dialog = new ProjectConfigDialog(parent, this.ssid);
			dialog.open();
		} else if(ssid != null && mode == EDIT_ISSUE) {
			ProjectConfigDialog dialog = new ProjectConfigDialog(parent, this.ssid, EDIT_ISSUE);
			dialog.open();
		}
	}


	/**
	 * 編集設定対象プロジェクトのSSIDを設定する
	 * @param ssid SSID
	 */
	public void setSSID(String ssid) {
		// Passing null makes the next run open the dialog without a project, whatever the mode.
		this.ssid = ssid;
	}


}
