package app.viewmodel.init;

import R3.l_2;

/**
 * Immutable pairing of a model class with the initializer the factory runs for it.
 */
public final class ViewModelInitializer {

    private final Class clazz;
    private final l_2 initializer;

    public ViewModelInitializer(Class clazz, l_2 initializer) {
        S3.l_2.e(clazz, "clazz");
        S3.l_2.e(initializer, "initializer");
        this.clazz = clazz;
        this.initializer = initializer;
    }

    public final Class getClazz() {
        return clazz;
    }

    public final l_2 getInitializer() {
        return initializer;
    }
}
