/*
 * Flings a DefaultScroller along x and checks that it has moved at a later offset computation
 * while y stays 0. Then checks that forceFinished stops it.
 */
package app.scroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultScrollerTest {
    @Test
    public void flingsAndReportsPosition() {
        DefaultScroller scroller = new DefaultScroller(RuntimeEnvironment.getApplication());
        scroller.fling(0, 0, 2000, 0, 0, 10000, 0, 0, 0, 0);
        assertFalse(scroller.isFinished());

        // Robolectric's SystemClock.sleep advances the simulated clock, so the next
        // computeScrollOffset sees 100 ms of motion.
        SystemClock.sleep(100);
        assertTrue(scroller.computeScrollOffset());
        assertTrue(scroller.getCurrX() > 0);
        assertEquals(0, scroller.getCurrY());

        scroller.forceFinished(true);
        assertTrue(scroller.isFinished());
    }
}
