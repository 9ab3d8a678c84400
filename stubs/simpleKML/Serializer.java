// Stand-in for simpleKML.Serializer of the simpleKML library (not served): reads a KML file into the
// simpleKML.model classes with org.w3c.dom. Only reading, the part the app calls: the root feature
// (Document or Placemark), a Document's Placemarks, and of each Placemark its name, description,
// ExtendedData and LineString coordinates. Styles, LookAt and other geometries are skipped.
package simpleKML;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import simpleKML.model.Coordinate;
import simpleKML.model.Coordinates;
import simpleKML.model.Data;
import simpleKML.model.Document;
import simpleKML.model.ExtendedData;
import simpleKML.model.Feature;
import simpleKML.model.Geometry;
import simpleKML.model.Kml;
import simpleKML.model.LineString;
import simpleKML.model.Placemark;

public class Serializer {

    public Kml read(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        }
    }

    public Kml read(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        Kml kml = new Kml();
        if (!"kml".equals(root.getLocalName())) {
            return kml;
        }
        for (Element child : children(root, null)) {
            if ("Document".equals(child.getLocalName())) {
                Document document = new Document();
                readFeature(child, document);
                ArrayList<Feature> features = new ArrayList<Feature>();
                // Only direct Placemark children go into the feature list in this stub, so
                // Placemarks inside a Folder are dropped; simpleKML's own Document also lists
                // nested Folders and Documents as features.
                for (Element placemark : children(child, "Placemark")) {
                    features.add(readPlacemark(placemark));
                }
                document.setFeatureList(features);
                kml.setFeature(document);
                break;
            } else if ("Placemark".equals(child.getLocalName())) {
                kml.setFeature(readPlacemark(child));
                break;
            }
        }
        return kml;
    }

    private static Placemark readPlacemark(Element element) {
        Placemark placemark = new Placemark();
        readFeature(element, placemark);
        ArrayList<Geometry> geometries = new ArrayList<Geometry>();
        for (Element lineElement : children(element, "LineString")) {
            Coordinates coordinates = null;
            for (Element coordinatesElement : children(lineElement, "coordinates")) {
                coordinates = new Coordinates();
                ArrayList<Coordinate> list = new ArrayList<Coordinate>();
                for (String tuple : coordinatesElement.getTextContent().trim().split("\\s+")) {
                    if (tuple.length() == 0) {
                        continue;
                    }
                    // lng,lat[,alt]
                    String[] parts = tuple.split(",");
                    Coordinate coordinate = new Coordinate();
                    coordinate.setLongitude(Double.parseDouble(parts[0]));
                    coordinate.setLatitude(Double.parseDouble(parts[1]));
                    if (parts.length > 2) {
                        coordinate.setAltitude(Double.parseDouble(parts[2]));
                    }
                    list.add(coordinate);
                }
                coordinates.setList(list);
            }
            LineString lineString = new LineString();
            lineString.setCoordinates(coordinates);
            geometries.add(lineString);
        }
        placemark.setGeometryList(geometries);
        return placemark;
    }

    // Name ("" when missing), description (null when missing) and ExtendedData of a feature.
    private static void readFeature(Element element, Feature feature) {
        ArrayList<Element> names = children(element, "name");
        feature.setName(names.isEmpty() ? "" : names.get(0).getTextContent());
        ArrayList<Element> descriptions = children(element, "description");
        feature.setDescription(descriptions.isEmpty() ? null : descriptions.get(0).getTextContent());
        for (Element extended : children(element, "ExtendedData")) {
            ExtendedData extendedData = new ExtendedData();
            ArrayList<Data> dataList = new ArrayList<Data>();
            for (Element dataElement : children(extended, "Data")) {
                Data data = new Data();
                data.setName(dataElement.getAttribute("name"));
                ArrayList<Element> values = children(dataElement, "value");
                data.setValue(values.isEmpty() ? "" : values.get(0).getTextContent());
                dataList.add(data);
            }
            extendedData.setDataList(dataList);
            feature.setExtendedData(extendedData);
        }
    }

    // Child elements with the given local name (any name when null), in document order.
    private static ArrayList<Element> children(Node parent, String localName) {
        ArrayList<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(node.getLocalName()))) {
                list.add((Element) node);
            }
        }
        return list;
    }
}
