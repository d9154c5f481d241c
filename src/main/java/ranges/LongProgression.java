/*
 * Base for long progressions: validates the step, stores start and the computed last element, and
 * iterates through LongProgressionIterator. last is the final value actually reached, so the
 * iterator's stop test on last is exact.
 */
package ranges;

import kotlin.collections.LongIterator;
import kotlin.internal.ProgressionUtilKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A progression of values of type `Long`.
 */
public abstract class LongProgression implements Iterable{
    public static final Companion COMPANION = new Companion(null);
    private final long start;
    private final long last;
    private final long step;

    public LongProgression(long start, long endInclusive, long step){
        if (step == 0L) {
            throw new IllegalArgumentException("Step must be non-zero.");
        } else if (step == Long.MIN_VALUE) {
            // Negating Long.MIN_VALUE overflows back to itself, so a negative step of that size
            // cannot be reversed.
            throw new IllegalArgumentException("Step must be greater than Long.MIN_VALUE to avoid overflow on negation.");
        } else {
            this.start = start;
            // Rounds the end to a value reachable in whole steps: start 0, end 10 and step 3 give
            // last 9.
            this.last = ProgressionUtilKt.getProgressionLastElement(start, endInclusive, step);
            this.step = step;
        }
    }

    /**
     * Gets the start value of the progression.
     */
    public final long getStart(){
        return this.start;
    }

    /**
     * Gets the last value of the progression.
     */
    public final long getLast(){
        return this.last;
    }

    @Override
    public LongIterator iterator(){
        return new LongProgressionIterator(start, last, step);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
