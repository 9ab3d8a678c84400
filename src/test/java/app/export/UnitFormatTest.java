/*
 * Checks UnitFormat's strings under Robolectric: distances change unit at their thresholds,
 * elapsed seconds format as hh:mm:ss and parse back, malformed durations parse as zero, and the
 * app's string resources resolve.
 */
package app.export;

import static org.junit.Assert.assertEquals;


import com.torlenex.android.pedometer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitFormatTest {

    @Test
    public void distancesSwitchUnitsAtTheirThresholds() {
        assertEquals("99 m", UnitFormat.formatDistance(99, "metric"));
        assertEquals("1.234 km", UnitFormat.formatDistance(1234, "metric"));
        // In US units 100 m gives 328 ft (about 328.08, shown whole) and 1609 m gives 1.0 mi.
        assertEquals("328 ft", UnitFormat.formatDistance(100, "us"));
        assertEquals("1.0 mi", UnitFormat.formatDistance(1609, "us"));
    }

    @Test
    public void durationsRoundTripAndBadInputGivesZero() {
        assertEquals("01:02:05", UnitFormat.formatElapsed(3725));
        assertEquals(3725, UnitFormat.parseDuration("01:02:05"), 0);
        // Two fields, or fields that are not numbers, give 0 rather than an exception.
        assertEquals(0, UnitFormat.parseDuration("1:2"), 0);
        assertEquals(0, UnitFormat.parseDuration("a:b:c"), 0);
    }

    @Test
    public void appResourcesAreLinked() {
        assertEquals("Walking Odometer Pro",
                RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
