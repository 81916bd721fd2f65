/*
 * Builds an export dialog where the user picks an output format, one of four report targets,
 * optional creation-date bounds, issue categories, two exclusion checkboxes, and header and footer
 * text, then writes the result to a file. createDialogArea builds the widget groups from top to
 * bottom and stores the controls in fields that okPressed and addCondition read later. OK stays
 * disabled until one of the four target radios is selected. Pressing it checks the date fields and
 * filters the type "R" issues from ModifyIssueFacade through addCondition. It then asks for a save
 * path and hands the dialog, the filtered list and the path to IssueClassifiedExport before the
 * dialog closes.
 */
package jp.pritelix.bts.ui.navigator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.pritelix.bts.dao.BtsDBException;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.action.OpenCalendarDlgAction;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * The logger used in createDialogArea comes from the Logging interface, because neither Dialog nor
 * Window declares one. Each widget field stays null until createDialogArea has run.
 */
public class IssueClassifiedExportDialog extends Dialog implements Logging {

	// 選択の整理 
	Button issueListRdi;

	Button cntAssignedRdi;

	Button cntStatusRdi;

	Button totalBugRdi;

	// 単位
	Button unitDayRdi;

	Button unitWeekRdi;

	Button unitMonthRdi;

	// 出力形式
	Button fileHTMRdi;

    private Button filePDFRdi;

    Button fileXMLRdi;

    private Button fileCSVRdi;

	// 日付入力
	Text frmDateTxt;

	Text toDateTxt;

	// テーブルビューア
    private CheckboxTableViewer categoryViewer = null;
    
    // チェックボックス Secret Bug 
    private Button secretChk = null;
    
    // チェックボックス Bug保留
    private Button reserveChk = null;

    // 不具合種別
    private String[] category ;

    // ヘッダ・フッタ
    Text headerTxt;
    Text footerTxt;

	public IssueClassifiedExportDialog(Shell parentShell) {
		super(parentShell);
	}

	public IssueClassifiedExportDialog(IShellProvider parentShell) {
		super(parentShell);
	}

	/*
	 * (non-Javadoc) Method declared on Window.
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("IssueClassifiedExportDialog.0")); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected Control createDialogArea(Composite parent) {
		// The area builders below add their children to this composite in call order, so the order
		// of the calls fixes the vertical order of the sections.
		Composite composite = (Composite) super.createDialogArea(parent);
		// Any exception from a builder is logged as fatal and reported through the plugin's error
		// handler. The composite is still returned, so controls from the failed section and every
		// later section are never created.
		try {
			// 出力形式エリア生成
			createFileFormatArea(composite);
			
			// 選択の整理エリア生成
			createOutputChooseArea(composite);
			
			// 出力条件エリア生成
			createOutputConditionArea(composite);
			
			// ヘッダ・フッタ
			createHeaderArea(composite);
			
			// 区切り線
			createSeparatorLine(composite);
		} catch (Exception e) {
			String msg = Messages.getString("IssueClassifiedExportDialog.29");
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}
	
		return composite;
	}
	
	/*
	 * 出力形式エリア
	 *
	 */
	private void createFileFormatArea(Composite parent) throws Exception {
		// 大項目エリア
		Composite thisArea = new Composite(parent, SWT.NONE);
		thisArea.setLayout(new GridLayout());
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// 出力ファイル分類
		Group group = new Group(thisArea, SWT.NONE);
		group.setText(Messages.getString("IssueClassifiedExportDialog.1")); //$NON-NLS-1$

		// Group
		GridLayout layout = new GridLayout();
		// Four columns put the four format radios on a single row.
		layout.numColumns = 4;
		group.setLayout(layout);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// 第１出力手法
		fileHTMRdi = new Button(group, SWT.RADIO);
		fileHTMRdi.setText("HTML");
		// 第２出力手法
		fileXMLRdi = new Button(group, SWT.RADIO);
		fileXMLRdi.setText("XML");
		// 第３出力手法
		filePDFRdi = new Button(group, SWT.RADIO);
		filePDFRdi.setText("PDF");
		// PDF and CSV are created disabled. okPressed only tests the HTML radio, so every other
		// state, including no format selected, ends in the XML branch.
		filePDFRdi.setEnabled(false);
		// 第４出力手法
		fileCSVRdi = new Button(group, SWT.RADIO);
		fileCSVRdi.setText("CSV");
		fileCSVRdi.setEnabled(false);
	}

	private void createOutputChooseArea(Composite parent) throws Exception {
		// 大項目エリア
		Composite thisArea = new Composite(parent, SWT.NONE);
		thisArea.setLayout(new GridLayout());
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// 出力ファイル分類
		Group group = new Group(thisArea, SWT.NONE);
		group.setText(Messages.getString("IssueClassifiedExportDialog.2")); //$NON-NLS-1$

		// Group
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// 處理対象
		// 第１の処理対象(不具合一覧)
		issueListRdi = new Button(group, SWT.RADIO);
		issueListRdi.setText(Messages.getString("IssueClassifiedExportDialog.3")); //$NON-NLS-1$
		// OK is enabled exactly when at least one of the four target radios is selected.
		// getButton(Window.OK) is available here because these listeners only fire on user clicks,
		// after createButtonsForButtonBar has run.
		issueListRdi.addSelectionListener(new SelectionAdapter() {
		    public void widgetSelected(SelectionEvent e) {
		    	if(!issueListRdi.getSelection()
		    		&& !cntAssignedRdi.getSelection()
		    		&& !cntStatusRdi.getSelection()
		    		&& !totalBugRdi.getSelection()){
		    		getButton(Window.OK).setEnabled(false);
		    	} else {
		    		getButton(Window.OK).setEnabled(true);
		    	}
		    }
	    });	
		
		// 第２の処理対象（担当者別件数）
		cntAssignedRdi = new Button(group, SWT.RADIO);
		cntAssignedRdi.setText(Messages.getString("IssueClassifiedExportDialog.4")); //$NON-NLS-1$
		// Applies the same OK-enabling rule as the issue-list radio.
		cntAssignedRdi.addSelectionListener(new SelectionAdapter() {
		    public void widgetSelected(SelectionEvent e) {
		    	if(!issueListRdi.getSelection()
		    		&& !cntAssignedRdi.getSelection()
		    		&& !cntStatusRdi.getSelection()
		    		&& !totalBugRdi.getSelection()){
		    		getButton(Window.OK).setEnabled(false);
		    	} else {
		    		getButton(Window.OK).setEnabled(true);
		    	}
		    }
	    });	
		
		// 第３の処理対象（状況別件数）
		cntStatusRdi = new Button(group, SWT.RADIO);
		cntStatusRdi.setText(Messages.getString("IssueClassifiedExportDialog.5")); //$NON-NLS-1$
		// Applies the same OK-enabling rule as the issue-list radio.
		cntStatusRdi.addSelectionListener(new SelectionAdapter() {
		    public void widgetSelected(SelectionEvent e) {
		    	if(!issueListRdi.getSelection()
		    		&& !cntAssignedRdi.getSelection()
		    		&& !cntStatusRdi.getSelection()
		    		&& !totalBugRdi.getSelection()){
		    		getButton(Window.OK).setEnabled(false);
		    	} else {
		    		getButton(Window.OK).setEnabled(true);
		    	}
		    }
	    });	
		
		// 第４の処理対象（日時別不具合累計）
		totalBugRdi = new Button(group, SWT.RADIO);
		totalBugRdi.setText(Messages.getString("IssueClassifiedExportDialog.6")); //$NON-NLS-1$
		// SWT sends a selection event to the radio that loses its selection as well as to the one
		// that gains it. Choosing another target therefore reaches this listener and disables the
		// three unit radios again.
		totalBugRdi.addSelectionListener(new SelectionAdapter() {
		    public void widgetSelected(SelectionEvent e) {
			    	if(!issueListRdi.getSelection()
				    	&& !cntAssignedRdi.getSelection()
				    	&& !cntStatusRdi.getSelection()
				    	&& !totalBugRdi.getSelection()){
				    	getButton(Window.OK).setEnabled(false);
				    } else {
				    	getButton(Window.OK).setEnabled(true);
				    }
					if(totalBugRdi.getSelection()) {
						unitDayRdi.setEnabled(true);
						unitWeekRdi.setEnabled(true);
						unitMonthRdi.setEnabled(true);
					} else {
						unitDayRdi.setEnabled(false);
						unitWeekRdi.setEnabled(false);
						unitMonthRdi.setEnabled(false);
					}
		    }
	    });	
		
		// 第４の処理対象に付属する集計の単位
		Composite unit = new Composite(group, SWT.NONE);
		unit.setLayout(new GridLayout());
		unit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// 日ごと
		GridData indent = new GridData(GridData.FILL_BOTH);
		// Indents each unit radio 15 pixels under the per-date total option.
		indent.horizontalIndent = 15;
		
		unitDayRdi = new Button(unit, SWT.RADIO);
		unitDayRdi.setLayoutData(indent);
		unitDayRdi.setText(Messages.getString("IssueClassifiedExportDialog.7")); //$NON-NLS-1$
		// Day starts selected, so one unit is always chosen. All three units stay disabled until
		// the per-date total radio is selected.
		unitDayRdi.setSelection(true);
		unitDayRdi.setEnabled(false);
		
		// 週ごと
		unitWeekRdi = new Button(unit, SWT.RADIO);
		unitWeekRdi.setLayoutData(indent);
		unitWeekRdi.setText(Messages.getString("IssueClassifiedExportDialog.8")); //$NON-NLS-1$
		unitWeekRdi.setEnabled(false);
		
		// 月ごと
		unitMonthRdi = new Button(unit, SWT.RADIO);
		unitMonthRdi.setLayoutData(indent);
		unitMonthRdi.setText(Messages.getString("IssueClassifiedExportDialog.9")); //$NON-NLS-1$
		unitMonthRdi.setEnabled(false);
	}

	private void createOutputConditionArea(Composite parent) throws Exception {
		// 大項目エリア
		Composite thisArea = new Composite(parent, SWT.NONE);
		thisArea.setLayout(new GridLayout());
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// 出力条件グループ
		Group group = new Group(thisArea, SWT.NONE);
		group.setText(Messages.getString("IssueClassifiedExportDialog.10")); //$NON-NLS-1$

		// Group作成
		GridLayout layout = new GridLayout();
		// The seven columns are the From label, the From field, the From calendar link, the To
		// label, the To field, the To calendar link and the format hint.
		layout.numColumns = 7;
		layout.verticalSpacing = 10;
		group.setLayout(layout);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label = new Label(group, SWT.NONE);
		label.setText(Messages.getString("IssueClassifiedExportDialog.11")); //$NON-NLS-1$
		frmDateTxt = new Text(group, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		// An 80-pixel width hint keeps the date field narrow, and the To field reuses a copy of
		// this data.
		gridData.widthHint = 80;
		frmDateTxt.setLayoutData(gridData);
		
		// 日付入力のカレンダーボタン生成
		ImageHyperlink calFrom = new ImageHyperlink(group, SWT.NONE);
		calFrom.setImage(BtsPlugin.getInstance().getImage("calendar.gif"));
		calFrom.setBackground(Display.getDefault().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND));
		calFrom.setToolTipText(Messages.getString("IssueClassifiedExportDialog.12"));
		// Runs OpenCalendarDlgAction with the From text field as its target.
		calFrom.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				OpenCalendarDlgAction action = new OpenCalendarDlgAction(frmDateTxt);
				action.run();
			}
		});
		
		label = new Label(group, SWT.NONE);
		label.setText(Messages.getString("IssueClassifiedExportDialog.13"));
		toDateTxt = new Text(group, SWT.BORDER);
		// To gets a copy of From's GridData, so they get the same width hint and fill.
		toDateTxt.setLayoutData(GridDataFactory.copyData(gridData));
		
		// 日付入力のカレンダーボタン生成
		ImageHyperlink calTo = new ImageHyperlink(group, SWT.NONE);
		calTo.setImage(BtsPlugin.getInstance().getImage("calendar.gif"));
		calTo.setBackground(Display.getDefault().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND));
		calTo.setToolTipText(Messages.getString("IssueClassifiedExportDialog.14"));
		calTo.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				// Runs OpenCalendarDlgAction with the To text field as its target.
				OpenCalendarDlgAction action = new OpenCalendarDlgAction(toDateTxt);
				action.run();
			}
		});
	
		// This hint label fills the seventh column, so the table below starts on a new row.
		new Label(group, SWT.NONE).setText("(YYYY/MM/DD)");
		
		// タイプ表示部分
		Table table = new Table(group, SWT.MULTI | SWT.BORDER
				| SWT.FULL_SELECTION | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);

		// There is only one column, so its weight of 350 makes it take the whole table width.
		tableLayout.addColumnData(new ColumnWeightData(350, true));
		TableColumn tc = new TableColumn(table, SWT.NONE, 0);
		tc.setText(Messages.getString("IssueClassifiedExportDialog.15")); //$NON-NLS-1$

		GridData tableGridData = new GridData(GridData.FILL_HORIZONTAL);
		tableGridData.heightHint = 45;
		tableGridData.widthHint = 180;
		// Spanning all seven columns gives the category table a full row of its own.
		tableGridData.horizontalSpan = 7;
		categoryViewer = new CheckboxTableViewer(table);
		categoryViewer.getControl().setLayoutData(tableGridData);
		categoryViewer.setContentProvider(getCategoryTableContentProvider());
		categoryViewer.setLabelProvider(getCategoryTableLabelProvider());

		// Categories load only when the current project is open. Otherwise category stays null and
		// the viewer gets no input.
		CurrentProject project = CurrentProject.getInsance();
		if (project.isOpen()) {
			ModifyIssueFacade issueModifyFacade = new ModifyIssueFacade();
			category = issueModifyFacade.getCategoryTypeR();
			categoryViewer.setInput(category);
		}
		// Every category starts checked. addCondition drops issues whose category the user has
		// unchecked.
		categoryViewer.setAllChecked(true);
		
		secretChk = new Button(group, SWT.CHECK);
		secretChk.setText(Messages.getString("IssueClassifiedExportDialog.16")); //$NON-NLS-1$
		secretChk.setSelection(false);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// A span of seven gives each of the two checkboxes its own full row.
		data.horizontalSpan = 7;
		secretChk.setLayoutData(data);
		
		reserveChk = new Button(group, SWT.CHECK);
		reserveChk.setText(Messages.getString("IssueClassifiedExportDialog.17")); //$NON-NLS-1$
		reserveChk.setSelection(false);
		reserveChk.setLayoutData(data);

	}
	
	/**
	 * getElements ignores the viewer input and returns the category field, which holds the strings
	 * from getCategoryTypeR.
	 */
	private IStructuredContentProvider getCategoryTableContentProvider() {
		return new IStructuredContentProvider() {
			public Object[] getElements(Object inputElement) {
				return category;
			}
			public void dispose() {
			}
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		};
	}

	/**
	 * 不具合種別テーブル用のラベルプロバイダを返します。
	 * 
	 */
	private ILabelProvider getCategoryTableLabelProvider() {
		return new CategoryTableLabelProvider(this);
	}

	/**
	 * Column 0 shows the element's toString(), any other column shows an empty string, and no
	 * column has an image.
	 */
	private static class CategoryTableLabelProvider extends LabelProvider implements ITableLabelProvider {

		final IssueClassifiedExportDialog dialog;
		
		private CategoryTableLabelProvider(IssueClassifiedExportDialog dialog) {
			this.dialog = dialog;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return element.toString();
			} else {
				return "";
			}
		}
	}	
	
	private void createHeaderArea(Composite parent) throws Exception {
		// 大項目エリア
		Composite thisArea = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Each row holds a label followed by its text field.
		layout.numColumns = 2;
		thisArea.setLayout(layout);
		thisArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	
		GridData gridData = new GridData(GridData.FILL);
		gridData.widthHint = 220;
		
		Label label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("IssueClassifiedExportDialog.18")); //$NON-NLS-1$
		
		headerTxt = new Text(thisArea, SWT.BORDER);
		headerTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// This second setLayoutData replaces the FILL_HORIZONTAL data set just above, so the field
		// gets the 220-pixel width hint. The footer gets a copy of this GridData.
		headerTxt.setLayoutData(gridData);

		label = new Label(thisArea, SWT.NONE);
		label.setText(Messages.getString("IssueClassifiedExportDialog.19")); //$NON-NLS-1$
		
		footerTxt = new Text(thisArea, SWT.BORDER);
		footerTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		footerTxt.setLayoutData(GridDataFactory.copyData(gridData));
	}
	
	private void createSeparatorLine(Composite parent) {
		// Draws a horizontal rule under the sections, just above the button bar.
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		separator.setLayoutData(gd);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse
	 * .swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button. It is disabled at first because no target radio is selected
		// when the dialog opens.
		createButton(parent, Window.OK, Messages.getString("IssueClassifiedExportDialog.20"), true); //$NON-NLS-1$
		// 起動直後は不許可
		getButton(Window.OK).setEnabled(false);
		createButton(parent, Window.CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * The export runs only when both trimmed date fields are empty, or when
	 * BTSUtility.dateTextError(from, to) returns true. Because && binds tighter than ||, the two
	 * empty checks form one operand. In every other case the method returns with the dialog still
	 * open.
	 */
	protected void okPressed() {
		
		List issueList = null;
		
		// 取得した開始日
		String frmDateString = frmDateTxt.getText().trim();
		// 取得した終了日
		String toDateString = toDateTxt.getText().trim();
		
		// 入力なし、または正常に入力された場合
		if( "".equals(frmDateString) && "".equals(toDateString)
				|| BTSUtility.dateTextError(frmDateString, toDateString)){
			// 入力された条件で絞り込んだリストを取得
			issueList = addCondition();
			
			// リスト取得に失敗した
			if(issueList == null){
				// A null list means addCondition caught a BtsDBException. The error is shown and
				// the dialog stays open.
				MessageDialog.openError(getShell(), Messages.getString("IssueClassifiedExportDialog.21"),
						Messages.getString("IssueClassifiedExportDialog.22"));
				return;
			}
			// 該当リストがない（エクスポートデータが存在しない）
			if(issueList.size() == 0){
				// Filtering removed every issue, so nothing is exported and the dialog stays open.
				MessageDialog.openError(getShell(), Messages.getString("IssueClassifiedExportDialog.23"),
						Messages.getString("IssueClassifiedExportDialog.24"));
				return;
			}
			
			// ファイル出力の処理
			FileDialog fileDialog = new FileDialog(this.getShell(), SWT.SAVE);
			String extension ;
			// The HTML radio gives .html filters. Anything else gives .xml, with "*.*" offered as
			// a second filter either way.
			if(fileHTMRdi.getSelection()){
				// 選択フィルタのセット
				extension = ".html" ;
				String[] extensions = { "*.html", "*.*" };
				fileDialog.setFilterExtensions(extensions);
				
				// 選択フィルタの説明
				String[] filterNames = {
						Messages.getString("IssueClassifiedExportDialog.25"),
						Messages.getString("IssueClassifiedExportDialog.26") };
				fileDialog.setFilterNames(filterNames);
			} else {
				// 選択フィルタのセット
				extension = ".xml" ;
				String[] extensions = { "*.xml", "*.*" };
				fileDialog.setFilterExtensions(extensions);
				
				// 選択フィルタの説明
				String[] filterNames = {
					Messages.getString("IssueClassifiedExportDialog.27"),
					Messages.getString("IssueClassifiedExportDialog.28") };
				fileDialog.setFilterNames(filterNames);
			}
			
			// The suggested file name follows the chosen target, and the final else covers the
			// per-date total radio. For example, the status-count target with XML gives
			// "status.xml".
			if(issueListRdi.getSelection()){
				fileDialog.setFileName(new StringBuffer("issue").append(extension).toString());
			} else if(cntAssignedRdi.getSelection()){
				fileDialog.setFileName(new StringBuffer("assign").append(extension).toString());
			} else if(cntStatusRdi.getSelection()){
				fileDialog.setFileName(new StringBuffer("status").append(extension).toString());
			} else {
				fileDialog.setFileName(new StringBuffer("bug").append(extension).toString());
			}
			
			// 保存先を選択
			String fileName = fileDialog.open();
			// 保存先ディレクトリを取得
			String filterPath = fileDialog.getFilterPath();
			
			// open() returns null when the user cancels the save dialog. The method then returns
			// and leaves the export dialog open.
			if(fileName == null){
				return ;
			} 
	
			// The export gets this dialog, so it can read the remaining choices such as unit and
			// header, along with the filtered list, the full path and the chosen directory.
			IssueClassifiedExport issueExport = new IssueClassifiedExport(this, issueList, fileName, filterPath);
			// super.okPressed sets the OK return code and closes the dialog only after exportRun
			// returns normally.
			issueExport.exportRun();
			
			// 正常時はダイアログを閉じる
			super.okPressed();
			
		}

	}

	/**
	 * 対象の不具合リストを取得する
	 * 
	 * @return 対象リスト
	 */
	private List addCondition() {
		
		List allList = null;
		
		ModifyIssueFacade issueModifyFacade = new ModifyIssueFacade();

		// A database failure returns null, and okPressed reports that as a failed fetch.
		try {
			// 種別：Rのレコードリストを取得
			allList = issueModifyFacade.getByType("R");
		} catch (BtsDBException e) {
			return null;
		}
		
		// Removals go to a copy while the loop walks the original list, so removing an element
		// never shifts the loop index.
		List newList = new ArrayList(allList);
		
		for(int i = 0; i < allList.size(); i++){
			Issue issue = (Issue)allList.get(i);
			
				// 作成日の範囲のチェック（終了日はその日の終わりまで含む）
			if(!"".equals(frmDateTxt.getText().trim())
				&&!"".equals(toDateTxt.getText().trim())){
				// The date text is parsed again for each issue inside the loop.
				Date frmDate = BTSUtility.createDate(frmDateTxt.getText().trim());
				// Adds 86,400,000 ms, which is 24 hours, to the parsed To date, and keeps only
				// issues created strictly before that instant. If the To date parses to midnight,
				// an issue created at 23:59 that day is kept and one created at midnight the next
				// day is removed.
				Date toDate = new Date(BTSUtility.createDate(toDateTxt.getText().trim()).getTime() + 86400000L);
				// The From bound is inclusive: only a create date strictly before it removes the
				// issue.
				if(issue.getCreateDate().before(frmDate)
					||!issue.getCreateDate().before(toDate)){
					newList.remove(issue);
				}
			} else if(!"".equals(frmDateTxt.getText().trim())&&"".equals(toDateTxt.getText().trim())){
				// With only From given, there is no upper limit.
				Date frmDate = BTSUtility.createDate(frmDateTxt.getText().trim());
				if(issue.getCreateDate().before(frmDate)
					){
					newList.remove(issue);
				}
			} else if("".equals(frmDateTxt.getText().trim())&&!"".equals(toDateTxt.getText().trim())){
				// With only To given, the same one-day shift is applied and there is no lower
				// limit.
				Date toDate = new Date(BTSUtility.createDate(toDateTxt.getText().trim()).getTime() + 86400000L);
				if(!issue.getCreateDate().before(toDate)
					){
					newList.remove(issue);
				}
			}
			
			// 不具種別のチェック
			for(int j = 0; j < category.length; j++){
				// An issue is removed when its category equals a category string whose row is
				// unchecked. An issue whose category is not in the table is kept.
				if(!categoryViewer.getChecked(category[j])
					&& category[j].equals(issue.getCategory())){
	
					newList.remove(issue);
				}
			}
			
			// シークレットバグのチェック
			if(secretChk.getSelection()){
				// A checked secret box excludes secret issues, and an unchecked box keeps them.
				if(issue.getSecretBug() == true){
					newList.remove(issue);
				}
			}
			// バグ保留のチェック
			if(reserveChk.getSelection()){
				// A checked reserve box excludes suspended issues, and an unchecked box keeps
				// them.
				if(issue.getSuspend() == true){
					newList.remove(issue);
				}
			}
			
		}
		// The surviving issues keep the order returned by getByType.
		return newList;
	}
}
