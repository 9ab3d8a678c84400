/*
 * Starts SplashScreen directly and checks that it shows its footprint view and starts nothing at
 * first, then, once 1.7 s of looper time have passed, hands off to SetupPagingActivity and
 * finishes.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void startedDirectlyItShowsThenOpensTheFirstUsePages() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(splash.findViewById(R.id.left_footprint1).isShown());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Runs the main-looper tasks due within 1700 ms of simulated time, so the hand-off must be
        // scheduled inside that window for the next assertion to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertEquals(SetupPagingActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
