package app.function;

/**
 * Yields a value with no input; createStage returns the SourceStage form.
 */
public interface Source extends Transformable, e8.a_2 {

    SourceStage createStage();

    interface SourceStage extends Stage, e8.a_2 {
    }

    Object get();
}
