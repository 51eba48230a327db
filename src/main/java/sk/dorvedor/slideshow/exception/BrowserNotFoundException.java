/*
 * Unchecked, so methods that open web pages need not declare it, and callers catch it only where
 * they can fall back.
 */
package sk.dorvedor.slideshow.exception;

/**
 * Thrown when a web page can't be opened because no browser is available.
 */
public class BrowserNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message description of the error
     * @param cause   the cause, can be null
     */
    public BrowserNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
