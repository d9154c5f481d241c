package app.coroutines;

import app.async.TaskContext;
import app.functions.Fuse;

/**
 * Carries a cause next to a context. Every call goes to the delegate, so the results of plus and
 * minusKey do not keep the cause.
 */
public final class ContextWithError implements TaskContext {
    public final Throwable cause;

    private final TaskContext delegate;

    public ContextWithError(Throwable cause, TaskContext delegate) {
        this.cause = cause;
        this.delegate = delegate;
    }

    @Override
    public TaskContext.Element get(TaskContext.Key key) {
        return delegate.get(key);
    }

    @Override
    public TaskContext plus(TaskContext context) {
        return delegate.plus(context);
    }

    @Override
    public Object fold(Object initial, Fuse operation) {
        return delegate.fold(initial, operation);
    }

    @Override
    public TaskContext minusKey(TaskContext.Key key) {
        return delegate.minusKey(key);
    }
}
