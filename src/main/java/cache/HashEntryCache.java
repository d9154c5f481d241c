package cache;

import java.util.HashMap;
import java.util.Map;

public class HashEntryCache extends BaseCacheMap {
    private final HashMap entries = new HashMap();

    public boolean contains(Object key) {
        return this.entries.containsKey(key);
    }

    @Override
    protected BaseCacheMap.CacheNode getNode(Object key) {
        return (BaseCacheMap.CacheNode) this.entries.get(key);
    }

    /**
     * An existing key keeps its old value: the call returns that value and ignores the new one. A
     * new key returns null.
     */
    @Override
    public Object put(Object key, Object value) {
        BaseCacheMap.CacheNode node = this.getNode(key);
        if (node != null) {
            return node.value;
        } else {
            this.entries.put(key, this.appendNode(key, value));
            return null;
        }
    }

    @Override
    public Object remove(Object key) {
        Object result = super.remove(key);
        this.entries.remove(key);
        return result;
    }

    /**
     * Returns null for an absent key.
     */
    public Map.Entry findEntry(Object key) {
        if (this.contains(key)) {
            return ((BaseCacheMap.CacheNode)this.entries.get(key)).entry;
        } else {
            return null;
        }
    }
}
