/*
 * Shows the comment tab of the issue editor: a comment input box beside a read-only history of
 * earlier comments. createPartControl builds a scrolled form holding one section, split by a
 * horizontal sash 40/60 between the input area and the history area. The history is filled from
 * issueDisplayValue, so init must have run first. getNewComment returns the typed text, and
 * postSave redraws the history from a new array and empties the input. The input box is made with
 * the toolkit directly rather than through createText, so typing into it never changes the dirty
 * state or calls fireIssueChange.
 */
package jp.pritelix.bts.ui.editor;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.pritelix.bts.data.CommentHistory;
import jp.pritelix.bts.ui.BtsPlugin;
import jp.pritelix.bts.util.Logging;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class CommentPart extends AbstractIssueEditorPart implements Logging {

    /**
     * Localized tab label, read once when the class loads.
     */
    public static final String TAB_TITLE = Messages.getString("CommentPart.0"); //$NON-NLS-1$

    // Colors
    private static final RGB DARK_BLUE = new RGB(0, 0, 204);
    private static final RGB DARK_GREEN = new RGB(0, 128, 0);
    /**
     * The date pattern comes from the message bundle; one formatter serves all instances.
     */
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat(
            Messages.getString("CommentPart.1")); //$NON-NLS-1$
    /**
     * Two newlines end both the user line and the description, so each entry is followed by a
     * blank line.
     */
    private static final String END_LINE = "\n\n"; //$NON-NLS-1$

    private ScrolledForm form;

    private Text commentTxt;
    private StyledText historyTxt;

    /**
     * Used only by the link in the input area, to switch the parent editor to its overview page.
     */
    IssueMultiPageEditor parentEditor;

    public CommentPart(IssueMultiPageEditor parentEditor) {

        this.parentEditor = parentEditor;
    }

    /**
     * 
     * {@inheritDoc}
     */
    public void createPartControl(Composite parent) {

        // A failure anywhere while building is logged as fatal and reported through the plug-in
        // instead of being thrown out of createPartControl.
        try {
            Composite body = createBody(parent, Messages.getString("CommentPart.2")); //$NON-NLS-1$

            // コメントセクション
            createCommentSection(body);

            // Recomputes the scrolled form's size once content exists; false keeps cached control
            // sizes.
            form.reflow(false);

        } catch (Exception e) {
            String msg = Messages.getString("CommentPart.3"); //$NON-NLS-1$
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

        // One layout with no top or bottom margin is used for both the form body and the inner
        // composite.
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
     * コメントセクション作成.
     *
     */
    private void createCommentSection(Composite parent) throws Exception {

        // createSection puts the section in its own wrapper composite inside body.
        Section section = createSection(parent, Messages.getString("CommentPart.4")); //$NON-NLS-1$
        section.setDescription(Messages.getString("CommentPart.5")); //$NON-NLS-1$

        Composite composite = toolkit.createComposite(section);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        section.setClient(composite);

        // Create SashForm
        SashForm sashForm = new SashForm(composite, SWT.HORIZONTAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        createInputArea(sashForm);
        createHistoryArea(sashForm);

        // Weights follow the order the children were created: input area on the left at 40,
        // history on the right at 60.
        sashForm.setWeights(new int[] { 40, 60 });
    }

    private void createInputArea(Composite composite) throws Exception {

        Composite thisArea = toolkit.createComposite(composite);
        toolkit.paintBordersFor(thisArea);
        thisArea.setLayout(new GridLayout());
        thisArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        toolkit.createLabel(thisArea, Messages.getString("CommentPart.6")); //$NON-NLS-1$
        // Multi-line with wrapping and scroll bars, shown 100 pixels high and filling the width;
        // it has no modify listener.
        commentTxt = toolkit.createText(thisArea, "", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL); //$NON-NLS-1$
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.heightHint = 100;
        commentTxt.setLayoutData(gridData);

        Link link = new Link(thisArea, SWT.NONE);
        link.setText(Messages.getString("CommentPart.7")); //$NON-NLS-1$
        // Selecting the link only switches the parent editor's page; it does not save or clear the
        // comment.
        link.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                parentEditor.changeOverviewPage();
            }
        });
        GridData gridLink = new GridData(GridData.FILL_HORIZONTAL);
        gridLink.horizontalSpan = 2;
        gridLink.verticalIndent = 5;
        link.setLayoutData(gridLink);
        link.setBackground(COLOR_WHITE);

    }

    private void createHistoryArea(Composite composite) throws Exception {

        Composite thisArea = toolkit.createComposite(composite);
        toolkit.paintBordersFor(thisArea);
        thisArea.setLayout(new GridLayout());
        thisArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        toolkit.createLabel(thisArea, Messages.getString("CommentPart.8")); //$NON-NLS-1$
        // Read-only, so the history can be selected but not edited; the KEY_DRAW_BORDER data set
        // below lets paintBordersFor draw a text border around it.
        historyTxt = new StyledText(thisArea, SWT.FLAT | SWT.READ_ONLY | SWT.MULTI | SWT.V_SCROLL);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        historyTxt.setLayoutData(gridData);
        historyTxt.setData(FormToolkit.KEY_DRAW_BORDER, "textBorder");

        // Read from the value stored by init.
        CommentHistory[] commentHistories = issueDisplayValue.getCommentHistories();

        setHistoryTxt(commentHistories);
    }

    String getNewComment() {

        return this.commentTxt.getText();
    }

    /**
     * Redraws the whole history from the given array and then clears the input, so the submitted
     * text disappears from the box.
     */
    void postSave(CommentHistory[] commentHistories) {

        setHistoryTxt(commentHistories);

        commentTxt.setText(""); //$NON-NLS-1$
    }

    /**
     * Clearing first means repeated calls replace the history rather than adding to it; a null
     * array leaves it empty. Each entry is written as a blue date, a green line made of a message
     * prefix, the user and a blank line, and then the description in the default colour followed
     * by a blank line.
     */
    private void setHistoryTxt(CommentHistory[] commentHistories) {

        historyTxt.setText(""); //$NON-NLS-1$
        if (commentHistories == null) {
            return;
        }

        for (int idx = 0; idx < commentHistories.length; idx++) {
            Date date = commentHistories[idx].getUpdateDate();
            String dateStr = FORMATTER.format(date);
            setStyle(historyTxt, dateStr, DARK_BLUE, SWT.NORMAL);

            String userName = new StringBuffer(Messages.getString("CommentPart.9")).append(commentHistories[idx].getUpdateUser()).append(END_LINE).toString(); //$NON-NLS-1$
            setStyle(historyTxt, userName, DARK_GREEN, SWT.NORMAL);

            String desc = new StringBuffer(String.valueOf(commentHistories[idx].getDescription())).append(END_LINE).toString();
            historyTxt.append(desc);
        }
    }

    /**
     * 
     * {@inheritDoc}
     */
    public void setFocus() {
        // Focus goes to the comment input box.
        commentTxt.setFocus();
    }

    public boolean isDirty() {
        // Always false, so this tab never shows as unsaved, whatever the inherited dirty field
        // holds.
        return false;
    }

    /**
     * Empty: this tab does nothing when an issue change is signalled.
     */
    protected void fireIssueChange() {
    }
}
