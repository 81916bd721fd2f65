/*
 * Opens the classified-export dialog. The constructor sets the label, tooltip and enabled and
 * disabled icons, and each run creates a new IssueClassifiedExportDialog parented on the navigator
 * view's shell and opens it.
 */
package jp.pritelix.bts.ui.action;

import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.navigator.IssueClassifiedExportDialog;
import jp.pritelix.bts.ui.navigator.NavigatorView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class OpenClassifiedExportDlgAction extends Action {
	/**
	 * Same icon file names as OpenDetailsExportDlgAction, looked up once at class load.
	 */
	private static final ImageDescriptor THIS_IMAGE =
		BtsPlugin.getInstance().getImageDescriptor("export.gif"); //$NON-NLS-1$

	private static final ImageDescriptor THIS_IMAGE_DISABLE =
		BtsPlugin.getInstance().getImageDescriptor("export_disable.gif"); //$NON-NLS-1$

	/**
	 * Used only to supply the shell that parents the export dialog.
	 */
	private NavigatorView navigatorView;

	public OpenClassifiedExportDlgAction(NavigatorView navigatorView) {
		this.navigatorView = navigatorView;
		setText(Messages.getString("OpenClassifiedExportDlgAction.0")); //$NON-NLS-1$
		setToolTipText(Messages.getString("OpenClassifiedExportDlgAction.1")); //$NON-NLS-1$
		setImageDescriptor(THIS_IMAGE);
		setDisabledImageDescriptor(THIS_IMAGE_DISABLE);
	}

	public void run() {
		// A new dialog is created on every run, so no dialog state carries over from one opening
		// to the next.
		IssueClassifiedExportDialog issueClassifiedExportDialog = new IssueClassifiedExportDialog(navigatorView.getSite().getShell());
		issueClassifiedExportDialog.open();
	}

}
