/* Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps, not served by any registry): same package, class and member names, only the members the app calls. A line drawn on the map: like the SDK it copies the points of its options when added; the
 * stand-in keeps them with width and color in public fields. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    public final List<LatLng> points;
    public float width = 10f;
    public int color = 0xFF000000;
    private final List<Polyline> shown;

    public Polyline(PolylineOptions options, List<Polyline> shown) {
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.shown = shown;
    }

    public void remove() {
        shown.remove(this);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
