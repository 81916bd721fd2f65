/*
 * Edits and applies the issue list's filter. The constructor loads the stored filter only when the
 * plugin's dialog settings hold its section. createDialogArea then builds the ID, status, option,
 * title and description, date, and assignee and priority areas, with check boxes and lists
 * checked, combos on contains and text fields empty. When a stored filter exists, it copies the
 * stored values over these defaults. okPressed accepts only when both dates are blank or
 * BTSUtility.dateTextError returns true. It then saves the widget values through
 * IssueFilterManager, closes the dialog and applies a new IssueListViewFilter to the view.
 * Assignees and priorities are kept as the names left unchecked, joined by "|".
 */
package jp.pritelix.bts.ui.issuelist;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.IssueStatus;
import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.action.OpenCalendarDlgAction;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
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

/**
 * 課題リストのフィルターダイアログ
 * <p>
 * 保存されたフィルター設定({@link IssueFilterManager})を表示し、
 * OK押下時に新しい設定を保存して課題リストに適用({@link IssueListViewFilter})する。
 */
public class IssueFilterDialog extends Dialog implements Logging {

	Text issueIdTxt;

	Text frmDateTxt;

	Text toDateTxt;

	private Combo titleCmb;

	private Text titleTxt;

	private Combo descCmb;

	private Text descTxt;

	private Button stOpenChk;

	private Button stAssignedChk;

	private Button stResolvedChk;

	private Button stVerifiedChk;

	private Button stClosedChk;

	private Button secretChk;

	private Button reserveChk;

	private Button deadLineChk;

	private CheckboxTableViewer assignedViewer;

	private CheckboxTableViewer priorityViewer;

	/**
	 * The filter shown when the dialog opened. It is null when no settings section existed, and
	 * then save() stores a new filter instead of modifying this one.
	 */
	private IssueFilter oldConfig;

	/** このダイアログを開いた課題リスト */
	private IssueListView view;

	/**
	 * <p>
	 * コンストラクタ
	 * </p>
	 * 
	 * @param parent
	 *            課題リスト
	 */
	public IssueFilterDialog(IssueListView parent) {
		// The dialog's parent is the issue list's site shell, and the view is kept so okPressed
		// can filter it.
		super(parent.getSite().getShell());
		view = parent;
		IDialogSettings settings = BtsPlugin.getInstance().getDialogSettings()
				.getSection(IssueFilterManager.SECTION_NAME);
		// A missing settings section means no filter has been stored yet, so oldConfig stays null.
		if (settings != null) {
			oldConfig = IssueFilterManager.getIssueFilter();
		}
	}

	/*
	 * @see org.eclipse.jface.window.Window#configureShell
	 *      (org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("IssueFilterDialog.0")); //$NON-NLS-1$
	}

	/*
	 * @see org.eclipse.jface.dialog.Dialog#createDialogArea
	 *      (org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		// The base composite is reused, and each area below adds its own child composite with its
		// own grid.
		Composite composite = (Composite) super.createDialogArea(parent);

		// An exception in any area stops the remaining areas and the loading of saved values. It
		// is logged and reported, and the dialog still opens with whatever was built.
		try {
			createIssueIdArea(composite); // ID
			createStatusArea(composite); // ステータス
			createOptionArea(composite); // 秘密、保留、期限切れ
			createContainsArea(composite); // タイトル、説明
			createDateArea(composite); // 日時
			createCheckListArea(composite); // 担当者、優先度
			createSeparatorLine(composite); // 区切り線

			// Saved values are applied only after every area has been built, and after
			// setAllChecked so the unchecked names are not checked again.
			if (oldConfig != null) {
				loadFilterSettings();
			}
		} catch (Exception e) {
			String msg = Messages.getString("IssueFilterDialog.1"); //$NON-NLS-1$
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}

		return composite;
	}

	/**
	 * <p>
	 * IDのWidgetを作成する
	 * </p>
	 * 
	 * @param parent
	 *            コントロールの親Widgetクラス
	 */
	private void createIssueIdArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Two columns hold the label and the ID text field side by side.
		gridLayout.numColumns = 2;
		thisArea.setLayout(gridLayout);

		Label label = new Label(thisArea, SWT.NULL);
		label.setText(Messages.getString("IssueFilterDialog.2")); //$NON-NLS-1$
		// The ID filter is a single-line text with a 120-pixel width hint.
		issueIdTxt = new Text(thisArea, SWT.SINGLE | SWT.BORDER);
		GridData gridData = new GridData();
		gridData.widthHint = 120;
		issueIdTxt.setLayoutData(gridData);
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
		// label, from text, calendar link, label, to text, calendar link and format hint
		gridLayout.numColumns = 7;
		thisArea.setLayout(gridLayout);
		Label label = new Label(thisArea, SWT.NULL);
		label.setText(Messages.getString("IssueFilterDialog.3")); //$NON-NLS-1$
		// Date yyyy/MM/dd
		frmDateTxt = new Text(thisArea, SWT.BORDER);
		GridData gridData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		gridData.widthHint = 80;
		frmDateTxt.setLayoutData(gridData);
		// Both calendar links use the widget background colour, so the image blends into the
		// dialog.
		ImageHyperlink calFrom = new ImageHyperlink(thisArea, SWT.NULL);
		calFrom.setImage(BtsPlugin.getInstance().getImage("calendar.gif")); //$NON-NLS-1$
		calFrom.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		calFrom.setToolTipText(Messages.getString("IssueFilterDialog.4")); //$NON-NLS-1$
		calFrom.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				// The calendar link runs an OpenCalendarDlgAction bound to frmDateTxt, and the
				// to-link below does the same for toDateTxt.
				OpenCalendarDlgAction action = new OpenCalendarDlgAction(frmDateTxt);
				action.run();
			}
		});

		label = new Label(thisArea, SWT.NULL);
		label.setText(Messages.getString("IssueFilterDialog.5")); //$NON-NLS-1$
		toDateTxt = new Text(thisArea, SWT.BORDER);
		// toDateTxt reuses the GridData made for frmDateTxt, so both date fields share the
		// 80-pixel width hint and vertical centring.
		toDateTxt.setLayoutData(gridData);

		ImageHyperlink calTo = new ImageHyperlink(thisArea, SWT.NULL);
		calTo.setImage(BtsPlugin.getInstance().getImage("calendar.gif")); //$NON-NLS-1$
		calTo.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		calTo.setToolTipText(Messages.getString("IssueFilterDialog.6")); //$NON-NLS-1$
		calTo.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				OpenCalendarDlgAction action = new OpenCalendarDlgAction(toDateTxt);
				action.run();
			}
		});
		label = new Label(thisArea, SWT.NULL);
		// A fixed, untranslated hint of the date format the fields take.
		label.setText("(YYYY/MM/DD)"); //$NON-NLS-1$
	}

	/**
	 * <p>
	 * タイトル、説明に関するWidgetを作成する
	 * </p>
	 * 
	 * @param parent
	 *            コントロールの親Widgetクラス
	 * @throws Exception
	 */
	private void createContainsArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Three columns per row hold the label, the contains combo and the search text, and the
		// text fields stretch with the dialog.
		gridLayout.numColumns = 3;
		thisArea.setLayout(gridLayout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// タイトル: the "contains" entry is the text IssueListViewFilter compares with.
		Label label = new Label(thisArea, SWT.NULL);
		label.setText(Messages.getString("IssueFilterDialog.7")); //$NON-NLS-1$
		titleCmb = createContainsCombo(thisArea, Messages.getString("IssueListViewFilter.0"), //$NON-NLS-1$
				Messages.getString("IssueFilterDialog.8")); //$NON-NLS-1$
		titleTxt = new Text(thisArea, SWT.SINGLE | SWT.BORDER);
		titleTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// 説明
		label = new Label(thisArea, SWT.NULL);
		label.setText(Messages.getString("IssueFilterDialog.9")); //$NON-NLS-1$
		// As for the title, the contains entry uses IssueListViewFilter's message key, so its text
		// matches what the filter compares with.
		descCmb = createContainsCombo(thisArea, Messages.getString("IssueListViewFilter.1"), //$NON-NLS-1$
				Messages.getString("IssueFilterDialog.10")); //$NON-NLS-1$
		descTxt = new Text(thisArea, SWT.SINGLE | SWT.BORDER);
		descTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * 「含む」「含まない」を選ぶコンボを作成する。初期値は「含む」。
	 */
	private Combo createContainsCombo(Composite parent, String contains, String notContains) {
		// The combo is read-only, so the user can only pick one of the two entries.
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.add(contains);
		combo.add(notContains);
		combo.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Esc, Enter キーによるトラバースを抑制する
				if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
					// Setting doit to false keeps Esc or Enter on the combo from cancelling or
					// accepting the whole dialog.
					e.doit = false;
				}
			}
		});
		// Index 0 is the contains entry, so a new filter starts as contains.
		combo.select(0);
		return combo;
	}

	/**
	 * ステータスに関するWidgetを作成する。初期値は全て表示(チェック)。
	 * 
	 * @param parent
	 *            コントロールの親Widgetクラス
	 * @throws Exception
	 */
	private void createStatusArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Six columns fit the label and the five status check boxes on one row.
		gridLayout.numColumns = 6;
		thisArea.setLayout(gridLayout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label = new Label(thisArea, SWT.NULL);
		label.setText(Messages.getString("IssueFilterDialog.11")); //$NON-NLS-1$
		// Check box labels come from each IssueStatus description, in the order opened, assigned,
		// resolved, verified and closed.
		stOpenChk = createCheck(thisArea, IssueStatus.OPENED.getDescription());
		stAssignedChk = createCheck(thisArea, IssueStatus.ASSIGNED.getDescription());
		stResolvedChk = createCheck(thisArea, IssueStatus.RESOLVED.getDescription());
		stVerifiedChk = createCheck(thisArea, IssueStatus.VERIFIED.getDescription());
		stClosedChk = createCheck(thisArea, IssueStatus.CLOSED.getDescription());
	}

	/**
	 * 秘密、保留、期限切れのWidgetを作成する。初期値は全て表示(チェック)。
	 * 
	 * @param parent
	 *            コントロールの親Widgetクラス
	 * @throws Exception
	 */
	private void createOptionArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Four columns hold the label and the three option check boxes.
		gridLayout.numColumns = 4;
		thisArea.setLayout(gridLayout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label = new Label(thisArea, SWT.NULL);
		label.setText(Messages.getString("IssueFilterDialog.12")); //$NON-NLS-1$
		secretChk = createCheck(thisArea, Messages.getString("IssueFilterDialog.13")); //$NON-NLS-1$
		reserveChk = createCheck(thisArea, Messages.getString("IssueFilterDialog.14")); //$NON-NLS-1$
		deadLineChk = createCheck(thisArea, Messages.getString("IssueFilterDialog.15")); //$NON-NLS-1$
	}

	private Button createCheck(Composite parent, String text) {
		Button check = new Button(parent, SWT.CHECK);
		check.setText(text);
		// Every check box starts selected, meaning nothing is hidden until the user clears it or a
		// saved filter is loaded.
		check.setSelection(true);
		return check;
	}

	/**
	 * <p>
	 * 担当者、優先度のチェックリストを作成する
	 * </p>
	 * 
	 * @param parent
	 *            コントロールの親WIdgetクラス
	 * @throws Exception
	 */
	private void createCheckListArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		// Equal columns give the assignee and priority lists the same width.
		gridLayout.makeColumnsEqualWidth = true;
		thisArea.setLayout(gridLayout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label = new Label(thisArea, SWT.NULL);
		label.setText(Messages.getString("IssueFilterDialog.16")); //$NON-NLS-1$
		label = new Label(thisArea, SWT.NULL);
		label.setText(Messages.getString("IssueFilterDialog.18")); //$NON-NLS-1$

		// With two columns, the two labels form one row and these two lists the next, each list
		// under its own label.
		assignedViewer = createCheckList(thisArea, Messages.getString("IssueFilterDialog.17")); //$NON-NLS-1$
		priorityViewer = createCheckList(thisArea, Messages.getString("IssueFilterDialog.19")); //$NON-NLS-1$

		CurrentProject project = CurrentProject.getInsance();
		// Without an open project the lists stay empty.
		if (project.isOpen()) {
			ModifyIssueFacade facade = new ModifyIssueFacade();
			// The inputs must be String arrays, since getUncheckedNames casts the viewer input to
			// String[].
			assignedViewer.setInput(facade.getAssigned());
			priorityViewer.setInput(facade.getPriority());
		}
		// Every name starts checked; loadFilterSettings then unchecks the saved ones.
		assignedViewer.setAllChecked(true);
		priorityViewer.setAllChecked(true);
	}

	private CheckboxTableViewer createCheckList(Composite parent, String columnText) {
		Table table = new Table(parent, SWT.CHECK | SWT.FULL_SELECTION | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		// A single weighted column fills the table width.
		tableLayout.addColumnData(new ColumnWeightData(170, true));

		// Column index 0 matches the only case CheckListLabelProvider answers with text.
		TableColumn tc = new TableColumn(table, SWT.NONE, 0);
		tc.setText(columnText);
		// Wrapping the table gives checked-state access by element, which save and
		// loadFilterSettings use.
		CheckboxTableViewer viewer = new CheckboxTableViewer(table);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		// A height of 60 shows only a few rows, and V_SCROLL covers longer lists.
		gridData.heightHint = 60;
		gridData.widthHint = 170;
		viewer.getControl().setLayoutData(gridData);

		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new CheckListLabelProvider());
		return viewer;
	}

	private static class CheckListLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			switch (columnIndex) {
			case 0:
				// Names are shown with toString, which for the String inputs is the name itself.
				return element.toString();
			default:
				return ""; //$NON-NLS-1$
			}
		}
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
		// Dates are trimmed before the blank test, so fields holding only spaces count as blank.
		String frmDateString = frmDateTxt.getText().trim();
		String toDateString = toDateTxt.getText().trim();
		// && binds tighter than ||, so the dialog closes when both dates are blank or when
		// dateTextError returns true for the pair. Otherwise the dialog stays open with the
		// entered values.
		if ("".equals(frmDateString) && "".equals(toDateString) || BTSUtility.dateTextError(frmDateString, toDateString)) { //$NON-NLS-1$ //$NON-NLS-2$
			// Saving comes before super.okPressed() because that call disposes the widgets.
			save();

			super.okPressed();
			// A new IssueListViewFilter is applied to the view after the settings are saved and
			// the dialog has closed.
			IssueListViewFilter filter = new IssueListViewFilter(view);
			filter.addIssueFilters();
		}
		// 日付が不正の場合は終了しない。
	}

	/**
	 * <p>
	 * 画面の設定値を保存する
	 * </p>
	 */
	private void save() {
		IssueFilter newConfig = new IssueFilter();

		// Text values are stored trimmed, so spaces around an ID, date or search word are dropped.
		newConfig.setIssueID(issueIdTxt.getText().trim());
		newConfig.setFrmDate(frmDateTxt.getText().trim());
		newConfig.setToDate(toDateTxt.getText().trim());

		// The combo text is saved as shown, so loadFilterSettings can restore it with setText.
		newConfig.setTitleCmb(titleCmb.getText());
		newConfig.setTitle(titleTxt.getText().trim());
		newConfig.setDescCmb(descCmb.getText());
		newConfig.setDesc(descTxt.getText().trim());

		// 担当者、優先度は表示しないもの(チェックを外したもの)を"|"区切りで保存する
		newConfig.setAssignedChk(getUncheckedNames(assignedViewer));
		newConfig.setPriorityChk(getUncheckedNames(priorityViewer));

		// ステータス
		newConfig.setStOpenChk(stOpenChk.getSelection());
		newConfig.setStAssignedChk(stAssignedChk.getSelection());
		newConfig.setStResolvedChk(stResolvedChk.getSelection());
		newConfig.setStVerifiedChk(stVerifiedChk.getSelection());
		newConfig.setStClosedChk(stClosedChk.getSelection());

		newConfig.setSecretChk(secretChk.getSelection());
		newConfig.setReserveChk(reserveChk.getSelection());
		newConfig.setDeadLineChk(deadLineChk.getSelection());

		// oldConfig decides between storing a first filter and modifying the one read at
		// construction.
		if (oldConfig == null) {
			IssueFilterManager.save(newConfig);
		} else {
			IssueFilterManager.modify(oldConfig, newConfig);
		}
	}

	/**
	 * チェックされていない項目を"|"区切りで返す。例: {a,b,c}でbとcが未チェックなら"b|c"。
	 */
	private String getUncheckedNames(CheckboxTableViewer viewer) {
		StringBuffer names = new StringBuffer();
		// With no open project the input is null, and the result is an empty string.
		String[] items = (String[]) viewer.getInput();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				// Only unchecked names are kept, so a name that was not in the list when saved
				// starts checked next time. With every name checked, the result is an empty
				// string.
				if (!viewer.getChecked(items[i])) {
					// The separator is added before every name except the first, so there is no
					// leading or trailing "|".
					if (names.length() != 0) {
						names.append("|"); //$NON-NLS-1$
					}
					names.append(items[i]);
				}
			}
		}
		return names.toString();
	}

	/**
	 * <p>
	 * フィルター設定値を読み込む
	 * </p>
	 */
	private void loadFilterSettings() {
		// Runs only after all areas exist and the lists have been checked. Each getter result must
		// be non-null, since it is passed straight to setText or split.
		issueIdTxt.setText(oldConfig.getIssueID());
		frmDateTxt.setText(oldConfig.getFrmDate());
		toDateTxt.setText(oldConfig.getToDate());

		titleCmb.setText(oldConfig.getTitleCmb());
		titleTxt.setText(oldConfig.getTitle());
		descCmb.setText(oldConfig.getDescCmb());
		descTxt.setText(oldConfig.getDesc());

		// The stored string is split on a literal "|", escaped for the regular expression. "b|c"
		// unchecks b and c, and a name no longer in the list is simply not found.
		String[] uncheckedNames = oldConfig.getAssignedChk().split("\\|"); //$NON-NLS-1$
		for (int i = 0; i < uncheckedNames.length; i++) {
			assignedViewer.setChecked(uncheckedNames[i], false);
		}
		// The priority list is unchecked the same way from its own stored string.
		uncheckedNames = oldConfig.getPriorityChk().split("\\|"); //$NON-NLS-1$
		for (int i = 0; i < uncheckedNames.length; i++) {
			priorityViewer.setChecked(uncheckedNames[i], false);
		}

		// Status and option boxes take the stored booleans, overriding the all-checked defaults.
		stOpenChk.setSelection(oldConfig.isStOpenChk());
		stAssignedChk.setSelection(oldConfig.isStAssignedChk());
		stResolvedChk.setSelection(oldConfig.isStResolvedChk());
		stVerifiedChk.setSelection(oldConfig.isStVerifiedChk());
		stClosedChk.setSelection(oldConfig.isStClosedChk());

		secretChk.setSelection(oldConfig.isSecretChk());
		reserveChk.setSelection(oldConfig.isReserveChk());
		deadLineChk.setSelection(oldConfig.isDeadLineChk());
	}
}
