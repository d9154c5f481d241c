package app.function;

/**
 * Yields a value for one key; createStage returns the LookupStage form.
 */
public interface Lookup extends Transformable, e8.l_2 {

    LookupStage createStage();

    interface LookupStage extends Stage, e8.l_2 {
    }

    Object get(Object key);

}
