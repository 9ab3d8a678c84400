/*
 * Tests the route map screen under Robolectric, using a route written straight into the database:
 * a walk of two segments split by a pause row. The route runs due north along longitude 11, so
 * each point's latitude gives its metres. Each test writes the route, opens Map on its table, then
 * waits in mapOf for the map and its asynchronously placed distance markers. It then checks lines,
 * markers, info windows, the altitude chart, live recording broadcasts or the result sent back on
 * Back. The @Before step resets the shared broadcast bus and the @After step closes the database,
 * so no test sees another test's receivers.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.export.DatabaseHolder;
import app.export.PulseView;
import app.export.UnitFormat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private static final double M = 1 / 111195.0; // degrees of latitude in a metre

    @Before
    public void freshBroadcastBus() throws Exception {
        // Without the sliding panel library's resources the screen's layout cannot inflate, so
        // every test here is skipped rather than failed.
        assumeTrue("Map's layout needs slidinguppanel's R: tools/link-resources.sh must link library-3.4.0's res",
                getClass().getClassLoader().getResource("com/sothree/slidinguppanel/library/R.class") != null);
        // Clearing the static singleton makes the next getInstance build a new bus bound to this
        // test's application; otherwise receivers registered by an earlier test's activity would
        // still get this test's broadcasts.
        Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance"); // it outlives each test's app
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @After
    public void closeDatabase() {
        // Closes the shared database after each test so the next test opens it again for its own
        // application.
        DatabaseHolder.close();
    }

    /**
     * Rows as RouteRecordingService writes them: 1200 m north in 4 points, a pause marker, then
     * 800 m more in 3 points, starting 100 m further on.
     */
    private static void writeRoute() {
        // Registers the route under name Walk and table walk before its point rows are added.
        RouteTables.add("Walk", "walk", 0, 100, 2000, 1380);
        // metres north (-1: the pause marker), distance, seconds, altitude
        int[][] rows = {{0, 0, 0, 500}, {400, 400, 240, 510}, {800, 800, 480, 520}, {1200, 1200, 720, 515},
                {-1, 1200, 800, 515}, {1300, 1200, 900, 515}, {1700, 1600, 1140, 505}, {2100, 2000, 1380, 500}};
        // Each row becomes one point; the pause row stores -9999 as both latitude and longitude,
        // and Map splits the track there, as the two segment lines and the Pause and Resume
        // markers show.
        for (int[] r : rows) {
            // Values follow the table's columns: name, lat, lng, formatted time, distance, date,
            // altitude, two fixed values, then seconds; e.g. row {400, 400, 240, 510} stores
            // at(400).latitude, lng 11, formatElapsed(240), 400 m, 510 m altitude and 240 s.
            RouteTables.db().execSQL("INSERT INTO walk VALUES ('Walk', ?, ?, ?, ?, '1/2/25', ?, 0, 1.5, ?)", new Object[]{
                    r[0] < 0 ? -9999 : at(r[0]).latitude, r[0] < 0 ? -9999 : 11, UnitFormat.formatElapsed(r[2]), r[1], r[3], r[2]});
        }
    }

    /**
     * Builds Map with the table and trail name extras it reads and runs it through create, start
     * and resume via setup().
     */
    private static Map open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Map.class)
                .putExtra("tableName", "walk").putExtra("trailName", "Walk");
        return Robolectric.buildActivity(Map.class, intent).setup().get();
    }

    /** The map Map was given, once the km/mile placer's `markers` markers have arrived. */
    private static GoogleMap mapOf(Map activity, int markers) throws InterruptedException {
        // A one-element array lets the callback hand the map back out.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Polls up to 300 times, idling the main looper and sleeping 10 ms each turn (about 3 s),
        // until the map has arrived and holds at least the asked number of markers; on timeout it
        // returns what it has, possibly null, and the caller's assertions fail.
        for (int i = 0; i < 300 && (map[0] == null || map[0].markers.size() < markers); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return map[0];
    }

    /**
     * With 111195 m to a degree, at(400) is 48 + 400/111195 ≈ 48.0035973; the 1e-9 degree
     * tolerance in the checks is roughly a tenth of a millimetre.
     */
    private static LatLng at(double metres) {
        return new LatLng(48 + metres * M, 11);
    }

    /**
     * Checks the count first, then each point's latitude against the expected metres; longitude is
     * not compared since every point sits at 11.
     */
    private static void assertPoints(List<LatLng> points, double... metres) {
        assertEquals(metres.length, points.size());
        for (int i = 0; i < metres.length; i++) {
            assertEquals(at(metres[i]).latitude, points.get(i).latitude, 1e-9);
        }
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void routeBecomesSegmentLinesStartFinishPauseAndKilometreMarkers() throws Exception {
        writeRoute();
        // Set before opening so Map starts on the terrain type, GoogleMap.MAP_TYPE_TERRAIN being
        // 3.
        prefs.edit().putString("map_pref", "terrainmap").commit();
        Map activity = open();
        // Six markers: the four route markers plus one per whole kilometre of the 2000 m route.
        GoogleMap map = mapOf(activity, 6);

        assertEquals(4, map.polylines.size()); // an outline and a line per segment
        // Indexes 1 and 3 are the lines of the first and second segments, the even indexes their
        // outlines; the pause row is in neither.
        assertPoints(map.polylines.get(1).points, 0, 400, 800, 1200);
        assertPoints(map.polylines.get(3).points, 1300, 1700, 2100);
        List<String> titles = new ArrayList<>();
        for (Marker m : map.markers) titles.add(m.getTitle());
        assertEquals(List.of("Pause", "Start", "Finish", "Resume", "Km 1", "Km 2"), titles);
        // Pause stands on the last point before the pause row and Resume on the first after it,
        // 100 m further north; Km 2 stands on the final row, whose distance is exactly 2000.
        assertEquals(at(1200).latitude, map.markers.get(0).options.position.latitude, 1e-9);
        assertEquals(at(1300).latitude, map.markers.get(3).options.position.latitude, 1e-9);
        assertEquals(at(2100).latitude, map.markers.get(5).options.position.latitude, 1e-9);
        assertEquals(20, map.getCameraPosition().zoom, 0);
        assertEquals(3, map.mapType);

        // Start's window describes the first segment: its 1200 m of distance.
        View start = activity.getInfoContents(map.markers.get(1));
        assertEquals("Start", text(start, R.id.title));
        assertEquals("1.2 km", text(start, R.id.snippet));
        assertEquals("00:13:20", text(start, R.id.snippet2)); // the segment lasted to the pause row
        View km2 = activity.getInfoContents(map.markers.get(5));
        assertEquals("Time at Km 2", text(km2, R.id.stats2));
        assertEquals("00:23:00", text(km2, R.id.snippet)); // the time of the row the marker stands on
        // 00:11:00 is 660 s, which equals 1380 s at Km 2 minus 720 s at the 1200 m row, the first
        // row at or past 1 km.
        assertEquals("00:11:00 / km", text(km2, R.id.snippet2));
        // Header line: the rows' date, the total 2000 m and the last row's 1380 s.
        assertEquals("1/2/25 | 2.0 km | 00:23:00", text(activity.getWindow().getDecorView(), R.id.stats));

        // Menu picks switch the type live (2 is satellite, 4 hybrid) and store the last choice
        // under map_pref.
        shadowOf(activity).clickMenuItem(R.id.satellitemap);
        assertEquals(2, map.mapType);
        shadowOf(activity).clickMenuItem(R.id.hybridmap);
        assertEquals(4, map.mapType);
        assertEquals("hybridmap", prefs.getString("map_pref", ""));
    }

    @Test
    public void milesGetTheirOwnMarkers() throws Exception {
        writeRoute();
        // With US units 2000 m is about 1.24 miles (1 mile = 1609.344 m), so only Mile 1 joins the
        // four route markers.
        prefs.edit().putString("unit_pref", "us").commit();
        GoogleMap map = mapOf(open(), 5);
        // One more idle after the fifth marker arrives confirms that no further marker follows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, map.markers.size());
        assertEquals("Mile 1", map.markers.get(4).getTitle());
    }

    @Test
    public void slidingPanelHoldsTheAltitudeChart() {
        writeRoute();
        Map activity = open();
        // The chart is the first child of the graph layout in the sliding panel.
        GraphView graph = (GraphView) ((LinearLayout) activity.findViewById(R.id.graph)).getChildAt(0);
        assertEquals("Altitude Profile - Walk", graph.getTitle());
        LineGraphSeries<?> series = (LineGraphSeries<?>) graph.getSeries().get(0);
        List<String> points = new ArrayList<>();
        // x is each row's distance and y its altitude; the range 0 to 3000 m covers every row.
        for (Iterator<? extends DataPointInterface> it = series.getValues(0, 3000); it.hasNext(); ) {
            DataPointInterface p = it.next();
            points.add((int) p.getX() + ":" + (int) p.getY());
        }
        // Three 1200:515 entries: the last point of segment one, the pause row, and the resume
        // row, which also carries distance 1200 although it stands 100 m further north.
        assertEquals(List.of("0:500", "400:510", "800:520", "1200:515", "1200:515", "1200:515", "1600:505", "2000:500"), points);
    }

    @Test
    public void recordingBroadcastsExtendTheTrackAndFixesMoveThePulseView() throws Exception {
        // Location permission is granted so Map can receive the simulated fix below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        writeRoute();
        Map activity = open();
        GoogleMap map = mapOf(activity, 6);
        // Same table and trail as the open map, so Map takes it; 2500 m and 1500 s become the new
        // totals.
        Intent update = new Intent("rrsgpsdata").putExtra("serviceTableName", "walk").putExtra("serviceTrailName", "Walk")
                .putExtra("distanceTrip", 2500.0).putExtra("newLat", at(2500).latitude).putExtra("newLng", 11.0).putExtra("seconds", 1500L);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, map.polylines.size()); // the last segment's pair is drawn anew
        // The new point at 2500 m is appended to the second segment.
        assertPoints(map.polylines.get(3).points, 1300, 1700, 2100, 2500);
        // 1500 s shows as 00:25:00.
        assertEquals("1/2/25 | 2.5 km | 00:25:00", text(activity.getWindow().getDecorView(), R.id.stats));

        Location fix = new Location("gps");
        fix.setLatitude(at(2500).latitude);
        fix.setLongitude(11);
        fix.setBearing(90);
        // A GPS fix with bearing 90 moves the pulse marker, not the track.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        MapView mapView = activity.findViewById(R.id.map);
        // The pulse view is the MapView's last child.
        PulseView pulse = (PulseView) mapView.getChildAt(mapView.getChildCount() - 1);
        assertEquals(90, pulse.rotation, 0);
        Point p = map.getProjection().toScreenLocation(at(2500));
        // The pulse is 124 dp square and centred on the fix's screen point, so its margins are
        // that point minus half its size.
        int half = UnitFormat.dpToPx(124, activity) / 2;
        assertEquals(p.x - half, ((FrameLayout.LayoutParams) pulse.getLayoutParams()).leftMargin);
        assertEquals(p.y - half, ((FrameLayout.LayoutParams) pulse.getLayoutParams()).topMargin);

        // my_location recentres the camera on the latest fix.
        activity.findViewById(R.id.my_location).performClick();
        assertEquals(at(2500).latitude, map.getCameraPosition().target.latitude, 1e-9);

        // another route is recorded: the map stops listening
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(update).putExtra("serviceTrailName", "Other walk"));
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
        // Still four points: after the other trail's broadcast, the repeated update is ignored.
        assertEquals(4, map.polylines.get(3).points.size());
    }

    @Test
    public void mapButtonOpensTheMapForRequest11AndBackReturnsThere() {
        writeRoute();
        RouteList list = Robolectric.setupActivity(RouteList.class);
        ListView routes = list.findViewById(R.id.routeList);
        // Tapping the first row opens the trail dialog, whose map button starts Map for a result.
        routes.performItemClick(routes.getAdapter().getView(0, null, routes), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.trailMapButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(11, started.requestCode);
        assertEquals("walk", started.intent.getStringExtra("tableName"));

        // Map is started from the intent RouteList built, so it gets the same extras.
        Map map = Robolectric.buildActivity(Map.class, started.intent).setup().get();
        // Back arrives as a key down and up pair, as from the hardware button.
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
    }
}
