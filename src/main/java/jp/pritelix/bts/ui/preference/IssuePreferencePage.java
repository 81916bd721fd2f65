/*
 * Preference page with a single text field for the maximum append capacity in kilobytes, backed by
 * the plugin's preference store. The constructor registers an empty-string default for that key
 * before the framework calls createFieldEditors. createFieldEditors builds the field, narrows it
 * to five characters and adds a "KB" unit label after it. It then disables the text, so the stored
 * value is shown but cannot be typed over.
 */
package jp.pritelix.bts.ui.preference;

import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A setting dialog of the default value when the user create a new Issue.
 */
public class IssuePreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * コンストラクタ
	 */
	public IssuePreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(BtsPlugin.getInstance().getPreferenceStore());
		initializeDefaults();
	}

	/**
	 * デフォルト値を設定します。
	 */
	private void initializeDefaults() {
		IPreferenceStore store = getPreferenceStore();
		store.setDefault(P_MAX_APPEND_CAPACITY, DEFAULT_CAPACITY);
	}

	/**
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	protected void createFieldEditors() {
		// The editor sits in its own composite inside the field editor parent; the unit label is
		// added to the parent afterwards so it comes after that composite.
		Composite composite = new Composite(getFieldEditorParent(), SWT.NULL);

		StringFieldEditor editor = new StringFieldEditor(
				P_MAX_APPEND_CAPACITY, Messages.getString("IssuePreferencePage.0"), composite);

		Text textControl = editor.getTextControl(composite);
		// The cast relies on StringFieldEditor giving its text control GridData when it fills its
		// grid.
		GridData data = (GridData) textControl.getLayoutData();
		data.widthHint = convertWidthInCharsToPixels(TEXT_FIELD_WIDTH);
		textControl.setLayoutData(data);

		addField(editor);
		Label unitLabel = new Label(getFieldEditorParent(), SWT.NULL);
		unitLabel.setText("KB");
		
		// The control is disabled only after addField, so the editor is still registered and loads
		// its value.
		textControl.setEnabled(false);
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}
	
	public static final String P_MAX_APPEND_CAPACITY = "PreferencePage.MaxAppendCapacity";
	public static final String DEFAULT_CAPACITY="";
	private static final int TEXT_FIELD_WIDTH = 5;

}
