/*
 * Full-screen setup step that asks for the READ_PHONE_STATE permission and then hands off to the
 * next screen. Pressing continue requests the permission, or routes straight on when it is already
 * granted. The permission callback for request code 347 routes the same way. On API 33 and up the
 * next step is NotificationSetupScreen; below that it is SetupPagingActivity on first use or
 * MainGrid otherwise, and app_setup_complete is stored as true. Each route closes this activity
 * with a fade.
 */
package com.torlenex.android.pedometer;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

public class TelephoneSetupScreen extends AppCompatActivity {

    private void onContinueClicked(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestPhonePermission();
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Intent intent;
            // The first-use check and the setup-complete write happen only below API 33, so on
            // newer versions neither preference is read or written here.
            if (Build.VERSION.SDK_INT >= 33) {
                intent = new Intent(this, NotificationSetupScreen.class);
            } else {
                // A missing usingAppForFirstTime key counts as first use.
                if (prefs.getBoolean("usingAppForFirstTime", true)) {
                    intent = new Intent(this, SetupPagingActivity.class);
                } else {
                    intent = new Intent(this, MainGrid.class);
                }
                // commit() writes synchronously, so the flag is stored before the next activity
                // starts.
                prefs.edit().putBoolean("app_setup_complete", true).commit();
            }
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    }


    public void requestPhonePermission() {
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        // 347 must match the case in onRequestPermissionsResult, or the result is ignored and the
        // screen stays open.
        ActivityCompat.requestPermissions(this, permissions, 347);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fullscreen is set before super.onCreate and setContentView.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.telephone_permission);

        // From API 35, the root is padded by the system bar and cutout insets so content stays
        // clear of them; returning CONSUMED stops the insets from reaching child views.
        if (Build.VERSION.SDK_INT >= 35) {
            View mainView = findViewById(R.id.main_layout);
            ViewCompat.setOnApplyWindowInsetsListener(mainView, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsetsCompat) {
                    Insets systemBars = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                    return WindowInsetsCompat.CONSUMED;
                }
            });
        }

        TextView moreInfo = findViewById(R.id.more_information);
        moreInfo.setPaintFlags(moreInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        Button continueButton = findViewById(R.id.continue_button);
        continueButton.setOnClickListener(v -> onContinueClicked(v));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 347:
                // grantResults is not read, so the screen moves on whether the permission was
                // granted or denied; the targets are named by class string but match the choices
                // in onContinueClicked.
                Intent intent = new Intent();
                if (Build.VERSION.SDK_INT >= 33) {
                    intent.setClassName(getApplicationContext(), "com.torlenex.android.pedometer.NotificationSetupScreen");
                } else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    if (prefs.getBoolean("usingAppForFirstTime", true)) {
                        intent.setClassName(getApplicationContext(), "com.torlenex.android.pedometer.SetupPagingActivity");
                    } else {
                        intent.setClassName(getApplicationContext(), "com.torlenex.android.pedometer.MainGrid");
                    }
                    prefs.edit().putBoolean("app_setup_complete", true).commit();
                }
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
                break;
        }
    }
}
