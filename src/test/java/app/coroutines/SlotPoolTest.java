/*
 * Checks that SlotPool hands out distinct slots, resumes a released slot's waiters, and reuses
 * that slot on the next acquire. TestSlot is a minimal slot with a single claimed flag. Its waiter
 * records every resume into the resumed list.
 */
package app.coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import org.junit.Test;

public class SlotPoolTest {
    private final List<Object> resumed = new ArrayList<>();

    /**
     * Records each result it is resumed with, so the test can count resumes and check the value.
     */
    private final Continuation waiter = new Continuation() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            resumed.add(result);
        }
    };

    private class TestSlot extends Slot {
        boolean claimed;

        @Override
        public boolean tryClaim(Object slotOwner) {
            // A slot can be claimed only once until takeWaiters clears the flag, so an acquired
            // slot is not handed out again while it is held.
            if (claimed) return false;
            claimed = true;
            return true;
        }

        @Override
        public Continuation[] takeWaiters(Object slotOwner) {
            claimed = false;
            // The null entry checks that the pool skips empty waiter positions, so only one resume
            // is expected.
            return new Continuation[]{waiter, null};
        }
    }

    @Test
    public void handsOutAndTakesBackSlots() {
        SlotPool pool = new SlotPool() {
            @Override
            protected Slot createSlot() {
                return new TestSlot();
            }

            @Override
            protected Slot[] createSlotArray(int size) {
                return new Slot[size];
            }
        };
        Slot first = pool.acquire();
        Slot second = pool.acquire();
        assertNotSame(first, second);

        // Releasing resumes the one real waiter with Unit, and the freed slot is the next one
        // acquired. A further acquire must then create a new slot rather than give back first or
        // second.
        pool.release(first);
        assertSame(Unit.INSTANCE, resumed.get(0));
        assertEquals(1, resumed.size());
        assertSame(first, pool.acquire());
        Slot third = pool.acquire();
        assertNotSame(first, third);
        assertNotSame(second, third);
    }
}
