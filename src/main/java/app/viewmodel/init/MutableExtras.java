package app.viewmodel.init;

import S3.g_2;
import S3.l_2;

public final class MutableExtras extends Extras {

    public MutableExtras() {
        // Passing 1 sets bit 0, so the null argument is replaced by Extras.Empty.INSTANCE.
        this(null, 1, null);
    }

    public MutableExtras(Extras initialExtras) {
        super();
        l_2.e(initialExtras, "initialExtras");
        // Starts with every entry of initialExtras.
        getMap().putAll(initialExtras.getMap());
    }

    // Default-argument constructor: bit 0 of i selects the empty extras.
    public MutableExtras(Extras initialExtras, int i, g_2 marker) {
        this((i & 1) != 0 ? Extras.Empty.INSTANCE : initialExtras);
    }


    public final void put(Extras.Key key, Object value) {
        l_2.e(key, "key");
        getMap().put(key, value);
    }
}
