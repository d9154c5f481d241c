package app.function;

import kotlin.reflect.KMutableProperty;

/**
 * Joins Lookup and KMutableProperty, adding no members of its own.
 */
public interface Mapper extends Lookup, KMutableProperty {
}
