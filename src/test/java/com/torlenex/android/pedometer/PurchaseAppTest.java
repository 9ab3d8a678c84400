package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAppTest {

    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void billingUnavailableKeepsTheAppUnpaidAndTheButtonFollowsItsTiming() {
        PurchaseApp screen = Robolectric.buildActivity(PurchaseApp.class).setup().get();
        View upgrade = screen.findViewById(R.id.start_button);

        assertEquals(screen.getString(R.string.purchase_price),
                ((TextView) screen.findViewById(R.id.price)).getText().toString());

        upgrade.performClick();
        assertNull(shownMessage());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        upgrade.performClick();
        assertEquals(screen.getString(R.string.purchase_retry), shownMessage());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        upgrade.performClick();
        assertEquals(screen.getString(R.string.purchase_warning), shownMessage());

        assertFalse(screen.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE)
                .contains("appIsPurchased"));
    }
}
