/*
 * Steps over longs from first to last by step, up or down by the sign of step. hasMore is cleared
 * when the value equal to last is returned, and last must be reachable from first in whole steps.
 */
package ranges;

import java.util.NoSuchElementException;

import kotlin.collections.LongIterator;

public final class LongProgressionIterator extends LongIterator {
    private final long step;
    private final long end;
    private boolean hasMore;
    private long next;

    public LongProgressionIterator(long first, long last, long step) {
        this.step=step;
        end=last;
        hasMore=step>0L? first<=last : first>=last;
        next=hasMore? first:last;
    }

    @Override
    public boolean hasNext(){
        return this.hasMore;
    }

    @Override
    public long nextLong(){
        long value = this.next;
        // Stopping on end before adding step keeps last = Long.MAX_VALUE from overflowing. An
        // empty iterator starts with next == end and hasMore false, so its first call throws.
        if (value == this.end) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.next += this.step;
        }

        return value;
    }
}
