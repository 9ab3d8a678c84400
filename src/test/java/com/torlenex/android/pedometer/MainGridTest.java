/*
 * Robolectric tests of MainGrid, the main screen. Each test opens it through MainScreen with
 * location granted and GPS enabled, then drives it with clicks, idles of the main looper, and
 * local broadcasts carrying the actions and extras the screen listens for. They check views,
 * dialogs, preferences, and the services and activities started. CommandLocationManager records
 * the extra commands sent to location providers so the GPS reset can be checked. setUp clears
 * those commands and runs MainScreen.prepare, and tearDown closes DatabaseHolder.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.setup.MenuFragment;
import app.export.DatabaseHolder;
import app.setup.StaticPageFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainGridTest.CommandLocationManager.class)
public class MainGridTest {

    /** Keeps the extra commands sent to the location providers, which Robolectric drops. */
    @Implements(LocationManager.class)
    public static class CommandLocationManager extends ShadowLocationManager {
        /**
         * Static so the test can read it without the shadow instance; setUp clears it because it
         * outlives each test.
         */
        static final List<String> commands = new ArrayList<>();

        @Implementation
        protected boolean sendExtraCommand(String provider, String command, Bundle extras) {
            // ArrayList.add returns true, so the screen sees every command as accepted.
            return commands.add(provider + " " + command);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Actions caught by the receivers that listen registers, in arrival order.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        CommandLocationManager.commands.clear();
        MainScreen.prepare();
    }

    @After
    public void tearDown() {
        DatabaseHolder.close();
    }

    private static void idle(long ms) {
        // Advances the looper clock by ms and runs every task that falls due, including delayed
        // animations and timers.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private MainGrid open() {
        return MainScreen.open().get();
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
    }

    private static void send(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        // The 100 ms idle lets the handlers the broadcast triggers run before the test looks at
        // the screen.
        idle(100);
    }

    private static void click(View view) {
        view.performClick();
        idle(100);
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message() {
        return shadowOf(alert()).getMessage().toString();
    }

    private void recordingServiceRuns() {
        // Makes ActivityManager list RouteRecordingService as running, for code that checks
        // whether a recording is live.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RouteRecordingService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void screenOpensWithItsViewsAndTheStartInstructionsOnce() {
        prefs.edit().putBoolean("show_start_instruction_dialog", true).commit();
        MainGrid grid = open();
        assertEquals("Walk", grid.getSupportActionBar().getTitle());
        // The paid edition shows its ad-free label where a banner would go, and adds no AdView.
        assertEquals(View.VISIBLE, grid.findViewById(R.id.ad_free_text_label).getVisibility());
        // Two children in the ad container, with no AdView among them.
        assertEquals(2, ((ViewGroup) grid.findViewById(R.id.ads_container_layout)).getChildCount());
        assertNotNull(((TextView) grid.findViewById(R.id.digital_odometer_view)).getTypeface());
        // The one shown dialog is the start instructions, identified by its startButton.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.startButton));

        // 1234.5 m: the wheels step one digit per line (text size x 1.177), not per text size.
        send(new Intent("rrsgpsdata").putExtra("distanceTrip", 1234.5));
        TextView hundreds = grid.findViewById(R.id.hundreds_odometer_view);
        long step = Math.round(hundreds.getTextSize() * 1.177);
        assertEquals(step, grid.findViewById(R.id.thousands_odometer_view).getScrollY());
        assertEquals(2 * step, grid.findViewById(R.id.tens_odometer_view).getScrollY(), 1);
        // 1234.5 m shows as 1.23 km.
        assertEquals("1.23", ((TextView) grid.findViewById(R.id.digital_odometer_view)).getText());

        // After 11 s nothing more has happened: the screen stays open and no second instructions
        // dialog appears.
        idle(11000);
        assertFalse(grid.isFinishing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void startInstructionsWaitForTheLocationPermission() {
        prefs.edit().putBoolean("show_start_instruction_dialog", true).commit();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        // Without fine location the instructions are held back, so nothing is shown.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void refusingTheLocationPermissionCountsDownToZeroAndCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainGrid grid = open();
        // The denial is delivered by hand with request code 33, and the negative button of the
        // alert that follows starts the exit countdown.
        grid.onRequestPermissionsResult(33, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        click(alert().getButton(AlertDialog.BUTTON_NEGATIVE));
        // 12 s is enough for the countdown to reach 0 and finish the screen.
        idle(12000);
        assertTrue(grid.isFinishing());
        assertEquals("0", ((TextView) grid.findViewById(R.id.exit_countdown)).getText().toString());
    }

    @Test
    public void startAsksForANameAndStartsTheRecordingService() {
        MainGrid grid = open();
        SeekBar slider = grid.findViewById(R.id.circle_slider);
        slider.setProgress(100);
        // Setting progress does not fire the touch callback, so onStopTrackingTouch is called
        // directly to complete the slide; 600 ms then lets the controls appear.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        idle(600);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.stop_recording_button).getVisibility());

        click(grid.findViewById(R.id.start_button));
        Dialog naming = ShadowDialog.getLatestDialog();
        EditText name = naming.findViewById(R.id.edittext1);
        // The naming dialog comes up with a suggested name already filled in.
        assertFalse(name.getText().toString().isEmpty());
        name.setText("Morning walk");
        click(naming.findViewById(R.id.ok_button));

        // The table name is the route name with its space removed: "Morning walk" becomes
        // "Morningwalk".
        assertTrue(RouteTables.tableExists("Morningwalk"));
        assertEquals(1, RouteTables.count("SELECT count(*) FROM AllTables WHERE Name = 'Morning walk' AND TableName = 'Morningwalk'"));
        assertEquals(1, RouteTables.count("SELECT count(*) FROM ActiveTable WHERE TableName = 'Morningwalk' AND Recording = 1"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RouteRecordingService.class.getName(), service.getComponent().getClassName());
        assertEquals("Morningwalk", service.getStringExtra("tableName"));
        assertEquals("Morning walk", service.getStringExtra("routeName"));
        // The GPS search dialog stays up until a report with satellite_icon_only arrives, which
        // dismisses it and sets the field to null.
        assertTrue(grid.gpsDialog.isShowing());
        send(new Intent("rrsgpsdata").putExtra("satellite_icon_only", true));
        assertNull(grid.gpsDialog);

        // A second activity under the same name is refused.
        prefs.edit().putBoolean("paused_recording", false).commit();
        // With paused_recording false and the recording reset, start asks for a name again.
        grid.resetRecording();
        click(grid.findViewById(R.id.start_button));
        naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.edittext1)).setText("Morning walk");
        click(naming.findViewById(R.id.ok_button));
        assertEquals("Morning walk exists.  Please choose another name.", message());
        // The duplicate name stops everything before a service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pauseResumeStopAndResetReachTheService() {
        RouteTables.add("Walk", "Walk", 0, 0, 0, 0);
        // An ActiveTable row with Recording = 1, together with the running service, makes the
        // screen open in the middle of a recording.
        RouteTables.db().execSQL("CREATE TABLE ActiveTable (TableName TEXT, Recording INTEGER)");
        RouteTables.db().execSQL("INSERT INTO ActiveTable VALUES ('Walk', 1)");
        recordingServiceRuns();
        listen("pause_route_recording_service", "restart_route_recording_services",
                "ds_pedometer_fetch_service_values_immediately", "finalize_data", "reset_pedometer_activity");
        MainGrid grid = open();
        // Broadcasts sent while the screen opened are dropped, so only those caused by the buttons
        // are compared.
        sent.clear();

        click(grid.findViewById(R.id.pause_button));
        // Pausing stores the pause in preferences and opens the pause panel, which reports itself
        // through its tag.
        assertTrue(prefs.getBoolean("paused_recording", false));
        assertEquals("open", grid.findViewById(R.id.pause2).getTag());
        click(grid.findViewById(R.id.start_button));
        assertFalse(prefs.getBoolean("paused_recording", true));
        assertEquals("closed", grid.findViewById(R.id.pause2).getTag());
        // Resuming shows the GPS search dialog again.
        assertTrue(grid.gpsDialog.isShowing());
        click(grid.findViewById(R.id.stop_button));
        // The extra 400 ms lets the stop finish its delayed steps before reset is pressed.
        idle(400);
        click(grid.findViewById(R.id.reset_button));
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE));

        // Exactly these five actions, each once and in this order; a missing or repeated broadcast
        // fails the test.
        assertEquals(List.of("pause_route_recording_service", "restart_route_recording_services",
                "ds_pedometer_fetch_service_values_immediately", "finalize_data", "reset_pedometer_activity"), sent);
    }

    @Test
    public void noFixFor120SecondsShowsItsDialog() {
        MainGrid grid = open();
        // Starting with false still shows the naming dialog, whose OK button then starts the
        // recording.
        grid.startRouteRecording(false);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        send(new Intent("rrsgpsdata").putExtra("distanceTrip", 1234.5));
        send(new Intent("rrsgpsdata").putExtra("cant_connect_gps", true));
        // A cant_connect_gps report shows its own alert with that message.
        assertEquals(grid.getString(R.string.cant_connect_gps), message());
        // The report carries no readings, so the display keeps the last ones.
        assertEquals("1.23", ((TextView) grid.findViewById(R.id.digital_odometer_view)).getText());
        // Stop recording also closes the "Searching for the GPS signal" dialog.
        click(alert().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertNull(grid.gpsDialog);
    }

    @Test
    public void gpsAidingResetSendsItsCommandsOnlyWithANetwork() {
        MainGrid grid = open();
        send(new Intent("rrsgpsdata").putExtra("cant_connect_gps", true));
        // The positive button leads to a second alert with the location permission text before any
        // command is sent.
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(grid.getString(R.string.location_permission_message), message());
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE));
        // With a network the reset sends three commands to the GPS provider in this order and
        // confirms with a toast.
        assertEquals(List.of("gps delete_aiding_data", "gps force_xtra_injection", "gps force_time_injection"),
                CommandLocationManager.commands);
        assertEquals(grid.getString(R.string.gps_data_reset), ShadowToast.getTextOfLatestToast());

        CommandLocationManager.commands.clear();
        // Clearing the active network makes the same confirmation send nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        grid.showGpsResetDialog();
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(CommandLocationManager.commands.isEmpty());
    }

    private Dialog goal(MainGrid grid, int item) {
        // The 600 ms wait lets the opening animations finish, so the round button responds.
        idle(600);
        click(grid.findViewById(R.id.round_button));
        assertTrue(grid.getSupportFragmentManager().findFragmentByTag("progressfragment") instanceof MenuFragment);
        // Taps the goal item inside the progress menu fragment and returns the dialog that item
        // opened.
        click(grid.findViewById(R.id.progress_menu).findViewById(item));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void goalMenuSetsGoalsAndRefusesBadEntries() {
        MainGrid grid = open();
        Dialog time = goal(grid, R.id.goal_time_item);
        ((EditText) time.findViewById(R.id.time_editText)).setText("1");
        ((EditText) time.findViewById(R.id.time_editText2)).setText("30");
        click(time.findViewById(R.id.ok_button));
        assertEquals("time", prefs.getString("goal_pref", ""));
        // 1 h 30 min is stored as 5400 seconds.
        assertEquals(5400, prefs.getInt("time_goal_value", 0));
        // 45 min of the 1:30 goal, as the service reports it when the screen comes back.
        send(new Intent("ds_pedometer_immediate_data").putExtra("seconds", 2700L));
        // 2700 of 5400 seconds is 50.0%.
        assertEquals("50.0%", ((TextView) grid.findViewById(R.id.green_circle_percent_label)).getText().toString());

        goal(grid, R.id.goal_energy_item);
        // An energy goal needs a weight, so only the missing weight message appears.
        assertEquals(grid.getString(R.string.missing_weight_message), message());

        Dialog distance = goal(grid, R.id.goal_distance_item);
        click(distance.findViewById(R.id.ok_button2));
        assertEquals(grid.getString(R.string.invalid_input_message), message());
        // The empty distance entry is refused, and the earlier time goal stays in force.
        assertEquals("time", prefs.getString("goal_pref", ""));

        // 500 m of a 2 km goal, as the recording service reports it.
        ((EditText) distance.findViewById(R.id.distance_goal_edittext)).setText("2");
        click(distance.findViewById(R.id.ok_button2));
        send(new Intent("rrsgpsdata").putExtra("distanceTrip", 500.0));
        // 500 m of a 2000 m goal is 25.0%, shown with a label of 2.0 km.
        assertEquals("25.0%", ((TextView) grid.findViewById(R.id.green_circle_percent_label)).getText().toString());
        assertEquals("of 2.0 km", ((TextView) grid.findViewById(R.id.goal_text_label)).getText().toString());
    }

    @Test
    public void menuAndDrawerItemsOpenTheirScreens() {
        MainGrid grid = open();
        // Preferences, OtherAppsBanners and VersionNotes (menu), about and Preferences (drawer): their own tests.
        int[] items = {R.id.route_list, R.id.info_item, R.id.getdonate};
        Class<?>[] screens = {RouteList.class, about.class, PurchaseApp.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(grid).clickMenuItem(items[i]);
            // Each menu item must start exactly its screen, read back in the same order.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        NavigationView drawer = grid.findViewById(R.id.drawer_nav_view);
        int[] drawerItems = {R.id.routes, R.id.otherApps};
        Class<?>[] drawerScreens = {RouteList.class, OtherAppsBanners.class};
        for (int i = 0; i < drawerItems.length; i++) {
            drawer.getMenu().performIdentifierAction(drawerItems[i], 0);
            assertEquals(drawerScreens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        drawer.getMenu().performIdentifierAction(R.id.share, 0);
        // Share opens a chooser rather than a screen of the app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(grid).clickMenuItem(R.id.menu_statistics);
        // Statistics starts no screen; it shows an alert.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(alert().isShowing());

        shadowOf(grid).clickMenuItem(R.id.privacy_policy);
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.privacy_policy);
        // The privacy policy opens in a dialog's WebView, loading the English page from the app's
        // assets.
        assertEquals("file:///android_asset/privacy/privacy_policy_en.html", shadowOf(page).getLastLoadedUrl());

        shadowOf(grid).clickMenuItem(R.id.help);
        idle(100);
        // Help opens a StaticPageFragment in the side panel and marks the panel open through its
        // tag.
        assertTrue(grid.getSupportFragmentManager().findFragmentByTag("helpfragment") instanceof StaticPageFragment);
        assertEquals("open", grid.findViewById(R.id.panel_fragment_container).getTag());
    }

    @Test
    public void anExportThatFailsWhileTheScreenIsPausedClosesItsProgressAndSaysSo() {
        // RouteFiles.setUp is needed here because this test runs the export service.
        RouteFiles.setUp();
        ActivityController<MainGrid> screen = MainScreen.openWithRoute();
        shadowOf(screen.get()).clickMenuItem(R.id.menu_export);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.export));
        Dialog progress = ShadowDialog.getLatestDialog();
        Intent export = shadowOf(app).getNextStartedService();
        // The storage is full, and the screen is off while the file is written.
        RouteFiles.fullStorage(export.getParcelableExtra("fileUri"));
        screen.pause();
        // The service runs while the screen is paused, and the asserts after resume check that the
        // failure still reaches it.
        RouteFiles.run(FileExportService.class, export);
        screen.resume();
        // After resuming, the progress dialog is closed and the toast reports the failure.
        assertFalse(progress.isShowing());
        assertEquals("You have no trails to export.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileMoveServiceStartedOnAndroid10OrLaterStopsAtOnce() {
        // Started with flags 0 and start id 1, the service stops itself within that same command.
        MoveExportedFilesService service = Robolectric.buildService(MoveExportedFilesService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void oldRoutesWithoutSpeedAreUpdatedBehindADialog() {
        RouteTables.add("Walk", "Walk", 0, 0, 0, 0);
        // With speed_data_updated false and one saved route, opening the screen must start the
        // update.
        prefs.edit().putBoolean("speed_data_updated", false).commit();
        MainGrid grid = open();
        assertTrue(grid.dialog.isShowing());
        assertEquals(SpeedDataUpdatingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The close_updating_records_dg broadcast dismisses the dialog and sets the field to null.
        send(new Intent("close_updating_records_dg"));
        assertNull(grid.dialog);
    }
}
