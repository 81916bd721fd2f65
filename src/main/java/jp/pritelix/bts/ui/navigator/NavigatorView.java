package jp.pritelix.bts.ui.navigator;

import java.util.List;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.network.ClientList;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.action.CloseProjectAction;
import jp.pritelix.bts.ui.action.DeleteProjectAction;
import jp.pritelix.bts.ui.action.ImportIssueAction;
import jp.pritelix.bts.ui.action.OpenChartDlgAction;
import jp.pritelix.bts.ui.action.OpenClassifiedExportDlgAction;
import jp.pritelix.bts.ui.action.OpenIssueAction;
import jp.pritelix.bts.ui.action.OpenMessageDlgAction;
import jp.pritelix.bts.ui.action.OpenProjectAction;
import jp.pritelix.bts.ui.action.OpenProjectConfigDlgAction;
import jp.pritelix.bts.ui.action.SyncRemoteAction;
import jp.pritelix.bts.ui.issuelist.IssueListView;
import jp.pritelix.bts.ui.issuelist.IssueListViewFilter;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

/**
 * プロジェクト、課題のフォルダ、メンバーをツリーで表示するナビゲータViewPartです。
 * <p>
 * プロジェクトの作成、設定、オープン、クローズ、削除はこのビューから行います。
 */
public class NavigatorView extends ViewPart implements Logging {

	/**
	 * Null until createPartControl has run. setFocus and getViewer assume it is set.
	 */
	private TreeViewer viewer;

	private OpenProjectConfigDlgAction newProjectAction;
	private OpenProjectConfigDlgAction editProjectAction;
	private OpenProjectAction openProjectAction;
	private CloseProjectAction closeProjectAction;
	private DeleteProjectAction deleteProjectAction;
	private OpenIssueAction newIssueAction;
	private OpenIssueAction categoryIssueAction;
	private SyncRemoteAction syncRemoteAction;
	private ImportIssueAction importIssueAction;
	private OpenChartDlgAction chartAction;
	private OpenClassifiedExportDlgAction exportAction;
	private OpenMessageDlgAction messageAction;

	/**
	 * The constructor.
	 */
	public NavigatorView() {
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		// Any setup failure is logged and reported instead of thrown. The view may then be left
		// partly built: no actions, or no menus.
		try {
			createTree(parent);

			// アクションの生成
			makeActions();

			// These steps must come after makeActions, because the menu, double click and toolbar
			// use the action fields.
			hookContextMenu();
			hookDoubleClickAction();
			hookSelectionAction();
			fillLocalToolBar();

		} catch (Exception e) {
			String msg = Messages.getString("NavigatorView.0"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}
	}

	/**
	 * ツリーを作成し、保存されているプロジェクトを表示します。
	 */
	private void createTree(Composite parent) throws Exception {
		// SWT.SINGLE allows one selected node at most, so getSelectionNode's first element is the
		// whole selection.
		viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new NavigatorViewContentProvider());
		viewer.setLabelProvider(new NavigatorViewLabelProvider());
		viewer.setSorter(new NavigatorViewSorter());

		// Every stored project is shown closed. When a project is already open (the view was
		// closed and opened again) its folders and members are built as RefreshAction would,
		// but without a new Join.
		CurrentProject current = CurrentProject.getInsance();
		TreeBuilder treeBuilder = new TreeBuilder();
		// Every stored project gets a node, whether or not it is open.
		ProjectConfig[] configs = ProjectConfigManager.getProjectConfigs();
		for (int i = 0; i < configs.length; i++) {
			String ssid = configs[i].getSsid();
			ProjectNode projectNode = treeBuilder.addProjectNode(configs[i].getProjectName(), ssid);
			if (current.isCurrentProject(ssid)) {
				projectNode.open();
				List issueList = new ModifyIssueFacade().getIssueList();
				// Every element of the list must be an Issue, or toArray fails with
				// ArrayStoreException.
				treeBuilder.addIssueNode(ssid, (Issue[]) issueList.toArray(new Issue[issueList.size()]));
				treeBuilder.addMemberListNode(ssid, ClientList.getClientInfoList());
			}
		}
		// The input is set only after the whole tree is built, so the viewer reads a complete
		// tree.
		viewer.setInput(treeBuilder.getRootNode());
	}

	private void makeActions() {
		newProjectAction = new OpenProjectConfigDlgAction(this, OpenProjectConfigDlgAction.NEW);
		editProjectAction = new OpenProjectConfigDlgAction(this, OpenProjectConfigDlgAction.EDIT);
		openProjectAction = new OpenProjectAction();
		closeProjectAction = new CloseProjectAction();
		deleteProjectAction = new DeleteProjectAction();
		newIssueAction = new OpenIssueAction(OpenIssueAction.OPEN_NEW_ISSUE);
		categoryIssueAction = new OpenIssueAction(OpenIssueAction.OPEN_CATEGORY_ISSUE);
		syncRemoteAction = new SyncRemoteAction();
		importIssueAction = new ImportIssueAction(this);
		chartAction = new OpenChartDlgAction(this);
		exportAction = new OpenClassifiedExportDlgAction(this);
		messageAction = new OpenMessageDlgAction(this);

		// The toolbar actions that work on the current project follow its open and close.
		CurrentProject project = CurrentProject.getInsance();
		Action[] projectActions = getProjectActions();
		for (int i = 0; i < projectActions.length; i++) {
			project.addAction(projectActions[i]);
			// Each action starts enabled only while a project is open.
			projectActions[i].setEnabled(project.isOpen());
		}
	}

	/**
	 * The actions that need an open project; they are registered with CurrentProject.
	 */
	private Action[] getProjectActions() {
		// A new array of the same action objects is returned on each call. Registration and
		// dispose both use it, so an action added here is registered and unregistered alike.
		return new Action[] { newIssueAction, syncRemoteAction, importIssueAction, chartAction, exportAction };
	}

	private void fillLocalToolBar() {
		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager toolbar = bars.getToolBarManager();

		toolbar.add(newProjectAction);
		toolbar.add(newIssueAction);
		toolbar.add(new Separator());
		toolbar.add(syncRemoteAction);
		toolbar.add(importIssueAction);
		toolbar.add(new Separator());
		toolbar.add(chartAction);
		toolbar.add(exportAction);
	}

	private void hookContextMenu() {
		// The id of this popup menu is "#PopupMenu".
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// The menu is rebuilt for the selected node every time it opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				NavigatorView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering lets other plug-ins contribute to this menu at the "additions" separator
		// that fillContextMenu adds last.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	/**
	 * 選択されたノードに応じたコンテキストメニューを表示します
	 * @param manager
	 */
	private void fillContextMenu(IMenuManager manager) {
		// Null when nothing is selected. Then only the new-project item and the additions group
		// are shown.
		BtsTreeNode node = getSelectionNode();

		if (node instanceof ProjectNode) {
			ProjectNode projectNode = (ProjectNode) node;
			String ssid = projectNode.getSsid();
			// An open project can only be closed; a closed one can be opened or deleted.
			if (CurrentProject.getInsance().isCurrentProject(ssid)) {
				// The action objects are shared. Their SSID is set each time the menu opens, so
				// each one acts on the node the menu was opened for.
				closeProjectAction.setSSID(ssid);
				manager.add(closeProjectAction);
			} else {
				openProjectAction.setSSID(ssid);
				manager.add(openProjectAction);
				deleteProjectAction.setSSID(ssid);
				manager.add(deleteProjectAction);
			}
			manager.add(new Separator());
			editProjectAction.setSSID(ssid);
			manager.add(editProjectAction);
		} else if (node instanceof CategoryNode) {
			// The category is identified by the node's text.
			categoryIssueAction.setCategory(node.getTextName());
			manager.add(categoryIssueAction);
		} else if (node instanceof MemberNode) {
			messageAction.setClientInfo(((MemberNode) node).getClientInfo());
			manager.add(messageAction);
		}
		manager.add(new Separator());
		manager.add(newProjectAction);

		manager.add(new Separator("additions")); //$NON-NLS-1$
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Only a closed project node reacts: it is opened.
				BtsTreeNode node = getSelectionNode();
				if (node instanceof ProjectNode) {
					String ssid = ((ProjectNode) node).getSsid();
					if (!CurrentProject.getInsance().isCurrentProject(ssid)) {
						openProjectAction.setSSID(ssid);
						// This is the same shared action as in the menu, so its SSID is set just
						// before run.
						openProjectAction.run();
					}
				}
			}
		});
	}

	/**
	 * Selecting a category, the released issues, draft, conflict or garbage folder narrows the issue list to it.
	 */
	private void hookSelectionAction() {
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IssueListView view = BtsPlugin.getInstance().getIssueView();
				// With no issue list view, selecting a node filters nothing.
				if (view == null) {
					return;
				}
				BtsTreeNode node = getSelectionNode();
				if (node instanceof CategoryNode) {
					// Project and member nodes leave the current filter unchanged.
					new IssueListViewFilter(view).setCategoryFilter(node.getTextName());
				} else if (node instanceof ReleaseNode) {
					new IssueListViewFilter(view).setIssueTypeFilter("R"); //$NON-NLS-1$
				} else if (node instanceof DraftNode) {
					new IssueListViewFilter(view).setIssueTypeFilter("D"); //$NON-NLS-1$
				} else if (node instanceof ConflictNode) {
					new IssueListViewFilter(view).setIssueTypeFilter("C"); //$NON-NLS-1$
				} else if (node instanceof GarbageBoxNode) {
					new IssueListViewFilter(view).setIssueTypeFilter("G"); //$NON-NLS-1$
				}
			}
		});
	}

	/**
	 * 選択されたノードを返却します
	 * @return 選択ノード、選択されていない場合 null
	 */
	private BtsTreeNode getSelectionNode() {
		// An empty selection gives a null first element, and so a null node.
		Object obj = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		if (obj instanceof BtsTreeNode) {
			return (BtsTreeNode) obj;
		}
		return null;
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * Viewerを返します
	 * @return viewer
	 */
	public TreeViewer getViewer() {
		return viewer;
	}

	/**
	 * このViewが閉じたときのイベントです
	 * @see org.eclipse.ui.part.WorkbenchPart#dispose()
	 */
	public void dispose() {
		// Unregisters the project actions so that the project does not update a disposed view.
		if (newIssueAction != null) {
			CurrentProject project = CurrentProject.getInsance();
			Action[] projectActions = getProjectActions();
			for (int i = 0; i < projectActions.length; i++) {
				// newIssueAction is null when createPartControl failed before makeActions. In that
				// case nothing was registered and nothing is removed.
				project.removeAction(projectActions[i]);
			}
		}
		// The actions are unregistered before the part itself is disposed.
		super.dispose();
	}

	/**
	 * ツリーノードのテキストとイメージを返すラベルプロバイダ
	 */
	private static class NavigatorViewLabelProvider extends LabelProvider {

		/**
		 * The node text; folders that count their issues or members show the count too, e.g.
		 * "Drafts (2)".
		 */
		public String getText(Object element) {
			// Every element in this tree must be a BtsTreeNode, or the cast throws
			// ClassCastException.
			BtsTreeNode node = (BtsTreeNode) element;
			if (node instanceof IChildCountNode) {
				return new StringBuffer(node.getTextName()).append(" (") //$NON-NLS-1$
						.append(((IChildCountNode) node).getChildCount()).append(")").toString(); //$NON-NLS-1$
			}
			return node.getTextName();
		}

		/**
		 * The node's own image; the images are shared by the node classes and not disposed here.
		 */
		public Image getImage(Object element) {
			return ((BtsTreeNode) element).getImage();
		}
	}

	/**
	 * ツリーノードのソーター
	 */
	private static class NavigatorViewSorter extends ViewerSorter {

		/**
		 * The fixed folders keep their order by sort key (release, drafts, conflicts, garbage,
		 * members); projects, categories and members sort by their text.
		 */
		public int compare(Viewer viewer, Object e1, Object e2) {
			// The sort keys are compared only when both nodes are fixed folders. A mixed pair
			// falls through to comparing text.
			if (e1 instanceof ISecondNode && e2 instanceof ISecondNode) {
				return ((ISecondNode) e1).getFolderSortKey().compareTo(((ISecondNode) e2).getFolderSortKey());
			}
			String text1 = ((BtsTreeNode) e1).getTextName();
			String text2 = ((BtsTreeNode) e2).getTextName();
			// String.valueOf turns a null text into "null", so a node without text sorts as that
			// word instead of throwing.
			return String.valueOf(text1).compareTo(String.valueOf(text2));
		}
	}
}
