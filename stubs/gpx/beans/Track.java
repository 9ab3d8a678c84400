// Stand-in for gpx.beans.Track of the GPX parser library (not served): a <trk> with its name,
// description, points and extension data. Only the members the app calls.
package gpx.beans;

import java.util.ArrayList;

public class Track extends Extension {

    private String name;
    private String description;
    private ArrayList<Waypoint> trackPoints;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<Waypoint> getTrackPoints() {
        return trackPoints;
    }

    public void setTrackPoints(ArrayList<Waypoint> trackPoints) {
        this.trackPoints = trackPoints;
    }
}
