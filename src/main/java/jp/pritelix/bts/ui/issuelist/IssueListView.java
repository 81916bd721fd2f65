/*
 * Shows the issues of the current project in a sortable eight-column table. createPartControl
 * builds the table, content provider, label provider and sorter, and loads the issue list if a
 * project is open. It then creates the actions and hooks the context menu, double-click and
 * toolbar, and reapplies a saved filter if one exists. The context menu is rebuilt each time it
 * opens and offers open plus either delete or send-to-garbage, depending on the selected issue's
 * type code. The filter action is registered with CurrentProject while the view lives and is
 * removed in dispose.
 */
package jp.pritelix.bts.ui.issuelist;

import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.dao.BtsDBException;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsViewPart;
import jp.pritelix.bts.ui.action.DeleteIssueAction;
import jp.pritelix.bts.ui.action.OpenIssueAction;
import jp.pritelix.bts.ui.action.OpenIssueFilterDlgAction;
import jp.pritelix.bts.ui.action.SendGarbageIssueAction;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

/**
 * 課題情報のメインとなるテーブルViewPartです
 */
public class IssueListView  extends ViewPart implements IBtsViewPart, Logging {

	/**
	 * Created in createIssueListTable; every later hook relies on it, so the table must be built
	 * first.
	 */
	private TableViewer viewer;

	/**
	 * Shared action instances: each menu display or double-click points them at the selected issue
	 * before they are used.
	 */
	private OpenIssueAction openIssueAction;
	private OpenIssueFilterDlgAction issueFilterAction;

	private SendGarbageIssueAction moveGarbageBoxAction;
	private DeleteIssueAction deleteIssueAction;


	/**
	 * The constructor.
	 */
	public IssueListView() {
	}


	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {

		// Order matters: the menu and double-click hooks use viewer, and fillContextMenu and
		// fillLocalToolBar use the actions from makeActions.
		try {

			createIssueListTable(parent);

			// アクションの生成
			makeActions();

			hookContextMenu();
			hookDoubleClickAction();
			fillLocalToolBar();

			// A filter is reapplied only if IssueFilterManager has saved its section, since
			// reading the filter without the section would fail.
			IDialogSettings setting = BtsPlugin.getInstance().getDialogSettings().getSection(IssueFilterManager.SECTION_NAME);
			if(setting != null) {
				IssueListViewFilter filter = new IssueListViewFilter(this);
				filter.setClearFilter();
				filter.addIssueFilters();
			}

		} catch (Exception e) {
			// Any failure during setup is logged as fatal and reported through the plugin, and the
			// view is left as far as it got.
			String msg = Messages.getString("IssueListView.0"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}
	}


	/*
	 * (非 Javadoc)
	 * @see jp.pritelix.bts.ui.IBtsViewPart#updateDescription(int)
	 */
	public void updateDescription(int filterListSize) {
		// Wraps the count between two message strings; the content provider calls this after each
		// change with the new row count.
		setContentDescription(new StringBuffer(Messages.getString("IssueListView.1")).append(filterListSize). //$NON-NLS-1$
				append(Messages.getString("IssueListView.2")).toString()); //$NON-NLS-1$
	}

	private void hookContextMenu() {
		// setRemoveAllWhenShown empties the menu before each display, so fillContextMenu rebuilds
		// it from the current selection every time.
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuMgr.setRemoveAllWhenShown(true);
			menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				IssueListView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering the menu lets other plug-ins add entries, which go at the "additions"
		// separator that fillContextMenu appends.
		getSite().registerContextMenu(menuMgr, viewer);
	}


	/**
	 * コンテキストメニューを表示します
	 * @param manager
	 */
	private void fillContextMenu(IMenuManager manager) {

		// Null when nothing is selected; the menu then holds only the separator.
		Issue issue = getSelectionRecord();
		if(issue != null) {

			// 課題をオープン
			openIssueAction.setIssue(issue);
			manager.add(openIssueAction);

			// ゴミ箱へ移動・削除
			if("G".equals(issue.getType())==false) {
				if("D".equals(issue.getType())) {
					deleteIssueAction.setIssue(issue);
					manager.add(deleteIssueAction);

				} else if("C".equals(issue.getType())) {
					deleteIssueAction.setIssue(issue);
					manager.add(deleteIssueAction);

				} else {
					moveGarbageBoxAction.setIssue(issue);
					manager.add(moveGarbageBoxAction);
				}
			}
		}

		// Added even when nothing is selected, so contributions from other plug-ins always have
		// their anchor.
		manager.add(new Separator("additions")); //$NON-NLS-1$
	}


	private void fillLocalToolBar() {
		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager toolbar = bars.getToolBarManager();

		// The filter dialog action is the only toolbar item; whether it is enabled follows the
		// project's open state set in makeActions.
		toolbar.add(issueFilterAction);
	}


	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Double-click reuses the shared open action and runs it at once with the selected
				// issue.
				Issue issue = getSelectionRecord();

				openIssueAction.setIssue(issue);
				openIssueAction.run();
			}
		});
	}


	private void makeActions() {
		openIssueAction = new OpenIssueAction(OpenIssueAction.OPEN_EXIST_ISSUE);
		issueFilterAction = new OpenIssueFilterDlgAction(this);
		moveGarbageBoxAction = new SendGarbageIssueAction();
		deleteIssueAction = new DeleteIssueAction();

		// Registered with the project so that it can change this action later; dispose removes it
		// again.
		CurrentProject project = CurrentProject.getInsance();
		project.addAction(issueFilterAction);

		// Starting state only: enabled when a project is already open, disabled otherwise.
		if(project.isOpen()) {
			issueFilterAction.setEnabled(true);
		} else {
			issueFilterAction.setEnabled(false);
		}
	}


	/**
	 * 選択アイテムを返却します
	 * @return 選択アイテム
	 */
	private Issue getSelectionRecord() {

		// The cast holds because a TableViewer gives structured selections; with an empty
		// selection getFirstElement is null, so null is returned.
		ISelection selection = viewer.getSelection();
		Object obj = ((IStructuredSelection) selection).getFirstElement();

		if(obj instanceof Issue) {
			return (Issue)obj;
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
	public TableViewer getViewer() {
		return viewer;
	}


	/**
	 * 課題情報表示テーブルを作成します
	 * @param parent
	 */
	private void createIssueListTable(Composite parent) throws BtsDBException {

		// SWT.SINGLE allows one row at a time, so the first selected element is the whole
		// selection.
		Table table = new Table(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		TableLayout layout = new TableLayout();
		table.setLayout(layout);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		viewer = new TableViewer(table);

		// カラムリスナ生成
		SelectionListener listener = getColumnListener(viewer);

		// Column indices 0 to 7 are what the sorter and the column listener use; column 0 has no
		// header text and is 20 pixels wide.
		TableColumn col0 = new TableColumn(table, SWT.NONE, 0);
		col0.setText(""); //$NON-NLS-1$
		col0.setWidth(20);
		col0.setAlignment(SWT.LEFT);
		col0.addSelectionListener(listener);

		TableColumn col1 = new TableColumn(table, SWT.NONE, 1);
		col1.setText("ID"); //$NON-NLS-1$
		col1.setWidth(100);
		col1.setAlignment(SWT.LEFT);
		col1.addSelectionListener(listener);

		TableColumn col2 = new TableColumn(table, SWT.NONE, 2);
		col2.setText(Messages.getString("IssueListView.3")); //$NON-NLS-1$
		col2.setWidth(300);
		col2.setAlignment(SWT.LEFT);
		col2.addSelectionListener(listener);

		TableColumn col3 = new TableColumn(table, SWT.NONE, 3);
		col3.setText(Messages.getString("IssueListView.4")); //$NON-NLS-1$
		col3.setWidth(55);
		col3.setAlignment(SWT.LEFT);
		col3.addSelectionListener(listener);

		TableColumn col4 = new TableColumn(table, SWT.NONE, 4);
		col4.setText(Messages.getString("IssueListView.5")); //$NON-NLS-1$
		col4.setWidth(55);
		col4.setAlignment(SWT.LEFT);
		col4.addSelectionListener(listener);

		TableColumn col5 = new TableColumn(table, SWT.NONE, 5);
		col5.setText(Messages.getString("IssueListView.6")); //$NON-NLS-1$
		col5.setWidth(75);
		col5.setAlignment(SWT.LEFT);
		col5.addSelectionListener(listener);

		TableColumn col6 = new TableColumn(table, SWT.NONE, 6);
		col6.setText(Messages.getString("IssueListView.7")); //$NON-NLS-1$
		col6.setWidth(100);
		col6.setAlignment(SWT.LEFT);
		col6.addSelectionListener(listener);

		TableColumn col7 = new TableColumn(table, SWT.NONE, 7);
		col7.setText(Messages.getString("IssueListView.8")); //$NON-NLS-1$
		col7.setWidth(105);
		col7.setAlignment(SWT.LEFT);
		col7.addSelectionListener(listener);

		IssueListViewContentProvider contentProvider = new IssueListViewContentProvider(this);
		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(new IssueListViewLabelProvider());

		// Starts sorted on the last column (index 7) in reverse order.
		IssueListViewSorter sorter = new IssueListViewSorter(7);
		sorter.setReversed(true);
		viewer.setSorter(sorter);

		// 最初の入力用に、配列を代入
		viewer.setInput(new ArrayList<Issue>());

		// 課題リストを表示（データベースから取得して更新）
		CurrentProject project = CurrentProject.getInsance();
		// With no project open the table stays empty and the description is not set here.
		if(project.isOpen()) {
			ModifyIssueFacade issueModifyFacade = new ModifyIssueFacade();
			// The facade's list replaces the empty input through the provider's refresh, which
			// also updates the description with its size.
			List issueList = issueModifyFacade.getIssueList();
			contentProvider.refresh(issueList);
		}
	}


	/**
	 * カラムリスナを取得します
	 * @param tableViewer
	 * @return カラムリスナ
	 */
    private SelectionListener getColumnListener(final TableViewer tableViewer) {
        return new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                // The cast holds because this listener is added only to TableColumn objects in
                // this class.
                TableColumn column = (TableColumn) e.widget;
                Table table = tableViewer.getTable();

                //カラム番号を取得
                int columnNumber = table.indexOf(column);

                //既にソーターが存在する場合
                IssueListViewSorter oldSorter = (IssueListViewSorter) tableViewer.getSorter();
                // Clicking the sorted column again flips its order: with the start sorter on
                // column 7 reversed, a click on column 7 turns reversal off.
                if (oldSorter != null && columnNumber == oldSorter.getColumnNumber()) {
                    //ソートを反転
                    oldSorter.setReversed(!oldSorter.isReversed());
                    // Changing the sorter in place does not re-sort, so an explicit refresh is
                    // needed; setSorter in the other branch refreshes by itself.
                    tableViewer.refresh();

                //ソーターが存在しないまたはカラムが異なる場合
                } else {
                    // A different column gets a new sorter in the constructor's default order, and
                    // the old direction is dropped.
                    tableViewer.setSorter(new IssueListViewSorter(columnNumber));
                }
            }
        };
    }


    /**
     * このViewが閉じたときのイベントです
     * @see org.eclipse.ui.part.WorkbenchPart#dispose()
     */
	public void dispose() {
		// Unregisters the action added in makeActions, so the project no longer updates an action
		// of a closed view.
		CurrentProject project = CurrentProject.getInsance();
		project.removeAction(issueFilterAction);
		super.dispose();
	}
}
