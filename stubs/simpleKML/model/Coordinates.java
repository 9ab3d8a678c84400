// Stand-in for simpleKML.model.Coordinates of the simpleKML library (not served): the tuples of a
// <coordinates> element, in file order.
package simpleKML.model;

import java.util.ArrayList;

public class Coordinates {

    private ArrayList<Coordinate> list;

    public ArrayList<Coordinate> getList() {
        return list;
    }

    public void setList(ArrayList<Coordinate> list) {
        this.list = list;
    }
}
