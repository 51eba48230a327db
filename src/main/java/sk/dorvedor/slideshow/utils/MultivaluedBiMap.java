/*
 * Maps keys to lists of values while keeping each value under a single key when values are added
 * through put. put first removes the value from wherever it is, and getAny returns the first value
 * for a key or null.
 */
package sk.dorvedor.slideshow.utils;

import java.util.Collection;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

/**
 * Bi-map to store multiple values for a single key.
 *
 * This one is not very efficient.
 */
public class MultivaluedBiMap<K, V> {

    private final MultiValuedMap<K, V> map = new ArrayListValuedHashMap<>();

    public void put(K key, V value) {
        removeValue(value);
        map.put(key, value);
    }

    public Collection<V> getAll(K key) {
        return map.get(key);
    }

    public V getAny(K key) {
        var values = map.get(key);
        if (values.isEmpty()) {
            return null;
        }
        return values.iterator().next();
    }

    public void removeValue(V value) {
        // Removing through the values view drops the first equal occurrence from whichever key
        // holds it, which needs a scan of all entries.
        map.values().remove(value);
    }

    public void removeKey(K key) {
        map.remove(key);
    }

}
