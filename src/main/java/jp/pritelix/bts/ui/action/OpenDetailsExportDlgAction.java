/*
 * Opens the details-export dialog for an issue editor. The constructor keeps the overview page and
 * its parent multi-page editor and sets the label, tooltip and icons; each run passes the page's
 * shell, its attachViewer field and the editor to a new IssueDetailsExportDialog and opens it.
 */
package jp.pritelix.bts.ui.action;

import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.editor.IssueDetailsExportDialog;
import jp.pritelix.bts.ui.editor.IssueMultiPageEditor;
import jp.pritelix.bts.ui.editor.OverviewPart;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class OpenDetailsExportDlgAction extends Action {
	private static final ImageDescriptor THIS_IMAGE =
		BtsPlugin.getInstance().getImageDescriptor("export.gif"); //$NON-NLS-1$

	private static final ImageDescriptor THIS_IMAGE_DISABLE =
		BtsPlugin.getInstance().getImageDescriptor("export_disable.gif"); //$NON-NLS-1$

	/**
	 * Supplies both the parent shell and the attachViewer handed to the dialog.
	 */
	private OverviewPart overviewPart;
	/**
	 * Passed through to the dialog unchanged.
	 */
	private IssueMultiPageEditor parentEditor;

	public OpenDetailsExportDlgAction(OverviewPart overviewPart, IssueMultiPageEditor parentEditor) {
		this.overviewPart = overviewPart;
		this.parentEditor = parentEditor;
		setText(Messages.getString("OpenDetailsExportDlgAction.0")); //$NON-NLS-1$
		setToolTipText(Messages.getString("OpenDetailsExportDlgAction.1")); //$NON-NLS-1$
		setImageDescriptor(THIS_IMAGE);
		setDisabledImageDescriptor(THIS_IMAGE_DISABLE);
	}

	public void run() {
		// attachViewer is read when the action runs, not when it is built, so the dialog gets
		// whatever viewer the page holds at that moment.
		IssueDetailsExportDialog issueDetailsExportDialog = new IssueDetailsExportDialog(overviewPart.getSite().getShell(),overviewPart.attachViewer,parentEditor);
		issueDetailsExportDialog.open();
	}
}
