/*
 * A dialog that edits the message-list filter and applies it to the parent view's viewer. The
 * constructor takes the viewer and, if a stored section exists, reads the saved filter into
 * oldConfig. createDialogArea builds the status, message, date and sender areas, then copies
 * oldConfig into the new widgets. okPressed checks the date pair and has save() write the widget
 * values through MessageFilterManager. It then closes the dialog and applies a
 * MessageListViewFilter to the viewer. loadFilterSettings needs every widget to exist, and save
 * must read the widgets before the dialog closes.
 */
package jp.pritelix.bts.ui.msglist;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.facade.MessagePacketFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.action.OpenCalendarDlgAction;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class MessageFilterDialog extends Dialog implements Logging {

	/**
	 * Start and end of the date range, typed in the YYYY/MM/DD form or filled through the calendar
	 * links. okPressed trims both and checks them before anything is saved.
	 */
	Text frmDateTxt;

	Text toDateTxt;

	private Combo messageCmb;

	private Text messageTxt;

	private Button msgSystemChk;

	private Button msgUserChk;

	private CheckboxTableViewer senderViewer;

	/**
	 * Stays null when no settings section existed at construction. In that case loadFilterSettings
	 * is skipped and save() adds a new section instead of rewriting the existing one.
	 */
	private MessageFilter oldConfig;
	
	
	/**
	 * Message list of the parent view; okPressed applies the new filter to it after the dialog
	 * closes.
	 */
	private TableViewer viewer;
	/**
	 * 送信者一覧を格納する
	 */
	private String[] fromUser;

	/**
	 * <p>
	 * コンストラクタ
	 * </p>
	 * 
	 * @param parent
	 *            親クラス
	 */
	public MessageFilterDialog(MessageListView parent) {
		super(parent.getSite().getShell());
		viewer = parent.getViewer();
		IDialogSettings settings = BtsPlugin.getInstance().getDialogSettings()
				.getSection(MessageFilterManager.SECTION_NAME);
		// getMessageFilter reads the section's keys directly, so stored settings are loaded only
		// when the section is already present.
		if (settings != null) {
			oldConfig = MessageFilterManager.getMessageFilter();
		}
	}

	/*
	 * @see org.eclipse.jface.window.Window#configureShell
	 *      (org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("MessageFilterDialog.0")); //$NON-NLS-1$
	}

	/*
	 * @see org.eclipse.jface.dialog.Dialog#createDialogArea
	 *      (org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		// Areas are built in display order. loadFilterSettings runs last because it writes into
		// widgets from every area. Any exception is logged and reported, and the partly built
		// composite is still returned.
		try {
			createStatusArea(composite); // ステータス
			createContainsArea(composite); // メッセージ
			createDateArea(composite); // 日時
			createAssignedArea(composite); // 送信者
			createSeparatorLine(composite); // 区切り線

			if (oldConfig != null) {
				loadFilterSettings();
			}
		} catch (Exception e) {
			String msg = Messages.getString("MessageFilterDialog.1"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}

		return composite;
	}

	/**
	 * <p>
	 * 日付関連のWidgetを作成する
	 * </p>
	 * 
	 * @param parent
	 *            コントロールの親WIdgetクラス
	 * @throws Exception
	 */
	private void createDateArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Seven columns keep one row: label, from text, calendar link, label, to text, calendar
		// link and format hint.
		gridLayout.numColumns = 7;
		thisArea.setLayout(gridLayout);
		Label label = new Label(thisArea, SWT.NULL);
		label.setText(Messages.getString("MessageFilterDialog.2")); //$NON-NLS-1$
		// Date&Time yyyy/MM/dd
		frmDateTxt = new Text(thisArea, SWT.BORDER);
		GridData gridData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		gridData.widthHint = 80;
		frmDateTxt.setLayoutData(gridData);
		ImageHyperlink calFrom = new ImageHyperlink(thisArea, SWT.NULL);
		calFrom.setImage(BtsPlugin.getInstance()
				.getImage("calendar.gif")); //$NON-NLS-1$
		calFrom.setBackground(Display.getDefault().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND));
		calFrom.setToolTipText(Messages.getString("MessageFilterDialog.3")); //$NON-NLS-1$
		// Each click builds a new calendar action bound to the from field, so the chosen date
		// lands in that field.
		calFrom.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				OpenCalendarDlgAction action = new OpenCalendarDlgAction(
						frmDateTxt);
				action.run();
			}
		});

		label = new Label(thisArea, SWT.NULL);
		label.setText(Messages.getString("MessageFilterDialog.4")); //$NON-NLS-1$
		toDateTxt = new Text(thisArea, SWT.BORDER);
		// A copy of the from field's GridData, so both have the 80-pixel width hint.
		toDateTxt.setLayoutData(GridDataFactory.copyData(gridData));

		ImageHyperlink calTo = new ImageHyperlink(thisArea, SWT.NULL);
		calTo.setImage(BtsPlugin.getInstance()
				.getImage("calendar.gif")); //$NON-NLS-1$
		calTo.setBackground(Display.getDefault().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND));
		calTo.setToolTipText(Messages.getString("MessageFilterDialog.5")); //$NON-NLS-1$
		// Same as the from link, but the action is bound to the to field.
		calTo.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				OpenCalendarDlgAction action = new OpenCalendarDlgAction(
						toDateTxt);
				action.run();
			}
		});
		label = new Label(thisArea, SWT.NULL);
		label.setText("(YYYY/MM/DD)"); //$NON-NLS-1$
	}

	/**
	 * <p>
	 * メッセージに関するWidgetを作成する
	 * </p>
	 * 
	 * @param parent
	 *            コントロールの親Widgetクラス
	 * @throws Exception
	 */
	private void createContainsArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Three columns: label, read-only combo, and a message text that takes the remaining
		// width.
		gridLayout.numColumns = 3;
		thisArea.setLayout(gridLayout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Combo&Txt
		Label label = new Label(thisArea, SWT.NULL);
		label.setText(Messages.getString("MessageFilterDialog.6")); //$NON-NLS-1$
		messageCmb = new Combo(thisArea, SWT.READ_ONLY);
		messageCmb.add(Messages.getString("MessageFilterDialog.7")); //$NON-NLS-1$
		messageCmb.add(Messages.getString("MessageFilterDialog.8")); //$NON-NLS-1$
		// Stops Esc and Enter from traversing while the combo has focus. Those keys then do not
		// reach the dialog's cancel and default-button handling.
		messageCmb.addTraverseListener(new TraverseListener() {
			/*
			 * (非 Javadoc)
			 * 
			 * @see org.eclipse.swt.events.TraverseListener#keyTraversed(org.eclipse.swt.events.TraverseEvent)
			 */
			public void keyTraversed(TraverseEvent e) {
				// Esc, Enter キーによるトラバースを抑制する
				if (e.detail == SWT.TRAVERSE_ESCAPE
						|| e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
				}
			}
		});
		// Selects the entry whose text equals message 9. If no entry matches, indexOf gives -1 and
		// select ignores it, leaving nothing selected.
		messageCmb.select(messageCmb
				.indexOf(Messages.getString("MessageFilterDialog.9"))); //$NON-NLS-1$

		messageTxt = new Text(thisArea, SWT.SINGLE | SWT.BORDER);
		messageTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * <p>
	 * 送信者WIdgetを作成する
	 * </p>
	 * 
	 * @param parent
	 *            コントロールの親WIdgetクラス
	 * @throws Exception
	 */
	private void createAssignedArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		thisArea.setLayout(new GridLayout());

		Label label = new Label(thisArea, SWT.NULL);
		label.setText(Messages.getString("MessageFilterDialog.10")); //$NON-NLS-1$
		Table table = new Table(thisArea, SWT.CHECK | SWT.FULL_SELECTION
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		// One resizable column with weight 350. Being the only column, it takes the full table
		// width.
		tableLayout.addColumnData(new ColumnWeightData(350, true));

		TableColumn tc = new TableColumn(table, SWT.NONE, 0);
		tc.setText(Messages.getString("MessageFilterDialog.11")); //$NON-NLS-1$
		senderViewer = new CheckboxTableViewer(table);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.heightHint = 60;
		gridData.widthHint = 350;
		senderViewer.getControl().setLayoutData(gridData);

		senderViewer.setContentProvider(getAssignedTableContentProvider());
		senderViewer.setLabelProvider(getAssignedTableLabelProvider());
		CurrentProject project = CurrentProject.getInsance();
		// With no open project, fromUser and the viewer input stay null. setAllChecked then has no
		// rows to check, and save() records no unchecked sender.
		if (project.isOpen()) {// プロジェクトがオープンでなければNULL
			MessagePacketFacade messagePacketFacade = new MessagePacketFacade();
			fromUser = messagePacketFacade.getFromUser();
			
			senderViewer.setInput(fromUser);
		}
		// Every sender starts checked; loadFilterSettings later unchecks the stored ones.
		senderViewer.setAllChecked(true); // 初期値は全て選択状態にする
	}

	private IStructuredContentProvider getAssignedTableContentProvider()
			throws Exception {
		return new IStructuredContentProvider() {

			// Returns the fromUser field and ignores inputElement. It matches the input because
			// fromUser is passed to setInput right after being filled.
			public Object[] getElements(Object inputElement) {
				return fromUser;
			}

			/*
			 * (非 Javadoc)
			 * 
			 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
			 */
			public void dispose() {
			}

			/*
			 * (非 Javadoc)
			 * 
			 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
			 *      java.lang.Object, java.lang.Object)
			 */
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}
		};
	}

	private ILabelProvider getAssignedTableLabelProvider() {
		return new AssignedTableLabelProvider();
	}

	/**
	 * Shows each sender's toString in column 0 with no image; any other column index yields an
	 * empty string.
	 */
	private static class AssignedTableLabelProvider extends LabelProvider
			implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return element.toString();
			default:
				return ""; //$NON-NLS-1$
			}
		}
	}

	/**
	 * ステータスに関するWidgetを作成する
	 * 
	 * @param parent
	 *            コントロールの親Widgetクラス
	 * @throws Exception
	 */
	private void createStatusArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		thisArea.setLayout(new GridLayout());
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Check
		msgSystemChk = new Button(thisArea, SWT.CHECK);
		msgSystemChk.setText(Messages.getString("MessageFilterDialog.12")); //$NON-NLS-1$
		// Both checkboxes start selected; loadFilterSettings replaces this when stored settings
		// exist.
		msgSystemChk.setSelection(true);

		msgUserChk = new Button(thisArea, SWT.CHECK);
		msgUserChk.setText(Messages.getString("MessageFilterDialog.13")); //$NON-NLS-1$
		msgUserChk.setSelection(true);
	}

	/**
	 * <p>
	 * 区切り線を作成する
	 * </p>
	 * 
	 * @param parent
	 *            コントロールの親Widgetクラス
	 */
	protected void createSeparatorLine(Composite parent) {
		// 区切り線
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1; // ボタンを含めずこのコンポジットの列数分を指定
		separator.setLayoutData(gd);
	}

	/*
	 * @see org.eclipse.jface.dialog.Dialog#okPressed()
	 */
	protected void okPressed() {
		// The dialog closes only when both dates are blank or when dateTextError accepts the pair.
		// Otherwise it stays open and nothing is saved. Because && binds before ||, a pair with
		// one field filled and one blank also goes to dateTextError.
		String frmDateString = frmDateTxt.getText().trim();
		String toDateString = toDateTxt.getText().trim();
		if ("".equals(frmDateString) && "".equals(toDateString) || BTSUtility.dateTextError(frmDateString, toDateString)) { //$NON-NLS-1$ //$NON-NLS-2$
			// Saving comes before super.okPressed, which closes the dialog and disposes its
			// widgets. The widgets are therefore still readable, and the settings are written
			// before the view filter is applied.
			save();

			super.okPressed();
			MessageListViewFilter filter = new MessageListViewFilter(viewer);
			filter.addMessageFilters();
		}
		// frmDateTxtの値が不正の場合は終了しない。

	}

	/**
	 * <p>
	 * 画面の設定値を保存する
	 * </p>
	 */
	private void save() {
		// Copies every widget into a fresh filter. The combo's displayed text is stored as is, and
		// the message and date texts are trimmed.
		MessageFilter newConfig = new MessageFilter();

		// ステータス
		newConfig.setMsgSystemChk(msgSystemChk.getSelection());
		newConfig.setMsgUserChk(msgUserChk.getSelection());

		// メッセージ
		newConfig.setMessageCmb(messageCmb.getText());
		newConfig.setMessage(messageTxt.getText().trim());

		// 日時
		newConfig.setFrmDate(frmDateTxt.getText().trim());
		newConfig.setToDate(toDateTxt.getText().trim());

		// 送信者
		StringBuffer notsenderChk = new StringBuffer();
		// Walks the viewer input by index and keeps only unchecked senders, so with input {a,b,c}
		// and b unchecked this builds "b|". Input is null when no project was open, and then no
		// sender is unchecked.
		for (int i = 0; senderViewer.getInput() != null && i < ((String[]) senderViewer.getInput()).length; i++) {
			if (!senderViewer.getChecked(senderViewer.getElementAt(i))) {
				notsenderChk.append(senderViewer.getElementAt(i) + "|"); //$NON-NLS-1$
			}
		}
		// Drops the trailing "|", so "b|" becomes "b". With no unchecked sender, the stored string
		// is empty.
		if (notsenderChk.length() != 0) {
			notsenderChk.deleteCharAt(notsenderChk.length() - 1);
		}
		newConfig.setSenderChk(new String(notsenderChk));

		// A null oldConfig means no section existed, so a new section is added. Otherwise the
		// existing section is rewritten with the new values.
		if (oldConfig == null) {
			MessageFilterManager.save(newConfig);
		} else {
			MessageFilterManager.modify(oldConfig, newConfig);
		}
	}

	/**
	 * <p>
	 * フィルター設定値を読み込む
	 * </p>
	 */
	private void loadFilterSettings() {
		// ステータス
		msgSystemChk.setSelection(oldConfig.isMsgSystemChk());
		// Copies each stored value back into its widget. On the read-only combo, setText is
		// ignored unless the text matches one of its entries.
		msgUserChk.setSelection(oldConfig.isMsgUserChk());

		// メッセージ
		messageCmb.setText(oldConfig.getMessageCmb());
		messageTxt.setText(oldConfig.getMessage());

		// 日時
		frmDateTxt.setText(oldConfig.getFrmDate());
		toDateTxt.setText(oldConfig.getToDate());

		// 送信者
		String[] uncheckedSenders = oldConfig.getSenderChk().split("\\|"); //$NON-NLS-1$
		// Splits the stored names on "|", so "b|c" gives {b, c} and an empty string gives {""}.
		// setChecked changes nothing for a name that is not in the current sender list, so stale
		// or empty names are harmless.
		for (int i = 0; i < uncheckedSenders.length; i++) {
			senderViewer.setChecked(uncheckedSenders[i], false);
		}

	}


}
