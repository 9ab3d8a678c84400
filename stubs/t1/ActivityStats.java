/* Stand-in for the t1 report SDK (not served by any registry): same package, class and member names, only the members the app calls. It keeps the stats it is given and sends no report. */
package t1;

import android.location.Location;

import java.util.Date;
import java.util.Set;

public final class ActivityStats {
    public enum ActivityKind {
        UNKNOWN
    }

    private static final ActivityStats INSTANCE = new ActivityStats();

    private ActivityKind kind = ActivityKind.UNKNOWN;
    private Date date;
    private Location location;
    private Set<String> tags;

    private ActivityStats() {
    }

    public static ActivityStats getInstance() {
        return INSTANCE;
    }

    public ActivityKind getKind() {
        return kind;
    }

    public Date getDate() {
        return date;
    }

    public Location getLocation() {
        return location;
    }

    public ActivityStats withKind(ActivityKind kind) {
        this.kind = kind;
        return this;
    }

    public ActivityStats withDate(Date date) {
        this.date = date;
        return this;
    }

    public ActivityStats withLocation(Location location) {
        this.location = location;
        return this;
    }

    public ActivityStats withTags(Set<String> tags) {
        this.tags = tags;
        return this;
    }
}
