/*
 * About screen that shows the installed version name, shrinks text on one screen shape, and offers
 * an entry that opens OtherAppsBanners with a short vibration. onCreate sets a result code, goes
 * full screen, applies insets on API 35 and up, and wires the toolbar with an up arrow. It also
 * fills the version label and gets a vibrator that showDsApps uses later. The lifecycle and key
 * overrides only call their superclass.
 */
package com.torlenex.android.pedometer;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class about extends AppCompatActivity {

    private Vibrator vibrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Result code 3 with an empty intent is set first, so a caller that started this screen
        // for a result receives it however the screen closes.
        setResult(3, new Intent());

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.about);


        if (Build.VERSION.SDK_INT >= 35) {
            View mainView = findViewById(R.id.about_layout);
            ViewCompat.setOnApplyWindowInsetsListener(mainView, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsetsCompat) {
                    Insets systemBars = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                    return WindowInsetsCompat.CONSUMED;
                }
            });
        }

        Toolbar toolbar = findViewById(R.id.toolbarAbout);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get the displayed version number of the app
        TextView versionNumberTextView = (TextView) findViewById(R.id.version_number);
        try {
            PackageManager packageManager = getPackageManager();
            // Flag 0 requests no extra package details; only versionName is read.
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);

            // If the package lookup fails, the label keeps its layout text.
            versionNumberTextView.setText("Walking Odometer Pro\nv." + info.versionName);
        } catch (PackageManager.NameNotFoundException nnfe) {
            // Intentionally blank
        }

        ImageView img = (ImageView) findViewById(R.id.backImage);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) img.getLayoutParams();

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int curDensity = dm.densityDpi;
        // The ratio is compared exactly below: a 720 by 1200 portrait screen gives 720 / 1200 =
        // 0.6 and matches, while 1200 by 720 gives about 1.667 and does not.
        final double aspectRatio = (double) dm.widthPixels / (double) dm.heightPixels;

        ViewGroup parent = (RelativeLayout) findViewById(R.id.about_layout);

        // smaller text on xhdpi screens with a 3:5 aspect ratio
        if (curDensity == DisplayMetrics.DENSITY_XHIGH && aspectRatio == 0.6) {
            // Only direct children of about_layout are visited, so text inside nested groups keeps
            // its size; the one-argument setTextSize takes sp units.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // Text views of any class the inflater picks; buttons keep their size.
                if (!(child instanceof TextView) || child instanceof Button) {
                    continue;
                }
                ((TextView) child).setTextSize(14.0f);
            }
        }

        // get vibrator service
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vibratorManager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
            // VibratorManager exists only from API 31, so older versions read the vibrator service
            // directly.
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }


        TextView ds = (TextView) findViewById(R.id.ds_apps);
        // Underlining only changes how the label is drawn; it adds no click handling.
        ds.setPaintFlags(ds.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    /**
     * Opens OtherAppsBanners and gives a 40 ms buzz. The buzz is skipped when no vibrator service was
     * obtained or the device has no vibrator.
     */
    public void showDsApps(View v) {
        startActivity(new Intent(this, OtherAppsBanners.class));
        if (vibrator != null) {
            if (vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT < 26) {
                    // Before API 26 the millisecond overload is the only one available.
                    vibrator.vibrate(40);
                } else {
                    vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            }
        }
    }


}
