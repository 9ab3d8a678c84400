// Stand-in for simpleKML.model.Coordinate of the simpleKML library (not served): one lng,lat[,alt]
// tuple; the altitude is 0 when the tuple has none.
package simpleKML.model;

public class Coordinate {

    private double longitude;
    private double latitude;
    private double altitude;

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }
}
