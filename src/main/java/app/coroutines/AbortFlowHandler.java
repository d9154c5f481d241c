package app.coroutines;

import kotlinx.coroutines.flow.internal.AbortFlowException;

public abstract class AbortFlowHandler {
    public static final void rethrowUnlessOwn(AbortFlowException e, kotlinx.coroutines.flow.c_2 flowEmitter) {
        // An abort carrying a different emitter belongs to another flow and must propagate; only
        // this emitter's own abort is swallowed.
        if (e.e != flowEmitter)
            throw e;
    }
}
