package sequence;

import e8.p_2;
import f8.g_2;

import java.util.Iterator;

abstract class SequenceBuilderKt {
    /**
     * Each iterator() call builds a fresh iterator from block, so the returned sequence can be
     * iterated more than once.
     */
    public static Sequence buildSequence(final p_2 block) {
        g_2.e(block, "block");
        return new Sequence(){
            @Override
            public Iterator iterator() {
                return SequenceBuilderKt.buildIterator(block);
            }
        };
    }

    public static final Iterator buildIterator(p_2 block) {
        g_2.e(block, "block");
        SequenceBuilderIterator sbi = new SequenceBuilderIterator();
        sbi.setNextContinuation(kotlin.coroutines.intrinsics.a_2.a(block, sbi, sbi));
        return sbi;
    }
}
