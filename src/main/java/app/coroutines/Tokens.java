/*
 * Shared sentinel symbols marking a null value, a value not yet set, and completion.
 */
package app.coroutines;

import kotlinx.coroutines.internal.Symbol;

public abstract class Tokens {
    public static final Symbol nullToken = new Symbol("NULL");
    public static final Symbol uninitializedToken = new Symbol("UNINITIALIZED");
    public static final Symbol doneToken = new Symbol("DONE");
}
