// Stand-in for gpx.beans.Route of the GPX parser library (not served): a route that collects its
// points. Only the member the app calls (RoutePointExtensionParser).
package gpx.beans;

import java.util.ArrayList;

public class Route extends Extension {

    private final ArrayList<Waypoint> routePoints = new ArrayList<Waypoint>();

    public void addRoutePoint(Waypoint waypoint) {
        routePoints.add(waypoint);
    }
}
