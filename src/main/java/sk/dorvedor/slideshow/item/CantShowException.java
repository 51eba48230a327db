/*
 * Checked exception for a slideshow item that cannot be shown, with an optional message and
 * underlying cause.
 */
package sk.dorvedor.slideshow.item;

/**
 * Can't show item exception
 */
public class CantShowException extends Exception {

    public CantShowException() {
    }

    public CantShowException(String message) {
        super(message);
    }

    public CantShowException(String message, Throwable cause) {
        super(message, cause);
    }
}
