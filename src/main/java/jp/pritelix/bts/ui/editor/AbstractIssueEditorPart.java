/*
 * Provides the base for the issue editor's tabs: init accepts only an IssueMultiPageEditorInput
 * and keeps its IssueDisplayValue, and a single FormToolkit is created lazily and reused by every
 * widget factory here. Each factory method (text, combo, radio, check box) attaches listeners that
 * set dirty, fire PROP_DIRTY and then call the subclass hook fireIssueChange. doSave clears dirty
 * and fires the same two notifications. Subclasses build their own controls in createPartControl,
 * which reads issueDisplayValue and so relies on init having run first. setStyle is a static
 * helper that appends coloured text to a StyledText.
 */
package jp.pritelix.bts.ui.editor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.EditorPart;

/**
 * class for edit.
 *
 */
public abstract class AbstractIssueEditorPart extends EditorPart {

    /**
     * Created on first use by getFormToolkit from the first composite's display and shared by all
     * controls this part creates; it stays null if no control was made, which is why dispose
     * checks it.
     */
    protected FormToolkit toolkit;

    /**
     * Set to true by every listener the factory methods attach and reset only by doSave.
     */
    protected boolean dirty = false;

    /**
     * Filled from the editor input in init and left null when init throws.
     */
    protected IssueDisplayValue issueDisplayValue;

    /**
     * 
     * @see org.eclipse.ui.ISaveablePart#doSave(IProgressMonitor)
     */
    public void doSave(IProgressMonitor monitor) {
        // Nothing is written here; the flag is cleared first so that listeners of PROP_DIRTY,
        // which re-read the dirty state, see the saved state, and only then does the subclass get
        // its change hook.
        dirty = false;
        firePropertyChange(IEditorPart.PROP_DIRTY);
        fireIssueChange();
    }

    /**
     * 
     * @see org.eclipse.ui.ISaveablePart#doSaveAs()
     */
    public void doSaveAs() {
    }

    /**
     * 
     * {@inheritDoc}
     */
    public boolean isSaveAsAllowed() {
        // With Save As refused, the workbench offers no Save As for this part, so the empty
        // doSaveAs above has nothing to do.
        return false;
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {

        // Site and input are stored before the type check, so they are set even when init goes on
        // to throw.
        setSite(site);
        setInput(input);

        // Any other input, including null (for which instanceof is false), falls through to the
        // PartInitException and leaves issueDisplayValue null.
        if (input instanceof IssueMultiPageEditorInput) {
            IssueMultiPageEditorInput issueEditorInput = (IssueMultiPageEditorInput) input;
            issueDisplayValue = issueEditorInput.getIssueDisplayValue();
            return;
        }

        throw new PartInitException(Messages.getString("AbstractIssueEditorPart.0")); //$NON-NLS-1$
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void dispose() {

        if (toolkit != null) {
            toolkit.dispose();
        }
        super.dispose();
    }
    
    /**
     * The composite is used only on the first call; later calls return the same toolkit whatever
     * display the argument belongs to.
     */
    protected FormToolkit getFormToolkit(Composite composite) {
        if (toolkit == null) {
            toolkit = new FormToolkit(composite.getDisplay());
        }
        return toolkit;
    }

    protected Section createSection(Composite parent, String title) {
        
        if (toolkit == null) {
            // The return value is ignored because getFormToolkit stores the toolkit in the field
            // read just below.
            getFormToolkit(parent);
        }

        // Each section gets its own wrapper composite with 5-pixel margins that grows in both
        // directions; the section is returned without a client, so callers must create one and
        // pass it to setClient.
        Composite thisArea = toolkit.createComposite(parent);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        thisArea.setLayout(layout);
        thisArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The section starts expanded, can be collapsed with its twistie, and reserves a
        // description line for setDescription; a null title leaves the title bar empty.
        Section section = toolkit.createSection(thisArea, Section.DESCRIPTION | ExpandableComposite.TWISTIE
                | ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED | ExpandableComposite.FOCUS_TITLE);
        section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        if (title != null) {
            section.setText(title);
        }

        return section;
    }

    /**
     * 
     * 
     * @param parent
     * @param value
     * @return
     */
    protected Text createText(Composite parent, String value, int style) {
        if (toolkit == null) {
            getFormToolkit(parent);
        }

        Text text = toolkit.createText(parent, value, style);
        // The listener is added after the text is created with its value, so the initial value
        // does not mark the editor dirty; every later change, typed or set in code, does.
        text.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {

                dirty = true;

                firePropertyChange(IEditorPart.PROP_DIRTY);

                fireIssueChange();
            }
        });
        return text;
    }

    /**
     * Called after every change made through the factory controls and after doSave; each subclass
     * decides what a change means.
     */
    protected abstract void fireIssueChange();

    /**
     * 
     * 
     * @param parent
     * @param value
     * @return
     */
    protected Text createText(Composite parent, String value) {
        // SWT.NONE gives a plain single-line field.
        return this.createText(parent, value, SWT.NONE);
    }

    /**
     * 
     * 
     * @param parent
     * @return
     */
    protected Combo createCombo(Composite parent, String[] values) {
        // The combo starts with empty text rather than with the first item.
        return this.createCombo(parent, values, "");
    }

    /**
     * 
     * 
     * @param parent
     * @return
     */
    protected Combo createCombo(Composite parent, String[] values, String value) {
        if (toolkit == null) {
            getFormToolkit(parent);
        }

        // The combo is built directly and then adapted, with focus and keyboard tracking, so that
        // it takes the toolkit's look.
        Combo combo = new Combo(parent, SWT.DROP_DOWN);
        toolkit.adapt(combo, true, true);

        // values must not be null; items keep the array's order, and because the combo is
        // DROP_DOWN the text set next may be a value that is not among the items.
        for (int idx = 0; idx < values.length; idx++) {
            combo.add(values[idx]);
        }
        combo.setText(value);

        // Listeners are added only after the items and the initial text are set, so filling the
        // combo does not count as an edit.
        combo.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {

            }

            public void widgetSelected(SelectionEvent e) {

                dirty = true;

                firePropertyChange(IEditorPart.PROP_DIRTY);

                fireIssueChange();
            }
        });
        combo.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {

                dirty = true;

                firePropertyChange(IEditorPart.PROP_DIRTY);

                fireIssueChange();
            }
        });
        return combo;
    }

    /**
     * 
     * 
     * @param parent
     * @param description
     * @param selection
     */
    protected Button createRadio(Composite parent, String description, boolean selection) {

        if (toolkit == null) {
            getFormToolkit(parent);
        }

        Button radio = toolkit.createButton(parent, description, SWT.RADIO);
        // Radio buttons in the same parent act as one group, so selecting this one also deselects
        // its siblings.
        radio.setSelection(selection);
        radio.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                dirty = true;
                firePropertyChange(IEditorPart.PROP_DIRTY);
                fireIssueChange();
            }
        });
        return radio;
    }

    /**
     * 
     * 
     * @param parent
     * @param description
     * @param selection
     */
    protected Button createCheckBox(Composite parent, String description, boolean selection) {
        if (toolkit == null) {
            getFormToolkit(parent);
        }

        Button check = toolkit.createButton(parent, description, SWT.CHECK);
        check.setSelection(selection);
        check.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                dirty = true;
                firePropertyChange(IEditorPart.PROP_DIRTY);
                fireIssueChange();
            }
        });
        return check;
    }

    /**
     * A system colour taken from the default display when the class loads; it is shared by every
     * instance.
     */
    protected static final Color COLOR_WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

    /**
     * The start is taken before append so the range covers just the new text: with 10 characters
     * already present and str "abc" the range is start 10, length 3. A new Color is built from rgb
     * on each call.
     */
    public static void setStyle(StyledText text, String str, RGB rgb, int fontStyle) {

        StyleRange styleRange = new StyleRange();
        styleRange.start = text.getText().length();
        styleRange.length = str.length();
        styleRange.foreground = new Color(PlatformUI.getWorkbench().getDisplay(), rgb);
        styleRange.fontStyle = fontStyle;
        text.append(str);
        text.setStyleRange(styleRange);
    }
}
