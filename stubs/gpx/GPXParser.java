// Stand-in for gpx.GPXParser of the GPX parser library (not served). Reads and writes GPX 1.1 with
// org.w3c.dom and calls every registered IExtensionParser on the <extensions> element of each
// <trk> and <trkpt>. Written from the app's callers (importers, exporters, extension parsers).
package gpx;

import gpx.beans.GPX;
import gpx.beans.Track;
import gpx.beans.Waypoint;
import gpx.extensions.IExtensionParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses a GPX stream into GPX, Track and Waypoint beans and writes them back. Only parsers added
 * through addExtensionParser before a parse or write are consulted, each in the order added. Each
 * parser's result is stored on the track or point under that parser's getId. On writing, every
 * track gets exactly one trkseg.
 */
public class GPXParser {

    // Prefixes that the extension parsers write, declared on <gpx> when the document uses them.
    private static final String[][] EXTENSION_NAMESPACES = {
            {"gpxtpx", "http://www.garmin.com/xmlschemas/TrackPointExtension/v1"},
            {"gpxtrkx", "http://www.garmin.com/xmlschemas/TrackStatsExtension/v1"},
            {"gpxx", "http://www.garmin.com/xmlschemas/GpxExtensions/v3"}};

    private final ArrayList<IExtensionParser> extensionParsers = new ArrayList<IExtensionParser>();

    public void addExtensionParser(IExtensionParser parser) {
        extensionParsers.add(parser);
    }

    /**
     * Not namespace aware, so the extension parsers see prefixed names ("gpxtpx:speed"). A missing
     * creator or track name reads as "".
     */
    public GPX parseGPX(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        GPX gpx = new GPX();
        gpx.setCreator(root.getAttribute("creator"));
        gpx.setVersion(root.getAttribute("version"));
        for (Node trk : children(root, "trk")) {
            Track track = new Track();
            track.setName(childText(trk, "name"));
            track.setDescription(childText(trk, "desc"));
            for (Node ext : children(trk, "extensions")) {
                for (IExtensionParser parser : extensionParsers) {
                    track.addExtensionData(parser.getId(), parser.parseTrackExtension(ext));
                }
            }
            ArrayList<Waypoint> points = new ArrayList<Waypoint>();
            // Points from all trkseg elements of a track are joined into one list in document
            // order, so a parse followed by a write yields a single segment.
            for (Node seg : children(trk, "trkseg")) {
                for (Node trkpt : children(seg, "trkpt")) {
                    Waypoint point = parseWaypoint(trkpt);
                    if (point != null) {
                        points.add(point);
                    }
                }
            }
            track.setTrackPoints(points);
            gpx.addTrack(track);
        }
        return gpx;
    }

    /** A point element (wpt, trkpt, rtept or the like); null when it lacks lat or lon. */
    public Waypoint parseWaypoint(Node node) {
        Element element = (Element) node;
        if (!element.hasAttribute("lat") || !element.hasAttribute("lon")) {
            return null;
        }
        Waypoint point = new Waypoint();
        point.setLatitude(Double.parseDouble(element.getAttribute("lat")));
        point.setLongitude(Double.parseDouble(element.getAttribute("lon")));
        String ele = childText(node, "ele");
        if (ele.length() > 0) {
            point.setElevation(Double.parseDouble(ele.trim()));
        }
        for (Node ext : children(node, "extensions")) {
            for (IExtensionParser parser : extensionParsers) {
                point.addExtensionData(parser.getId(), parser.parseWaypointExtension(ext));
            }
        }
        return point;
    }

    public void writeGPX(GPX gpx, OutputStream out) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("gpx");
        doc.appendChild(root);
        root.setAttribute("xmlns", "http://www.topografix.com/GPX/1/1");
        root.setAttribute("version", gpx.getVersion());
        root.setAttribute("creator", gpx.getCreator());
        for (Track track : gpx.getTracks()) {
            Element trk = append(doc, root, "trk");
            if (track.getName() != null) {
                append(doc, trk, "name").setTextContent(track.getName());
            }
            if (track.getDescription() != null) {
                append(doc, trk, "desc").setTextContent(track.getDescription());
            }
            if (track.getExtensionData() != null) {
                Element ext = append(doc, trk, "extensions");
                for (IExtensionParser parser : extensionParsers) {
                    parser.writeTrackExtensionData(ext, track, doc);
                }
            }
            Element seg = append(doc, trk, "trkseg");
            if (track.getTrackPoints() != null) {
                for (Waypoint point : track.getTrackPoints()) {
                    Element trkpt = append(doc, seg, "trkpt");
                    trkpt.setAttribute("lat", String.valueOf(point.getLatitude()));
                    trkpt.setAttribute("lon", String.valueOf(point.getLongitude()));
                    append(doc, trkpt, "ele").setTextContent(String.valueOf(point.getElevation()));
                    if (point.getExtensionData() != null) {
                        Element ext = append(doc, trkpt, "extensions");
                        for (IExtensionParser parser : extensionParsers) {
                            parser.writeWaypointExtensionData(ext, point, doc);
                        }
                    }
                }
            }
        }
        for (String[] ns : EXTENSION_NAMESPACES) {
            if (usesPrefix(root, ns[0])) {
                root.setAttribute("xmlns:" + ns[0], ns[1]);
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
    }

    private static Element append(Document doc, Node parent, String name) {
        Element element = doc.createElement(name);
        parent.appendChild(element);
        return element;
    }

    private static boolean usesPrefix(Element element, String prefix) {
        NodeList all = element.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            // Names are matched as raw text because the document is built without namespace
            // support, so an element named "gpxtpx:speed" counts for the prefix gpxtpx.
            if (all.item(i).getNodeName().startsWith(prefix + ":")) {
                return true;
            }
        }
        return false;
    }

    // Child elements of parent with the given name, in document order.
    private static ArrayList<Node> children(Node parent, String name) {
        ArrayList<Node> list = new ArrayList<Node>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && name.equals(nodes.item(i).getNodeName())) {
                list.add(nodes.item(i));
            }
        }
        return list;
    }

    // Text of the first child element with the given name, or "" when there is none.
    private static String childText(Node parent, String name) {
        ArrayList<Node> list = children(parent, name);
        return list.isEmpty() ? "" : list.get(0).getTextContent();
    }
}
