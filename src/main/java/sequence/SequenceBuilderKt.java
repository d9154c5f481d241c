package sequence;

import java.util.Iterator;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

abstract class SequenceBuilderKt {
    /**
     * Each iterator() call builds a fresh iterator from block, so the returned sequence can be
     * iterated more than once.
     */
    public static Sequence buildSequence(final Function2 block) {
        Intrinsics.checkNotNullParameter(block, "block");
        return new Sequence(){
            @Override
            public Iterator iterator() {
                return SequenceBuilderKt.buildIterator(block);
            }
        };
    }

    public static final Iterator buildIterator(Function2 block) {
        Intrinsics.checkNotNullParameter(block, "block");
        // The stdlib's SequenceBuilderIterator is private to kotlin.sequences; its iterator() builds one.
        return kotlin.sequences.SequencesKt.iterator(block);
    }
}
