package app.function;

/**
 * Joins Lookup and Transformable, adding no members of its own.
 */
public interface Mapper extends Lookup, Transformable {
}
