// Stand-in for simpleKML.model.Geometry of the simpleKML library (not served): base of the
// geometries of a Placemark.
package simpleKML.model;

public abstract class Geometry {
}
