/* Stand-in for the t1 report SDK (not served by any registry): same package, class and member names, only the members the app calls. It keeps the stats it is given and sends no report. */
package t1;

import android.content.Context;

public final class ReportLauncher {
    private ActivityStats stats;

    ReportLauncher() {
    }

    public void setStats(ActivityStats stats) {
        this.stats = stats;
    }

    public void launch(Context context) {
    }
}
