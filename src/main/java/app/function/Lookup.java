/*
 * Declares a keyed lookup that is also a Kotlin property, with a Function1 getter stage.
 */
package app.function;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.KProperty;

public interface Lookup extends KProperty, Function1 {

    LookupStage createStage();

    interface LookupStage extends KProperty.Getter, Function1 {
    }

    Object get(Object key);

}
