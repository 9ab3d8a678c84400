/*
 * Reads and writes the date kept in a track's gpxtrkx:TrackExtension element. parseTrackExtension
 * returns the text of a gpxtrkx:date child as the track's extension value. writeTrackExtensionData
 * rebuilds the same two-level element from the String stored under myID in the track's extension
 * data, so a date read by one can be written back by the other. The remaining parse methods return
 * an Integer holding 2, and the remaining write methods do nothing.
 */
package gpx.extensions;

import android.util.Log;

import gpx.GPXParser;
import gpx.beans.GPX;
import gpx.beans.Route;
import gpx.beans.Track;
import gpx.beans.Waypoint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TrackExtensionParser implements IExtensionParser {

	public static final String myID = "track_extension_id";	// id must be unique!!
	private GPXParser gpxParser = new GPXParser();
	private int counter = 1;

	
	@Override
	public String getId() {
		return myID;
	}

	@Override
	public Object parseGPXExtension(Node node) {
	    return new Integer(2);
	}

	@Override
	public Object parseRouteExtension(Node node) {
	    return new Integer(2);
	}

	@Override
	public Object parseRoutePointExtension(Node node, Route rte) {
	    return new Integer(2);
	}

	@Override
	public Object parseTrackExtension(Node node) {

		// node = gpxtrkx extension of trk element.

		for(int idx=0; idx<node.getChildNodes().getLength(); idx++){	// steps through the extensions in the track

			Node currentNode = node.getChildNodes().item(idx);

			// Children are scanned in document order; if a TrackExtension has no date child, the
			// scan moves on to later TrackExtension siblings.
			if("gpxtrkx:TrackExtension".equals(currentNode.getNodeName())){

				Log.i("Parsing", "gpxtrkx:TrackExtension");

				NodeList childList = currentNode.getChildNodes();
				int nodes = childList.getLength();
				for(int i = 0; i < nodes; i++)
				{
					Node child = childList.item(i);
					if(child.getNodeName().equals("gpxtrkx:date"))
					{
						String date_value = child.getTextContent();
						Log.i("date_value", "date_value:" + date_value);
						// Returns on the first date found, so any later gpxtrkx:date elements are
						// ignored.
						return child.getTextContent();
					}
				}

			}

		}

		// default when no date element is present
		return "3/7/1963";


	}

	@Override
	public Object parseWaypointExtension(Node node) {
	    return new Integer(2);
	}

	@Override
	public void writeGPXExtensionData(Node node, GPX gpx, Document doc) {
	}

	@Override
	public void writeRouteExtensionData(Node node, Route rte, Document doc) {
		
	}

	@Override
	public void writeTrackExtensionData(Node node, Track trk, Document doc) {
		// create this structure
		//<gpxtrkx:TrackExtension>
    	//<gpxtrkx:date>3/7/63</gpxtrkx:date>
    	//</gpxtrkx:TrackExtension>
		
			Node gpxtrkx_TrackExtension = doc.createElement("gpxtrkx:TrackExtension");
				Element gpxtrkx_date = doc.createElement("gpxtrkx:date");
				// Requires the track to hold extension data with a String under myID; with no map
				// this call throws, and a value of another type fails the cast.
				String date = (String) trk.getExtensionData().get(myID);
				gpxtrkx_date.setTextContent(date);
				gpxtrkx_TrackExtension.appendChild(gpxtrkx_date);
			node.appendChild(gpxtrkx_TrackExtension);
			
		
		
	}

	@Override
	public void writeWaypointExtensionData(Node node, Waypoint wpt, Document doc) {
		
	}


}
