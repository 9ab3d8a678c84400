package app.viewmodel.init;

import R3.l_2;

import androidx.lifecycle.D_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects initializers in the order they are added. A later entry for the same class overrides an
 * earlier one in the factory.
 */
public final class InitializerRegistry {

    private final List entries = new ArrayList();

    public final void addInitializer(X3.b_2 clazz, l_2 initializer) {
        S3.l_2.e(clazz, "clazz");
        S3.l_2.e(initializer, "initializer");
        entries.add(new ViewModelInitializer(Q3.a_2.a(clazz), initializer));
    }

    public final D_2.b_2 build() {
        // The factory gets its own array, so later adds do not change a factory already built.
        return new ViewModelFactory(Arrays.copyOf((ViewModelInitializer[]) entries.toArray(new ViewModelInitializer[0]),
                entries.size()));
    }

}
