package app.export;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public abstract class GeoDistance {

    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        // This method uses the Haversine formula to figure the distance between two latitude/longitude locations.

        // First check for invalid values
        if ((lat1 == 0.0 && lon1 == 0.0) || (lat2 == 0.0 && lon2 == 0.0)) {
            return 0.0;
        }

        final double PI = Math.PI;

        // This assumes the earth is a sphere.
        double R = 6371; // Radius of earth

        double dLon = (lon2 - lon1) * PI / 180;
        double lat1InRad = lat1 * PI / 180;
        double lat2InRad = lat2 * PI / 180;
        double dLat = (lat2 - lat1) * PI / 180;
        double a = sin(dLat / 2) * sin(dLat / 2) +
                sin(dLon / 2) * sin(dLon / 2) * cos(lat1InRad) * cos(lat2InRad);
        double c = atan2(sqrt(a), sqrt(1 - a));
        double output = R * 2 * c;
        // R is in kilometres, so the result is scaled to metres. For example, one degree of
        // latitude along a meridian gives about 111195 m.
        return output * 1000;
    }
}
