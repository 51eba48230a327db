/*
 * A checked exception carrying a Type beside its message, so callers can choose the HTTP status of
 * the reply.
 */
package sk.dorvedor.slideshow.exception;

/**
 * Failure of an API call, with the kind of error to report to the caller.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Kind of error, named after the HTTP status it corresponds to.
     */
    public enum Type {
        /** The request is missing something or holds invalid values. */
        BAD_REQUEST,
        /** The same operation is already running. */
        TOO_MANY_REQUESTS,
        /** The request was valid but the device couldn't carry it out. */
        INTERNAL_SERVER_ERROR
    }

    /**
     * Stored as given without checks, so getType returns whatever the constructor received, null
     * included.
     */
    private final Type type;

    /**
     * @param message description of the error
     * @param type    kind of error
     */
    public ApiException(String message, Type type) {
        super(message);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
