/*
 * Immutable reply to an MQTT command with the same success and error shape as the API response,
 * plus the command string passed to either constructor. The error constructor sets success to
 * false with a null result, and the result constructor sets success to true with null error
 * fields.
 */
package sk.dorvedor.slideshow.api;

import sk.dorvedor.slideshow.DoNotStrip;
import sk.dorvedor.slideshow.exception.ApiException;

@DoNotStrip
public class MqttResponse {

    /**
     * Set by both constructors, so error replies also carry the command they answer.
     */
    private final String command;
    /**
     * False only for the constructor that takes an error code; a successful result may still be
     * null.
     */
    private final boolean success;
    private final ApiException.Type errorCode;
    private final String errorMessage;
    private final Object result;

    public MqttResponse(String command, ApiException.Type errorCode, String errorMessage) {
        super();
        this.command = command;
        this.success = false;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.result = null;
    }

    public MqttResponse(String command, Object result) {
        super();
        this.command = command;
        this.success = true;
        this.errorCode = null;
        this.errorMessage = null;
        this.result = result;
    }

    public String getCommand() {
        return command;
    }

    public boolean isSuccess() {
        return success;
    }

    public ApiException.Type getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Object getResult() {
        return result;
    }

}
