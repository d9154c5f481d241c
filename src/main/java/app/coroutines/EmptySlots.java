package app.coroutines;

import app.async.Resumable;

// Shared empty array of waiters
public abstract class EmptySlots {
    /**
     * A zero-length array has no elements to change, so every caller can share this one instance.
     */
    public static final Resumable[] EMPTY = new Resumable[0];
}
