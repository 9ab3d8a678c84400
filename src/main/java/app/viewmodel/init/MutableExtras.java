package app.viewmodel.init;

import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MutableExtras extends CreationExtras {

    public MutableExtras() {
        // Passing 1 sets bit 0, so the null argument is replaced by CreationExtras.Empty.INSTANCE.
        this(null, 1, null);
    }

    public MutableExtras(CreationExtras initialExtras) {
        super();
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        // Starts with every entry of initialExtras.
        getMap().putAll(initialExtras.getMap());
    }

    // Default-argument constructor: bit 0 of i selects the empty extras.
    public MutableExtras(CreationExtras initialExtras, int i, DefaultConstructorMarker marker) {
        this((i & 1) != 0 ? CreationExtras.Empty.INSTANCE : initialExtras);
    }


    public final void put(CreationExtras.Key key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        getMap().put(key, value);
    }
}
