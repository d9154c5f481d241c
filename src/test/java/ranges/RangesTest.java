/*
 * Checks progressions built from ranges: inclusive IntRange, downTo, exclusive until, a long
 * progression stepping down by a negative step, and clamping with coerceIn.
 */
package ranges;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.collections.LongIterator;
import org.junit.Test;

public class RangesTest {
    @Test
    public void progressionsIterateWithStepAndCoerceInClamps() {
        List<Object> ints = new ArrayList<>();
        for (Object i : new IntRange(1, 4)) ints.add(i);
        assertEquals(Arrays.asList(1, 2, 3, 4), ints);
        ints.clear();
        for (Object i : RangesKt.downTo(3, 1)) ints.add(i);
        assertEquals(Arrays.asList(3, 2, 1), ints);
        // until excludes its end, so until(0, 3) equals 0..2. With an end of Integer.MIN_VALUE, no
        // int lies below it, so the empty range is returned.
        assertEquals(new IntRange(0, 2), RangesKt.until(0, 3));
        assertEquals(IntRange.getEmpty(), RangesKt.until(0, Integer.MIN_VALUE));

        // 10 down to 1 by 3: the last element is 1, reached in whole steps
        LongIterator it = new LongProgression(10L, 0L, -3L) { }.iterator();
        List<Long> longs = new ArrayList<>();
        while (it.hasNext()) longs.add(it.nextLong());
        assertEquals(Arrays.asList(10L, 7L, 4L, 1L), longs);

        // 12 is clamped to the top bound 10 and -3 to the bottom bound 0, while 5 already lies in
        // 0..10 and comes back unchanged.
        assertEquals(10, RangesKt.coerceIn(12, 0, 10));
        assertEquals(0, RangesKt.coerceIn(-3, 0, 10));
        assertEquals(5L, RangesKt.coerceIn(5L, 0L, 10L));
    }
}
