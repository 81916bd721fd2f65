package jp.pritelix.bts.facade;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "jp.pritelix.bts.facade.messages"; //$NON-NLS-1$

	/**
	 * Holds the bundle once per class; a bundle missing at class load fails class initialization,
	 * not each getString call.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key is shown as "!key!" instead of throwing,
			// so gaps are visible in the UI.
			return '!' + key + '!';
		}
	}
}
