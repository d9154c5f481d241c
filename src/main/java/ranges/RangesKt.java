package ranges;

import kotlin.ranges.IntProgression;

abstract class RangesKt {

    public static int maxOf(int a, int b) {
        return a < b ? b : a;
    }

    public static int minOf(int a, int b) {
        return a > b ? b : a;
    }

    public static long minOf(long a, long b) {
        return !(a > b) ? a:b;
    }

    /**
     * Returns [value] limited to the range [minimum]..[maximum].
     *
     * @throws IllegalArgumentException if [maximum] is less than [minimum].
     */
    public static int coerceIn(int value, int minimum, int maximum) {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + ".");
        } else {
            // Example: coerceIn(12, 0, 10) gives 10, coerceIn(-3, 0, 10) gives 0.
            return value < minimum ? minimum : (value > maximum ? maximum : value);
        }
    }
    public static long coerceIn(long value, long minimum, long maximum) {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + ".");
        } else {
            return value < minimum ? minimum : (value > maximum ? maximum : value);
        }
    }

    /**
     * Returns a progression from [start] down to [endInclusive] with the step -1.
     */
    public static IntProgression downTo(int start, int endInclusive)  {
        // With step -1, downTo(3, 1) covers 3, 2, 1.
        return IntProgression.Companion.fromClosedRange(start, endInclusive, -1);
    }

    /**
     * Returns a range from [start] up to but excluding [endExclusive].
     *
     * If [endExclusive] is less than or equal to [start], then the returned range is empty.
     */
    public static IntRange until(int start, int endExclusive)  {
        // endExclusive - 1 would overflow at Integer.MIN_VALUE, so that case returns the empty
        // range directly. until(0, 3) gives 0..2.
        return endExclusive <= Integer.MIN_VALUE ? IntRange.COMPANION.getEmpty() : new IntRange(start, endExclusive - 1);
    }

}
