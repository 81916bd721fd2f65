/*
 * Imports one Issue serialized in a .bts file that the user picks, and the issue's type decides
 * which facade stores it. Type "R" goes through ReceiveReleaseIssueFacade and type "G" through
 * ReceiveGarbageIssueFacade, and each then saves a message. The issue's votes are clean-inserted
 * whatever the type. A failure at any step is logged as fatal and shown in the plugin's error
 * dialog.
 */
package jp.pritelix.bts.ui.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.facade.ReceiveGarbageIssueFacade;
import jp.pritelix.bts.facade.ReceiveReleaseIssueFacade;
import jp.pritelix.bts.facade.VoteDAOFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.IOUtility;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.part.ViewPart;

/**
 * イシューインポートアクション
 */

public class ImportIssueAction extends Action implements Logging {

    /**
     * View whose site shell owns the file dialog; it is given in the constructor.
     */
    private ViewPart view = null;

    /**
     * コンストラクタ
     */
    public ImportIssueAction(ViewPart _view) {
        super();
        view = _view;
        setText(Messages.getString("ImportIssueAction.0")); //$NON-NLS-1$
        setToolTipText(Messages.getString("ImportIssueAction.1")); //$NON-NLS-1$
        setImageDescriptor(BtsPlugin.getInstance().getImageDescriptor("import.gif")); //$NON-NLS-1$
    }

    /**
    * @see org.eclipse.jface.action.Action#run()
    */
    public void run() {

        try {
            FileDialog fileDialog = new FileDialog(this.view.getSite().getShell(), SWT.OPEN);
            fileDialog.setFilterExtensions(new String[] { "*.bts" }); //$NON-NLS-1$
            String fileName = fileDialog.open();
            // A null name, an empty name or a path that does not exist each end the action
            // quietly, with no error shown.
            if (fileName == null) {
                return;
            }
            if ("".equals(fileName)) //$NON-NLS-1$
                return;
            File file = new File(fileName);
            if (!file.exists())
                return;

            FileInputStream fileInputStream = new FileInputStream(fileName);
            Issue importIssue;
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                // The filter is set before readObject, so it applies to this read.
                objectInputStream.setObjectInputFilter(IOUtility.FILTER);
                importIssue = (Issue) objectInputStream.readObject();
            } finally {
                // The finally closes the file stream even when the read or the cast to Issue
                // throws, and the exception then reaches the outer catch.
                fileInputStream.close();
            }
            if ("R".equals(importIssue.getType())) { //$NON-NLS-1$
                ReceiveReleaseIssueFacade facade = new ReceiveReleaseIssueFacade();
                facade.importReleaseIssue(importIssue);
                facade.saveImportMessage();
            } else if ("G".equals(importIssue.getType())) { //$NON-NLS-1$
                ReceiveGarbageIssueFacade facade = new ReceiveGarbageIssueFacade();
                facade.changeGarbageIssue(importIssue);
                facade.saveReceiveMessage();
            }

            // An issue of any other type is stored by neither facade, yet its votes are still
            // written here.
            VoteDAOFacade voteDAOFacade = new VoteDAOFacade();
            voteDAOFacade.cleanInsert(importIssue.getVotes());
        } catch (Exception e) {
            String msg = Messages.getString("ImportIssueAction.2"); //$NON-NLS-1$
            logger.fatal(msg, e);
            BtsPlugin.getInstance().error(msg, e);
        }
    }
}
