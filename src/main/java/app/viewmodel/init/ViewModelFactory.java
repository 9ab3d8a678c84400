package app.viewmodel.init;

import S3.l_2;

import androidx.lifecycle.C_2;
import androidx.lifecycle.D_2;
import androidx.lifecycle.E_2;

/**
 * Builds a C_2 by matching the requested class against the registered initializers.
 */
public final class ViewModelFactory implements D_2.b_2 {

    private final ViewModelInitializer[] initializers;

    public ViewModelFactory(ViewModelInitializer... initializers) {
        l_2.e(initializers, "initializers");
        this.initializers = initializers;
    }

    @Override
    public C_2 a(Class aClass) {
        return E_2.a(this, aClass);
    }

    @Override
    public C_2 b(Class modelClass, Extras extras) {
        l_2.e(modelClass, "modelClass");
        l_2.e(extras, "extras");

        C_2 result = null;

        // Every initializer is checked, so when several match the same class the last one wins.
        for (ViewModelInitializer initializer : initializers) {
            if (l_2.a(initializer.getClazz(), modelClass)) {
                Object initializedVM = initializer.getInitializer().i(extras);
                if (initializedVM instanceof C_2) {
                    result = (C_2) initializedVM;
                } else {
                    result = null;
                }
            }
        }

        // Also thrown when the last match produced something other than a C_2.
        if (result == null) {
            throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
        } else {
            return result;
        }
    }
}
