package sequence;

import e8.l_2;
import f8.g_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import t7.n_2;

abstract class SequenceOpsKt extends BaseSequenceOpsKt {
    public static List toList(Sequence sequence) {
        g_2.e(sequence, "<this>");
        // The whole sequence is consumed into an ArrayList before n_2.g is applied, so an endless
        // sequence never returns.
        return n_2.g(toArrayList(sequence));
    }


    /**
     * Elements are added in iteration order to the caller's collection, and that same instance is
     * returned.
     */
    public static final Collection toCollection(Sequence sequence, Collection collection) {
        g_2.e(sequence, "<this>");
        g_2.e(collection, "destination");
        Iterator it = sequence.iterator();
        while (it.hasNext()) {
            collection.add(it.next());
        }
        return collection;
    }


    public static final List toArrayList(Sequence sequence) {
        g_2.e(sequence, "<this>");
        return (List) toCollection(sequence, new ArrayList());
    }


    public static Sequence map(Sequence sequence, l_2 lookup) {
        g_2.e(sequence, "<this>");
        g_2.e(lookup, "transform");
        return new TransformingSequence(sequence, lookup);
    }
}
