package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSplashScreenTest {

    private static String launch() {
        AppSplashScreen splash = Robolectric.buildActivity(AppSplashScreen.class).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void routesByTheStoredState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(TOSAgreement.class.getName(), launch());
        prefs.edit().putBoolean("tos_accepted", true).commit();
        assertEquals(LocationSetupScreen.class.getName(), launch());
        prefs.edit().putBoolean("app_setup_complete", true).commit();
        assertEquals(SetupPagingActivity.class.getName(), launch());
        prefs.edit().putBoolean("usingAppForFirstTime", false).commit();
        assertEquals("com.torlenex.android.pedometer.MainGrid", launch());
        assertEquals(1, prefs.getInt("last_version_num", 0));
    }
}
