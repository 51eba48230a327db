/*
 * Reports an unsuccessful HTTP status as an IOException, so code that already handles a request's
 * I/O failures also handles this one.
 */
package sk.dorvedor.slideshow.exception;

import java.io.IOException;

/**
 * Thrown when a server answers an HTTP request with an unsuccessful status.
 */
public class UnsuccessfulRequestException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message description of the error
     * @param code    HTTP status code of the response
     */
    public UnsuccessfulRequestException(String message, int code) {
        super(message);
    }
}
