/* Stand-in for the t1 report SDK (not served by any registry): same package, class and member names, only the members the app calls. It keeps the stats it is given and sends no report. */
package t1;

import android.content.Context;

public final class ReportFactory {
    private ReportFactory() {
    }

    public static void init(Context context) {
    }

    public static ReportLauncher createLauncher() {
        return new ReportLauncher();
    }
}
