/*
 * Bridges page scripts to the device API: process decodes the JSON parameter text with Gson, runs
 * the command on the platform's ApiService as a local command, and encodes any result back to
 * JSON.
 */
package sk.dorvedor.slideshow;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.exception.ApiException;

/**
 * Object the web views give to page scripts as window.SlideshowAPI (only when the local API is
 * allowed in the settings). A call is handed to {@link ApiService}, as a command that came from
 * this device:
 * <pre>
 * SlideshowAPI.process("next", JSON.stringify({zoneName: "Main zone"}));
 * </pre>
 */
public class JavaScriptApi {

    private static final Logger LOG = LoggerFactory.getLogger(JavaScriptApi.class);

    /**
     * An anonymous TypeToken subclass keeps the generic Map<String, String> type, which a plain
     * Class can't express because of erasure.
     */
    private static final Type PARAMS_TYPE = new TypeToken<Map<String, String>>() {
    }.getType();

    /**
     * Processes an API command.
     *
     * @param operation name of the command, as in the HTTP API
     * @param params parameters as a JSON object of names and values, may be null or empty
     * @return result of the command as JSON, null if it has none or failed
     */
    public String process(String operation, String params) {
        try {
            // A null or empty text, or the JSON literal null, all end up as an empty map.
            Map<String, String> paramsMap = params == null || params.isEmpty()
                    ? null : JsonUtils.INSTANCE.fromJson(params, PARAMS_TYPE);
            Object result = PlatformDependentFactory.getApiService().process(operation,
                    paramsMap != null ? paramsMap : new HashMap<>(), false);
            return result != null ? JsonUtils.INSTANCE.toJson(result) : null;
        } catch (ApiException | JsonParseException ex) {
            LOG.warn("Can't process API command '{}' from web page", operation, ex);
            return null;
        }
    }

}
