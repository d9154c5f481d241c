/*
 * Pooled slot that an owner claims and then drains of waiting continuations on release.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;

public abstract class Slot {
    public abstract boolean tryClaim(Object slotOwner);
    public abstract Continuation[] takeWaiters(Object slotOwner);
}
