/*
 * Steps over ints from first to last by step, upward when step is positive and downward otherwise.
 * hasMore is set in the constructor and cleared when the value equal to last is returned. last
 * must be reachable from first in whole steps.
 */
package ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {

    private final int step;
    private final int end;
    private boolean hasMore;
    private int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        hasMore = step > 0 ? first <= last : first >= last;
        next = hasMore ? first : last;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public int nextInt() {
        int value = next;
        // Stopping at end before adding step keeps last = Integer.MAX_VALUE from overflowing. An
        // empty iterator starts with next == end and hasMore false, so its first call throws.
        if (value == end) {
            if (!hasMore) throw new NoSuchElementException();
            hasMore = false;
        } else {
            next += step;
        }
        return value;
    }
}
