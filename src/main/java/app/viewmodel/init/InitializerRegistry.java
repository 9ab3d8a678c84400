/*
 * Collects class-and-function pairs for ViewModel creation and turns them into a ViewModelFactory.
 * build copies the list into a fresh array, so entries added afterwards do not reach a factory
 * that was already built.
 */
package app.viewmodel.init;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

public final class InitializerRegistry {

    private final List entries = new ArrayList();

    public final void addInitializer(KClass clazz, Function1 initializer) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        // Duplicates are kept; the factory lets the last entry registered for a class decide.
        entries.add(new ViewModelInitializer(JvmClassMappingKt.getJavaClass(clazz), initializer));
    }

    public final ViewModelProvider.Factory build() {
        return new ViewModelFactory(Arrays.copyOf((ViewModelInitializer[]) entries.toArray(new ViewModelInitializer[0]),
                entries.size()));
    }

}
