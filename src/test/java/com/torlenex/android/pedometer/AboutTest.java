package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void showsNameAndVersionWithUpArrowAndOpensOtherApps() {
        about screen = Robolectric.buildActivity(about.class).setup().get();

        assertEquals("Walking Odometer Pro\nv.1.0",
                ((TextView) screen.findViewById(R.id.version_number)).getText().toString());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        screen.findViewById(R.id.ds_apps).performClick();
        assertEquals(OtherAppsBanners.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
