/*
 * Opens the preference dialog on the Network page through the UI, types a TCP port and applies it.
 * The test then checks that a new NetworkConfig reads that value from the store. The port is reset
 * to its default in a finally block, so the change does not outlast the test.
 */
package jp.pritelix.bts.ui.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsPlugin;

public class PreferenceTest {

	/** The TCP port typed on the Network page is the one NetworkConfig reads. */
	@Test
	public void storedValueIsWhatNetworkConfigReads() {
		// Queued asynchronously because the preference dialog blocks when opened. waitDialog then
		// waits up to 10000 ms for its shell.
		Bts.uiAsync(new Runnable() {
			public void run() {
				PreferencesUtil.createPreferenceDialogOn(null, "jp.pritelix.bts.ui.preference.NetworkPreferencePage",
						null, null).open();
			}
		});
		final Shell shell = Bts.waitDialog(10000);
		assertNotNull(shell);
		Bts.ui(new Runnable() {
			public void run() {
				PreferenceDialog dialog = (PreferenceDialog) shell.getData();
				assertTrue(dialog.getSelectedPage() instanceof NetworkPreferencePage);
				// The other plug-in page must be registered in the same dialog.
				assertNotNull(dialog.getPreferenceManager().find("jp.pritelix.bts.ui.preference.PreferencePage"));
				// Finds the port field by the default value it shows, so the store must hold the
				// default when the test starts. Otherwise find returns null and setText throws.
				Text port = find(shell, String.valueOf(NetworkPreferencePage.DEFAULT_TCPPORT));
				port.setText("4555");
			}
		});
		Bts.press(shell, "Apply and Close");
		try {
			assertEquals(4555, new NetworkConfig().getTCPPort());
		} finally {
			// Restores the default even when the assertion above fails; the next line confirms
			// that NetworkConfig reads it again.
			BtsPlugin.getInstance().getPreferenceStore().setToDefault(NetworkPreferencePage.TCPPORT);
		}
		assertEquals(NetworkPreferencePage.DEFAULT_TCPPORT, new NetworkConfig().getTCPPort());
	}

	/**
	 * Depth-first search for the first Text whose content equals value, or null.
	 */
	private static Text find(Composite parent, String value) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Text && ((Text) children[i]).getText().equals(value)) return (Text) children[i];
			if (children[i] instanceof Composite) {
				Text t = find((Composite) children[i], value);
				if (t != null) return t;
			}
		}
		return null;
	}
}
