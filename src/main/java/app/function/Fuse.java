package app.function;

/**
 * Merges two values into one; createStage returns the FuseStage form.
 */
public interface Fuse extends Transformable, e8.p_2 {

    FuseStage createStage();

    Object combine(Object param1, Object param2);

    interface FuseStage extends Stage, e8.p_2 {
    }

}
