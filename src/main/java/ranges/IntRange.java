/*
 * An int range with step 1 on top of kotlin's IntProgression, with value-based equality in which
 * all empty ranges are equal. EMPTY (1..0) is the shared empty instance, reached through getEmpty
 * or COMPANION.
 */
package ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

/**
 * An integer range with a step value of 1.
 */
public final class IntRange extends IntProgression{
    public static final Companion COMPANION = new Companion(null);
    private static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    public static final IntRange getEmpty() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object o){
        if(!(o instanceof IntRange))
        {
            return false;
        }
        else if(!(!this.isEmpty() || !((IntRange)o).isEmpty()))
        {
            return true;
        }
        else
        {
            if(this.getFirst() == ((IntRange)o).getFirst() && this.getLast() == ((IntRange)o).getLast())
            {
                return true;
            }
            return false;
        }
    }

    @Override
    public int hashCode(){
        // Every empty range hashes to -1, consistent with equals; otherwise 1..3 gives 31*1+3 =
        // 34.
        return this.isEmpty() ? -1 : 31 * this.getFirst() + this.getLast();
    }

    @Override
    public boolean isEmpty(){
        return this.getFirst() > this.getLast();
    }

    @Override
    public String toString() {
        // Empty ranges print their bounds too, such as 1..0.
        return this.getFirst()+".."+this.getLast();
    }

    public boolean contains(int value) {
        return this.getFirst() <= value && value <= this.getLast();
    }



    public Integer getEndInclusive() {
        return getLast();
    }

    public Integer getStartInclusive() {
        return getFirst();
    }

    public static final class Companion {
        private Companion() {
        }
        public final IntRange getEmpty() {
            return IntRange.getEmpty();
        }
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
