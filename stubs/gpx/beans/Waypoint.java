// Stand-in for gpx.beans.Waypoint of the GPX parser library (not served): a point (<trkpt>) with
// latitude, longitude, elevation and extension data. Only the members the app calls.
package gpx.beans;

public class Waypoint extends Extension {

    private double latitude;
    private double longitude;
    private double elevation;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getElevation() {
        return elevation;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }
}
