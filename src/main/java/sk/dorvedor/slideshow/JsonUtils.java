/*
 * Holds one shared Gson instance and small builders for single-property JSON objects and arrays,
 * so short replies can be assembled without defining classes for them.
 */
package sk.dorvedor.slideshow;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * JSON helpers: the shared Gson instance and shortcuts for small JSON replies.
 */
public class JsonUtils {

    /**
     * Shared Gson instance for turning objects into JSON and back. Gson is thread safe.
     */
    public static final Gson INSTANCE = new Gson();

    /**
     * Creates an object with one text property, for example {"error":"errExists"}.
     *
     * @param key   property name
     * @param value property value
     * @return new JSON object
     */
    public static JsonObject toJson(String key, String value) {
        JsonObject result = new JsonObject();
        // Gson stores a null value as JsonNull, so toJson("error", null) gives {"error":null}.
        result.addProperty(key, value);
        return result;
    }

    /**
     * Creates an object with one property, for example {"added":[...]}.
     *
     * @param key   property name
     * @param value property value
     * @return new JSON object
     */
    public static JsonObject toJson(String key, JsonElement value) {
        JsonObject result = new JsonObject();
        result.add(key, value);
        return result;
    }

    /**
     * Creates an array of the given texts, for example ["errExists","a.jpg"].
     *
     * @param values the texts
     * @return new JSON array
     */
    public static JsonArray toArray(String... values) {
        // The length only presizes the array; with no arguments the result is [].
        JsonArray result = new JsonArray(values.length);
        for (String value : values) {
            // Null texts become JsonNull elements, so the order and count always match the
            // arguments.
            result.add(value);
        }
        return result;
    }

    /**
     * Creates an array of the given elements.
     *
     * @param values the elements
     * @return new JSON array
     */
    public static JsonArray toArray(JsonElement... values) {
        JsonArray result = new JsonArray(values.length);
        for (JsonElement value : values) {
            // A null element is added as JsonNull, keeping positions aligned with the arguments.
            result.add(value);
        }
        return result;
    }

    private JsonUtils() {
    }
}
