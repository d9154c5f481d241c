package sequence;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;

/**
 * Public entry points. Each method only forwards to the matching helper, so any change in
 * behaviour belongs in that helper.
 */
public abstract class SequencesKt extends SequenceOpsKt {
    public static Sequence buildSequence(Function2 block) {
        return SequenceBuilderKt.buildSequence(block);
    }

    public static Sequence asSequence(Iterator iterator) {
        return OnceSequenceKt.asSequence(iterator);
    }

    public static Sequence map(Sequence sequence, Function1 transform) {
        return SequenceOpsKt.map(sequence, transform);
    }

    public static List toList(Sequence sequence) {
        return SequenceOpsKt.toList(sequence);
    }
}
