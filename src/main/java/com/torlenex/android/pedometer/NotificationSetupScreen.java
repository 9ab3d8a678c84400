/*
 * Final onboarding step: it asks for notification permission, marks setup complete, and then opens
 * SetupPagingActivity while usingAppForFirstTime is still true (its default), or MainGrid
 * otherwise. The continue button requests the permission with request code 91 when it is not held,
 * and otherwise goes on directly. The result for code 91 takes the same route, granted or denied.
 * Storing app_setup_complete is what sends later launches from AppSplashScreen past the onboarding
 * screens.
 */
package com.torlenex.android.pedometer;

import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

public class NotificationSetupScreen extends AppCompatActivity {

    // Method to handle continue button clicks
    private void onContinueClick(View v) {
        // The routing here and in onRequestPermissionsResult is identical; change both together.
        if (ContextCompat.checkSelfPermission(this, POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestNotificationPermission();
        } else {

            Intent i = new Intent();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("usingAppForFirstTime", true)) {
                i.setClassName(getApplicationContext(), "com.torlenex.android.pedometer.SetupPagingActivity");
            } else {
                i.setClassName(getApplicationContext(), "com.torlenex.android.pedometer.MainGrid");
            }
            startActivity(i);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // commit writes synchronously, so the flag is stored before this activity finishes.
            prefs.edit().putBoolean("app_setup_complete", true).commit();
            finish();
        }

    }

    public void requestNotificationPermission() {
        // Request code 91 must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{POST_NOTIFICATIONS}, 91);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate and before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_permission);

        //On Android 15 and later, pad mainLayout by the system bar and display cutout insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Returning CONSUMED keeps child views from receiving the insets again.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainLayout), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    Insets systemBarsInsets = insets.getInsets(
                            WindowInsetsCompat.Type.systemBars() |
                                    WindowInsetsCompat.Type.displayCutout()
                    );

                    v.setPadding(systemBarsInsets.left, systemBarsInsets.top,
                            systemBarsInsets.right, systemBarsInsets.bottom);

                    return WindowInsetsCompat.CONSUMED;
                }
            });
        }

        findViewById(R.id.button_continue).setOnClickListener(this::onContinueClick);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Runs for any outcome, including an empty grantResults array, so the user always moves
        // on.
        if (requestCode == 91) {

            Intent i = new Intent();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("usingAppForFirstTime", true)) {
                i.setClassName(getApplicationContext(), "com.torlenex.android.pedometer.SetupPagingActivity");
            } else {
                i.setClassName(getApplicationContext(), "com.torlenex.android.pedometer.MainGrid");
            }
            startActivity(i);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            prefs.edit().putBoolean("app_setup_complete", true).commit();
            finish();
        }
    }
}
