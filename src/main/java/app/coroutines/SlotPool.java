/*
 * Hands out reusable slots to subclasses and does all bookkeeping under the pool's own lock.
 * Acquire grows the array as needed and claims slots in round-robin order from nextIndex. Release
 * lowers the count, takes the slot's waiters and resumes them with Unit. Subclasses supply the
 * slot and array factories.
 */
package app.coroutines;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public abstract class SlotPool {
    private Slot[] slots;
    private int nextIndex;
    private int count;

    // Acquire a slot
    protected final Slot acquire() {
        synchronized (this) {
            Slot[] current = slots;
            if (current == null) {
                current = createSlotArray(2);
                slots = current;
            } else if (count >= current.length) { // Resize
                current = Arrays.copyOf(current, current.length * 2);
                slots = current;
            }
            int i = nextIndex;
            Slot slot;
            do { // Find available slot
                slot = current[i];
                if (slot == null) { // Allocate new slot
                    slot = createSlot();
                    current[i] = slot;
                }
                // Wraps to 0, so the scan continues from the start of the array.
                if (++i >= current.length) i = 0;
            } while (!slot.tryClaim(this));
            // The next search starts just after the slot claimed here; for example, claiming index
            // 1 of 2 sets nextIndex to 0.
            nextIndex = i;
            count++;
            return slot;
        }
    }

    // Release a slot
    protected final void release(Slot slot) {
        Continuation[] waiters;
        synchronized (this) {
            int c = --count;
            // Once no slot is held, scanning restarts at index 0.
            if (c == 0) nextIndex = 0;
            waiters = slot.takeWaiters(this);
        }
        // Waiters are resumed after the synchronized block has ended, so resumed code never runs
        // while this pool is locked.
        for (Continuation w : waiters) {
            if (w != null) {
                // A successful Result is passed to resumeWith as the bare value.
                w.resumeWith(Unit.INSTANCE);
            }
        }
    }

    protected final Slot[] getSlots() {
        return slots;
    }

    protected abstract Slot createSlot();

    protected abstract Slot[] createSlotArray(int size);
}
