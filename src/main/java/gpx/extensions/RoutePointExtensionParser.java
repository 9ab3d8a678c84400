/*
 * Reads route points stored inside a route point's extension block and adds them to a route.
 * parseRoutePointExtension scans the node's children for gpxx:RoutePointExtension elements, hands
 * each gpxx:rpt child inside them to a GPXParser to build a Waypoint, and passes every non-null
 * result to rte.addRoutePoint. The other parse methods return an Integer holding 2 without reading
 * their node, and the write methods produce no output.
 */
package gpx.extensions;

import android.util.Log;

import gpx.GPXParser;
import gpx.beans.GPX;
import gpx.beans.Route;
import gpx.beans.Track;
import gpx.beans.Waypoint;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RoutePointExtensionParser implements IExtensionParser {

	/**
	 * Returned by getId to identify this parser among the others.
	 */
	public static final String myID = "RoutePointExtensionParser";	// id must be unique!!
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

		boolean extensionHasWaypoints = false;
		Log.i("Parsing","Parsing RouteExtension");
		
		for(int idx=0; idx<node.getChildNodes().getLength(); idx++){	// steps through the extensions in the routepoint
			
	    	Node currentNode = node.getChildNodes().item(idx);
	    	
			if("gpxx:RoutePointExtension".equals(currentNode.getNodeName())){
				
				Log.i("Parsing", "gpxx:RoutePointExtension");
				
				for(int idx1=0; idx1<currentNode.getChildNodes().getLength(); idx1++){	// steps through the route elements
					
					Node rptNode = currentNode.getChildNodes().item(idx1);
				
					if("gpxx:rpt".equals(rptNode.getNodeName())){
						
						Waypoint waypoint = gpxParser.parseWaypoint(rptNode);
						
						// The route gains points as a side effect of parsing; the returned Boolean
						// only says whether at least one rpt produced a Waypoint, and it is false
						// when there is no gpxx:RoutePointExtension or no gpxx:rpt child.
						if (waypoint != null) {
							extensionHasWaypoints = true;
							rte.addRoutePoint(waypoint);
						}
				
					}
					
				}
				
			}
			
		}
		
	    return (extensionHasWaypoints) ? Boolean.valueOf(true) : Boolean.valueOf(false);	// returns an object.

	}

	@Override
	public Object parseTrackExtension(Node node) {
	    return new Integer(2);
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
		
	}

	@Override
	public void writeWaypointExtensionData(Node node, Waypoint wpt, Document doc) {
		
	}


}
