/*
 * Opens the other-apps list from the main screen's options menu and checks it holds nine entries.
 * It builds each row once, then taps the seventh entry and checks that this starts a view intent
 * for that app's store page.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.export.DatabaseHolder;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsBannersTest {

    @After
    public void closeDatabase() {
        DatabaseHolder.close();
    }

    @Test
    public void listsNineAppsAndATapOpensThatStorePage() {
        MainGrid grid = MainScreen.openWithRoute().get();
        MainScreen.options(grid).performIdentifierAction(R.id.otherapps, 0);
        OtherAppsBanners screen = MainScreen.next(grid, OtherAppsBanners.class).get();
        ListView list = screen.findViewById(R.id.prime_listview);

        assertEquals(9, list.getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            // Building every row checks that each entry's view can be made, not only the one the
            // tap reaches.
            list.getAdapter().getView(i, null, list);
        }
        list.performItemClick(null, 6, 6);

        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.torlenex.gpsreset",
                store.getDataString());
    }
}
