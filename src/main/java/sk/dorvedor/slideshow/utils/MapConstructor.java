package sk.dorvedor.slideshow.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds maps inline from alternating keys and values.
 */
public class MapConstructor {

    /**
     * Creates a modifiable map from alternating keys and values, for example
     * {@code create("a", 1, "b", 2)} gives {a=1, b=2}. The order of the arguments is kept; a
     * repeated key keeps its last value. The key and value types are taken from the place the map
     * is assigned to, so the caller must pass keys and values of those types.
     *
     * @param keysAndValues key, value, key, value, ...
     * @return new map
     * @throws IllegalArgumentException if the number of arguments is odd
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> create(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Keys and values must come in pairs, got " + keysAndValues.length + " arguments");
        }
        Map<K, V> result = new LinkedHashMap<>(keysAndValues.length);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return result;
    }

    private MapConstructor() {
    }
}
