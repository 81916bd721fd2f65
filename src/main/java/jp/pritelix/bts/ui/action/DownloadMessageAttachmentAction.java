/*
 * Saves the attachment of the MessagePacket set through setMessagePacket to a path chosen in a
 * save dialog, which starts at the packet's attachment file name. The file is read only through
 * writeLocalFromWorkspace. Any exception is logged as fatal and reported through the plugin's
 * error dialog.
 */
package jp.pritelix.bts.ui.action;

import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.AttachmentUtility;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

/**
 * メッセージの添付ファイルをダウンロードする
 * State Changed : none.
 */

public class DownloadMessageAttachmentAction
    extends Action
    implements Logging {

    /**
     * Message whose attachment is saved; set it before run.
     */
    private MessagePacket messagePacket;

    /*
     * アクションのテキスト、ツールチップを生成する
     */
    public DownloadMessageAttachmentAction() {
        super();
        setText(Messages.getString("DownloadMessageAttachmentAction.0")); //$NON-NLS-1$
        setToolTipText(Messages.getString("DownloadMessageAttachmentAction.1")); //$NON-NLS-1$
    }

    /**
     * 添付ファイルのダウンロード実装
     */
    public void run() {
        try {
        FileDialog dialog =
            new FileDialog(
                BtsPlugin.getInstance().getShell(),
                SWT.SAVE);

        dialog.setFileName( messagePacket.getAttachFileName() );
        
        String path = dialog.open();
        
        // Null means the dialog was cancelled; an empty path is treated the same way, so nothing
        // is written.
        if (path == null || "".equals(path)) return;
        
        // Unlike the issue attachment download, there is no local-source branch here: the packet
        // is always read from the workspace.
        new AttachmentUtility().writeLocalFromWorkspace(
                messagePacket,
                path );
        
        } catch (Exception e) {
            String msg = Messages.getString("DownloadMessageAttachmentAction.2"); //$NON-NLS-1$
            logger.fatal(msg, e);
            BtsPlugin.getInstance().error(msg, e);
        } 
    }

	/**
	 * @param messagePacket 添付ファイルを持つメッセージ
	 */
	public void setMessagePacket(MessagePacket messagePacket) {
		this.messagePacket = messagePacket;
	}

}
