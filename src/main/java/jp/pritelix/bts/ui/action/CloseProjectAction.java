/*
 * Tears down an open project when run: it stops the shared Server, executes a Leave command,
 * empties ClientList, and closes the project's node in the navigator tree on the UI thread. It
 * then clears every registered IBtsListener, blanks the message view's text, closes all issue
 * editors and closes the CurrentProject last. The tree node is chosen by the id given to setSSID,
 * so that call must come before run.
 */
package jp.pritelix.bts.ui.action;

import java.util.List;

import jp.pritelix.bts.command.client.Leave;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.ClientList;
import jp.pritelix.bts.network.server.Server;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;
import jp.pritelix.bts.ui.msglist.MessageListView;
import jp.pritelix.bts.ui.navigator.TreeHelper;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

/**
 * プロジェクトクローズを行うアクションクラス<br>
 * プロジェクトクローズは、サーバ、クライアント、ビューに対する後始末を行う<br>
 * @see Server
 * @see ClientList
 * @see TreeHelper
 * State Changed from : Opend
 * State Changed to : Closed.
 */
public class CloseProjectAction extends Action {
    /**
     * Project id of the tree node to close; it stays null until setSSID is called.
     */
    private String ssid; 

    /**
     * コンストラクタ
     */
    public CloseProjectAction() {
        super();
        setText(Messages.getString("CloseProjectAction.0")); //$NON-NLS-1$
        setToolTipText(Messages.getString("CloseProjectAction.1")); //$NON-NLS-1$
        
        setImageDescriptor(BtsPlugin.getInstance().getImageDescriptor("project_close.gif")); //$NON-NLS-1$
    }

    /**
     * 実態
     */
    public void run() {
        Server server = Server.getServer();
        server.stopServer();

        Leave leave = new Leave(new NetworkConfig());
        leave.execute();

        ClientList.clear();

        // syncExec runs the tree update on the display thread and waits until it finishes, so the
        // node is closed before the listeners are cleared.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                TreeHelper.closeProjectNode(ssid);
            }
        });

        List listeners = BtsPlugin.getInstance().getListeners();
        for (int idx = 0; idx < listeners.size(); idx++) {
            IBtsListener listnener = (IBtsListener) listeners.get(idx);
            listnener.clear();
        }

        BtsPlugin plugin = BtsPlugin.getInstance();
        MessageListView messageListView = plugin.getMessageView();
        // The message view may not be open, and then there is no text to blank.
        if (messageListView != null) {
            messageListView.getMsgTxt().setText(""); //$NON-NLS-1$
        }

        BtsPlugin.getInstance().closeAllIssueEditors();

        // current project をクリアする
        CurrentProject current = CurrentProject.getInsance();
        current.close();
    }
    /**
     * @param string
     */
    public void setSSID(String string) {
        ssid = string;
    }

}
