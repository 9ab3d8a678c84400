/*
 * Walks the settings screen reached from the main screen's drawer. It picks a value in five list
 * preferences through their dialogs, enters a weight and flips the voice switch. It then checks
 * the stored values, and that the main screen shows the new units, theme, background and odometer
 * only after it restarts and resumes. The main activity is paused and stopped before the settings
 * open, so its later restart runs the code that rereads the settings.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.export.DatabaseHolder;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @After
    public void closeDatabase() {
        DatabaseHolder.close();
    }

    @Test
    public void choicesAreStoredUnderTheKeysTheAppReadsAndShowOnTheMainScreen() {
        ActivityController<MainGrid> main = MainScreen.openWithRoute();
        MainGrid grid = main.get();
        MainScreen.drawer(grid).performIdentifierAction(R.id.optionsMenu, 0);
        main.pause().stop();
        Preferences screen = MainScreen.next(grid, Preferences.class).get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Each pair is a preference key and the value to choose; the value must be one of the
        // list's entry values, since its index is what gets clicked.
        String[][] picks = {{"unit_pref", "us"}, {"energy_unit_pref", "kJ"}, {"theme_pref", "pink"},
                {"odometer_background_pref", "marble"}, {"odometer_pref", "digital"}};

        for (String[] pick : picks) {
            ListPreference pref = settings.findPreference(pick[0]);
            // Each click opens the choice dialog; idling lets it show before the latest dialog is
            // read.
            pref.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            int index = pref.findIndexOfValue(pick[1]);
            // Clicking the item at that index stores its value and closes the dialog.
            choices.performItemClick(null, index, index);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settings.findPreference("weight").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog weightDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) weightDialog.findViewById(android.R.id.edit)).setText("72.5");
        // The positive button saves the typed text; weight is kept as a string, hence the parse
        // when it is checked.
        weightDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One click on the switch changes its stored value, which must end false.
        settings.findPreference("voiced_pref").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        for (String[] pick : picks) {
            assertEquals(pick[1], prefs.getString(pick[0], null));
        }
        assertEquals(72.5, Double.valueOf(prefs.getString("weight", "0")), 0);
        assertFalse(prefs.getBoolean("voiced_pref", true));

        // Back on the main screen, which rereads the settings as it resumes.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Still metres: the main screen has not resumed yet, so it shows the old units.
        assertEquals("m", ((TextView) grid.findViewById(R.id.distance_unit)).getText().toString());
        main.restart().resume();
        // Checked by the resource each background was inflated from: pink theme on the round
        // button, marble behind the figures.
        assertEquals(R.drawable.unlock_background_pink, shadowOf(grid.findViewById(R.id.round_button).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.marble_corners, shadowOf(grid.findViewById(R.id.background_container).getBackground()).getCreatedFromResId());
        assertEquals("ft", ((TextView) grid.findViewById(R.id.distance_unit)).getText().toString());
        assertEquals("mi/hr", ((TextView) grid.findViewById(R.id.speed_unit)).getText().toString());
        assertEquals("kJ", ((TextView) grid.findViewById(R.id.calorie_unit)).getText().toString());
        // Digital odometer shown, analog one hidden while keeping its space.
        assertEquals(View.VISIBLE, grid.findViewById(R.id.digital_odometer_layout).getVisibility());
        assertEquals(View.INVISIBLE, grid.findViewById(R.id.analog_odometer_layout).getVisibility());
    }
}
