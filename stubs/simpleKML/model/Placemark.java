// Stand-in for simpleKML.model.Placemark of the simpleKML library (not served): a <Placemark> and
// its geometries.
package simpleKML.model;

import java.util.List;

public class Placemark extends Feature {

    private List<Geometry> geometryList;

    public List<Geometry> getGeometryList() {
        return geometryList;
    }

    public void setGeometryList(List<Geometry> geometryList) {
        this.geometryList = geometryList;
    }
}
