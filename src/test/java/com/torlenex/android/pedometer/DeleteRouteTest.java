/*
 * Drives DeleteRoute through its list and alerts against routes built by RouteTables, with
 * ActiveTable marking one route as recording. A confirmed delete drops the AllTables row and the
 * route's table. Deleting the recording route also resets ActiveTable and stops
 * RouteRecordingService. Delete all removes every table, and a running FileExportService turns row
 * taps and delete all into a busy notice.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import app.export.DatabaseHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeleteRouteTest {
    private DeleteRoute screen;

    @Before
    public void twoRoutesOneOfThemActive() {
        // Active Walk's larger third value puts it at position 0 of the newest-first list, and Old
        // Walk at position 1.
        RouteTables.add("Old Walk", "OldWalk", 1_700_000_000_000L, 100, 1500, 900, 10);
        RouteTables.add("Active Walk", "ActiveWalk", 1_700_100_000_000L, 100, 800, 600);
        // Recording = 1 on ActiveWalk makes Active Walk the route being recorded.
        RouteTables.db().execSQL("CREATE TABLE ActiveTable (TableName TEXT, Recording INTEGER)");
        RouteTables.db().execSQL("INSERT INTO ActiveTable VALUES ('ActiveWalk', 1)");
        // setupActivity runs the screen to resume, so the list is filled from the rows above.
        screen = Robolectric.setupActivity(DeleteRoute.class);
    }

    @After
    public void closeDatabase() {
        DatabaseHolder.close();
    }

    /** Taps the route at position (newest first) and returns the alert that opens. */
    private AlertDialog tap(int position) {
        ListView lv = screen.findViewById(R.id.routeview);
        View row = lv.getAdapter().getView(position, null, lv);
        lv.performItemClick(row, position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the alert; its listener runs from the main looper. */
    private static void press(AlertDialog alert, int which) {
        alert.getButton(which).performClick();
        // Runs the queued listener so that its database changes are visible to the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aConfirmedDeleteRemovesTheRouteAndTheActiveOneAlsoStopsRecording() {
        // Position 1 is Old Walk: its row and table go and the list keeps one route. ActiveTable
        // still names ActiveWalk, since the recording route was not touched.
        press(tap(1), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, RouteTables.count("SELECT count(*) FROM AllTables WHERE Name = 'Old Walk'"));
        assertFalse(RouteTables.tableExists("OldWalk"));
        assertEquals(1, ((ListView) screen.findViewById(R.id.routeview)).getAdapter().getCount());
        assertEquals(1, RouteTables.count("SELECT count(*) FROM ActiveTable WHERE TableName = 'ActiveWalk'"));

        press(tap(0), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(RouteTables.tableExists("ActiveWalk"));
        // After a cancel has left it intact, confirming on the recording route drops its table,
        // sets ActiveTable to no_route_21864 with Recording = 0 and stops RouteRecordingService.
        press(tap(0), DialogInterface.BUTTON_POSITIVE);
        assertFalse(RouteTables.tableExists("ActiveWalk"));
        assertEquals(1, RouteTables.count("SELECT count(*) FROM ActiveTable WHERE TableName = 'no_route_21864' AND Recording = 0"));
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(RouteRecordingService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void deletingAnImportedRouteDropsTheTableStoredWithIt() {
        // As an import leaves "MyWalk" beside a route "My Walk" that already has the table MyWalk.
        RouteTables.add("My Walk", "MyWalk", 1_600_000_000_000L, 100, 1500, 900, 10);
        // The newer route MyWalk is stored with table MyWalk_. Deleting it at position 0 must drop
        // MyWalk_ and leave the one row of MyWalk.
        RouteTables.add("MyWalk", "MyWalk_", 1_800_000_000_000L, 100, 1500, 900, 10);
        screen = Robolectric.setupActivity(DeleteRoute.class);

        press(tap(0), DialogInterface.BUTTON_POSITIVE);
        assertFalse(RouteTables.tableExists("MyWalk_"));
        assertEquals(1, RouteTables.count("SELECT count(*) FROM MyWalk"));
    }

    @Test
    public void deleteAllEmptiesTheDatabaseAfterItsConfirmation() {
        // Delete all asks first. After the confirmation the screen finishes, with AllTables and
        // the route tables gone.
        shadowOf(screen).clickMenuItem(R.id.delete_all_routes);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertFalse(RouteTables.tableExists("AllTables"));
        assertFalse(RouteTables.tableExists("OldWalk"));
    }

    @Test
    public void aRunningFileJobShowsTheBusyNoticeForRowsAndForDeleteAll() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(screen, FileExportService.class);
        ActivityManager am = (ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadowed ActivityManager reports FileExportService as running. Both the row tap and
        // delete all then show cannot_delete_file, and AllTables keeps both routes.
        shadowOf(am).setServices(Collections.singletonList(info));
        String busy = screen.getString(R.string.cannot_delete_file);

        assertEquals(busy, shadowOf(tap(0)).getMessage().toString());
        shadowOf(screen).clickMenuItem(R.id.delete_all_routes);
        assertEquals(busy, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, RouteTables.count("SELECT count(*) FROM AllTables"));
    }
}
