package app.function;

/**
 * Joins Fuse and Transformable, adding no members of its own.
 */
public interface Combiner extends Fuse, Transformable {
}
