/*
 * Lists saved routes from the AllTables table and lets the user re-sort them by name, date or
 * distance by tapping column headers. Each header tap toggles that column's direction, saves a
 * sort code under "listSortType" and rebuilds the ListView. Name orders are done by SQL in
 * loadRoutes; date and distance orders sort the routes array in memory. The routes array is shared
 * with RouteAdapter, which reads it by position. Tapping a row hands off to
 * RouteItemClickListener, which writes the selected name and table name back into this activity
 * for the rename dialog.
 */
package com.torlenex.android.pedometer;

import app.export.DatabaseHolder;
import app.export.UnitFormat;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.LayoutInflater;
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

public class EditRoute extends AppCompatActivity {

    /**
     * Reassigned from DatabaseHolder before each use, here and in the listeners that reach into
     * this activity.
     */
    SQLiteDatabase database;
    /**
     * Set by RouteItemClickListener from the tapped row's AllTables entry; RenameClickListener
     * uses it as the table to rename.
     */
    String selectedTableName = "";
    public String sortKey = "name";
    /**
     * Holds this activity once onCreate has run; the listeners build their alert dialogs with it.
     */
    Context context;
    /**
     * Text of the tapped row; RenameClickListener uses it as the old name in its WHERE clauses.
     */
    String selectedRouteName;
    /**
     * Read from the "unit_pref" preference in onCreate and passed to UnitFormat.formatDistance for
     * every row.
     */
    private String unitPref = "metric";
    /**
     * Set to true by RenameClickListener after a rename succeeds.
     */
    boolean routesChanged = false;
    /**
     * Rows in display order. RouteAdapter indexes into it, and it starts empty so the first sort
     * call loads from the database.
     */
    private RouteRecord[] routes = new RouteRecord[0];
    /**
     * Built in onCreate, so formatRoute must not run before onCreate.
     */
    private DateFormat dateFormat;

    // Check whether running service is alive
    final boolean isServiceRunning(Class<?> singleServiceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (singleServiceClass.getName().equals(
                    service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the row's detail line as "<date label>: <short local date> | Dist: <formatted
     * distance>". The date is treated as epoch milliseconds.
     */
    String formatRoute(RouteRecord route) {
        long epochMillis = route.date;
        int distanceMeters = route.distance;

        Date date = new Date(epochMillis);
        String stringDate = getString(R.string.date) + ": " + dateFormat.format(date) + " | ";
        String stringDistance;
        stringDistance = "Dist: " + UnitFormat.formatDistance(distanceMeters, unitPref);
        return stringDate + stringDistance;
    }


    /**
     * Rebuilds routes from AllTables, ordered case-insensitively by name, ascending unless
     * descendingOrder is true. Because the array is replaced, any earlier date or distance sort is
     * discarded.
     */
    public void loadRoutes(boolean descendingOrder) {
        database = DatabaseHolder.getDatabase(getApplicationContext());

        Cursor cursor;

        if (descendingOrder) {
            cursor = database.rawQuery("SELECT Name, TableName, Date, Distance, Time FROM AllTables ORDER BY Name COLLATE NOCASE DESC", null);
        } else {
            cursor = database.rawQuery("SELECT Name, TableName, Date, Distance, Time FROM AllTables ORDER BY Name COLLATE NOCASE", null);
        }

        // The array is sized from the row count, so an empty table gives a zero-length array and
        // moveToFirst below returns false.
        int count = cursor.getCount();
        routes = new RouteRecord[count];

        if (cursor.moveToFirst()) {
            // Reads exactly count rows, advancing the cursor once per row after it is copied into
            // a RouteRecord.
            for (int i = 0; i < count; i++) {
                String routeName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                String tableName = cursor.getString(cursor.getColumnIndexOrThrow("TableName"));
                long date = cursor.getLong(cursor.getColumnIndexOrThrow("Date"));
                int time = cursor.getInt(cursor.getColumnIndexOrThrow("Time"));
                int distance = cursor.getInt(cursor.getColumnIndexOrThrow("Distance"));

                routes[i] = new RouteRecord(routeName, tableName, date, distance, time);
                cursor.moveToNext();
            }
        }
        cursor.close();

    }

    /**
     * Only sort codes 0 (name ascending) and 5 (name descending) reload from the database, because
     * SQL does that ordering. Codes 1 to 4 show routes as the caller has already sorted it in
     * memory.
     */
    public void populateList(int listSortType) {
        if (listSortType == 0 || listSortType == 5) {
            if (listSortType == 0) {
                loadRoutes(false);
            } else {
                loadRoutes(true);
            }

        }
        ListView lv = findViewById(R.id.activeRoutesListView);
        // A new adapter is created each time, so it always wraps the current routes array.
        lv.setAdapter(new RouteAdapter(this));
        lv.setTextFilterEnabled(true);
        lv.setBackgroundColor(Color.TRANSPARENT);
        lv.setCacheColorHint(Color.TRANSPARENT);
        // The cast requires hor_line to be a bitmap drawable.
        Drawable drawable = getResources().getDrawable(R.drawable.hor_line);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Scales the divider to 10 px wide and 6 × 1.25 = 7.5 dp high, converted to pixels for
        // this screen.
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, 10, UnitFormat.dpToPx(6 * 1.25f, EditRoute.this), false);
        lv.setDivider(new BitmapDrawable(getResources(), resized));
        // The listener carries the sort code so a later rename can restore the same order.
        lv.setOnItemClickListener(new RouteItemClickListener(this, listSortType));
    }

    /**
     * Returns true only when a row's Name matches routeName exactly. SQLite's default comparison
     * is case-sensitive, so "Park" and "park" count as different names.
     */
    public boolean routeExists(String routeName) {
        database = DatabaseHolder.getDatabase(getApplicationContext());
        // Creating the table first keeps the query from failing on a fresh database.
        database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, " + "TableName TEXT, " + "Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
        // Check whether the route name exists
        Cursor cursor = database.rawQuery("SELECT Name FROM AllTables " + "WHERE Name = ?", new String[]{String.valueOf(routeName)});
        // That Name exists if cursor has an item, otherwise not
        boolean exists = (cursor.moveToFirst());
        // Close cursor
        cursor.close();

        return exists;
    }


    /**
     * Checks sqlite_master, which lists every table, including AllTables itself. A sanitized name
     * of "AllTables" is therefore reported as existing.
     */
    public boolean tableExists(String tableName) {
        // Look for other tables with this name
        database = DatabaseHolder.getDatabase(getApplicationContext());
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master "
                + "WHERE type = 'table' AND name = ?", new String[]{String.valueOf(tableName)});
        boolean exists = (cursor.moveToFirst());
        cursor.close();

        return exists;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Create and set our view
        RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_edit_route, null);
        rl.setBackgroundColor(0xff4a4a4a);

        setContentView(rl);
        // On API 35 and above, pads the root view by the system-bar and display-cutout insets and
        // consumes them so child views don't apply them again.
        if (Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return WindowInsetsCompat.CONSUMED;
                }
            });
        }
        // Controls and resources
        context = this;
        // Short date style in the device locale and time zone, used by formatRoute for each row.
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        TimeZone tz = TimeZone.getDefault();
        dateFormat.setTimeZone(tz);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        unitPref = prefs.getString("unit_pref", "metric");
        // Database access
        database = DatabaseHolder.getDatabase(getApplicationContext());
        // Makes sure AllTables exists before any sort method calls loadRoutes on first launch.
        database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, "
                + "TableName TEXT, "
                + "Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");

        // Result code returned to the calling activity
        setResult(2);

        // Restores the saved sort code (default 3, date descending). A code outside 0 to 5 leaves
        // the list unpopulated.
        int sortOrder = prefs.getInt("listSortType", 3);
        // Each case sets the header tag opposite to the wanted order, because the sort methods
        // toggle. Example: for code 3 the tag is set to "arrow_up", sortByDate takes its else
        // branch, sorts descending and saves 3 again.
        switch (sortOrder) {
            case 3:
                View dateArrow = findViewById(R.id.date_arrow);
                View dateText = findViewById(R.id.date_text);
                dateArrow.setTag("arrow_up");
                dateText.setTag("arrow_up");
                sortByDate(dateArrow);
                break;
            case 1:
                View dateArrow1 = findViewById(R.id.date_arrow);
                View dateText1 = findViewById(R.id.date_text);
                dateArrow1.setTag("arrow_down");
                dateText1.setTag("arrow_down");
                sortByDate(dateArrow1);
                break;
            case 2:
                View distanceArrow = findViewById(R.id.distance_arrow);
                View distanceText = findViewById(R.id.distance_text);
                distanceArrow.setTag("arrow_down");
                distanceText.setTag("arrow_down");
                sortByDistance(distanceArrow);
                break;
            case 4:
                View distanceArrow1 = findViewById(R.id.distance_arrow);
                View distanceText1 = findViewById(R.id.distance_text);
                distanceArrow1.setTag("arrow_up");
                distanceText1.setTag("arrow_up");
                sortByDistance(distanceArrow1);
                break;
            case 0:
                View nameArrow = findViewById(R.id.name_arrow);
                View nameText = findViewById(R.id.name_text);
                nameArrow.setTag("arrow_down");
                nameText.setTag("arrow_down");
                sortByName(nameArrow);
                break;

            case 5:
                View nameArrow1 = findViewById(R.id.name_arrow);
                View nameText1 = findViewById(R.id.name_text);
                nameArrow1.setTag("arrow_up");
                nameText1.setTag("arrow_up");
                sortByName(nameArrow1);
                break;

        }


    }// end onCreate

    /**
     * For any id, returns a plain Dialog built on the application context.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Context mContext = getApplicationContext();

        dialog = new Dialog(mContext);

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-creates AllTables if absent each time the activity returns to the foreground.
        database = DatabaseHolder.getDatabase(getApplicationContext());
        database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, "
                + "TableName TEXT, "
                + "Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
    }

    /**
     * Toggles date order based on the tag of the view passed in. "arrow_down" sorts ascending and
     * saves code 1; anything else sorts descending and saves 3. The view can be any view carrying
     * the tag, such as the detached one RenameClickListener builds.
     */
    public void sortByDate(View view) {
        // Loads the name-ordered rows first if the array is still empty, so there is something to
        // sort.
        if (routes == null || routes.length == 0) {
            loadRoutes(false);
        }
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        String currentOrder = (String) view.getTag();
        // haptic feedback
        int sdkVersion = Build.VERSION.SDK_INT;
        // A short 10 ms vibration acknowledges the tap, using the vibrator API that suits the
        // running SDK level.
        Vibrator v;
        if (sdkVersion >= Build.VERSION_CODES.S) {
            // Android 12 (31) and above
            VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            v = vibratorManager.getDefaultVibrator();
        } else {
            // Legacy devices (Android < 12)
            v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }

        if (v != null && v.hasVibrator()) {
            if (sdkVersion < Build.VERSION_CODES.O) {
                // Deprecated in API 26, but still needed for Android < 8.0
                v.vibrate(10);
            } else {
                // Android 8.0 (API 26) and above
                v.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }

        // The list is backed by routes, so sorting it reorders the routes array itself.
        List<RouteRecord> list = Arrays.asList(routes);

        ImageView triangle = (ImageView) findViewById(R.id.date_arrow);
        TextView title = (TextView) findViewById(R.id.date_text);
        // The active header text is drawn in the paper color and the other two in peach.
        title.setTextColor(getResources().getColor(R.color.paper));

        ImageView nameArrow = (ImageView) findViewById(R.id.name_arrow);
        ImageView distanceArrow = (ImageView) findViewById(R.id.distance_arrow);
        TextView nameText = (TextView) findViewById(R.id.name_text);
        TextView distanceText = (TextView) findViewById(R.id.distance_text);

        nameText.setTextColor(getResources().getColor(R.color.peach));
        distanceText.setTextColor(getResources().getColor(R.color.peach));


        // Dims the inactive arrows according to their own tags, which must already be non-null
        // Strings because equals is called on them.
        String nameCurrentOrder = (String) nameArrow.getTag();
        if (nameCurrentOrder.equals("arrow_up")) {
            nameArrow.setImageResource(R.drawable.up_triangle_darkened);
        } else {
            nameArrow.setImageResource(R.drawable.down_triangle_bright);
        }

        String distanceCurrentOrder = (String) distanceArrow.getTag();
        if (distanceCurrentOrder.equals("arrow_up")) {
            distanceArrow.setImageResource(R.drawable.up_triangle_darkened);
        } else {
            distanceArrow.setImageResource(R.drawable.down_triangle_bright);
        }


        // Flips the tags on both the arrow and its text so that the next tap goes the other way.
        if (currentOrder.equals("arrow_down")) {
            mPrefs.edit().putInt("listSortType", 1).commit();
            Collections.sort(list, new DateAscComparator());
            triangle.setImageResource(R.drawable.up_triangle);
            triangle.setTag("arrow_up");
            title.setTag("arrow_up");
            // toArray fills the same array, since it is exactly the list's size, so routes stays
            // the array the list wraps.
            routes = list.toArray(this.routes);

            // Code 1 does not reload, so the list shows the freshly sorted array.
            populateList(1);


        } else {

            // Descending date order, newest first, saved as code 3.
            mPrefs.edit().putInt("listSortType", 3).commit();
            Collections.sort(list, new DateDescComparator());
            triangle.setImageResource(R.drawable.down_triangle);
            triangle.setTag("arrow_down");
            title.setTag("arrow_down");
            routes = list.toArray(this.routes);
            populateList(3);
        }
    }

    /**
     * Same toggle as sortByDate but on distance: "arrow_down" gives ascending with code 2,
     * otherwise descending with code 4.
     */
    public void sortByDistance(View view) {
        if (routes == null || routes.length == 0) {
            loadRoutes(false);
        }
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String currentOrder = (String) view.getTag();

        // haptic feedback
        int sdkVersion = Build.VERSION.SDK_INT;
        Vibrator v;
        if (sdkVersion >= Build.VERSION_CODES.S) {
            // Android 12 (31) and above
            VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            v = vibratorManager.getDefaultVibrator();
        } else {
            // Legacy devices (Android < 12)
            v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }

        if (v != null && v.hasVibrator()) {
            if (sdkVersion < Build.VERSION_CODES.O) {
                // Deprecated in API 26, but still needed for Android < 8.0
                v.vibrate(10);
            } else {
                // Android 8.0 (API 26) and above
                v.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }


        // Sorting this list reorders routes in place.
        List<RouteRecord> list = Arrays.asList(routes);

        ImageView triangle = (ImageView) findViewById(R.id.distance_arrow);
        TextView title = (TextView) findViewById(R.id.distance_text);
        title.setTextColor(getResources().getColor(R.color.paper));

        ImageView nameArrow = (ImageView) findViewById(R.id.name_arrow);
        ImageView dateArrow = (ImageView) findViewById(R.id.date_arrow);
        TextView nameText = (TextView) findViewById(R.id.name_text);
        TextView dateText = (TextView) findViewById(R.id.date_text);

        nameText.setTextColor(getResources().getColor(R.color.peach));
        dateText.setTextColor(getResources().getColor(R.color.peach));


        String nameCurrentOrder = (String) nameArrow.getTag();
        if (nameCurrentOrder.equals("arrow_up")) {
            nameArrow.setImageResource(R.drawable.up_triangle_darkened);
        } else {
            nameArrow.setImageResource(R.drawable.down_triangle_bright);
        }

        String dateCurrentOrder = (String) dateArrow.getTag();
        if (dateCurrentOrder.equals("arrow_up")) {
            dateArrow.setImageResource(R.drawable.up_triangle_darkened);
        } else {
            dateArrow.setImageResource(R.drawable.down_triangle_bright);
        }

        // Ascending branch: shortest distance first, saved as code 2.
        if (currentOrder.equals("arrow_down")) {
            mPrefs.edit().putInt("listSortType", 2).commit();
            Collections.sort(list, new DistanceAscComparator());
            triangle.setImageResource(R.drawable.up_triangle);
            triangle.setTag("arrow_up");
            title.setTag("arrow_up");
            routes = list.toArray(this.routes);
            populateList(2);


        } else {
            // Descending branch: longest distance first, saved as code 4.
            mPrefs.edit().putInt("listSortType", 4).commit();
            Collections.sort(list, new DistanceDescComparator());
            triangle.setImageResource(R.drawable.down_triangle);
            triangle.setTag("arrow_down");
            title.setTag("arrow_down");
            routes = list.toArray(this.routes);

            populateList(4);
        }


    }


    /**
     * Unlike the other two sorts, this does no in-memory sorting. populateList(0) or
     * populateList(5) reloads routes in SQL name order, ascending or descending.
     */
    public void sortByName(View view) {

        // The load here is replaced by populateList's reload below; it only keeps routes non-empty
        // for the preceding checks.
        if (routes == null || routes.length == 0) {
            loadRoutes(false);
        }
        // haptic feedback
        int sdkVersion = Build.VERSION.SDK_INT;
        Vibrator v;
        if (sdkVersion >= Build.VERSION_CODES.S) {
            // Android 12 (31) and above
            VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            v = vibratorManager.getDefaultVibrator();
        } else {
            // Legacy devices (Android < 12)
            v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }

        if (v != null && v.hasVibrator()) {
            if (sdkVersion < Build.VERSION_CODES.O) {
                // Deprecated in API 26, but still needed for Android < 8.0
                v.vibrate(10);
            } else {
                // Android 8.0 (API 26) and above
                v.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        String currentOrder = (String) view.getTag();

        ImageView triangle = (ImageView) findViewById(R.id.name_arrow);
        TextView title = (TextView) findViewById(R.id.name_text);
        title.setTextColor(getResources().getColor(R.color.paper));
        ImageView dateArrow = (ImageView) findViewById(R.id.date_arrow);
        ImageView distanceArrow = (ImageView) findViewById(R.id.distance_arrow);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        TextView distanceText = (TextView) findViewById(R.id.distance_text);


        dateText.setTextColor(getResources().getColor(R.color.peach));
        distanceText.setTextColor(getResources().getColor(R.color.peach));

        String dateCurrentOrder = (String) dateArrow.getTag();
        if (dateCurrentOrder.equals("arrow_up")) {
            dateArrow.setImageResource(R.drawable.up_triangle_darkened);
        } else {
            dateArrow.setImageResource(R.drawable.down_triangle_bright);
        }

        String distanceCurrentOrder = (String) distanceArrow.getTag();
        if (distanceCurrentOrder.equals("arrow_up")) {
            distanceArrow.setImageResource(R.drawable.up_triangle_darkened);
        } else {
            distanceArrow.setImageResource(R.drawable.down_triangle_bright);
        }


        // "arrow_down" means the next order is ascending (code 0); otherwise descending (code 5).
        if (currentOrder.equals("arrow_down")) {
            mPrefs.edit().putInt("listSortType", 0).commit();
            triangle.setImageResource(R.drawable.up_triangle);
            triangle.setTag("arrow_up");
            title.setTag("arrow_up");

            populateList(0);

        } else {
            mPrefs.edit().putInt("listSortType", 5).commit();
            triangle.setImageResource(R.drawable.down_triangle);
            triangle.setTag("arrow_down");
            title.setTag("arrow_down");
            populateList(5);
        }


    }

    /**
     * Raw ArrayAdapter whose item count comes from the array given at construction. getView reads
     * activity.routes by position, so both must be the same array, which holds because
     * populateList builds a fresh adapter after every change.
     */
    private static class RouteAdapter extends ArrayAdapter {
        private LayoutInflater inflater;
        private EditRoute activity;

        RouteAdapter(EditRoute activity) {
            super(activity, R.layout.list_item_route, R.id.routeName, activity.routes);
            inflater = activity.getLayoutInflater();
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RouteViewHolder holder;
            // Inflates a row once and caches its two TextViews in a holder on the view, so
            // recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_route, null);
                TextView nameView = (TextView) convertView.findViewById(R.id.routeName);
                TextView detailView = (TextView) convertView.findViewById(R.id.routeDetails);
                holder = new RouteViewHolder(nameView, detailView);
                convertView.setTag(holder);
            } else {
                holder = (RouteViewHolder) convertView.getTag();
            }


            // With an empty array, a row is returned without its texts being set.
            if (activity.routes != null && activity.routes.length > 0) {
                holder.nameView.setText(activity.routes[position].name);
                holder.detailView.setText(activity.formatRoute(activity.routes[position]));
            }

            return convertView;
        }
    }

    /**
     * Caches the name and detail TextViews of one list row.
     */
    private static class RouteViewHolder {
        public TextView nameView;
        public TextView detailView;

        public RouteViewHolder(TextView nameView, TextView detailView) {
            this.nameView = nameView;
            this.detailView = detailView;
        }
    }

    /**
     * One AllTables row: date is epoch milliseconds, and distance is the value passed to
     * UnitFormat.formatDistance.
     */
    private static class RouteRecord {
        String name;
        String tableName;
        long date;
        int distance;
        int time;

        public RouteRecord(String name, String tableName, long date,
                           int distance, int time) {
            this.tableName = tableName;
            this.name = name;
            this.date = date;
            this.distance = distance;
            this.time = time;
        }
    }

    /**
     * Raw Comparator that casts both arguments to RouteRecord and returns -1, 0 or 1 from the sign
     * of the date difference. Example: dates 100 and 250 give -1, so the earlier route comes
     * first.
     */
    private static class DateAscComparator implements Comparator {
        public int compareByDateAsc(RouteRecord o1, RouteRecord o2) {
            long date1 = o1.date;
            long date2 = o2.date;
            long result = date1 - date2;
            if (date1 == date2) {
                return 0;
            } else if (result > 0) {
                return 1;
            } else if (result < 0) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByDateAsc((RouteRecord) o1, (RouteRecord) o2);
        }
    }

    /**
     * Mirror of DateAscComparator with the signs swapped. Dates 100 and 250 give 1, so the later
     * route comes first.
     */
    private static class DateDescComparator implements Comparator {
        public int compareByDateDesc(RouteRecord o1, RouteRecord o2) {
            long date1 = o1.date;
            long date2 = o2.date;
            long result = date1 - date2;
            if (date1 == date2) {
                return 0;
            } else if (result > 0) {
                return -1;
            } else if (result < 0) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByDateDesc((RouteRecord) o1, (RouteRecord) o2);
        }
    }

    /**
     * Ascending by distance. Distances 300 and 1200 give -1, so the shorter route comes first.
     */
    private static class DistanceAscComparator implements Comparator {
        public int compareByDistanceAsc(RouteRecord o1, RouteRecord o2) {
            int distance1 = o1.distance;
            int distance2 = o2.distance;
            int result = distance1 - distance2;
            if (distance1 == distance2) {
                return 0;
            } else if (result > 0) {
                return 1;
            } else if (result < 0) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByDistanceAsc((RouteRecord) o1, (RouteRecord) o2);
        }
    }

    /**
     * Descending by distance. Distances 300 and 1200 give 1, so the longer route comes first.
     */
    private static class DistanceDescComparator implements Comparator {
        public int compareByDistanceDesc(RouteRecord o1, RouteRecord o2) {
            int distance1 = o1.distance;
            int distance2 = o2.distance;
            int result = distance1 - distance2;
            if (distance1 == distance2) {
                return 0;
            } else if (result > 0) {
                return -1;
            } else if (result < 0) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByDistanceDesc((RouteRecord) o1, (RouteRecord) o2);
        }
    }


}
