/*
 * Drives the first-run setup pager and the splash screen under Robolectric, checking the page
 * count, the unit and weight choices saved to default preferences, and the hand-off to MainGrid.
 * The first test moves from the units page to the weight page and saves; the second checks how a
 * stored kilogram weight appears on the pickers and is saved again from them.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SetupPagingActivityTest {

    @Test
    public void unitsAndWeightPagesStoreTheChoiceThenOpenTheMainScreen() {
        SetupPagingActivity setup = Robolectric.buildActivity(SetupPagingActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(setup);
        ViewPager2 pager = setup.findViewById(R.id.pager);
        shadowOf(Looper.getMainLooper()).idle();
        // The pager holds five pages, indexes 0 to 4; units is index 3 and weight index 4.
        assertEquals(5, pager.getAdapter().getItemCount());
        assertEquals(1, ((ViewGroup) setup.findViewById(R.id.first_use_frame)).getChildCount());

        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView indicator = setup.findViewById(R.id.finish_button);
        // On the units page the indicator image shows the dot_pedometer drawable.
        assertEquals(R.drawable.dot_pedometer, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        // Metric is already stored when the units page shows, before any click.
        assertEquals("metric", prefs.getString("unit_pref", null));
        setup.findViewById(R.id.us_units).performClick();
        assertEquals("us", prefs.getString("unit_pref", null));

        setup.findViewById(R.id.units_next).performClick();
        // A second of looper time lets the move to the next page finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, pager.getCurrentItem());
        // Choosing US units preselects pounds on the weight page.
        assertTrue(((RadioButton) setup.findViewById(R.id.lbs_units)).isChecked());
        int[] pickers = {R.id.hundreds_picker, R.id.tens_picker, R.id.ones_picker, R.id.tenths_picker};
        // One digit per picker, hundreds to tenths: 1, 6, 0 and 1 read as 160.1.
        int[] digits = {1, 6, 0, 1};
        for (int i = 0; i < 4; i++) {
            ((NumberPicker) setup.findViewById(pickers[i])).setValue(digits[i]);
        }
        setup.findViewById(R.id.save_weight).performClick();

        // Weight is stored in kilograms: 160.1 / 2.20462 is about 72.62, compared to within 1e-9.
        assertEquals(160.1 / 2.20462, Double.parseDouble(prefs.getString("weight", "0")), 1e-9);
        assertEquals("us", prefs.getString("unit_pref", null));
        assertFalse(prefs.getBoolean("usingAppForFirstTime", true));
        assertEquals("com.torlenex.android.pedometer.MainGrid", shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());

        // A second start goes straight to the main screen.
        prefs.edit().putBoolean("tos_accepted", true).putBoolean("app_setup_complete", true).commit();
        AppSplashScreen splash = Robolectric.buildActivity(AppSplashScreen.class).setup().get();
        assertEquals("com.torlenex.android.pedometer.MainGrid", shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoredWeightNearTheNextWholeNumberShowsItRoundedOnThePickers() {
        // 72.96 rounds to 73.0 at the pickers' one decimal place, so saving without touching them
        // stores "73.0".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("weight", "72.96").commit();
        SetupPagingActivity setup = Robolectric.buildActivity(SetupPagingActivity.class).setup().get();
        ((ViewPager2) setup.findViewById(R.id.pager)).setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        setup.findViewById(R.id.save_weight).performClick();

        assertEquals("73.0", PreferenceManager.getDefaultSharedPreferences(setup).getString("weight", null));
    }
}
