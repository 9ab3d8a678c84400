/* Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps, not served by any registry): same package, class and member names, only the members the app calls. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
