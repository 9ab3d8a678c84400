package app.export;

import android.util.SparseArray;

import java.util.Calendar;

public abstract class MonthLabels {
    // Builds "year/month" labels indexed sequentially, starting at April 2016.
    public static SparseArray monthLabels() {
        SparseArray<String> monthAbbreviations = new SparseArray<String>();

        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        // Keys start at April 2016, and the last one is March of the year five years after the
        // current year.
        int totalMonths = (currentYear - 2011) * 12;
        int x = 2016;
        // y is a zero-based month index, so 3 is April.
        int y = 3;
        String[] abb = {
                "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
                "Aug", "Sep", "Oct", "Nov", "Dec"
        };
        for (int i = 0; i < totalMonths; i++) {
            String monthAbbr = x + "/" + abb[y];
            monthAbbreviations.put(i, monthAbbr);
            if (y < 11) {
                y++;
            } else {
                x++;
                y = 0;
            }
        }
        return monthAbbreviations;
    }

    // Used to convert the desired date into a numerical index.
    // The index matches the keys of the labels returned by the
    // monthLabels() static method.
    // This function relies on the beginning year being 2016 and the
    // beginning month being April.
    public static int monthIndex(long dateMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMillis);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);

        int monthAdjuster = 3;
        // Calendar.MONTH is zero-based, so April 2016 gives 0 and January 2017 gives 9. Dates
        // before April 2016 give negative indexes.
        int monthIndex = (((year - 2016) * 12) + month) - monthAdjuster;

        return monthIndex;
    }

    // The weekly charts' x: weeks counted in whole weeks from the epoch, each week starting on the
    // locale's first day of week, so the index keeps rising by one a week across New Year.
    public static int weekIndex(long dateMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMillis);
        long localDay = (dateMillis + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 86400000L;
        return (int) ((localDay - (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7) / 7);
    }

    // The week-of-year number of a weekIndex, for the weekly charts' labels. Week k starts on one
    // of the local days 7k to 7k + 6, so the local day 7k + 6 (at noon) always lies in it.
    public static int weekOfYear(double weekIndex) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis((Math.round(weekIndex) * 7 + 6) * 86400000L + 43200000L - cal.get(Calendar.ZONE_OFFSET));
        return cal.get(Calendar.WEEK_OF_YEAR);
    }
}
