package gpx.beans;

/**
 * Class to represent GPX route point.
 */

public class RoutePoint extends Waypoint {

	// No need to implement anything unique at this time.

}
