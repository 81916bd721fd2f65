/*
 * Looks up translated UI strings in the messages bundle, which is loaded once when the class is
 * initialized. A missing key is returned wrapped in exclamation marks instead of throwing, so
 * "Foo.1" becomes "!Foo.1!".
 */
package jp.pritelix.bts.ui.preference;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translation resource control class.
 * 
 */
public class Messages {
	private static final String BUNDLE_NAME = "jp.pritelix.bts.ui.preference.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	/**
	 * Constructor.
	 */
	private Messages() {
	}

	/**
	 * @param key
	 *            Key.
	 * @return Translation text.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
