package app.function;

import kotlin.reflect.KMutableProperty;

/**
 * Joins Source and KMutableProperty, adding no members of its own.
 */
public interface Pipeline extends Source, KMutableProperty {
}
