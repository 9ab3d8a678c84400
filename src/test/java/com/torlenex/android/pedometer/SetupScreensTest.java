/*
 * Walks the three permission screens of first-run setup in order (location, phone state,
 * notifications), checking that each finishes itself and starts the next whether its permission is
 * denied, granted or already held. The intent each screen starts is used to build the next one,
 * and the setup-complete flag is still false after the phone screen and true once the notification
 * screen hands off to SetupPagingActivity.
 */
package com.torlenex.android.pedometer;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {

    /** Clicks the screen's continue button and answers its permission request (none when permission is null). */
    private static Intent clickThrough(Activity screen, int button, String permission, int answer) {
        screen.findViewById(button).performClick();
        if (permission != null) {
            // The screen must have asked for this permission as the first entry of its latest
            // request.
            assertEquals(permission, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
            // The system's answer is delivered by calling the callback directly with the request's
            // own code.
            screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                    new String[]{permission}, new int[]{answer});
        } else {
            // A permission already held must produce no request at all.
            assertNull(shadowOf(screen).getLastRequestedPermission());
        }
        assertTrue(screen.isFinishing());
        // The activity the screen started, returned so the caller can build the next screen from
        // it.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void eachScreenAsksAndGoesOnGrantedOrNot() {
        // Location denied, phone state granted beforehand (no request), notifications granted.
        Intent next = clickThrough(Robolectric.buildActivity(LocationSetupScreen.class).setup().get(),
                R.id.button_continue, ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
        // A denied location permission does not stop setup.
        assertEquals(TelephoneSetupScreen.class.getName(), next.getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        next = clickThrough(Robolectric.buildActivity(TelephoneSetupScreen.class, next).setup().get(),
                R.id.continue_button, null, 0);
        assertEquals(NotificationSetupScreen.class.getName(), next.getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("app_setup_complete", false));

        next = clickThrough(Robolectric.buildActivity(NotificationSetupScreen.class, next).setup().get(),
                R.id.button_continue, POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED);
        assertEquals(SetupPagingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("app_setup_complete", false));
    }
}
