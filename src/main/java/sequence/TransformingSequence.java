package sequence;

import e8.l_2;
import f8.g_2;

import java.util.Iterator;

/**
 * A lazy view: transformer.b runs on each source element only when next() is called.
 */
public final class TransformingSequence implements Sequence {
    private final l_2 transformer;
    private final Sequence sequence;

    public TransformingSequence(Sequence sequence, l_2 transformer) {
        g_2.e(sequence, "sequence");
        g_2.e(transformer, "transformer");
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
                return TransformingSequence.getTransformer(TransformingSequence.this).b(sourceIterator.next());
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

    public static final l_2 getTransformer(TransformingSequence transformingSequence) {
        return transformingSequence.transformer;
    }
}
