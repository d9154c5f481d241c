package sequence;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

/**
 * A lazy view: transformer.invoke runs on each source element only when next() is called.
 */
public final class TransformingSequence implements Sequence {
    private final Function1 transformer;
    private final Sequence sequence;

    public TransformingSequence(Sequence sequence, Function1 transformer) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        Intrinsics.checkNotNullParameter(transformer, "transformer");
        this.sequence = sequence;
        this.transformer = transformer;
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            // Each iterator gets its own source iterator, so separate iterations do not share a
            // position.
            private final Iterator sourceIterator = TransformingSequence.getSequence(TransformingSequence.this).iterator();

            @Override
            public boolean hasNext() {
                return sourceIterator.hasNext();
            }

            @Override
            public Object next() {
                return TransformingSequence.getTransformer(TransformingSequence.this).invoke(sourceIterator.next());
            }

            @Override
            public void remove() {
                // Removal is never supported, even if the source iterator allows it.
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        };
    }

    public static final Sequence getSequence(TransformingSequence transformingSequence) {
        return transformingSequence.sequence;
    }

    public static final Function1 getTransformer(TransformingSequence transformingSequence) {
        return transformingSequence.transformer;
    }
}
