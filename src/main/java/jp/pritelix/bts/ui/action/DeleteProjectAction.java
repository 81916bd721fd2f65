/*
 * Deletes a closed project after the user confirms. Its entry is removed from
 * ProjectConfigManager, then the files directly inside its base directory and the directory itself
 * are deleted, and its node is removed from the navigator tree on the UI thread. Any exception
 * along the way is logged as fatal and shown through the plugin's error dialog.
 */
package jp.pritelix.bts.ui.action;

import java.io.File;

import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.navigator.ProjectConfigManager;
import jp.pritelix.bts.ui.navigator.TreeHelper;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * プロジェクト削除アクション
 * State Changed from : Closed
 * State Changed to	: Deleted
 */

public class DeleteProjectAction extends Action implements Logging {

    /**
     * Project id used for the config entry, the base directory and the tree node; set it through
     * setSSID before run.
     */
    private String ssid;

    /**
     * コンストラクタ
     */
    public DeleteProjectAction() {
        super();
        setText(Messages.getString("DeleteProjectAction.0")); //$NON-NLS-1$
        setToolTipText(Messages.getString("DeleteProjectAction.1")); //$NON-NLS-1$
        setImageDescriptor(BtsPlugin.getInstance().getImageDescriptor("delete.gif")); //$NON-NLS-1$
    }

    /**
    * @see org.eclipse.jface.action.Action#run()
    */
    public void run() {

        try {
            boolean result =
                MessageDialog.openQuestion(
                    BtsPlugin.getInstance().getShell(),
                    Messages.getString("DeleteProjectAction.2"), //$NON-NLS-1$
                    Messages.getString("DeleteProjectAction.3")); //$NON-NLS-1$

            if (result == false) return;

            ProjectConfigManager.remove(ssid);

            String baseDir = BTSUtility.getBaseDir(ssid);

            File dir = new File(baseDir);
            // A missing directory is skipped, and the tree node is still removed.
            if (dir.exists()) {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }

                // The directory is deleted only after its files, because File.delete does not
                // remove a directory that still has entries.
                dir.delete();
            }

            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    TreeHelper.deleteProjectNode(ssid);
                }
            });
        } catch (Exception e) {
            String msg = Messages.getString("DeleteProjectAction.4"); //$NON-NLS-1$
            logger.fatal(msg, e);
            BtsPlugin.getInstance().error(msg, e);
        }
    }

    /**
     * プロジェクトID
     * @param string
     */
    public void setSSID(String string) {
        ssid = string;
    }

}
