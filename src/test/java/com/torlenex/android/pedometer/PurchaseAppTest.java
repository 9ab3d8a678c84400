/*
 * Reaches the purchase screen through the settings' upgrade entry, with no billing service in the
 * test. It checks that the price shows, that the upgrade button's answer depends on how much time
 * has passed, and that no purchase flag is stored.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.export.DatabaseHolder;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAppTest {

    @After
    public void closeDatabase() {
        DatabaseHolder.close();
    }

    /**
     * Message text of the most recently shown dialog, or null when none has been shown in this
     * test.
     */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void billingUnavailableKeepsTheAppUnpaidAndTheButtonFollowsItsTiming() {
        // The paid edition hides the menu's purchase item; the settings' upgrade entry stays.
        MainGrid grid = MainScreen.openWithRoute().get();
        MainScreen.options(grid).performIdentifierAction(R.id.menu_preferences, 0);
        Preferences settings = MainScreen.next(grid, Preferences.class).get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("purchase").performClick();
        PurchaseApp screen = MainScreen.next(settings, PurchaseApp.class).get();
        View upgrade = screen.findViewById(R.id.start_button);

        assertEquals(screen.getString(R.string.purchase_price),
                ((TextView) screen.findViewById(R.id.price)).getText().toString());

        // Right after the screen opens, a click shows no dialog.
        upgrade.performClick();
        assertNull(shownMessage());

        // Moving the clock on by 5 s changes the reply to the retry message, and another 5 s
        // changes it to the warning.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        upgrade.performClick();
        assertEquals(screen.getString(R.string.purchase_retry), shownMessage());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        upgrade.performClick();
        assertEquals(screen.getString(R.string.purchase_warning), shownMessage());

        // The purchase flag is never written, so the app stays unpaid.
        assertFalse(screen.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE)
                .contains("appIsPurchased"));
    }
}
