/*
 * Checks that HashEntryCache.put returns the previous value and that findEntry gives the entry
 * added before a key.
 */
package cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HashEntryCacheTest {
    @Test
    public void keepsFirstValueAndFindsPriorEntry() {
        HashEntryCache cache = new HashEntryCache();
        assertNull(cache.put("a", 1));
        // The second put returns 1, and the stored value stays 1, as the findEntry check below
        // shows.
        assertEquals(1, cache.put("a", 2));
        cache.put("b", 3);

        assertEquals("a", cache.findEntry("b").getKey());
        assertEquals(1, cache.findEntry("b").getValue());
        // The first key and an unknown key both have no prior entry, so findEntry returns null.
        assertNull(cache.findEntry("a"));
        assertNull(cache.findEntry("x"));
    }
}
