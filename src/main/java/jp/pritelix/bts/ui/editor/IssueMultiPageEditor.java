/*
 * Editor for one issue, with overview, comment and history tabs built in that order. init accepts
 * only an IssueMultiPageEditorInput and sets the tab title and icon from the issue's type and the
 * input's open mode. createPages then creates the three pages; the accessors and postSave
 * callbacks delegate to them, so they need those pages to exist. Saving dispatches on the type of
 * the editor input's issue, and after a save postIssueSave refreshes the overview together with
 * the icon and title.
 */
package jp.pritelix.bts.ui.editor;

import jp.pritelix.bts.data.CommentHistory;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.action.SaveIssueAction;
import jp.pritelix.bts.util.Logging;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * Issueエディタ
 * 
 * <li>1つのIssueエディタのタブとして概要、コメント、履歴の3タブを持つ
 */
public class IssueMultiPageEditor extends MultiPageEditorPart implements Logging {
	/**
	 * Icons are loaded once at class initialisation and shared by every editor instance.
	 */
	public static final Image IMG_ISSUE = BtsPlugin.getInstance().getImage("issue.gif");

	public static final Image IMG_ISSUE_CONFLICT = BtsPlugin.getInstance().getImage("issue_conflict.gif");

	public static final Image IMG_ISSUE_DRAFT = BtsPlugin.getInstance().getImage("issue_draft.gif");

	public static final Image IMG_ISSUE_GARBAGE = BtsPlugin.getInstance().getImage("issue_garbage.gif");

	// エディタのインデックス

	/** 概要エディタ */
	private static final int PAGE_INDEX_OVERVIEW = 0;

	/** コメントエディタ */
	private static final int PAGE_INDEX_COMMENT = 1;

	/** 履歴エディタ */
	private static final int PAGE_INDEX_HISTORY = 2;

	/** 概要エディタ */
	private OverviewPart overviewPage;

	/** コメントエディタ */
	private CommentPart commentPage;

	/** 履歴エディタ */
	private HistoryPart historyPage;

	/**
	 * 生成時の処理 エディタのタイトルとアイコンをIssueの種類に応じて設定する
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {

		// Site and input are set first because getTitleStr reads the input back through
		// getEditorInput.
		setSite(site);
		setInput(input);

		if (input instanceof IssueMultiPageEditorInput) {
			IssueMultiPageEditorInput issueInput = (IssueMultiPageEditorInput) input;
			Issue issue = issueInput.getIssue();
			setPartName(getTitleStr(issue));
			setTitleImage(getImage(issue));

		} else {
			// Any other input type is rejected, so the casts to IssueMultiPageEditorInput
			// elsewhere in this class hold.
			throw new PartInitException(Messages.getString("IssueMultiPageEditor.0")); //$NON-NLS-1$
		}
	}

	/**
	 * タブ生成
	 * 
	 * 概要→コメント→履歴の順にタブを生成する
	 */
	protected void createPages() {

		// The indexes passed to setPageText rely on addPage order (overview 0, comment 1, history
		// 2); reordering these blocks would put titles on the wrong tabs.
		try {
			// 概要ページの生成
			overviewPage = new OverviewPart(this);
			addPage(overviewPage, getEditorInput());
			setPageText(PAGE_INDEX_OVERVIEW, OverviewPart.TAB_TITLE);

			// コメント用ページの生成
			commentPage = new CommentPart(this);
			addPage(commentPage, getEditorInput());
			setPageText(PAGE_INDEX_COMMENT, CommentPart.TAB_TITLE);

			// 履歴ページの生成
			historyPage = new HistoryPart();
			addPage(historyPage, getEditorInput());
			setPageText(PAGE_INDEX_HISTORY, HistoryPart.TAB_TITLE);

		} catch (Exception e) {
			// ここで例外はスローしない。
			String errMsg = Messages.getString("IssueMultiPageEditor.1"); //$NON-NLS-1$
			// A failure stops the remaining pages from being added but is only logged and shown,
			// so the editor still opens with the pages created so far.
			logger.fatal(errMsg, e);
			BtsPlugin.getInstance().error(errMsg, e);
		}
	}

	public Issue getModifiedIssue() {
		// Delegates to the overview page, so createPages must have run; IssueDetailsExport and its
		// dialog use this for the issue they export.
		return overviewPage.getModifiedIssue();
	}

	public String getNewComment() {
		return commentPage.getNewComment();
	}

	public void postIssueSave(Issue issue) {
		// The overview is updated first, then the icon and title are recomputed from the saved
		// issue's type.
		overviewPage.postSave(issue);
		this.setTitleImage(getImage(issue));
		this.setPartName(getTitleStr(issue));
	}

	public void postCommentHistorySave(CommentHistory[] histories) {
		commentPage.postSave(histories);
	}

	public void postIssueHistorySave(IssueHistory[] histories) {
		historyPage.postSave(histories);
	}

	/**
	 * 工程履歴タブにActiveなエディタを移す
	 */
	void changeHistoryPage() {
		setActivePage(PAGE_INDEX_HISTORY);
		// setActivePage selects the tab, and pageChange is also invoked directly for the same
		// index.
		this.pageChange(PAGE_INDEX_HISTORY);
	}

	/**
	 * 概要タブにActiveなエディタを移す
	 */
	void changeOverviewPage() {
		setActivePage(PAGE_INDEX_OVERVIEW);
		this.pageChange(PAGE_INDEX_OVERVIEW);
	}

	/**
	 * 終了時の処理
	 */
	public void dispose() {
		super.dispose();
	}

	/**
	 * 保存
	 */
	public void doSave(IProgressMonitor monitor) {
		// The type is read from the editor input's issue, not from the overview page's modified
		// issue.
		IssueMultiPageEditorInput editorInput = (IssueMultiPageEditorInput) getEditorInput();
		String issueType = editorInput.getIssue().getType();
		// Types R and D both run SaveIssueAction, C and G only show an information message, and
		// any other type does nothing; equals is called on the type, so it must not be null.
		if (issueType.equals("R")) {
			SaveIssueAction action = new SaveIssueAction();
			action.run();
		} else if (issueType.equals("D")) {
			SaveIssueAction action = new SaveIssueAction();
			action.run();
		} else if (issueType.equals("C")) {
			MessageDialog.openInformation(BtsPlugin.getInstance().getShell(), "Infomation", //$NON-NLS-1$
					Messages.getString("IssueMultiPageEditor.2")); //$NON-NLS-1$
		} else if (issueType.equals("G")) {
			MessageDialog.openInformation(BtsPlugin.getInstance().getShell(), "Infomation", //$NON-NLS-1$
					Messages.getString("IssueMultiPageEditor.3")); //$NON-NLS-1$
		}
	}

	public void doSaveAs() {
		/* save-as not supported */
	}

	public boolean isSaveAsAllowed() {
		// Save-as is reported as unavailable, matching doSaveAs doing nothing.
		return false;
	}

	/**
	 * エディタタイプに応じたアイコンを返す
	 * 
	 * @return Image
	 */
	private Image getImage(Issue issue) {
		// C, D and G get their own icons; any other type, null included, gets the default issue
		// icon.
		if ("C".equals(issue.getType())) {
			return IMG_ISSUE_CONFLICT;
		} else if ("D".equals(issue.getType())) {
			return IMG_ISSUE_DRAFT;
		} else if ("G".equals(issue.getType())) {
			return IMG_ISSUE_GARBAGE;
		} else {
			return IMG_ISSUE;
		}
	}

	private String getTitleStr(Issue issue) {
		IssueMultiPageEditorInput issueEditorInput = (IssueMultiPageEditorInput) getEditorInput();
		// モードに応じたタイトル
		if (issueEditorInput.getOpenMode() == IssueMultiPageEditorInput.OPEN_EXIST_ISSUE) {
			if ("D".equals(issue.getType())) {
				return Messages.getString("IssueMultiPageEditor.4") + issueEditorInput.getName(); //$NON-NLS-1$
			} else {
				return issueEditorInput.getName();
			}
		}

		return issueEditorInput.getName();
	}
}
