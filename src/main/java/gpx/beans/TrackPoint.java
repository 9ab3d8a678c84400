package gpx.beans;

/**
 * Class to represent GPX track point.
 */

public class TrackPoint extends Waypoint {

	// No need to implement anything unique at this time.

}
