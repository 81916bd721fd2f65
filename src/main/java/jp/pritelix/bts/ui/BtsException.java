/*
 * Checked exception for BTS UI failures; the four constructors only pass message and cause on to
 * Exception.
 */
package jp.pritelix.bts.ui;

public class BtsException extends Exception {

    private static final long serialVersionUID = 4601283076675669303L;

    public BtsException() {
        super();
    }

    public BtsException(Throwable cause) {
        super(cause);
    }

    public BtsException(String message) {
        super(message);
    }

    public BtsException(String message, Throwable cause) {
        super(message, cause);
    }
}
