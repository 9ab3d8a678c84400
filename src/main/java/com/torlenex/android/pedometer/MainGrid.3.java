package com.torlenex.android.pedometer;

import app.export.DatabaseHolder;
import app.export.MediaFileUtils;
import app.export.UnitFormat;
import app.setup.MenuFragment;
import prompt.LimitPrompt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;

public class MainGrid extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, MenuFragment.MenuListener {

    private Context context;
    private SQLiteDatabase database;
    private boolean donated = false;
    private boolean active = true;
    public Dialog gpsDialog;
    private long lastToastTime = 0;
    public ProgressDialog exportProgressDialog;
    private android.widget.TextView statusText;
    private TextView[] textViews;
    private Scroller scroller;
    private String routeTableName = "no_route_21864";
    private boolean isRecording = false;
    private ExportResultReceiver exportReceiver;
    private SharedPreferences prefs;
    private CountdownRunnable exitCountdown = null;
    private InterstitialAd interstitialAd;

    /**
     * Holds the activity only through a WeakReference, so a broadcast that arrives after the
     * activity is gone does nothing. A new instance is registered for each export.
     */
    public static class ExportResultReceiver extends BroadcastReceiver {
        private WeakReference gridRef;

        public ExportResultReceiver(MainGrid activity) {
            gridRef = new WeakReference(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            MainGrid activity = (MainGrid) gridRef.get();
            if (activity == null) return;

            String action = intent.getAction();

            // "close_progress" ends an export. It dismisses the progress dialog and unregisters
            // this receiver. Any exception from dismiss is ignored, and the field is cleared
            // anyway so no stale dialog is kept.
            if (action.equals("close_progress")) {
                Dialog dialog = activity.exportProgressDialog;
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ignore) {}
                    activity.exportProgressDialog = null;
                }
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                return;
            }

            // "export_result" only shows a toast. The receiver stays registered until
            // "close_progress" arrives.
            if (action.equals("export_result")) {
                Toast.makeText(activity, activity.getString(R.string.no_tracks_to_export), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Counts down from 10 at one tick per second, shows the remaining count in an overlay, and
     * finishes the activity when the count reaches 0.
     */
    private static class CountdownRunnable implements Runnable {

        private int count = 10;
        private WeakReference activityRef;
        private Handler handler;
        private WeakReference textRef;


        private CountdownRunnable(MainGrid activity) {
            activityRef = new WeakReference(activity);
            handler = new Handler();
            ViewGroup layout = activity.findViewById(R.id.container);
            // When a root is given, inflate attaches exit_countdown to the container and returns
            // the container. So the findViewById below searches the whole container.
            ViewGroup view = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.exit_countdown, layout);
            TextView text = view.findViewById(R.id.exit_countdown);
            textRef = new WeakReference(text);
        }

        @Override
        public void run() {

            try {
                // The count drops before it is shown. The first run is posted at once and shows 9;
                // the tenth run, about 9 s later, shows 0 and calls finish.
                count--;
                TextView text = (TextView) textRef.get();
                MainGrid activity = (MainGrid) activityRef.get();
                // Once the view or the activity has been collected, the runnable stops posting
                // itself.
                if (text != null && activity != null) {
                    activity.locationPermissionPending = false;
                    text.setText(String.valueOf(count));
                    handler.postDelayed(this, 1000);
                    if (count <= 0) {
                        activity.finish();
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Lets the user pick GPX or KML and hands the export to FileExportService. Only one of the
     * "file" and "fileUri" extras is ever non-null.
     */
    public void showExportDialog(Context context) {

        Dialog dialog;

        final Dialog fdialog = new Dialog(context);
        fdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fdialog.setContentView(R.layout.export_dialog);
        dialog = fdialog;
        Button export = fdialog.findViewById(R.id.export);
        final RadioGroup setFormatGroup = fdialog.findViewById(R.id.set_format);
        final CheckBox emailSetting = fdialog.findViewById(R.id.cbAutoEmail);
        emailSetting.setVisibility(View.VISIBLE);
        export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean email = emailSetting.isChecked();
                // If no radio button is checked, getCheckedRadioButtonId returns -1 and these GPX
                // defaults apply.
                int fileType = 2;
                String ext = ".gpx";
                int format_choice = setFormatGroup.getCheckedRadioButtonId();
                if (format_choice == R.id.gpx) {
                    fileType = 2;
                    ext = ".gpx";
                } else if (format_choice == R.id.kml) {
                    fileType = 1;
                    ext = ".kml";
                }
                // Up to Android 9 the export goes to a File in public external storage. Later
                // versions use a Uri from MediaFileUtils instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    File appDirectory = new File(Environment.getExternalStorageDirectory(), "Documents/Walking_Odometer_Pro/Exported_Activities/");
                    // If the directory can neither be found nor created, nothing is exported and
                    // the dialog just closes.
                    if (appDirectory.isDirectory() || appDirectory.mkdirs()) {
                        Date date = new Date();
                        DateFormat df = DateFormat.getDateTimeInstance();
                        // Every character other than a word character, dot or hyphen becomes "_".
                        // The replace then makes one pass over the string: "a, b" gives "a__b" and
                        // then "a_b", but "a : b" gives "a___b" and then "a__b".
                        String display_date = df.format(date).replaceAll("[^\\w.-]", "_").replace("__", "_");
                        String fileName = display_date + ext;

                        File file11 = new File(appDirectory, fileName);
                        try {
                            //noinspection ResultOfMethodCallIgnored
                            file11.createNewFile();
                            Context c = context;
                            // The dialog is indeterminate and cancelable. It stays up until the
                            // service broadcasts "close_progress".
                            exportProgressDialog = ProgressDialog.show(context, c.getString(R.string.app_name), c.getString(R.string.generating_file), true, true);
                            // The receiver is registered before the service starts.
                            // LocalBroadcastManager does not queue broadcasts for receivers
                            // registered later.
                            exportReceiver = new ExportResultReceiver(MainGrid.this);
                            IntentFilter filter = new IntentFilter("close_progress");
                            filter.addAction("export_result");
                            LocalBroadcastManager.getInstance(MainGrid.this).registerReceiver(exportReceiver, filter);

                            Intent intent = new Intent();
                            intent.setClassName("com.torlenex.android.pedometer", "com.torlenex.android.pedometer.FileExportService");
                            intent.putExtra("trailName", (String) null);
                            intent.putExtra("tableName", (String) null);
                            intent.putExtra("file", file11);
                            intent.putExtra("fileType", fileType);
                            intent.putExtra("email", email);
                            intent.putExtra("googleEarth", false);
                            intent.putExtra("fileUri", (Serializable) null);

                            //start service
                            if (Build.VERSION.SDK_INT < 26) {
                                startService(intent);
                            } else {
                                startForegroundService(intent);
                            }
                        } catch (IOException | SecurityException ignore) {
                        }
                    }
                } else {
                    Date date = new Date();
                    DateFormat df = DateFormat.getDateTimeInstance();
                    String display_date = df.format(date).replaceAll("[^\\w.-]", "_").replace("__", "_");
                    String title = getString(2131886260) + "_" + display_date + ext;
                    String subDir = MediaFileUtils.getExportFolder();
                    // Drops the leading dot, so ".kml" becomes "kml" for the MIME lookup.
                    String ext2 = ext.substring(1);
                    String mime = MediaFileUtils.getMimeType(ext2);
                    Uri fileUri = MediaFileUtils.createFileUri(MainGrid.this, title, subDir, mime);
                    try {
                        Context c = MainGrid.this;
                        exportProgressDialog = ProgressDialog.show(context, c.getString(R.string.app_name), getString(R.string.generating_file), true, true);
                        exportReceiver = new ExportResultReceiver(MainGrid.this);
                        IntentFilter filter = new IntentFilter("close_progress");
                        filter.addAction("export_result");
                        LocalBroadcastManager.getInstance(MainGrid.this).registerReceiver(exportReceiver, filter);

                        Intent intent = new Intent();
                        intent.setClassName("com.torlenex.android.pedometer", "com.torlenex.android.pedometer.FileExportService");
                        intent.putExtra("trailName", (String) null);
                        intent.putExtra("tableName", (String) null);
                        intent.putExtra("file", (Serializable) null);
                        intent.putExtra("fileType", fileType);
                        intent.putExtra("email", email);
                        intent.putExtra("fileUri", fileUri);
                        intent.putExtra("googleEarth", false);

                        //start service
                        if (Build.VERSION.SDK_INT < 26) {
                            startService(intent);
                        } else {
                            startForegroundService(intent);
                        }
                    } catch (Exception ignore2) {
                    }
                }
                fdialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Any exception, such as an unknown package name, counts as not installed.
     */
    public boolean isPackageInstalled(String s) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(s, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows the hint at most once every 2.5 s. elapsedRealtime is used because it does not jump
     * when the wall clock is changed.
     */
    public void showThrottledHint() {

        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastToastTime > 2500) {
            Toast toast = Toast.makeText(context, R.string.alternate_instructions3, Toast.LENGTH_SHORT);
            toast.show();
            lastToastTime = currentTime;
        }
    }

    /**
     * Slides the panel down by its own height over 450 ms. The view's tag must already be set, and
     * a "closed" tag makes repeat calls return at once.
     */
    public void closeProgressPanel() {
        final View transparentGrayBackground = findViewById(R.id.transparent_background);
        if (transparentGrayBackground.getTag().equals("closed")) return;

        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);

        animation.setDuration(450);
        // Keeps the panel at its end position until the end listener hides it.
        animation.setFillAfter(true);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                try {
                    transparentGrayBackground.setVisibility(View.INVISIBLE);
                    transparentGrayBackground.setClickable(false);
                    // This tag is what the guard above checks on the next call.
                    transparentGrayBackground.setTag("closed");
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    MenuFragment mf = (MenuFragment) fragmentManager.findFragmentByTag("progressfragment");
                    if (mf != null) {
                        fragmentManager.p().n(mf).g();
                    }
                } catch (Exception ignore) {
                }
            }
        });
        transparentGrayBackground.startAnimation(animation);
    }

    public void showInterstitialAd() {
        // now is taken at call time, and this is the value stored once the ad shows.
        final long now = System.currentTimeMillis();
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        // at most one interstitial every four minutes
        if (Math.abs(now - prefs.getLong("last_interstitial", 0)) < 240000) {
            return;
        }
        if (interstitialAd != null && interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // A shown ad is spent, so it is dropped and the next one is loaded.
                    interstitialAd = null;
                    loadInterstitialAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // The time is recorded only when the ad actually shows. After a failure to
                    // show, the next call may try again.
                    prefs.edit().putLong("last_interstitial", now).apply();
                }
            });
            interstitialAd.show(this);
        }
    }

    public void showGpsResetDialog() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            Vibrator vibrator = vibratorManager.getDefaultVibrator();
            if (vibrator != null && vibrator.hasVibrator()) {
                // No initial delay, then three 1000 ms pulses with 400 ms gaps, about 3.8 s in
                // total. The -1 means the pattern plays once.
                long[] pattern = {0, 1000, 400, 1000, 400, 1000};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VibrationEffect vibe = VibrationEffect.createWaveform(pattern, -1);
                    vibrator.vibrate(vibe);
                } else {
                    //noinspection deprecation
                    vibrator.vibrate(pattern, -1);
                }
            }
        } else {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                long[] pattern = {0, 1000, 400, 1000, 400, 1000};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VibrationEffect vibe = VibrationEffect.createWaveform(pattern, -1);
                    vibrator.vibrate(vibe);
                } else {
                    //noinspection deprecation
                    vibrator.vibrate(pattern, -1);
                }
            }
        }

        AlertDialog.Builder dialog1 = new AlertDialog.Builder(this);
        dialog1.setTitle(R.string.app_name);
        dialog1.setIcon(2131689472);
        dialog1.setMessage(R.string.location_permission_message);
        dialog1.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog1.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Any SecurityException is ignored, and the confirmation toast below still
                    // appears.
                    resetGpsAidingData();
                } catch (SecurityException ignore) {
                }
                Context c = MainGrid.this;
                // A duration of 1 is Toast.LENGTH_LONG.
                Toast.makeText(c, c.getString(R.string.gps_data_reset), 1).show();
                dialog.dismiss();
            }
        });
        dialog1.show();
    }

    /**
     * The no-argument Handler binds to the calling thread's looper, so call this on the main
     * thread. Each call inflates a new overlay and starts a new countdown.
     */
    public void startExitCountdown() {
        exitCountdown = new CountdownRunnable(MainGrid.this);
        exitCountdown.handler.post(exitCountdown);
    }

    public void showPauseNotice() {

        final View pause = findViewById(R.id.pause2);
        pause.setVisibility(View.VISIBLE);

        // Slides in from one parent width to the right to the view's own place over 200 ms.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        pause.startAnimation(animation);
        // startOrResumeRecording checks for this "open" tag to decide whether to hide the notice.
        pause.setTag("open");
        pause.setClickable(true);
    }

    /**
     * Channels exist only from API 26 onward. Creating a channel with an existing id again only
     * updates its name and description.
     */
    public void createPedometerChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.pedometer_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("70749", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * queryMode decides whether back or an outside tap can close the dialog. With finish true, the
     * button also closes the activity. With finish false, the logo and margin are hidden and the
     * button reads "close".
     */
    public void showPrivacyPolicy(boolean queryMode, final boolean finish) {

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(queryMode);
        dialog.setContentView(R.layout.privacy_dialog);
        View image = dialog.findViewById(R.id.logo2);
        Button button1 = dialog.findViewById(R.id.btnTracks);
        if (!finish) {
            dialog.findViewById(R.id.svMargin).setVisibility(View.GONE);
            image.setVisibility(View.GONE);
            button1.setText(R.string.close);
        }
        WebView newFeatures = dialog.findViewById(R.id.privacy_policy);
        String lang = "privacy_policy_en";
        newFeatures.loadUrl("file:///android_asset/privacy/" + lang + ".html");
        // The dialog is as wide as the screen minus 32 dp.
        dialog.findViewById(R.id.main).getLayoutParams().width = width - UnitFormat.dpToPx(32.0f, MainGrid.this);

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (finish) {
                    finish();
                }
            }
        });
        dialog.show();
    }

    /**
     * Since && binds tighter than ||, a new recording starts when nothing is recording and either
     * no pause is stored or no route table is set. Resuming needs recording, paused and a real
     * table name. Every other state does nothing.
     */
    public void startOrResumeRecording() {
        boolean paused = prefs.getBoolean("paused_recording", false);
        boolean recording = isRecording;
        if (!recording && !paused || !recording && routeTableName.equals("no_route_21864")) {

            database = DatabaseHolder.getDatabase(getApplicationContext());
            database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, " +
                    "Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
            Cursor cursor = database.rawQuery("SELECT * FROM AllTables", null);

            // More than 15 rows in AllTables without a donation shows LimitPrompt instead. Up to
            // 15 saved rows still allow a new recording.
            if (cursor.getCount() > 15 && !donated) {
                LimitPrompt.show(context, prefs, paused);
            } else {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("deltaAltitudeSum", 0);
                editor.putInt("totalAltGain", 0);
                editor.putInt("totalAltLoss", 0);
                // Seeds far outside any real altitude, so the first reading replaces both the max
                // and the min.
                editor.putInt("maxAlt", -1000000);
                editor.putInt("minAlt", 1000000);
                editor.putLong("pauseTime", 0);
                editor.putLong("resumeTime", 0);
                editor.putLong("timeSpentInPauses", 0);
                // commit is synchronous, so these resets are stored before the recording starts.
                editor.commit();
                startRouteRecording(paused);
                View pauseBox = findViewById(R.id.pause2);
                // pause2 must carry a tag, or this equals call throws.
                if (pauseBox.getTag().equals("open")) {
                    hidePauseNotice(pauseBox);
                }
            }
        } else if (isRecording && paused && !routeTableName.equals("no_route_21864")) {
            // Resuming tells the recording services to restart, then clears the paused flag
            // synchronously.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("restart_route_recording_services"));
            startBlinkAnimation();
            prefs.edit().putBoolean("paused_recording", false).commit();
            animateRecordingButton(true);
            View pauseBox = findViewById(R.id.pause2);
            if (pauseBox.getTag().equals("open")) {
                hidePauseNotice(pauseBox);
            }
            gpsDialog = new Dialog(this, R.style.alert_dialog);
            gpsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            gpsDialog.setContentView(R.layout.gps_dialog);
            gpsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    // Clearing the field on dismiss keeps it non-null only while the dialog is
                    // showing.
                    gpsDialog = null;
                }
            });
            gpsDialog.show();
            gpsDialog.getWindow().setBackgroundDrawableResource(R.drawable.toast_background);
        }
    }

    public void createWalksChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.walks_channel__description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("8308341", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
