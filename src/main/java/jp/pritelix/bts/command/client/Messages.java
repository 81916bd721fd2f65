/*
 * Looks up client command texts in a resource bundle that is loaded once, when the class
 * initialises.
 */
package jp.pritelix.bts.command.client;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME =
        "jp.pritelix.bts.command.client.messages";
    private static final ResourceBundle RESOURCE_BUNDLE =
        ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
        // nop
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key does not throw; for example, "Ping.1" comes back as "!Ping.1!".
            return '!' + key + '!';
        }
    }
}
