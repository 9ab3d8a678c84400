/*
 * Exercises EditRoute's rename dialog on two routes. OK renames the AllTables row, the route's
 * table and the Name values inside it, and the list can then be sorted by name. Blank names, and
 * names whose table is already taken, are refused. A route with no table gets a new one that
 * RouteList can read, and a running RouteRecordingService shows a notice instead of the dialog.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.export.DatabaseHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EditRouteTest {
    private EditRoute screen;

    @Before
    public void twoRoutes() {
        // Hill's larger third value puts it at position 0 of the newest-first list, and Park Walk
        // at 1.
        RouteTables.add("Park Walk", "ParkWalk", 1_700_000_000_000L, 100, 1500, 900, 10, 12);
        RouteTables.add("Hill", "Hill", 1_700_100_000_000L, 100, 800, 600);
        screen = Robolectric.setupActivity(EditRoute.class);
    }

    @After
    public void closeDatabase() {
        DatabaseHolder.close();
    }

    /** Taps the route at position (newest first) and returns the dialog that opens. */
    private Dialog tap(int position) {
        ListView lv = screen.findViewById(R.id.activeRoutesListView);
        View row = lv.getAdapter().getView(position, null, lv);
        lv.performItemClick(row, position, position);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Types newName into the open dialog and presses OK, returning the dialog so a test can check
     * whether it stayed open.
     */
    private Dialog rename(int position, String newName) {
        Dialog dialog = tap(position);
        ((TextView) dialog.findViewById(R.id.nameEditable)).setText(newName);
        dialog.findViewById(R.id.getNameOK).performClick();
        return dialog;
    }

    private String firstRowName() {
        ListView lv = screen.findViewById(R.id.activeRoutesListView);
        return ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.routeName)).getText().toString();
    }

    @Test
    public void okRenamesTheRowTheTableAndItsNamesAndRedrawsTheList() {
        Dialog dialog = tap(1);
        assertEquals("Park Walk", ((TextView) dialog.findViewById(R.id.nameEditable)).getText().toString());
        ((TextView) dialog.findViewById(R.id.nameEditable)).setText("River's Walk");
        dialog.findViewById(R.id.getNameOK).performClick();

        assertFalse(dialog.isShowing());
        // River's Walk is kept as Rivers Walk without the apostrophe, and its table becomes
        // RiversWalk without the space. ParkWalk is dropped, and two rows of the new table carry
        // the new name.
        assertEquals(1, RouteTables.count("SELECT count(*) FROM AllTables WHERE Name = 'Rivers Walk' AND TableName = 'RiversWalk'"));
        assertFalse(RouteTables.tableExists("ParkWalk"));
        assertEquals(2, RouteTables.count("SELECT count(*) FROM RiversWalk WHERE Name = 'Rivers Walk'"));
        // The first tap on the name header puts Hill first, and the second tap reverses the order.
        screen.findViewById(R.id.name_text).performClick();
        assertEquals("Hill", firstRowName());
        screen.findViewById(R.id.name_text).performClick();
        assertEquals("Rivers Walk", firstRowName());
    }

    @Test
    public void blankOrTakenNamesAndTablesAreRefused() {
        // A name of only spaces is not saved, and the dialog stays open.
        Dialog dialog = rename(0, "   ");
        assertTrue(dialog.isShowing());

        // Park Walk already exists, so renaming Hill to it raises an alert.
        rename(0, "Park Walk");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        dialog = rename(0, "Park  Walk"); // another name, but the same table ParkWalk
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(dialog.isShowing());
        // After both refusals, Hill is still stored under its own name.
        assertEquals(1, RouteTables.count("SELECT count(*) FROM AllTables WHERE Name = 'Hill'"));
    }

    @Test
    public void aRouteWhoseTableIsMissingGetsAFullRouteTableThatTheListCanRead() {
        RouteTables.db().execSQL("DROP TABLE Hill");
        // Hill's table was dropped above, but the rename must still create HillTop.
        rename(0, "Hill Top");
        assertTrue(RouteTables.tableExists("HillTop"));
        Robolectric.setupActivity(RouteList.class); // reads the Altitude of every route table
    }

    @Test
    public void aRunningRecordingShowsTheBusyNoticeInsteadOfTheDialog() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(screen, RouteRecordingService.class);
        ActivityManager am = (ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE);
        // Listing RouteRecordingService as running makes a row tap show the recording text in an
        // alert.
        shadowOf(am).setServices(Collections.singletonList(info));

        tap(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.recording),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
