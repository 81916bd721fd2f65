/*
 * Shows a chart of issues above a filter form and redraws it on request. The chart is bug.png in
 * the plugin state folder, loaded when the dialog opens and again after each submit. The form
 * takes a creation date range, the categories to keep and two boxes excluding secret or suspended
 * issues. On Submit, submitPressed checks the dates, renewChartIssueList filters a copy of the
 * issues and IssueChartRender creates the chart before the label swaps in a fresh image;
 * createContents builds no standard button bar, so the form's own Submit and Close buttons drive
 * the dialog.
 */
package jp.pritelix.bts.ui.navigator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.facade.ModifyIssueFacade;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.ui.action.OpenCalendarDlgAction;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.IssueChartRender;
import jp.pritelix.bts.util.Logging;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class IssueChartDialog extends Dialog implements Logging {
	/**
	 * The issues the dialog was opened with; filters never change this list, so each submit starts
	 * from all of them.
	 */
	private List chartIssueList;
	private Label chartLabel;
	/**
	 * Plugin state folder ending in a slash; bug.png is read from here at start and after each
	 * submit.
	 */
	private String currentDir = BtsPlugin.getInstance().getStateLocation()
			+ "/";
	Text frmDateTxt;
	Text toDateTxt;
	private CheckboxTableViewer categoryViewer;
	private Button secretChk;
	private Button reserveChk;
	/**
	 * Category names read from the open project; stays null when no project is open.
	 */
	private String[] category;
	/**
	 * White background shared by the dialog area and the form's labels, links and check boxes.
	 */
	Color color = new Color(Display.getCurrent(), 255, 255, 255);

	public IssueChartDialog(Shell parent, List chartIssueList) {
		super(parent);
		this.chartIssueList = chartIssueList;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("IssueChartDialog.0"));

		PlatformUI.getWorkbench().getHelpSystem().setHelp(newShell,
                "jp.pritelix.bts.help.chartContext");
	}

	/**
	 * Builds chart, form and notes in that order, so they stack top to bottom. Any exception, such
	 * as one from loading a missing bug.png, is logged as fatal and reported through the plugin,
	 * and the partly built area is still returned.
	 */
	protected Control createDialogArea(Composite parent) {

		Composite composite = (Composite) super.createDialogArea(parent);

		try {
			composite.setBackground(color);
			createChartArea(composite);
			createConditionArea(composite);
			createNotes(composite);
		} catch (Exception e) {
			String msg = Messages.getString("IssueChartDialog.14");
			logger.fatal(msg, e);
			BtsPlugin.getInstance().error(msg, e);
		}

		return composite;
	}

	/**
	 * bug.png must already exist when the dialog opens; otherwise the Image constructor throws and
	 * the label is left without an image.
	 */
	private void createChartArea(Composite parent) {
	    chartLabel = new Label(parent, SWT.NONE);
	    // The image shown last is released with the label.
	    chartLabel.addDisposeListener(new DisposeListener() {
	    	public void widgetDisposed(DisposeEvent e) {
	    		if (chartLabel.getImage() != null) {
	    			chartLabel.getImage().dispose();
	    		}
	    	}
	    });
	    Image image = new Image(Display.getCurrent(), currentDir + "bug.png");
	    chartLabel.setImage(image);
	}

	/**
	 * The throws clause lets failures, such as one from the project facade, reach the handler in
	 * createDialogArea.
	 */
	private void createConditionArea(Composite parent) throws Exception {
		Composite thisArea = new Composite(parent, SWT.NONE);
		thisArea.setBackground(color);
		thisArea.setLayout(new GridLayout());
		GridData thisAreaGridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		thisAreaGridData.widthHint = 400;
		thisArea.setLayoutData(thisAreaGridData);

		Group group = new Group(thisArea, SWT.NONE);
		group.setText(Messages.getString("IssueChartDialog.1"));
		group.setFont(BtsPlugin.getInstance().getFont(SWT.BOLD));
		group.setBackground(color);
		GridLayout layout = new GridLayout();
		// Eight columns fit the first row: label, from field, calendar link, label, to field,
		// calendar link and the format hint spanning two (6 + 2 = 8).
		layout.numColumns = 8;
		layout.verticalSpacing = 10;
		group.setLayout(layout);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label = new Label(group, SWT.NONE);
		label.setText(Messages.getString("IssueChartDialog.2"));
		label.setBackground(color);

		frmDateTxt = new Text(group, SWT.BORDER);
		GridData dateGridData = new GridData(GridData.FILL_HORIZONTAL);
		dateGridData.widthHint = 80;
		frmDateTxt.setLayoutData(dateGridData);

		ImageHyperlink calFrom = new ImageHyperlink(group, SWT.NULL);
		calFrom
				.setImage(BtsPlugin.getInstance().getImage(
						"calendar.gif"));
		calFrom.setBackground(Display.getDefault().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND));
		calFrom.setToolTipText(Messages.getString("IssueChartDialog.3"));
		calFrom.setBackground(color);
		calFrom.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				OpenCalendarDlgAction action = new OpenCalendarDlgAction(
						frmDateTxt);
				action.run();
			}
		});

		label = new Label(group, SWT.NONE);
		label.setText(Messages.getString("IssueChartDialog.4"));
		label.setBackground(color);

		toDateTxt = new Text(group, SWT.BORDER);
		// A copy of the from-date GridData, so both fields have the 80 pixel width hint.
		toDateTxt.setLayoutData(GridDataFactory.copyData(dateGridData));

		ImageHyperlink calTo = new ImageHyperlink(group, SWT.NULL);
		calTo.setImage(BtsPlugin.getInstance()
				.getImage("calendar.gif"));
		calTo.setBackground(Display.getDefault().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND));
		calTo.setToolTipText(Messages.getString("IssueChartDialog.5"));
		calTo.setBackground(color);
		calTo.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				OpenCalendarDlgAction action = new OpenCalendarDlgAction(
						toDateTxt);
				action.run();
			}
		});

		label = new Label(group, SWT.NONE);
		label.setText("(YYYY/MM/DD)");
		label.setBackground(color);
		GridData labelGridData = new GridData();
		labelGridData.horizontalSpan = 2;
		label.setLayoutData(labelGridData);

		Table table = new Table(group, SWT.CHECK | SWT.BORDER | SWT.MULTI
				| SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableLayout tableLayout = new TableLayout();

		table.setLayout(tableLayout);
		tableLayout.addColumnData(new ColumnWeightData(350, true));
		TableColumn tc = new TableColumn(table, 1, 0);
		tc.setText(Messages.getString("IssueChartDialog.6"));

		GridData tableGridData = new GridData();
		tableGridData.heightHint = 45;
		tableGridData.widthHint = 200;
		tableGridData.horizontalSpan = 8;

		categoryViewer = new CheckboxTableViewer(table);

		categoryViewer.getControl().setLayoutData(tableGridData);
		categoryViewer.setContentProvider(getCategoryTableContentProvider());
		categoryViewer.setLabelProvider(getCategoryTableLabelProvider());

        // Categories load only while a project is open; otherwise the table gets no input and
        // stays empty.
        CurrentProject project = CurrentProject.getInsance();
        if (project.isOpen()) {
			ModifyIssueFacade issueModifyFacade = new ModifyIssueFacade();
			category = issueModifyFacade.getCategoryTypeR();
			categoryViewer.setInput(category);
        }
		// All categories start checked, so by default no issue is dropped for its category.
		categoryViewer.setAllChecked(true);

		secretChk = new Button(group, SWT.CHECK);
		secretChk.setText(Messages.getString("IssueChartDialog.7"));
		secretChk.setBackground(color);
		secretChk.setSelection(false);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 6;
		secretChk.setLayoutData(data);

		reserveChk = new Button(group, SWT.CHECK);
		reserveChk.setText(Messages.getString("IssueChartDialog.8"));
		reserveChk.setBackground(color);
		reserveChk.setSelection(false);
		reserveChk.setLayoutData(data);

		// Submit and Close each span two rows, filling the last two columns beside both check
		// boxes, which span six: 6 + 1 + 1 = 8 in each row.
		Button submitBtn = new Button(group, SWT.FLAT | SWT.PUSH);
		submitBtn.setText(Messages.getString("IssueChartDialog.9"));
		GridData submitGrid = new GridData(GridData.HORIZONTAL_ALIGN_END);
		submitGrid.widthHint = 60;
		submitGrid.heightHint = 30;
		submitGrid.verticalSpan = 2;
		submitBtn.setLayoutData(submitGrid);
		submitBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				submitPressed();
			}
		});

		Button closeBtn = new Button(group, SWT.FLAT | SWT.PUSH);
		closeBtn.setText(Messages.getString("IssueChartDialog.10"));
		GridData closeGrid = new GridData();
		closeGrid.widthHint = 60;
		closeGrid.heightHint = 30;
		closeGrid.verticalSpan = 2;
		closeBtn.setLayoutData(closeGrid);
		closeBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				close();
			}
		});
	}

	private void createNotes(Composite parent) {
		Label notesLabel = new Label(parent, SWT.NONE);
		notesLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		notesLabel.setText(Messages.getString("IssueChartDialog.11"));
		notesLabel.setBackground(color);
		notesLabel.setForeground(new Color(Display.getCurrent(), 0x31, 0x6A, 0xC5));
	}

	/**
	 * Ignores the viewer's input and always returns the category field, so the rows follow that
	 * field, not whatever setInput received.
	 */
	private IStructuredContentProvider getCategoryTableContentProvider() {
		return new IStructuredContentProvider() {
			public Object[] getElements(Object inputElement) {
				return category;
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}

		};
	}

	private ILabelProvider getCategoryTableLabelProvider() {
		return new CategoryTableLabelProvider(this);

	}

	private static class CategoryTableLabelProvider extends LabelProvider
			implements ITableLabelProvider {
		final IssueChartDialog dialog;

		private CategoryTableLabelProvider(IssueChartDialog dialog) {
			this.dialog = dialog;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Only column 0 has text, the element's toString; the table has one column, so the empty
		 * string is just a fallback.
		 */
		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return element.toString();
			}

			return "";
		}
	}

	/**
	 * Replaces the standard contents with a margin-free single-column grid and only the dialog
	 * area. initializeDialogUnits runs before createDialogArea, so dialog-unit conversions there
	 * use the dialog font.
	 */
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		applyDialogFont(composite);

		initializeDialogUnits(composite);

		dialogArea = createDialogArea(composite);

		return composite;
	}

	/**
	 * The test reads (both dates blank) or dateTextError(from, to), since && binds tighter than
	 * ||; for any other input the click does nothing.
	 */
	final void submitPressed() {
		String frmDateString = frmDateTxt.getText().trim();
		String toDateString = toDateTxt.getText().trim();
		if ("".equals(frmDateString) && "".equals(toDateString)
				|| (BTSUtility.dateTextError(frmDateString, toDateString))) {
			// Filtering a copy leaves chartIssueList whole for later submits.
			List renewList = renewChartIssueList(new ArrayList(chartIssueList));
			// When every issue is filtered out, shows an error and keeps the current chart without
			// rendering.
			if (renewList.size() == 0) {
				MessageDialog.openError(getShell(),Messages.getString("IssueChartDialog.12"),
                Messages.getString("IssueChartDialog.13"));
				return;
			}
			IssueChartRender render = new IssueChartRender(renewList);
			render.createChart();
			// bug.png is read again after the render call, so the label shows the file's current
			// contents.
			Image image = new Image(Display.getCurrent(), currentDir + "bug.png");
			Image previous = chartLabel.getImage();
			chartLabel.setImage(image);
			// The previous chart image is released once the new one is shown.
			if (previous != null) {
				previous.dispose();
			}

		}
	}

	/**
	 * Loops over the original list while removing from the copy, so removals never shift the loop
	 * index, and every filter only removes. The trimmed date text picks the case: both dates, only
	 * from, only to, or neither, which skips date filtering.
	 */
	private List renewChartIssueList(List renewList) {
		for (int i = 0; i < chartIssueList.size(); i++) {
			Issue issue = (Issue) chartIssueList.get(i);
			if (!"".equals(frmDateTxt.getText().trim()) 
					&& !"".equals(toDateTxt.getText().trim())) {
				Date frmDate = BTSUtility.createDate(frmDateTxt.getText()
						.trim());
				// Adds one day in milliseconds (86400000) to the to-date, so an issue created
				// during that whole day is kept. An issue created exactly at this instant is not.
				Date toDate = new Date(BTSUtility.createDate(toDateTxt.getText()
						.trim()).getTime()
						+ (1000 * 60 * 60 * 24));
				// Keeps an issue when from <= created < to + one day; one created exactly at the
				// from instant stays, because before is strict.
				if (issue.getCreateDate().before(frmDate)
						|| !issue.getCreateDate().before(toDate)) {
					renewList.remove(issue);
				}
			}
			else if (!"".equals(frmDateTxt.getText().trim())
					&& "".equals(toDateTxt.getText().trim())){
				Date frmDate = BTSUtility.createDate(frmDateTxt.getText()
						.trim());
				// With only a from-date there is no upper bound, and issues at or after it stay.
				if (issue.getCreateDate().before(frmDate)) {
					renewList.remove(issue);
				}
			}
			else if ("".equals(frmDateTxt.getText().trim())
					&& !"".equals(toDateTxt.getText().trim())){
				// With only a to-date there is no lower bound; the same one-day extension keeps
				// issues from the whole to-date.
				Date toDate = new Date(BTSUtility.createDate(toDateTxt.getText()
						.trim()).getTime()
						+ (1000 * 60 * 60 * 24));
				if (!issue.getCreateDate().before(toDate)) {
					renewList.remove(issue);
				}
			}
			// Drops an issue whose category matches an unchecked row; one whose category is in no
			// row is kept.
			for (int j = 0; j < category.length; j++) {
				if (!categoryViewer.getChecked(category[j])
						&& category[j].equals(issue.getCategory())) {
					renewList.remove(issue);
				}
			}
			// A checked box drops issues with that flag; an unchecked one keeps them.
			if (secretChk.getSelection() && issue.getSecretBug()) {
				renewList.remove(issue);
			}
			if (reserveChk.getSelection() && issue.getSuspend()) {
				renewList.remove(issue);
			}
		}
		return renewList;
	}

}
