package cache;

import androidx.arch.core.internal.FastSafeIterableMap;

import java.util.Map;

/**
 * The entries, their lookup map and contains/remove are FastSafeIterableMap's; its nodes and node
 * insert are package-private, so only the two calls below are named here.
 */
public class HashEntryCache extends FastSafeIterableMap {
    /**
     * An existing key keeps its old value: the call returns that value and ignores the new one. A
     * new key returns null.
     */
    public Object put(Object key, Object value) {
        return putIfAbsent(key, value);
    }

    /**
     * Returns the entry added just before the key's one; null for an absent key or the first one.
     */
    public Map.Entry findEntry(Object key) {
        return ceil(key);
    }
}
