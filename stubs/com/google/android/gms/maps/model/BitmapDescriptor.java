/* Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps, not served by any registry): same package, class and member names, only the members the app calls. A marker icon: the stand-in keeps the bitmap. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
