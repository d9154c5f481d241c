package app.coroutines;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import app.async.Resumable;
import app.debug.SuspendProbes;
import app.dispatch.UndispatchedStart;
import app.functions.Fuse;

public abstract class ScopeRunner {
    /**
     * Returns the block's result directly. If the block suspends, it returns the suspension marker
     * and the probe is told that cont is suspended.
     */
    public static final Object runScoped(Fuse block, Resumable cont) {
        ChildAwareScope scope = new ChildAwareScope(cont.getContext(), cont);
        Object result = UndispatchedStart.startOrReturn(scope, scope, block);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            SuspendProbes.onSuspended(cont);
        }
        return result;
    }
}
