// Stand-in for the management plane's MutableMap: only the members this project calls.
package brooklyn.util

/** A LinkedHashMap that can be built from key-value pairs. */
public class MutableMap<K, V> extends LinkedHashMap<K, V> {
    /** Declared so that a call with no arguments does not reach Map.of. */
    public static <K, V> MutableMap<K, V> of() {
        return new MutableMap<K, V>()
    }

    public static <K, V> MutableMap<K, V> of(Object... keysAndValues) {
        MutableMap<K, V> result = new MutableMap<K, V>()
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) result.put((K) keysAndValues[i], (V) keysAndValues[i + 1])
        return result
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<K, V>()
    }

    public static class Builder<K, V> {
        private final MutableMap<K, V> result = new MutableMap<K, V>()

        public Builder<K, V> put(K key, V value) {
            result.put(key, value)
            return this
        }

        public MutableMap<K, V> build() {
            return result
        }
    }
}
