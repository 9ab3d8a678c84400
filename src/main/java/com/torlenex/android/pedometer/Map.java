/*
 * Shows one recorded trail on a Google map, with an altitude chart and a live position marker.
 * onCreate reads the trail's SQLite table into route segments, per-segment durations and per-point
 * times, then draws the altitude chart and asks for the map. When the map is ready,
 * MapReadyCallback draws each segment with start and end markers and starts MarkerPlacer on a
 * background thread; that thread posts a distance marker at each kilometre or mile through
 * MarkerHandler to the main thread. While the screen is resumed, TripUpdateReceiver extends the
 * last segment from local broadcasts and LocationTracker moves a PulseView overlay to the latest
 * GPS fix. The static helpers hold the activity weakly, read and write its fields directly, and do
 * nothing once the activity is destroyed.
 */
package com.torlenex.android.pedometer;

import app.export.DatabaseHolder;
import app.export.GeoDistance;
import app.export.PulseView;
import app.export.UnitFormat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that is also the map's info window adapter and the click listener of the my-location
 * button; the nested helper classes share its fields without accessors, so renaming or retyping a
 * field affects them too.
 */
@SuppressLint("NewApi")
public class Map extends AppCompatActivity implements GoogleMap.InfoWindowAdapter, View.OnClickListener {
    private SharedPreferences prefs;
    private LocationTracker locationListener;
    private LocationManager locationManager;
    private Handler handler;
    private Runnable adRefreshRunnable;
    private AdView adView;
    private TripUpdateReceiver tripReceiver;
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Raw lists: segments holds one PolylineOptions for each stretch between separator rows,
     * currentPoints is the LatLng buffer of the segment being built, segmentTimes holds one Long
     * duration per segment in the same order, and timestamps holds one Long Seconds value per
     * plotted point in table order.
     */
    private ArrayList segments, currentPoints, segmentTimes, timestamps;
    /**
     * Hold only the most recently added outline and route polylines, which TripUpdateReceiver
     * removes before it redraws the growing last segment.
     */
    private Polyline outlinePolyline, routePolyline;

    private PulseView pulseView;
    private SQLiteDatabase database;
    private boolean adShowing = false, purchased = false;
    private View promoView;
    private String trailName = "", tableName = "", routeDate = "", routeTime = "";
    private long totalDistance = 0;
    public boolean autoFollow = true;
    /**
     * -999 marks "no GPS fix yet"; onClick and updateMarkerPosition do nothing until
     * LocationTracker has stored a real fix.
     */
    private double latitude = -999, longitude = -999;
    /**
     * Side of the square PulseView overlay in pixels, set from 124 dp in onCreate before any fix
     * can arrive.
     */
    private int markerSize = -999;
    private float bearing = 0.0f;
    /**
     * Read from preferences only when the trail table has rows, so an empty trail keeps "metric"
     * for every formatter here.
     */
    private String unitPref = "metric";

    /**
     * Positions the PulseView as an overlay child of the MapView, centred on a screen pixel taken
     * from the map projection, so it must be repositioned whenever the camera or the location
     * changes.
     */
    private void placeMarker(Point point, Projection projection) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Subtracting half the size centres the square on the point: with markerSize 372 and point
        // (500, 800), the margins become top 614 and left 314.
        params.topMargin = point.y - (markerSize / 2);
        params.leftMargin = point.x - (markerSize / 2);
        pulseView.setLayoutParams(params);

        // Only attach the marker view once
        if (pulseView.getParent() == null) {
            mapView.addView(pulseView);
        }
    }


    /**
     * Reads every row of the trail table and adds a distance-versus-altitude line graph to the
     * sliding panel's graph container; separator rows are plotted like any other row.
     */
    private void drawAltitudeChart(String thisTable) {
        database = DatabaseHolder.getDatabase(getApplicationContext());
        String Col_name = "Name";
        String Col_lat = "Lat";
        String Col_lng = "Lng";
        String Col_time = "Time";
        String Col_distance = "Distance";
        String Col_routeDate = "RouteDate";
        String Col_alt = "Altitude";
        String Col_cals = "Calories";
        String Col_speed = "Speed";
        String Col_seconds = "Seconds";

        // Creating the table if it is missing lets the SELECT below run for a trail that has no
        // table yet; such a table is empty and the method returns before building a graph.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + thisTable + " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");

        Cursor c = database.rawQuery("SELECT " + Col_name + ", " + Col_lat + ", " + Col_lng + ", " + Col_time + ", " + Col_distance + ", " + Col_routeDate + ", " + Col_alt + ", " + Col_cals + ", " + Col_speed + ", " + Col_seconds + " FROM " + thisTable, null);
        int counts = c.getCount();

        // Returning here leaves the graph container empty and also guarantees that data[0] below
        // exists.
        if (counts == 0) {
            c.close();
            return;
        }
        // Sized from getCount, and the do/while fills one slot per cursor row, so every slot is
        // filled before the loop that reads it.
        GraphScreen.RouteRecord[] data = new GraphScreen.RouteRecord[counts];
        if (c.moveToFirst()) {
            int i = 0;
            do {
                String thisName = c.getString(c.getColumnIndexOrThrow(Col_name));
                double thisLat = c.getDouble(c.getColumnIndexOrThrow(Col_lat));
                double thisLng = c.getDouble(c.getColumnIndexOrThrow(Col_lng));
                int thisSeconds = c.getInt(c.getColumnIndexOrThrow(Col_seconds));
                double thisDistance = c.getDouble(c.getColumnIndexOrThrow(Col_distance));
                String thisRouteDate = c.getString(c.getColumnIndexOrThrow(Col_routeDate));
                double thisAltitude = c.getDouble(c.getColumnIndexOrThrow(Col_alt));
                double thisCalories = c.getDouble(c.getColumnIndexOrThrow(Col_cals));
                double thisSpeed = c.getDouble(c.getColumnIndexOrThrow(Col_speed));

                data[i] = new GraphScreen.RouteRecord(thisName, thisLat, thisLng, thisSeconds, thisDistance, thisRouteDate, thisAltitude, thisCalories, thisSpeed);
                i++;
            } while (c.moveToNext());
        }
        c.close();

        // The x value is the row's cumulative Distance column and the y value its Altitude, both
        // in metres as stored.
        DataPoint[] dataPoints = new DataPoint[counts];

        // Distance on the x axis, altitude on the y axis
        for (int i = 0; i < counts; i++) {
            GraphScreen.RouteRecord tr = data[i];
            dataPoints[i] = new DataPoint(tr.distance, tr.altitude);
        }

        GraphView graph = new GraphView(this);
        graph.setTitle("Altitude Profile - " + data[0].name);
        LineGraphSeries<DataPoint> series = new LineGraphSeries<DataPoint>(dataPoints);
        // set custom label renderer
        graph.getGridLabelRenderer().setLabelFormatter(new com.jjoe64.graphview.DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                // X labels use formatDistance, which switches to km or miles; y labels use
                // formatShortDistance, so altitude stays in whole metres or feet.
                if (isValueX) {
                    return formatDistance(value);
                } else {
                    // The trailing spaces keep the vertical labels away from the plot edge.
                    return formatShortDistance(value) + "  ";
                }
            }
        });

        graph.addSeries(series);

        // enable scaling and scrolling
        graph.getViewport().setScalable(true);
        graph.getViewport().setScrollable(true);


        // All sizes go through dpToPx so text, padding and line width scale with screen density.
        com.jjoe64.graphview.GridLabelRenderer glr = graph.getGridLabelRenderer();
        // styling
        glr.setHorizontalLabelsColor(Color.WHITE);
        glr.setVerticalLabelsColor(Color.WHITE);

        // styling of labels
        glr.setGridColor(Color.WHITE);
        glr.setTextSize(UnitFormat.dpToPx(14.0F, this));
        glr.setNumHorizontalLabels(4);
        glr.setNumVerticalLabels(4);
        glr.setPadding(UnitFormat.dpToPx(20.0F, this));

        glr.setHorizontalLabelsColor(Color.WHITE);

        // title
        graph.setTitleColor(Color.CYAN);
        graph.setTitleTextSize(UnitFormat.dpToPx(15.0F, this));
        // styling series
        series.setThickness(UnitFormat.dpToPx(3.0F, this));
        series.setColor(Color.CYAN);

        // The renderer's style changes are applied by reloadStyles; invalidate then redraws the
        // graph with them.
        glr.reloadStyles();
        graph.invalidate();

        // The graph view is created here in code and placed into the existing layout container.
        LinearLayout linLayout = findViewById(R.id.graph);
        linLayout.addView(graph);
    }


    /**
     * Detaching the overlay lets placeMarker's parent check add it again at its new position.
     */
    private void removeMarker() {
        mapView.removeView(pulseView);
    }

    /**
     * Builds the info window body from the marker's snippet; a null snippet returns null, which
     * leaves that marker to the map's default contents.
     */
    @Override
    public View getInfoContents(Marker marker) {
        View myContentView = null;

        String snippet = marker.getSnippet();

        // Distance markers built without an elapsed time have neither title nor snippet and end
        // here.
        if (snippet == null) {
            return null;
        }

        LayoutInflater inflater = getLayoutInflater();

        // Kilometre/mile markers carry a tagged snippet with two time values
        if (snippet.startsWith("$%BF-91x_c2")) {
            // Removes the tag prefix, whose length is 11 characters, leaving "totalTime LLL
            // unitTime units" as written by addKmMarker.
            snippet = snippet.substring(11);
            String period = marker.getTitle();
            // data[0] is the total elapsed time and data[1] the time for that single kilometre or
            // mile with its " / km" or " / mile" suffix; a snippet with no separator gives one
            // element and leaves both snippet views unset.
            String[] data = snippet.split("LLL");
            myContentView = (ViewGroup) inflater.inflate(R.layout.custom_info_contents2, null);

            if (period != null) {
                ((TextView) myContentView.findViewById(R.id.title)).setText(period);
                String dateLabel = getString(R.string.map_marker_date) + " " + period;
                ((TextView) myContentView.findViewById(R.id.stats2)).setText(dateLabel);
            }
            if (data != null && data.length > 1) {
                ((TextView) myContentView.findViewById(R.id.snippet)).setText(data[0]);
                TextView tvSnippet2 = myContentView.findViewById(R.id.snippet2);
                tvSnippet2.setText(data[1]);
            }

        } else {
            // Start and end markers from MapReadyCallback use the plain layout.
            myContentView = (ViewGroup) inflater.inflate(R.layout.custom_info_contents, null);
            ((TextView) myContentView.findViewById(R.id.title)).setText(marker.getTitle());

            // Snippet format is "distance*time"
            ((TextView) myContentView.findViewById(R.id.snippet)).setText(snippet.substring(0, snippet.indexOf("*")));
            // The snippet must contain "*", as every start and end snippet does: text before the
            // first star is the segment distance, text after it the segment time.
            snippet = snippet.substring(snippet.indexOf("*") + 1, snippet.length());
            ((TextView) myContentView.findViewById(R.id.snippet2)).setText(snippet);
        }
        return myContentView;
    }

    /**
     * Returning null keeps the map's default window frame and asks getInfoContents for the body.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * Formats altitude axis values: metres are rounded to whole metres, or converted at 3.28084
     * feet per metre and rounded to whole feet.
     */
    public String formatShortDistance(double value) {
        String formattedValue = "";
        String unit = " ft";

        if (unitPref.equals("metric")) {
            unit = " m";
            formattedValue = String.valueOf((int) Math.round(value)) + unit;
        } else {
            // For example 10 m becomes 32.8084, which rounds to "33 ft".
            value = value * 3.28084;
            formattedValue = String.valueOf((int) Math.round(value)) + unit;
        }
        return formattedValue;
    }

    /**
     * Centres the camera on the last GPS fix without changing zoom; before the map is ready or
     * before any fix, the click does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.my_location) {
            if (googleMap != null) {
                if (latitude != -999 && longitude != -999) {
                    LatLng center = new LatLng(latitude, longitude);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(center));
                }
            }
        }
    }

    /**
     * The launching intent must carry extras with "tableName" and "trailName"; getExtras returning
     * null would fail at the first getString.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_map);
        // Pad the main view by the system bar and cutout insets
        if (Build.VERSION.SDK_INT >= 35) {
            // The listener pads the main view by the system bars and display cutout, and returning
            // CONSUMED stops child views from applying the same insets again.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_view), (v, windowInsets) -> {
                androidx.core.graphics.Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        tableName = extras.getString("tableName");
        trailName = extras.getString("trailName");

        getSupportActionBar().setTitle(trailName);

        // The overlay is created here but attached to the map only when placeMarker first runs.
        pulseView = new PulseView(this);
        markerSize = UnitFormat.dpToPx(124.0F, this);


        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Get a handle on the location manager
        locationManager
                = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // LocationTracker holds this activity weakly; updates are requested in onResume and
        // removed in onPause.
        locationListener = new LocationTracker(this);

        // Set up the my-location button
        findViewById(R.id.my_location).setOnClickListener(this);


        // The purchase flag is read, but the app is always treated as purchased
        SharedPreferences sharedPref = getSharedPreferences("purchase_pref", 0);
        sharedPref.getBoolean("appIsPurchased", false);
        purchased = true;

        // Created on the main thread, so both ad refresh posts run there.
        handler = new Handler();
        adRefreshRunnable = new AdRefreshTask(this);

        currentPoints = new ArrayList();
        segments = new ArrayList();
        // Filled from currentPoints when a separator row or the last row closes the segment.
        PolylineOptions currentSegment = new PolylineOptions();
        segmentTimes = new ArrayList();
        timestamps = new ArrayList();

        // Build the route segments from the trail table; a NO_VALUE latitude separates segments
        String latColumn, lngColumn;
        database = DatabaseHolder.getDatabase(getApplicationContext());

        latColumn = "Lat";
        lngColumn = "Lng";
        String timeColumn = "Time";
        String distanceColumn = "Distance";
        String routeDateColumn = "RouteDate";
        String secondsColumn = "Seconds";


        // Rows are read in the table's stored order, which sets the order of points, segments and
        // timestamps.
        Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng, Time, Distance, RouteDate, Seconds FROM " + tableName, null);

        // Each separator row closes the current segment. Its duration is this row's Seconds minus
        // the previous separator's, or minus 0 for the first segment. With a separator at 600 and
        // a last row at 900, segmentTimes gets 600 and then 300. timestamps gets one entry per
        // point, so MarkerPlacer finds each point's time at the point's index. An empty table
        // leaves segments empty and the stats line unset.
        if (cursor.moveToFirst()) {
            double lat = 0, lng = 0;
            long startSeconds = 0, endSeconds = 0;
            while (true) {
                // After a separator row the cursor was advanced already and can be past the end;
                // this check skips the read so the moveToNext below returns false and closes the
                // last segment.
                if (!cursor.isAfterLast()) {
                    lat = cursor.getDouble(cursor.getColumnIndexOrThrow(latColumn));
                    lng = cursor.getDouble(cursor.getColumnIndexOrThrow(lngColumn));
                    endSeconds = cursor.getLong(cursor.getColumnIndexOrThrow(secondsColumn));
                    // A separator row only ends a segment; its latitude is never plotted and its
                    // Seconds value becomes the start time of the next segment.
                    if (lat == UnitFormat.NO_VALUE) {
                        // The cursor is advanced here because the continue below skips the
                        // moveToNext at the bottom of the loop.
                        cursor.moveToNext();
                        currentSegment.addAll(currentPoints);
                        segments.add(currentSegment);
                        // Segments with a separator as the final row get a last duration of 0,
                        // since endSeconds still holds that separator's Seconds.
                        Long duration = endSeconds - startSeconds;
                        segmentTimes.add(duration);
                        currentPoints = new ArrayList();
                        currentSegment = new PolylineOptions();
                        startSeconds = endSeconds;
                    } else {
                        currentPoints.add(new LatLng(lat, lng));
                        // timestamps and plotted points grow together, which keeps MarkerPlacer's
                        // running index aligned with point positions.
                        timestamps.add(endSeconds);
                    }
                    if (lat == UnitFormat.NO_VALUE) {
                        continue; // the cursor has already been advanced
                    }
                }

                // moveToNext returns false from the last row or from past the end, so this branch
                // runs exactly once and leaves the loop with break.
                if (!cursor.moveToNext()) {
                    // Close the last segment and read the trip summary from the last row
                    currentSegment.addAll(currentPoints);
                    segments.add(currentSegment);
                    Long duration = endSeconds - startSeconds;
                    segmentTimes.add(duration);
                    // Name, Time, RouteDate and Distance for the summary come from the last row,
                    // whatever kind of row it is.
                    cursor.moveToLast();

                    trailName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                    routeTime = cursor.getString(cursor.getColumnIndexOrThrow(timeColumn));
                    routeDate = cursor.getString(cursor.getColumnIndexOrThrow(routeDateColumn));
                    // Reading the REAL distance with getLong drops the fractional metres.
                    totalDistance = cursor.getLong(cursor.getColumnIndexOrThrow(distanceColumn));

                    cursor.close();

                    // Read here so the stats line and the later formatters use the stored unit
                    // choice.
                    unitPref = prefs.getString("unit_pref", "metric");
                    String fmtDist = UnitFormat.formatDistance(totalDistance, unitPref);
                    ((TextView) findViewById(R.id.stats)).setText(routeDate + " | " + fmtDist + " | " + routeTime);

                    break;
                }
            }
        } else {
            cursor.close();
        }

        // When purchased is set, the promo text and the ad container are hidden, and the
        // container's parent is given zero height so it takes no space.
        promoView = findViewById(R.id.cianogentext);
        if (promoView != null) {
            if (purchased) {
                promoView.setClickable(false);
                promoView.setVisibility(View.GONE);
                View relativeLayout = findViewById(R.id.adViewLayout);
                ViewGroup parent = (ViewGroup) relativeLayout.getParent();
                relativeLayout.setVisibility(View.GONE);
                parent.getLayoutParams().height = 0;

            }
        }

        // Builds the banner inside the ad container and makes the promo text open a store listing.
        if (!purchased) {

            // Initialize the ad
            adView = new AdView(getApplicationContext());
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.adViewLayout);
            relativeLayout.addView(adView);
            promoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator"));
                    startActivity(intent);
                }
            });
            // AdEventListener swaps between the banner and the promo text on load results.
            adView.setAdListener(new AdEventListener(this));
        }


        // Get a handle on the map view
        mapView = (MapView) findViewById(R.id.map);
        // MapView needs every lifecycle call forwarded from the activity, which the overrides
        // below do.
        mapView.onCreate(savedInstanceState);
        MapReadyCallback mapReadyCallback = new MapReadyCallback(this);
        // The callback runs later on the main thread; until then googleMap is null, which is why
        // the menu, click and marker methods check it.
        mapView.getMapAsync(mapReadyCallback);
        // Runs after the segment loop so it reads the table that loop used; the table name comes
        // from the intent.
        drawAltitudeChart(tableName);
        // Created after setContentView because its constructor looks up the stats TextView; it is
        // registered only in onResume.
        tripReceiver = new TripUpdateReceiver(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The banner is removed from its parent before destroy so the layout no longer holds it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();

        // Remove and destroy the ad
        if (adView != null) {
            ViewParent parent = adView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }
            adView.destroy();
        }
    }

    /**
     * Any key pressed while the sliding panel is expanded collapses the panel and is consumed;
     * otherwise the key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        SlidingUpPanelLayout slider = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        if (slider.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slider.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
    }

    /**
     * Switches the map type and stores the choice under "map_pref", which MapReadyCallback reads
     * the next time the map is set up; before the map is ready, selections change nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (googleMap == null) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.streetmap:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                prefs.edit().putString("map_pref", "streetmap").commit();
                break;
            case R.id.hybridmap:
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                prefs.edit().putString("map_pref", "hybridmap").commit();
                break;
            case R.id.satellitemap:
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                prefs.edit().putString("map_pref", "satellitemap").commit();
                break;
            case R.id.terrainmap:
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                prefs.edit().putString("map_pref", "terrainmap").commit();
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes what onResume set up: broadcasts stop reaching the receiver and GPS updates stop, so
     * the trail and marker freeze while the screen is hidden.
     */
    @Override
    protected void onPause() {
        mapView.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tripReceiver);

        if (adView != null) {
            adView.pause();
        }
        locationManager.removeUpdates(locationListener);
        super.onPause();
    }

    /**
     * Registers the live trip receiver for the "rrsgpsdata" action and asks for GPS fixes with no
     * minimum time or distance, so every fix is delivered.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(tripReceiver, new IntentFilter("rrsgpsdata"));

        if (adView != null) {
            adView.resume();
        }

        // Request location updates
        try {
            // Without location permission the request throws and is ignored; the position overlay
            // then never appears.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener);
        } catch (SecurityException e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Posts an ad request only while none is showing and the app is not purchased; onStop removes
     * any pending request, including the delayed retry.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
        if (!adShowing && !purchased) {
            handler.post(adRefreshRunnable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
        handler.removeCallbacks(adRefreshRunnable);

    }

    /**
     * Formats a distance in metres for the chart's x axis, choosing the unit by size: metric
     * switches from whole metres to km at 1000 m, imperial from whole feet to miles at 304.8 m,
     * which is 1000 ft.
     */
    public String formatDistance(double dvalue) {
        String formattedValue = "";
        String unit = "";

        if (unitPref.equals("metric")) {
            if (dvalue < 1000) {
                unit = " m";
                formattedValue = String.valueOf((int) Math.round(dvalue)) + unit;
            } else {
                unit = " km";
                // Two decimals come from rounding hundredths: 1234 m gives 123.4, rounded to 123,
                // then divided to "1.23 km".
                formattedValue = String.valueOf((Math.round(dvalue * 100.0 / 1000.0) / 100.0)) + unit;
            }

        } else {
            if (dvalue < 304.8) {
                unit = " ft";
                formattedValue = String.valueOf((int) Math.round(dvalue * 3.28084)) + unit;
            } else {
                unit = " mi";
                // 0.000621371 miles per metre: 500 m gives 31.07 hundredths, rounded to 31, which
                // is "0.31 mi".
                formattedValue = String.valueOf((Math.round(dvalue * 100.0 * 0.000621371) / 100.0)) + unit;
            }
        }
        return formattedValue;
    }


    /**
     * Scales width and height separately to exactly maxBdth by maxHgt, so the aspect ratio is not
     * kept: a 100 x 200 source with maxHgt 40 and maxBdth 30 uses factors 0.3 and 0.2 and ends at
     * 30 x 40.
     */
    public Bitmap scaleBitmap(Bitmap bitmapSrc, int maxHgt, int maxBdth) {

        int widthSrc = bitmapSrc.getWidth();
        int heightSrc = bitmapSrc.getHeight();

        float ratioWidth = (float) maxBdth / (float) widthSrc;
        float ratioHeight = (float) maxHgt / (float) heightSrc;

        Matrix m = new Matrix();
        m.postScale(ratioWidth, ratioHeight);

        return Bitmap.createBitmap(bitmapSrc, 0, 0, widthSrc, heightSrc, m, false);
    }

    /**
     * Sums the GeoDistance metres between consecutive points of one segment; null, empty or
     * single-point input gives 0.
     */
    public double computeRouteDistance(PolylineOptions polyline) {
        if (polyline == null) return 0;
        List<LatLng> points = polyline.getPoints();
        double totalDistance = 0;
        double lastLat = UnitFormat.NO_VALUE;
        double lastLng = UnitFormat.NO_VALUE;
        for (LatLng latLng : points) {
            double lat = latLng.latitude;
            double lng = latLng.longitude;
            // The NO_VALUE start values mark that there is no previous point, so the first point
            // adds nothing.
            if (lastLat != UnitFormat.NO_VALUE) {
                totalDistance += GeoDistance.distanceMeters(lat, lng, lastLat, lastLng);
            }
            lastLat = lat;
            lastLng = lng;
        }
        return totalDistance;
    }


    // No need to pass in a location. We access the most recent location directly.
    public void updateMarkerPosition(boolean userMoved) {
        // Recomputes the overlay's screen pixel from the stored fix through the current
        // projection; camera listeners call it with userMoved true so the arrow's rotation is also
        // recomputed against the new map bearing.
        if (googleMap == null) return;
        if (latitude == -999 || longitude == -999) return;
        Projection proj = googleMap.getProjection();
        LatLng center = new LatLng(latitude, longitude);
        Point point = proj.toScreenLocation(center);
        // Removing before placing makes placeMarker attach the view again with fresh layout
        // params.
        removeMarker();
        if (userMoved) {
            float mapOrientation = googleMap.getCameraPosition().bearing;
            // Rotation is heading minus map bearing: heading 90 with the map turned to 30 gives
            // 60, keeping the arrow on the true heading.
            pulseView.rotation = bearing - mapOrientation;
        }
        placeMarker(point, proj);
    }

    public void showMenu(View view) {
        openOptionsMenu();
    }

    // Receives live trip updates and extends the last route segment
    private static class TripUpdateReceiver extends BroadcastReceiver {

        private WeakReference mapRef;
        private WeakReference timeView;

        /**
         * Both targets are weak so a registered receiver does not keep a closed activity or its
         * view alive.
         */
        private TripUpdateReceiver(Map map) {
            mapRef = new WeakReference(map);
            timeView = new WeakReference((TextView) map.findViewById(R.id.stats));
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts arriving after the activity or the stats view is gone are dropped.
            Map mapActivity = (Map) mapRef.get();
            if (mapActivity == null || mapActivity.isDestroyed()) return;

            TextView timeView = (TextView) this.timeView.get();
            if (timeView == null || timeView.getContext() == null) return;
            if (intent == null) return;
            Bundle extras = intent.getExtras();
            if (extras == null) return;
            String tableName = extras.getString("serviceTableName");
            String trailName = extras.getString("serviceTrailName");

            if (tableName != null && trailName != null) {
                // The update belongs to another trail: stop listening
                if (!mapActivity.trailName.equals(trailName) || !mapActivity.tableName.equals(tableName)) {
                    LocalBroadcastManager.getInstance(mapActivity).unregisterReceiver(this);
                    return;
                }
            }

            // -999 and NO_VALUE are the defaults for absent extras; any missing distance or
            // coordinate drops the whole update.
            double distance = extras.getDouble("distanceTrip", -999);
            double lat = extras.getDouble("newLat", UnitFormat.NO_VALUE);
            double lng = extras.getDouble("newLng", UnitFormat.NO_VALUE);
            long seconds = extras.getLong("seconds", -999);

            if (distance == -999 || lat == UnitFormat.NO_VALUE || lng == UnitFormat.NO_VALUE) return;

            // Live points go only to the last segment, and only after the map is ready and at
            // least one segment exists.
            if (mapActivity.segments != null && mapActivity.segments.size() > 0 && mapActivity.googleMap != null) {
                if (mapActivity.routePolyline != null) {
                    mapActivity.routePolyline.remove();

                }
                if (mapActivity.outlinePolyline != null) {
                    mapActivity.outlinePolyline.remove();
                }
                // The old pair of polylines was removed above, and the extended segment is drawn
                // again with the same two layers.
                PolylineOptions routeSegment = (PolylineOptions) mapActivity.segments.get(mapActivity.segments.size() - 1);
                if (routeSegment != null) {
                    List points = routeSegment.getPoints();
                    if (points != null) {
                        // MarkerPlacer copies this list on its own thread under the same lock.
                        synchronized (points) { routeSegment.add(new LatLng(lat, lng)); }
                        // The wide grey line is added first and the narrow cyan line second, so
                        // the cyan line sits on top and the grey shows as an outline.
                        mapActivity.outlinePolyline = mapActivity.googleMap.addPolyline(routeSegment);
                        mapActivity.outlinePolyline.setWidth(UnitFormat.dpToPx(8.0F, mapActivity));
                        mapActivity.outlinePolyline.setColor(0xFF888888);
                        mapActivity.routePolyline = mapActivity.googleMap.addPolyline(routeSegment);
                        mapActivity.routePolyline.setWidth(UnitFormat.dpToPx(4.0F, mapActivity));
                        mapActivity.routePolyline.setColor(0xFF00FFFF);
                    }
                }
            }
            String elapsed = UnitFormat.formatElapsed(seconds);
            String tripDistance = UnitFormat.formatDistance((long) distance, mapActivity.unitPref);

            // The stats line keeps its previous text when the broadcast carries no seconds value.
            if (seconds != -999) {
                timeView.setText(mapActivity.routeDate + " | " + tripDistance + " | " + elapsed);
            }
        }
    }

    // Shows the promo view when an ad fails to load and schedules a retry
    public static class AdEventListener extends AdListener {
        private WeakReference mapRef;

        private AdEventListener(Map map) {
            mapRef = new WeakReference(map);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            // Hides the failed banner, shows the promo text and reschedules a request in 30
            // seconds.
            Map map = (Map) mapRef.get();
            if (map == null || map.isDestroyed()) return;
            map.adView.setVisibility(View.GONE);
            map.promoView.setVisibility(View.VISIBLE);
            // For error code 2 the promo text gets no click action; for other codes it opens the
            // store listing.
            if (adError.getCode() == 2) {
                map.promoView.setOnClickListener(null);
            } else {
                map.promoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator"));
                        map.startActivity(intent);
                    }
                });
            }

            // Removing first leaves at most one pending retry even if several failures arrive.
            map.handler.removeCallbacks(map.adRefreshRunnable);
            map.handler.postDelayed(map.adRefreshRunnable, 30000L);
        }

        @Override
        public void onAdLoaded() {
            Map map = (Map) mapRef.get();
            if (map == null || map.isDestroyed()) return;
            // Setting adShowing keeps onStart from requesting another ad when the screen returns.
            map.adShowing = true;
            map.promoView.setVisibility(View.GONE);
            map.adView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdOpened() {
        }

    }

    // Requests an ad
    private static class AdRefreshTask implements Runnable {

        private WeakReference mapRef;

        private AdRefreshTask(Map map) {
            mapRef = new WeakReference(map);
        }

        @Override
        public void run() {
            Map map = (Map) mapRef.get();
            if (map == null || map.isDestroyed()) return;
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            // Uses the activity's banner, which exists only when the ad block in onCreate ran.
            map.adView.loadAd(adRequest);
        }
    }

    // Holds the activity weakly so the location callback does not keep it alive
    private static class LocationTracker implements LocationListener {

        private WeakReference mapRef;

        private LocationTracker(Map map) {
            mapRef = new WeakReference(map);
        }

        /**
         * Stores every fix even before the map is ready, so the my-location button and later
         * camera moves can use it.
         */
        @Override
        public void onLocationChanged(Location location) {
            Map map = (Map) mapRef.get();
            if (map == null || map.isDestroyed()) return;
            map.latitude = location.getLatitude();
            map.longitude = location.getLongitude();
            // A fix with a bearing shows the active icon rotated to that heading; one without
            // shows the idle icon.
            if (map.googleMap != null) {
                if (location.hasBearing()) {
                    map.bearing = location.getBearing();
                    map.pulseView.showActiveIcon();
                    float mapOrientation = map.googleMap.getCameraPosition().bearing;
                    map.pulseView.rotation = (map.bearing - mapOrientation);
                } else {
                    map.pulseView.showIdleIcon();
                }
            }
            // Passes false because the rotation was already set above from the new bearing.
            map.updateMarkerPosition(false);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    // Sets up the map once it is ready: listeners, route polylines and start/end markers
    public static class MapReadyCallback implements OnMapReadyCallback {

        private WeakReference mapRef;

        private MapReadyCallback(Map map) {
            mapRef = new WeakReference(map);
        }

        /**
         * Runs once on the main thread when the map is ready; stores the map, wires listeners,
         * starts distance marker placement and draws the recorded segments.
         */
        @Override
        public void onMapReady(GoogleMap map) {
            Map mapActivity = (Map) mapRef.get();
            if (mapActivity == null || mapActivity.isDestroyed()) return;
            // Must be set before MarkerPlacer starts, since its run returns at once while
            // googleMap is null.
            mapActivity.googleMap = map;

            mapActivity.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    marker.hideInfoWindow();
                }
            });
            // The overlay is a view placed in screen pixels, so the start, every move step and the
            // end of each camera move reposition it.
            mapActivity.googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    mapActivity.updateMarkerPosition(true);
                }
            });
            mapActivity.googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int reason) {
                    mapActivity.updateMarkerPosition(true);
                }
            });
            mapActivity.googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    mapActivity.updateMarkerPosition(true);
                }
            });

            // Zoom buttons stay on and the map toolbar is turned off.
            UiSettings uis = map.getUiSettings();
            uis.setZoomControlsEnabled(true);
            uis.setMapToolbarEnabled(false);
            // This registers the activity as the InfoWindowAdapter, whose getInfoContents builds the
            // marker contents.
            map.setInfoWindowAdapter(mapActivity);

            MarkerHandler markerHandler = new MarkerHandler(mapActivity);

            MarkerPlacer markerPlacer = new MarkerPlacer(markerHandler, mapActivity);
            // The thread reads segments, timestamps and unitPref from the activity while the main
            // thread keeps drawing below.
            new Thread(markerPlacer).start();

            // markerCount counts every segment, drawn or not, so it stays aligned with
            // segmentTimes and with the segment's position in the list.
            int markerCount = 0;
            for (PolylineOptions route : (ArrayList<PolylineOptions>) mapActivity.segments) {
                List<LatLng> points = route.getPoints();
                // Segments with two or fewer points get no polylines and no start or end markers.
                if (points.size() > 2) {
                    mapActivity.outlinePolyline = map.addPolyline(route);
                    mapActivity.outlinePolyline.setWidth(UnitFormat.dpToPx(8.0F, mapActivity));
                    mapActivity.outlinePolyline.setColor(0xFF888888);
                    mapActivity.routePolyline = map.addPolyline(route);
                    mapActivity.routePolyline.setWidth(UnitFormat.dpToPx(4.0F, mapActivity));
                    mapActivity.routePolyline.setColor(0xFF00FFFF);
                    String fmtDist = mapActivity.formatDistance(mapActivity.computeRouteDistance(route));
                    String endTime;
                    // Falls back to a zero time when segmentTimes is shorter than segments.
                    if (mapActivity.segmentTimes.size() > markerCount) {
                        endTime = UnitFormat.formatElapsed((Long) mapActivity.segmentTimes.get(markerCount));
                    } else {
                        endTime = UnitFormat.formatElapsed(0);
                    }
                    Bitmap mBadge = BitmapFactory.decodeResource(mapActivity.getResources(), R.drawable.finish_marker);
                    // Arguments are height then width, giving a 30 dp wide by 40 dp high marker
                    // icon.
                    mBadge = mapActivity.scaleBitmap(mBadge, UnitFormat.dpToPx(40.0F, mapActivity), UnitFormat.dpToPx(30.0F, mapActivity));
                    String endMarkerTitle = mapActivity.getString(R.string.routeend);
                    // Only the final segment's end is titled as the route end; earlier ends are
                    // pauses.
                    if (markerCount != mapActivity.segments.size() - 1)
                        endMarkerTitle = mapActivity.getString(R.string.pause);
                    // The snippet is "distance*time", which getInfoContents splits at the star;
                    // the anchor puts the icon's bottom centre on the point.
                    MarkerOptions marker = new MarkerOptions()
                            .anchor(0.5f, 1.0f)
                            .icon(BitmapDescriptorFactory.fromBitmap(mBadge))
                            .title(endMarkerTitle)
                            .snippet(fmtDist + "*" + endTime)
                            .position(points.get(points.size() - 1));
                    map.addMarker(marker);
                    String markerTitle = mapActivity.getString(R.string.routestart);

                    // Segments after the first start where the previous pause ended
                    if (markerCount != 0)
                        markerTitle = mapActivity.getString(R.string.resume);
                    Bitmap startBadge = BitmapFactory.decodeResource(mapActivity.getResources(), R.drawable.start_marker);
                    MarkerOptions startMarker = new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(mapActivity.scaleBitmap(startBadge, UnitFormat.dpToPx(40.0F, mapActivity), UnitFormat.dpToPx(30.0F, mapActivity))))
                            .position(points.get(0))
                            .title(markerTitle)
                            .snippet(fmtDist + "*" + endTime)
                            .anchor(0.5f, 1.0f);
                    map.addMarker(startMarker);

                }
                // Incremented outside the size check so skipped segments still use up their index.
                ++markerCount;
            }

            if (mapActivity.segments.size() > 0) {
                List points = ((PolylineOptions) mapActivity.segments.get(0)).getPoints();
                if (points != null) {
                    // points.get(0) requires the first segment to hold at least one point; the
                    // camera then zooms to 20 on it.
                    LatLng bullseye = (LatLng) points.get(0);
                    if (bullseye != null) {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(bullseye, 20.0F));
                    }
                }
            }

            // Restores the map type stored by onOptionsItemSelected; an unknown value leaves the
            // map's default type.
            String mapPref = mapActivity.prefs.getString("map_pref", "streetmap");
            if (mapPref.equals("streetmap")) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if (mapPref.equals("hybridmap")) {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else if (mapPref.equals("satellitemap")) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (mapPref.equals("terrainmap")) {
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
        }


    }

    // Adds the markers posted by MarkerPlacer on the main thread
    private static class MarkerHandler extends Handler {

        private WeakReference mapRef;

        private MarkerHandler(Map map) {
            mapRef = new WeakReference(map);
        }

        /**
         * The handler was created on the main thread in onMapReady, so markers built on the
         * background thread are added to the map here.
         */
        @Override
        public void handleMessage(Message message) {
            Map map = (Map) mapRef.get();
            if (map == null || map.isDestroyed()) return;
            MarkerOptions marker = (MarkerOptions) message.obj;
            if (map.googleMap != null) {
                map.googleMap.addMarker(marker);
            }
        }
    }

    // Builds a numbered marker for every kilometre or mile on a background thread
    // and posts it to the MarkerHandler.
    private static class MarkerPlacer implements Runnable {

        /**
         * Size 72 is in raw pixels on the unscaled marker bitmap, which is scaled down afterwards
         * in addKmMarker.
         */
        Paint labelPaint;
        MarkerHandler markerHandler;
        private WeakReference mapRef;
        /**
         * Next whole kilometre or mile to mark; it and totalMeters carry across all segments, so
         * numbering continues after a pause.
         */
        private int nextMarkerKm = 1;
        /**
         * Sums distances only between points of the same segment, since lastLat is reset for each
         * segment.
         */
        private double totalMeters = 0;
        private double lastMeters = 0;

        private MarkerPlacer(MarkerHandler markerHandler, Map map) {
            this.markerHandler = markerHandler;
            mapRef = new WeakReference(map);
            labelPaint = new Paint();
            labelPaint.setAlpha(255);
            labelPaint.setTextSize(72);
            labelPaint.setColor(Color.WHITE);
            labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
            labelPaint.setStrokeWidth(18);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setAntiAlias(true);
        }

        /**
         * Draws the unit number onto a copy of the marker bitmap and posts the finished marker to
         * MarkerHandler.
         */
        public void addKmMarker(int km, LatLng point, long elapsedTotalSec, long elapsedKmSec) {
            Map map = (Map) mapRef.get();
            if (map == null || map.isDestroyed()) return;
            // The decoded resource is copied as a mutable ARGB_8888 bitmap because a Canvas needs
            // a mutable bitmap to draw into.
            Bitmap bmp = BitmapFactory.decodeResource(map.getResources(), R.drawable.kilometer_marker).copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bmp);
            String text = String.valueOf(km);
            int x = canvas.getWidth() / 2;
            // Centres the text vertically: ascent is negative, so with ascent -54 and descent 14
            // the baseline sits 20 px below the bitmap's middle.
            int y = (int) ((canvas.getHeight() / 2) - ((labelPaint.descent() + labelPaint.ascent()) / 2));
            canvas.drawText(text, 0, text.length(), x, y, labelPaint);
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(map.scaleBitmap(bmp, UnitFormat.dpToPx(34.0F, map), UnitFormat.dpToPx(32.0F, map)));
            MarkerOptions marker = new MarkerOptions()
                    .position(point)
                    .anchor(0.5f, 1.0f)
                    .icon(icon);
            // A marker reached with a total time of 0 gets no title or snippet, so getInfoContents
            // returns null for it.
            if (elapsedTotalSec != 0) {
                String totalTimeMeasure = UnitFormat.formatElapsed(elapsedTotalSec);
                String kmTimeMeasure = UnitFormat.formatElapsed(elapsedKmSec);
                String title = "Km " + km;
                String units = " / km";
                String markerIdentifier = "$%BF-91x_c2";
                if (!map.unitPref.equals("metric")) {
                    title = "Mile " + km;
                    units = " / mile";
                }
                // Tag, total time, "LLL", time for this unit and suffix, in the order
                // getInfoContents reads them back.
                marker.snippet(markerIdentifier + totalTimeMeasure + "LLL" + kmTimeMeasure + units);
                marker.title(title);
            }
            // obtainMessage binds the marker to MarkerHandler, and sendToTarget queues it on the
            // main thread.
            markerHandler.obtainMessage(0, marker).sendToTarget();
        }


        /**
         * Walks every point of every segment once, in order, and places a marker at the first
         * point where the running distance reaches the next whole kilometre or mile.
         */
        @Override
        public void run() {
            Map map = (Map) mapRef.get();
            if (map == null || map.isDestroyed()) return;
            if (map.googleMap == null) return;
            // count indexes timestamps; it lines up with the points because both were filled from
            // the same rows, and live points added past the end keep the last known time.
            int count = 0;
            long elapsedTotalSec = 0;
            long elapsedKmSec = 0;
            for (PolylineOptions route : (ArrayList<PolylineOptions>) map.segments) {
                List points;
                // TripUpdateReceiver adds live points to the last segment on the main thread, so
                // this thread walks a copy taken under the list's lock.
                synchronized (route.getPoints()) { points = new ArrayList(route.getPoints()); }
                // Reset per segment, so the straight line between the end of one segment and the
                // start of the next adds no distance.
                double lastLat = UnitFormat.NO_VALUE;
                double lastLng = UnitFormat.NO_VALUE;
                for (Object o : points) {
                    LatLng latLng = (LatLng) o;
                    double lat = latLng.latitude;
                    double lng = latLng.longitude;
                    if (count < map.timestamps.size()) {
                        elapsedTotalSec = (Long) map.timestamps.get(count);
                    }
                    if (lastLat != UnitFormat.NO_VALUE) {
                        totalMeters += GeoDistance.distanceMeters(lat, lng, lastLat, lastLng);
                        if (map.unitPref.equals("metric")) {
                            lastMeters = UnitFormat.roundKilometers(totalMeters);
                            // With an if, one step that crosses two units places only the lower
                            // marker here; the next one comes at a later point.
                            if (lastMeters >= nextMarkerKm) {
                                // Time for this unit is the total now minus the total at the
                                // previous marker: totals of 300 s at km 1 and 660 s at km 2 give
                                // 300 s and then 360 s.
                                addKmMarker(nextMarkerKm, latLng, elapsedTotalSec, elapsedTotalSec - elapsedKmSec);
                                elapsedKmSec = elapsedTotalSec;

                                ++nextMarkerKm;
                            }
                        } else {
                            lastMeters = UnitFormat.metersToMiles(totalMeters);
                            if (lastMeters >= nextMarkerKm) {
                                addKmMarker(nextMarkerKm, latLng, elapsedTotalSec, elapsedTotalSec - elapsedKmSec);
                                elapsedKmSec = elapsedTotalSec;
                                ++nextMarkerKm;
                            }
                        }
                    }
                    count++;
                    lastLat = lat;
                    lastLng = lng;
                }
            }
        }
    }
}
