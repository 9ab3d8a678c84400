/*
 * Creates ViewModels from the class-and-function pairs passed in, as InitializerRegistry.build
 * does. The create method that takes extras compares each entry's class with the requested one by
 * equality, so a subclass or superclass never matches, and calls the function with the extras.
 */
package app.viewmodel.init;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.Intrinsics;

/**
 * Builds a ViewModel by matching the requested class against the registered initializers.
 */
public final class ViewModelFactory implements ViewModelProvider.Factory {

    /**
     * Stored as passed, without a copy.
     */
    private final ViewModelInitializer[] initializers;

    public ViewModelFactory(ViewModelInitializer... initializers) {
        Intrinsics.checkNotNullParameter(initializers, "initializers");
        this.initializers = initializers;
    }

    @Override
    public ViewModel create(Class aClass) {
        // Delegates to the interface's default method, not to the overload below.
        return ViewModelProvider.Factory.super.create(aClass);
    }

    @Override
    public ViewModel create(Class modelClass, CreationExtras extras) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        Intrinsics.checkNotNullParameter(extras, "extras");

        ViewModel result = null;

        // Every matching entry runs in order, so with duplicates the last one decides; a later
        // result that is not a ViewModel resets result to null.
        for (ViewModelInitializer initializer : initializers) {
            if (Intrinsics.areEqual(initializer.getClazz(), modelClass)) {
                Object initializedVM = initializer.getInitializer().invoke(extras);
                if (initializedVM instanceof ViewModel) {
                    result = (ViewModel) initializedVM;
                } else {
                    result = null;
                }
            }
        }

        // Also thrown when the last match produced something other than a ViewModel.
        if (result == null) {
            throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
        } else {
            return result;
        }
    }
}
