/*
 * Lists saved routes from the AllTables table and lets the user delete one route or the whole
 * route database. onCreate reads the persisted listSortType and calls one of the sort methods.
 * Each sort method flips the tapped column's arrow tag, stores the new sort code, orders the
 * routes array and calls showRouteList. That builds a fresh RouteAdapter over the same array and
 * attaches a RouteClickListener carrying the sort code. The routes array is shared state read by
 * the adapter, the sort methods and formatRouteLabel, and loadRoutes replaces it from the
 * database.
 */
package com.torlenex.android.pedometer;

import app.export.DatabaseHolder;
import app.export.UnitFormat;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeleteRoute extends AppCompatActivity {
	/**
	 * Display name of the row tapped last; RouteClickListener sets it and DeleteConfirmListener
	 * matches AllTables rows by it.
	 */
	String selectedRouteName;
	/**
	 * Set to this activity in onCreate; RouteClickListener and DeleteConfirmListener use it as the
	 * context for dialogs and the service Intent.
	 */
	Context context;
	/**
	 * Re-fetched from DatabaseHolder before each use in this file and in the listeners.
	 */
	SQLiteDatabase database;
	private DateFormat dateFormat;
	/**
	 * Starts as an empty array, not null, so the first sort call takes the reload branch; the
	 * adapter is built over this array, so sorting must happen in place or a new adapter be built.
	 */
	private RouteEntry[] routes = new RouteEntry[0];
	private boolean adapterReady = false;
	/**
	 * Unit key read from the default preferences (unit_pref) in onCreate and passed to UnitFormat
	 * for row distances.
	 */
	private String unitSetting = "metric";
	/**
	 * The named TrailTimeKeeper store, a different file from the default preferences;
	 * DeleteConfirmListener resets startSeconds in it.
	 */
	SharedPreferences preferences;

	/**
	 * Returns true when any running service has the same fully qualified class name as c;
	 * Integer.MAX_VALUE asks for every running service rather than a capped count.
	 */
	final boolean isServiceRunning(Class c) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (c.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a row's second line as the localized date label, ": ", the short date, " | Dist: "
	 * and the distance formatted for unitSetting; the stored Date value is read as epoch
	 * milliseconds and shown in the zone set in onCreate.
	 */
	String formatRouteLabel(RouteEntry entry) {
		long date = entry.date;
		int distance = entry.distance;
		Date routeDate = new Date(date);
		String dateLabel = this.getString(R.string.label_date)
				+ ": " + dateFormat.format(routeDate) + " | ";
		String distanceLabel = "Dist: "
				+ UnitFormat.formatDistance(distance, unitSetting);
		return dateLabel + distanceLabel;
	}

	/**
	 * Replaces routes with every AllTables row ordered by name ignoring case, ascending unless
	 * reverse is true. The array is sized from the row count before the cursor walk, so each slot
	 * is filled; with no rows it becomes an empty array and moveToFirst returns false.
	 */
	public void loadRoutes(boolean reverse) {
		Cursor c;
		database = DatabaseHolder.getDatabase(getApplicationContext());
		if (reverse) {
			c = database.rawQuery("SELECT Name, TableName, Date, Distance, Time FROM AllTables ORDER BY Name COLLATE NOCASE DESC", null);
		} else {
			c = database.rawQuery("SELECT Name, TableName, Date, Distance, Time FROM AllTables ORDER BY Name COLLATE NOCASE", null);
		}
		int routeCount = c.getCount();
		this.routes = new RouteEntry[routeCount];
		if (c.moveToFirst()) {
			for (int i = 0; i < (routeCount); i++) {
				String name = c.getString(c.getColumnIndexOrThrow("Name"));
				String tableName = c.getString(c.getColumnIndexOrThrow("TableName"));
				long date = c.getLong(c.getColumnIndexOrThrow("Date"));
				int time = c.getInt(c.getColumnIndexOrThrow("Time"));
				int distance = c.getInt(c.getColumnIndexOrThrow("Distance"));
				// RouteEntry takes distance before time, unlike the order the columns are read
				// above.
				RouteEntry route = new RouteEntry(name, tableName, date, distance, time);
				this.routes[i] = route;
				c.moveToNext();
			}
		}
		c.close();
	}

	/**
	 * Only the name codes 0 and 5 reload from the database; for the date and distance codes the
	 * array the caller already sorted is shown as is. A new adapter is built on each call because
	 * it holds the array it was given, and the new RouteClickListener keeps sortType so the same
	 * order can be restored after a delete.
	 */
	public void showRouteList(int sortType) {
		if (sortType == 0 || sortType == 5) {
			// name sorting is done by the database query
			if (sortType == 0) {
				loadRoutes(false);
			} else {
				loadRoutes(true);
			}
		}
		ListView routeListView = (ListView) findViewById(R.id.routeview);
		RouteAdapter adapter = new RouteAdapter(this);
		routeListView.setAdapter(adapter);
		this.adapterReady = true;
		routeListView.setTextFilterEnabled(true);
		// The divider bitmap is rescaled to 10 px wide and 7.5 dp tall, converted to pixels by
		// UnitFormat, so the gap between rows follows screen density.
		Bitmap divider = ((BitmapDrawable) getResources().getDrawable(R.drawable.list_divider)).getBitmap();
		int stretchAmount = UnitFormat.dpToPx(7.5f, this);
		Bitmap stretchedDivider = Bitmap.createScaledBitmap(divider, 10, stretchAmount, false);
		BitmapDrawable dividerDrawable = new BitmapDrawable(getResources(), stretchedDivider);
		routeListView.setDivider(dividerDrawable);
		routeListView.setOnItemClickListener(new RouteClickListener(this, sortType));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The full-screen flag hides the status bar while this activity is shown.
		this
				.getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		LayoutInflater inflater = this.getLayoutInflater();
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.delete_routes_main, null);
		layout.setBackgroundColor(0xff4a4a4a);
		this.setContentView(layout);
		// From API 35 on, the root is padded by the system bar and cutout insets, and the insets
		// are consumed so content stays clear of the bars and child views do not pad again.
		if (Build.VERSION.SDK_INT >= 35) {
			View root = findViewById(R.id.delete_ll);
			ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
					Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
					v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
					return WindowInsetsCompat.CONSUMED;
				}
			});
		}
		context = this;
		Toolbar myToolbar = (Toolbar) findViewById(R.id.deleteroutetoolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Short date style in the default locale and time zone, used by formatRouteLabel.
		dateFormat = DateFormat.getDateInstance(DateFormat.SHORT,
				Locale.getDefault());
		TimeZone zone = TimeZone.getDefault();
		dateFormat.setTimeZone(zone);
		// The default preferences hold unit_pref and listSortType; the store opened below is a
		// separate file.
		SharedPreferences unitPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		unitSetting = unitPrefs.getString("unit_pref", "metric");

		Context deleteActContext = getApplicationContext();
		preferences = deleteActContext.getSharedPreferences("TrailTimeKeeper", Context.MODE_PRIVATE);
		database = DatabaseHolder.getDatabase(deleteActContext);
		// Both tables are created when absent, so the queries here and in DeleteConfirmListener
		// work on a new or just deleted database.
		database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
		database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);");
		// Result code 2 is set at once, so the caller receives it however this activity finishes.
		setResult(2);
		// Default 3 is date descending, with the largest Date value first.
		int sortType = unitPrefs.getInt("listSortType", 3);

		// Each case tags arrow and label with the opposite of the wanted direction, because the
		// sort methods flip the tag they read. For example case 3 sets arrow_up, sortByDate takes
		// its descending branch, stores 3 again and leaves arrow_down. Codes: 0 and 5 are name
		// ascending and descending, 1 and 3 date, 2 and 4 distance.
		switch (sortType) {
		case 0:
			View aa = findViewById(R.id.names_arrow);
			View an = findViewById(R.id.names_label);
			aa.setTag("arrow_down");
			an.setTag("arrow_down");
			sortByName(aa);
			break;
		case 1:
			View da = findViewById(R.id.date_arrow);
			View dn = findViewById(R.id.date_label);
			da.setTag("arrow_down");
			dn.setTag("arrow_down");
			sortByDate(da);
			break;
		case 2:
			View dsa = findViewById(R.id.dist_arrow);
			View dsn = findViewById(R.id.dist_label);
			dsa.setTag("arrow_down");
			dsn.setTag("arrow_down");
			sortByDistance(dsa);
			break;
		case 3:
			View dta = findViewById(R.id.date_arrow);
			View dtn = findViewById(R.id.date_label);
			dta.setTag("arrow_up");
			dtn.setTag("arrow_up");
			sortByDate(dta);
			break;
		case 4:
			View dsta = findViewById(R.id.dist_arrow);
			View dstn = findViewById(R.id.dist_label);
			dsta.setTag("arrow_up");
			dstn.setTag("arrow_up");
			sortByDistance(dsta);
			break;
		case 5:
			View naa = findViewById(R.id.names_arrow);
			View nan = findViewById(R.id.names_label);
			naa.setTag("arrow_up");
			nan.setTag("arrow_up");
			sortByName(naa);
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Context context = getApplicationContext();
		Dialog dialog = new Dialog(context);
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.delete_route, menu);
		return true;
	}

	// This method handles the actions to take when options menu items are
	// clicked by the user.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the delete_all_routes item is handled here; other items go straight to the
		// superclass.
		final Class recordClass = com.torlenex.android.pedometer.RouteRecordingService.class;
		final Class exportClass = com.torlenex.android.pedometer.FileExportService.class;
		final Class importClass = com.torlenex.android.pedometer.FileImportService.class;
		final Class speedClass = com.torlenex.android.pedometer.SpeedDataUpdatingService.class;

		if (item.getItemId() == R.id.delete_all_routes) {
			// Services are checked in order: recording, then speed data, then export or import.
			// Only the first match shows its notice, and the event is reported as handled without
			// offering the delete.
			if (this.isServiceRunning(recordClass)) {
				final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.setMessage(R.string.please_stop);
				dialog.setIcon(R.drawable.info);
				dialog.show();
				return true;
			} else if (this.isServiceRunning(speedClass)) {
				final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.setMessage(R.string.please_stop2);
				dialog.setIcon(R.drawable.info);
				dialog.show();
				return true;
			} else {
				if (this.isServiceRunning(exportClass) || this.isServiceRunning(importClass)) {
					final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.setMessage(R.string.cannot_delete_file);
					dialog.setIcon(R.drawable.info);
					dialog.show();
					return true;
				} else {
					// Not cancelable, so only OK or Cancel can close it, and both finish the
					// activity.
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setMessage("Click OK to delete all routes.  Deleted routes cannot be recovered.");
					dialog.setCancelable(false);
					dialog.setPositiveButton(getApplicationContext().getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the whole routeDb file. The holder's connection is closed
							// first, then the file is deleted and a handle is fetched again from
							// DatabaseHolder before the activity finishes.
							database = DatabaseHolder.getDatabase(getApplicationContext());
							DatabaseHolder.close();
							getApplicationContext().deleteDatabase("routeDb");
							database = DatabaseHolder.getDatabase(getApplicationContext());
							finish();
						}
					});

					dialog.setNegativeButton(getApplicationContext().getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});

					AlertDialog helpDialog = dialog.create();
					helpDialog.show();
				}

			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Makes sure AllTables exists each time the activity returns to the foreground, before any
		// reload queries it.
		database = DatabaseHolder.getDatabase(getApplicationContext());
		database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
	}

	/**
	 * Toggles date order from the tapped view's tag. arrow_down sorts smallest Date first and
	 * stores 1; otherwise it sorts largest first and stores 3. Then it flips both date tags and
	 * shows the list. The date header turns red and the other two turn blue.
	 */
	public void sortByDate(View view) {
		// An empty array is first reloaded in name order, so there is something to sort; with no
		// routes it stays empty.
		if (this.routes == null || this.routes.length == 0) {
			loadRoutes(false);
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String origTag = (String) view.getTag();
		int SDK_INT = Build.VERSION.SDK_INT;

		// A 10 ms tick confirms the header tap; API 31 and later reach the vibrator through
		// VibratorManager.
		Vibrator v = null;
		if (SDK_INT >= 31) {
			VibratorManager vibratorManager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
			v = vibratorManager.getDefaultVibrator();
		} else {
			v =  (Vibrator) getSystemService(VIBRATOR_SERVICE);
		}
		if (v != null && v.hasVibrator()) {
			// Before API 26 only the millisecond overload exists. Later the 10 ms tick has
			// the default amplitude.
			if (SDK_INT < 26) {
				v.vibrate(10);
			} else {
				v.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE));
			}
		}
		// Arrays.asList is backed by routes, so Collections.sort reorders routes itself; toArray
		// then copies into that same, right-sized array.
		List<RouteEntry> routeList = Arrays.asList(this.routes);

		ImageView arrow = (ImageView) this.findViewById(R.id.date_arrow);
		TextView label = (TextView) findViewById(R.id.date_label);

		label.setTextColor(getResources().getColor(R.color.red));

		ImageView nameArrow = (ImageView) this.findViewById(R.id.names_arrow);
		ImageView distArrow = (ImageView) this.findViewById(R.id.dist_arrow);
		TextView nameLabel = (TextView) findViewById(R.id.names_label);
		TextView distLabel = (TextView) findViewById(R.id.dist_label);
		nameLabel.setTextColor(getResources().getColor(R.color.blue));
		distLabel.setTextColor(getResources().getColor(R.color.blue));
		String nameTag = (String) nameArrow.getTag();
		String distTag = (String) distArrow.getTag();

		// Grey arrows on the inactive columns keep showing each column's last direction, taken
		// from its tag.
		if (nameTag.equals("arrow_up")) {
			nameArrow.setImageResource(R.drawable.arrow_drop_up);
		} else {
			nameArrow.setImageResource(R.drawable.arrow_drop_down);
		}
		if (distTag.equals("arrow_up")) {
			distArrow.setImageResource(R.drawable.arrow_drop_up);
		} else {
			distArrow.setImageResource(R.drawable.arrow_drop_down);
		}

		// Collections.sort is stable, so routes with equal dates keep their current relative
		// order.
		if (origTag.equals("arrow_down")) {
			preferences.edit().putInt("listSortType", 1).commit();
			Collections.sort(routeList, new DateAscComparator());
			arrow.setImageResource(R.drawable.arrow_drop_up_red);
			arrow.setTag("arrow_up");
			label.setTag("arrow_up");
			this.routes = routeList.toArray(this.routes);
			showRouteList(1);
		} else { // this else is for arrow_up tag
			preferences.edit().putInt("listSortType", 3).commit();
			Collections.sort(routeList, new DateDescComparator());
			arrow.setImageResource(R.drawable.arrow_drop_down_red);
			arrow.setTag("arrow_down");
			label.setTag("arrow_down");
			this.routes = routeList.toArray(this.routes);
			showRouteList(3);
		}
	}

	/**
	 * Same toggle as sortByDate for the distance column: arrow_down sorts shortest first and
	 * stores 2; otherwise it sorts longest first and stores 4.
	 */
	public void sortByDistance(View view) {
		if (this.routes == null || this.routes.length == 0) {
			loadRoutes(false);
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String origTag = (String) view.getTag();
		int SDK_INT = Build.VERSION.SDK_INT;

		Vibrator v = null;
		if (SDK_INT >= 31) {
			VibratorManager vibratorManager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
			v = vibratorManager.getDefaultVibrator();
		}
		else {
			v =  (Vibrator) getSystemService(VIBRATOR_SERVICE);
		}
		if (v != null && v.hasVibrator()) {
			if (SDK_INT < 26) {
				v.vibrate(10);
			} else {
				v.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE));
			}
		}
		List<RouteEntry> routeList = Arrays.asList(this.routes);

		ImageView arrow = (ImageView) this.findViewById(R.id.dist_arrow);
		TextView label = (TextView) findViewById(R.id.dist_label);

		label.setTextColor(getResources().getColor(R.color.red));

		ImageView nameArrow = (ImageView) this.findViewById(R.id.names_arrow);
		ImageView dateArrow = (ImageView) this.findViewById(R.id.date_arrow);

		TextView nameLabel = (TextView) findViewById(R.id.names_label);
		TextView dateLabel = (TextView) findViewById(R.id.date_label);

		nameLabel.setTextColor(getResources().getColor(R.color.blue));
		dateLabel.setTextColor(getResources().getColor(R.color.blue));

		String nameTag = (String) nameArrow.getTag();
		String dateTag = (String) dateArrow.getTag();
		if (nameTag.equals("arrow_up")) {
			nameArrow.setImageResource(R.drawable.arrow_drop_up);
		} else {
			nameArrow.setImageResource(R.drawable.arrow_drop_down);
		}
		if (dateTag.equals("arrow_up")) {
			dateArrow.setImageResource(R.drawable.arrow_drop_up);
		} else {
			dateArrow.setImageResource(R.drawable.arrow_drop_down);
		}

		if (origTag.equals("arrow_down")) {
			preferences.edit().putInt("listSortType", 2).commit();
			Collections.sort(routeList, new DistanceAscComparator());
			arrow.setImageResource(R.drawable.arrow_drop_up_red);
			arrow.setTag("arrow_up");
			label.setTag("arrow_up");
			this.routes = routeList.toArray(this.routes);
			showRouteList(2);
		} else { // this else is for tag arrow_up
			preferences.edit().putInt("listSortType", 4).commit();
			Collections.sort(routeList, new DistanceDescComparator());
			arrow.setImageResource(R.drawable.arrow_drop_down_red);
			arrow.setTag("arrow_down");
			label.setTag("arrow_down");
			this.routes = routeList.toArray(this.routes);
			showRouteList(4);
		}

	}

	/**
	 * Same toggle for the name column, but nothing is sorted here. showRouteList(0) or
	 * showRouteList(5) reloads the rows in ascending or descending case-insensitive name order,
	 * after 0 or 5 is stored.
	 */
	public void sortByName(View view) {
		if (this.routes == null || this.routes.length == 0) {
			loadRoutes(false);
		}
		int SDK_INT = Build.VERSION.SDK_INT;

		Vibrator v = null;
		if (SDK_INT >= 31) {
			VibratorManager vibratorManager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
			v = vibratorManager.getDefaultVibrator();
		}
		else {
			v =  (Vibrator) getSystemService(VIBRATOR_SERVICE);
		}
		if (v != null && v.hasVibrator()) {
			if (SDK_INT < 26) {
				v.vibrate(10);
			} else {
				v.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE));
			}
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String origTag = (String) view.getTag();
		ImageView arrow = (ImageView) this.findViewById(R.id.names_arrow);
		TextView label = (TextView) findViewById(R.id.names_label);

		label.setTextColor(getResources().getColor(R.color.red));

		ImageView dateArrow = (ImageView) this.findViewById(R.id.date_arrow);
		ImageView distArrow = (ImageView) this.findViewById(R.id.dist_arrow);

		TextView dateLabel = (TextView) findViewById(R.id.date_label);
		TextView distLabel = (TextView) findViewById(R.id.dist_label);

		dateLabel.setTextColor(getResources().getColor(R.color.blue));
		distLabel.setTextColor(getResources().getColor(R.color.blue));

		String dateTag = (String) dateArrow.getTag();
		String distTag = (String) distArrow.getTag();
		if (dateTag.equals("arrow_up")) {
			dateArrow.setImageResource(R.drawable.arrow_drop_up);
		} else {
			dateArrow.setImageResource(R.drawable.arrow_drop_down);
		}
		if (distTag.equals("arrow_up")) {
			distArrow.setImageResource(R.drawable.arrow_drop_up);
		} else {
			distArrow.setImageResource(R.drawable.arrow_drop_down);
		}

		if (origTag.equals("arrow_down")) {
			preferences.edit().putInt("listSortType", 0).commit();
			arrow.setImageResource(R.drawable.arrow_drop_up_red);
			arrow.setTag("arrow_up");
			label.setTag("arrow_up");
			showRouteList(0);
		} else {
			preferences.edit().putInt("listSortType", 5).commit();
			arrow.setImageResource(R.drawable.arrow_drop_down_red);
			arrow.setTag("arrow_down");
			label.setTag("arrow_down");
			showRouteList(5);
		}
	}

	/**
	 * One AllTables row as loaded; the list shows only name, date and distance, while tableName
	 * and time are carried along.
	 */
	private static class RouteEntry {
		String name;
		String tableName;
		long date;
		int time;
		int distance;

		public RouteEntry(String name, String tableName, long date, int distance, int time) {
			this.tableName = tableName;
			this.name = name;
			this.date = date;
			this.distance = distance;
			this.time = time;
		}
	}

	/**
	 * Inflates routeview_rows for each route and reuses recycled rows through a ViewHolder kept in
	 * the row's tag. The array passed to super sets the item count, and getView reads the same
	 * position from activity.routes, so both must be the same array.
	 */
	private static class RouteAdapter extends ArrayAdapter {
		private LayoutInflater inflater;
		private DeleteRoute activity;

		RouteAdapter(DeleteRoute activity) {
			super(activity, R.layout.routeview_rows, R.id.rowtextview, activity.routes);
			inflater = activity.getLayoutInflater();
			this.activity = activity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;
			if (row == null) {
				row = inflater.inflate(R.layout.routeview_rows, null);
				ImageView iconView = (ImageView) row.findViewById(R.id.row_image);
				TextView nameView = (TextView) row.findViewById(R.id.rowtextview);
				TextView detailsView = (TextView) row.findViewById(R.id.row_text1);
				holder = new ViewHolder(nameView, detailsView, iconView);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			holder.iconView.setImageResource(R.drawable.pedometericon);
			if (this.activity.routes != null && this.activity.routes.length > 0) {
				holder.nameView.setText(this.activity.routes[position].name);
				holder.detailsView.setText(activity.formatRouteLabel(activity.routes[position]));
			}
			return row;
		}
	}

	/**
	 * Ascending by Date: compare(500, 300) returns 1, so the entry with 300 sorts ahead. Ties
	 * return 0.
	 */
	private static class DateAscComparator implements Comparator {

		public int compareDateAscending(RouteEntry e1, RouteEntry e2) {
			long date1 = e1.date;
			long date2 = e2.date;

			if (date1 == date2) {
				return 0;
			} else if (date1 - date2 > 0) {
				return 1;
			} else if (date1 - date2 < 0) {
				return -1;
			}
			return 0;
		}

		@Override
		public int compare(Object e1, Object e2) {
			return (compareDateAscending((RouteEntry) e1, (RouteEntry) e2));
		}

	}

	/**
	 * Descending by Date, the mirror image: the larger value sorts ahead, and ties return 0.
	 */
	private static class DateDescComparator implements Comparator {

		public int compareDateDescending(RouteEntry e1, RouteEntry e2) {
			long date1 = e1.date;
			long date2 = e2.date;

			if (date1 == date2) {
				return 0;
			} else if (date1 - date2 > 0) {
				return -1;
			} else if (date1 - date2 < 0) {
				return 1;
			}
			return 0;
		}

		@Override
		public int compare(Object e1, Object e2) {
			return (compareDateDescending((RouteEntry) e1, (RouteEntry) e2));
		}

	}

	/**
	 * Longest first: compare(1200, 800) returns -1, so the 1200 entry sorts ahead. Ties return 0.
	 */
	private static class DistanceDescComparator implements Comparator {

		public int compareDistanceDescending(RouteEntry e1, RouteEntry e2) {
			int dist1 = e1.distance;
			int dist2 = e2.distance;

			if (dist1 == dist2) {
				return 0;
			} else if (dist1 - dist2 > 0) {
				return -1;
			} else if (dist1 - dist2 < 0) {
				return 1;
			}
			return 0;
		}

		@Override
		public int compare(Object e1, Object e2) {
			return compareDistanceDescending((RouteEntry) e1, (RouteEntry) e2);
		}

	}

	/**
	 * Shortest first, the mirror image of DistanceDescComparator.
	 */
	private static class DistanceAscComparator implements Comparator {

		public int compareDistanceAscending(RouteEntry e1, RouteEntry e2) {
			int dist1 = e1.distance;
			int dist2 = e2.distance;

			if (dist1 == dist2) {
				return 0;
			} else if (dist1 - dist2 > 0) {
				return 1;
			} else if (dist1 - dist2 < 0) {
				return -1;
			} else {
				return 0;
			}
		}

		@Override
		public int compare(Object e1, Object e2) {
			return compareDistanceAscending((RouteEntry) e1, (RouteEntry) e2);
		}
	}

	/**
	 * Holds a row's three child views, so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		public TextView nameView;
		public TextView detailsView;
		public ImageView iconView;

		public ViewHolder(TextView nameView, TextView detailsView,
				ImageView iconView) {
			this.nameView = nameView;
			this.iconView = iconView;
			this.detailsView = detailsView;
		}
	}
}
