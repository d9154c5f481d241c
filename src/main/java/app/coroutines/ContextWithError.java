/*
 * Coroutine context that carries a Throwable beside another context and forwards get, plus, fold
 * and minusKey to that context unchanged. The cause is a plain field, not an element, so lookups
 * and folds never see it, and plus returns the delegate's combination, leaving the wrapper and its
 * cause behind.
 */
package app.coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ContextWithError implements CoroutineContext {
    public final Throwable cause;

    private final CoroutineContext delegate;

    public ContextWithError(Throwable cause, CoroutineContext delegate) {
        this.cause = cause;
        this.delegate = delegate;
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return delegate.get(key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return delegate.plus(context);
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return delegate.fold(initial, operation);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return delegate.minusKey(key);
    }
}
