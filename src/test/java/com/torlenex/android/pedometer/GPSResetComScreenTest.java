/*
 * Robolectric test that tapping the screen's only shown button starts a view intent for the store
 * page and then finishes the screen.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPSResetComScreenTest {

    @Test
    public void buttonOpensTheStorePageAndCloses() {
        GPSResetComScreen screen = Robolectric.buildActivity(GPSResetComScreen.class).setup().get();

        // One click must both start the intent and close the screen.
        screen.findViewById(R.id.get_gps_reset_com).performClick();

        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.torlenex.gpsreset",
                store.getDataString());
        assertTrue(screen.isFinishing());
    }
}
