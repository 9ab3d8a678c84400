/* Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps, not served by any registry): same package, class and member names, only the members the app calls. Maps a point to the MapView's pixels with the Web Mercator projection (256 px world at zoom 0,
 * scaled by the screen density), the camera target at the view's centre. */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final View view;

    Projection(CameraPosition camera, View view) {
        this.camera = camera;
        this.view = view;
    }

    public Point toScreenLocation(LatLng location) {
        double world = 256 * Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density;
        double x = (mercatorX(location) - mercatorX(camera.target)) * world + view.getWidth() / 2.0;
        double y = (mercatorY(location) - mercatorY(camera.target)) * world + view.getHeight() / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    private static double mercatorX(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double mercatorY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
