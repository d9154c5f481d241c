package sequence;

import f8.g_2;

import java.util.Iterator;

abstract class OnceSequenceKt extends BaseSequencesKt {
    public static final Sequence constrainOnce(Sequence sequence) {
        g_2.e(sequence, "<this>");
        // An already constrained sequence is returned as is, so wrapping twice never nests.
        return sequence instanceof ConstrainedOnceSequence ? sequence : new ConstrainedOnceSequence(sequence);
    }

    public static Sequence asSequence(final Iterator iterator) {
        g_2.e(iterator, "<this>");
        // Every iterator() call would hand out the same shared iterator.
        return constrainOnce(new Sequence() {
            @Override
            public Iterator iterator() {
                return iterator;
            }
        });
    }
}
