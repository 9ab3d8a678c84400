// Stand-in for gpx.beans.GPX of the GPX parser library (not served): the <gpx> document, its
// creator, version and tracks. Only the members the app calls.
package gpx.beans;

import java.util.HashSet;
import java.util.LinkedHashSet;

public class GPX {

    private String creator;
    private String version;
    // Tracks keep the order of the file.
    private final HashSet<Track> tracks = new LinkedHashSet<Track>();

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void addTrack(Track track) {
        tracks.add(track);
    }

    public HashSet<Track> getTracks() {
        return tracks;
    }
}
