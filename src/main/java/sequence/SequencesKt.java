package sequence;

import e8.l_2;
import e8.p_2;

import java.util.Iterator;
import java.util.List;

/**
 * Public entry points. Each method only forwards to the matching helper, so any change in
 * behaviour belongs in that helper.
 */
public abstract class SequencesKt extends SequenceOpsKt {
    public static Sequence buildSequence(p_2 block) {
        return SequenceBuilderKt.buildSequence(block);
    }

    public static Sequence asSequence(Iterator iterator) {
        return OnceSequenceKt.asSequence(iterator);
    }

    public static Sequence map(Sequence sequence, l_2 transform) {
        return SequenceOpsKt.map(sequence, transform);
    }

    public static List toList(Sequence sequence) {
        return SequenceOpsKt.toList(sequence);
    }
}
