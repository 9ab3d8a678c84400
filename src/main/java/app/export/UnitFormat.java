/*
 * Static helpers that turn metres, metres per second, seconds and millis into display values and
 * strings, plus dp/px conversion based on the screen's densityDpi. Output is metric only for the
 * exact string "metric"; any other unit string gives imperial output.
 */
package app.export;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class UnitFormat {
    public static double NO_VALUE = -9999;


    public static String formatElapsed(long elapsed) {
        // Splits the seconds into parts: 3725 gives 1 h and s = 125, so 2 min and 5 s, which
        // formats as 01:02:05.
        int s = (int) (elapsed % 3600);
        return formatDuration((int) (elapsed / 3600), s / 60, s % 60);
    }

    /**
     * Signs are dropped and each part is padded to two digits. Values of 100 or more keep all
     * their digits, so 125 hours gives 125:00:00.
     */
    public static String formatDuration(int hours, int minutes, int seconds) {
        String s = String.valueOf(Math.abs(seconds));
        String m = String.valueOf(Math.abs(minutes));
        String h = String.valueOf(Math.abs(hours));

        if (Math.abs(seconds) < 10) {
            s = "0" + s;
        }

        if (Math.abs(minutes) < 10) {
            m = "0" + m;
        }

        if (Math.abs(hours) < 10) {
            h = "0" + h;
        }

        return h + ":" + m + ":" + s;

    }

    public static String formatDistance(long distance, String unit) {
        String metric = "metric";

        if (unit.equals(metric)) {
            if (distance < 100) {
                return distance + " m";
            }

            // 1000L * distance / 1000L is integer math that returns distance unchanged, so the
            // value is whole metres shown to up to three decimals: 1234 m gives 1.234 km.
            double output = Math.round(1000L * distance / 1000L);
            output /= 1000.0;
            return String.valueOf(output) + " km";
        } else {
            // Below 161 m, feet are shown: 150 m gives 492 ft, and 2000 m gives 1242.742, rounded
            // to 1243, so 1.243 mi.
            if (distance < 161) {
                return Math.round(distance * 3.28084) + " ft";
            } else {
                double miles = Math.round(distance * 1000L * 0.000621371);
                miles /= 1000.0;
                return String.valueOf(miles) + " mi";
            }
        }
    }

    public static double roundKilometers(double rawDistanceMeters) {
        // Rounds to two decimals: 1234.5 m gives 123.45, which rounds to 123, so 1.23.
        return Math.round(rawDistanceMeters / 1000.0 * 100) / 100.0;
    }


    public static double metersToKilometers(double meters) {
        return meters / 1000;
    }


    public static double metersToMiles(double meters) {
        return Math.round(meters * 0.000621371 * 100) / 100.0;
    }


    public static double metersToMilesNoRounding(double meters) {
        return meters * 0.000621371;
    }


    public static int metersToFeet(double meters) {
        return (int) Math.round(meters * 3.28084);
    }


    public static int dpToPx(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().densityDpi;
        // densityDpi / 160 is pixels per dp. At 480 dpi, 40 dp gives 120 px; at 420 dpi, 1 dp
        // gives 2.625, which rounds to 3 px.
        float pixels = dp * (density / 160);
        return Math.round(pixels);
    }


    public static float pxToDp(float px, Context context) {
        float density = context.getResources().getDisplayMetrics().densityDpi;
        return px / (density / 160);
    }

    public static double speedForUnit(double speed, String unit) {

        String metric = "metric";
        if (unit.equals(metric)) {
            // m/s times 3.6 is km/h and times 2.23694 is mph, rounded to one decimal: 2.5 m/s
            // gives 9.0 or 5.6.
            return Math.round(speed * 3.6 * 10) / 10.0;

        } else {
            return Math.round(speed * 2.23694 * 10) / 10.0;
        }
    }

    public static double secondsToHours(long seconds) {
        return seconds / 3600.0;
    }


    public static double minutesToHours(int minutes) {
        return minutes / 60.0;
    }

    public static String formatDate(long longDate) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());


        // The Date round trip leaves longDate unchanged; the output uses the default locale's
        // short style and the default time zone.
        Date d = new Date();
        d.setTime(longDate);
        longDate = d.getTime();

        format.setTimeZone(TimeZone.getDefault());
        return format.format(longDate);

    }

    public static int kcalToKilojoules(int kcals) {
        return (int) Math.round(kcals * 4.184);

    }

    public static double parseDuration(String duration) {
        double value = 0;
        String h;
        String m;
        String s;


        // Needs exactly three colon-separated numeric parts: "01:02:05" gives 3725.0, and any
        // other shape or a non-number gives 0.
        String[] items = duration.split(":");
        if (items.length == 3) {
            h = items[0];
            m = items[1];
            s = items[2];

            try {
                double hours = Double.valueOf(h) * 60 * 60;
                double minutes = Double.valueOf(m) * 60;
                double seconds = Double.valueOf(s);
                value = hours + minutes + seconds;
                return value;

            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }

    }
}
