// Stand-in for simpleKML.model.Kml of the simpleKML library (not served): the <kml> root and its
// feature. Only the members the app calls, plus the setter the stand-in Serializer fills it with.
package simpleKML.model;

public class Kml {

    private Feature feature;

    public Feature getFeature() {
        return feature;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }
}
