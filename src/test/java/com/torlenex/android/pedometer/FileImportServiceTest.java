/*
 * Robolectric tests of route import, mostly as round trips. Each test seeds the route database
 * through the RouteFiles helpers, writes a GPX or KML file, then removes the route. It then
 * imports the file and checks the AllTables summary rows, the route's point table, and the
 * broadcasts recorded in order ("import_result: …" followed by "close_progress"). Most tests call
 * importUri directly, but two go through FileImportDialog or the older ImportDialog as a tap
 * would. setUp resets the RouteFiles state and selects metric units before each test, and tearDown
 * closes DatabaseHolder after it.
 */
package com.torlenex.android.pedometer;

import static com.torlenex.android.pedometer.RouteFiles.addRoute;
import static com.torlenex.android.pedometer.RouteFiles.app;
import static com.torlenex.android.pedometer.RouteFiles.broadcasts;
import static com.torlenex.android.pedometer.RouteFiles.dateMs;
import static com.torlenex.android.pedometer.RouteFiles.db;
import static com.torlenex.android.pedometer.RouteFiles.document;
import static com.torlenex.android.pedometer.RouteFiles.export;
import static com.torlenex.android.pedometer.RouteFiles.importUri;
import static com.torlenex.android.pedometer.RouteFiles.newExportEntry;
import static com.torlenex.android.pedometer.RouteFiles.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.export.DatabaseHolder;
import app.export.FileImportDialog;

@RunWith(RobolectricTestRunner.class)
public class FileImportServiceTest {
    /**
     * Seven values per point. The asserts below show index 0 and 1 read back as Lat and Lng and
     * index 6 as Seconds; END's 61, 1500 and 600 reappear as the route's calories, distance and
     * time in AllTables.
     */
    static final double[] START = {51.5, -0.12, 0, 10, 0, 0, 0};
    static final double[] MIDDLE = {51.501, -0.121, 750, 12.5, 30.5, 2.5, 300};
    static final double[] END = {51.502, -0.122, 1500, 11, 61, 2.5, 600};

    @Before
    public void setUp() {
        RouteFiles.setUp();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit_pref", "metric").commit();
    }

    @After
    public void tearDown() {
        DatabaseHolder.close();
    }

    /**
     * Builds the broadcast text that an import with the given result string sends, so expected
     * lists can be written as done(R.string.x), "close_progress".
     */
    static String done(int message) {
        return "import_result: " + app.getString(message);
    }

    /** Exports the route "Walk" into a new file, then deletes the route as the user would. */
    static Uri exportAndDelete(int fileType, String ending) {
        Uri uri = newExportEntry("Walk." + ending, ending);
        export("Walk", "Walk", fileType, false, uri);
        // Both the point table and its AllTables row go, so the import has to recreate them rather
        // than find them.
        db().execSQL("DROP TABLE Walk");
        db().execSQL("DELETE FROM AllTables");
        // Clearing here leaves only the import's own broadcasts for the asserts.
        broadcasts.clear();
        // The result is dropped; the call is made now so a later stoppedService check refers to
        // the import, not this export.
        RouteFiles.stoppedService();
        return uri;
    }

    @Test
    public void importGpxCreatesTheRouteTableAndItsRow() throws Exception {
        // Two points, so the imported table must hold exactly two rows.
        addRoute("Walk", "Walk", "12/17/25", START, END);
        // File type 2 writes GPX and type 1 writes KML, as the mapping in the next test also uses.
        Uri uri = exportAndDelete(2, "gpx");
        importUri(uri);

        // The date text comes back as milliseconds via dateMs, followed by END's calories 61,
        // distance 1500 and seconds 600.
        assertEquals(Arrays.asList("Walk|Walk|" + dateMs("12/17/25") + "|61|1500|600"), rows("SELECT * FROM AllTables"));
        assertEquals(2, rows("SELECT * FROM Walk").size());
        assertEquals(Arrays.asList(done(R.string.import_result_success), "close_progress"), broadcasts);
        // The service stops itself after reporting, even on success.
        assertEquals(".FileImportService", RouteFiles.stoppedService());
    }

    @Test
    public void routesExportedAsGpxAndKmlImportBackUnchanged() throws Exception {
        // Each pass rebuilds the same route, so the loop's cleanup at its end is needed for the
        // next format to start from an empty database.
        for (String ending : new String[]{"kml", "gpx"}) {
            addRoute("Walk", "Walk", "12/17/25", START, MIDDLE, END);
            // Snapshots taken before export are the expected values after import, so any column
            // lost or rounded on the way fails the test.
            List<String> points = rows("SELECT * FROM Walk");
            List<String> summary = rows("SELECT * FROM AllTables");
            importUri(exportAndDelete(ending.equals("kml") ? 1 : 2, ending));

            // The format is passed as the message so a failure says which one broke.
            assertEquals(ending, points, rows("SELECT * FROM Walk"));
            assertEquals(ending, summary, rows("SELECT * FROM AllTables"));
            db().execSQL("DROP TABLE Walk");
            db().execSQL("DELETE FROM AllTables");
        }
    }

    @Test
    public void filesOfOtherAppsAreRefusedWithTheirMessage() throws Exception {
        // The creator attribute names another app, which the import refuses as file_not_supported.
        importUri(document("track.gpx", "application/gpx+xml", "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"Other\">"
                + "<trk><name>Run</name><trkseg><trkpt lat=\"1\" lon=\"2\"/></trkseg></trk></gpx>"));
        // A KML without this app's document header is reported as invalid_import instead.
        importUri(document("doc.kml", "application/octet-stream", "<kml xmlns=\"http://www.opengis.net/kml/2.2\">"
                + "<Document><Placemark><name>Run</name></Placemark></Document></kml>"));

        assertEquals(Arrays.asList(done(R.string.file_not_supported), "close_progress",
                done(R.string.invalid_import), "close_progress"), broadcasts);
        // Only AllTables and the android_metadata table that Android's SQLite keeps remain, so
        // neither refused file created a table.
        assertEquals(Arrays.asList("AllTables", "android_metadata"),
                rows("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name"));
    }

    @Test
    public void aPickedFileIsImportedUnderAFreeNameAndSegmentsBecomeRoutes() throws Exception {
        // The point with -9999 coordinates sits between MIDDLE and END; the asserts show the
        // points on each side of it landing in separate routes.
        addRoute("Walk", "Walk", "12/17/25", START, MIDDLE, new double[]{-9999, -9999, 750, 12.5, 30.5, 0, 300}, END);
        Uri uri = newExportEntry("Walk.kml", "kml");
        export("Walk", "Walk", 1, false, uri);
        // The dialog lists File objects, so the exported text is copied into a real file in the
        // cache directory.
        File file = new File(app.getCacheDir(), "Walk.kml");
        try (FileWriter out = new FileWriter(file)) {
            out.write(RouteFiles.media.text(uri));
        }
        FileImportDialog dialog = new FileImportDialog(Robolectric.setupActivity(Activity.class));
        dialog.showFiles(new ArrayList<>(Arrays.asList(file)));
        dialog.show();
        ListView list = dialog.findViewById(R.id.file_import_list);
        list.performItemClick(null, 0, 0);
        // The tap only queues FileImportService; RouteFiles.run executes it with the intent the
        // tap started.
        RouteFiles.run(FileImportService.class, shadowOf(app).getNextStartedService());

        // "Walk" is still present, so the first segment is stored as "Walk$" in table Walk_, and
        // the second segment becomes "Walk Track 2".
        assertEquals(Arrays.asList("Walk", "Walk$", "Walk Track 2"), rows("SELECT Name FROM AllTables"));
        // Only START and MIDDLE are in the first segment, newest first by the ORDER BY.
        assertEquals(Arrays.asList("Walk$|51.501|-0.121|300", "Walk$|51.5|-0.12|0"),
                rows("SELECT Name, Lat, Lng, Seconds FROM Walk_ ORDER BY Seconds DESC"));
        // The second segment holds END alone.
        assertEquals(1, rows("SELECT * FROM WalkTrack2").size());
    }

    /** The older import: ImportDialog lists the file, a tap reads it with GPXImport or KMLImport. */
    static void importWithOldDialog(File file) {
        ImportDialog dialog = new ImportDialog(Robolectric.setupActivity(Activity.class));
        dialog.setFileList(new ArrayList<>(Arrays.asList(file)));
        dialog.show();
        ((ListView) dialog.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Runs the work the tap posted to the main looper, so the import is finished when the
        // caller reads the database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oldImportsLeaveARouteAloneWhoseTableHasTheSameName() throws Exception {
        // Route name MyWalk with table Walk is exported as GPX, then its table and row are
        // removed.
        addRoute("MyWalk", "Walk", "12/17/25", START, END);
        Uri uri = newExportEntry("MyWalk.gpx", "gpx");
        export("MyWalk", "Walk", 2, false, uri);
        db().execSQL("DROP TABLE Walk");
        db().execSQL("DELETE FROM AllTables");
        File gpx = new File(app.getCacheDir(), "MyWalk.gpx");
        try (FileWriter out = new FileWriter(gpx)) {
            out.write(RouteFiles.media.text(uri));
        }
        // Summary text shared by both placemarks of the handwritten KML, in the description form
        // that the KML import parses.
        String desc = "<description>Date: 12/17/25 | Distance: 1.5 km | Time: 00:10:00 | Elevation Gain: 1 meters"
                + " | Energy Consumption: 61 Calories</description>";
        File kml = new File(app.getCacheDir(), "MyWalk.kml");
        try (FileWriter out = new FileWriter(kml)) {
            // One Point placemark plus one LineString placemark with two coordinates, whose
            // ExtendedData carries per-point values as comma-ended lists.
            out.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>MyWalk / Walking Odometer Pro</name>"
                    + "<Placemark><name>MyWalk</name>" + desc + "<Point><coordinates>-0.12,51.5,80</coordinates></Point></Placemark>"
                    + "<Placemark><name>MyWalk</name>" + desc + "<ExtendedData>"
                    + "<Data name=\"speedstring\"><value>0.0,2.5,</value></Data><Data name=\"caloriestring\"><value>0.0,61.0,</value></Data>"
                    + "<Data name=\"formattedtimestring\"><value>00:00:00,00:10:00,</value></Data>"
                    + "<Data name=\"distancestring\"><value>0.0,1500.0,</value></Data><Data name=\"secondsstring\"><value>0,600,</value></Data>"
                    + "</ExtendedData><LineString><coordinates>-0.12,51.5,10.0 -0.122,51.502,11.0</coordinates></LineString>"
                    + "</Placemark></Document></kml>");
        }
        // Added after the files are written: a different route already owns the table name MyWalk
        // that both imports would use.
        addRoute("My Walk", "MyWalk", "12/17/25", START, MIDDLE, END);

        importWithOldDialog(gpx);
        importWithOldDialog(kml);
        RouteDatabase.closeDatabase();

        // "My Walk" keeps table MyWalk, the GPX import gets MyWalk_, and the KML import, finding
        // MyWalk taken as a name too, gets MyWalk$ with MyWalk__.
        assertEquals(Arrays.asList("My Walk|MyWalk", "MyWalk|MyWalk_", "MyWalk$|MyWalk__"), rows("SELECT Name, TableName FROM AllTables"));
        // The three points of "My Walk" are untouched.
        assertEquals(3, rows("SELECT * FROM MyWalk").size());
        assertEquals(2, rows("SELECT * FROM MyWalk_").size());
        assertEquals(2, rows("SELECT * FROM MyWalk__").size());
    }

    @Test
    public void kilojoulesAndMilesInTheKmlDescriptionReadBackAsCalories() throws Exception {
        // US units with kilojoules make the exported KML description carry miles and kilojoules
        // instead of kilometres and calories.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit_pref", "us")
                .putString("energy_unit_pref", "kilojoules").commit();
        addRoute("Walk", "Walk", "12/17/25", START, END);
        importUri(exportAndDelete(1, "kml"));

        // Calories and time come back exact, while the distance reads back as 1497 rather than the
        // 1500 put in.
        assertEquals(Arrays.asList("61|1497|600"), rows("SELECT Calories, Distance, Time FROM AllTables"));
    }

    @Test
    public void anImportedNameThatGivesAnotherRoutesTableGetsATableOfItsOwn() throws Exception {
        addRoute("My Walk", "MyWalk", "12/17/25", START, END);
        // "MyWalk" as GPX, "mywalk" as KML: both name the table of "My Walk"
        String[][] files = {{"gpx", "MyWalk"}, {"kml", "mywalk"}};
        for (String[] file : files) {
            Uri uri = newExportEntry("w." + file[0], file[0]);
            export("My Walk", "MyWalk", file[0].equals("kml") ? 1 : 2, false, uri);
            // The exported text is renamed before import, and the MIME type is chosen per format.
            importUri(document("w." + file[0], file[0].equals("kml") ? "application/vnd.google-earth.kml+xml" : "application/gpx+xml",
                    RouteFiles.media.text(uri).replace("My Walk", file[1])));

            // The existing route's table still holds only its own two points.
            assertEquals(file[0], Arrays.asList("My Walk", "My Walk"), rows("SELECT Name FROM MyWalk"));
            // Each import gets its own table, its name plus "_", while the route keeps its name as
            // written in the file.
            assertEquals(file[0], Arrays.asList("My Walk|MyWalk", file[1] + "|" + file[1] + "_"), rows("SELECT Name, TableName FROM AllTables"));
            assertEquals(file[0], 2, rows("SELECT * FROM " + file[1] + "_").size());
            // Cleanup removes only the imported route, so "My Walk" stays for the next pass.
            db().execSQL("DROP TABLE " + file[1] + "_");
            db().execSQL("DELETE FROM AllTables WHERE Name = ?", new Object[]{file[1]});
        }
    }

    @Test
    public void aTrackNamedLikeAnSqlWordIsReportedAsAFailedImport() throws Exception {
        // The creator is this app's, so the file is not refused as foreign; the track name "Order"
        // is an SQL keyword.
        importUri(document("order.gpx", "application/gpx+xml", "<?xml version=\"1.0\"?><gpx version=\"1.1\" "
                + "creator=\"Walking Odometer Pro for Android\"><trk><name>Order</name><trkseg/></trk></gpx>"));

        // The failure is reported as import_failed, and the service still stops afterwards.
        assertEquals(Arrays.asList(done(R.string.import_failed), "close_progress"), broadcasts);
        assertEquals(".FileImportService", RouteFiles.stoppedService());
    }
}
