/*
 * Immutable outcome of an API call with two shapes. The result constructor sets success to true
 * and leaves both error fields null. The error constructor sets success to false with a null
 * result. The getters expose the fields unchanged.
 */
package sk.dorvedor.slideshow.api;

import sk.dorvedor.slideshow.DoNotStrip;
import sk.dorvedor.slideshow.exception.ApiException;

@DoNotStrip
public class ApiResponse {

    /**
     * True only for the result constructor; check this rather than result, because a successful
     * result may itself be null.
     */
    private final boolean success;
    private final Object result;
    /**
     * Null on success; set together with errorMessage on failure.
     */
    private final ApiException.Type errorCode;
    private final String errorMessage;

    /**
     * Constructor for result object
     *
     * @param result object result, null is allowed
     */
    public ApiResponse(Object result) {
        super();
        this.success = true;
        this.result = result;
        this.errorCode = null;
        this.errorMessage = null;
    }

    /**
     * Constructor for error handling
     *
     * @param errorCode error code
     * @param errorMessage error message
     */
    public ApiResponse(ApiException.Type errorCode, String errorMessage) {
        super();
        this.success = false;
        this.result = null;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getResult() {
        return result;
    }

    public ApiException.Type getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
