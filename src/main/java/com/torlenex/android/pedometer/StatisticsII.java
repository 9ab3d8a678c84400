/*
 * Shows a statistics screen with three swipeable pages built from a SQLite database: a per-route
 * line chart page, a page of bar charts that total activity per month, week or year, and a history
 * table with running totals. The activity sets up a ViewPager2 whose adapter creates one
 * StatisticsFragment per page and passes the page number as the section_number argument, which
 * selects the view that onCreateView builds. Fragments reach back into the activity through
 * getActivity() for the shared database handle, the preferences, the route named in the launching
 * intent and a one-time selection flag. Every page reads the AllTables summary table and creates
 * it first if it is missing; the route page also reads the point table named in a row's TableName
 * column. The unit and energy preferences decide whether values are shown in metric or imperial
 * units and as calories or kilojoules.
 */
package com.torlenex.android.pedometer;

import app.export.DatabaseHolder;
import app.export.MonthLabels;
import app.export.UnitFormat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.Calendar;

/**
 * Host activity for the statistics pages; its private fields act as shared state that the nested
 * fragment reads and overwrites directly through a cast of getActivity(), so each field's meaning
 * spans both classes.
 */
public class StatisticsII extends AppCompatActivity {
	/**
	 * Filled by the route page with the drawing rectangle of its chart container when that view is
	 * created.
	 */
	private Rect viewRect;
	private SQLiteDatabase database;
	private SharedPreferences prefs;
	/**
	 * Copied from the launching intent's extras in onCreate; the route page preselects a route
	 * only when both are non-null and tableName matches a TableName value in AllTables.
	 */
	private String tableName = null, trailName = null;
	private SectionPagerAdapter pagerAdapter;
	private ViewPager2 viewPager;
	/**
	 * Cleared after the route page applies its preselection once, so a route page recreated later
	 * keeps the spinner's default position instead of jumping back to the intent's route.
	 */
	private boolean initialSelection = true;
	private TabLayoutMediator tabMediator;
	/**
	 * Codes passed to roundToUnit to choose the target unit; that method returns -1 for any other
	 * value.
	 */
	public final int distanceUnitsMetricMeters = 1, distanceUnitsMetricKilometers = 2, distanceUnitsEnglishFeet = 3, distanceUnitsEnglishMiles = 4;
	/**
	 * Plain holder for an x/y pair with a timestamp; fields are public and mutable.
	 */
	public static class TimedPoint {
		public double x;
		public double y;
		public long time;
		public TimedPoint(double x, double y, long time) {
			this.x = x;
			this.y = y;
			this.time = time;
		}
	}
	/**
	 * One AllTables row plus calendar fields taken from its date, which the bar chart builder
	 * compares between neighbouring records to decide where a month, week or year group ends.
	 */
	private static class ActivityRecord {
		public long date;
		public int distance, calories, year, month, week, yearMonth, dayOfMonth;
		public long time;
		public ActivityRecord(long date, int distance, int calories, long time) {
			this.date = date;
			this.distance = distance;
			this.calories = calories;
			this.time = time;
			// Calendar.getInstance() uses the default time zone and locale, so year, month and day
			// follow the device settings.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date);
			year = cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so January is 0 and December is 11.
			month = cal.get(Calendar.MONTH);	
			// The running week index, which follows the default locale's first day of week and keeps
			// rising across New Year.
			week = MonthLabels.weekIndex(date);	
			dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			// Packs year and month into one number, e.g. zero-based month 11 of year Y gives Y *
			// 100 + 11.
			yearMonth = year * 100 + month;
		}
	}
	private Toolbar toolbar;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar for this window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,	WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_statistics_ii);
		// From API 35 the window draws edge to edge, so the root view is padded by the system bar
		// and keyboard insets to keep content out from under them.
		if (Build.VERSION.SDK_INT >= 35) {
			View rootView = findViewById(R.id.statsII);
			ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
				Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
				view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
				// Returning CONSUMED stops the insets from reaching child views, so they are not
				// padded a second time.
				return WindowInsetsCompat.CONSUMED;
			});
		}
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Shows the up arrow in the toolbar; getSupportActionBar() is non-null here only because
		// setSupportActionBar was just called.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
		viewRect = new Rect();
		// The fragments fetch the same handle again from DatabaseHolder and store it back into
		// this field.
		database = DatabaseHolder.getDatabase(getApplicationContext());
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
		// Uses the activity's own fragment manager and lifecycle, so the pages live and die with
		// this activity.
		pagerAdapter = new SectionPagerAdapter(getSupportFragmentManager(), getLifecycle());
		viewPager = (ViewPager2) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		TabLayout tabLayout = findViewById(R.id.tab_layout);
		// Names tabs by pager position; position 0 shows the route line charts, 1 the
		// month/week/year bar charts and 2 the history table, because the pager position is passed
		// on unchanged as section_number.
		tabMediator = new TabLayoutMediator(tabLayout, viewPager,
				(tab, position) -> {
					String title;
					switch (position) {
						case 0:
							title = "By Activity";
							break;	
						case 1:
							title = "Summary";
							break;
						case 2:
							title = "Detail";
							break;
						default:
							title = "";
					}
					tab.setText(title);
				}
				);
		// Until attach() is called the tab layout is not bound to the pager and shows no tabs.
		tabMediator.attach();
		// Both extras are optional; when they are absent the fields stay null and the route page
		// defaults to the newest route.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				trailName = bundle.getString("trailName");
				tableName = bundle.getString("tableName");
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	
	/**
	 * Creates the three statistics pages on demand; FragmentStateAdapter may destroy and later
	 * recreate pages, so each fragment must be able to rebuild its view from the database alone.
	 */
	public static class SectionPagerAdapter extends FragmentStateAdapter {	
		public SectionPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
			super(fm, lifecycle);
		}
		@Override
		public Fragment createFragment(int position) {
			// The pager position becomes the section number, so positions 0, 1 and 2 map directly
			// to the cases in onCreateView.
			return StatisticsFragment.newInstance(position);
		}
		@Override
		public int getItemCount() {
			// Must match the number of cases handled in onCreateView and the tab titles set in
			// onCreate.
			return 3;
		}
	}
	/**
	 * One page of the statistics pager; onCreateView reads section_number and builds either the
	 * route line chart page (0), the bar chart page (1) or the history table (2), each from the
	 * database.
	 */
	public static class StatisticsFragment extends Fragment {
		/**
		 * Month index to label map used by the monthly chart's x-axis formatter; it is loaded in
		 * onCreate, which runs before onCreateView.
		 */
		private SparseArray labels;
		private StatisticsII activity; 
		/**
		 * Read once when the view is created, so formatDistance and the chart titles keep these
		 * values until the page is rebuilt, while helpers such as formatAltitude read the
		 * preference again on each call.
		 */
		private String unitPref = "metric", energyUnitPref = "calories";
		// chartType is the option of the bar chart, tableName is the table that holds the detailed points of one route
		public String routeName = "", tableName = "", chartType = "";
		/* 
		 * These variables are used to keep the same table, bar chart type selected when the user toggles through 
		 * the various charts.
		 */
		
		@Nullable
		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			// Cached for the unit-code fields and the preferences; formatEnergy and energyValue
			// fetch it again if it is still null.
			activity = (StatisticsII) getActivity();
			unitPref = activity.prefs.getString("unit_pref", "metric");
			energyUnitPref = activity.prefs.getString("energy_unit_pref", "calories");
			// getArguments() is used without a null check, so fragments must be created through
			// newInstance.
			int sectionNumber = getArguments().getInt("section_number");
			StatisticsII stats =  (StatisticsII) getActivity();
			View statsView = null;
			switch (sectionNumber) {
			// Builds the bar chart page; the radio group picks month, week or year grouping and
			// the spinner picks which quantity is summed.
			case 1: // bar charts of the activity per month, week and year
				statsView = inflater.inflate(R.layout.activity_stats_fragment, container, false);

				// Adds this dialog to the ImageView
				ImageView information = statsView.findViewById(R.id.information);
				// Tapping the info icon opens a dialog with the stats_info text and a single OK
				// button that dismisses it.
				information.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.MyMaterialDialogTheme);
						builder.setTitle("Info");
						builder.setMessage(R.string.stats_info);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { dialog.dismiss();
							}
						});
						builder.show();
					}
				});	

				ViewGroup statsContainer = statsView.findViewById(R.id.stats_container);
				Spinner optionSpinner = statsView.findViewById(R.id.option_spinner);
				RadioGroup activityRadioGroup = statsView.findViewById(R.id.stats_activity_group);
				stats.database = DatabaseHolder.getDatabase(requireContext().getApplicationContext());
				// Creating the table when it is missing lets the query below succeed on a fresh
				// database and return zero rows.
				stats.database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, "
						+ "Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
				// Ascending Date order matters: buildActivityChart only compares each record with
				// the one before it, so this order is what keeps each month, week or year in one
				// contiguous group.
				Cursor cursor = stats.database.rawQuery("SELECT Name, Date, Calories, Distance, Time FROM AllTables ORDER BY Date", null);
				// With zero rows the array is empty and buildActivityChart returns null, so the
				// container is simply left empty.
				int length = cursor.getCount();
				final ActivityRecord[] activityArray = new ActivityRecord[length];

				// moveToFirst() fails on an empty cursor, which skips the loop; otherwise the loop
				// reads exactly getCount() rows.
				if (cursor.moveToFirst()) {
					for (int i = 0; i < length; i++) {
						long date = cursor.getLong(cursor.getColumnIndexOrThrow("Date"));
						int calories = cursor.getInt(cursor.getColumnIndexOrThrow("Calories")),
							distance = cursor.getInt(cursor.getColumnIndexOrThrow("Distance"));
						long time = cursor.getLong(cursor.getColumnIndexOrThrow("Time"));
						activityArray[i] = new ActivityRecord(date, distance, calories, time);
						cursor.moveToNext();
					}
				}
				cursor.close();

				// Redraws the chart for the newly checked period while keeping the quantity last
				// chosen in the spinner, which is stored in chartType.
				activityRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {			
						switch (checkedId) {
						case R.id.monthly_activity_radio_button:// if monthly is checked
							if (activityArray != null) {
								// The three branches differ only in the id they pass; each clears
								// the container before adding the new chart so that only one graph
								// is shown.
								GraphView statsChart = buildActivityChart(activityArray, checkedId, chartType);								
								statsContainer.removeAllViews();
								if (statsChart != null)
									statsContainer.addView(statsChart, 0);
							}
							break;
							
						case R.id.annual_activity_radio_button:// if annual is checked
							if (activityArray != null) {
								GraphView statsChart = buildActivityChart(activityArray, checkedId, chartType);
								statsContainer.removeAllViews();								
								if (statsChart != null)
									statsContainer.addView(statsChart, 0);
							}						
							break;
						case R.id.weekly_activity_radio_button:// if weekly is checked
							if (activityArray != null) {
								GraphView	statsChart = buildActivityChart(activityArray, checkedId, chartType);
								statsContainer.removeAllViews();
								if (statsChart != null)
									statsContainer.addView(statsChart, 0);	
							}
							break;						
						}
					}
				});
				// Choosing a quantity stores it in chartType and redraws with whichever period
				// radio button is currently checked.
				optionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView, View optionView, int pos, long id) {	
						int checkedId = activityRadioGroup.getCheckedRadioButtonId();
						// The item is one of the three option strings, which buildActivityChart
						// compares against the same string resources.
						chartType = (String) parentView.getItemAtPosition(pos);
						if (activityArray != null) {
							GraphView statsChart = buildActivityChart(activityArray, checkedId, chartType);
							
							statsContainer.removeAllViews();
							if (statsChart != null)
								statsContainer.addView(statsChart, 0);
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parentView) {}						
				});				
				// The three option strings; buildActivityChart treats the first as energy, the
				// second as distance and the third as time.
				String[] optionArray = {getString(R.string.spinnerSelection1), getString(R.string.spinnerSelection2), getString(R.string.spinnerSelection3)};
				OptionAdapter optionAdapter = new OptionAdapter(requireContext(), optionArray);
				// Spinner reports its initial selection once laid out, which is what draws the
				// first chart through the listener above.
				optionSpinner.setAdapter(optionAdapter);
				break;
				
				
			// Builds the route page: a spinner of recorded routes and a line chart of the chosen
			// route's points, with the chart type picked by radio buttons.
			case 0:
				statsView = inflater.inflate(R.layout.fragment_stats_tablelist, container, false);

				// Adds this dialog to the ImageView
				ImageView infoTableList = statsView.findViewById(R.id.information);
				infoTableList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.MyMaterialDialogTheme);
						builder.setTitle("Info");
						builder.setMessage(R.string.stats_info);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { dialog.dismiss();
							}
						});
						builder.show();
					}
				});
			
				Spinner routeNameSpinner = (Spinner) statsView.findViewById(R.id.option_spinner);			
				stats.database = DatabaseHolder.getDatabase(stats.getApplicationContext());
				stats.database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, "
						+ "Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");

				// Newest first, so index 0, the default selection, is the most recent route.
				cursor = stats.database.rawQuery("SELECT Name, TableName, Date FROM AllTables ORDER BY Date DESC", null);
				length = cursor.getCount();
				TableEntry[] tableNamesArray = new TableEntry[length];
				int position = 0;
				if (cursor.moveToFirst()) {
					for (int i = 0; i < length; i++) {
						String routeName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
						String rowTableName = cursor.getString(cursor.getColumnIndexOrThrow("TableName"));
						tableNamesArray[i] = new TableEntry(routeName, rowTableName);
						// Starts with the newest route selected; the check below may replace it.
						if (i == 0) {
							tableName = rowTableName;
							this.routeName = routeName;
						}
						// When the launching intent named a route, the row whose TableName matches
						// becomes the selection; if several rows match, the last one found wins.
						if (stats.tableName != null && stats.trailName != null) {
							if (stats.tableName.equals(rowTableName)) {
								tableName = tableNamesArray[i].tableName;
								this.routeName = tableNamesArray[i].routeName;
								position = i;
							}
						}
						cursor.moveToNext();
					}
				}
				cursor.close();
			
				
				RouteAdapter adapter = new RouteAdapter(requireContext(), tableNamesArray);
				routeNameSpinner.setAdapter(adapter);
				// Applies the intent's route only on the first creation of this page; afterwards
				// the flag stays false for the activity's lifetime.
				if (stats.initialSelection) {
					// Set the spinner to be on the selected item
					routeNameSpinner.setSelection(position);
					stats.initialSelection = false;
				}
				ViewGroup detailChartContainer = (ViewGroup) statsView.findViewById(R.id.swipe_container);				
				RadioGroup tableListRadioGroup = (RadioGroup) statsView.findViewById(R.id.stats_activity_group);
				// Copies the container's drawing bounds into the activity's viewRect.
				detailChartContainer.getDrawingRect(stats.viewRect);	
				// Redraws the current route's table for the chosen chart type; tableName holds the
				// route last selected in the spinner.
				tableListRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {															
						switch (checkedId) {					
							case R.id.speed_v_distance_radio_button:					
								GraphView statsChart = buildTableChart(tableName, checkedId, stats.database);
								detailChartContainer.removeAllViews();
								if (statsChart != null)
									detailChartContainer.addView(statsChart, 0);							
								break;		
							case R.id.speed_vs_time_radio_button:
								statsChart = buildTableChart(tableName, checkedId, stats.database);
								detailChartContainer.removeAllViews();
								if (statsChart != null)
									detailChartContainer.addView(statsChart, 0);						
								break;						
							case R.id.altitude_vs_distance_radio_button:								
								statsChart = buildTableChart(tableName, checkedId, stats.database);
								detailChartContainer.removeAllViews();
								if (statsChart != null)
									detailChartContainer.addView(statsChart, 0);			
								break;
							case R.id.altitude_vs_time_radio_button:						
								statsChart = buildTableChart(tableName, checkedId, stats.database);
								detailChartContainer.removeAllViews();
								if (statsChart != null)
									detailChartContainer.addView(statsChart, 0);			
								break;
						}	
					}
				});
				// On a route change, records the selected table and route name so that later radio
				// changes draw the same route, then redraws with the currently checked chart type.
				routeNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> parentView, View optionView, int pos, long id) {	
						int radioID = tableListRadioGroup.getCheckedRadioButtonId();
						tableName = ((TableEntry) parentView.getItemAtPosition(pos)).tableName;
						routeName = ((TableEntry) parentView.getItemAtPosition(pos)).routeName;
						GraphView statsChart = buildTableChart(tableName, radioID, stats.database);
						detailChartContainer.removeAllViews();					
						if (statsChart != null)
							detailChartContainer.addView(statsChart, 0);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parentView) {}						
				});				
				break;
				
			// Builds the history page; statsView is not used here because this case returns
			// directly.
			case 2:				
				View additionalStats = inflater.inflate(R.layout.activity_statistics_history, container, false);
				TableLayout statListLayout = additionalStats.findViewById(R.id.stat_linear_layout2);	
				// the table sits two levels below the inflated root, which is returned
				return (ViewGroup) populateHistoryTable(statListLayout, inflater, stats).getParent().getParent();
			}

			// Cases 0 and 1 return their inflated layouts; any other section number returns null.
			return statsView;
		}
		/**
		 * Draws a line chart for one route's point table, returning null when the table has no
		 * rows. routeTableName is placed in the SQL text as-is, so it has to be a valid SQLite table
		 * name.
		 */
		private GraphView buildTableChart(String routeTableName, int id, SQLiteDatabase db) {
			// Line chart of one route's point table, one point per row in the order the query
			// returns them; the radio id chooses which pair of columns is plotted and how the axes
			// are labelled.
			SQLiteDatabase detailDatabase = DatabaseHolder.getDatabase(requireContext().getApplicationContext());
			activity.database = DatabaseHolder.getDatabase(requireContext().getApplicationContext());
			// Creating the table when it is missing turns an absent route table into an empty
			// result instead of a query error.
			detailDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + routeTableName + " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, "
					+ "Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");		
			Cursor cursor = detailDatabase.rawQuery("SELECT Name, Lat, Lng, Time, Distance, RouteDate, Altitude, Calories, Speed, Seconds FROM " + routeTableName, null);
			int length = cursor.getCount();
			// An empty table yields no chart, and callers add nothing to the container.
			if (length == 0) return null;
			// Each row is copied into a RouteRecord, whose seconds, distance, altitude and speed
			// fields are read below as chart coordinates.
			GraphScreen.RouteRecord[] activeRouteArray = new GraphScreen.RouteRecord[length];
			double[] speedArray = new double[length];		
			// The loop reads exactly getCount() rows; moveToFirst() only fails when there are
			// none, and that case has already returned.
			if (cursor.moveToFirst()) { 
				for (int i = 0; i < length; i ++) {
					String routeName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
					int seconds = cursor.getInt(cursor.getColumnIndexOrThrow("Seconds"));
					double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("Lat")),
						lng = cursor.getDouble(cursor.getColumnIndexOrThrow("Lng")), 
						distance = cursor.getDouble(cursor.getColumnIndexOrThrow("Distance")), 
						elevation = cursor.getDouble(cursor.getColumnIndexOrThrow("Altitude")), 
						calories = cursor.getDouble(cursor.getColumnIndexOrThrow("Calories")), 
						speed = cursor.getDouble(cursor.getColumnIndexOrThrow("Speed")); 
					String date = cursor.getString(cursor.getColumnIndexOrThrow("RouteDate"));	
					activeRouteArray[i] = new GraphScreen.RouteRecord(routeName, lat, lng, seconds, distance, date, elevation, calories, speed);
					speedArray[i] = speed;			
					cursor.moveToNext();
				}
			}	
			// Reads the Distance column of the final row.
			cursor.moveToLast();
			double totalDistance = cursor.getDouble(cursor.getColumnIndexOrThrow("Distance"));
			cursor.close();
			DataPoint[] altitudeVDistance = new DataPoint[length];	
			DataPoint[] speedVDistance = new DataPoint[length];		
			DataPoint[] altitudeVTime = new DataPoint[length];
			DataPoint[] speedVTime = new DataPoint[length];	
			DataPoint[] dataPoint = new DataPoint[length];
			// Fills only the point array that the chosen chart type uses; the other arrays keep
			// null entries.
			switch (id) {
			case R.id.altitude_vs_time_radio_button:
				for (int i = 0; i < length; i++) altitudeVTime[i] = new DataPoint(activeRouteArray[i].seconds, activeRouteArray[i].altitude);
				break;				
			case R.id.altitude_vs_distance_radio_button:
				for (int i = 0; i < length; i++) altitudeVDistance[i] = new DataPoint(activeRouteArray[i].distance, activeRouteArray[i].altitude);
				break;
			case R.id.speed_vs_time_radio_button:
				// A speed over time chart needs at least two rows; with one row no chart is
				// returned.
				if (length < 2) return null;
				for (int i = 0; i < length; i++) speedVTime[i] = new DataPoint(activeRouteArray[i].seconds, activeRouteArray[i].speed);
				break;				
			case R.id.speed_v_distance_radio_button:
				for (int i = 0; i < length; i++) speedVDistance[i] = new DataPoint(activeRouteArray[i].distance, activeRouteArray[i].speed);								
			}		
			GraphView graph;
			LineGraphSeries<DataPoint> series;
			// Chooses the title, the series and the axis label formatter for the same id used to
			// fill the points.
			switch (id) {
			
			case R.id.altitude_vs_distance_radio_button:
				if (length == 0) return null;
				
				graph = new GraphView(requireContext());
				graph.setTitle("Altitude Profile" + " - " + altitudeUnit());
				series = new LineGraphSeries<>(altitudeVDistance); 
				graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
				    @Override
				    public String formatLabel(double value, boolean isValueX) {
				        // X values are distances and go through formatDistance; Y labels are
				        // padded with two trailing spaces.
				        if (isValueX) return formatDistance(value);
				        else return formatAltitude(value) + "  ";
				    }
				});	
				break;
				
				
			case R.id.speed_v_distance_radio_button:
				graph = new GraphView(requireContext());
				graph.setTitle("Distance Vs. Speed" + " - " + speedUnit());
				series = new LineGraphSeries<DataPoint>(speedVDistance);
				graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
				    @Override
				    public String formatLabel(double value, boolean isValueX) {
				        if (isValueX) return formatDistance(value);
				        else return formatSpeed(value) + "  ";
				    }
				});			
				break;
			case R.id.altitude_vs_time_radio_button:
				graph = new GraphView(requireContext());
				graph.setTitle("Time Vs. Altitude" + " - " + altitudeUnit());
				series = new LineGraphSeries<DataPoint>(altitudeVTime);
				graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
				    @Override
				    public String formatLabel(double value, boolean isValueX) {
				        // X values here are the Seconds column, passed through formatTime.
				        if (isValueX) return formatTime(value);
				        else return formatAltitude(value) + "  ";
				    }
				});				
				break;
			case R.id.speed_vs_time_radio_button:
				graph = new GraphView(requireContext());
				graph.setTitle("Time Vs. Speed" + " - " + speedUnit());
				series = new LineGraphSeries<DataPoint>(speedVTime);
				graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
				    @Override
				    public String formatLabel(double value, boolean isValueX) {
				        if (isValueX) return formatTime(value);
				        else return formatSpeed(value) + "  ";
				    }
				});			
				break;
			default:
				graph = new GraphView(requireContext());
				graph.setTitle("Altitude Profile" + " - " + altitudeUnit());
				series = new LineGraphSeries<>(altitudeVDistance); 
				graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
				    @Override
				    public String formatLabel(double value, boolean isValueX) {
				        if (isValueX) return formatDistance(value) + "  ";
				        else return formatAltitude(value);
				    }
				});
			}
		
			// Pinch zoom and scrolling let the user inspect long routes.
			graph.addSeries(series);	
			graph.getViewport().setScalable(true);
			graph.getViewport().setScrollable(true);
			GridLabelRenderer labelRenderer = graph.getGridLabelRenderer();
			labelRenderer.setHorizontalLabelsColor(Color.WHITE);
			labelRenderer.setVerticalLabelsColor(Color.WHITE);
			labelRenderer.setGridColor(Color.WHITE);
			// Text and radius sizes are given in dp and converted to pixels, so they look the same
			// across screen densities.
			labelRenderer.setTextSize(UnitFormat.dpToPx(11, requireContext()));
			// Four labels on each axis regardless of how many points there are.
			labelRenderer.setNumHorizontalLabels(4);
			labelRenderer.setNumVerticalLabels(4);	
			labelRenderer.setHorizontalLabelsColor(Color.WHITE);	
			graph.setTitleColor(Color.CYAN);			
			graph.setTitleTextSize(UnitFormat.dpToPx(15, requireContext()));
			// Both branches set the same style: cyan line, dots at each point and the thickness
			// from resources.
			if (id != R.id.speed_vs_time_radio_button) {
				series.setDrawDataPoints(true);
				series.setDataPointsRadius(UnitFormat.dpToPx(3, requireContext()));
				series.setColor(Color.CYAN);
				series.setThickness(getResources().getInteger(R.integer.stats_series_thickness));
			}
			else {
				series.setDrawDataPoints(true);
				series.setDataPointsRadius(UnitFormat.dpToPx(3, requireContext()));
				series.setColor(Color.CYAN);
				series.setThickness(getResources().getInteger(R.integer.stats_series_thickness));		
			}
			// Applies the colour and size changes made to the label renderer above.
			labelRenderer.reloadStyles();   	
			graph.setBackgroundColor(0xFF4A4A4A);
			return graph;
		}
		/**
		 * Fills the history table with a header row and one row per AllTables record, newest
		 * first, then writes the totals and record count into views of the surrounding layout;
		 * returns the same table it was given.
		 */
		private TableLayout populateHistoryTable(TableLayout statListLayout, LayoutInflater inflater, StatisticsII stats) {
			// Header row built from the same row layout as the data rows, with column titles in
			// place of values.
			TableRow tableRowView = (TableRow) inflater.inflate(R.layout.stat_table_row, null);
			TextView routeText = tableRowView.findViewById(R.id.route_name_text), 
					timeText = tableRowView.findViewById(R.id.stat_time_text), 
					distanceText = tableRowView.findViewById(R.id.stat_distance_text), 
					calorieText = tableRowView.findViewById(R.id.stat_calories_text);
			routeText.setText("Date");
			timeText.setText("Time");
			distanceText.setText("Distance");
			calorieText.setText("Cals / kJ");
			
			statListLayout.addView(tableRowView);
			stats.database = DatabaseHolder.getDatabase(requireContext().getApplicationContext());
			// Same schema as the other pages, so an empty database gives a table with only the
			// header and zero totals.
			stats.database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, "
					+ "Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
			Cursor cursor = stats.database.rawQuery("SELECT * FROM AllTables ORDER BY DATE DESC", null);
			// Totals are summed as int values across all rows.
			int length = cursor.getCount(), time = 0, distance = 0, calories = 0;
			if (cursor.moveToFirst()) {
				for (int i = 0; i < length; i++) {
					tableRowView = (TableRow) inflater.inflate(R.layout.stat_table_row, null);		
					routeText = tableRowView.findViewById(R.id.route_name_text);
					long date = cursor.getLong(cursor.getColumnIndexOrThrow("Date"));
					String statDate = UnitFormat.formatDate(date);
					routeText.setText(statDate);	
					timeText = tableRowView.findViewById(R.id.stat_time_text);
					int timePeriod = cursor.getInt(cursor.getColumnIndexOrThrow("Time"));
					String formattedTime = UnitFormat.formatElapsed(timePeriod);
					timeText.setText(formattedTime);
					time += timePeriod;
					distanceText = tableRowView.findViewById(R.id.stat_distance_text);
					int distancePeriod = cursor.getInt(cursor.getColumnIndexOrThrow("Distance"));
					// The stored distance is formatted by formatDistance, which treats it as
					// meters, e.g. 1500 becomes 1.5 km in metric.
					String formattedDistance = formatDistance(distancePeriod);
					distanceText.setText(formattedDistance);
					distance += distancePeriod;
					calorieText = tableRowView.findViewById(R.id.stat_calories_text);
					int energyPeriod = cursor.getInt(cursor.getColumnIndexOrThrow("Calories"));
					// Energy is shown in calories or converted to kJ depending on the energy
					// preference.
					String formattedEnergy = formatEnergy(energyPeriod);
					calorieText.setText(formattedEnergy);
					calories += energyPeriod;
					statListLayout.addView(tableRowView);
					cursor.moveToNext();
				}
			}
			cursor.close();
			// The summary views sit two levels above the table, in the same layout whose root
			// onCreateView returns.
			ViewGroup statsLayout = (ViewGroup) statListLayout.getParent().getParent();
			View weightView = statsLayout.findViewById(R.id.fat_used_view),
					calorieView = statsLayout.findViewById(R.id.energy_used_view);
			TextView weightLostView = statsLayout.findViewById(R.id.fat_loss),
					totalCaloriesBurnedView = statsLayout.findViewById(R.id.energy_used);
			// The weight preference defaults to "0"; when it is unset or zero, the energy and
			// weight-loss summaries are hidden instead of filled.
			String userInfoString = stats.prefs.getString("weight", "0");
			if (userInfoString.equals("0") || userInfoString.equals("0.0")) {
			   calorieView.setVisibility(View.GONE);
			   weightView.setVisibility(View.GONE);
			}
			else {
				// Weight lost is derived from the total calories through formatWeight.
				weightLostView.setText("Weight Lost: " + formatWeight(calories));
				totalCaloriesBurnedView.setText("Energy Used: " + formatEnergy(calories));
			}

			TextView totalDistanceView = statsLayout.findViewById(R.id.total_distance);
			totalDistanceView.setText("Total Distance: " + formatDistance(distance));
			TextView totalTimeView = statsLayout.findViewById(R.id.total_time);		
			totalTimeView.setText("Total Time: " + UnitFormat.formatElapsed(time));
			TextView routeCountView = statsLayout.findViewById(R.id.route_count);
			// Counts every AllTables row, including those outside the visible part of the table.
			routeCountView.setText("Record Count: " + length);
			return statListLayout;
		}
		/**
		 * Reads the unit preference on each call and returns the converted value as String.valueOf
		 * gives it, without rounding here.
		 */
		private String formatSpeed(double speed) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
			String unitPref = prefs.getString("unit_pref", "metric");
			return String.valueOf(UnitFormat.speedForUnit(speed, unitPref));
		}
		/**
		 * Truncates the axis value toward zero before formatting it as elapsed time, e.g. 59.9 is
		 * formatted as 59.
		 */
		private String formatTime(double value) {
			return UnitFormat.formatElapsed((long) value);
		}

		/**
		 * The only supported way to create this fragment, since onCreateView expects
		 * section_number in the arguments.
		 */
		public static StatisticsFragment newInstance(int sectionNumber) {
			StatisticsFragment fragment = new StatisticsFragment();
			Bundle args = new Bundle();
			args.putInt("section_number", sectionNumber);		
			fragment.setArguments(args);	
			return fragment;
		}
		/**
		 * Bar chart of summed energy, distance or time per month, week or year; records are
		 * grouped by comparing each with the previous one, so the array must be in ascending date
		 * order. Returns null for an empty array and after showing a dialog when no weekly records
		 * are recent enough.
		 */
		public GraphView buildActivityChart(ActivityRecord[] activityArray, int id, String option) {
			// An empty array occurs when AllTables has no rows.
			if(activityArray == null || activityArray.length < 1 || activityArray[0] == null) {
				return null;
			}
			GraphView graph = new GraphView(requireContext());	
			GridLabelRenderer labelRenderer = graph.getGridLabelRenderer();
			DataPoint[] dataPoint;
			BarGraphSeries<DataPoint> series;
			// Groups are SparseArrays keyed 0, 1, 2 in order, nested in an outer SparseArray keyed
			// by group number, so get(i) and get(0) address them like lists.
			SparseArray<SparseArray<ActivityRecord>> yearMaster = new SparseArray<>(), monthMaster; 
			SparseArray<ActivityRecord> yearRecord, monthRecord;
			int length, groupCount, index = 0;
			double value;
			
			switch (id) {
			// Month grouping; every record is used, whatever its age.
			case R.id.monthly_activity_radio_button:	
				yearRecord = new SparseArray<>(); 
				monthMaster = new SparseArray<>();		
				yearRecord.put(0, activityArray[0]);
				monthMaster.put(0, yearRecord);
				length = 1;
				index = 1;
				// Starts a new group whenever the year or month differs from the last record of
				// the current group, e.g. records in months 3, 3, 4 give groups {0: [r0, r1], 1:
				// [r2]}; length is the size of the current group and index the next group number.
				for (int i = 1; i < activityArray.length; i++) {
					if (activityArray[i].year == yearRecord.get(length - 1).year &&
							activityArray[i].month == yearRecord.get(length - 1).month) {
						yearRecord.put(length, activityArray[i]);
					}
					else {//if a new month just begin a new SparseArray
						length = 0;
						yearRecord = new SparseArray<>();
						monthMaster.put(index, yearRecord);
						yearRecord.put(0, activityArray[i]);
						index++;
					}
					length++;
				}
				
				length = monthMaster.size();
				// One slot more than the number of groups, for the zero point added after the
				// sums.
				dataPoint = new DataPoint[length + 1];
				// Energy option: each month's calories are summed and converted to the preferred
				// unit.
				if (option.equals(getString(R.string.spinnerSelection1))) {
					int[] caloriesPerMonth = new int[monthMaster.size()];
					groupCount = monthMaster.size();
					for (int i = 0; i < groupCount; i++) {
						monthRecord = monthMaster.get(i);
						int groupSize = monthRecord.size();
						int monthCalories = 0;
						for (int j = 0; j < groupSize; j++) {
							monthCalories += monthRecord.get(j).calories;
							// Overwritten on every step so it ends as the converted month total,
							// e.g. 1200 calories give 5021 when kJ is chosen (1200 * 4.184 =
							// 5020.8, rounded).
							caloriesPerMonth[i] = (int) energyValue(monthCalories);
					}} 
					for (int i = 0; i < dataPoint.length - 1; i++) {
						// The x coordinate is the month index of the group's first record, which
						// the x-axis formatter maps to a label through labels.
						int intMonth = MonthLabels.monthIndex(monthMaster.get(i).get(0).date);
						dataPoint[i] = new DataPoint(intMonth, caloriesPerMonth[i]);			
					}					
					int lastMonth = MonthLabels.monthIndex(monthMaster.get(monthMaster.size() - 1).get(0).date);		
					// A zero-height point one month index past the last group extends the x range
					// one step beyond the final bar.
					dataPoint[dataPoint.length - 1] = new DataPoint(lastMonth + 1, 0);
					String caloriesOrkJ = "Calories";
					if (!energyUnitPref.equals("calories"))  
						caloriesOrkJ = "kJ";
					graph.setTitle("Energy Burned" + " - " + caloriesOrkJ);
				}
				else if (option.equals(getString(R.string.spinnerSelection2))) {
					int[] distancePerMonth = new int[monthMaster.size()];
					groupCount = monthMaster.size();
					for (int i = 0; i < groupCount; i++) {
						monthRecord = monthMaster.get(i);
						int groupSize = monthRecord.size();
						int monthDistance = 0;
						for (int j = 0; j < groupSize; j++) {
							monthDistance += monthRecord.get(j).distance;
							distancePerMonth[i] = monthDistance;
						}
					}
					for (int i = 0; i < dataPoint.length - 1; i++) {
						// E.g. 12345 gives 12.35 in km (round(1234.5) = 1235, then / 100) or 7.67
						// in miles.
						value = roundDistance(distancePerMonth[i]);				
						dataPoint[i] = new DataPoint(MonthLabels.monthIndex(monthMaster.get(i).get(0).date), value);								
					}
					int lastMonth = MonthLabels.monthIndex(monthMaster.get(monthMaster.size() - 1).get(0).date);
					dataPoint[dataPoint.length - 1] = new DataPoint(lastMonth + 1, 0);
					graph.setTitle("Distance by Month" + " - " + ((unitPref.equals("metric")) ? "km" : "miles"));					
				}
				else if (option.equals(getString(R.string.spinnerSelection3))) {
					// Time option: monthly sums of the Time column, plotted without conversion and
					// labelled by UnitFormat.formatElapsed.
					int[] timePerMonth = new int[monthMaster.size()];
					groupCount = monthMaster.size();
					for (int i = 0; i < groupCount; i++) {
						monthRecord = monthMaster.get(i);
						int groupSize = monthRecord.size();
						int monthTime = 0;
						for (int j = 0; j < groupSize; j++) monthTime += monthRecord.get(j).time;
						timePerMonth[i] = monthTime;
					}
					for (int i = 0; i < dataPoint.length -1; i ++) {
						dataPoint[i] = new DataPoint(MonthLabels.monthIndex(monthMaster.get(i).get(0).date), timePerMonth[i]);
					}
					int lastMonth = MonthLabels.monthIndex(monthMaster.get(monthMaster.size() - 1).get(0).date);		
					dataPoint[dataPoint.length - 1] = new DataPoint(lastMonth + 1, 0);		
					graph.setTitle("Travel Time by Month");
				}
				break;
			// Week grouping, limited to records from the last six months.
			case R.id.weekly_activity_radio_button:		
				Calendar previousDate = Calendar.getInstance();
				// The cutoff is six calendar months before the current time.
				previousDate.add(Calendar.MONTH, -6);
				long previousDateMillis = previousDate.getTimeInMillis();
				SparseArray<ActivityRecord> trimmedArray = new SparseArray<>();
				length = 0;
				for (int i = 0; i < activityArray.length; i ++) {
					// Records with a zero date are kept whatever the cutoff.
					if (activityArray[i].date >= previousDateMillis || activityArray[i].date == 0) {
						trimmedArray.put(length, activityArray[i]);
						length ++;
					}
				}
				
				
				// With no recent records, a dialog explains why and no chart is returned.
				if (trimmedArray.size() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(activity.getString(R.string.whatsNew));
					builder.setMessage(R.string.noRecentRecords);
					builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.show();
					return null;
				}
				index = 1;	
				length = 1;
				monthMaster = new SparseArray<>();
				monthRecord = new SparseArray<>();
				monthRecord.put(0, trimmedArray.get(0));
				monthMaster.put(0, monthRecord);
				// Weekly groups split on a change of month or of week. A week that crosses a month
				// boundary becomes two groups that share the same week index as x.
				for (int i = 1; i < trimmedArray.size(); i++) {			
					// Compares with the last record of the newest group; index is the number of
					// groups so far and length the size of the newest group.
					if (trimmedArray.get(i).month == monthMaster.get(index - 1).get(length - 1).month &&
							trimmedArray.get(i).week == monthMaster.get(index - 1).get(length - 1).week){
						monthRecord.put(length, trimmedArray.get(i));
					}
					else {
						monthRecord = new SparseArray<>();
						monthMaster.put(index, monthRecord);
						index++;
						length = 0;
					}
					// For a record that joins the current group this writes the same key again
					// with the same record; for a new group it fills key 0.
					monthRecord.put(length, trimmedArray.get(i));
					length++;
				}

				length = monthMaster.size();
				dataPoint = new DataPoint[length + 1];
				if (option.equals(getString(R.string.spinnerSelection1))) {
					int[] caloriesPerWeek = new int[monthMaster.size()];
					groupCount = monthMaster.size();
					for (int i = 0; i < groupCount; i++) {
						monthRecord = monthMaster.get(i);
						// Groups or records that are null are skipped, leaving that slot at 0;
						// otherwise the slot ends as the converted total for the group.
						if (monthRecord != null && monthRecord.size() > 0) {
							int weekCalories = 0, groupSize = monthRecord.size();
							for (int j = 0; j < groupSize; j++) {
								ActivityRecord rec = monthRecord.get(j);
								if (rec != null) {
									weekCalories += rec.calories;
									caloriesPerWeek[i] = (int) energyValue(weekCalories);
								}
							}
						}
					}
					for (int i = 0; i < dataPoint.length - 1; i++) {					
						// x is the week index of the group's first record; the weekly formatter
						// prints its week-of-year number.
						dataPoint[i] = new DataPoint(monthMaster.get(i).get(0).week, caloriesPerWeek[i]);				
					}
					// As in the monthly chart, a zero point one week past the first record of the
					// last group extends the axis.
					int lastWeek = monthMaster.get(monthMaster.size() - 1).get(0).week;
					dataPoint[dataPoint.length - 1] = new DataPoint(lastWeek + 1, 0);
					graph.setTitle("Energy Burned -" + ((energyUnitPref.equals("calories")) ? "Calories" : "kJ"));
				}
				else if (option.equals(getString(R.string.spinnerSelection2))) {
					int[] distancePerWeek = new int[monthMaster.size()];
					groupCount = monthMaster.size();
					for (int i = 0; i < groupCount; i++) {
						monthRecord = monthMaster.get(i);
						if (monthRecord != null && monthRecord.size() > 0) {					
							int weekDistance = 0, groupSize = monthRecord.size();
							for (int j = 0; j < groupSize; j++) {
								ActivityRecord rec = monthRecord.get(j);
								if (rec != null) {
									weekDistance += rec.distance;
									distancePerWeek[i] = weekDistance;
								}
							}
						}
					}
					for (int i = 0; i < dataPoint.length - 1; i++) {	
						// Week totals are converted with roundDistance, as in the monthly chart.
						value = roundDistance(distancePerWeek[i]);
						dataPoint[i] = new DataPoint(monthMaster.get(i).get(0).week, value);			
					}
					int lastWeek = monthMaster.get(monthMaster.size() - 1).get(0).week;
					dataPoint[dataPoint.length - 1] = new DataPoint(lastWeek + 1, 0);
					graph.setTitle("Distance" + " - " + ((unitPref.equals("metric")) ? "km" : "miles"));
				}
				else if (option.equals(getString(R.string.spinnerSelection3))) {
					int[] timePerWeek = new int[monthMaster.size()];
					groupCount = monthMaster.size();
					for (int i = 0; i < groupCount; i++) {
						monthRecord = monthMaster.get(i);
						if (monthRecord != null && monthRecord.size() > 0) {
							int weekTime = 0, groupSize = monthRecord.size();
							for (int j = 0; j < groupSize; j++) {
								ActivityRecord rec = monthRecord.get(j);
								if (rec != null) {
									weekTime += rec.time;
									timePerWeek[i] = weekTime;
								}}}}
					// Points whose group or first record is null stay null in the array.
					for (int i = 0; i < dataPoint.length - 1; i ++) {
						monthRecord = monthMaster.get(i);
						if (monthRecord != null) {
							ActivityRecord rec = monthRecord.get(0);
							if (rec != null) 
								dataPoint[i] = new DataPoint(rec.week, timePerWeek[i]);	
						}
					}
					monthRecord = monthMaster.get(monthMaster.size() - 1);
					if (monthRecord != null) {
						ActivityRecord rec = monthRecord.get(0);
						if (rec != null) 
							dataPoint[dataPoint.length - 1] = new DataPoint(rec.week + 1, 0);
					}
					graph.setTitle("Travel Time by Week");
				}
				break;			
			// Year grouping over every record; a new group starts whenever the year differs from
			// the previous record's.
			case R.id.annual_activity_radio_button:
				yearRecord = new SparseArray<ActivityRecord>();
				yearMaster = new SparseArray<SparseArray<ActivityRecord>>();
				yearRecord.put(0, activityArray[0]);
				yearMaster.put(0, yearRecord);
				index = 1;
				length = 1;
				for (int i = 1; i < activityArray.length; i++){
					if (activityArray[i].year != yearMaster.get(index - 1).get(length - 1).year){
						length = 0;
						yearRecord = new SparseArray<ActivityRecord>();
						yearMaster.put(index, yearRecord);
						index++;
					}
					yearRecord.put(length, activityArray[i]);
					length++;
				}

				length = yearMaster.size();
				dataPoint = new DataPoint[length + 1];
				if (option.equals(getString(R.string.spinnerSelection1))) {
					int[] caloriesPerYear = new int[yearMaster.size()];
					groupCount = yearMaster.size();
					for (int i = 0; i < groupCount; i++) {
						yearRecord = yearMaster.get(i);
						int yearCalories = 0, groupSize = yearRecord.size();
						for (int j = 0; j < groupSize; j++) {
							yearCalories += yearRecord.get(j).calories;
							caloriesPerYear[i] = (int) energyValue(yearCalories);
					}}
					for (int i = 0; i < dataPoint.length - 1; i++) {					
						// The x coordinate is the calendar year itself, and the x-axis formatter
						// prints it rounded.
						dataPoint[i] = new DataPoint(yearMaster.get(i).get(0).year, caloriesPerYear[i]);				
					}
					int lastYear = yearMaster.get(yearMaster.size() - 1).get(0).year;
					dataPoint[dataPoint.length - 1] = new DataPoint(lastYear + 1, 0);
					graph.setTitle("Energy Burned" + " - " + ((energyUnitPref.equals("calories")) ? "Calories" : "kJ"));
				}
				else if (option.equals(getString(R.string.spinnerSelection2))) {
					int[] distancePerYear = new int[yearMaster.size()];
					groupCount = yearMaster.size();
					for (int i = 0; i < groupCount; i++) {
						yearRecord = yearMaster.get(i);
						int yearDistance = 0, groupSize = yearRecord.size();
						for (int j = 0; j < groupSize; j++) {
							yearDistance += yearRecord.get(j).distance;
							distancePerYear[i] = yearDistance;
						}
					}	
					for (int i = 0; i < dataPoint.length - 1; i++) {	
						value = roundDistance(distancePerYear[i]);								
						dataPoint[i] = new DataPoint(yearMaster.get(i).get(0).year, value);			
					}		
					groupCount = yearMaster.size();
					int lastYear = yearMaster.get(yearMaster.size() - 1).get(0).year;
					dataPoint[dataPoint.length - 1] = new DataPoint(lastYear + 1, 0);
					graph.setTitle("Distance by Year" + " - " + ((unitPref.equals("metric")) ? "km" : "miles"));
				}
				else if (option.equals(getString(R.string.spinnerSelection3))) {
					// Time option: yearly sums of the Time column, one slot per year group.
					long[] timePerYear = new long[yearMaster.size()];
					groupCount = yearMaster.size();
					for (int i = 0; i < groupCount; i++) {
						yearRecord = yearMaster.get(i);
						int yearTime = 0;
						length = yearRecord.size();
						for (int j = 0; j < length; j++) {
							yearTime += yearRecord.get(j).time;
							timePerYear[i] = yearTime;
					}}
					for (int i = 0; i < dataPoint.length - 1; i ++) {
						dataPoint[i] = new DataPoint(yearMaster.get(i).get(0).year, timePerYear[i]);
					}
					int lastYear = yearMaster.get(yearMaster.size() - 1).get(0).year;
					dataPoint[dataPoint.length - 1] = new DataPoint(lastYear + 1, 0);		
					graph.setTitle("Travel Time by Year");
				}
				break;
			// An id other than the three period buttons leaves no data points.
			default:
				dataPoint = null;
				break;
			}	
			series = new BarGraphSeries<DataPoint>(dataPoint);
			series.setDrawValuesOnTop(true);
			series.setValuesOnTopColor(0xFFFFA200);
			series.setValuesOnTopSize(UnitFormat.dpToPx(17, requireContext()));
			// The weekly time chart raises this spacing from 50 to 90 below.
			series.setSpacing(50);
			graph.addSeries(series);
			graph.getViewport().setScalable(true);
			graph.getViewport().setScrollable(true);
			switch (id) {			
			case R.id.monthly_activity_radio_button:
				// One horizontal label per point up to four, e.g. two month groups plus the
				// trailing point give three labels and ten groups give four.
				labelRenderer.setNumHorizontalLabels((dataPoint.length <= 4) ? dataPoint.length : 4);
				labelRenderer.setLabelFormatter(new DefaultLabelFormatter() {
				    @Override
				    public String formatLabel(double value, boolean isValueX) {
				        // Looks up the truncated x value in labels, so every month index plotted
				        // needs an entry there.
				        if (isValueX) return (String) labels.get((int)value);
				        else {		
							if (option.equals(getString(R.string.spinnerSelection3))) return UnitFormat.formatElapsed((long) value);				
		        			else if (option.equals(getString(R.string.spinnerSelection2))) {							
								// Distance sums already have two decimals; the label rounds again
								// to one, so 7.67 is shown as 7.7.
								value = Math.round(value * 10.00) / 10.0;
								return value + "  ";
		        			}
		        			else{
		         				return Math.round(value) + "  ";
		                    } 
				        }
				    }
				});	
				break;	
			case R.id.weekly_activity_radio_button:
				labelRenderer.setNumHorizontalLabels((dataPoint.length <= 4) ? dataPoint.length : 4);
				if (option.equals(getString(R.string.spinnerSelection3))) {
					series.setSpacing(90);
				}
				labelRenderer.setLabelFormatter(new DefaultLabelFormatter() {
				    @Override
				    public String formatLabel(double value, boolean isValueX) {
				        // X values are running week indexes, and MonthLabels.weekOfYear turns them
				        // back into a week-of-year number.
				        if (isValueX) return String.valueOf(MonthLabels.weekOfYear(value));
				        else{
				        	if (option.equals(getString(R.string.spinnerSelection3)))		
				        		return UnitFormat.formatElapsed((long) value);
				        	else {
				        		if (option.equals(getString(R.string.spinnerSelection2))){						
									value = Math.round(value*10.00)/10.0;
									return value + "  ";
				        		}
				        		else { 
									return Math.round(value) + "  ";
								}    
				        }}
				    }
				});	
				break;		
			case R.id.annual_activity_radio_button:
				labelRenderer.setNumHorizontalLabels((dataPoint.length <= 4) ? dataPoint.length : 4);
				labelRenderer.setLabelFormatter(new DefaultLabelFormatter() {
				    @Override
				    public String formatLabel(double value, boolean isValueX) {
				        // Years are whole numbers, so rounding prints them without a decimal part.
				        if (isValueX) return String.valueOf(Math.round(value));
				        else {
				        	if (option.equals(getString(R.string.spinnerSelection3)))		
				        		return UnitFormat.formatElapsed((long) value);	
				        	else {
								// Energy and distance labels are rounded to whole numbers, so a
								// yearly distance of 7.67 is labelled 8.
								return Math.round(value) + "  ";
				        	}}
				    }
				});	
				break;
			}
			labelRenderer.setHorizontalLabelsColor(Color.WHITE);
			labelRenderer.setVerticalLabelsColor(Color.WHITE);
			labelRenderer.setGridColor(Color.WHITE);
			labelRenderer.setTextSize(UnitFormat.dpToPx(11, requireContext()));
			// Reserves space for the vertical labels, converted from dp to pixels.
			labelRenderer.setLabelsSpace(UnitFormat.dpToPx(50, requireContext()));
			labelRenderer.setHorizontalLabelsColor(Color.WHITE);	
			graph.setTitleColor(Color.CYAN);
			graph.setTitleTextSize(UnitFormat.dpToPx(15, requireContext()));
			series.setColor(Color.CYAN);
			// Applies the colour and size changes above before the graph is returned.
			labelRenderer.reloadStyles();   	
			graph.setBackgroundColor(0xFF4A4A4A);			
			return graph;
		}
		/**
		 * Rounds meters to a whole number, or converts to feet first for non-metric units, e.g.
		 * 100 m becomes 328 ft.
		 */
		public String formatAltitude(double altitude) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());			
			String unitPref =  prefs.getString("unit_pref", "metric");
			if (unitPref.equals("metric")) return String.valueOf((int) Math.round(altitude));
			else   return String.valueOf((int) Math.round(altitude * 3.28084));
		}
		/**
		 * Treats the value as meters and switches to the larger unit past a threshold, e.g. metric
		 * 850 gives "850 m" and 1500 gives "1.5 km"; uses the unit preference read in
		 * onCreateView.
		 */
		public String formatDistance(double value) {	
			if (unitPref.equals("metric")) {
				if (value < 1000) return ((int) Math.round(value)) + " " + "m";
				else return (Math.round(value * 100 / 1000) / 100.0) + " " + "km";
			}
			else {
				// 304.8 m is 1000 ft, so English values below it are shown in feet, e.g. 250 m as
				// "820 ft", and values above it in miles with two decimals, e.g. 500 m as "0.31
				// mi".
				if (value < 304.8) return (int) Math.round(value * 3.28084) + " " + "ft";
				else return (Math.round(value * 100 * 0.000621371) / 100.0) + " " + "mi";
			}
		}
		/**
		 * Reads the unit preference on each call and converts meters to kilometers or miles with
		 * two decimals through roundToUnit.
		 */
		public double roundDistance(double distance) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());			
			String unitPref =  prefs.getString("unit_pref", "metric");
			int unit = (unitPref.equals("metric")) ? activity.distanceUnitsMetricKilometers : activity.distanceUnitsEnglishMiles;
			return roundToUnit(distance, unit);
		}
		/**
		 * Converts meters to the unit given by one of the activity's distance codes; miles and
		 * kilometers keep two decimals, feet and meters are rounded to whole numbers, and an
		 * unknown code returns -1.
		 */
		public double roundToUnit(double units, int distanceUnit) {
			if (distanceUnit == activity.distanceUnitsEnglishMiles)
				return (Math.round(units * 100 * 0.000621371) / 100.0);
			else if (distanceUnit == activity.distanceUnitsMetricKilometers)
				return (Math.round(units * 100 / 1000) / 100.0);
			else if (distanceUnit == activity.distanceUnitsMetricMeters)
				return (int) Math.round(units);
			else if (distanceUnit == activity.distanceUnitsEnglishFeet)
				return (int) Math.round(units * 3.28084);
			else return -1;
		}
		/**
		 * Leaves calories as they are, or converts them to kilojoules at 4.184 per calorie and
		 * rounds, e.g. 250 becomes "1046 kJ".
		 */
		public String formatEnergy(int cals) {
			if (activity == null) activity = (StatisticsII) getActivity();
			String caloriesOrkJ = energyUnitPref.equals("calories") ? cals + " Cal" : Math.round(cals * 4.184) + " kJ";
			return caloriesOrkJ;
		}
		/**
		 * Numeric form of formatEnergy, used for bar chart values.
		 */
		public double energyValue(int cals){
			if (activity == null) activity = (StatisticsII) getActivity();
			double caloriesOrkJ = energyUnitPref.equals("calories") ? cals : Math.round(cals * 4.184);
			return caloriesOrkJ;
		}
		/**
		 * Unit suffix for the altitude chart titles, matching the conversion in formatAltitude.
		 */
		public String altitudeUnit() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());			
			String unitPref =  prefs.getString("unit_pref", "metric");
			if (unitPref.equals("metric")) return "m";
			else return "ft";
		}
		/**
		 * Unit suffix for the speed chart titles, read from the preference on each call.
		 */
		public String speedUnit() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());			
			String unitPref =  prefs.getString("unit_pref", "metric");
			if (unitPref.equals("metric")) return "km/hr";
			else return "mi/hr";
		}
		/**
		 * Converts total calories to weight at one unit per 3500 calories, in pounds, then to
		 * kilograms for metric, e.g. 7000 calories give "2.0 Lbs" or "0.91 Kg".
		 */
		public String formatWeight(int calories) {
			String unitPref = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("unit_pref",	"metric");
			double energyUsed = calories * 0.000285714285714285714286;
			if (!unitPref.equals("metric"))
				return Math.round(energyUsed * 100) / 100.0 + " Lbs";
			return Math.round(energyUsed * 0.453592 * 100) / 100.0 + " Kg";
		}
		private static class TableEntry {
			/* pairs the name of a route with the name of the table that holds its detailed points */
			public String tableName, routeName;
			public TableEntry(String routeName, String tableName) {
				this.tableName = tableName;
				this.routeName = routeName;
			}
		}
		/**
		 * Spinner adapter over the route entries; both the closed view and the dropdown rows show
		 * the route name rather than the table name.
		 */
		private static class RouteAdapter extends ArrayAdapter{
			TableEntry[] tableEntries;
			public String selectedName = "";
			public RouteAdapter(Context context, TableEntry[] objects) {
				super(context, R.layout.spinner_dropdown_view, R.id.spinnerText, objects);		
				this.tableEntries = objects;		
			}
			@Override
			public View getDropDownView(int position, View view, ViewGroup parent) {
				// Reuses the recycled row when one is given; otherwise inflates a new row without
				// a parent.
				if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_dropdown_view, null);		
				TextView titleText = (TextView) view.findViewById(R.id.spinnerText);
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				titleText.setText(tableEntries[position].routeName);		
				return view;
			}
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_dropdown_view, null);		
				TextView titleText = (TextView) view.findViewById(R.id.spinnerText);
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				titleText.setBackgroundColor(Color.BLACK);
				titleText.setTextColor(Color.CYAN);
				// Records the route name of the position just rendered; nothing in this class
				// reads it.
				selectedName = this.tableEntries[position].routeName;			
				titleText.setText(selectedName);		
				return view;
			}
		}
		/**
		 * Spinner adapter for the three chart option strings, styled like the route spinner.
		 */
		private static class OptionAdapter extends ArrayAdapter{
			String[] optionEntries;
			public String selectedOption = "";
			public OptionAdapter(Context context, String[] objects) {
				super(context, R.layout.spinner_dropdown_view, R.id.spinnerText, objects);		
				optionEntries = objects;		
			}	
			@Override
			public View getDropDownView(int position, View view, @NonNull ViewGroup parent) {
				if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_dropdown_view, null);		
				TextView titleText = (TextView) view.findViewById(R.id.spinnerText);
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				titleText.setText(optionEntries[position]);		
				return view;
			}
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_dropdown_view, null);		
				TextView titleText = (TextView) view.findViewById(R.id.spinnerText);
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				titleText.setBackgroundColor(Color.BLACK);
				titleText.setTextColor(Color.CYAN);
				// Records the option text of the position just rendered.
				selectedOption = this.optionEntries[position];			
				titleText.setText(selectedOption);		
				return view;
			}
		}
		/**
		 * Runs before onCreateView, so labels is ready when the monthly chart's formatter reads
		 * it.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);		
			labels = MonthLabels.monthLabels();// x axis labels of the monthly chart
		}
	}
}
