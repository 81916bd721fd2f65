/*
 * Top-level preference page that shows only a description taken from the messages bundle and holds
 * no field editors, so createFieldEditors and init do nothing.
 */
package jp.pritelix.bts.ui.preference;

import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A switching dialog of the Preference.
 * 
 * 
 */
public class PreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Constructor.
	 */
	public PreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(BtsPlugin.getInstance().getPreferenceStore());
		setDescription(Messages.getString("PreferencePage.0"));
		// Hides the Restore Defaults and Apply buttons, since the page has no values to reset or
		// apply.
		super.noDefaultAndApplyButton();
	}

	/**
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	public void createFieldEditors() {
		
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {

	}
}
