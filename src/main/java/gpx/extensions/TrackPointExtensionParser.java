/*
 * Converts the gpxtpx:TrackPointExtension block of a track point to and from a map of strings.
 * parseWaypointExtension collects the text of the speed, calories, distance, clock and seconds
 * children into a HashMap keyed by those bare names. writeWaypointExtensionData reads a map of
 * that shape from the waypoint's extension data under getId() and emits the five elements again.
 * The other parse methods return an Integer holding 2, and the other write methods add nothing.
 */
package gpx.extensions;

import gpx.GPXParser;
import gpx.beans.GPX;
import gpx.beans.Route;
import gpx.beans.Track;
import gpx.beans.Waypoint;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TrackPointExtensionParser implements IExtensionParser {

	public static final String myID = "track_point_extension_id";	// id must be unique!!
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
	    return new Integer(2);
	}

	@Override
	public Object parseWaypointExtension(Node node) {

		// node = gpxtpx extension of trkpt element.

		HashMap<String,String> dataMap = new HashMap<String,String>();
		
		for(int idx=0; idx<node.getChildNodes().getLength(); idx++){	// steps through the extensions in the waypoint

			Node currentNode = node.getChildNodes().item(idx);

			if("gpxtpx:TrackPointExtension".equals(currentNode.getNodeName())){

				NodeList childList = currentNode.getChildNodes();
				int nodes = childList.getLength();
				// Unknown child names are skipped; if a name repeats, or several
				// TrackPointExtension elements occur, the later value overwrites the earlier one
				// in this single shared map.
				for(int i = 0; i < nodes; i++)
				{
					Node child = childList.item(i);
					if(child.getNodeName().equals("gpxtpx:speed"))
					{
						String speed = child.getTextContent();
						dataMap.put("speed",speed);
					}
					if(child.getNodeName().equals("gpxtpx:calories"))
					{
						String calories = child.getTextContent();
						dataMap.put("calories",calories);
					}
					if(child.getNodeName().equals("gpxtpx:distance"))
					{
						String distance = child.getTextContent();
						dataMap.put("distance",distance);
					}
					if(child.getNodeName().equals("gpxtpx:clock"))
					{
						String clock = child.getTextContent();
						dataMap.put("clock",clock);
					}
					if(child.getNodeName().equals("gpxtpx:seconds"))
					{
						String seconds = child.getTextContent();
						dataMap.put("seconds",seconds);
					}
				}

			}

		}

		// Returns an empty map, not null, when the node holds no TrackPointExtension.
		return dataMap;


	}

	@Override
	public void writeGPXExtensionData(Node node, GPX gpx, Document doc) {
	}

	@Override
	public void writeRouteExtensionData(Node node, Route rte, Document doc) {
		
	}

	@Override
	public void writeTrackExtensionData(Node node, Track trk, Document doc) {
		
	}

	@Override
	public void writeWaypointExtensionData(Node node, Waypoint wpt, Document doc) {
		// create this structure
		//<gpxtpx:TrackPointExtension>
		//  <gpxtpx:speed>0.0</gpxtpx:speed>
		//  <gpxtpx:calories>1</gpxtpx:calories>
		//  <gpxtpx:distance>0.0</gpxtpx:distance>
		//  <gpxtpx:clock>1386234880153</gpxtpx:clock>
		//  <gpxtpx:seconds>0</gpxtpx:seconds>
      //</gpxtpx:TrackPointExtension>



		HashMap<String,Object> extensionMap = wpt.getExtensionData();
		// Requires the waypoint to have extension data and, under getId(), a HashMap of String
		// values like the one parseWaypointExtension builds; the cast is unchecked, so a wrong
		// value type only fails when a value is read as a String below.
		HashMap<String,String> dataMap = (HashMap<String,String>)extensionMap.get(getId());
		Node gpxtpx_TrackPointExtension = doc.createElement("gpxtpx:TrackPointExtension");

			// Elements are always written in the order speed, calories, distance, clock, seconds,
			// whatever order they had when read; a key absent from the map passes null to
			// setTextContent.
			Node speed = doc.createElement("gpxtpx:speed");
			String spd = dataMap.get("speed");
			speed.setTextContent(spd);
			gpxtpx_TrackPointExtension.appendChild(speed);
			Node calories = doc.createElement("gpxtpx:calories");
			String cal = dataMap.get("calories");
			calories.setTextContent(cal);
			gpxtpx_TrackPointExtension.appendChild(calories);
			Node distance = doc.createElement("gpxtpx:distance");
			String dist = dataMap.get("distance");
			distance.setTextContent(dist);
			gpxtpx_TrackPointExtension.appendChild(distance);
			Node clock = doc.createElement("gpxtpx:clock");
			String cl = dataMap.get("clock");
			clock.setTextContent(cl);
			gpxtpx_TrackPointExtension.appendChild(clock);
			Node seconds = doc.createElement("gpxtpx:seconds");
			String s = dataMap.get("seconds");
			seconds.setTextContent(s);
			gpxtpx_TrackPointExtension.appendChild(seconds);
		node.appendChild(gpxtpx_TrackPointExtension);

	}


}
