/*
 * Exercises the saved-routes list: how each row shows its route's figures and how the column
 * headers re-sort it. It also covers the trail dialog's statistics and export paths, including
 * export while the list is paused and to storage that fails, and the rating prompt or review flow
 * after returning from the map. Routes come from RouteTables.add, and the database is closed after
 * each test.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.export.DatabaseHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteListTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void closeDatabase() {
        DatabaseHolder.close();
    }

    /**
     * Builds a fresh row view from the adapter on each call, so it reflects the current sort.
     */
    private static View row(RouteList list, int position) {
        ListView lv = list.findViewById(R.id.routeList);
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String name(RouteList list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.route_name)).getText().toString();
    }

    /** Taps a route and returns the trail dialog it opens. */
    private static Dialog openTrail(RouteList list, int position) {
        ListView lv = list.findViewById(R.id.routeList);
        // Passes the row's view as the list would; the newest dialog is then the one the tap
        // opened.
        lv.performItemClick(row(list, position), position, position);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsEachRouteWithItsFiguresInTheStoredOrderAndHeadersSort() {
        RouteTables.add("Morning Walk", "MorningWalk", 1_700_000_000_000L, 300, 5000, 3000, 100, 150.6, 120);
        RouteTables.add("Evening Run", "EveningRun", 1_700_100_000_000L, 150, 2000, 600);
        prefs.edit().putString("energy_unit_pref", "kJ").commit();
        RouteList list = Robolectric.setupActivity(RouteList.class);

        assertEquals("Evening Run", name(list, 0)); // stored order 3: newest first
        View walk = row(list, 1);
        String details = ((TextView) walk.findViewById(R.id.route_date)).getText().toString();
        // 5000 m in 3000 s gives 00:50:00, 5.0 km, an average of 5 km / (50/60) h = 6.0 km/hr, and
        // 3000 s / 5 km = 600 s, a pace of 10:00.
        assertTrue(details, details.contains("| Time Elapsed: 00:50:00 | Dist: 5.0 km |"));
        assertTrue(details, details.endsWith("| Avg Speed: 6.0 km/hr | Pace: 10:00 |"));
        // 300 × 4.184 = 1255.2, shown as 1255 kJ under the kJ setting.
        assertEquals("1255 kJ", ((TextView) walk.findViewById(R.id.route_calories)).getText().toString());
        assertEquals("Min Alt 100 m", ((TextView) walk.findViewById(R.id.route_altmin)).getText().toString());
        // 150.6 rounds to 151.
        assertEquals("Max Alt 151 m", ((TextView) walk.findViewById(R.id.route_altmax)).getText().toString());
        // The run was added without altitudes, so its altitude line is hidden.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.route_altitudes).getVisibility());

        // The distance header puts the shortest first, Evening Run's 2000 m before 5000 m, and its
        // arrow reverses that; each choice is stored in listSortType.
        list.findViewById(R.id.distance).performClick();
        assertEquals("Evening Run", name(list, 0));
        assertEquals(2, prefs.getInt("listSortType", -1));
        list.findViewById(R.id.arrow_distance).performClick();
        assertEquals("Morning Walk", name(list, 0));
        assertEquals(4, prefs.getInt("listSortType", -1));
        // The name header sorts alphabetically, E before M.
        list.findViewById(R.id.name).performClick();
        assertEquals("Evening Run", name(list, 0));
        assertEquals(0, prefs.getInt("listSortType", -1));
    }

    @Test
    public void trailDialogOpensStatisticsOnThatRouteAndExportsItThroughThePanel() {
        // Provides the broadcast receiver, inline AsyncTasks and the Media provider that the
        // export writes to.
        RouteFiles.setUp();
        RouteTables.add("Lake Loop (2)", "LakeLoop_2_", 1_700_000_000_000L, 100, 1500, 900, 10);
        ActivityController<RouteList> screen = Robolectric.buildActivity(RouteList.class).setup();
        RouteList list = screen.get();

        Dialog trail = openTrail(list, 0);
        assertEquals("Lake Loop (2)", ((TextView) trail.findViewById(R.id.trailDialogTitle)).getText().toString());
        trail.findViewById(R.id.trailStatisticsButton).performClick();
        Intent stats = shadowOf(list).getNextStartedActivity();
        assertEquals(StatisticsII.class.getName(), stats.getComponent().getClassName());
        assertEquals("LakeLoop_2_", stats.getStringExtra("tableName"));
        assertEquals("Lake Loop (2)", stats.getStringExtra("trailName"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        trail = openTrail(list, 0);
        trail.findViewById(R.id.trailExportButton).performClick();
        // The export button swaps the dialog's buttons for the format panel.
        assertEquals(View.INVISIBLE, trail.findViewById(R.id.trailDialogButtons).getVisibility());
        trail.findViewById(R.id.exportWaypointsButton).performClick(); // CSV
        // Choosing a format closes the trail dialog and opens the file-name dialog.
        assertFalse(trail.isShowing());
        Dialog fileName = ShadowDialog.getLatestDialog();
        ((TextView) fileName.findViewById(R.id.trail_name)).setText("lake");
        fileName.findViewById(R.id.save_trail).performClick();
        Intent export = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileExportService.class.getName(), export.getComponent().getClassName());
        assertEquals("LakeLoop_2_", export.getStringExtra("tableName"));
        assertEquals(3, export.getIntExtra("fileType", 0));

        // The user leaves the list while the file is written: the progress still closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        screen.pause();
        // The service runs to its end here, sending its broadcasts while the list is paused.
        RouteFiles.run(FileExportService.class, export);
        screen.resume();
        assertFalse(progress.isShowing());
        assertEquals("Your activities have been exported successfully.", ShadowToast.getTextOfLatestToast());

        // As KML to a full storage: the toast gives the service's failure, not a success.
        trail = openTrail(list, 0);
        trail.findViewById(R.id.trailExportButton).performClick();
        trail.findViewById(R.id.exportKmlButton).performClick();
        fileName = ShadowDialog.getLatestDialog();
        ((TextView) fileName.findViewById(R.id.trail_name)).setText("lake");
        fileName.findViewById(R.id.save_trail).performClick();
        export = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service writes to the fileUri it was started with; making that entry's writes fail
        // drives the service's failure path.
        RouteFiles.fullStorage(export.getParcelableExtra("fileUri"));
        RouteFiles.run(FileExportService.class, export);
        assertEquals("You have no trails to export.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFromTheMapAsksForARatingOnceAndAFailingReviewFlowIsHarmless() {
        RouteTables.add("Hill", "Hill", 1_700_000_000_000L, 100, 1500, 900);
        RouteList list = Robolectric.setupActivity(RouteList.class);
        openTrail(list, 0).findViewById(R.id.trailMapButton).performClick();
        Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals(Map.class.getName(), map.getComponent().getClassName());
        assertEquals("Hill", map.getStringExtra("tableName"));

        // After each result the screen shows either its own rating dialog or the review flow, so
        // results are sent until each has been seen, at most 40 times.
        boolean dialogSeen = false, flowSeen = false;
        for (int i = 0; i < 40 && !(dialogSeen && flowSeen); i++) {
            // Reset each turn so the prompt can appear again.
            prefs.edit().putBoolean("app_rated", false).commit();
            Dialog before = ShadowDialog.getLatestDialog();
            shadowOf(list).receiveResult(map, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog rate = ShadowDialog.getLatestDialog();
            // A new dialog with a later button is the rating dialog; anything else means the
            // review flow ran.
            if (rate != before && rate.findViewById(R.id.laterbutton) != null) {
                dialogSeen = true;
                // The message slides in and ends in its place.
                Animation slide = rate.findViewById(R.id.dialogView).getAnimation();
                // Sized 100 by 20 in a 100 by 20 parent, started at 0 and read at its duration,
                // which gives its final frame.
                slide.initialize(100, 20, 100, 20);
                slide.setStartTime(0);
                Transformation end = new Transformation();
                slide.getTransformation(slide.getDuration(), end);
                float[] matrix = new float[9];
                end.getMatrix().getValues(matrix);
                // No horizontal translation is left, so the slide ends in place.
                assertEquals(0, matrix[Matrix.MTRANS_X], 0);
                rate.findViewById(R.id.laterbutton).performClick();
                // The later button still marks the app as rated.
                assertTrue(prefs.getBoolean("app_rated", false));
            } else {
                flowSeen = true; // no Play Store here: the flow fails, the list stays
            }
        }
        assertTrue(dialogSeen && flowSeen);
        // A failed review flow leaves the list open.
        assertFalse(list.isFinishing());
    }
}
