package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void choicesAreStoredUnderTheKeysTheAppReadsAndUpgradeOpensPurchase() {
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        String[][] picks = {{"unit_pref", "us"}, {"energy_unit_pref", "kJ"}, {"theme_pref", "pink"},
                {"odometer_background_pref", "marble"}, {"odometer_pref", "digital"}};

        for (String[] pick : picks) {
            ListPreference pref = settings.findPreference(pick[0]);
            pref.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            int index = pref.findIndexOfValue(pick[1]);
            choices.performItemClick(null, index, index);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settings.findPreference("weight").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog weightDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) weightDialog.findViewById(android.R.id.edit)).setText("72.5");
        weightDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settings.findPreference("voiced_pref").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        for (String[] pick : picks) {
            assertEquals(pick[1], prefs.getString(pick[0], null));
        }
        assertEquals(72.5, Double.valueOf(prefs.getString("weight", "0")), 0);
        assertFalse(prefs.getBoolean("voiced_pref", true));

        settings.findPreference("purchase").performClick();
        assertEquals(PurchaseApp.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
