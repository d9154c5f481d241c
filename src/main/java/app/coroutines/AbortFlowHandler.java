/*
 * Lets an abort exception pass silently only when its owner is the given collector; an exception
 * owned by anything else is rethrown.
 */
package app.coroutines;

import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.AbortFlowException;

public abstract class AbortFlowHandler {
    public static final void rethrowUnlessOwn(AbortFlowException e, FlowCollector flowEmitter) {
        if (e.owner != flowEmitter)
            throw e;
    }
}
