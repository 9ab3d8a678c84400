package com.torlenex.android.pedometer;
import I1.i_2;
import I1.p_2;

import app.export.DatabaseHolder;
import app.export.UnitFormat;
import app.setup.MenuFragment;
import app.setup.StaticPageFragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import com.google.android.material.navigation.NavigationView;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;

/**
 * Main screen. It hosts the drawer, a slide panel and a help panel, handles Back, routes menu
 * items, gates import and export, and handles the location and storage permission results.
 */
public class MainGrid extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, MenuFragment.MenuListener {
    private d2.c_2 billingManager;
    // Ad
    private i_2 adView;

    // Flag for donations
    private boolean donated = false;

    // Number of times the Back button has been pressed
    private int backPressCount = 0;

    // Status of recording
    private boolean isRecording = false;


    private SQLiteDatabase database;

    private SharedPreferences prefs;
    /**
     * Either this flag or donation opens import and export, but the flag counts only within 24
     * hours of awardDateMs.
     */
    private boolean exportImportAwarded;

    private Timer timer;
    private ClockTask clockTask;
    private LocationDialogRunnable delayedStart;

    private TextView statusText;
    private TextView timerText;

    /**
     * This flag and locationPrompted together decide whether onPostCreate schedules the delayed
     * location dialog.
     */
    private boolean gpsEnabled = false;

    private boolean locationPrompted = false;

    private TextView[] textViews;
    private ElapsedTimeReceiver alarmReceiver;
    private TripDataReceiver bootReceiver;

    private TrackingReceiver dataReceiver;

    private RecordingStateReceiver notificationReceiver;

    private boolean active = true;

    /**
     * Public so DialogDismissReceiver can dismiss it and clear it.
     */
    public Dialog dialog;
    private Scroller scroller;
    /**
     * Set in onPostCreate only while speed data still needs updating. Otherwise it stays null.
     */
    private DialogDismissReceiver closeReceiver;

    private ImportResultReceiver importReceiver;
    private ExportResultReceiver exportReceiver;

    /**
     * Static, and holding the screen and view only through WeakReferences, so a broadcast arriving
     * late cannot keep a destroyed activity or its views alive. Every receiver below follows the
     * same pattern.
     */
    public static class ElapsedTimeReceiver extends BroadcastReceiver {
        WeakReference textViewRef;
        WeakReference gridRef;

        public ElapsedTimeReceiver (MainGrid mainGrid, TextView tv){
            textViewRef = new WeakReference(tv);
            gridRef = new WeakReference(mainGrid);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MainGrid mainGrid = (MainGrid) gridRef.get();
            // Updates are dropped once the activity is gone or destroyed, so a stale broadcast
            // never touches a dead screen.
            if (mainGrid == null || mainGrid.isDestroyed()) return;
            TextView textView = (TextView) textViewRef.get();
            if (textView == null || textView.getContext() == null) return; // Context of view became unavailable
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras == null){
                    return;
                }
                // Bundle.getLong returns 0 when "seconds" is absent, so an extras bundle without
                // it shows a zero elapsed time rather than failing.
                mainGrid.elapsedSeconds = extras.getLong("seconds");
                textView.setText(UnitFormat.formatElapsed(mainGrid.elapsedSeconds));
            }
        }

    }

    public static class ExportResultReceiver extends BroadcastReceiver {
        private WeakReference gridRef;
        public ExportResultReceiver(MainGrid mainGrid){
            gridRef = new WeakReference(mainGrid);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            MainGrid mainGrid = (MainGrid) gridRef.get();
            if (mainGrid == null) {
                return;
            }
            // Only two actions are handled. "close_progress" ends the export progress dialog, and
            // "export_result" reports completion with a toast.
            String intentString = intent.getAction();
            if (intentString.equals("close_progress")) {
                if (mainGrid.exportProgressDialog != null){
                    // A dismiss failure is swallowed so the field below is still cleared and later
                    // broadcasts see no dialog.
                    try{
                        mainGrid.exportProgressDialog.dismiss();
                    } catch (Exception e) {}
                    mainGrid.exportProgressDialog = null;
                }
                d0.a_2.b(context).e(this);
            } else if (intentString.equals("export_result")) {
                Toast.makeText(mainGrid, mainGrid.getString(R.string.export_toast_message), Toast.LENGTH_LONG).show();
            }



        }
    }

    private static class DialogDismissReceiver extends BroadcastReceiver {
        private WeakReference gridRef;

        public DialogDismissReceiver(MainGrid mainGrid) {
            gridRef = new WeakReference(mainGrid);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MainGrid mainGrid = (MainGrid) gridRef.get();
            if (mainGrid == null) {
                return;
            }
            // The dialog reference is cleared only after a successful dismiss of a showing dialog.
            if (mainGrid.dialog != null) {
                if (mainGrid.dialog.isShowing()) {
                    try {
                        mainGrid.dialog.dismiss();
                        mainGrid.dialog = null;
                    } catch (Exception e) {
                    }
                }
            }
            if (mainGrid.closeReceiver != null) {
                try {
                    d0.a_2.b(mainGrid).e(mainGrid.closeReceiver);
                } catch (Exception e) {
                }
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The order matters. Back first closes the slide panel, then the help panel, then
            // checks the drawer at the START edge, and only then falls through to the ActiveTable
            // update. Both panels must carry a non-null tag, or equals() throws.
            if (findViewById(R.id.panelBody).getTag().equals("open")) {
                closePanel();
                return true;
            } else {
                ViewGroup panel = (ViewGroup) findViewById(R.id.panel_fragment_container);
                if (panel.getTag().equals("open")){
                    closeBottomHelpPanel(panel);
                    return true;
                }
                DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawerLayout.B(GravityCompat.START)) {
                    drawerLayout.d(GravityCompat.START);
                    return true;
                } else {
                    database = DatabaseHolder.getDatabase(getApplicationContext());
                    database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);");
                    Cursor c = database.rawQuery("SELECT Recording FROM ActiveTable", null);
                    if (!isRecording) {
                        if (c.getCount() == 0) {
                            try {
                                // When not recording, ActiveTable is kept at exactly one row
                                // holding this TableName and Recording 0. An empty table gets an
                                // insert, and an existing one is overwritten. Write failures are
                                // swallowed so Back still proceeds.
                                database.execSQL("INSERT INTO ActiveTable Values('" + "no_route_21864" + "'," + 0 + ")");
                            } catch (Exception e) {}
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("TableName", "no_route_21864");
                            values.put("Recording", 0);
                            try {
                                // An empty where clause updates every row, which keeps the
                                // single-row state however many rows exist.
                                database.update("ActiveTable", values, "", null);
                            } catch (Exception e) {}

                        }
                        if (!c.isClosed()) {
                            c.close();
                        }
                    }
                }
            }
        }

        // This runs even when the earlier Back checks did not return. While not donated, Back is
        // always consumed here: an even count shows the share dialog, and an odd count opens
        // OtherAppsBanners and finishes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && !donated) {
            if (backPressCount%2 == 0) {
                showShareDialog();
            } else {
                Intent fbAds =  new Intent(this, OtherAppsBanners.class);
                startActivity(fbAds);
                finish();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_preferences:
                startActivity(new Intent(this, Preferences.class));
                // For non-donors, the interstitial is triggered right after the target screen is
                // started.
                if (!donated) {
                    showInterstitialAd();
                }
                break;
            case R.id.info_item:
                startActivity(new Intent(this,about.class));
                break;
            case R.id.getdonate:
                startActivity(new Intent(this, PurchaseApp.class));
                break;
            case R.id.otherapps:
                startActivity(new Intent(this, OtherApps.class));
                break;
            case R.id.route_list:
                Intent list_intent = new Intent(this, RouteList.class);
                list_intent.putExtra("donation", donated);
                startActivity(list_intent);
                if (!donated) {
                    showInterstitialAd();
                }
                break;
            case R.id.privacy_policy:
                showPrivacyPolicy(true,false);
                break;
            case R.id.help:

                closePanel();
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawer.B(GravityCompat.START)) {
                    drawer.d(GravityCompat.START);
                }
                FragmentManager fm = q0();
                StaticPageFragment df = (StaticPageFragment) fm.i0("helpfragment");
                // An existing fragment under "helpfragment" is reused instead of a second one
                // being created, so repeated Help taps never stack copies.
                if (df == null) {
                    df = new StaticPageFragment();
                    fm.p().b(R.id.panel_fragment_container, df, "helpfragment").g();
                } else {
                    fm.p().p(R.id.panel_fragment_container, df, "helpfragment").g();
                }
                ViewGroup view = (ViewGroup) findViewById(R.id.panel_fragment_container);
                view.setVisibility(View.VISIBLE);
                view.setClickable(true);
                // Slides in from one full panel height below (1.0 relative to self) to its resting
                // place (0). fillAfter keeps the final position once the animation ends.
                TranslateAnimation slide =  new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 1,
                        TranslateAnimation.RELATIVE_TO_SELF, 0);
                slide.setFillAfter(true);
                // 1000 ms, so the panel takes one second to arrive.
                slide.setDuration(1000);
                view.startAnimation(slide);
                // The "open" tag is what onKeyDown checks to close this panel on Back.
                view.setTag("open");
                break;

            case R.id.menu_statistics:
                database = DatabaseHolder.getDatabase(getApplicationContext());
                // The table is created if missing so the query below does not fail before any
                // activity has been recorded. With zero rows, a dialog is shown instead of opening
                // StatisticsII.
                database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
                Cursor c = database.rawQuery("SELECT Name FROM AllTables", null);
                if (c.getCount() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    TextView textView = (TextView) getLayoutInflater().inflate(R.layout.alertdialog_title,null);
                    textView.setText("Statistics");
                    builder.setCustomTitle(textView);

                    builder.setCancelable(true);
                    builder.setMessage("You have not recorded any activities, yet.  Statistics will be available after you complete your first activity.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    Intent statIntent = new Intent(this, StatisticsII.class);
                    startActivity(statIntent);
                    if (!donated) {
                        showInterstitialAd();
                    }
                }
                break;
            case R.id.menu_import: {
                // Up to API 28 (P), import needs WRITE_EXTERNAL_STORAGE. Without it the request is
                // made and the item returns. The user must choose the menu item again after
                // granting.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestStoragePermission();
                        return true;
                    }
                }
                String state = Environment.getExternalStorageState();
                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setTitle(getString(R.string.attention));
                    dialogBuilder.setMessage(getString(R.string.storage_required_message));
                    dialogBuilder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.show();
                    break;
                } else {
                    // Import opens for donors, or for others only while a one-day award is
                    // current. Otherwise the user is offered Cancel, Purchase or Watch Ad.
                    if (donated) {
                        showImportDialog();
                    } else {
                        long awardDate = prefs.getLong("awardDateMs", 0);
                        long thisDate = new Date().getTime();
                        // 86_400_000 ms is 24 h × 60 min × 60 s × 1000 ms, so an award unlocks
                        // import for one day from its stored time. With no stored award, awardDate
                        // defaults to 0 and the difference is far larger than this limit.
                        boolean dateCurrent = ((thisDate - awardDate) <= 86_400_000);
                        if (exportImportAwarded && dateCurrent) {
                            showImportDialog();
                        } else {
                            AlertDialog.Builder adb = new AlertDialog.Builder(this);
                            adb.setTitle(R.string.attention);
                            adb.setMessage(R.string.premium_feature_message);
                            adb.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            adb.setNegativeButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(MainGrid.this, PurchaseApp.class);
                                    startActivity(intent);
                                }
                            });
                            adb.setPositiveButton(R.string.button_watch_ad, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (billingManager != null) {
                                        billingManager.d(MainGrid.this, new p_2() {
                                            @Override
                                            public void a(d2.b_2 billingResult) {
                                                Toast toast = Toast.makeText(MainGrid.this, "You have been awarded Export / Import privileges for 1 day.", Toast.LENGTH_SHORT);
                                                toast.show();
                                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainGrid.this.getApplicationContext());
                                                // The flag and the award time are committed
                                                // separately. The in-memory flag is set as well, so
                                                // the new privilege applies in this session without
                                                // rereading preferences.
                                                settings.edit().putBoolean("awardedExportImportPrivileges", true).commit();
                                                exportImportAwarded = true;
                                                // Store the date of the award in long format.  Will lapse in ONE day.
                                                settings.edit().putLong("awardDateMs", new Date().getTime()).commit();
                                            }
                                        });
                                    } else {
                                        showAboutDialog();
                                        loadInterstitialAd2();
                                    }
                                }
                            });
                            adb.show();
                        }
                    }
                }
                break;
            }
            case R.id.menu_export: {
                // Same API 28 storage-permission gate as import.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestStoragePermission();
                        return true;
                    }
                }
                String state = Environment.getExternalStorageState();
                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setTitle(getString(R.string.attention));
                    dialogBuilder.setMessage(getString(R.string.storage_required_message));
                    dialogBuilder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.show();
                    return true;
                } else {
                    if (donated) {
                        showExportDialog(this);
                    } else {
                        long awardDate = prefs.getLong("awardDateMs", 0);
                        long thisDate = new Date().getTime();
                        // Same 24-hour window as import (24 × 60 × 60 × 1000 = 86,400,000 ms). A
                        // single award, under one pair of preference keys, unlocks both import and
                        // export.
                        boolean dateCurrent = ((thisDate - awardDate) <= 86_400_000);
                        if (exportImportAwarded && dateCurrent) {
                            showExportDialog(this);
                        } else {
                            AlertDialog.Builder adb = new AlertDialog.Builder(this);
                            adb.setTitle(R.string.attention);
                            adb.setMessage(R.string.premium_feature_message);
                            adb.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            adb.setNegativeButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(MainGrid.this, PurchaseApp.class);
                                    startActivity(intent);
                                }
                            });
                            adb.setPositiveButton(R.string.button_watch_ad, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (billingManager != null) {
                                        billingManager.d(MainGrid.this, new p_2() {
                                            @Override
                                            public void a(d2.b_2 billingResult) {
                                                Toast toast = Toast.makeText(MainGrid.this, "You have been awarded Export / Import privileges for 1 day.", Toast.LENGTH_SHORT);
                                                toast.show();
                                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainGrid.this.getApplicationContext());
                                                // Same award handling as import: both keys are
                                                // written, and the in-memory flag is set for this
                                                // session.
                                                settings.edit().putBoolean("awardedExportImportPrivileges", true).commit();
                                                exportImportAwarded = true;
                                                // Store the date of the award in long format.  Will lapse in ONE day.
                                                settings.edit().putLong("awardDateMs", new Date().getTime()).commit();
                                            }
                                        });
                                    } else {
                                        showAboutDialog();
                                        loadInterstitialAd2();
                                    }
                                }
                            });
                            adb.show();
                        }
                    }
                }
                break;
            }
            // This is the last case, so having no break does not matter. Every handled item still
            // reaches super.
            case R.id.version_notes: {
                Intent intent = new Intent(this, VersionNotes.class);
                intent.putExtra("show_button", false);
                startActivity(intent);
            }
        }
        // Handled items also pass through super, so its return value decides what is reported.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        if (adView != null){
            adView.c();
        }
        super.onPause();
        // A cancelled java.util.Timer cannot schedule again, so whatever restarts the clock must
        // create a new Timer.
        if (timer != null) {
            timer.cancel();
        }
        if (clockTask != null) {
            clockTask.cancel();
        }
        d0.a_2 broadcastSender = d0.a_2.b(this);
        if (dataReceiver != null) {
            broadcastSender.e(dataReceiver);
        }
        if (alarmReceiver != null) {
            broadcastSender.e(alarmReceiver);
        }
        if (bootReceiver != null) {
            broadcastSender.e(bootReceiver);
        }
        if (notificationReceiver != null) {
            broadcastSender.e(notificationReceiver);
        }
        if (importReceiver != null) {
            broadcastSender.e(importReceiver);
        }
        if (exportReceiver != null) {
            broadcastSender.e(exportReceiver);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The location prompt waits 3000 ms (3 s) after creation, and only while GPS is off and
        // the user has not yet been prompted.
        if (!gpsEnabled && !locationPrompted) {
            final Handler startDelayHandler = new Handler();
            delayedStart = new LocationDialogRunnable(this, startDelayHandler);
            try {
                startDelayHandler.postDelayed(delayedStart, 3000);
            } catch (Exception e) {}
        }


        if (donated) {
            showStartInstructions();
        }

        database = DatabaseHolder.getDatabase(getApplicationContext());
        // The table is created first so the count query works on a fresh install with no
        // activities yet.
        database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
        Cursor c1 = database.rawQuery("SELECT Name, TableName FROM AllTables", null);
        // Speed data is updated only when recorded activities exist and the flag is still false.
        // With no records there is nothing to update, so the flag is set at once and this path
        // never runs again.
        if (c1.getCount() > 0) {
            if (!prefs.getBoolean("speed_data_updated", false)) {
                // The close receiver is registered before the dialog is shown and the service
                // started, so the "close_updating_records_dg" broadcast cannot arrive unheard. The
                // dialog is not cancelable, so it stays up until that broadcast.
                closeReceiver = new DialogDismissReceiver(MainGrid.this);
                d0.a_2.b(getApplicationContext())
                        .c(closeReceiver, new IntentFilter("close_updating_records_dg"));
                dialog = new Dialog(MainGrid.this);
                dialog.setContentView(com.torlenex.android.pedometer.R.layout.updating_speed_data);
                dialog.setCancelable(false);
                dialog.show();
                SpeedDataUpdatingService.startUpdate(this);
            }
        } else {
            prefs.edit().putBoolean("speed_data_updated", true).commit();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // In this branch, denial handling checks ACCESS_FINE_LOCATION. Only the first grant result
        // is examined.
        if (requestCode == 33){
            // The permission and result arrays can arrive empty when the request is interrupted.
            // In that case nothing is done.
            if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0){
                if (grantResults[0] == PackageManager.PERMISSION_DENIED){
                    // With a rationale due, the reason is explained and the permission requested
                    // again. Cancel starts the countdown without location.
                    if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.attention);
                        builder.setMessage(R.string.location_permission_required_message);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                try {
                                    dialog.dismiss();
                                    requestLocationPermission();
                                } catch (Exception e) {}
                            }
                        });
                        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.cancel();
                                    startCountdown();
                                } catch (Exception e) {}
                            }
                        });
                        try {
                            builder.show();
                        } catch (Exception e) {}
                    } else{
                        // No rationale after a denial means the system will not show the prompt
                        // again. The only route left is app settings, and cancel still starts the
                        // countdown.
                        if (!shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)){
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.attention);
                            builder.setMessage(R.string.location_permission_required_message);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    try {
                                        dialog.dismiss();
                                        openAppSettings();
                                    } catch (Exception e) {}
                                }
                            });
                            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.cancel();
                                        startCountdown();
                                    } catch (Exception e) {}
                                }
                            });
                            try {
                                builder.show();
                            } catch (Exception e) {}
                        }
                    }
                } else {
                    // Location granted, so the start instructions follow directly.
                    showStartInstructions();
                }
            }

        } else if (requestCode == 849){ // Permission to WRITE_EXTERNAL_STORAGE requested
            if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0){
                if (grantResults[0] == PackageManager.PERMISSION_DENIED){
                    // With a storage rationale due, the reason is explained and the request
                    // repeated. Cancel only closes the dialog.
                    if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.attention);
                        builder.setMessage(R.string.storage_permission_required_message);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                try {
                                    dialog.dismiss();
                                    requestStoragePermission();
                                } catch (Exception e) {}
                            }
                        });
                        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.cancel();
                                } catch (Exception e) {}
                            }
                        });
                        try {
                            builder.show();
                        } catch (Exception e) {}
                    } else {
                        if (!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.attention);
                            builder.setMessage(R.string.storage_permission_settings_message);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    try {
                                        dialog.dismiss();
                                        // Storage cannot be requested again from here, so the
                                        // app's own details page is opened using a "package" URI
                                        // built from this package name.
                                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivity(settingsIntent);
                                    } catch (Exception e) {}
                                }
                            });
                            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.cancel();
                                    } catch (Exception e) {}
                                }
                            });
                            try {
                                builder.show();
                            } catch (Exception e) {}
                        }


                    }
                }
            }
        }
    }

}
