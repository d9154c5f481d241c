/*
 * A long range with step 1 built on LongProgression, with value-based equality in which all empty
 * ranges are equal, an inclusive contains, and a shared EMPTY instance (1..0).
 */
package ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A range of values of type `Long`.
 */
public final class LongRange extends LongProgression  {
    public static final LongRange.Companion COMPANION = new LongRange.Companion(null);
    private static final LongRange EMPTY = new LongRange(1L, 0L);

    public LongRange(long start, long endInclusive) {
        super(start, endInclusive, 1L);
    }

    @Override
    public boolean equals(Object o){
        if(!(o instanceof LongRange))
        {
            return false;
        }
        else if(!(!this.isEmpty() || !((LongRange)o).isEmpty()))
        {
            return true;
        }
        else
        {
            if(this.getStart() == ((LongRange)o).getStart() && this.getLast() == ((LongRange)o).getLast())
            {
                return true;
            }
            return false;
        }
    }

    @Override
    public int hashCode(){
        // Every empty range hashes to -1. Otherwise each bound is folded to 32 bits by XOR with
        // its upper half: >>> binds tighter than ^, so this is start ^ (start >>> 32).
        return this.isEmpty() ? -1 : (int)(31 * (this.getStart() ^ this.getStart() >>> 32) + (this.getLast() ^ this.getLast() >>> 32));
    }

    public boolean isEmpty(){
        return this.getStart() > this.getLast();
    }

    /**
     * Both ends are inclusive, so 1..3 contains 3; an empty range contains nothing.
     */
    public boolean contains(long value){
        return this.getStart() <= value && value <= this.getLast();
    }

    @Override
    public String toString(){
        return this.getStart()+".."+this.getLast();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
