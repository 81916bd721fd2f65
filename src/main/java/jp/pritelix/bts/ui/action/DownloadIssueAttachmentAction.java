/*
 * Saves the attachment set through setAttachment to a path the user picks in a save dialog. The
 * copy comes from the workspace when the attachment is registered and from its local source
 * otherwise. Errors are logged as fatal and shown in the plugin's error dialog.
 */
package jp.pritelix.bts.ui.action;

import jp.pritelix.bts.data.Attachment;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.AttachmentUtility;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

/**
* イシューの添付ファイルをダウンロードする
*/
public class DownloadIssueAttachmentAction extends Action implements Logging {

    private Attachment attachment;

    /**
    * コンストラクター
    */
    public DownloadIssueAttachmentAction() {
        super();
        this.setText(Messages.getString("DownloadIssueAttachmentAction.0")); //$NON-NLS-1$

    }

    /**
    * @see org.eclipse.jface.action.Action#run()
    */
    public void run() {
        try {
        FileDialog dialog =
            new FileDialog(
                BtsPlugin.getInstance().getShell(),
                SWT.SAVE);

        dialog.setFileName( attachment.getDisplayName() );
        
        String path = dialog.open();
        
        // A cancelled dialog returns null; both null and an empty path end the action with nothing
        // written.
        if (path == null || "".equals(path)) return;
        
        // isRegisted picks the source: true copies through writeLocalFromWorkspace, and false
        // through writeLocalFromLocal.
        if ( attachment.isRegisted() ) {
            new AttachmentUtility()
            .writeLocalFromWorkspace(attachment, path );
        } else {
            new AttachmentUtility()
            .writeLocalFromLocal(attachment, path );
        }
        } catch (Exception e) {
            String msg = Messages.getString("DownloadIssueAttachmentAction.1");//$NON-NLS-1$
            logger.fatal(msg, e);
            BtsPlugin.getInstance().error(msg, e);
        }
    }

	/**
	 * @param attachment ダウンロード対象の添付ファイル
	 */
	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

}
