/*
 * Exercises RouteRecordingService under Robolectric by seeding route tables through
 * DatabaseHolder, starting the service with a table and route name, then feeding it NMEA lines and
 * GPS fixes while advancing the main looper's clock. Results are read back from the route's SQLite
 * rows, from local broadcasts, from notification 5024 and from the last text-to-speech engine. A
 * receiver registered before every test appends the service's broadcasts of four actions to
 * `received`, which `last` searches newest first. The field `lat` carries over between `walk`
 * calls in a test, so each fix lands further north than the one before.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.export.DatabaseHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteRecordingServiceTest {
    /**
     * JUnit builds a new instance for each test method, so `received` starts empty and `lat`
     * starts at 48.0 every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<RouteRecordingService> controller;
    private RouteRecordingService service;
    private double lat = 48.0;

    @Before
    public void showScreenAndListen() throws Exception {
        // Setting the static to null makes the next getInstance build a manager on this test's
        // application, so receivers from earlier tests are not reached by this test's broadcasts.
        Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance"); // it outlives each test's app
        bus.setAccessible(true);
        bus.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(Activity.class).setup(); // a shown screen: the service reports
        // Only service output is collected: the command actions tests send through `send`, such as
        // pause, reset or finalize, are not in this filter and never land in `received`.
        IntentFilter filter = new IntentFilter("rrsgpsdata");
        filter.addAction("getelapsedtime");
        filter.addAction("ds_pedometer_immediate_data");
        filter.addAction("close_updating_records_dg");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void closeDatabase() {
        // Runs after every test, failed ones included, so each test ends with DatabaseHolder's
        // database closed.
        DatabaseHolder.close();
    }

    /**
     * Looked up on each call rather than cached, so helpers and tests always go through
     * DatabaseHolder for the current application.
     */
    private static SQLiteDatabase db() {
        return DatabaseHolder.getDatabase(RuntimeEnvironment.getApplication());
    }

    /** As MainGrid.startRouteRecording: route table, AllTables and ActiveTable rows, then the service. */
    private void start() {
        // IF NOT EXISTS keeps rows a test wrote into walk1 beforehand, as the continued-route test
        // does; the two INSERTs run on each call, so a second start in one test adds a second row
        // to each table.
        db().execSQL("CREATE TABLE IF NOT EXISTS walk1 (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER)");
        db().execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER)");
        db().execSQL("INSERT INTO AllTables VALUES ('Walk 1', 'walk1', 0, 0, 0, 0)");
        db().execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER)");
        db().execSQL("INSERT INTO ActiveTable VALUES ('walk1', 1)");
        Intent intent = new Intent().setClassName(app, "com.torlenex.android.pedometer.RouteRecordingService")
                .putExtra("tableName", "walk1").putExtra("routeName", "Walk 1");
        // startCommand(0, 1) passes no flags and start id 1; the controller is kept so a test can
        // destroy this service before starting another.
        controller = Robolectric.buildService(RouteRecordingService.class, intent).create().startCommand(0, 1);
        service = controller.get();
    }

    private static void idle(int seconds) {
        // Advances the paused looper's clock by the given seconds and runs every task that falls
        // due on the way, which is how the service's timers are made to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** 10 s later, the GPS says `altitude` in an NMEA GGA line, then gives a fix `metres` further north at 6 m/s. */
    private void walk(double metres, double altitude, boolean deliverOnly) {
        // Waiting first puts consecutive fixes 10 s apart, so 100 m between them reads as 10 m/s.
        idle(10);
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        // Only the altitude field of this GGA sentence changes between calls; the position in it
        // stays fixed, and the fix below carries the real position.
        gps.simulateNmeaMessage("$GPGGA,120000,4800.000,N,01100.000,E,1,08,0.9," + altitude + ",M,46.9,M,,*47", 0);
        // 111195 m per degree of latitude: 100 m adds about 0.000899 degrees, and 0 m repeats the
        // previous point.
        lat += metres / 111195.0;
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(11.0);
        fix.setSpeed(6f); // from 12 mph on every fix is sampled
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        if (deliverOnly) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // the NMEA line
            shadowOf(Looper.getMainLooper()).runOneTask(); // the fix, before the ticker it starts
        } else {
            // idle runs everything already due, including tasks posted while running, but does not
            // move the clock.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void walk(double metres, double altitude) {
        walk(metres, altitude, false);
    }

    private void send(String action) {
        // Sent and then drained, so the service has acted on the command before the test goes on.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(String action) throws Exception {
        // Fires every action of notification 5024 whose title equals the argument; with no match
        // nothing is sent.
        for (Notification.Action a : shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5024).actions) {
            if (a.title.equals(action)) a.actionIntent.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String notificationText() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5024);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private Intent last(String action, String extra) {
        // Searches from the newest broadcast back, and the match must also carry `extra`, because
        // one action such as rrsgpsdata is sent both with trip data and with cant_connect_gps.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(action) && received.get(i).hasExtra(extra)) return received.get(i);
        }
        // Failing with the action and extra in the message turns a missing broadcast into a clear
        // test failure instead of a null.
        throw new AssertionError("no " + action + " with " + extra);
    }

    private static List<Double> column(String sql) {
        List<Double> values = new ArrayList<>();
        // Collects the first column of every row in query order as doubles, so round(Distance)
        // over rows at 100 m and 200 m gives [100.0, 200.0].
        Cursor c = db().rawQuery(sql, null);
        while (c.moveToNext()) values.add(c.getDouble(0));
        c.close();
        return values;
    }

    /** Lets the last TextToSpeech engine come up and returns what it spoke. */
    private static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Calls the engine's init listener with SUCCESS, which is what lets it come up here, then
        // reads its last spoken text.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void sampledFixesBecomeRowsAndBroadcastsCarryDistanceSpeedCaloriesAltitudes() {
        // Weight is stored as a string in kilograms; 70 feeds the calorie figures below.
        prefs.edit().putString("weight", "70").commit();
        start();
        walk(0, 500);   // first sample: no segment yet
        walk(100, 510);
        walk(100, 505);
        // Distance is cumulative per row: the first fix makes no row, the next two add 100 m each.
        assertEquals(List.of(100.0, 200.0), column("SELECT round(Distance) FROM walk1"));
        // Each row keeps the GGA altitude sent with its own fix, so 500 from the first fix does
        // not appear.
        assertEquals(List.of(510.0, 505.0), column("SELECT Altitude FROM walk1"));

        Intent status = last("rrsgpsdata", "distanceTrip");
        assertEquals(200, status.getDoubleExtra("distanceTrip", 0), 0.5);
        assertEquals(10, status.getDoubleExtra("speed", 0), 0.1); // 100 m in 10 s
        assertEquals(510, status.getDoubleExtra("maxAlt", 0), 0);
        // minAlt is 505, not 500, so the first fix's altitude does not count toward the extremes.
        assertEquals(505, status.getDoubleExtra("minAlt", 0), 0);

        idle(50); // the minute ends: 200 m at 70 kg is 12.5 MET, plus the 5 m climb
        // Fixes came at 10, 20 and 30 s and the clock now reads 80 s; counting began at the first
        // fix, giving 80 - 10 = 70.
        assertEquals(70, last("getelapsedtime", "seconds").getLongExtra("seconds", 0));
        send("ds_pedometer_fetch_service_values_immediately");
        Intent now = last("ds_pedometer_immediate_data", "calories");
        // 12.5 MET times 70 kg over 60 is about 14.58; the second term turns 70 kg times 9.8 times
        // 5 m, 3430 J, into kcal with 0.000239005736 and triples it, about 2.46, for about 17.04
        // in all.
        assertEquals(12.5 * 70 / 60 + 70 * 9.8 * 0.000239005736 * 3 * 5, now.getDoubleExtra("calories", 0), 0.01);
    }

    @Test
    public void lateTicksStillReportEverySecond() {
        start();
        walk(0, 500);
        // Seventy seconds of looper time in which every task runs 150 ms after the time it was
        // scheduled for.
        long end = SystemClock.uptimeMillis() + 70000;
        while (SystemClock.uptimeMillis() < end) { // each task runs 150 ms after it is due
            // The next task's due time plus 150 ms minus now is the step, which puts the clock
            // just past that task before idle runs it.
            ShadowSystemClock.advanceBy(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().plusMillis(150 - SystemClock.uptimeMillis()));
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Long> seconds = new ArrayList<>();
        for (Intent i : received) {
            if (i.getAction().equals("getelapsedtime")) seconds.add(i.getLongExtra("seconds", -1));
        }
        // Lateness must not lose or double a second: exactly one report per value, in order.
        assertEquals(71, seconds.size()); // 0 to 70
        for (int i = 0; i < seconds.size(); i++) assertEquals(i, (long) seconds.get(i));
    }

    @Test
    public void pauseWritesTheMarkerRowAndResumeStartsANewSegment() throws Exception {
        start();
        walk(0, 500);
        tap("Resume"); // while recording: there is nothing to resume
        walk(100, 500);
        tap("Pause"); // the notification's action
        assertEquals("- Recording is paused -", notificationText());
        // The paused state is also written to preferences.
        assertTrue(prefs.getBoolean("paused_recording", false));
        send("pause_route_recording_service"); // a second pause adds no second marker
        tap("Resume");
        assertEquals("- Recording in progress -", notificationText());
        walk(1000, 500); // first fix after resuming: the gap is not measured
        walk(100, 500);
        // Rows: the 100 m fix before pausing, the pause marker with Lat -9999, then the fix 100 m
        // past the first fix after resuming; that 1000 m fix itself leaves no row.
        assertEquals(List.of(48.0 + 100 / 111195.0, -9999.0, lat), column("SELECT Lat FROM walk1"));
        // The marker repeats the 100 m reached at pause, and leaving out the 1000 m gap keeps the
        // total at 200.
        assertEquals(List.of(100.0, 100.0, 200.0), column("SELECT round(Distance) FROM walk1"));
        assertEquals(20, last("getelapsedtime", "seconds").getLongExtra("seconds", 0)); // 30 s less the 10 s paused
    }

    @Test
    public void tappingTheNotificationOpensTheMainScreen() throws Exception {
        start();
        PendingIntent open = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5024).contentIntent;
        // The content intent must start an activity, not a service or broadcast.
        assertTrue(shadowOf(open).isActivityIntent());
        open.send();
        assertEquals(MainGrid.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void finalizeWritesTheTotalsAndFreesTheActiveTable() {
        prefs.edit().putString("weight", "70").commit();
        start();
        walk(0, 500);
        walk(150, 500);
        // Fixes at 10 and 20 s, then 60 s more: the clock reads 80 s, 70 s after the first fix,
        // which the Time column must show.
        idle(60);
        send("finalize_data");
        Cursor c = db().rawQuery("SELECT Distance, Time, Calories FROM AllTables WHERE Name = 'Walk 1'", null);
        c.moveToFirst();
        assertEquals(150, c.getDouble(0), 0.5);
        assertEquals(70, c.getLong(1));
        assertTrue(c.getDouble(2) > 0);
        c.close();
        // Finalizing rewrites the first ActiveTable row to that fixed name with Recording 0.
        assertEquals("no_route_21864|0", DatabaseUtils.stringForQuery(db(), "SELECT TableName || '|' || Recording FROM ActiveTable", null));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void resetClearsTheRoutesRows() {
        prefs.edit().putString("weight", "70").commit();
        start();
        walk(0, 500);
        walk(100, 500);
        walk(100, 500);
        idle(60); // a minute's calories go into the long-term total
        // Read before the reset, once a minute with 200 m has been added.
        float total = prefs.getFloat("longTermCaloriesTot", 0);
        send("reset_pedometer_activity");
        // Reset empties walk1 without dropping it; the fixes below write into the same table.
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "walk1"));
        walk(0, 500);
        walk(100, 500);
        // Distance starts again from zero: the first fix after the reset makes no row and the next
        // adds 100 m.
        assertEquals(List.of(100.0), column("SELECT round(Distance) FROM walk1"));
        assertTrue(total > 0);
        assertEquals(total, prefs.getFloat("longTermCaloriesTot", 0), 0.001); // the cleared route's calories stay counted
    }

    @Test
    public void twoMinutesWithoutAFixReportCantConnectGps() {
        start();
        // 119 s without any fix produces no broadcast at all.
        idle(119);
        assertTrue(received.isEmpty());
        // At 121 s the no-GPS flag is broadcast, so the limit lies between 119 and 121 s.
        idle(2);
        assertTrue(last("rrsgpsdata", "cant_connect_gps").getBooleanExtra("cant_connect_gps", false));
    }

    @Test
    public void continuedRouteRestoresItsTotalsAndAltitudeExtremes() {
        db().execSQL("CREATE TABLE walk1 (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER)");
        db().execSQL("INSERT INTO walk1 VALUES ('Walk 1', 48.0, 11.0, '00:02:00', 100, '1/2/25', 250, 12, 2, 120)");
        // Moving the clock first makes `started` a point the clock has already passed.
        idle(170); // the killed service started 170 s ago, with a 50 s pause
        long started = SystemClock.elapsedRealtime() - 170000;
        // The preferences describe a run that started 170 s ago and was paused from 20 s to 70 s,
        // so 170 - 50 = 120 s were recorded, matching the stored row's Seconds.
        prefs.edit().putInt("maxAlt", 250).putInt("minAlt", 100) // as updateAltitude stores them
                .putLong("startTime", started).putLong("pauseTime", started + 20000).putLong("resumeTime", started + 70000)
                .putLong("timeSpentInPauses", 50000).putFloat("longTermCaloriesTot", 40).putString("weight", "70").commit();
        start();
        send("ds_pedometer_fetch_service_values_immediately");
        Intent now = last("ds_pedometer_immediate_data", "maxAlt");
        // Trip distance, calories and seconds come back from the stored row, the altitude extremes
        // from the preferences.
        assertEquals(100, now.getDoubleExtra("tripDistance", 0), 0);
        assertEquals(12, now.getDoubleExtra("calories", 0), 0);
        assertEquals(120, now.getLongExtra("seconds", 0));
        assertEquals(250, now.getDoubleExtra("maxAlt", 0), 0);
        assertEquals(100, now.getDoubleExtra("minAlt", 0), 0);

        walk(0, 250); // the first fix starts the ticker, whose first run closes a minute
        assertEquals(130, last("getelapsedtime", "seconds").getLongExtra("seconds", 0)); // 180 s less the 50 s paused
        send("ds_pedometer_fetch_service_values_immediately");
        now = last("ds_pedometer_immediate_data", "maxAlt");
        assertEquals(12, now.getDoubleExtra("calories", 0), 0.001); // the route's earlier 100 m aren't this minute's
        assertEquals(40, now.getFloatExtra("longTermCalories", 0), 0.001); // the 12 are in it already
    }

    @Test
    public void announcesStartFirstFixDistanceTimeAndResume() {
        start();
        // Before any fix the service says dont_walk.
        assertEquals(app.getString(R.string.dont_walk), spoken());
        walk(0, 500, true);
        // The first fix is delivered alone, so its start_walking phrase is the last spoken.
        assertEquals(app.getString(R.string.start_walking), spoken());
        walk(100, 500);
        walk(160, 500);
        // The 260 m total is spoken in kilometres to two decimals.
        assertEquals("0.26 kilometers", spoken());
        idle(581); // the tick after 600 s
        // Fixes ended at 30 s and 581 s more put the clock at 611 s, 601 s after the first fix, so
        // the 10-minute phrase is the last spoken.
        assertEquals("Walking Odometer Pro 10minutes", spoken());
        send("pause_route_recording_service");
        send("restart_route_recording_services");
        // After a pause and restart the service is waiting for a fix again and says dont_walk.
        assertEquals(app.getString(R.string.dont_walk), spoken());
    }

    @Test
    public void milesAreAnnouncedEvery402MetresAndNothingWhenVoiceIsOff() {
        prefs.edit().putString("unit_pref", "us").commit();
        start();
        walk(0, 500);
        walk(200, 500);
        walk(210, 500);
        // The total goes 200 then 410 m; 410 passes 402 m, a quarter mile, so 0.25 miles is
        // spoken.
        assertEquals("0.25 miles", spoken());

        // The first service is destroyed and the shadow's record of engines is cleared, so any
        // later instance could only come from the second service.
        controller.destroy();
        ShadowTextToSpeech.reset();
        prefs.edit().putBoolean("voiced_pref", false).commit();
        start();
        walk(0, 500);
        walk(260, 500);
        idle(600);
        // With voice off no TextToSpeech engine is created at all, even after 260 m and 600 s.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void speedUpdateFillsTheSpeedsOfOldRoutesAndClosesTheDialog() {
        db().execSQL("CREATE TABLE AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER)");
        db().execSQL("INSERT INTO AllTables VALUES ('Old', 'old', 0, 0, 0, 0)");
        db().execSQL("CREATE TABLE old (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER)");
        for (int i = 0; i < 3; i++) {
            // Three points 100 m apart, stamped 0, 20 and 40 s, each with Speed 0.
            db().execSQL("INSERT INTO old VALUES ('Old', ?, 11.0, '', 0, '', 0, 0, 0, ?)", new Object[]{48.0 + i * 100 / 111195.0, i * 20});
        }
        // AsyncTask work runs inline on the calling thread, so the update finishes within the idle
        // below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SpeedDataUpdatingService.startUpdate(app);
        // startUpdate only asks for the service to start; the captured intent is what builds it
        // here.
        Intent started = shadowOf(app).getNextStartedService();
        SpeedDataUpdatingService updater = Robolectric.buildService(SpeedDataUpdatingService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();

        // 100 m in 20 s is 5 m/s for the second and third points; the first has no earlier point
        // and stays 0.
        assertEquals(List.of(0.0, 5.0, 5.0), column("SELECT round(Speed, 3) FROM old"));
        assertEquals("close_updating_records_dg", received.get(received.size() - 1).getAction());
        assertTrue(prefs.getBoolean("speed_data_updated", false));
        assertTrue(shadowOf(updater).isStoppedBySelf());
    }
}
