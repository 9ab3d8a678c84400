/*
 * Fills the route database with four routes before each test, then builds the statistics screens
 * under Robolectric and reads back what they drew. It checks the spinner's route names, each
 * GraphView's first series as "x,y" strings, the label formatters' output, and the history table's
 * cells and totals. Each start or page switch is followed by a second of looper idling, so posted
 * work finishes before views are read. The expected numbers are sums of the seeded values, worked
 * through at each assertion.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.export.DatabaseHolder;
import app.export.UnitFormat;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/** StatisticsII's three tabs and info icons, and the older Statistics and GraphScreen, on routes written to routeDb. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Seeds 10 and 20 Jan 2025, 2 Mar 2025 and 1 Jun 2026, with months 0-based as in Calendar.
     * Lake Run and Hill get a route table with no rows.
     */
    @Before
    public void writeRoutes() {
        // route rows: {seconds, distance m, altitude m, speed m/s}
        addRoute("Old Walk", "Old_Walk", date(2025, 0, 10), 100, 1500, 1200,
                new double[][] {{0, 0, 100, 0}, {600, 800, 120, 1.3}, {1200, 1500, 110, 1.25}});
        addRoute("Lake Run", "Lake_Run", date(2025, 0, 20), 150, 2000, 900, new double[0][]);
        addRoute("Park Loop", "Park_Loop", date(2025, 2, 2), 200, 3000, 1800, new double[][] {{0, 0, 50, 0}, {300, 400, 55, 1.33}});
        addRoute("Hill", "Hill", date(2026, 5, 1), 50, 500, 300, new double[0][]);
    }

    /**
     * Closes both database handles after every test, so none stays open into the next one.
     */
    @After
    public void closeDatabase() {
        DatabaseHolder.close();
        RouteDatabase.closeDatabase();
    }

    @Test
    public void byActivityListsNewestFirstStartsOnTheGivenRouteAndDrawsItsRows() {
        StatisticsII stats = start(StatisticsII.class, new Intent().putExtra("tableName", "Old_Walk").putExtra("trailName", "Old Walk"));
        View page = page(stats, 0);
        Spinner routes = page.findViewById(R.id.option_spinner);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < routes.getCount(); i++) {
            names.add(((TextView) routes.getAdapter().getDropDownView(i, null, routes)).getText().toString());
        }
        // Sorted newest first by date: Hill (2026), Park Loop (Mar 2025), Lake Run, Old Walk. The
        // intent's Old_Walk puts the selection on the last entry, index 3.
        assertEquals(Arrays.asList("Hill", "Park Loop", "Lake Run", "Old Walk"), names);
        assertEquals(3, routes.getSelectedItemPosition());

        GraphView chart = chart(page, R.id.swipe_container);
        assertEquals("Altitude Profile - m", chart.getTitle());
        // Altitude is plotted against distance, so Old Walk's rows give (0, 100), (800, 120) and
        // (1500, 110).
        assertEquals(Arrays.asList("0.0,100.0", "800.0,120.0", "1500.0,110.0"), points(chart));
        // The x formatter shows metres as km, so 1500 becomes "1.5 km".
        assertEquals("1.5 km", chart.getGridLabelRenderer().getLabelFormatter().formatLabel(1500, true));
        assertEquals(6, ((LineGraphSeries<?>) chart.getSeries().get(0)).getThickness());

        page.findViewById(R.id.speed_vs_time_radio_button).performClick();
        chart = chart(page, R.id.swipe_container);
        assertEquals(Arrays.asList("0.0,0.0", "600.0,1.3", "1200.0,1.25"), points(chart));
        // After the switch, x is seconds and y is speed. 600 s reads as 00:10:00, and 1.3 m/s
        // reads as 4.7, which is 1.3 × 3.6 = 4.68 km/h rounded to one decimal.
        assertEquals("00:10:00", chart.getGridLabelRenderer().getLabelFormatter().formatLabel(600, true));
        assertEquals("4.7  ", chart.getGridLabelRenderer().getLabelFormatter().formatLabel(1.3, false));
    }

    @Test
    public void summaryTotalsEnergyByMonthAndDistanceByYear() {
        StatisticsII stats = start(StatisticsII.class, new Intent());
        View page = page(stats, 1);
        GraphView chart = chart(page, R.id.stats_container);
        // monthly (checked) energy: Jan 2025 = index 105, Mar 2025 = 107, Jun 2026 = 122, then a zero bar
        assertEquals(Arrays.asList("105.0,250.0", "107.0,200.0", "122.0,50.0", "123.0,0.0"), points(chart));
        // Each month is one index, so Jun 2026 is 17 steps past Jan 2025: 105 + 17 = 122.
        // January's 250 is Old Walk's 100 plus Lake Run's 150.
        assertEquals("2025/Jan", chart.getGridLabelRenderer().getLabelFormatter().formatLabel(105, true));

        ((Spinner) page.findViewById(R.id.option_spinner)).setSelection(1);
        // Idles so the new spinner choice takes effect before the annual view is picked.
        idle();
        page.findViewById(R.id.annual_activity_radio_button).performClick();
        // Annual distance is in km: 2025 is 1500 + 2000 + 3000 m = 6.5, 2026 is Hill's 0.5, and a
        // zero bar follows for 2027.
        assertEquals(Arrays.asList("2025.0,6.5", "2026.0,0.5", "2027.0,0.0"), points(chart(page, R.id.stats_container)));
    }

    @Test
    public void weeklyBarsStayInDateOrderAcrossNewYear() {
        // Dates are built from the current year rather than fixed ones. The routes seeded in
        // writeRoutes don't appear in the weekly points asserted below.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Two weeks, then one more across New Year, where the week-of-year number falls back.
        long[] days = {date(year, 11, 14), date(year, 11, 28), date(year + 1, 0, 4)};
        for (int i = 0; i < days.length; i++) addRoute("Winter " + i, "Winter_" + i, days[i], 10 * (i + 1), 1000, 600, new double[0][]);
        View page = page(start(StatisticsII.class, new Intent()), 1);
        page.findViewById(R.id.weekly_activity_radio_button).performClick();
        GraphView weeks = chart(page, R.id.stats_container);
        // The first bar's x depends on the index base, so it is read from the chart and the rest
        // are checked relative to it.
        double x = Double.parseDouble(points(weeks).get(0).split(",")[0]);
        // Dec 28 is two weeks after Dec 14, and Jan 4 is one more week, so the bars sit at x, x +
        // 2 and x + 3 even though Jan 4's week number is lower. Calories are 10, 20 and 30, and a
        // zero bar follows at x + 4.
        assertEquals(Arrays.asList(x + ",10.0", (x + 2) + ",20.0", (x + 3) + ",30.0", (x + 4) + ",0.0"), points(weeks));
        double[] bars = {x, x + 2, x + 3};
        for (int i = 0; i < days.length; i++) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(days[i]);
            // Each bar's label is that day's week-of-year number from a default Calendar.
            assertEquals(String.valueOf(day.get(Calendar.WEEK_OF_YEAR)), weeks.getGridLabelRenderer().getLabelFormatter().formatLabel(bars[i], true));
        }

        // The older Statistics screen's By Week view must draw exactly the same bars.
        Statistics old = start(Statistics.class, new Intent().putExtra("tableName", "Winter_0").putExtra("trailName", "Winter 0"));
        old.findViewById(R.id.by_week).performClick();
        idle();
        assertEquals(points(weeks), points(chart(old.findViewById(R.id.container), R.id.bar_graph_holder)));
    }

    @Test
    public void historyListsRoutesNewestFirstWithTotals() {
        // Weight is set to 70 for the weight-lost figure.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weight", "70").commit();
        StatisticsII stats = start(StatisticsII.class, new Intent());
        View page = page(stats, 2);
        TableLayout table = page.findViewById(R.id.stat_linear_layout2);
        // Five rows, with the four routes filling indexes 1 to 4, newest first.
        assertEquals(5, table.getChildCount());
        // For Hill, 300 s shows as 00:05:00. 500 m stays in metres, while 3000 m on the next row
        // shows as 3.0 km.
        assertEquals(Arrays.asList(UnitFormat.formatDate(date(2026, 5, 1)), "00:05:00", "500 m", "50 Cal"), row(table, 1));
        assertEquals(Arrays.asList(UnitFormat.formatDate(date(2025, 2, 2)), "00:30:00", "3.0 km", "200 Cal"), row(table, 2));
        assertEquals(Arrays.asList(UnitFormat.formatDate(date(2025, 0, 10)), "00:20:00", "1.5 km", "100 Cal"), row(table, 4));
        // Totals run over all four routes: 1500 + 2000 + 3000 + 500 m = 7.0 km, 1200 + 900 + 1800
        // + 300 s = 4200 s = 01:10:00, and 100 + 150 + 200 + 50 = 500 Cal.
        assertEquals("Total Distance: 7.0 km", text(page, R.id.total_distance));
        assertEquals("Total Time: 01:10:00", text(page, R.id.total_time));
        assertEquals("Record Count: 4", text(page, R.id.route_count));
        assertEquals("Energy Used: 500 Cal", text(page, R.id.energy_used));
        assertEquals("Weight Lost: 0.06 Kg", text(page, R.id.fat_loss));
    }

    @Test
    public void infoIconsShowTheirAlerts() {
        StatisticsII stats = start(StatisticsII.class, new Intent());
        // Only the first two tabs are checked, and both info icons must show the same stats_info
        // text.
        for (int tab = 0; tab < 2; tab++) {
            page(stats, tab).findViewById(R.id.information).performClick();
            Dialog alert = ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            assertEquals(app.getString(R.string.stats_info), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            alert.dismiss();
        }
    }

    @Test
    public void olderScreensOpenWhenStartedDirectly() {
        Statistics old = start(Statistics.class, new Intent().putExtra("tableName", "Park_Loop").putExtra("trailName", "Park Loop"));
        // Park Loop's two rows give altitude against distance.
        assertEquals(Arrays.asList("0.0,50.0", "400.0,55.0"), points(chart(old.findViewById(R.id.container), R.id.graph_holder)));
        GraphView months = chart(old.findViewById(R.id.container), R.id.bar_graph_holder);
        // Monthly energy matches StatisticsII's summary tab.
        assertEquals(Arrays.asList("105.0,250.0", "107.0,200.0", "122.0,50.0", "123.0,0.0"), points(months));
        assertEquals("2026/Jun", months.getGridLabelRenderer().getLabelFormatter().formatLabel(122, true));
        // No route in the last six months: By Week draws nothing; distances are in km, short or long.
        ViewGroup bars = old.findViewById(R.id.container).findViewById(R.id.bar_graph_holder);
        old.findViewById(R.id.by_week).performClick();
        ((Spinner) ((View) bars.getParent()).findViewById(R.id.spinner)).setSelection(1);
        idle();
        // By Week with the spinner's second option leaves the holder with no child at all, not an
        // empty chart.
        assertEquals(0, bars.getChildCount());
        old.findViewById(R.id.by_month).performClick();
        // Distance by month in km: Jan 2025 is 1500 + 2000 m = 3.5, Mar is 3.0, and Jun 2026 is
        // 0.5.
        assertEquals(Arrays.asList("105.0,3.5", "107.0,3.0", "122.0,0.5", "123.0,0.0"), points(chart(bars, R.id.bar_graph_holder)));

        // GraphScreen stays open when given a route table.
        assertFalse(start(GraphScreen.class, new Intent().putExtra("tableName", "Park_Loop")).isFinishing());
        // Without tableName it shows an alert, and its positive button finishes the screen once
        // the looper runs.
        GraphScreen empty = start(GraphScreen.class, new Intent());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(empty.isFinishing());
    }

    /**
     * Writes one summary row into AllTables and one table per route, both created if missing. Each
     * point row stores fixed coordinates 47.0, 8.0, the elapsed time as text via UnitFormat, an
     * empty RouteDate and 0 calories, with r giving seconds, distance, altitude and speed. An
     * empty rows array leaves the route table created but empty.
     */
    private void addRoute(String name, String table, long date, int calories, int distance, int seconds, double[][] rows) {
        SQLiteDatabase db = DatabaseHolder.getDatabase(app);
        db.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
        db.execSQL("INSERT INTO AllTables VALUES (?, ?, ?, ?, ?, ?)", new Object[] {name, table, date, calories, distance, seconds});
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");
        for (double[] r : rows) {
            db.execSQL("INSERT INTO " + table + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {name, 47.0, 8.0, UnitFormat.formatElapsed((long) r[0]), r[1], "", r[2], 0, r[3], (int) r[0]});
        }
    }

    private static long date(int year, int month, int day) {
        // Noon keeps the instant mid-day in the default time zone, away from the midnight edges
        // when the date is read back.
        return new GregorianCalendar(year, month, day, 12, 0).getTimeInMillis();
    }

    /**
     * setup() runs create, start, post-create, resume and visible, and the idle then lets work
     * posted meanwhile finish.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Advances the main looper by one second of simulated time; tasks due later stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The view of StatisticsII's page at this tab, after the pager has moved there. */
    private static View page(StatisticsII stats, int tab) {
        ((ViewPager2) stats.findViewById(R.id.pager)).setCurrentItem(tab, false);
        idle();
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which is
        // the position unless the adapter overrides getItemId.
        return ((AppCompatActivity) stats).getSupportFragmentManager().findFragmentByTag("f" + tab).getView();
    }

    private static GraphView chart(View page, int holder) {
        // The chart is the holder's first child. An empty holder gives null, and a child that
        // isn't a GraphView throws ClassCastException.
        return (GraphView) ((ViewGroup) page.findViewById(holder)).getChildAt(0);
    }

    private static List<String> points(GraphView chart) {
        BaseSeries<?> series = (BaseSeries<?>) chart.getSeries().get(0);
        List<String> points = new ArrayList<>();
        // Only the first series is read. Iterating from its lowest to its highest x yields every
        // point, formatted with Double's toString, so 0 becomes "0.0".
        for (Iterator<?> it = series.getValues(series.getLowestValueX(), series.getHighestValueX()); it.hasNext(); ) {
            DataPoint p = (DataPoint) it.next();
            points.add(p.getX() + "," + p.getY());
        }
        return points;
    }

    private static List<String> row(TableLayout table, int index) {
        // Collects the row's cell texts in column order, casting each cell to TextView.
        TableRow row = (TableRow) table.getChildAt(index);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            texts.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
