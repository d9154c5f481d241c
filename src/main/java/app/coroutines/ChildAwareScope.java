package app.coroutines;

import kotlinx.coroutines.flow.internal.ChildCancelledException;
import kotlinx.coroutines.internal.z_2;

import app.async.Resumable;
import app.async.TaskContext;

final class ChildAwareScope extends z_2 {
    public ChildAwareScope(TaskContext context, Resumable parent) {
        super(context, parent);
    }

    @Override
    public boolean E(Throwable cause) {
        if (cause instanceof ChildCancelledException) {
            return true;
        }
        return w(cause);
    }
}
