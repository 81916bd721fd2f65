/*
 * Shows the change-history tab of the issue editor as a table built from labels in a five-column
 * grid: a header row, one row per history entry in alternating background colours, and a one-pixel
 * rule at the end. createPartControl first reads the histories from the issue inside
 * issueDisplayValue, then builds a scrolled form, a section and the table inside the section's
 * client composite. postSave swaps in a new history array, disposes the old table, builds a new
 * one and then reflow lays out the ancestors and resizes the scrolled form. Each row's height
 * comes from the number of lines in its before and after texts.
 */
package jp.pritelix.bts.ui.editor;

import jp.pritelix.bts.data.IssueHistory;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.BTSUtility;
import jp.pritelix.bts.util.Logging;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class HistoryPart extends AbstractIssueEditorPart implements Logging {

    public static final String TAB_TITLE = Messages.getString("HistoryPart.0"); //$NON-NLS-1$

    /**
     * Pixel width of each of the first three columns; the fourth and fifth columns share whatever
     * width remains.
     */
    private static final int COL1_WITH = 100;
    private static final int HEAD_HEIGHT = 18;
    /**
     * Height in pixels of one text line in a data row; computeHeightHint multiplies it by the line
     * count and adds ROW_MARGIN.
     */
    private static final int ROW_HEIGHT = 12;
    private static final int ROW_MARGIN = 4;

    private ScrolledForm form;

    /**
     * The section's client; it holds only the table composite, which postSave disposes and
     * rebuilds.
     */
    private Composite sectionComposit;

    /**
     * The entries the table shows, read in createPartControl and replaced by postSave.
     */
    private IssueHistory[] histories;

    /**
     * 
     * {@inheritDoc}
     */
    public void createPartControl(Composite parent) {

        try {

            // Read before anything is built because createHistoryData reads this field, not the
            // issue.
            histories = issueDisplayValue.getIssue().getIssueHistories();

            Composite body = createBody(parent, Messages.getString("HistoryPart.1")); //$NON-NLS-1$

            // 変更履歴セクション
            createHistorySection(body);

            // true flushes cached sizes so the form measures the freshly built rows.
            form.reflow(true);

        } catch (Exception e) {
            String msg = Messages.getString("HistoryPart.2"); //$NON-NLS-1$
            logger.fatal(msg, e);
            BtsPlugin.getInstance().error(msg, e);
        }
    }

    /**
     * タブのbody部分作成.
     * 
     * @param parent
     * @param title
     * @return
     */
    private Composite createBody(Composite parent, String title) {

        if (toolkit == null) {
            getFormToolkit(parent);
        }

        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;

        form = toolkit.createScrolledForm(parent);
        form.setText(title);
        form.getBody().setLayout(layout);
        form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite body = toolkit.createComposite(form.getBody());
        body.setLayout(layout);
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        return body;
    }

    /**
     * 変更履歴セクション作成.
     *
     */
    private void createHistorySection(Composite parent) throws Exception {

        Section section = createSection(parent, Messages.getString("HistoryPart.3")); //$NON-NLS-1$

        section.setDescription(Messages.getString("HistoryPart.4")); //$NON-NLS-1$
        // Replaces the fill-both layout data createSection gave the section, so it grows only
        // horizontally.
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        section.setLayoutData(gridData);

        sectionComposit = toolkit.createComposite(section);
        sectionComposit.setLayout(new GridLayout());
        sectionComposit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        section.setClient(sectionComposit);

        // Needs sectionComposit to be assigned first, since the table is built into that field.
        createHistoryTableArea();
    }

    private void createHistoryTableArea() {

        Composite historyTable = toolkit.createComposite(sectionComposit);
        toolkit.paintBordersFor(historyTable);

        GridLayout gridLayout = new GridLayout();
        // The grid fills row by row, so every row must add exactly five controls: the header adds
        // five, each data row five, and the closing rule spans all five.
        gridLayout.numColumns = 5;
        gridLayout.marginWidth = 0;

        // Zero spacing lets neighbouring cells' backgrounds join into unbroken row bands.
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 0;

        historyTable.setLayout(gridLayout);

        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        historyTable.setLayoutData(gridData);

        // header部分の作成
        createHistoryHeader(historyTable);

        // data部分の作成
        createHistoryData(historyTable);

        // A one-pixel coloured line across all five columns closes the table.
        CLabel line = new CLabel(historyTable, SWT.HORIZONTAL);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 5;
        gd.heightHint = 1;
        line.setLayoutData(gd);
        line.setBackground(new Color(Display.getCurrent(), new RGB(0x99, 0x99, 0xFF)));
    }

    /**
     * Disposes every child of the section client, which is the old table, then builds a new table
     * from the new array and lays it out again. Nulling the array slot only clears the copy
     * returned by getChildren.
     */
    public void postSave(IssueHistory[] histories) {

        this.histories = histories;

        Control[] children = sectionComposit.getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].dispose();
            children[i] = null;
        }
        createHistoryTableArea();

        reflow();
    }

    /**
     * Makes three passes upward from sectionComposit, each stopping at the first ScrolledForm
     * ancestor: redraw is turned off, then each composite is laid out and the form reflowed, then
     * redraw is turned back on. The form itself is reached only in the middle pass, where it gets
     * reflow instead of layout. If there is no ScrolledForm ancestor, each pass runs up to the top
     * of the parent chain.
     */
    private void reflow() {

        Composite c = sectionComposit;
        while (c != null) {
            c.setRedraw(false);
            c = c.getParent();
            if (c instanceof ScrolledForm) {
                break;
            }
        }
        c = sectionComposit;
        while (c != null) {
            c.layout(true);
            c = c.getParent();
            if (c instanceof ScrolledForm) {
                ((ScrolledForm) c).reflow(true);
                break;
            }
        }
        c = sectionComposit;
        while (c != null) {
            c.setRedraw(true);
            c = c.getParent();
            if (c instanceof ScrolledForm) {
                break;
            }
        }

    }

    /**
     * ヘッダ部生成.
     */
    private void createHistoryHeader(Composite historyTable) {

        final Color headBackground = new Color(Display.getCurrent(), new RGB(0xC3, 0xC3, 0xFF));
        final Color headForeground = new Color(Display.getCurrent(), new RGB(0xFF, 0xFF, 0xFF));

        // The plug-in's shared 10 point bold font, so a rebuild makes no new font.
        Font font = BtsPlugin.getInstance().getFont(SWT.BOLD);

        // ヘッダ１部
        CLabel head1 = new CLabel(historyTable, SWT.CENTER);
        head1.setText(Messages.getString("HistoryPart.5")); //$NON-NLS-1$
        head1.setBackground(headBackground);
        head1.setForeground(headForeground);
        head1.setFont(font);
        // The first three headers are fixed at COL1_WITH; the fourth and fifth, below, fill
        // horizontally.
        GridData headGrid = new GridData();
        headGrid.widthHint = COL1_WITH;
        headGrid.heightHint = HEAD_HEIGHT; // ヘッダ部の高さ
        head1.setLayoutData(headGrid);

        // ヘッダ２部
        CLabel head2 = new CLabel(historyTable, SWT.CENTER);
        head2.setText(Messages.getString("HistoryPart.6")); //$NON-NLS-1$
        head2.setBackground(headBackground);
        head2.setForeground(headForeground);
        head2.setFont(font);
        headGrid = new GridData();
        headGrid.widthHint = COL1_WITH;
        headGrid.heightHint = HEAD_HEIGHT;
        head2.setLayoutData(headGrid);

        // ヘッダ３部
        CLabel head3 = new CLabel(historyTable, SWT.CENTER);
        head3.setText(Messages.getString("HistoryPart.7")); //$NON-NLS-1$
        head3.setBackground(headBackground);
        head3.setForeground(headForeground);
        head3.setFont(font);
        headGrid = new GridData();
        headGrid.widthHint = COL1_WITH;
        headGrid.heightHint = HEAD_HEIGHT;
        head3.setLayoutData(headGrid);

        // ヘッダ４部
        CLabel head4 = new CLabel(historyTable, SWT.CENTER);
        head4.setText(Messages.getString("HistoryPart.8")); //$NON-NLS-1$
        head4.setBackground(headBackground);
        head4.setForeground(headForeground);
        head4.setFont(font);
        headGrid = new GridData(GridData.FILL_HORIZONTAL);
        headGrid.heightHint = HEAD_HEIGHT;
        head4.setLayoutData(headGrid);

        // ヘッダ５部
        CLabel head5 = new CLabel(historyTable, SWT.CENTER);
        head5.setText(Messages.getString("HistoryPart.9")); //$NON-NLS-1$
        head5.setBackground(headBackground);
        head5.setForeground(headForeground);
        head5.setFont(font);
        headGrid = new GridData(GridData.FILL_HORIZONTAL);
        headGrid.heightHint = HEAD_HEIGHT;
        head5.setLayoutData(headGrid);
    }

    /**
     * ヒストリーデータ部生成.
     */
    private void createHistoryData(Composite historyTable) {

        // With no histories only the header and the closing rule are shown.
        if (histories == null || histories.length == 0) {
            return;
        }

        final Color headBackground1 = new Color(Display.getCurrent(), new RGB(0xFF, 0xFF, 0xFF));
        final Color headBackground2 = new Color(Display.getCurrent(), new RGB(0xF0, 0xF2, 0xFF));

        for (int idx = 0; idx < histories.length; idx++) {

            Color headBackground = headBackground2;
            // Even rows (0, 2, ...) are white and odd rows pale blue, so the first data row is
            // white.
            if (idx % 2 == 0) {
                headBackground = headBackground1;
            }
            // For example, a before text of 3 lines and an after text of 1 line give 3 * 12 + 4 =
            // 40 pixels.
            int height = computeHeightHint(histories[idx]);
            // colM, fixed width, is used by the first three cells and colL, filling, by the last
            // two; both get the same height so the cells of a row line up.
            GridData colM = new GridData();
            colM.widthHint = COL1_WITH;
            colM.verticalSpan = 0;
            colM.heightHint = height;

            GridData colL = new GridData(GridData.FILL_HORIZONTAL);
            colL.verticalSpan = 0;
            colL.heightHint = height;

            CLabel col1 = new CLabel(historyTable, SWT.LEFT);
            CLabel col2 = new CLabel(historyTable, SWT.LEFT);
            CLabel col3 = new CLabel(historyTable, SWT.LEFT);
            Label col4 = new Label(historyTable, SWT.LEFT);
            Label col5 = new Label(historyTable, SWT.LEFT);

            // 更新日時
            String dateStr = BTSUtility.formatDate(histories[idx].getUpdateDate(), "yyyy/MM/dd HH:mm"); //$NON-NLS-1$
            col1.setText(dateStr);
            col1.setBackground(headBackground);
            col1.setLayoutData(colM);

            // 更新者
            String userName = histories[idx].getUpdateUser();
            col2.setText(userName);
            col2.setBackground(headBackground);
            col2.setLayoutData(colM);

            // 更新属性
            String updAttribute = getUpdateAttribute(histories[idx]);
            col3.setText(updAttribute);
            col3.setBackground(headBackground);
            col3.setLayoutData(colM);

            // 更新前情報
            String updBefore = getUpdateBefore(histories[idx]);
            col4.setText(updBefore);
            col4.setBackground(headBackground);
            col4.setLayoutData(colL);

            // 更新後情報
            String updAfter = getUpdateAfter(histories[idx]);
            col5.setText(updAfter);
            col5.setBackground(headBackground);
            col5.setLayoutData(colL);
        }
    }

    /**
     * 
     * @param issueHistory
     * @return
     */
    private String getUpdateAttribute(IssueHistory issueHistory) {

        // A null attribute becomes an empty string so the label's setText always receives a
        // string.
        String updAttribute = issueHistory.getUpdateAttribute();
        if (updAttribute == null) {
            return ""; //$NON-NLS-1$
        }

        return updAttribute;
    }

    /**
     * 
     * @param issueHistory
     * @return
     */
    private String getUpdateAfter(IssueHistory issueHistory) {

        String updateAfter = issueHistory.getUpdateAfter();
        if (updateAfter == null) {
            return ""; //$NON-NLS-1$
        }

        return updateAfter;
    }
    
    /**
     * 
     * @param issueHistory
     * @return
     */
    private String getUpdateBefore(IssueHistory issueHistory) {

        String updateBefore = issueHistory.getUpdateBefore();
        if (updateBefore == null) {
            return ""; //$NON-NLS-1$
        }

        return updateBefore;
    }

    /**
     * Takes the larger of the before and after line counts, multiplies it by ROW_HEIGHT and adds
     * ROW_MARGIN.
     */
    private int computeHeightHint(IssueHistory issueHistory) {

        int row1Cnt = countRow(issueHistory.getUpdateBefore());
        int row2Cnt = countRow(issueHistory.getUpdateAfter());

        int ret = row1Cnt;
        if (row1Cnt < row2Cnt) {
            ret = row2Cnt;
        }

        return ret * ROW_HEIGHT + ROW_MARGIN;
    }

    /**
     * A null text counts as one line. split drops trailing empty strings, so "a\nb\n" counts 2
     * lines, "" counts 1, and a text made only of newlines counts 0.
     */
    private int countRow(String str) {

        if (str == null) {
            return 1;
        }

        return str.split("\n").length; //$NON-NLS-1$
    }

    /**
     * 
     * {@inheritDoc}
     */
    public boolean isDirty() {
        // Always false, so the history tab never shows as unsaved.
        return false;
    }

    public void setFocus() {
        // Focus goes to the section client that holds the table.
        sectionComposit.setFocus();
    }

    /**
     * Empty: this tab does nothing when an issue change is signalled.
     */
    protected void fireIssueChange() {
    }
}
