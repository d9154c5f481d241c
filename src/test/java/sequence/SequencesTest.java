/*
 * Uses the sequence package's SequencesKt from Java. A sequence built from a suspending block can
 * be mapped and read more than once. A sequence made over an iterator fails on its second
 * iteration.
 */
package sequence;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;
import org.junit.Test;

public class SequencesTest {
    @Test
    public void builtSequenceYieldsInOrderAndMaps() {
        // Seen from Java, the suspending block is a raw Function2 of the scope and the
        // continuation; yieldAll receives that continuation so it can suspend between items.
        Sequence seq = SequencesKt.buildSequence((Function2) (scope, cont) ->
                ((kotlin.sequences.SequenceScope) scope).yieldAll(Arrays.asList(1, 2, 3).iterator(), (Continuation) cont));

        // map is lazy, so the list 2, 4, 6 is computed only when toList pulls items: 1 gives 2, 2
        // gives 4, 3 gives 6.
        assertEquals(Arrays.asList(2, 4, 6), SequencesKt.toList(SequencesKt.map(seq, (Function1) x -> (Integer) x * 2)));
        // a built sequence can be iterated again
        assertEquals(Arrays.asList(1, 2, 3), SequencesKt.toList(seq));

        Sequence once = SequencesKt.asSequence(Arrays.asList("a", "b").iterator());
        assertEquals(Arrays.asList("a", "b"), SequencesKt.toList(once));
        // The first toList used up the single pass, so a second iterator() call is expected to
        // throw IllegalStateException.
        try {
            once.iterator();
            throw new AssertionError("a sequence over an iterator must be iterable only once");
        } catch (IllegalStateException expected) {
        }
    }
}
