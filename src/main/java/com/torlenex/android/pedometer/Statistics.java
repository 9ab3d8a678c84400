/*
 * Shows statistics for saved routes on three swipeable tabs. The first tab is a line graph of one
 * route, the second is bar totals by week, month or year, and the third is a table with overall
 * totals. Every tab reads the SQLite database from RouteDatabase: the AllTables index holds one
 * row per saved route, and each route's own table holds its track points. The nested
 * GraphingFragment reaches back into this activity for the prefs and routeDb fields. It also reads
 * the trailName and tableName extras, which pick the route the first tab opens on. An initializing
 * flag makes that preselection happen only once.
 */
package com.torlenex.android.pedometer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.Calendar;

import app.export.MonthLabels;

/**
 * Hosts the toolbar, the tab strip and the custom pager. Its fields are read by GraphingFragment
 * through getActivity(), so they must be set in onCreate before the pager builds any page view.
 */
public class Statistics extends AppCompatActivity {


    /**
     * The handle the fragments query through. Pages 1 and 2 reassign it from
     * RouteDatabase.getInstance before use, so all three pages end up on the same kind of handle.
     */
    private SQLiteDatabase routeDb;
    /**
     * Route table named by the launching intent. It stays null when the extra is absent, and then
     * page 0 starts on the first route in name order.
     */
    private String tableName = null;
    /**
     * Only checked for null. The preselection in page 0 needs this and tableName to both be
     * present, but it matches on tableName alone.
     */
    private String trailName = null;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Static, so it would outlive this activity instance if it were not cleared in onDestroy.
     */
    private static StatisticsViewPager mViewPager;
    private Toolbar toolbar;
    private SharedPreferences prefs;
    /**
     * True until page 0 first applies the preselection. Later rebuilds of page 0 within the same
     * activity instance skip setSelection, so the spinner is not forced back to the saved route.
     */
    private boolean initializing = true;
    /**
     * Written on every intercepted touch by StatisticsViewPager and used there for the half-height
     * test.
     */
    private static int viewPagerHeight;
    private static Rect graphingRect = new Rect();


    /**
     * Order matters: prefs and routeDb are assigned before the adapter is attached, because
     * GraphingFragment.onCreateView reads parent.prefs and parent.routeDb as soon as a page view
     * is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar for this screen. The flag is set before setContentView, so the
        // first layout already uses the full window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.statistics_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow arrives in onOptionsItemSelected as android.R.id.home and falls through to
        // the superclass.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The application context is passed so the lookup does not depend on this activity's
        // context.
        this.routeDb = RouteDatabase.getInstance(getApplicationContext());
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // The adapter produces the three pages on demand by position. The support fragment manager
        // owns the fragments it creates.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (StatisticsViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab labels come from SectionsPagerAdapter.getPageTitle. Tapping a tab and swiping the
        // pager stay in step after this call.
        tabLayout.setupWithViewPager(mViewPager);

        // The extras are optional. With no intent extras, tableName and trailName stay null, and
        // page 0 selects index 0, the alphabetically first route.
        Intent passedIntent = getIntent();
        if (passedIntent != null) {
            Bundle extras = passedIntent.getExtras();
            if (extras != null) {
                trailName = extras.getString("trailName");
                tableName = extras.getString("tableName");
            }
        }
    }


    /**
     * Returning true lets the inflated menu show in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_statistics, menu);
        return true;
    }

    /**
     * The settings item is consumed here by returning true. Every other item, including the Up
     * arrow, is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the static pager reference, so the destroyed activity's view tree is not held by a
     * class field.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mViewPager = null;
    }

    /**
     * Maps a month number to a three-letter name after reducing it modulo 12, with 0 being
     * January. For example, 13 gives 13 % 12 = 1, which is "Feb". A negative input gives a
     * negative remainder in Java, which matches no case, so the result is the empty string.
     */
    public static String getMonthFromIndex(int yearMonth) {
        String month = "";

        switch (yearMonth % 12) {

            case 0: month = "Jan";
                break;
            case 1: month = "Feb";
                break;
            case 2: month = "Mar";
                break;
            case 3: month = "Apr";
                break;
            case 4: month = "May";
                break;
            case 5: month = "Jun";
                break;
            case 6: month = "Jul";
                break;
            case 7: month = "Aug";
                break;
            case 8: month = "Sep";
                break;
            case 9: month = "Oct";
                break;
            case 10: month = "Nov";
                break;
            case 11: month = "Dec";
                break;
        }
        return month;
    }

    /**
     * One AllTables row, plus calendar fields derived from its date. createBarGraph groups these
     * holders into week, month and year buckets.
     */
    private static class BarGraphDataHolder {

        /**
         * Milliseconds since the epoch, taken from the AllTables Date column. A value of 0 is
         * still accepted by the weekly six-month filter.
         */
        public long dateInMs;
        public int distanceMeters;
        public int energyCals;
        public long durationSeconds;
        /**
         * These calendar fields come from the device's default time zone, so the same timestamp
         * can land in a different day or month on another device.
         */
        public int year;
        public int month;
        public int week;
        public int day;
        /**
         * Year times 100 plus the zero-based month. For example, March 2021 gives 2021 * 100 + 2 =
         * 202102. getYearMonthFromYearMonthCode splits it back apart.
         */
        public int yearMonthCode;

        public BarGraphDataHolder(long dateInMs, int distanceMeters, int energyCals, long durationSeconds) {
            this.dateInMs = dateInMs;
            this.distanceMeters = distanceMeters;
            this.energyCals = energyCals;
            this.durationSeconds = durationSeconds;

            //let's add the date and month info, too.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateInMs);
            this.year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            // The week number comes from MonthLabels.weekIndex, not from Calendar. Weekly grouping
            // compares it together with month, and weekly bars use it as their x value.
            week = MonthLabels.weekIndex(dateInMs);
            day = calendar.get(Calendar.DATE);
            this.yearMonthCode = year * 100 + month;

        }
    }

    /**
     * Supplies a fixed set of three pages. Each page is a GraphingFragment, and its section number
     * chooses the layout in onCreateView.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position.
            // After that the fragment is reused, and only its view may be rebuilt through
            // onCreateView.
            return GraphingFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // The count has to match the three titles below and the three cases in
            // GraphingFragment.onCreateView.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 to 2 are the only ones the pager asks for while getCount returns 3.
            switch (position) {
                case 0:
                    return "By Activity";
                case 1:
                    return "Summary";
                case 2:
                    return "Detail";
            }
            return null;
        }
    }



    /**
     * One fragment class serves all three tabs, switching on the section number stored in its
     * arguments. It refreshes the unit and energy preferences each time its view is built. The
     * public selected* fields remember the current choices, so a listener that fires later draws
     * with the other control's current value.
     */
    public static class GraphingFragment extends Fragment {

        /**
         * The bundle key for the page position, written by newInstance and read in onCreateView.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Assigned in onCreateView. getEnergy and getEnergyDouble fetch it again if it is still
         * null.
         */
        private Statistics parent;
        /**
         * Read from "unit_pref" in onCreateView. getDistance and the bar titles treat any value
         * other than "metric" as miles and feet.
         */
        private String units = "metric";
        /**
         * "calories" shows Cal. Any other stored value makes getEnergy and getEnergyDouble convert
         * to kJ.
         */
        private String energyPref = "calories";
        public String selectedTrail = "";
        /**
         * The table of the route chosen in page 0's spinner. The radio listener reads it, so
         * changing the graph type redraws the same route.
         */
        public String selectedTableName = "";
        /**
         * The category text chosen in page 1's spinner. createBarGraph compares it against the
         * string resources to choose the measure.
         */
        public String selectedBarGraphType = "";

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them.
         * Configuration goes through arguments instead.
         */
        public GraphingFragment() {
        }

        /**
         * Keeps the section number in the arguments bundle, which the framework restores when it
         * recreates the fragment. A constructor field would be lost at that point.
         */
        public static GraphingFragment newInstance(int sectionNumber) {
            GraphingFragment fragment = new GraphingFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Builds the view for whichever page this fragment is. Preferences are reread here, so a
         * unit change shows up the next time the page view is rebuilt.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            parent = (Statistics) getActivity();
            units = parent.prefs.getString("unit_pref", "metric");
            energyPref = parent.prefs.getString("energy_unit_pref", "calories");

            int position = getArguments().getInt(ARG_SECTION_NUMBER);

            View rootView = null;
            // A final local is needed so the anonymous listeners below can use the activity. It
            // points at the same activity as the field.
            final Statistics parent = (Statistics) getActivity();

            switch (position) {

                //We are handling the graphing fragment here:
                case 0:
                    // Page 0 holds a route spinner, a radio group of four graph types, and a
                    // holder that always contains at most one graph.
                    rootView = inflater.inflate(R.layout.statistics_fragment_layout, container, false);
                    ImageView infoIcon = (ImageView) rootView.findViewById(R.id.info);
                    // Shows a dialog with the shared graph info text. The OK button only dismisses
                    // it.
                    infoIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.BlackAlertDialogTheme);
                            builder.setTitle("Info");
                            builder.setMessage(R.string.graph_info_message);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    });

                    final ViewGroup graphHolder = (ViewGroup) rootView.findViewById(R.id.graph_holder);
                    final Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner);
                    final RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);
                    // Copies the holder's current drawing bounds into the shared static rect.
                    graphHolder.getDrawingRect(graphingRect);

                    //We want to refresh the graph when the user changes the graph type.
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {

                            GraphView graphView;
                            // A new graph type needs a case here and a matching case in
                            // createGraph's two switches.
                            switch (checkedId) {
                                case R.id.distance_vs_elevation:
                                    graphView = createGraph(selectedTableName, checkedId, parent.routeDb);
                                    graphHolder.removeAllViews();
                                    if (graphView != null) {
                                        graphHolder.addView(graphView, 0);
                                    }
                                    break;
                                case R.id.time_vs_elevation:
                                    graphView = createGraph(selectedTableName, checkedId, parent.routeDb);
                                    graphHolder.removeAllViews();
                                    if (graphView != null) {
                                        graphHolder.addView(graphView, 0);
                                    }
                                    break;
                                case R.id.distance_vs_speed:
                                    graphView = createGraph(selectedTableName, checkedId, parent.routeDb);
                                    graphHolder.removeAllViews();
                                    if (graphView != null) {
                                        graphHolder.addView(graphView, 0);
                                    }
                                    break;
                                case R.id.time_vs_speed:
                                    graphView = createGraph(selectedTableName, checkedId, parent.routeDb);
                                    graphHolder.removeAllViews();
                                    if (graphView != null) {
                                        graphHolder.addView(graphView, 0);
                                    }
                                    break;
                            }
                        }
                    });

                    //We may need to refresh the graph when the user selects a different route.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                            // The graph type comes from the radio group at the moment of
                            // selection, so the new route is shown in the type already chosen.
                            int checkedId = radioGroup.getCheckedRadioButtonId();
                            // The adapter holds NamesContainer objects, so the item carries both
                            // the display name and the table to query.
                            selectedTableName = ((NamesContainer) adapterView.getItemAtPosition(pos)).tableName;
                            selectedTrail = ((NamesContainer) adapterView.getItemAtPosition(pos)).trailName;
                            GraphView graphView = createGraph(selectedTableName, checkedId, parent.routeDb);
                            graphHolder.removeAllViews();
                            if (graphView != null) {
                                graphHolder.addView(graphView, 0);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    //create a drop down for the saved trail selections.
                    parent.routeDb.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
                    // Sorting by Name gives the spinner alphabetical order. settableIndex below is
                    // a position in that order.
                    Cursor c = parent.routeDb.rawQuery("SELECT Name, TableName FROM AllTables ORDER BY Name", null);
                    int size = c.getCount();
                    // The array is sized from the row count and filled in cursor order. An empty
                    // table gives a zero-length adapter.
                    NamesContainer[] namesHolder = new NamesContainer[size];
                    int settableIndex = 0;
                    int index_count = 0;
                    if (c.moveToFirst()) {
                        // The loop is bounded by the count rather than by moveToNext's result,
                        // advancing the cursor once per row.
                        while (index_count < size) {
                            String trailName = c.getString(c.getColumnIndex("Name"));
                            String tableName = c.getString(c.getColumnIndex("TableName"));
                            namesHolder[index_count] = new NamesContainer(trailName, tableName);

                            // Preselection needs both extras, but it compares only the table name.
                            // If several rows share that table, the last one wins. For example,
                            // rows A(t1), B(t2), C(t1) with tableName t1 give settableIndex 2.
                            // With no match it stays 0.
                            if (parent.tableName != null && parent.trailName != null) {
                                if (parent.tableName.equals(tableName)) {
                                    settableIndex = index_count;
                                }
                            }
                            index_count++;
                            c.moveToNext();

                        }
                    }
                    c.close();

                    //activate the spinner and make it start
                    //on the trail that was just saved (if any)

                    MyArrayAdapter adapter = new MyArrayAdapter(getContext(), namesHolder);
                    spinner.setAdapter(adapter);
                    // The saved route is selected only on the first build of page 0 in this
                    // activity instance.
                    if (parent.initializing) {
                        spinner.setSelection(settableIndex);
                        parent.initializing = false;
                    }
                    break;

                case 1:
                    // Page 1 reads every AllTables row once, keeps them in barData, and redraws
                    // the bar chart whenever the interval or category changes.
                    rootView = inflater.inflate(R.layout.bar_graphs_fragment_layout, container, false);

                    ImageView summaryInfoIcon = (ImageView) rootView.findViewById(R.id.info);
                    summaryInfoIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.BlackAlertDialogTheme);
                            builder.setTitle("Info");
                            builder.setMessage(R.string.graph_info_message);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    });

                    final ViewGroup barGraphHolder = (ViewGroup) rootView.findViewById(R.id.bar_graph_holder);
                    final Spinner categorySpinner = (Spinner) rootView.findViewById(R.id.spinner);
                    final RadioGroup radioGroupInterval = (RadioGroup) rootView.findViewById(R.id.radio_group);
                    // Fetches the handle through the application context before running this
                    // page's queries.
                    parent.routeDb = RouteDatabase.getInstance(getContext().getApplicationContext());
                    parent.routeDb.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
                    // Sorting by Date is required. The week, month and year grouping in
                    // createBarGraph only compares each record with the previous one, so unsorted
                    // rows would split one period into several bars.
                    c = parent.routeDb.rawQuery("SELECT Name, Date, Calories, Distance, Time FROM AllTables ORDER BY Date", null);
                    size = c.getCount();
                    // Final so the listeners can capture it. It is filled once per view creation,
                    // so routes saved later appear only after the page view is rebuilt.
                    final BarGraphDataHolder[] barData = new BarGraphDataHolder[size];
                    index_count = 0;
                    if (c.moveToFirst()) {
                        while (index_count < size) {
                            long date = c.getLong(c.getColumnIndex("Date"));
                            int calories = c.getInt(c.getColumnIndex("Calories"));
                            int distance = c.getInt(c.getColumnIndex("Distance"));
                            long duration = c.getLong(c.getColumnIndex("Time"));
                            // The constructor takes distance before calories, unlike the column
                            // order read above.
                            BarGraphDataHolder holder = new BarGraphDataHolder(date, distance, calories, duration);
                            barData[index_count] = holder;
                            index_count++;
                            c.moveToNext();
                        }
                    }
                    c.close();

                    // Redraws with the newly checked interval and the current category. When
                    // AllTables is empty the holder is left as it was.
                    radioGroupInterval.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            GraphView graph;

                            switch (checkedId) {
                                case R.id.by_week:
                                    if (barData != null && barData.length > 0) {
                                        graph = createBarGraph(barData, checkedId, selectedBarGraphType);
                                        barGraphHolder.removeAllViews();
                                        if (graph != null) {
                                            barGraphHolder.addView(graph, 0);
                                        }
                                    }
                                    break;
                                case R.id.by_month:
                                    if (barData != null && barData.length > 0) {
                                        graph = createBarGraph(barData, checkedId, selectedBarGraphType);
                                        barGraphHolder.removeAllViews();
                                        if (graph != null) {
                                            barGraphHolder.addView(graph, 0);
                                        }
                                    }
                                    break;
                                case R.id.by_year:
                                    if (barData != null && barData.length > 0) {
                                        graph = createBarGraph(barData, checkedId, selectedBarGraphType);
                                        barGraphHolder.removeAllViews();
                                        if (graph != null) {
                                            barGraphHolder.addView(graph, 0);
                                        }
                                    }
                                    break;
                            }
                        }
                    });

                    // Records the chosen category text and redraws with the checked interval.
                    // Setting the adapter below triggers this once, which draws the first bar
                    // chart.
                    categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                            int checkedId = radioGroupInterval.getCheckedRadioButtonId();
                            selectedBarGraphType = (String) adapterView.getItemAtPosition(pos);
                            if (barData != null && barData.length > 0) {
                                GraphView graph = createBarGraph(barData, checkedId, selectedBarGraphType);
                                barGraphHolder.removeAllViews();
                                if (graph != null) {
                                    barGraphHolder.addView(graph, 0);
                                }
                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    // The category labels come from string resources. createBarGraph compares the
                    // selected text against these same resources, so both must refer to the same
                    // strings.
                    String[] categories = new String[3];
                    categories[0] = getString(R.string.calories_kj);
                    categories[1] = getString(R.string.distance);
                    categories[2] = getString(R.string.duration);

                    MyArrayBarGraphAdapter barGraphAdapter = new MyArrayBarGraphAdapter(getContext(), categories);
                    categorySpinner.setAdapter(barGraphAdapter);



                    break;

                //Here we create the Table View fragment
                case 2:
                    // Page 2 is a table of every saved route with a totals block.
                    rootView = inflater.inflate(R.layout.table_fragment_layout, container, false);
                    TableLayout table = (TableLayout) rootView.findViewById(R.id.table_layout);
                    createSummaryTable(table, inflater, parent);
                    // The page returns the table's grandparent, the same container
                    // createSummaryTable searches for the totals views.
                    rootView = (ViewGroup) table.getParent().getParent();
                    break;

            }
            return rootView;
        }

        //////////////////////////////////////////////////////////////////////////////////////////////
        ///Here we create the summary table
        ////////////////////////////////////////////////////////////////////////////////////////////
        private TableLayout createSummaryTable(TableLayout table, LayoutInflater inflater, Statistics parent) {
            //Create table header:
            TableRow row = (TableRow) inflater.inflate(R.layout.table_row, null);

            // Builds the table: first a header row inflated from the same row layout as the data
            // rows, so the columns line up, then one row per AllTables record, then the totals
            // text outside the table.
            TextView dateTV = (TextView) row.findViewById(R.id.column_date);
            dateTV.setText("Date");

            TextView durationTV = (TextView) row.findViewById(R.id.column_duration);
            durationTV.setText("Time");

            TextView distanceTV = (TextView) row.findViewById(R.id.column_distance);
            distanceTV.setText("Distance");

            TextView caloriesTV = (TextView) row.findViewById(R.id.column_calories);
            caloriesTV.setText("Cals / kJ");
            table.addView(row);


            //Now we create the real summary table:
            parent.routeDb = RouteDatabase.getInstance(getContext().getApplicationContext());
            parent.routeDb.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
            // SQLite matches column names regardless of case, so DATE sorts on the Date column and
            // rows run oldest first.
            Cursor c = parent.routeDb.rawQuery("SELECT * FROM AllTables ORDER BY DATE", null);
            // The totals add up the raw stored units (seconds, meters, calories) and are converted
            // only when displayed, so rounding is not repeated row after row.
            int totalDistance = 0;
            int totalCalories = 0;
            int totalSeconds = 0;
            // The record count is the number of rows the query returns, shown as is in the totals
            // block.
            int recordCount = c.getCount();

            // The do-while runs only after moveToFirst succeeds, so an empty table adds no data
            // rows and every total stays 0.
            if (c.moveToFirst()) {
                do {
                    row = (TableRow) inflater.inflate(R.layout.table_row, null);

                    long dateMs = c.getLong(c.getColumnIndex("Date"));
                    // Dates and clock times are formatted by the Convert helpers. Only the display
                    // text is put in the row.
                    String formattedDate = Convert.convertMsToFormattedDate(dateMs);
                    dateTV = (TextView) row.findViewById(R.id.column_date);
                    dateTV.setText(formattedDate);

                    int duration = c.getInt(c.getColumnIndex("Time"));
                    String strDuration = Convert.convertSecondsToClock(duration);
                    durationTV = (TextView) row.findViewById(R.id.column_duration);
                    durationTV.setText(strDuration);
                    totalSeconds += duration;

                    int distanceMeters = c.getInt(c.getColumnIndex("Distance"));
                    // getDistance picks m or km, or ft or mi, by size, so rows in the same column
                    // can show different units.
                    String convertedDistance = getDistance(distanceMeters);

                    distanceTV = (TextView) row.findViewById(R.id.column_distance);
                    distanceTV.setText(convertedDistance);
                    totalDistance += distanceMeters;

                    int energyCals = c.getInt(c.getColumnIndex("Calories"));
                    // Shows Cal or kJ according to energyPref, while the running total stays in
                    // calories.
                    String convertedEnergy = getEnergy(energyCals);
                    caloriesTV = (TextView) row.findViewById(R.id.column_calories);
                    caloriesTV.setText(convertedEnergy);
                    totalCalories += energyCals;
                    table.addView(row);
                } while (c.moveToNext());
            }
            c.close();

            // The totals views live beside the table in the same grandparent container that
            // onCreateView returns.
            ViewGroup parent_vg = (ViewGroup) table.getParent().getParent();
            View totalWeightLossHolder = parent_vg.findViewById(R.id.total_weight_loss_holder);
            View totalCalorieHolder = parent_vg.findViewById(R.id.total_calorie_holder);
            TextView weightLossTv = (TextView) parent_vg.findViewById(R.id.total_weight_loss);
            TextView calorieTv = (TextView) parent_vg.findViewById(R.id.total_calories);
            // The weight preference is stored as a string with "0" as its default. It is compared
            // as text, not parsed.
            String stringWt = parent.prefs.getString("weight", "0");

            // Only "0" and "0.0" count as unset and hide the energy and weight-loss lines. Any
            // other text, such as "0.00", shows them.
            if (stringWt.equals("0") || stringWt.equals("0.0")) {
                totalCalorieHolder.setVisibility(View.GONE);
                totalWeightLossHolder.setVisibility(View.GONE);
            } else {
                // getWeightLoss works from the calorie total alone. The weight preference only
                // decides whether these lines are visible.
                weightLossTv.setText("Weight Lost: " + getWeightLoss(totalCalories));
                calorieTv.setText("Energy Used: " + getEnergy(totalCalories));
            }

            TextView distanceTv = (TextView) parent_vg.findViewById(R.id.total_distance);
            distanceTv.setText("Total Distance: " + getDistance(totalDistance));
            TextView timeTv = (TextView) parent_vg.findViewById(R.id.total_time);
            // The summed seconds are formatted as clock text. An empty table shows the clock form
            // of 0.
            timeTv.setText("Total Time: " + Convert.convertSecondsToClock(totalSeconds));
            TextView recordTv = (TextView) parent_vg.findViewById(R.id.record_count);
            recordTv.setText("Record Count: " + recordCount);

            return table;
        }


        ////////////////////////////////////////////////////////////////////////////////////////////
        ///Here we create the graph from the table data
        ////////////////////////////////////////////////////////////////////////////////////////////
        private GraphView createGraph(String tableName, int checkedRadio, SQLiteDatabase routeDb) {
            // Loads every point of one route table, builds the x/y pairs for the chosen graph
            // type, and returns a styled line graph. It returns null when the table has no rows.
            GraphView graphView;
            // Takes its own database handle through the application context for the queries below.
            SQLiteDatabase routeDatabase = RouteDatabase.getInstance(getContext().getApplicationContext());
            // Creating the table if it is missing means a name listed in AllTables without a table
            // gives zero rows, and so a null graph, instead of an SQL error.
            routeDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                    + " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");
            // There is no ORDER BY, so points go into the series in the order the query returns
            // them.
            Cursor c = routeDatabase.rawQuery("SELECT Name, Lat, Lng, Time, Distance, RouteDate, Altitude, Calories, Speed, Seconds FROM " + tableName, null);
            int size = c.getCount();
            // Returning null lets both page-0 listeners simply clear the holder and add nothing.
            if (size == 0) {
                return null;
            }
            //Create a reliable "Data" holder
            GraphScreen.RouteRecord[] container = new GraphScreen.RouteRecord[size];
            int count = 0;
            if (c.moveToFirst()) {
                do {
                    String name = c.getString(c.getColumnIndex("Name"));
                    // Elapsed time comes from the integer Seconds column. The Time text column is
                    // selected but not read.
                    int time = c.getInt(c.getColumnIndex("Seconds"));
                    double distance = c.getDouble(c.getColumnIndex("Distance"));
                    String routeDate = c.getString(c.getColumnIndex("RouteDate"));
                    double altitude = c.getDouble(c.getColumnIndex("Altitude"));
                    double calories = c.getDouble(c.getColumnIndex("Calories"));
                    double speed = c.getDouble(c.getColumnIndex("Speed"));

                    //latitude and longitude are not graphed, so they are left at 0.
                    container[count] = new GraphScreen.RouteRecord(name, 0, 0, time, distance, routeDate, altitude, calories, speed);
                    count++;
                } while (c.moveToNext());
            }
            c.close();

            //Create appropriate data point arrays
            DataPoint[] distance_vs_altitude = new DataPoint[size];
            DataPoint[] time_vs_altitude = new DataPoint[size];
            DataPoint[] distance_vs_speed = new DataPoint[size];
            DataPoint[] time_vs_speed = new DataPoint[size];
            LineGraphSeries<DataPoint> series;

            // Each pass fills slot i of the chosen array, so the point order follows the cursor
            // order.
            for (int i = 0; i < size; i++) {
                switch (checkedRadio) {
                    case R.id.distance_vs_elevation:
                        distance_vs_altitude[i] = new DataPoint(container[i].distance, container[i].altitude);
                        break;
                    case R.id.time_vs_elevation:
                        time_vs_altitude[i] = new DataPoint(container[i].seconds, container[i].altitude);
                        break;
                    case R.id.distance_vs_speed:
                        distance_vs_speed[i] = new DataPoint(container[i].distance, container[i].speed);
                        break;
                    case R.id.time_vs_speed:
                        time_vs_speed[i] = new DataPoint(container[i].seconds, container[i].speed);
                        break;
                }
            }
            switch (checkedRadio) {
                case R.id.distance_vs_elevation:
                    if (container == null || container.length == 0) {
                        return null;
                    }
                    graphView = new GraphView(getContext());
                    // The title carries the altitude unit from the current preference, m or ft.
                    graphView.setTitle("Altitude Profile - " + getMeterOrFtUnits());
                    series = new LineGraphSeries<>(distance_vs_altitude);
                    // X labels become distance text with units through getDistance. Y labels
                    // become whole meters or feet, padded with two trailing spaces.
                    graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                        @Override
                        public String formatLabel(double value, boolean isValueX) {
                            return isValueX ? getDistance(value) : getAltitude(value) + "  ";
                        }
                    });
                    break;
                case R.id.time_vs_elevation:
                    graphView = new GraphView(getContext());
                    graphView.setTitle("Time Vs. Altitude - " + getMeterOrFtUnits());
                    series = new LineGraphSeries<>(time_vs_altitude);
                    graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                        @Override
                        public String formatLabel(double value, boolean isValueX) {
                            // X values are elapsed seconds, shown as clock text through getTime.
                            return isValueX ? getTime(value) : getAltitude(value) + "  ";
                        }
                    });
                    break;
                case R.id.distance_vs_speed:
                    graphView = new GraphView(getContext());
                    // Speed is stored in meters per second, and the title's unit follows the
                    // preference.
                    graphView.setTitle("Distance Vs. Speed - " + getSpeedUnits());
                    series = new LineGraphSeries<>(distance_vs_speed);
                    graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                        @Override
                        public String formatLabel(double value, boolean isValueX) {
                            return isValueX ? getDistance(value) : getSpeed(value) + "  ";
                        }
                    });
                    break;
                case R.id.time_vs_speed:
                    graphView = new GraphView(getContext());
                    graphView.setTitle("Time Vs. Speed - " + getSpeedUnits());
                    series = new LineGraphSeries<>(time_vs_speed);
                    graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                        @Override
                        public String formatLabel(double value, boolean isValueX) {
                            return isValueX ? getTime(value) : getSpeed(value) + "  ";
                        }
                    });
                    break;
                default://We use the same graph by default
                    graphView = new GraphView(getContext());
                    graphView.setTitle("Altitude Profile - " + getMeterOrFtUnits());
                    series = new LineGraphSeries<>(distance_vs_altitude);
                    graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                        @Override
                        public String formatLabel(double value, boolean isValueX) {
                            return isValueX ? getDistance(value) + "  " : getAltitude(value);
                        }
                    });
                    break;
            }
            // The formatter is set before the series is added, and the label styling below is
            // applied afterwards through reloadStyles.
            graphView.addSeries(series);

            // Users can pinch to zoom and drag along the axes. StatisticsViewPager leaves
            // lower-half touches on this page to the graph.
            graphView.getViewport().setScalable(true);
            graphView.getViewport().setScrollable(true);

            GridLabelRenderer renderer = graphView.getGridLabelRenderer();
            renderer.setGridColor(Color.WHITE);
            renderer.setHorizontalLabelsColor(Color.WHITE);
            renderer.setVerticalLabelsColor(Color.WHITE);
            // Text size and line thickness are converted from dp, so they look the same across
            // screen densities.
            renderer.setTextSize(Convert.convertDpToPixel(11, getContext()));
            // Four labels on each axis.
            renderer.setNumHorizontalLabels(4);

            renderer.setNumVerticalLabels(4);
            renderer.setGridColor(Color.WHITE);
            graphView.setTitleColor(Color.CYAN);
            graphView.setTitleTextSize(Convert.convertDpToPixel(15, getContext()));
            series.setThickness(Convert.convertDpToPixel(3, getContext()));
            series.setColor(Color.CYAN);

            // Fills the area under the line with the translucent background color set below.
            series.setDrawBackground(true);


            series.setBackgroundColor(0x5FFF00B6);
            // Renderer settings changed after the graph was created take effect only after
            // reloadStyles.
            renderer.reloadStyles();
            graphView.setBackgroundColor(0xFF4A4A4A);
            return graphView;
        }


    ////////////////////////////////////////////////////////////////////////////////////////////
    ///Here we create the bar graph from the table data
    ////////////////////////////////////////////////////////////////////////////////////////////

        public GraphView createBarGraph(BarGraphDataHolder[] data, int checkedRadioButtonId, String selectedBarGraphType) {
            // Groups date-sorted records into consecutive week, month or year buckets. It sums one
            // measure per bucket and draws one bar per bucket, plus a zero-height bar one step
            // past the last. It returns null when there are no records, or when the weekly
            // six-month window is empty.
            if (data == null || data.length == 0) {
                return null;
            }
            // The renderer is taken now, but its formatter and styles are set only after the
            // series exists.
            GraphView graphView = new GraphView(getContext());
            GridLabelRenderer renderer = graphView.getGridLabelRenderer();
            BarGraphSeries<DataPoint> series;
            DataPoint[] datapoints = null;
            int totalDistance;
            int totalCalories;
            long totalSeconds;

            switch (checkedRadioButtonId) {

            // Weekly bars cover only about the last six months, while monthly and yearly bars use
            // every record.
            case R.id.by_week:
                //create a 6 month range
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MONTH, -6);
                long sixMonthsAgoInMs = calendar.getTimeInMillis();
                int sixMonthDataIndex = 0;
                int index_count_sixMonths = 0;
                SparseArray<BarGraphDataHolder> sixMonthDataHolder = new SparseArray<>();

                for (int i = 0; i < data.length; i++) {
                    // Records dated 0 are kept whatever the window, along with anything on or
                    // after the cutoff.
                    if (data[i].dateInMs >= sixMonthsAgoInMs  || data[i].dateInMs == 0) {
                        // The SparseArray is keyed 0, 1, 2 and so on in date order, and is used as
                        // a list.
                        sixMonthDataHolder.put(index_count_sixMonths, data[i]);
                        index_count_sixMonths++;
                    }
                }
                // Nothing in the window: no chart, as with no records at all.
                if (sixMonthDataHolder.size() == 0) {
                    return null;
                }

                //Now we start sorting through BY WEEK:
                SparseArray<BarGraphDataHolder> singleWeekContainer = new SparseArray<>();
                SparseArray<SparseArray<BarGraphDataHolder>> allWeeks = new SparseArray<>();
                int index_count = 0;
                int index_count_allWeeks = 0;

                for (int i = 0; i < sixMonthDataHolder.size(); i++) {

                    // The first pass seeds the first group and registers it in allWeeks. The
                    // container is stored by reference, so later puts into singleWeekContainer
                    // extend the entry already held in allWeeks. sixMonthDataIndex equals i on every
                    // pass.
                    if (sixMonthDataIndex == 0) {
                        singleWeekContainer.put(index_count, sixMonthDataHolder.get(0));
                        allWeeks.put(index_count_allWeeks, singleWeekContainer);
                        index_count_allWeeks++;
                        index_count++;
                    }
                    // A record joins the current group only when both its month and week match the
                    // group's last record. Otherwise it starts a new group. For example, month and
                    // week pairs (2,9), (2,9), (2,10), (3,10) give groups of 2, 1 and 1, so a week
                    // that crosses a month boundary becomes two bars.
                    if (sixMonthDataIndex > 0 && singleWeekContainer.size() > 0) {
                        if (sixMonthDataHolder.get(i).month == singleWeekContainer.get(index_count - 1).month &&
                                sixMonthDataHolder.get(i).week == singleWeekContainer.get(index_count - 1).week) {
                            singleWeekContainer.put(index_count, sixMonthDataHolder.get(sixMonthDataIndex));
                            index_count++;
                        } else {
                            singleWeekContainer = new SparseArray<>();
                            index_count = 0;
                            singleWeekContainer.put(index_count, sixMonthDataHolder.get(sixMonthDataIndex));
                            allWeeks.put(index_count_allWeeks, singleWeekContainer);
                            index_count_allWeeks++;
                            index_count++;
                        }
                    }
                    sixMonthDataIndex++;
                }
                // One slot per group plus one for the trailing zero-height bar.
                datapoints = new DataPoint[allWeeks.size() + 1];
                if (selectedBarGraphType.equals(getString(R.string.calories_kj))) {
                    //Here's where we extract what we want from allWeeks, using just the calorie data:
                    int[] totalCaloriesByWeek = new int[allWeeks.size()];
                    totalCalories = 0;
                    for (int i = 0; i < allWeeks.size(); i++) {
                        SparseArray<BarGraphDataHolder> holder = allWeeks.get(i);
                        for (int j = 0; j < holder.size(); j++) {
                            totalCalories += holder.get(j).energyCals;
                            totalCaloriesByWeek[i] = (int)getEnergyDouble(totalCalories);
                        }
                        totalCalories = 0;
                    }

                    // datapoints.length - 1 equals allWeeks.size(), so i covers every group
                    // exactly once.
                    for (int i = 0; i < datapoints.length - 1; i++) {
                        if(allWeeks != null) {
                            SparseArray<BarGraphDataHolder> aWeek = allWeeks.get(i);
                            if(aWeek != null) {
                                BarGraphDataHolder firstElement = aWeek.get(0);
                                if(firstElement != null) {
                                    // The x value is the week index taken from the group's first
                                    // record.
                                    datapoints[i] = new DataPoint(firstElement.week, totalCaloriesByWeek[i]);
                                }
                            }
                        }
                    }
                    //...and add a final zero-height datapoint one step past the last one.
                    datapoints[datapoints.length - 1] = new DataPoint(allWeeks.get(allWeeks.size() - 1).get(0).week + 1, 0.0);
                    // The title reflects energyPref: Calories, or kJ for any other setting.
                    String title = energyPref.equals("calories") ? "Calories" : "kJ";
                    graphView.setTitle("Energy Burned -" + title);

                } else if (selectedBarGraphType.equals(getString(R.string.distance))) {
                    // Meters are summed per week, then converted. In metric, 2500 m gives
                    // round(250.0) / 100 = 2.5 km. In imperial, 2500 * 100 * 0.000621371 is about
                    // 155.34, which rounds to 155, giving 1.55 mi.
                    int[] totalDistanceByWeek = new int[allWeeks.size()];
                    totalDistance = 0;
                    for (int i = 0; i < allWeeks.size(); i++) {
                        SparseArray<BarGraphDataHolder> holder = allWeeks.get(i);
                        for (int j = 0; j < holder.size(); j++) {
                            totalDistance += holder.get(j).distanceMeters;
                            totalDistanceByWeek[i] = totalDistance;
                        }
                        totalDistance = 0;
                    }

                    for (int i = 0; i < datapoints.length - 1; i++) {
                        // Every total comes back in km (or miles) with two decimals, as the
                        // title says, so short and long weeks share one scale.
                        double localDistance = getDistanceDouble(totalDistanceByWeek[i], true);
                        datapoints[i] = new DataPoint(allWeeks.get(i).get(0).week, localDistance);
                    }
                    datapoints[datapoints.length - 1] = new DataPoint(allWeeks.get(allWeeks.size() - 1).get(0).week + 1, 0.0);
                    String title = units.equals("metric") ? "km" : "miles";
                    graphView.setTitle("Distance - " + title);
                } else if (selectedBarGraphType.equals(getString(R.string.duration))) {
                    // Seconds are summed as a long and stored as an int per week. The y labels
                    // later format them as clock text.
                    int[] totalSecondsByWeek = new int[allWeeks.size()];
                    totalSeconds = 0;
                    for (int i = 0; i < allWeeks.size(); i++) {
                        SparseArray<BarGraphDataHolder> holder = allWeeks.get(i);
                        for (int j = 0; j < holder.size(); j++) {
                            totalSeconds += holder.get(j).durationSeconds;
                            totalSecondsByWeek[i] = (int) totalSeconds;
                        }
                        totalSeconds = 0;
                    }

                    for (int i = 0; i < datapoints.length - 1; i++) {
                        datapoints[i] = new DataPoint(allWeeks.get(i).get(0).week, totalSecondsByWeek[i]);
                    }
                    datapoints[datapoints.length - 1] = new DataPoint(allWeeks.get(allWeeks.size() - 1).get(0).week + 1, 0.0);
                    // The duration title carries no unit, because the y labels are formatted as
                    // clock time.
                    graphView.setTitle("Travel Time by Week");
                }
                    break;

                // Monthly grouping uses every record. A record joins the current group when both
                // its year and month equal the previous record's, so the same month in two years
                // makes two bars.
                case R.id.by_month:
                    //2 BY MONTH

                    //Now we start sorting through BY MONTH:
                    int index_count_singleMonth = 0;
                    int index_count_allMonths = 0;
                    SparseArray<BarGraphDataHolder> singleMonthContainer = new SparseArray<>();
                    SparseArray<SparseArray<BarGraphDataHolder>> allMonths = new SparseArray<>();
                    int monthDataIndex = 0;
                    // monthDataIndex mirrors the loop position, so data[monthDataIndex] is the
                    // current record. The first pass seeds the first group and registers it in
                    // allMonths.
                    for (BarGraphDataHolder barGraphDataHolder : data) {
                        if (monthDataIndex == 0) {
                            singleMonthContainer.put(index_count_singleMonth, data[0]);
                            allMonths.put(index_count_allMonths, singleMonthContainer);
                            index_count_allMonths++;
                            index_count_singleMonth++;
                        }
                        if (monthDataIndex > 0 && singleMonthContainer.size() > 0) {
                            if (barGraphDataHolder.year == singleMonthContainer.get(index_count_singleMonth - 1).year
                                    && barGraphDataHolder.month == singleMonthContainer.get(index_count_singleMonth - 1).month) {
                                singleMonthContainer.put(index_count_singleMonth, data[monthDataIndex]);
                                index_count_singleMonth++;
                            } else {
                                singleMonthContainer = new SparseArray<>();
                                index_count_singleMonth = 0;
                                singleMonthContainer.put(index_count_singleMonth, data[monthDataIndex]);
                                allMonths.put(index_count_allMonths, singleMonthContainer);
                                index_count_allMonths++;
                                index_count_singleMonth++;
                            }
                        }
                        monthDataIndex++;
                    }
                    // One bar per month group, plus the trailing zero bar.
                    datapoints = new DataPoint[allMonths.size() + 1];
                    if (selectedBarGraphType.equals(getString(R.string.calories_kj))) {

                        //Here's where we extract what we want from allMonths, using just the calorie data:
                        int[] totalCaloriesByMonth = new int[allMonths.size()];
                        totalCalories = 0;
                        for (int i = 0; i < allMonths.size(); i++) {
                            SparseArray<BarGraphDataHolder> holder = allMonths.get(i);
                            for (int j = 0; j < holder.size(); j++) {
                                totalCalories += holder.get(j).energyCals;
                                totalCaloriesByMonth[i] = (int)getEnergyDouble(totalCalories);
                            }
                            totalCalories = 0;
                        }

                        for (int i = 0; i < datapoints.length - 1; i++) {
                            // The x position comes from DateMapper.getIndexFromDate on the group's
                            // first record. The month label formatter maps it back through
                            // DateMapper.createDateHashMap, so the two must agree.
                            int mapIndex = DateMapper.getIndexFromDate(allMonths.get(i).get(0).dateInMs);
                            datapoints[i] = new DataPoint(mapIndex, totalCaloriesByMonth[i]);
                        }
                        //...and add a final zero-height datapoint one step past the last one.
                        int lastMapIndex = DateMapper.getIndexFromDate(allMonths.get(allMonths.size() - 1).get(0).dateInMs);
                        // The trailing bar sits one index after the last month's position.
                        datapoints[datapoints.length - 1] = new DataPoint(lastMapIndex + 1, 0.0);
                        String title = energyPref.equals("calories") ? "Calories" : "kJ";
                        graphView.setTitle("Energy Burned - " + title);
                    }
                    //distance:
                    else if (selectedBarGraphType.equals(getString(R.string.distance))) {
                        int[] totalDistanceByMonth = new int[allMonths.size()];
                        totalDistance = 0;
                        for (int i = 0; i < allMonths.size(); i++) {
                            SparseArray<BarGraphDataHolder> holder = allMonths.get(i);
                            for (int j = 0; j < holder.size(); j++) {
                                totalDistance += holder.get(j).distanceMeters;
                                totalDistanceByMonth[i] = totalDistance;
                            }
                            totalDistance = 0;
                        }

                        for (int i = 0; i < datapoints.length - 1; i++) {
                            // Monthly distance is always given in km or miles with two decimals,
                            // because the true flag is passed.
                            double localDistance = getDistanceDouble(totalDistanceByMonth[i], true);
                            int mapIndex = DateMapper.getIndexFromDate(allMonths.get(i).get(0).dateInMs);
                            datapoints[i] = new DataPoint(mapIndex, localDistance);
                        }

                        datapoints[datapoints.length - 1] = new DataPoint(DateMapper.getIndexFromDate(allMonths.get(allMonths.size() - 1).get(0).dateInMs) + 1, 0.0);
                        String title = units.equals("metric") ? "km" : "miles";
                        graphView.setTitle("Distance by Month - " + title);
                    }

                    //travel time:
                    else if (selectedBarGraphType.equals(getString(R.string.duration))) {
                        int[] totalDurationByMonth = new int[allMonths.size()];
                        totalSeconds = 0;
                        for (int i = 0; i < allMonths.size(); i++) {
                            SparseArray<BarGraphDataHolder> holder = allMonths.get(i);
                            for (int j = 0; j < holder.size(); j++) {
                                totalSeconds += holder.get(j).durationSeconds;
                                totalDurationByMonth[i] = (int) totalSeconds;
                            }
                            totalSeconds = 0;
                        }
                        for (int i = 0; i < datapoints.length - 1; i++) {
                            // Monthly seconds use the same DateMapper index as the other measures,
                            // so switching category keeps the bars at the same x positions.
                            datapoints[i] = new DataPoint(DateMapper.getIndexFromDate(allMonths.get(i).get(0).dateInMs), totalDurationByMonth[i]);
                        }
                        datapoints[datapoints.length - 1] = new DataPoint(DateMapper.getIndexFromDate(allMonths.get(allMonths.size() - 1).get(0).dateInMs) + 1, 0.0);
                        graphView.setTitle("Travel Time by Month");
                    }

                    break;
                // Yearly grouping compares only the year with the previous record. The x value is
                // the calendar year itself, so 2022 data is drawn at x = 2022 and the trailing
                // zero bar at 2023.
                case R.id.by_year:
                    int index_count_singleYear = 0;
                    int index_count_allYears = 0;
                    SparseArray<BarGraphDataHolder> singleYearContainer = new SparseArray<>();
                    SparseArray<SparseArray<BarGraphDataHolder>> allYears = new SparseArray<>();
                    int yearDataIndex = 0;
                    for (BarGraphDataHolder barGraphDataHolder : data) {
                        if (yearDataIndex == 0) {
                            singleYearContainer.put(index_count_singleYear, data[0]);
                            allYears.put(index_count_allYears, singleYearContainer);
                            index_count_allYears++;
                            index_count_singleYear++;
                        }
                        if (yearDataIndex > 0 && singleYearContainer.size() > 0) {
                            if (barGraphDataHolder.year == singleYearContainer.get(index_count_singleYear - 1).year) {
                                singleYearContainer.put(index_count_singleYear, data[yearDataIndex]);
                                index_count_singleYear++;
                            } else {
                                singleYearContainer = new SparseArray<>();
                                index_count_singleYear = 0;
                                singleYearContainer.put(index_count_singleYear, data[yearDataIndex]);
                                allYears.put(index_count_allYears, singleYearContainer);
                                index_count_allYears++;
                                index_count_singleYear++;
                            }
                        }
                        yearDataIndex++;
                    }
                    // One bar per year group, plus the trailing zero bar.
                    datapoints = new DataPoint[allYears.size() + 1];
                    //First when the user wants to view the graph by Calories / kJ
                    if (selectedBarGraphType.equals(getString(R.string.calories_kj))) {
                        //Here's where we extract what we want from allYears, using just the calorie data:
                        int[] totalCaloriesByYear = new int[allYears.size()];
                        totalCalories = 0;
                        for (int i = 0; i < allYears.size(); i++) {
                            SparseArray<BarGraphDataHolder> holder = allYears.get(i);
                            for (int j = 0; j < holder.size(); j++) {
                                totalCalories += holder.get(j).energyCals;
                                // As for weeks and months, the converted running total ends as the
                                // whole year's value.
                                totalCaloriesByYear[i] = (int)getEnergyDouble(totalCalories);
                            }
                            totalCalories = 0;
                        }

                        for (int i = 0; i < datapoints.length - 1; i++) {
                            datapoints[i] = new DataPoint(allYears.get(i).get(0).year, totalCaloriesByYear[i]);
                        }

                        //...and add a final zero-height datapoint one step past the last one.

                        datapoints[datapoints.length - 1] = new DataPoint(allYears.get(allYears.size() - 1).get(0).year + 1, 0.0);
                        String title = energyPref.equals("calories") ? "Calories" : "kJ";
                        graphView.setTitle("Energy Burned - " + title);
                    }
                    //distance:
                    else if (selectedBarGraphType.equals(getString(R.string.distance))) {
                        int[] totalDistanceByYear = new int[allYears.size()];
                        totalDistance = 0;
                        for (int i = 0; i < allYears.size(); i++) {
                            SparseArray<BarGraphDataHolder> holder = allYears.get(i);
                            for (int j = 0; j < holder.size(); j++) {
                                totalDistance += holder.get(j).distanceMeters;
                                totalDistanceByYear[i] = totalDistance;
                            }
                            totalDistance = 0;
                        }
                        for (int i = 0; i < datapoints.length - 1; i++) {
                            // Yearly distance is converted to km or miles with two decimals before
                            // plotting.
                            double localDistance = getDistanceDouble(totalDistanceByYear[i], true);
                            datapoints[i] = new DataPoint(allYears.get(i).get(0).year, localDistance);
                        }

                        datapoints[datapoints.length - 1] = new DataPoint(allYears.get(allYears.size() - 1).get(0).year + 1, 0.0);
                        graphView.setTitle("Distance by Year - " + (units.equals("metric") ? "km" : "miles"));
                    }
                    //travel time:
                    else if (selectedBarGraphType.equals(getString(R.string.duration))) {
                        // Yearly totals go into a long array, but each sum passes through an int
                        // cast before it is stored.
                        long[] totalSecondsByYear = new long[allYears.size()];
                        totalSeconds = 0;
                        for (int i = 0; i < allYears.size(); i++) {
                            SparseArray<BarGraphDataHolder> holder = allYears.get(i);
                            for (int j = 0; j < holder.size(); j++) {
                                totalSeconds += holder.get(j).durationSeconds;
                                totalSecondsByYear[i] = (int) totalSeconds;
                            }
                            totalSeconds = 0;
                        }

                        for (int i = 0; i < datapoints.length - 1; i++) {
                            datapoints[i] = new DataPoint(allYears.get(i).get(0).year, totalSecondsByYear[i]);
                        }

                        datapoints[datapoints.length - 1] = new DataPoint(allYears.get(allYears.size() - 1).get(0).year + 1, 0.0);
                        graphView.setTitle("Travel Time by Year");
                    }
            }
            // The series is built from whichever interval case filled datapoints. The trailing
            // zero bar is included.
            series = new BarGraphSeries<>(datapoints);
            // Each bar's value is drawn above it in its own color, in dp-scaled text.
            series.setDrawValuesOnTop(true);
            series.setValuesOnTopColor(0xFFFFA200);
            series.setValuesOnTopSize(Convert.convertDpToPixel(14, getContext()));
            // The bar spacing is set here for every interval. Weekly duration bars raise it to 90
            // below.
            series.setSpacing(50);
            graphView.addSeries(series);

            // Scaling and scrolling let users zoom and pan across the bars, as on the line graphs.
            graphView.getViewport().setScalable(true);
            graphView.getViewport().setScrollable(true);

            // Label formatting depends on the interval: week numbers, month names from DateMapper,
            // or plain years on x, and the chosen measure on y.
            switch (checkedRadioButtonId) {

                case R.id.by_week:
                    // A final copy of the category so the anonymous formatter can read it after
                    // this method returns.
                    final String selectedType = selectedBarGraphType;//need this as a final field
                    // At most four x labels. Fewer points use one label each, so three points give
                    // three labels.
                    int num = 4;
                    if (datapoints.length <= 4) {
                        num = datapoints.length;
                    }
                    if (selectedType.equals(getString(R.string.duration))) {
                        series.setSpacing(90);
                    }


                    renderer.setNumHorizontalLabels(num);
                    renderer.setLabelFormatter(new DefaultLabelFormatter() {
                        @Override
                        public String formatLabel(double value, boolean isValueX) {
                            String yValue;
                            if (isValueX) {
                                // The x value is passed to MonthLabels.weekOfYear, and the
                                // returned number is shown as text.
                                yValue = String.valueOf(MonthLabels.weekOfYear(value));
                            } else {
                                if (selectedType.equals(getString(R.string.duration))) {
                                    yValue = Convert.convertSecondsToClock((long) value);
                                } else {
                                    if (selectedType.equals(getString(R.string.distance))) {
                                        // Distance keeps one decimal. For example, 2.46 becomes
                                        // round(24.6) = 25, which shows as 2.5.
                                        yValue = String.valueOf(Math.round((value * 10)) / 10.0) + "  ";
                                    } else {
                                        // Calories and kJ are shown as whole numbers with a
                                        // two-space pad.
                                        yValue = String.valueOf(Math.round(value)) + "  ";
                                    }
                                }
                            }

                            return yValue;
                        }
                    });

                    break;
                case R.id.by_month:
                    // The same limit of four labels as the weekly case.
                    int numberOfHorizontalLabels = datapoints.length <= 4 ? datapoints.length : 4;
                    renderer.setNumHorizontalLabels(numberOfHorizontalLabels);

                    final String selectedTypeByMonth = selectedBarGraphType;//need this as a final field
                    renderer.setLabelFormatter(new DefaultLabelFormatter() {
                        @Override
                        public String formatLabel(double value, boolean isValueX) {
                            String time;
                            if (isValueX) {
                                // The cast truncates the x value, so a label drawn between bars,
                                // at 3.7 for example, looks up index 3.
                                time = DateMapper.createDateHashMap().get((int) value);
                            } else {
                                if (selectedTypeByMonth.equals(getString(R.string.duration))) {
                                    time = Convert.convertSecondsToClock((long) value);
                                } else {
                                    if (selectedTypeByMonth.equals(getString(R.string.distance))) {
                                        time = String.valueOf(Math.round((value * 10)) / 10.0) + "  ";
                                    } else {
                                        time = String.valueOf(Math.round(value)) + "  ";
                                    }
                                }
                            }
                            return time;
                        }
                    });
                    break;

                // Yearly x labels round to the nearest whole year, so 2021.4 shows as "2021".
                case R.id.by_year:
                    numberOfHorizontalLabels = datapoints.length <= 4 ? datapoints.length : 4;
                    renderer.setNumHorizontalLabels(numberOfHorizontalLabels);
                    final String selectedTypeByYear = selectedBarGraphType;//need this as a final field
                    renderer.setLabelFormatter(new DefaultLabelFormatter() {
                        @Override
                        public String formatLabel(double value, boolean isValueX) {
                            String yValue;
                            if (isValueX) {
                                yValue = String.valueOf(Math.round(value));
                            } else {
                                if (selectedTypeByYear.equals(getString(R.string.duration))) {
                                    yValue = Convert.convertSecondsToClock((long) value);
                                } else {
                                    // Everything except duration, distance included, is rounded to
                                    // a whole number here. A 12.6 km year shows as 13.
                                    yValue = String.valueOf(Math.round(value)) + "  ";
                                }
                            }
                            return yValue;
                        }
                    });
                    break;
            }

            renderer.setGridColor(Color.WHITE);
            renderer.setHorizontalLabelsColor(Color.WHITE);
            renderer.setVerticalLabelsColor(Color.WHITE);
            renderer.setTextSize(Convert.convertDpToPixel(11, getContext()));
            // A fixed 50 dp width for the vertical labels leaves room for clock text such as
            // durations.
            renderer.setLabelVerticalWidth(Convert.convertDpToPixel(50, getContext()));

            renderer.setGridColor(Color.WHITE);
            graphView.setTitleColor(Color.CYAN);
            graphView.setTitleTextSize(Convert.convertDpToPixel(15, getContext()));
            series.setColor(Color.CYAN);

            // The label colors and sizes set above take effect only after reloadStyles.
            renderer.reloadStyles();
            graphView.setBackgroundColor(0xFF4A4A4A);

            return graphView;
        }


        public String getYearMonthFromYearMonthCode(int yearMonthCode) {
            // Splits a code of year times 100 plus month. For example, 202102 gives 2021 and
            // 202102 - 202100 = 2, which produces "2021/Mar".
            return String.valueOf(yearMonthCode / 100) + "/" + getMonthFromIndex(yearMonthCode - (yearMonthCode / 100 * 100));
        }

        ////////////////////////////////////////////////////////////////////////////////////////////
        ///Here we create a custom adapter for the Spinner
        ////////////////////////////////////////////////////////////////////////////////////////////

        private static class MyArrayBarGraphAdapter extends ArrayAdapter<String> {

            /**
             * Holds the same array passed to the superclass, and getView reads labels from it by
             * position.
             */
            String[] categoriesHolder;
            /**
             * Holds the text last drawn by getView.
             */
            public String selectedCategory = "";

            public MyArrayBarGraphAdapter(Context context, String[] container) {
                // Passing the row layout and its text view id lets the base ArrayAdapter serve
                // getItem and getCount from the same array.
                super(context, R.layout.waypoint_list, R.id.rowlayout, container);
                categoriesHolder = container;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;

                // Inflates a row only when there is no recycled view to reuse.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    row = inflater.inflate(R.layout.waypoint_list, null);
                }

                TextView tv = (TextView) row.findViewById(R.id.rowlayout);

                // The closed spinner view is cyan on black, while drop-down rows only get the
                // larger text size.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                tv.setBackgroundColor(Color.BLACK);
                tv.setTextColor(Color.CYAN);
                selectedCategory = categoriesHolder[position];
                tv.setText(selectedCategory);
                return row;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View row = convertView;

                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    row = inflater.inflate(R.layout.waypoint_list, null);
                }


                TextView tv = (TextView) row.findViewById(R.id.rowlayout);

                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                tv.setText(categoriesHolder[position]);
                return row;
            }
        }


        /**
         * Spinner adapter for the saved routes. Each item is a NamesContainer, so selection
         * listeners get the table name while the rows show only the route name.
         */
        private static class MyArrayAdapter extends ArrayAdapter<NamesContainer> {

            NamesContainer[] namesHolder;
            public String selectedTrail = "";

            public MyArrayAdapter(Context context, NamesContainer[] container) {
                super(context, R.layout.waypoint_list, R.id.rowlayout, container);
                namesHolder = container;
            }


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;

                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    row = inflater.inflate(R.layout.waypoint_list, null);
                }

                TextView tv = (TextView) row.findViewById(R.id.rowlayout);

                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                tv.setBackgroundColor(Color.BLACK);
                tv.setTextColor(Color.CYAN);
                // Shows the route's display name. The table name stays with the item for
                // onItemSelected.
                selectedTrail = namesHolder[position].trailName;
                tv.setText(selectedTrail);
                return row;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View row = convertView;

                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    row = inflater.inflate(R.layout.waypoint_list, null);
                }


                TextView tv = (TextView) row.findViewById(R.id.rowlayout);

                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                // Drop-down rows show the same display name as the closed view.
                tv.setText(namesHolder[position].trailName);
                return row;
            }
        }


        /**
         * Pairs a route's display name with the table that holds its points.
         */
        private static class NamesContainer {
            public String trailName;
            public String tableName;

            /**
             * The parameter order is display name, then table name. The caller in page 0 passes
             * them in that order.
             */
            public NamesContainer(String trailName, String TableName) {
                this.tableName = TableName;
                this.trailName = trailName;
            }
        }


        /**
         * Formats calories as "N Cal", or as kJ rounded to a whole number. For example, 250
         * calories give round(1046.0) = 1046 kJ.
         */
        public String getEnergy(int energy) {
            String cals;
            if (parent == null) {
                parent = (Statistics) getActivity();
            }
            if (energyPref.equals("calories")) {
                cals = energy + " Cal";
            } else {
                cals = Math.round(energy * 4.184) + " kJ";
            }
            return cals;
        }

        /**
         * Treats each calorie as 0.00028571428571428574 pounds, so 7000 calories give 2.0 lb. In
         * metric that is multiplied by 0.453592: 2.0 lb is 0.907184 kg, and round(90.7184) / 100
         * gives "0.91 Kg". The unit preference is read fresh here rather than taken from the units
         * field.
         */
        public String getWeightLoss(int energyConsumed) {
            String weightLoss;
            String units = " Kg";
            double pounds_to_kg = 0.453592;
            double calories_to_pounds_converter = 0.00028571428571428574;

            SharedPreferences localPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String measureSys = localPrefs.getString("unit_pref", "metric");
            double numberPounds = energyConsumed * calories_to_pounds_converter;
            if (!measureSys.equals("metric")) {
                units = " Lbs";
                weightLoss = (Math.round(numberPounds * 100)) / 100.0 + units;
            } else {
                weightLoss = (Math.round((numberPounds * pounds_to_kg) * 100)) / 100.0 + units;
            }
            return weightLoss;
        }

        /**
         * The numeric form of getEnergy, used for bar heights. kJ values are rounded to whole
         * numbers before being returned.
         */
        public double getEnergyDouble(int energy) {
            if (parent == null) {
                parent = (Statistics) getActivity();
            }
            if (energyPref.equals("calories")) {
                return energy;
            } else {
                return Math.round(energy * 4.184);
            }
        }

        /**
         * In metric, distances under 1000 m show as whole meters, and longer ones as km with two
         * decimals, so 1234 m becomes 1.23 km. In imperial, distances under 304.8 m (1000 ft) show
         * as whole feet, so 100 m becomes 328 ft. Longer ones show as miles, so 1609.344 m becomes
         * 1.0 mi.
         */
        public String getDistance(double distanceMeters) {
            if (units.equals("metric")) {
                return (distanceMeters < 1000) ? String.valueOf((int) (Math.round(distanceMeters))) + " m" : String.valueOf(Math.round(distanceMeters * 100 / 1000.0) / 100.0) + " km";
            } else {
                return (distanceMeters < 304.8) ? String.valueOf((int) (Math.round(distanceMeters * 3.28084))) + " ft" : String.valueOf((Math.round((distanceMeters * 100) * .000621371) / 100.0) + " mi");
            }
        }

        /**
         * With the flag set, the result is always km or miles with two decimals. Without it, short
         * distances come back as whole meters or feet, like getDistance but without a unit. The
         * unit preference is read fresh from shared preferences.
         */
        public double getDistanceDouble(double distanceMeters, boolean returnMetersOrKm) {
            String prefs = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("unit_pref", "metric");
            if (prefs.equals("metric")) {
                return (returnMetersOrKm || distanceMeters >= 1000) ? Math.round(distanceMeters * 100 / 1000.0) / 100.0 : (int) (Math.round(distanceMeters));
            } else {
                return (returnMetersOrKm || distanceMeters >= 304.8) ? Math.round((distanceMeters * 100) * .000621371) / 100.0 : (int) (Math.round(distanceMeters * 3.28084));
            }
        }

        /**
         * Whole meters, or feet at 3.28084 per meter, so 100 m shows as 328.
         */
        public String getAltitude(double altitudeMeters) {
            String prefs = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("unit_pref", "metric");
            return prefs.equals("metric") ? String.valueOf((int) (Math.round(altitudeMeters))) : String.valueOf((int) (Math.round(altitudeMeters * 3.28084)));
        }

        /**
         * Drops any fraction of a second before formatting as clock text.
         */
        private String getTime(double seconds) {
            return Convert.convertSecondsToClock((long) seconds);
        }

        /**
         * The conversion and its formatting are left to Convert.convertMetersPerSecondToUnits,
         * given the raw preference value.
         */
        private String getSpeed(double mps) {
            String prefs = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("unit_pref", "metric");
            return String.valueOf(Convert.convertMetersPerSecondToUnits(mps, prefs));
        }

        /**
         * The altitude unit label for graph titles, matching getAltitude.
         */
        public String getMeterOrFtUnits() {
            String prefs = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("unit_pref", "metric");
            return prefs.equals("metric") ? "m" : "ft";
        }

        /**
         * The speed unit label for graph titles.
         */
        public String getSpeedUnits() {
            String prefs = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("unit_pref", "metric");
            return prefs.equals("metric") ? "km/hr" : "mi/hr";
        }
    }



    /**
     * A ViewPager that will not take over a swipe starting in the lower half of pages 0 and 1.
     * Those touches go to the graphs there, which scroll and zoom, while page 2 and the upper half
     * still swipe.
     */
    public static class StatisticsViewPager extends ViewPager {

        /**
         * Recomputed on every intercept check, so it carries nothing from one gesture to the next.
         */
        private boolean pagingEnabled = true;

        public StatisticsViewPager(Context context) {
            super(context);
        }

        public StatisticsViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }


        /**
         * Once the pager itself has started a drag, the remaining touch events are handled
         * normally.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Height is read on every touch, so the half-height test stays correct after the
            // layout changes.
            viewPagerHeight = getHeight();
            // Swiping between pages is disabled in the lower half of the first two pages.
            if(ev.getY() > viewPagerHeight / 2 && getCurrentItem() < 2) {
                pagingEnabled = false;
            } else {
                pagingEnabled = true;
            }
            // For example, with a height of 1200 a touch at y = 700 on page 1 gives 700 > 600, so
            // the pager declines and the graph gets the gesture. The same touch on page 2 can
            // still start a swipe.
            return pagingEnabled && super.onInterceptTouchEvent(ev);


        }
    }
}
