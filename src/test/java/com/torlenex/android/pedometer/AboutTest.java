/*
 * Opens the about screen from the main grid's drawer and checks its name-and-version text, its up
 * arrow and its link to the other apps screen.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.export.DatabaseHolder;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @After
    public void closeDatabase() {
        // The database held by DatabaseHolder is closed after each test.
        DatabaseHolder.close();
    }

    @Test
    public void showsNameAndVersionWithUpArrowAndOpensOtherApps() {
        MainGrid grid = MainScreen.openWithRoute().get();
        MainScreen.drawer(grid).performIdentifierAction(R.id.about, 0);
        about screen = MainScreen.next(grid, about.class).get();

        assertEquals("Walking Odometer Pro\nv.1.0",
                ((TextView) screen.findViewById(R.id.version_number)).getText().toString());
        // The up arrow shows only when DISPLAY_HOME_AS_UP is set among the action bar's display
        // options.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Robolectric records the intent that the tap starts instead of launching it, so its class
        // can be compared.
        screen.findViewById(R.id.ds_apps).performClick();
        assertEquals(OtherAppsBanners.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
