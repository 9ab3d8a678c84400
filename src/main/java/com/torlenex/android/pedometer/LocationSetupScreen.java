/*
 * Onboarding step that asks for fine location permission and then moves on to
 * TelephoneSetupScreen. The continue button either requests the permission with request code 90
 * or, when it is already held, goes straight to the next screen. The permission result always
 * leads to that same screen, whether granted or not. On a fresh grant, and only while
 * RouteRecordingService is not running, it deletes the GPS aiding data and forces new XTRA and
 * time injection.
 */
package com.torlenex.android.pedometer;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

public class LocationSetupScreen extends AppCompatActivity {


    /**
     * Walks the services listed by ActivityManager and compares fully qualified class names,
     * returning true on the first match.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    // Method to handle location button clicks
    private void onLocationButtonClick(View v) {
        // Permission already held: advance with a fade and finish, so Back does not return here.
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            startActivity(new Intent(this, TelephoneSetupScreen.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    }


    /**
     * Returns early without a connected network, so the delete and both forced injections are only
     * ever sent together. Commands go to the gps provider in this order: delete aiding data with
     * no extras, then XTRA injection and time injection, which share one empty Bundle.
     */
    public void resetGpsAidingData() {
        if (!isNetworkConnected()) {
            return;
        }
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.sendExtraCommand("gps", "delete_aiding_data", null);
        Bundle bundle = new Bundle();
        locationManager.sendExtraCommand("gps", "force_xtra_injection", bundle);
        locationManager.sendExtraCommand("gps", "force_time_injection", bundle);
    }

    /**
     * False when there is no active network (null info) or when it is not connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }


    public void requestLocationPermission() {
        // Request code 90 must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION}, 90);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate and before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_permission);

        //Dynamic padding for mainLayout to handle display insets
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Only on API 35 and later: pads mainLayout by the combined system-bar and
            // display-cutout insets, per side. Returning CONSUMED stops child views from receiving
            // the same insets again.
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

        findViewById(R.id.button_continue).setOnClickListener(this::onLocationButtonClick);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 90) {

            // An empty result array, as when the request is interrupted, skips the GPS reset but
            // still continues to the next screen below.
            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The reset is skipped while a recording is in progress. Any exception from
                    // the location commands is swallowed, so navigation still happens.
                    if (!isServiceRunning(RouteRecordingService.class)) {
                        try {
                            resetGpsAidingData();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Reached for a grant, a denial or an empty result alike; the next screen is named by
            // class.
            Intent i = new Intent();
            i.setClassName(getApplicationContext(), "com.torlenex.android.pedometer.TelephoneSetupScreen");
            startActivity(i);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    }
}
