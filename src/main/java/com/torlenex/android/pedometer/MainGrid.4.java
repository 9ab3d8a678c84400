package com.torlenex.android.pedometer;

import broadcast.BroadcastSender;
import app.export.DatabaseHolder;
import app.setup.MenuFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.navigation.NavigationView;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MainGrid extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, MenuFragment.MenuListener {
    public Dialog gpsDialog;
    public boolean paused = false;
    private SQLiteDatabase database;
    private TextView statusText;
    private TextView minAltText;
    private TextView caloriesText2;
    private TextView[] statTextViews;
    private double distanceMeters;
    private ImageView logoImage;
    private SharedPreferences prefs;

    private boolean active = false;
    private boolean optionEnabled = true;
    private boolean serviceEnabled = true;
    private String routeTableName = "no_route_21864";
    private String lastRouteName = "no_route_21864";
    private boolean isRecording = false;
    private float longTermCalories = 0.0F;
    private int storedCount;
    private BlinkTask blinkTask;

    private Handler handler;

    /**
     * Posts itself again every second to swap the top image, making it blink. It holds the
     * activity and view through weak references, so a pending post does not keep them alive. It
     * stops once the activity is destroyed or the view is gone, or when stopBlinking removes it.
     */
    private static class BlinkTask implements Runnable {
        private WeakReference viewRef;
        private WeakReference gridRef;

        private BlinkTask(MainGrid activity, ImageView imageView) {
            gridRef = new WeakReference(activity);
            viewRef = new WeakReference(imageView);
        }

        @Override
        public void run() {
            MainGrid mainGrid = (MainGrid)gridRef.get();
            if (mainGrid == null || mainGrid.isDestroyed()) return;
            ImageView imageView = (ImageView)viewRef.get();
            if (imageView == null) return;
            // Even counts show append2 and odd counts show append1.
            switch(mainGrid.blinkCount%2) {
                case 0:
                    imageView.setImageResource(R.drawable.append2);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.append1);
                    break;
            }
            mainGrid.blinkCount++;
            mainGrid.handler.postDelayed(this, 1000);

        }
    }

    public void startRouteRecording(final boolean keepStats) {

        setKillListener(true);

        // Create custom dialog
        final Dialog dialog = new Dialog(MainGrid.this);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView((ViewGroup) getLayoutInflater().inflate(R.layout.route_name_layout, null));
        final EditText nameField = (EditText) dialog.findViewById(R.id.edittext1);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                nameField.setSelected(true);
                nameField.requestFocus();
            }
        });
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
        Button okButton = (Button) dialog.findViewById(R.id.ok_button);
        Calendar calendar = new GregorianCalendar();
        String s = DateFormat.getInstance().format(calendar.getTime());
        nameField.setText(s);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lastRouteName = nameField.getText().toString();
                // sqlEscapeString wraps the text in single quotes; the line below strips them
                // along with any the user typed. For example "My Walk (1)" becomes "My Walk _1_"
                // here and "MyWalk_1_" as a table name.
                lastRouteName = DatabaseUtils.sqlEscapeString(lastRouteName);

                // change all characters that might cause problems in the SQL statements
                lastRouteName = lastRouteName.replace("'", "");
                lastRouteName = lastRouteName.replace("\"", "");
                lastRouteName = lastRouteName.replace(",", "");
                lastRouteName = lastRouteName.replace('(', '_');
                lastRouteName = lastRouteName.replace(')', '_');

                // An empty name leaves both fields at "" and does nothing, so the dialog stays
                // open for another try.
                if (lastRouteName.length() > 0) {
                    routeTableName = lastRouteName;
                    routeTableName = routeTableName.replace(" ", "");
                    // A name of only spaces leaves nothing once they are removed, so "unnamed" is
                    // used. This also guarantees at least one character for the charAt(0) check
                    // and the do-while below.
                    if (routeTableName.equals("")) {
                        routeTableName = "unnamed";
                        lastRouteName = "unnamed";
                    }

                    // An unquoted SQL identifier may not start with a digit, so a leading
                    // underscore is added: "5k" becomes "_5k".
                    if (routeTableName.charAt(0) >= '0' && routeTableName.charAt(0) <= '9') {
                        routeTableName = "_" + routeTableName;
                    }


                    // replace every character that is not a letter, digit or underscore
                    int len = routeTableName.length();
                    int counter = 0;
                    do {
                        // Keeps only 0-9, A-Z, '_' and a-z; anything else becomes '_', so
                        // "Walk-2.5" gives "Walk_2_5".
                        if (routeTableName.charAt(counter) >= '0' && routeTableName.charAt(counter) <= 'z'
                                && (routeTableName.charAt(counter) <= '9' || routeTableName.charAt(counter) >= 'A')
                                && (routeTableName.charAt(counter) <= 'Z' || routeTableName.charAt(counter) >= '_')
                                && (routeTableName.charAt(counter) <= '_' || routeTableName.charAt(counter) >= 'a')) {

                        } else {
                            // replace() swaps every copy of this character and keeps the length,
                            // so len stays valid for the whole loop.
                            routeTableName = routeTableName.replace(routeTableName.charAt(counter), '_');
                        }
                        counter++;
                    } while (counter < len);


                    // An existing name does not dismiss the naming dialog; the alert below asks
                    // for a new name while the dialog stays open.
                    if (!hasTable(routeTableName)) {
                        database = DatabaseHolder.getDatabase(getApplicationContext());
                        database.execSQL("CREATE TABLE IF NOT EXISTS " + routeTableName
                                + " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL"
                                + ", RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");

                        // recording the tables' name and date of creation plus the total calories
                        // burned and total distance walked for the duration of the table's lifespan

                        database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT"
                                + ", TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
                        try {
                            Date date = new Date();
                            long milliSeconds = date.getTime();

                            // lastRouteName has had its quotes stripped, so it cannot end this
                            // string literal early. The calories, distance and time totals start
                            // at 0.
                            database.execSQL("INSERT INTO AllTables Values('" + lastRouteName + "','" + routeTableName + "',"
                                    + milliSeconds + "," + 0 + "," + 0 + "," + 0 + ")");

                        } catch (Exception e) {
                        }

                        database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT"
                                + ", Recording INTEGER);");
                        // ActiveTable holds at most one row. An empty table gets it inserted;
                        // otherwise the update with an empty where clause rewrites every row.
                        Cursor cursor = database.rawQuery("SELECT TableName FROM ActiveTable", null);
                        int count = cursor.getCount();//executing the query
                        if (count == 0) {
                            try {
                                database.execSQL("INSERT INTO ActiveTable Values('" + routeTableName + "'," + 1 + ")");
                            } catch (Exception e) {
                            }
                        } else {
                            ContentValues newValues = new ContentValues();
                            newValues.put("TableName", routeTableName);
                            newValues.put("Recording", 1);
                            try {
                                database.update("ActiveTable", newValues, "", null);
                            } catch (Exception e) {
                            }

                        }
                        cursor.close();

                        isRecording = true;

                        startBlinkAnimation();
                        dialog.dismiss();
                        if (!keepStats) {
                            distanceMeters = 0;
                            statusText.setText("---");
                            minAltText.setText("---");

                            scaleStepCountText(0);
                            caloriesText2.setText(String.valueOf(Math.round(0)));
                            updateOdometerDisplay(false);
                        }

                        if (serviceEnabled) {
                            Intent svcIntent = new Intent();
                            Bundle bundle = new Bundle();

                            bundle.putString("tableName", routeTableName);
                            bundle.putString("routeName", lastRouteName);

                            svcIntent.putExtras(bundle);
                            svcIntent.setClassName(getApplicationContext(), "com.torlenex.android.pedometer.RouteRecordingService");


                            // From API 26 a service started from the app must be a foreground
                            // service, so the service has to call startForeground soon after this.
                            if (Build.VERSION.SDK_INT < 26) {
                                startService(svcIntent);
                            } else {
                                startForegroundService(svcIntent);
                            }

                            gpsDialog = new Dialog(MainGrid.this, R.style.DialogStyle);
                            gpsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            gpsDialog.setContentView(R.layout.midnight_progress_dialog_layout);
                            gpsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Nulling the field on dismiss lets other code test gpsDialog
                                    // for null to tell whether the progress dialog is still
                                    // showing.
                                    gpsDialog = null;
                                }
                            });
                            gpsDialog.show();
                            gpsDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background_00);

                        }


                    } else { // hasTable(routeTableName) returned true

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainGrid.this);

                        // Setting Dialog Icon and Title
                        alertDialog.setIcon(R.drawable.ic_menu_info_details);

                        alertDialog.setTitle(getApplicationContext().getResources().getString(R.string.recording_channel_name));

                        // Setting Dialog Message
                        alertDialog.setMessage(lastRouteName + " exists.  Please choose another name.");
                        alertDialog.setCancelable(false);

                        // Setting Neutral (OK) Button
                        alertDialog.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
                        });

                        // Showing Alert Message
                        alertDialog.create().show();
                    }
                } // END of  if (lastRouteName.length() > 0)
            } // END of onClick(View v)
        });
    }

    public void createRecordingChannel() {
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not add a second one, so repeat calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.recording_channel_name);
            String description = getString(R.string.recording_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("470937", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    public void stopBlinking() {
        if (handler != null && blinkTask != null) {
            // A null token removes every pending post of blinkTask. The image is then reset so it
            // never stays on the other blink frame.
            handler.removeCallbacks(blinkTask, null);
        }
        ImageView topImage = (ImageView)findViewById(R.id.top_image2);
        topImage.setImageResource(R.drawable.append1);
    }

    public void closeBottomHelpPanel(final View v) {
        // The tag makes repeat clicks do nothing while the panel slides away or after it has
        // closed.
        if (v.getTag().equals("closed")) {
            return;
        }
        final Fragment helpFragment;
        FragmentManager fm = getSupportFragmentManager();
        helpFragment = fm.findFragmentById(v.getId());
        final FragmentTransaction ft;

        ft = fm.beginTransaction();
        if (helpFragment != null) {
            ft.n(helpFragment);
        }

        v.setClickable(false);
        // Slides the panel down by its own height over one second. fillAfter keeps it there until
        // it is made invisible.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        anim.setFillAfter(true);
        anim.setDuration(1000);
        v.startAnimation(anim);
        v.setTag("closed");
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {

                v.setVisibility(View.INVISIBLE);
                if (helpFragment != null) {
                    try {
                        // Deferred until the slide ends. Any exception is ignored, so the panel
                        // still closes.
                        ft.g();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    public void closeBottomPanel(View v) {
        closePanel();
    }

    /**
     * Holds the activity weakly, so a delayed post does not keep it alive. It broadcasts only
     * while the activity still exists.
     */
    public static class FinalizeDataRunnable implements Runnable {
        private WeakReference weakReference;
        public FinalizeDataRunnable(MainGrid instance) {
            weakReference = new WeakReference(instance);
        }

        @Override
        public void run() {
            MainGrid instance = (MainGrid) weakReference.get();
            if (instance != null && !instance.isDestroyed()) {
                BroadcastSender.getInstance(instance).sendBroadcast(new Intent("finalize_data"));
            }
        }
    }

    public void createSpeedUpdateChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.recording_channel_name);
            String description = getString(R.string.recording_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("update_spd_dta", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }

    public void resetRecording() {
        if (isServiceRunning(RouteRecordingService.class)) {
            // Asks the running service to send its current values before the finalize broadcast,
            // which is posted 300 ms later below.
            Intent i = new Intent("ds_pedometer_fetch_service_values_immediately");
            BroadcastSender.getInstance(this).sendBroadcast(i);
        }
        View notice = findViewById(R.id.pause_notice);
        if (notice.getTag().equals("open")) {
            hidePauseNotice(notice);
        }

        isRecording = false;
        stopBlinking();
        Handler handler = new Handler();
        long delay = 300;
        handler.postDelayed(new FinalizeDataRunnable(this), delay);
        // The sentinel table name marks that no route is being recorded. It is the same value the
        // fields start with.
        routeTableName = "no_route_21864";
        // commit() writes synchronously, so the saved total and the cleared pause state are stored
        // before this method returns.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("longTermCaloriesTot", longTermCalories);
        editor.putBoolean("paused_recording", false);
        editor.putLong("pauseTime", 0);
        editor.putLong("resumeTime", 0);
        editor.putLong("timeSpentInPauses", 0);
        editor.commit();

        logoImage.setImageDrawable(getResources().getDrawable(R.drawable.old_logo));
        paused = false;
        if (!active) {
            showInterstitialAd();
        }
    }

    public void resetGpsAidingData() {
        // Returns early without a network connection, because the XTRA and time injections
        // requested below download their data.
        if (!isNetworkConnected()) {
            return;
        }
        Context context = getApplicationContext();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Bundle bundle;
        // Clears the GPS receiver's stored aiding data, then forces fresh XTRA and time data to be
        // injected.
        lm.sendExtraCommand("gps", "delete_aiding_data", null);
        bundle = new Bundle();
        lm.sendExtraCommand("gps", "force_xtra_injection", bundle);
        lm.sendExtraCommand("gps", "force_time_injection", bundle);
    }
}
