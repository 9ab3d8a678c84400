/*
 * Checks that the manifest's launcher is AppSplashScreen and that it finishes at once. It forwards
 * by stored flags to the terms agreement, location setup, the setup pager or the main grid, in
 * that order of progress.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSplashScreenTest {

    /** Starts the activity that the manifest names as the launcher. */
    private static String launch() {
        // The launcher is looked up from the manifest, so the test fails if another activity takes
        // that role.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals(AppSplashScreen.class.getName(), launcher);
        // setup() runs the activity to resume. By then it must be finishing, and the next started
        // intent names where it sent the user.
        AppSplashScreen splash = Robolectric.buildActivity(AppSplashScreen.class, main.setClassName(
                RuntimeEnvironment.getApplication(), launcher)).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void routesByTheStoredState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(TOSAgreement.class.getName(), launch());
        // Each committed flag moves the splash one step on: tos_accepted past the agreement,
        // app_setup_complete past location setup, and usingAppForFirstTime false past the pager.
        prefs.edit().putBoolean("tos_accepted", true).commit();
        assertEquals(LocationSetupScreen.class.getName(), launch());
        prefs.edit().putBoolean("app_setup_complete", true).commit();
        assertEquals(SetupPagingActivity.class.getName(), launch());
        prefs.edit().putBoolean("usingAppForFirstTime", false).commit();
        assertEquals("com.torlenex.android.pedometer.MainGrid", launch());
        // Reaching the grid also stores last_version_num as 1.
        assertEquals(1, prefs.getInt("last_version_num", 0));
    }
}
