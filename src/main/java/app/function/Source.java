/*
 * Declares a no-argument value source as a Kotlin property, with a Function0 getter stage.
 */
package app.function;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KProperty;

public interface Source extends KProperty, Function0 {

    SourceStage createStage();

    interface SourceStage extends KProperty.Getter, Function0 {
    }

    Object get();
}
