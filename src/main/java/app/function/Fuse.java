/*
 * Declares a two-argument Kotlin property-like function whose combine joins two values, with a
 * Function2 getter stage.
 */
package app.function;

import kotlin.jvm.functions.Function2;
import kotlin.reflect.KProperty;

public interface Fuse extends KProperty, Function2 {

    FuseStage createStage();

    Object combine(Object param1, Object param2);

    interface FuseStage extends KProperty.Getter, Function2 {
    }

}
