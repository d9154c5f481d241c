package app.function;

import kotlin.reflect.KMutableProperty;

/**
 * Joins Fuse and KMutableProperty, adding no members of its own.
 */
public interface Combiner extends Fuse, KMutableProperty {
}
