package com.torlenex.android.pedometer;

import I1.i_2;
import app.export.DatabaseHolder;
import app.setup.MenuFragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.E_2;
import com.google.android.material.navigation.NavigationView;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main pedometer screen. On resume it restores the theme, units, goal and odometer style from
 * preferences. It reconciles the recording state in ActiveTable with the recording service,
 * restarts the clock and the display poll, and reattaches its receivers.
 */
public class MainGrid extends androidx.appcompat.app.d_2 implements NavigationView.d_2, MenuFragment.MenuListener {
    private ViewGroup digitalOdometer,analogOdometer;
    private Context context;
    private TextView statusText;
    private SharedPreferences prefs;
    private SQLiteDatabase database;
    private boolean donated = false;
    private boolean gpsMessageShown = false;
    private String unitSystem = "metric";
    private Scroller scroller;
    private boolean startingUp = true;

    Handler handler2;
    private  LocationManager locationManager;
    private String lastLabel;
    private boolean active = false;
    private TextView[] textViews;
    AdRefreshRunnable adRefreshRunnable;
    private ClockTask clockTask;
    private Timer timer;
    private String routeTableName = "no_route_21864";
    private TrackingReceiver dataReceiver;
    private ElapsedTimeReceiver alarmReceiver;
    private TripDataReceiver bootReceiver;
    private String lastRouteName = "no_route_21864";
    private boolean isRecording = false;
    private RecordingStateReceiver notificationReceiver;
    private boolean gpsEnabled = false;
    private PollTask pollTask;

    private i_2 adView;
    private String goalType = "distance";
    /**
     * 2.147483647E09 is Integer.MAX_VALUE (2,147,483,647) as a double, a goal no trip reaches
     * until a real goal is loaded.
     */
    private double goalValue = 2.147483647E09;
    private String fixState = "none";
    private boolean exportImportAwarded;

    /**
     * Timer-thread tick that formats the current time and hands it to timeHandler as message 0, so
     * the text is applied off the timer thread. The weak reference keeps a pending tick from
     * holding a destroyed activity alive.
     */
    private static class ClockTask extends TimerTask {
        private WeakReference<MainGrid> gridRef;
        private ClockTask(MainGrid ref) {
            gridRef = new WeakReference<>(ref);
        }
        @Override
        public void run() {
            MainGrid grid = gridRef.get();
            // The timer can still fire after the activity is gone; a cleared reference or
            // destroyed activity ends the tick silently.
            if (null == grid || grid.isDestroyed()) {
                return;
            }
            grid.currentDate.setTime(java.util.Calendar.getInstance().getTimeInMillis());
            String millis = grid.timeFormat.format(grid.currentDate);
            Message.obtain(grid.timeHandler, 0, millis).sendToTarget();
        }
    }

    /**
     * Display poll that re-posts itself every 50 ms until lastFix becomes nonzero, then stops. A
     * new instance is posted on each onResume.
     */
    private static class PollTask implements Runnable {
        private WeakReference<MainGrid> gridRef;
        public Handler handler;
        private PollTask(MainGrid ref, Handler handler) {
            gridRef = new WeakReference<>(ref);
            this.handler = handler;
        }
        @Override
        public void run() {
            MainGrid grid = gridRef.get();
            if (null == grid || grid.isDestroyed()) {
                return;
            }
            // Both counters are zeroed on every poll, before the display refresh.
            grid.elapsedTicks = 0;
            grid.idleTicks = 0;
            grid.updateOdometerDisplay(true);
            if(grid.lastFix == 0.0) {
                handler.postDelayed(this, 50);  //loop recursively if no GPS fix yet.
            } else {
                handler.removeCallbacks(this);
            }
        }
    }

    @Override
    public void onResume() {
       if (adView != null)  {
            adView.d();
        }
        super.onResume();

        if(!isServiceRunning(RouteRecordingService.class)) {
            isRecording = false;
            stopBlinking();
            database = DatabaseHolder.getDatabase(getApplicationContext());
            // With no recording service running, any recorded state is stale. ActiveTable is reset
            // to the no-route name with Recording 0, and the pause bookkeeping below is cleared.
            database.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "ActiveTable (TableName TEXT, Recording INTEGER);");
            Cursor cursor = database.rawQuery("SELECT Recording FROM ActiveTable", null);

            try {
                // ActiveTable is kept to one row: insert it when empty, otherwise overwrite. An
                // empty where clause updates every row.
                if (cursor.getCount() == 0) {
                    database.execSQL("INSERT INTO ActiveTable Values('"
                            + "no_route_21864" + "',"
                            + (0) + ")");
                } else {
                    ContentValues values = new ContentValues();
                    values.put("TableName", "no_route_21864");
                    values.put("Recording", (0));
                    database.update("ActiveTable", values, "", null);
                }

            } catch (Exception e) {

            }
            cursor.close();

            //Since we know the service is not currently running, we make sure it is not falsely indicated as paused:
            SharedPreferences.Editor settingsEditor = prefs.edit();
            settingsEditor.putBoolean("paused_recording", false);
            settingsEditor.putLong("pauseTime", 0);
            settingsEditor.putLong("resumeTime", 0);
            settingsEditor.putLong("timeSpentInPauses", 0);
            settingsEditor.commit();

        }


        IntentFilter if1 = new IntentFilter("rrsgpsdata");
        d0.a_2 broadcastSender1 = d0.a_2.b(this.context);
        broadcastSender1.c(dataReceiver, if1);

        IntentFilter if2 = new IntentFilter("getelapsedtime");
        broadcastSender1.c(alarmReceiver, if2);

        IntentFilter if3 = new IntentFilter("ds_pedometer_immediate_data");
        broadcastSender1.c(bootReceiver, if3);

		IntentFilter if4 = new IntentFilter("notification_business");
		broadcastSender1.c(notificationReceiver, if4);


        //restart clock
        timer = new Timer();
        clockTask = new ClockTask(this);
        // First tick runs immediately, then every 1000 ms.
        timer.schedule(clockTask, 0, 1000);
        String backgroundTheme = prefs.getString("theme_pref", "black");
        exportImportAwarded = prefs.getBoolean("awardedExportImportPrivileges", false);

        //Set background color theme:
        if (backgroundTheme.equals("blue")) {
            findViewById(R.id.odometer_main_frame).setBackgroundResource(R.drawable
                    .custom_outline_blue);
            findViewById(R.id.travel_data_panel_main_frame).setBackgroundResource
                    (R.drawable.custom_outline_with_border_blue);
            findViewById(R.id.speed_container).setBackgroundResource(R.drawable
                    .background_blue_odometer);
            findViewById(R.id.calories_burned).setBackgroundResource(R.drawable
                    .calories_background_blue);
            findViewById(R.id.right_altitude_frame).setBackgroundResource(R.drawable
                    .embossed_button_blue);
            findViewById(R.id.round_button).setBackgroundResource(R.drawable
                    .unlock_background_blue);
        } else if (backgroundTheme.equals("pink")) {
            findViewById(R.id.odometer_main_frame).setBackgroundResource(R.drawable
                    .custom_outline_pink);
            findViewById(R.id.travel_data_panel_main_frame).setBackgroundResource
                    (R.drawable.custom_outline_with_border_pink);
            findViewById(R.id.speed_container).setBackgroundResource(R.drawable
                    .background_pink_odometer);
            findViewById(R.id.calories_burned).setBackgroundResource(R.drawable
                    .calories_background_pink);
            findViewById(R.id.right_altitude_frame).setBackgroundResource(R.drawable
                    .embossed_button_pink);
            findViewById(R.id.round_button).setBackgroundResource(R.drawable
                    .unlock_background_pink);
        } else {
            findViewById(R.id.odometer_main_frame).setBackgroundResource(R.drawable
                    .custom_outline_black);
            findViewById(R.id.travel_data_panel_main_frame).setBackgroundResource
                    (R.drawable.custom_outline_with_border_black);
            findViewById(R.id.speed_container).setBackgroundResource(R.drawable
                    .background_odometer);
            findViewById(R.id.calories_burned).setBackgroundResource(R.drawable
                    .calories_background_black);
            findViewById(R.id.right_altitude_frame).setBackgroundResource(R.drawable
                    .embossed_button_black);
            findViewById(R.id.round_button).setBackgroundResource(R.drawable
                    .unlock_background_black);

        }
        setTextColorRecursive(backgroundTheme, (ViewGroup) findViewById(R.id
                .travel_data_grid));
        String odometerColor = prefs.getString("odometer_background_pref", "wood");
        View odometerBackground = findViewById(R.id.background_container);

        if (odometerColor.equals("wood")) {
            odometerBackground.setBackgroundResource(R.drawable.gray_wood_rounded_corners);
        } else if (odometerColor.equals("metal")) {
            odometerBackground.setBackgroundResource(R.drawable.silver_mesh_rounded_edges);
        } else if (odometerColor.equals("leather")) {
            odometerBackground.setBackgroundResource(R.drawable.brown_leather_rounded_edges);
        } else if (odometerColor.equals("black")) {
            odometerBackground.setBackgroundColor(Color.BLACK);
        } else if (odometerColor.equals("gradient")) {
            odometerBackground.setBackgroundResource(R.drawable.linear_gradient_silver);
        } else if (odometerColor.equals("pink")) {
            odometerBackground.setBackgroundResource(R.drawable.pink_scrollwork_rounded_edges);
        } else if (odometerColor.equals("marble")) {
            odometerBackground.setBackgroundResource(R.drawable.marble_corners);
        }

        fixState = prefs.getString("goal_pref", "none");
        // Any unknown goal type leaves goalValue unchanged. The comparisons are case-sensitive, so
        // "Calories" must match the stored preference exactly.
        goalType = prefs.getString("goal_pref", "distance");
        try {
            if (goalType.equals("distance")) {
                // Distance and fat goals are stored as strings and parsed; time and calorie goals
                // are stored as ints.
                goalValue = Double.parseDouble(prefs.getString("distance_goal_value", "0"));
            } else if (goalType.equals("time")) {
                goalValue = prefs.getInt("time_goal_value", 0);
            } else if (goalType.equals("Calories")) {
                goalValue = prefs.getInt("calorie_goal_value", 0);
            } else if (goalType.equals("fat")) {
                goalValue = Double.parseDouble(prefs.getString("fat_goal_value", "0"));
            }
        } catch (NumberFormatException e) {
            //ignore
        }


        database = DatabaseHolder.getDatabase(getApplicationContext());
        database.execSQL("CREATE TABLE IF NOT EXISTS " +
                "ActiveTable (TableName TEXT, Recording INTEGER);");
        Cursor cursor = database.rawQuery("SELECT TableName, Recording " +
                "FROM ActiveTable", null);
        // Only the first ActiveTable row is read. Recording 0 means not recording; any other value
        // means recording.
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                routeTableName = cursor.getString(cursor.getColumnIndexOrThrow("TableName"));
                int currentRecording = cursor.getInt(cursor.getColumnIndexOrThrow("Recording"));
                cursor.close();
                if (currentRecording == (0)) {
                    isRecording = false;
                } else {
                    isRecording = true;
                    // The no-route name has no table behind it, so there is nothing to verify.
                    if (!routeTableName.equals("no_route_21864")) {

                        if (!isRecording) {
                            //do nothing
                        } else {

                            //Make sure route table still exists.

                            try {
                                // The table name is concatenated into the SQL unquoted, so it must
                                // be a valid SQL identifier. Recreating a missing table lets the
                                // SELECT below succeed. A table without these columns makes the
                                // SELECT throw, which triggers the reset.
                                database.execSQL("CREATE TABLE IF NOT EXISTS " +
                                        routeTableName + " (Name TEXT, Lat REAL, " +
                                        "Lng REAL, Time TEXT, Distance REAL," +
                                        " RouteDate TEXT, Altitude REAL, Calories REAL, " +
                                        "Speed REAL, Seconds INTEGER);");
                                cursor = database.rawQuery("SELECT Name, Lat, " +
                                                "Lng, Time, Distance, RouteDate, " +
                                                "Altitude, Calories, Speed FROM "
                                        + routeTableName, null);
                                if (cursor.getCount() > 0) {
                                    // The last row's Name becomes lastRouteName; an empty table
                                    // leaves the previous value.
                                    cursor.moveToLast();
                                    lastRouteName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                                }
                                if (!cursor.isClosed()) {
                                    cursor.close();
                                }
                            } catch (Exception e) {
                                //There was a problem with the SQL in this route table, and it needs to be
                                //reset.
                                isRecording = false;
                                // Reset path: stop the recording service and point ActiveTable
                                // back at the no-route name with Recording 0, the same reset as at
                                // the top of onResume.
                                routeTableName = "no_route_21864";
                                Intent intent = new Intent();
                                intent.setClassName(this, "com.torlenex.android" +
                                        ".pedometer.RouteRecordingService");
                                stopService(intent);
                                stopBlinking();

                                cursor = database.rawQuery("SELECT Recording FROM ActiveTable",
                                        null);
                                int value = cursor.getCount();

                                try {
                                    if (value == 0) {
                                        database.execSQL("INSERT INTO ActiveTable Values('"
                                                + "no_route_21864" + "',"
                                                + (0) + ")");
                                    } else {
                                        ContentValues values = new ContentValues();
                                        values.put("TableName", "no_route_21864");
                                        values.put("Recording", (0));
                                        database.update("ActiveTable", values, "", null);
                                    }

                                } catch (Exception e2) {

                                }
                                if (!cursor.isClosed()) {
                                    cursor.close();
                                }

                            }
                        }

                    }

                }
        } else {
            isRecording = false;
        }

        //Make sure that AllTables table exists.

        database.execSQL("CREATE TABLE IF NOT EXISTS " +
                "AllTables (Name TEXT, TableName TEXT, Date INTEGER," +
                " Calories INTEGER, Distance INTEGER, Time INTEGER);");
        cursor.close();

        // Read once per resume; a later change in the GPS setting is not seen until the next
        // onResume.
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);



        lastLabel = prefs.getString("odometer_pref", "analog");
        // Any value other than "analog" shows the digital odometer.
        if (lastLabel.equals("analog")) {
            digitalOdometer.setVisibility(View.INVISIBLE);
            analogOdometer.setVisibility(View.VISIBLE);
        } else {
            digitalOdometer.setVisibility(View.VISIBLE);
            analogOdometer.setVisibility(View.INVISIBLE);
        }

        unitSystem = prefs.getString("unit_pref", "metric");

        TextView distUnit = (TextView) findViewById(R.id.distance_unit);
        TextView speedUnit = (TextView) findViewById(R.id.speed_unit);
        // Only "us" switches to feet and mi/hr; every other value falls back to metric.
        if (unitSystem.equals("us")) {
            distUnit.setText("ft");
            speedUnit.setText("mi/hr");
        } else {
            distUnit.setText("m");
            speedUnit.setText("km/hr");
        }
        String calorieUnit = prefs.getString("energy_unit_pref", "calories");
        TextView calorieUnitText = (TextView) findViewById(R.id.calorie_unit);
        // Any energy setting other than "calories" shows kJ.
        if (calorieUnit.equals("calories")) {
            calorieUnitText.setText("Cal");
        } else {
            calorieUnitText.setText("kJ");
        }

        boolean paused_recording = prefs.getBoolean("paused_recording", false);

        //to make sure the record button is set to the right state:
        if (isRecording) {
            animateRecordingButton(true);
            if (paused_recording) {
                stopBlinking();
                openPanel();
            } else {
                startBlinkAnimation();
            }
        } else {
            stopBlinking();
        }
        //Poll at intervals in order to keep the display updated.
        Handler handler = new Handler();
        // The field keeps the latest poll task; the first run is after 50 ms.
        handler.postDelayed(pollTask = new PollTask(this, handler), 50);
        if (isServiceRunning(RouteRecordingService.class)) {
            // While the service is running, ask it to broadcast its current values now rather than
            // waiting for its next update.
            Intent fetchValuesBroadcastIntent = new Intent("ds_pedometer_fetch_service_values" +
                    "_immediately");
            d0.a_2 broadcastSender = d0.a_2.b(this);
            broadcastSender.d(fetchValuesBroadcastIntent);
        }
        if (active) {
            startCountdown();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Keys read back when the activity is recreated; they must stay the same on both sides.
        bundle.putBoolean("gpsMessageShown", this.gpsMessageShown);
        bundle.putBoolean("startingUp", this.startingUp);
        bundle.putBoolean("recording", this.isRecording);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!donated) {
			loadConsentForm();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops pending ad refreshes while the activity is not visible.
        handler2.removeCallbacks(adRefreshRunnable);

    }

    public boolean isNetworkConnected() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }


    public void showIconToast(View v) {
        // One toast is built with empty text; each known view sets its own text before showing it.
        // Unknown ids return without showing anything.
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);

        switch (v.getId()) {
            case R.id.right_altitude_frame:
                toast.setText("Maximum and minimum altitude");
                toast.show();
                break;
            case R.id.calories_burned:
                toast.setText("Calories burned");
                toast.show();
                break;
            case R.id.speed_container:
                toast.setText("Current speed");
                toast.show();
                break;
            case R.id.round_button:
                DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
                if (drawer.B(Gravity.START)) {
                    drawer.d(Gravity.START);
                }
                closeBottomHelpPanel(this.findViewById(R.id.pause_panel));

                androidx.fragment.app.w_2 manager = q0();
                MenuFragment existing = (MenuFragment) manager.i0("progressfragment");
                // The "progressfragment" tag finds an existing menu fragment, so it is reused
                // rather than a second one being created.
                if (existing == null) {
                    MenuFragment fragment = new MenuFragment();
                    E_2 transaction = manager.p();
                    transaction.p(R.id.progress_menu, fragment, "progressfragment");
                    transaction.h();
                } else {
                    E_2 transaction = manager.p();
                    transaction.p(R.id.progress_menu, existing, "progressfragment");
                    transaction.h();
                }

                ViewGroup infoPanel = (ViewGroup) this.findViewById(R.id.progress_menu);
                infoPanel.setClickable(true);
                // The click listener checks for the "open" tag before closing the panel.
                infoPanel.setTag("open");
                // Slide the panel up from the bottom
                TranslateAnimation translateAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f
                );
                translateAnimation.setDuration(450);
                translateAnimation.setFillAfter(true);
                infoPanel.startAnimation(translateAnimation);
                infoPanel.setVisibility(View.VISIBLE);
                infoPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag.equals("open")) {
                            closePanel();
                        }
                    }
                });
                break;
            default:
                return;

        }


    }

    public void showProgressExplanationDialog(View v) {


        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        final Dialog dialog;
        builder.setIcon(R.mipmap.green_question_mark_info);
        builder.setTitle("Information");
        builder.setMessage(R.string.progress_explanation);
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();
        // The custom background is applied to the dialog window after show().
        dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.progress_info_background);
    }

    public void showUnlockMessage(View view) {
        Toast.makeText(this, "Slide the button to the unlock position.",
                Toast.LENGTH_LONG).show();
    }
}
