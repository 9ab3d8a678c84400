// Stand-in for gpx.extensions.IExtensionParser of the GPX parser library (not served): the hooks
// that GPXParser calls for the <extensions> of each element. Written from the app's parsers.
package gpx.extensions;

import gpx.beans.GPX;
import gpx.beans.Route;
import gpx.beans.Track;
import gpx.beans.Waypoint;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface IExtensionParser {

    String getId();

    Object parseGPXExtension(Node node);

    Object parseRouteExtension(Node node);

    Object parseRoutePointExtension(Node node, Route rte);

    Object parseTrackExtension(Node node);

    Object parseWaypointExtension(Node node);

    void writeGPXExtensionData(Node node, GPX gpx, Document doc);

    void writeRouteExtensionData(Node node, Route rte, Document doc);

    void writeTrackExtensionData(Node node, Track trk, Document doc);

    void writeWaypointExtensionData(Node node, Waypoint wpt, Document doc);
}
