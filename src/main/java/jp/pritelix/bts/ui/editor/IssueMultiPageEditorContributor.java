/*
 * Action bar contributor for the issue editor that adds nothing of its own: switching tabs is
 * ignored, and every other method passes straight to MultiPageEditorActionBarContributor.
 */
package jp.pritelix.bts.ui.editor;

import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

/**
 * Issueエディタのコントリビュータ
 */
public class IssueMultiPageEditorContributor extends MultiPageEditorActionBarContributor {

	/**
	 * アクティブページ切り替え時の処理
	 * 
	 * @see org.eclipse.ui.part.MultiPageEditorActionBarContributor#setActivePage(org.eclipse.ui.IEditorPart)
	 */
	public void setActivePage(IEditorPart activeEditor) {
		// 処理なし
	}

	/**
	 * The base implementation hands the multi-page editor's active nested editor to setActivePage,
	 * which does nothing here, so no page-specific actions are contributed.
	 */
	public void setActiveEditor(IEditorPart part) {
		super.setActiveEditor(part);
	}

	/**
	 * Like the other contribute and accessor overrides, this only calls the base class and adds no
	 * menu, tool bar, status line or cool bar items.
	 */
	public void contributeToMenu(IMenuManager menuManager) {
		super.contributeToMenu(menuManager);
	}

	public void contributeToStatusLine(IStatusLineManager statusLineManager) {
		super.contributeToStatusLine(statusLineManager);
	}

	public void contributeToToolBar(IToolBarManager toolBarManager) {
		super.contributeToToolBar(toolBarManager);
	}

	/** @see org.eclipse.ui.part.EditorActionBarContributor#contributeToCoolBar(org.eclipse.jface.action.ICoolBarManager) */
	public void contributeToCoolBar(ICoolBarManager coolBarManager) {
		super.contributeToCoolBar(coolBarManager);
	}

	/** @see org.eclipse.ui.part.EditorActionBarContributor#getActionBars() */
	public IActionBars getActionBars() {
		return super.getActionBars();
	}

	/** @see org.eclipse.ui.part.EditorActionBarContributor#getPage() */
	public IWorkbenchPage getPage() {
		return super.getPage();
	}

	/**
	 * ActionBarContributorの終了処理
	 * 
	 */
	public void dispose() {
		super.dispose();
	}

	/**
	 * ActionBarContributorの初期化処理
	 * 
	 * @see org.eclipse.ui.part.EditorActionBarContributor#init(org.eclipse.ui.IActionBars, org.eclipse.ui.IWorkbenchPage)
	 */
	public void init(IActionBars bars, IWorkbenchPage page) {
		// The base init stores the page and then the bars, and runs the contribute methods, all of
		// which only delegate here.
		super.init(bars, page);

	}

	/**
	 * ActionBarContributorの初期化処理
	 * 
	 * @see org.eclipse.ui.part.EditorActionBarContributor#init(org.eclipse.ui.IActionBars)
	 */
	public void init(IActionBars bars) {
		super.init(bars);
	}

}
