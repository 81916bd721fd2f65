package jp.pritelix.bts.ui.action;

import java.util.List;

import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsListener;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.action.Action;

/**
 * 最新表示アクション
 * <p>
 * カレントプロジェクトの課題を読み直し、登録されたすべてのリスナーに渡す。
 * プロジェクトを開いたとき、同期が終わったときに使用される。
 */
public class RefreshAction extends Action implements Logging {

	/**
	 * コンストラクタ
	 */
	public RefreshAction() {
		super();
		setText(Messages.getString("RefreshAction.0")); //$NON-NLS-1$
		setToolTipText(Messages.getString("RefreshAction.1")); //$NON-NLS-1$
		setImageDescriptor(BtsPlugin.getInstance().getImageDescriptor("refresh.gif")); //$NON-NLS-1$
	}

	/**
	 * 課題リストを読み直し、各リスナーの refresh を呼び出す。
	 */
	public void run() {
		try {
			// The issues are read once from the current project's database and the same list is
			// handed to every listener (navigator tree, issue list, ...).
			ModifyIssueFacade facade = new ModifyIssueFacade();
			List issueList = facade.getIssueList();

			List listeners = BtsPlugin.getInstance().getListeners();
			// Listeners are called in registration order. An exception in one skips the rest and
			// is reported once by the catch below.
			for (int idx = 0; idx < listeners.size(); idx++) {
				IBtsListener listener = (IBtsListener) listeners.get(idx);
				listener.refresh(issueList);
			}
		} catch (Exception e) {
			// The same message goes both to the log and to the user.
			String msg = Messages.getString("RefreshAction.2"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}
	}
}
