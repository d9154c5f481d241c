package sequence;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.sequences.Sequence;

public abstract class SequenceScope {
    public abstract Object yieldValue(Object value, Continuation continuation);

    public abstract Object yieldAllIterator(Iterator iterator, Continuation continuation);

    /**
     * Returns the value from yieldAllIterator unchanged when it is the COROUTINE_SUSPENDED marker, and Unit.INSTANCE
     * otherwise.
     */
    public final Object yieldAllSequence(Sequence sequence, Continuation continuation) {
        Object result = yieldAllIterator(sequence.iterator(), continuation);
        // the coroutine was suspended while yielding the elements
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
