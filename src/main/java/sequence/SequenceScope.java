package sequence;

import java.util.Iterator;

import s7.n_2;
import w7.c_2;

public abstract class SequenceScope {
    public abstract Object yieldValue(Object value, c_2 continuation);

    public abstract Object yieldAllIterator(Iterator iterator, c_2 continuation);

    /**
     * Returns the value from yieldAllIterator unchanged when it is the a_2.c() marker, and n_2.a
     * otherwise.
     */
    public final Object yieldAllSequence(Sequence sequence, c_2 continuation) {
        Object result = yieldAllIterator(sequence.iterator(), continuation);
        // the coroutine was suspended while yielding the elements
        if (result == kotlin.coroutines.intrinsics.a_2.c()) {
            return result;
        }
        return n_2.a;
    }
}
