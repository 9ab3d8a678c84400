// Stand-in for simpleKML.model.Document of the simpleKML library (not served): a <Document> and the
// features (Placemarks) it holds, in file order.
package simpleKML.model;

import java.util.List;

public class Document extends Feature {

    private List<Feature> featureList;

    public List<Feature> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<Feature> featureList) {
        this.featureList = featureList;
    }
}
