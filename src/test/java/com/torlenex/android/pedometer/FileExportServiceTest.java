/*
 * Runs FileExportService through RouteFiles helpers into MediaStore entries. It checks the KML,
 * GPX and CSV text written, the broadcasts (a result message, then close_progress), the email
 * chooser, that the service stops, and that a write failure is not reported as success. The export
 * type is 1 for KML, 2 for GPX and 3 for CSV. The last test calls the older FileExport writer on a
 * plain file.
 */
package com.torlenex.android.pedometer;

import static com.torlenex.android.pedometer.RouteFiles.addRoute;
import static com.torlenex.android.pedometer.RouteFiles.app;
import static com.torlenex.android.pedometer.RouteFiles.broadcasts;
import static com.torlenex.android.pedometer.RouteFiles.export;
import static com.torlenex.android.pedometer.RouteFiles.media;
import static com.torlenex.android.pedometer.RouteFiles.newExportEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.export.DatabaseHolder;

@RunWith(RobolectricTestRunner.class)
public class FileExportServiceTest {
    /**
     * Broadcast expected after a successful export, including its export_result prefix.
     */
    static final String DONE = "export_result: Your activities have been exported successfully.";

    @Before
    public void setUp() {
        RouteFiles.setUp();
        // Metric units make the CSV report km, m and km/h, as its header shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit_pref", "metric").commit();
    }

    @After
    public void tearDown() {
        DatabaseHolder.close();
    }

    /**
     * Two points of seven values each. The CSV test shows the order as latitude, longitude,
     * distance in m, altitude, calories, speed and seconds elapsed.
     */
    static void addWalk(String name, String table) {
        addRoute(name, table, "12/17/25", new double[]{51.5, -0.12, 0, 10, 0, 0, 0},
                new double[]{51.501, -0.121, 750, 12.5, 30.5, 2.5, 300});
    }

    @Test
    public void exportAllRoutesWritesOneKmlWithEveryRoute() throws Exception {
        addWalk("Walk", "Walk");
        addWalk("Hike", "Hike");
        Uri uri = newExportEntry("All_Routes_Dec_17.kml", "kml");
        // Null names export every route, and false means no email.
        export(null, null, 1, false, uri);

        // The entry lands under the Documents folder. The document name is the file name without
        // .kml, followed by the app name.
        assertEquals("Documents/Walking_Odometer_Pro/Exported_Activities", media.entry(uri).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        String kml = media.text(uri);
        assertTrue(kml.contains("<name>All_Routes_Dec_17 / Walking Odometer Pro</name>"));
        assertTrue(kml.indexOf("<name>Hike</name>") < kml.indexOf("<name>Walk</name>"));
        // Each point is written as longitude,latitude,altitude, and points are separated by
        // spaces.
        assertTrue(kml.contains("<coordinates>\n-0.12,51.5,10.0 -0.121,51.501,12.5 \n</coordinates>"));
        assertEquals(Arrays.asList(DONE, "close_progress"), broadcasts);
        assertEquals(".FileExportService", RouteFiles.stoppedService());
    }

    @Test
    public void exportAllWithNoRoutesSaysSo() {
        export(null, null, 2, true, newExportEntry("All_Routes.gpx", "gpx"));

        assertEquals(Arrays.asList("export_result: You have no trails to export.", "close_progress"), broadcasts);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(".FileExportService", RouteFiles.stoppedService());
    }

    @Test
    public void exportOneRouteAsCsvWritesARowPerPointAndABlankLinePerPause() throws Exception {
        // A -9999 latitude and longitude pair marks a pause and becomes a blank CSV line. Worked
        // row: 1234.5 m is 1.235 km, altitude 12.5 shows 13.0, calories 30.5 show 31.0, speed 2.5
        // times 3.6 gives 9.0 km/h, and 300 s gives 00:05:00.
        addRoute("Walk", "Walk", "12/17/25", new double[]{51.5, -0.12, 0, 10, 0, 0, 0},
                new double[]{-9999, -9999, 0, 10, 0, 0, 60}, new double[]{51.501, -0.121, 1234.5, 12.5, 30.5, 2.5, 300});
        Uri uri = newExportEntry("Walk.csv", "csv");
        export("Walk", "Walk", 3, false, uri);

        assertEquals("Route Name,Latitude,Longitude,Distance (km),Route Date,Altitude (m),Calories burned,Speed (km/h),Time Elapsed\n"
                + "Walk,51.5,-0.12,0.0,12/17/25,10.0,0.0,0.0,00:00:00\n"
                + "\n"
                + "Walk,51.501,-0.121,1.235,12/17/25,13.0,31.0,9.0,00:05:00\n", media.text(uri));
        assertEquals(Arrays.asList(DONE, "close_progress"), broadcasts);
    }

    @Test
    public void emailSendsTheFileThroughTheChooser() {
        addWalk("Walk", "Walk");
        Uri uri = newExportEntry("Walk.gpx", "gpx");
        export("Walk", "Walk", 2, true, uri);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser is started from a service, which needs FLAG_ACTIVITY_NEW_TASK. It wraps an
        // ACTION_SEND with the exported entry as its stream.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(app.getString(R.string.email_full_progress), send.getStringExtra(Intent.EXTRA_TEXT));
        // The chooser follows instead of the result message.
        assertEquals(Arrays.asList("close_progress"), broadcasts);
    }

    @Test
    public void gpxHoldsATrackPerSegmentAndKmlEscapesNames() throws Exception {
        // Points and pauses alternate, so the two points form two segments and the trailing pause
        // opens no third track. The second track is named Track 2, with & escaped as &amp;.
        addRoute("Tom & Jerry", "TomJerry", "12/17/25", new double[]{51.5, -0.12, 0, 10, 0, 0, 0},
                new double[]{-9999, -9999, 0, 10, 0, 0, 60}, new double[]{51.501, -0.121, 750, 12.5, 30.5, 2.5, 300},
                new double[]{-9999, -9999, 750, 12.5, 30.5, 0, 300});
        Uri gpx = newExportEntry("t.gpx", "gpx");
        export("Tom & Jerry", "TomJerry", 2, false, gpx);
        Uri kml = newExportEntry("t.kml", "kml");
        export("Tom & Jerry", "TomJerry", 1, false, kml);

        String text = media.text(gpx);
        assertTrue(text.contains("creator=\"Walking Odometer Pro for Android\""));
        assertEquals(2, text.split("<trk>").length - 1);
        assertTrue(text.contains("<name>Tom &amp; Jerry Track 2</name>"));
        assertTrue(text.contains("<gpxtrkx:date>12/17/25</gpxtrkx:date>"));
        assertTrue(text.contains("<gpxtpx:calories>30.5</gpxtpx:calories>"));
        assertTrue(media.text(kml).contains("<name>Tom &amp; Jerry Track 2</name>"));
    }

    @Test
    public void aFileThatCannotBeWrittenIsNotReportedAsExportedNorShared() {
        addWalk("Walk", "Walk");
        String[] endings = {"kml", "gpx", "csv"};
        for (int type = 1; type <= 3; type++) {
            Uri uri = newExportEntry("Walk." + endings[type - 1], endings[type - 1]);
            // fullStorage makes writing to the entry fail. For each format there must be no
            // success message and close_progress must come last. Nothing is shared, even in the
            // CSV email case, and the service still stops.
            RouteFiles.fullStorage(uri);
            // Cleared each round so that only this export's broadcasts are checked.
            broadcasts.clear();
            export("Walk", "Walk", type, type == 3, uri);

            assertFalse(endings[type - 1], broadcasts.contains(DONE));
            assertEquals("close_progress", broadcasts.get(broadcasts.size() - 1));
            assertEquals(null, shadowOf(app).getNextStartedActivity());
            assertEquals(".FileExportService", RouteFiles.stoppedService());
        }
    }

    @Test
    public void olderKmlWriterEscapesTheTrailName() throws Exception {
        addWalk("Tom & Jerry", "TomJerry");
        Activity activity = Robolectric.setupActivity(Activity.class);
        File file = new File(app.getCacheDir(), "t.kml");
        // The older writer takes an Activity, a File and a ProgressDialog. Idling the looper lets
        // its posted work finish before the database is closed and the file is read.
        FileExport.exportWalkingActivityData(activity, "Tom & Jerry", "TomJerry", file, FileExport.KML, false, new ProgressDialog(activity));
        shadowOf(Looper.getMainLooper()).idle();
        RouteDatabase.closeDatabase();

        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(text.contains("<name>Tom &amp; Jerry / Walking Odometer Pro</name>"));
        // Three pieces mean that the escaped trail name appears as a name element exactly twice.
        assertEquals(3, text.split("<name>Tom &amp; Jerry</name>").length);
    }
}
