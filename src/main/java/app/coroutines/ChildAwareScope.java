/*
 * Scope coroutine that absorbs a child's ChildCancelledException by reporting it handled without
 * cancelling itself; any other child failure cancels this scope through cancelImpl with that
 * cause.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.flow.internal.ChildCancelledException;
import kotlinx.coroutines.internal.ScopeCoroutine;

final class ChildAwareScope extends ScopeCoroutine {
    public ChildAwareScope(CoroutineContext context, Continuation parent) {
        super(context, parent);
    }

    @Override
    public boolean childCancelled(Throwable cause) {
        if (cause instanceof ChildCancelledException) {
            return true;
        }
        return cancelImpl$kotlinx_coroutines_core(cause);
    }
}
