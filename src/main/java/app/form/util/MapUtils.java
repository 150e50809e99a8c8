/*
 * Builds HashMaps fluently and maps a map's values into a new HashMap with the same keys.
 */
package app.form.util;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {

    public static class MapBuilder<K, V> {
        private final Map<K, V> map = new HashMap<>();

        public Map<K, V> build() {
            // Returns the builder's own map, not a copy, so later put calls still change it.
            return map;
        }

        public MapBuilder<K, V> put(K key, V value) {
            map.put(key, value);
            return this;
        }


    }

    public interface ValueMapper<V, V1> {
        V map(V1 value);
    }

    public static <K, V> MapBuilder<K, V> builder() {
        return new MapBuilder<>();
    }

    /**
     * Each value goes through the mapper once; the input map is left as it is.
     */
    public static <K, V, V1> Map<K, V> mapValues(Map<K, V1> map, ValueMapper<V, V1> mapper) {
        Map<K, V> result = new HashMap<>();
        for (Map.Entry<K, V1> e : map.entrySet()) {
            V v = mapper.map(e.getValue());
            result.put(e.getKey(), v);
        }
        return result;
    }

}
