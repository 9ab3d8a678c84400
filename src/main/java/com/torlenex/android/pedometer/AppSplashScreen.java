/*
 * Launch activity that picks the first screen from flags in the default shared preferences, starts
 * that screen and finishes itself at once, so it never stays on the back stack. Before routing, it
 * records the highest app version code seen so far under last_version_num. NotificationSetupScreen
 * sets app_setup_complete, which later sends launches past the location setup step.
 */
package com.torlenex.android.pedometer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class AppSplashScreen extends AppCompatActivity {


    private Handler handler;

    private LaunchTask launchTask;
    private FinishTask finishTask;
    private Handler exitHandler;
    private boolean isFirstRun = true;
    private final int activityRequestCode = 87342;


    /**
     * Returns the installed package's versionCode, or 0 if the package lookup fails. Since the
     * stored value starts at 0 and only grows, a failed lookup never overwrites it.
     */
    private int readAppVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // version code stays 0
        }
        return versionCode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result with request code 87342 closes this screen; every other result is ignored.
        if (requestCode == activityRequestCode) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before super.onCreate and before any content is
        // set. The splash screen is also installed ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        androidx.core.splashscreen.SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int old_version = prefs.getInt("last_version_num", 0);
        int new_version = readAppVersionCode();
        // The stored code only moves up: with 12 stored, installing 13 writes 13, while installing
        // 11 leaves 12. commit writes synchronously, before routing begins.
        if (new_version > old_version) {
            prefs.edit().putInt("last_version_num", new_version).commit();
        }

        Intent i;
        // Routing order: terms not accepted goes to TOSAgreement. Terms accepted but setup
        // unfinished goes to LocationSetupScreen. Setup done with usingAppForFirstTime still true
        // (its default) goes to SetupPagingActivity. Otherwise MainGrid.
        if (prefs.getBoolean("tos_accepted", false)) {
            if (prefs.getBoolean("app_setup_complete", false)) {
                if (prefs.getBoolean("usingAppForFirstTime", true)) {
                    i = new Intent(this, SetupPagingActivity.class);
                } else {
                    i = new Intent(this, MainGrid.class);
                }
            } else {
                i = new Intent(this, LocationSetupScreen.class);
            }
        } else {
            i = new Intent(this, TOSAgreement.class);
        }
        startActivity(i);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause also finishes the activity, so backing out of the next screen never lands on
        // the splash again.
        finish();
    }

    private static abstract class LaunchTask implements Runnable {
    }

    private static abstract class FinishTask implements Runnable {
    }


}
