package com.torlenex.android.pedometer;

import app.setup.MenuFragment;
import app.export.UnitFormat;
import I1.i_2;
import I1.m_2;
import I1.p_2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import com.google.android.material.navigation.NavigationView;
import java.lang.ref.WeakReference;
import java.util.Date;

public class MainGrid extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, MenuFragment.MenuListener {

    private V1.a_2 interstitialAd;

    private d2.c_2 billingManager;

    private SharedPreferences prefs;

    private TextView distanceText3;

    private TextView goalText;
    /**
     * One metre is 3.28084 ft, so for example 1000 m shows as about 3281 ft.
     */
    private double feetPerMeter = 3.28084;

    public ProgressDialog progressDialog;

    public ProgressDialog exportProgressDialog;

    public Dialog dialog;

    private DialogDismissReceiver closeReceiver;

    private AdLoadRunnable adLoader;

    private TextView[] textViews;

    private TextView[] dashboardTexts;

    private long elapsedSeconds = 0L;

    /**
     * Kept in memory alongside the awardDateMs preference; the export and import checks need both.
     */
    private boolean exportImportAwarded; //set when export/import privileges have been awarded

    private i_2 adView;

    private View contentView;

    Handler handler2;

    private Scroller scroller;

    private boolean locationPermissionPending = false;

    private boolean active = true;

    AdRefreshRunnable adRefreshRunnable;

    private boolean adShown = false; //set once the banner ad has loaded

    private boolean donated = false; //true when the user has a paid version

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.optionsMenu) {
            Intent i = new Intent(this, Preferences.class);
            startActivity(i);
            // Interstitials are shown only for users without the paid version, here and for the
            // routes item.
            if (!donated) {
                showInterstitialAd();
            }
        }
        else if (item.getItemId() == R.id.otherApps) {
            Intent i = new Intent(this, OtherApps.class);
            startActivity(i);
        }
        else if (item.getItemId() == R.id.about) {
            Intent i = new Intent(this, about.class);
            startActivity(i);
        }
        else if (item.getItemId() == R.id.share) {
            //share the app
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            String shareBody = getString(R.string.tellFriends) ;
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Take this for a walk!");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(shareIntent, "Share Walking Odometer Pro"));
        }
        else if (item.getItemId() == R.id.website) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
            startActivity(i);
        }
        else if (item.getItemId() == R.id.routes) {
            Intent i = new Intent(this, RouteList.class);
            startActivity(i);
            if (!donated) {
                showInterstitialAd();
            }
        }

        else if (item.getItemId() == R.id.progress) {
            closeBottomHelpPanel(findViewById(R.id.helpPanel));
            // Reuse the existing fragment with the same tag if there is one
            FragmentManager fm = getSupportFragmentManager();
            // The tag lets a later tap reuse the fragment already in the manager rather than build
            // a new one. Both branches replace into the same container with the same tag.
            MenuFragment oldPf = (MenuFragment) fm.findFragmentByTag("progressfragment");
            if (oldPf == null) {
                MenuFragment pf = new MenuFragment();
                // Open the help panel
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.helpPanelContainer, pf, "progressfragment");
                ft.commit();
            } else {
                // Open the help panel
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.helpPanelContainer, oldPf, "progressfragment");
                ft.commit();
            }
            ViewGroup vg = findViewById(R.id.helpPanelContainer);
            vg.setClickable(true);
            // The click listener below closes the panel only while this tag reads "open".
            vg.setTag("open");

            // Slides up from one full panel height below its final place, over 450 ms.
            // setFillAfter keeps the end position after the animation finishes.
            TranslateAnimation anim = new TranslateAnimation(//the help panel slides up from below
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 1,
                    TranslateAnimation.RELATIVE_TO_SELF, 0);
            anim.setDuration(450);
            anim.setFillAfter(true);
            vg.startAnimation(anim);
            vg.setVisibility(View.VISIBLE);

            vg.setOnClickListener(new View.OnClickListener() {//if the help panel is clicked, it will close the panel

                @Override
                public void onClick(View v) {
                    if (v.getTag().equals("open")) {
                        closePanel();
                    }
                }
            });
        }
        else if (item.getItemId() == R.id.imports){
            // The storage permission is only requested on API 28 and below. Returning here also
            // skips the drawer close at the end of this method.
            if (Build.VERSION.SDK_INT <= 28 && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
                return true;
            }
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//If the storage device is inaccessible, then...
                AlertDialog.Builder bld = new AlertDialog.Builder(this);
                bld.setTitle(getString(R.string.error));
                bld.setMessage(getString(R.string.notMounted));
                bld.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                bld.show();

            } else {//if it IS accessible, then...

                if (donated) {//If user has a paid version, then import without asking for ad...
                    showImportDialog();
                }
                else if (System.currentTimeMillis() - prefs.getLong("awardDateMs", 0) <= 86400000  //If the user has received export/import privileges within the last day, then go ahead and import
                        && exportImportAwarded) {
                    showImportDialog();
                }

                else {//If user does not have a paid version, then ask for ad...

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.exportImportRequiresPrivilege);
                    builder.setNeutralButton(R.string.maybeLater, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.gotoPurchasePage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            Intent intent = new Intent(MainGrid.this, PurchaseApp.class);
                            startActivity(intent);
                        }
                    });
                    builder.setPositiveButton(R.string.earnPrivilege, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            // Without a billingManager no reward can be earned here, so the about
                            // dialog is shown and an interstitial load is started instead.
                            if (billingManager != null) {
                                billingManager.d(MainGrid.this, new p_2() {
                                    @Override
                                    public void a(d2.b_2 rewardItem) {
                                        // Handle the reward.
                                        Toast.makeText(MainGrid.this, "You have been awarded Export / Import privileges for 1 day.", Toast.LENGTH_SHORT).show();
                                        // The flag and the timestamp are committed synchronously.
                                        // The in-memory field is also set, so the next menu tap
                                        // passes the check without rereading preferences.
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                        prefs.edit().putBoolean("awardedExportImportPrivileges", true).commit();
                                        exportImportAwarded = true;
                                        prefs.edit().putLong("awardDateMs", System.currentTimeMillis()).commit();
                                    }
                                });
                            }
                            else {
                                showAboutDialog();
                                loadInterstitialAd2();
                            }
                        }
                    });
                    builder.show();
                }
            }
        }

        else if (item.getItemId() == R.id.exports) {
            // Same API 28 gate as import. The early return leaves the drawer open while the
            // permission request runs.
            if (Build.VERSION.SDK_INT <= 28 && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
                return true;
            }

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//If the storage device is inaccessible, then...
                AlertDialog.Builder bld = new AlertDialog.Builder(this);
                bld.setTitle(getString(R.string.error));
                bld.setMessage(getString(R.string.notMounted));
                bld.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                bld.show();

            } else {//if it IS accessible, then...

                if (donated) {//If user has a paid version, then export without asking for ad...
                    showExportDialog(this);
                }
                else if (System.currentTimeMillis() - prefs.getLong("awardDateMs", 0) <= 86400000  //If the user has received export/import privileges within the last day, then go ahead and export
                        && exportImportAwarded) {
                    showExportDialog(this);
                }

                else {//If user does not have a paid version, then ask for ad...
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.exportImportRequiresPrivilege);
                    builder.setNeutralButton(R.string.maybeLater, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.gotoPurchasePage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            Intent i = new Intent(MainGrid.this, PurchaseApp.class);
                            startActivity(i);
                        }
                    });
                    builder.setPositiveButton(R.string.earnPrivilege, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();

                            if (billingManager != null) {
                                billingManager.d(MainGrid.this, new p_2() {
                                    @Override
                                    public void a(d2.b_2 rewardItem) {
                                        // Handle the reward.
                                        Toast.makeText(MainGrid.this, "You have been awarded Export / Import privileges for 1 day.", Toast.LENGTH_SHORT).show();
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                        prefs.edit().putBoolean("awardedExportImportPrivileges", true).commit();
                                        exportImportAwarded = true;
                                        prefs.edit().putLong("awardDateMs", System.currentTimeMillis()).commit();
                                    }
                                });
                            }
                            else {
                                showAboutDialog();
                                loadInterstitialAd2();
                            }
                        }
                    });
                    builder.show();
                }
            }
        }

        else if (item.getItemId() == R.id.privacyPolicy) {
            showPrivacyPolicy(true, false);
        }

        // Reached by every item except the two permission early returns. The method always reports
        // the item as handled.
        DrawerLayout dl = findViewById(R.id.drawerLayout);
        dl.closeDrawer(GravityCompat.START);

        return true;
    }

    public void upgradeApp (View v) {
        startActivity(new Intent(this, PurchaseApp.class));
    }

    /**
     * Holds the activity and the text view only weakly, so a still-registered receiver does not
     * keep them alive. Every reference is checked before use.
     */
    public static class ElapsedTimeReceiver extends BroadcastReceiver {

        WeakReference textViewRef;
        WeakReference gridRef;

        public ElapsedTimeReceiver(MainGrid grid, TextView tv) {
            this.textViewRef = new WeakReference<>(tv);
            gridRef = new WeakReference<>(grid);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid == null) {
                return;
            }
            if (grid.isDestroyed()) {
                return;
            }

            TextView tv = (TextView) textViewRef.get();
            if (tv == null) {
                return;
            }
            if (tv.getContext() == null) {
                return;
            }
            if (intent == null) {
                return;
            }
            Bundle b = intent.getExtras();
            if (b == null) {
                return;
            }
            // The count is stored on the activity as well as shown. A missing "seconds" extra
            // reads as 0.
            grid.elapsedSeconds = b.getLong("seconds");
            tv.setText(UnitFormat.formatElapsed(grid.elapsedSeconds));
        }
    }

    @Override
    public void bindTitle(TextView v) {
        String goalType = "";
        // The values are matched exactly and with case. "Calories" is capitalised unlike the
        // others, and any other or missing value shows "---".
        if (prefs.getString("goal_pref", "none").equals("time")) {
            goalType = "Time";
        } else if ( prefs.getString("goal_pref", "none").equals("distance")){
            goalType = "Distance";
        } else if ( prefs.getString("goal_pref", "none").equals("Calories")){
            goalType = "Energy";
        } else if ( prefs.getString("goal_pref", "none").equals("fat")){
            goalType = "Weight Loss";
        } else {
            goalType = "---";
        }
        String goalVal = buildGoalSummary(goalType);
        v.setText(goalVal);
    }

    public void loadInterstitialAd () {
        I1.g_2 adRequest = new I1.g_2.a_2().k();

        V1.a_2.b(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000", adRequest,
                new V1.b_2() {
                    @Override
                    public void a(m_2 loadAdError) {
                        // Drop the ad and retry in 30 seconds
                        interstitialAd = null;
                        if (adLoader != null) {
                            adLoader.handler.removeCallbacks(adLoader, null);
                        }
                        // A Handler made here runs its posts on the looper of the thread that
                        // receives this callback.
                        Handler h = new Handler();
                        adLoader = new AdLoadRunnable(MainGrid.this, h);
                        h.postDelayed(adLoader, 30000);
                    }

                    @Override
                    public void b(Object ad) {
                        // The interstitial ad reference will be null until
                        // an ad is loaded.
                        setInterstitialAd((V1.a_2) ad);
                    }

                    public void setInterstitialAd(V1.a_2 ad) {
                        interstitialAd = ad;
                    }
                });
    }

    private static class TimeTextHandler extends Handler {

        WeakReference textViewRef;
        Date date;

        public TimeTextHandler(Date date, TextView tv) {
            this.textViewRef = new WeakReference<>(tv);
            this.date = date;
        }

        @Override
        public void handleMessage(Message msg) {
            TextView currentTimeText = (TextView) textViewRef.get();
            if (currentTimeText == null) {
                return;
            }
            if (currentTimeText.getContext() == null) {
                return;
            }

            String timeVal = (String) msg.obj; //display the formatted time

            // A lower-cased copy is used only for the test; the original text keeps its case in
            // the span. For "7:05 PM" the last space is at 4, so the span covers "PM" from 5 to 7
            // at 0.58 size.
            String amVal = timeVal.toLowerCase();
            if ((amVal.endsWith(" am") || amVal.endsWith(" pm"))) {//if ends with AM or PM, make the am/pm smaller
                try {
                    SpannableString sp = new SpannableString(timeVal);
                    int start = timeVal.lastIndexOf(" ");
                    // The end test above already proves a space exists, so start stays at -1 only
                    // if that test changes.
                    if (start != -1) start = start + 1;
                    sp.setSpan(new RelativeSizeSpan(0.58f), start, timeVal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//make the am/pm smaller
                    currentTimeText.setText(sp);
                } catch (Exception e) {
                    currentTimeText.setText(timeVal);
                }
            } else {
                currentTimeText.setText(timeVal);
            }
        }
    }

    private static class DialogDismissReceiver extends BroadcastReceiver {

        private WeakReference gridRef;

        public DialogDismissReceiver(MainGrid grid) {
            super();
            gridRef = new WeakReference(grid);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid == null) {
                return;
            }
            // Only a dialog that is still showing is dismissed. The field is cleared after a
            // successful dismiss so later checks see no dialog.
            if (grid.dialog != null && grid.dialog.isShowing()) {
                try {
                    grid.dialog.dismiss();
                    grid.dialog = null;
                } catch (Exception e) {
                }
            }
            // Any exception from unregistering closeReceiver is ignored, like one from the dismiss
            // above.
            if (grid.closeReceiver != null) {
                try {
                    d0.a_2.b(grid).e(grid.closeReceiver);
                } catch (Exception e) {
                }
            }
        }
    }

    private static class ImportResultReceiver extends BroadcastReceiver {

        private WeakReference gridRef;

        public ImportResultReceiver(MainGrid grid) {
            super();
            gridRef = new WeakReference(grid);
        }

        public void showMessageDialog(String msg) {
            Context c = (MainGrid)gridRef.get();
            if (c == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(c.getString(R.string.error));
            builder.setMessage(msg);
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            });
            builder.show();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid == null) {
                return;
            }

            String action = intent.getAction();

            if (action.equals("close_progress")) {
                if (grid.progressDialog != null) {
                    try {
                        grid.progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                // Cleared even if dismiss threw, so the activity never keeps a dialog reference
                // after "close_progress".
                grid.progressDialog = null;
                d0.a_2.b(context).e(this);


            } else if(action.equals("import_result")) {
                String str = intent.getStringExtra("broadcast_msg");
                if (str == null) {
                    // A null message becomes a single space so the dialog always gets a string.
                    str = " ";
                }
                showMessageDialog(str);
            }
        }
    }

    public static class ExportResultReceiver extends BroadcastReceiver {

        private WeakReference gridRef;

        public ExportResultReceiver(MainGrid grid) {
            super();
            gridRef = new WeakReference(grid);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid == null) {
                return;
            }

            String action = intent.getAction();

            if (action.equals("close_progress")) {

                if (grid.exportProgressDialog != null) {
                    try {
                        grid.exportProgressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                // Same clearing as for import: exportProgressDialog is nulled whatever dismiss
                // did.
                grid.exportProgressDialog = null;
                d0.a_2.b(context).e(this);

            } else if(action.equals("export_result")) {
                Toast toast = Toast.makeText(grid, grid.getString(R.string.ExportedToRoutes), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Makes the view visible and clickable when posted. Nothing happens once the activity is
     * destroyed or the view is collected.
     */
    private static class ShowViewRunnable implements Runnable {

        private WeakReference gridRef;
        private WeakReference viewRef;

        private ShowViewRunnable(MainGrid grid, View view) {
            super();
            gridRef = new WeakReference(grid);
            viewRef = new WeakReference(view);
        }

        @Override
        public void run() {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid == null) {
                return;
            }
            if (grid.isDestroyed()) {
                return;
            }
            View view = (View) viewRef.get();
            if (view == null) {
                return;
            }
            view.setVisibility(View.VISIBLE);
            view.setClickable(true);
        }
    }

    private static class CountdownRunnable implements Runnable {

        private WeakReference textRef;
        private WeakReference activityRef;
        /**
         * count is decremented before display, so the first run shows 9. The tenth run, ten
         * seconds after the first, shows 0 and finishes the activity.
         */
        private int count = 10;
        private Handler h;

        private CountdownRunnable(MainGrid a) {
            activityRef = new WeakReference(a);
            h = new Handler();
            ViewGroup vg = a.findViewById(R.id.countdownContainer);
            LayoutInflater li = a.getLayoutInflater();
            // Inflating with the container as root attaches the layout to it and returns the
            // container, so countNum is looked up there.
            vg = (ViewGroup) li.inflate(R.layout.audio_tap_to_stop, vg);
            TextView tv = vg.findViewById(R.id.countNum);
            textRef = new WeakReference(tv);
        }

        @Override
        public void run() {
            try {
                count--;
                TextView tv = (TextView) textRef.get();
                MainGrid a = (MainGrid) activityRef.get();
                if (tv == null || a == null) {
                    return;
                }
                // Every tick clears the pending location-permission flag on the activity.
                a.locationPermissionPending = false;
                tv.setText(String.valueOf(count));
                // The next tick is posted before the finish check, and any exception in a tick is
                // swallowed.
                h.postDelayed(this, 1000);

                if (count <= 0) {
                    a.finish();
                }
            } catch (Exception e) {
            }
        }
    }

    static class AdRefreshRunnable implements Runnable {
        private WeakReference gridRef;

        private AdRefreshRunnable(MainGrid grid) {
            gridRef = new WeakReference(grid);
        }

        @Override
        public void run() {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid == null || grid.isDestroyed()) {
                return;
            }

            // A fresh request is built for every refresh rather than reusing one.
            I1.g_2 adRequest = new I1.g_2.a_2().k();
            grid.adView.b(adRequest);
        }
    }

    private static class AdLoadRunnable implements Runnable {

        private WeakReference gridRef;
        private Handler handler;

        public AdLoadRunnable(MainGrid grid, Handler h) {
            super();
            gridRef = new WeakReference(grid);
            handler = h;
        }

        @Override
        public void run() {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid == null) {
                return;
            }
            grid.loadInterstitialAd();
        }
    }

    //Banner ad listener; shows the fallback view when the ad fails to load
    public static class PromoAdListener extends I1.d_2 {

        private WeakReference gridRef;

        private PromoAdListener(MainGrid grid) {
            gridRef = new WeakReference(grid);
        }

        @Override
        public void d() {

        }

        @Override
        public void e(m_2 adError) {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid == null || grid.isDestroyed()) {
                return;
            }
            // On failure the banner is hidden and contentView is shown in its place. For error
            // code 2 the fallback gets no click action; any other code makes it open a store
            // listing.
            grid.adView.setVisibility(View.GONE);
            grid.contentView.setVisibility(View.VISIBLE);
            if (adError.a() == 2) {
                grid.contentView.setOnClickListener(null);
            } else {
                grid.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.gpswaypointsnavigator"));
                        grid.startActivity(i);
                    }
                });

            }
            // The earlier refresh is removed before posting, so only one banner reload waits,
            // 30000 ms after each failure.
            grid.handler2.removeCallbacks(grid.adRefreshRunnable);
            grid.handler2.postDelayed(grid.adRefreshRunnable, 30000);
        }

        @Override
        public void f() {

        }

        @Override
        public void i() {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid == null || grid.isDestroyed()) {
                return;
            }
            // adShown is set on the first load and never cleared in this listener. A loaded banner
            // replaces the fallback view.
            grid.adShown = true;
            grid.contentView.setVisibility(View.GONE);
            grid.adView.setVisibility(View.VISIBLE);
        }

        @Override
        public void j() {

        }
    }

    //Starts the frame animation set as the image view's background.
    public static class AnimationStartRunnable implements Runnable {

        private WeakReference gridRef;
        public WeakReference viewRef;

        public AnimationStartRunnable(MainGrid grid, ImageView v) {
            this.gridRef = new WeakReference(grid);
            this.viewRef = new WeakReference(v);
        }

        @Override
        public void run() {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid == null || grid.isDestroyed()) {
                return;
            }
            ImageView v = (ImageView) viewRef.get();
            if (v == null) {
                return;
            }
            // The background must be an AnimationDrawable, or the cast throws. It is started from
            // a posted runnable only while the activity is alive and the view is still held.
            AnimationDrawable frameAnimation = (AnimationDrawable) v.getBackground();
            frameAnimation.start();
        }
    }


}
