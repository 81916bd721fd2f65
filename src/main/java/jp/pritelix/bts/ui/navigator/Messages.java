/*
 * Looks up localized navigator text from a resource bundle that is loaded once, when the class
 * initializes.
 */
package jp.pritelix.bts.ui.navigator;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "jp.pritelix.bts.ui.navigator.messages"; //$NON-NLS-1$
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	private Messages(){}
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A key the bundle lacks comes back as !key! instead of throwing, so the missing entry
			// shows up in the interface.
			return '!' + key + '!';
		}
	}
}
