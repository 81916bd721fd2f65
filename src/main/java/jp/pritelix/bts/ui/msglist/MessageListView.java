/*
 * Shows the project's messages in an Eclipse view, with a table above a read-only text pane in a
 * vertical sash, plus toolbar and context-menu actions. createPartControl builds the table, whose
 * content provider loads the messages when a project is already open. It then creates the actions,
 * menu, listeners and toolbar, and last applies the saved message filter. Selecting a row shows
 * its full text and, if the message is unread, marks it read through MessagePacketFacade and
 * redraws the row so the label provider stops drawing it bold. The new-message and filter actions
 * are registered with CurrentProject in makeActions and removed again in dispose.
 */
package jp.pritelix.bts.ui.msglist;

import java.util.ArrayList;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.data.MessageType;
import jp.pritelix.bts.facade.MessagePacketFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.IBtsViewPart;
import jp.pritelix.bts.ui.action.DeleteMessageAction;
import jp.pritelix.bts.ui.action.DownloadMessageAttachmentAction;
import jp.pritelix.bts.ui.action.OpenIssueAction;
import jp.pritelix.bts.ui.action.OpenMessageDlgAction;
import jp.pritelix.bts.ui.action.OpenMsgFilterDlgAction;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

/**
 * メッセージ一覧のViewPartです。
 * 上段がメッセージのテーブル、下段が選択したメッセージの本文です。
 */
public class MessageListView extends ViewPart implements IBtsViewPart, Logging {

	/**
	 * Created in createMessageTable and then used by the listeners, the context menu, the filter
	 * and the content provider, so it must exist before any of those are set up.
	 */
	private TableViewer viewer;

	/** 選択中メッセージの本文 */
	private Text msgTxt;

	/**
	 * Each action is created once in makeActions; fillContextMenu and the double-click listener
	 * point the same instances at the selected message every time they run.
	 */
	private OpenMessageDlgAction newMessageAction;
	private OpenMessageDlgAction replyAction;
	private DeleteMessageAction deleteMessageAction;
	private DownloadMessageAttachmentAction downloadAction;
	private OpenMsgFilterDlgAction msgFilterAction;
	private OpenIssueAction openIssueAction;

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		try {
			// The table is the sash's first child and the text pane its second; weights {2, 1}
			// give the table two thirds of the height.
			SashForm sash = new SashForm(parent, SWT.VERTICAL);
			createMessageTable(sash);

			msgTxt = new Text(sash, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
			sash.setWeights(new int[] {2, 1});

			// Order matters: the actions must exist before hookContextMenu and fillLocalToolBar
			// add them, and the listeners need the viewer created just above.
			makeActions();
			hookContextMenu();
			hookSelection();
			fillLocalToolBar();

			// The saved filter is applied as IssueListView does; the first start shows everything.
			if(BtsPlugin.getInstance().getDialogSettings().getSection(MessageFilterManager.SECTION_NAME) != null) {
				new MessageListViewFilter(viewer).addMessageFilters();
			}

		} catch (Exception e) {
			// Any failure while building the view is logged as fatal and shown through the plugin;
			// the view may then be only partly built.
			String msg = Messages.getString("MessageListView.0"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}
	}

	/**
	 * メッセージテーブルを作成します
	 * @param parent
	 */
	private void createMessageTable(Composite parent) {
		// SWT.SINGLE means at most one row is selected, so getSelectionRecord's first element is
		// the whole selection.
		Table table = new Table(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Column order matches MessageListViewLabelProvider.getColumnText.
		int[] widths = {80, 100, 300, 120, 105};
		// Column i takes its header from key "MessageListView." + (i + 1), so the five columns use
		// keys 1 to 5; keys 6 and 7 are used for the reply text and the description.
		for(int i = 0; i < widths.length; i++) {
			TableColumn col = new TableColumn(table, SWT.LEFT, i);
			col.setText(Messages.getString("MessageListView." + (i + 1))); //$NON-NLS-1$
			col.setWidth(widths[i]);
		}

		viewer = new TableViewer(table);
		MessageListViewContentProvider contentProvider = new MessageListViewContentProvider(this);
		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(new MessageListViewLabelProvider());

		// Newest first.
		viewer.setSorter(new ViewerSorter() {
			public int compare(Viewer v, Object e1, Object e2) {
				// The arguments are swapped to sort in descending order: if e1 was sent at 10:00
				// and e2 at 11:00, e2.compareTo(e1) is positive, so e2 is listed first.
				return ((MessagePacket)e2).getSent().compareTo(((MessagePacket)e1).getSent());
			}
		});

		// The content provider edits this list in place, and setInput triggers its inputChanged,
		// which captures the viewer; refresh would do nothing without this call.
		viewer.setInput(new ArrayList());

		// With no open project the table stays empty until a refresh event arrives from the
		// plugin.
		if(CurrentProject.getInsance().isOpen()) {
			contentProvider.refresh(null);
		}
	}

	private void makeActions() {
		newMessageAction = new OpenMessageDlgAction(this);
		// A new message defaults to all members; the reply action keeps the default of a single
		// recipient.
		newMessageAction.setSendAll(true);
		replyAction = new OpenMessageDlgAction(this);
		replyAction.setText(Messages.getString("MessageListView.6")); //$NON-NLS-1$
		deleteMessageAction = new DeleteMessageAction();
		downloadAction = new DownloadMessageAttachmentAction();
		msgFilterAction = new OpenMsgFilterDlgAction(this);
		openIssueAction = new OpenIssueAction(OpenIssueAction.OPEN_EXIST_ISSUE);

		// Registered with the project so that they follow its open state; dispose removes them.
		CurrentProject project = CurrentProject.getInsance();
		project.addAction(newMessageAction);
		project.addAction(msgFilterAction);
		// The initial enabled state is taken from the project as it is when the view is created.
		newMessageAction.setEnabled(project.isOpen());
		msgFilterAction.setEnabled(project.isOpen());
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// The menu is emptied before each showing, so fillContextMenu rebuilds it from whatever is
		// selected at that moment.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				MessageListView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering the menu with the site lets other contributions fill the "additions" group
		// added in fillContextMenu.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	/**
	 * 選択メッセージに応じたコンテキストメニューを表示します
	 * @param manager
	 */
	private void fillContextMenu(IMenuManager manager) {
		MessagePacket message = getSelectionRecord();
		if(message != null) {
			// 課題に関する通知はその課題を開ける
			if(isIssueNotice(message)) {
				openIssueAction.setIssueKeys(message.getFingerPrint(), message.getIssueType());
				manager.add(openIssueAction);
			}

			// ユーザーのメッセージには返信できる
			if(MessageType.USER_VALUE.equals(message.getMessageType())) {
				// The reply dialog is prefilled with the original body and addressed to the
				// original sender.
				replyAction.setReplyMessage(message.getMessage());
				replyAction.setFromUser(message.getFromUser());
				manager.add(replyAction);
			}

			// Download is offered only when the attachment name is neither null nor empty.
			if(message.getAttachFileName() != null && !"".equals(message.getAttachFileName())) { //$NON-NLS-1$
				downloadAction.setMessagePacket(message);
				manager.add(downloadAction);
			}

			deleteMessageAction.setMessagePacket(message);
			manager.add(deleteMessageAction);
		}

		// Added even when nothing is selected, so contributed items always have a place in the
		// menu.
		manager.add(new Separator("additions")); //$NON-NLS-1$
	}

	private void fillLocalToolBar() {
		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager toolbar = bars.getToolBarManager();

		toolbar.add(newMessageAction);
		toolbar.add(msgFilterAction);
	}

	/**
	 * 選択で本文を表示して既読にし、課題の通知はダブルクリックで課題を開きます
	 */
	private void hookSelection() {
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				MessagePacket message = getSelectionRecord();
				// An empty selection, for example after the selected row is deleted or filtered
				// out, clears the text pane.
				if(message == null) {
					msgTxt.setText(""); //$NON-NLS-1$
					return;
				}
				msgTxt.setText(message.getMessage() == null ? "" : message.getMessage()); //$NON-NLS-1$
				// Only unread messages are written through the facade; setting the in-memory flag
				// and calling viewer.update redraws just this row, so its bold font goes away
				// without a full refresh.
				if(!message.isOpened()) {
					new MessagePacketFacade().setOpened(message);
					message.setOpened(true);
					viewer.update(message, null);
				}
			}
		});

		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				MessagePacket message = getSelectionRecord();
				// Double-clicking any other kind of message does nothing.
				if(message != null && isIssueNotice(message)) {
					openIssueAction.setIssueKeys(message.getFingerPrint(), message.getIssueType());
					openIssueAction.run();
				}
			}
		});
	}

	/**
	 * 課題を指す通知(指紋と課題タイプを持つもの)か否か
	 */
	private boolean isIssueNotice(MessagePacket message) {
		// Both the fingerprint and the issue type must be present, because OpenIssueAction is
		// given both as its keys.
		return message.getFingerPrint() != null && message.getIssueType() != null;
	}

	/**
	 * 選択アイテムを返却します
	 * @return 選択アイテム、なければnull
	 */
	private MessagePacket getSelectionRecord() {
		// An empty selection gives null from getFirstElement, and anything that is not a
		// MessagePacket is treated the same way.
		Object obj = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		if(obj instanceof MessagePacket) {
			return (MessagePacket)obj;
		}
		return null;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.pritelix.bts.ui.IBtsViewPart#updateDescription(int)
	 */
	public void updateDescription(int length) {
		// The description is the localized prefix followed by the count; with 12 visible rows it
		// reads that prefix plus "12".
		setContentDescription(new StringBuffer(Messages.getString("MessageListView.7")).append(length).toString()); //$NON-NLS-1$
	}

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
	 * 本文表示欄を返します
	 * @return msgTxt
	 */
	public Text getMsgTxt() {
		return msgTxt;
	}

	/**
	 * このViewが閉じたときのイベントです
	 */
	public void dispose() {
		// Removes the two actions registered in makeActions, so the project no longer holds
		// actions from a closed view.
		CurrentProject project = CurrentProject.getInsance();
		project.removeAction(newMessageAction);
		project.removeAction(msgFilterAction);
		super.dispose();
	}
}
