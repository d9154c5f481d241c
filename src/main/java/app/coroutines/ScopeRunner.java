/*
 * Runs a block inside a new ChildAwareScope built from the caller's continuation and its context,
 * starting it undispatched on the current thread. It returns the block's result directly, or the
 * suspension marker after telling the debug probes that the caller suspended.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.intrinsics.UndispatchedKt;

public abstract class ScopeRunner {
    public static final Object runScoped(Function2 block, Continuation cont) {
        ChildAwareScope scope = new ChildAwareScope(cont.getContext(), cont);
        Object result = UndispatchedKt.startUndispatchedOrReturn(scope, scope, block);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(cont);
        }
        return result;
    }
}
