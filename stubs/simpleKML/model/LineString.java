// Stand-in for simpleKML.model.LineString of the simpleKML library (not served): a <LineString> and
// its coordinates.
package simpleKML.model;

public class LineString extends Geometry {

    private Coordinates coordinates;

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }
}
