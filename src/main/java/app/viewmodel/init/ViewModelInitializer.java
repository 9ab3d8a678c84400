/*
 * Immutable pair of a Java class and the function that builds an instance of it; ViewModelFactory
 * matches requests on the class and calls the function with the creation extras.
 */
package app.viewmodel.init;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ViewModelInitializer {

    private final Class clazz;
    private final Function1 initializer;

    public ViewModelInitializer(Class clazz, Function1 initializer) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.clazz = clazz;
        this.initializer = initializer;
    }

    public final Class getClazz() {
        return clazz;
    }

    public final Function1 getInitializer() {
        return initializer;
    }
}
