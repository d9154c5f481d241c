package app.function;

/**
 * Joins Source and Transformable, adding no members of its own.
 */
public interface Pipeline extends Source, Transformable {
}
