package app.coroutines;

import kotlin.coroutines.Continuation;

// Shared empty array of waiters
public abstract class EmptySlots {
    /**
     * A zero-length array has no elements to change, so every caller can share this one instance.
     */
    public static final Continuation[] EMPTY = new Continuation[0];
}
