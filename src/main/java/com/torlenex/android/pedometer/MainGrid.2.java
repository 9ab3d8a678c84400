package com.torlenex.android.pedometer;

import I1.m_2;

import app.export.DatabaseHolder;

import app.export.UnitFormat;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import app.setup.MenuFragment;

/*
 * Main pedometer screen: odometer display, recording controls, dialogs and ad loading.
 */
public class MainGrid extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, MenuFragment.MenuListener {

    public ProgressDialog progressDialog;
    public TextView distanceText2;
    private TextView averageText2;
    private TextView caloriesText2;
    private TextView distanceText;
    private TextView averageText;
    private TextView caloriesText;
    private TextView percentText;
    private TextView statusText;
    private double pixelsPerDigitMetric;
    private int elapsedTime = 0;
    private int newScrollPosMetric = 0;
    private int idleTime = 0;
    private double distanceMeters;
    private Scroller bScroller;
    private Scroller scroller;
    private Scroller hundredsScroller;
    private Scroller gridScroller;
    private Scroller listScroller;
    private double lastFix;
    private int newScrollPosUs = 0;
    private boolean isRecording = false;
    private TextView[] textViews;
    private SharedPreferences prefs;
    private ImageView logoImage;
    private d2.c_2 billingManager;
    private TextView percentText2;
    private String unitSystem = "metric";
    private float baseTextSize = 0;
    public boolean paused = false;
    private TextView minAltText;
    private TextView hundredsView;
    private TextView onesView;
    private TextView digitalText;
    private int scrollDuration = 0;
    private int progressValue = 0;
    private boolean panelOpen = false;
    private final AtomicBoolean adLoadStarted;
    private Toast[] toasts;
    private Context context;
    private SQLiteDatabase database;
    private boolean donated = false;

    /**
     * Holds the view weakly so a delayed run does not keep the view alive; if the view has been
     * collected, nothing happens.
     */
    private static class ClickableEnabler implements Runnable {
        private WeakReference<View> viewRef;

        private ClickableEnabler(View view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void run() {
            View view = viewRef.get();
            if (view != null) {
                view.setClickable(true);
            }
        }
    }

    private void startFileImport(Uri uri) {
        // Indeterminate and cancelable by the user.
        progressDialog = ProgressDialog.show(context, context.getString(R.string.app_name), context.getString(R.string.importing), true, true);
        Intent intent = new Intent();
        intent.putExtra("uri", uri);
        intent.setClass(context, FileImportService.class);
        // From API 26 a plain service cannot be started from the background, so the foreground
        // variant is used; the service must then call startForeground promptly or the system stops
        // it.
        if (Build.VERSION.SDK_INT < 26) {
            context.startService(intent);
        } else {
            context.startForegroundService(intent);
        }
    }

    private void initializeMobileAdsInBackground() {
        // Initialize the ads SDK only once, off the main thread
        if (adLoadStarted.getAndSet(true)) {
            return;
        }
        new Thread(() -> initializeMobileAds()).start();
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // From API 26 this lists only this app's own services, which covers the service checked
        // here.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void initializeMobileAds() {
        MobileAds.a(this, new RefreshCallback(this));
    }

    private static void dismissDialogOnClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    private static void dismissDialogOnCancel(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    private void runBackgroundTaskOnClick(Dialog shareDialog, View b) {
        new ImportDataTask(this).execute();
        shareDialog.dismiss();

    }

    private void clearDataOnClick(Dialog shareDialog, View b) {
        openDocumentPicker();
        shareDialog.dismiss();
    }

    final void loadInterstitialAd2() {
        String adID = "ca-app-pub-0000000000000000/0000000000";

        d2.c_2.b(this, adID, new I1.g_2.a_2().k(),
                new d2.d_2() {
                    @Override
                    public void a(m_2 loadAdError) {
                        // A failed load leaves no ad reference.
                        MainGrid.this.billingManager = null;
                    }

                    @Override
                    public void b(Object interstitialAd2) {
                        showAd((d2.c_2) interstitialAd2);
                    }

                    public void showAd(d2.c_2 interstitialAd2) {
                        MainGrid.this.billingManager = interstitialAd2;
                        MainGrid.this.billingManager.c(new I1.l_2() {

                            @Override
                            public void b() {
                                /* Set the ad reference to null so the ad isn't shown a second time. */
                                MainGrid.this.billingManager = null;

                            }

                            @Override
                            public void c(I1.b_2 adError) {
                                MainGrid.this.showMessage("Ad failed to show.  Please try exporting or importing a little later.");
                            }


                            @Override
                            public void e() {
                                // Remember when the last interstitial was shown.
                                long currentTime = System.currentTimeMillis();
                                // Wall-clock milliseconds, stored each time an ad is shown.
                                MainGrid.this.prefs.edit().putLong("last_interstitial", currentTime).apply();
                            }
                        });
                    }
                });

    }

    @Override
    public void onOptionA() {
        closePanel();
        showGoalDialog(3);
    }

    public void openAppSettings() {
        toasts = createToastPool();
        for (Toast toast : toasts) {
            toast.show();
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        // Request code 58 identifies this result in the activity result callback.
        startActivityForResult(intent, 58);
    }

    public void pauseRecording() {
        if (isServiceRunning(RouteRecordingService.class)) {
            boolean paused = prefs.getBoolean("paused_recording", false);
            // The paused flag lives in preferences, so a second pause is ignored even after the
            // activity is recreated.
            if (paused) {
                // guard against double-call
                return;
            }
            logoImage.setImageDrawable(getResources().getDrawable(R.drawable.app_logo_fg));
            this.paused = false;
            d0.a_2 broadcastSender = d0.a_2.b(MainGrid.this);
            Intent intent = new Intent("pause_route_recording_service");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("paused_recording", true);
            // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so
            // pause length can be measured from it.
            long pauseTime = SystemClock.elapsedRealtime();
            editor.putLong("pauseTime", pauseTime);
            // commit writes synchronously, so the flag and pause time are stored before the pause
            // broadcast is sent.
            editor.commit();
            broadcastSender.d(intent);
            stopBlinking();
            animateRecordingButton(true);
            openPanel();
        }
    }

    @Override
    public void onOptionD() {
        closePanel();
        showGoalDialog(1);
    }

    public void requestLocationPermission() {
        String[] perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // Request code 33 identifies this result in the permission result callback.
        ActivityCompat.requestPermissions(this, perms, 33);
    }

    public void showResetDialog() {
        //Build an alert dialog to ask user to confirm a reset
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Reset Activity");
        String message = "This action will restart the activity.  Records including distance, calories, altitude change and time elapsed will be reset to zero.  The name you assigned for this activity will remain unchanged.  Confirm Reset.";
        builder.setMessage(message);
        builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Send the reset broadcast.
                Intent intent = new Intent("reset_pedometer_activity");
                d0.a_2.b(MainGrid.this).d(intent);
                //Reset all fields
                distanceMeters = 0;
                elapsedTime = 0;
                newScrollPosMetric = 0;
                idleTime = 0;
                newScrollPosUs = 0;
                distanceText2.setText("0.0");
                hundredsScroller.setFinalY((int) (0));
                hundredsView.scrollTo(0, hundredsScroller.getFinalY());
                gridScroller.setFinalY((int) (0));
                caloriesText.scrollTo(0, gridScroller.getFinalY());
                listScroller.setFinalY((int) (0));
                onesView.scrollTo(0, listScroller.getFinalY());
                scroller.setFinalY((int) (0));
                averageText.scrollTo(0, scroller.getFinalY());
                bScroller.setFinalY(0);
                averageText2.scrollTo(0, bScroller.getFinalY());
                digitalText.setText("0.0");
                // Called after the wheels are zeroed, with true so the hundredths wheel animates
                // over 2000 ms.
                updateOdometerDisplay(true);
                caloriesText2.setText("0");
                distanceText2.setText("0.0");
                statusText.setText("---");
                minAltText.setText("---");
                distanceText.setText("00:00:00");
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.show();
        // Runs after either button dismisses the dialog, so the recording button animates on
        // Cancel as well as on Reset.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                //animate the recording button
                animateRecordingButton(true);
            }
        });
    }

    @Override
    public void onOptionF() {
        closePanel();
        showGoalDialog(4);
    }

    public boolean hasTable(String tableName) {
        database = DatabaseHolder.getDatabase(getApplicationContext());
        // The name is passed as a bind argument; a null name becomes the string "null" through
        // String.valueOf.
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{String.valueOf(tableName)});
        boolean hasTable = cursor.getCount() > 0;

        return hasTable;
    }


    public void updateOdometerDisplay(boolean calledFromReset) {
        // Only a reset sets the slower 2000 ms animation; other calls use whatever scrollDuration
        // already holds.
        if (calledFromReset) {
            scrollDuration = 2000;
        }
        if (unitSystem.equals("us")) {
            // 1609.344 m is one international mile, so 5000 m gives about 3.107 miles; the digits
            // below follow the same split as the metric path.
            double totalMiles = distanceMeters / 1609.344;
            int miles = (int) totalMiles;
            int mileDigit0 = miles / 1000;
            double distanceMiles = totalMiles - (mileDigit0 * 1000);
            int digit1 = (int) distanceMiles / 100;
            distanceMiles = distanceMiles - (digit1 * 100);
            int digit2 = (int) distanceMiles / 10;
            distanceMiles = distanceMiles - (digit2 * 10);
            int digit3 = (int) distanceMiles;
            double m = distanceMiles - digit3;
            int mileDigit4 = (int) (m * 10);
            m = m - ((double) mileDigit4 / 10);
            m = m * 100;
            digitalText.setText(String.valueOf(Math.round(totalMiles * 100) / 100.0));
            // Scroll positions from the top for each digit wheel
            double hundredsEst;
            if (m >= 9 && mileDigit4 == 9 && digit3 == 9 && digit2 == 9) {
                // The lowest digit has passed 9, so this wheel rolls along
                hundredsEst = (lastFix * digit1) + (lastFix * (m - 9));
            } else {
                hundredsEst = lastFix * digit1;
            }
            hundredsScroller.setFinalY((int) Math.round(hundredsEst));
            hundredsView.scrollTo(0, hundredsScroller.getFinalY());
            // tens digit
            double totalDistanceEst;
            if (m >= 9 && mileDigit4 == 9 && digit3 == 9) {
                // The lowest digit has passed 9, so this wheel rolls along
                totalDistanceEst = (lastFix * digit2) + (lastFix * (m - 9));
            } else {
                totalDistanceEst = lastFix * digit2;
            }
            gridScroller.setFinalY((int) Math.round(totalDistanceEst));
            caloriesText.scrollTo(0, gridScroller.getFinalY());
            // ones digit
            double odometerEst;
            if (m >= 9 && mileDigit4 == 9) {
                // The lowest digit has passed 9, so this wheel rolls along
                odometerEst = (lastFix * digit3) + (lastFix * (m - 9));
            } else {
                odometerEst = lastFix * digit3;
            }
            listScroller.setFinalY((int) Math.round(odometerEst));
            onesView.scrollTo(0, listScroller.getFinalY());
            // tenths digit
            double averageMileageEstUs;
            if (m >= 9) {
                // The lowest digit has passed 9, so this wheel rolls along
                averageMileageEstUs = (pixelsPerDigitMetric * mileDigit4) + (pixelsPerDigitMetric * (m - 9));
            } else {
                averageMileageEstUs = pixelsPerDigitMetric * mileDigit4;
            }
            scroller.setFinalY((int) Math.round(averageMileageEstUs));
            averageText.scrollTo(0, scroller.getFinalY());
            // hundredths digit, animated
            newScrollPosUs = (int) Math.round((pixelsPerDigitMetric * m));
            // Same wrap rule as the metric path, using idleTime as the US memory.
            if (newScrollPosUs < idleTime) {
                // Starting a new cycle of scroll
                idleTime = 0;
            }
            bScroller.forceFinished(true);
            bScroller.startScroll(0, idleTime, 0, (newScrollPosUs - idleTime), scrollDuration);
            averageText2.invalidate();
            idleTime = newScrollPosUs;
            return;
        }

        // Metric path splits total kilometres into one digit per wheel. For 12345 m: totalKm
        // 12.345, k1 0, k2 1, k3 2, k4 3, and km ends as 4.5, the hundredths digit together with
        // its fraction. Thousands (k0) are removed first so k1 stays in 0–9; 1234.5 km gives k0 1
        // and k1 2.
        double totalKm = distanceMeters / 1000.0;
        int ikm = (int) totalKm;
        int k0 = ikm / 1000;
        double km = totalKm - (k0 * 1000);
        int k1 = (int) km / 100;
        km = km - (k1 * 100);
        int k2 = (int) km / 10;
        km = km - (k2 * 10);
        int k3 = (int) km;
        km = km - k3;
        int k4 = (int) (km * 10);
        km = km - ((double) k4 / 10);
        km = km * 100;
        // Rounded to two decimals for the digital readout: 12.345 km shows as 12.35.
        digitalText.setText(String.valueOf(Math.round(totalKm * 100) / 100.0));

        // Scroll positions from the top for each digit wheel
        double hundredsEst;
        // A higher wheel only rolls when every wheel below it shows 9 and the hundredths value has
        // reached 9. It then advances by the fraction past 9, so at 9.5 it sits half a digit
        // toward its next value, the way a mechanical odometer carries.
        if (km >= 9 && k4 == 9 && k3 == 9 && k2 == 9) {
            // The lowest digit has passed 9, so this wheel rolls along
            hundredsEst = (lastFix * k1) + (lastFix * (km - 9));
        } else {
            hundredsEst = lastFix * k1;
        }
        hundredsScroller.setFinalY((int) Math.round(hundredsEst));
        hundredsView.scrollTo(0, hundredsScroller.getFinalY());

        // tens digit
        double totalDistanceEst;
        if (km >= 9 && k4 == 9 && k3 == 9) {
            // The lowest digit has passed 9, so this wheel rolls along
            totalDistanceEst = (lastFix * k2) + (lastFix * (km - 9));
        } else {
            totalDistanceEst = lastFix * k2;
        }
        gridScroller.setFinalY((int) Math.round(totalDistanceEst));
        caloriesText.scrollTo(0, gridScroller.getFinalY());
        // ones digit
        double odometerEst;
        if (km >= 9 && k4 == 9) {
            // The lowest digit has passed 9, so this wheel rolls along
            odometerEst = (lastFix * k3) + (lastFix * (km - 9));
        } else {
            odometerEst = lastFix * k3;
        }
        listScroller.setFinalY((int) Math.round(odometerEst));
        onesView.scrollTo(0, listScroller.getFinalY());

        // tenths digit
        double averageDistanceEst;
        if (km >= 9) {
            // The lowest digit has passed 9, so this wheel rolls along
            averageDistanceEst = (pixelsPerDigitMetric * k4) + (pixelsPerDigitMetric * (km - 9));
        } else {
            averageDistanceEst = pixelsPerDigitMetric * k4;
        }
        scroller.setFinalY((int) Math.round(averageDistanceEst));
        averageText.scrollTo(0, scroller.getFinalY());
        // hundredths digit, animated
        newScrollPosMetric = (int) Math.round((pixelsPerDigitMetric * km));

        // A smaller target means the hundredths value wrapped past 9 back toward 0, so the
        // animation restarts from the top instead of scrolling backwards.
        if (newScrollPosMetric < elapsedTime) {
            // Starting a new cycle of scroll

            elapsedTime = 0;
        }
        // Any scroll still running is stopped first so the new one starts from a known position.
        bScroller.forceFinished(true);
        bScroller.startScroll(0, elapsedTime, 0, (newScrollPosMetric - elapsedTime), scrollDuration);
        averageText2.invalidate();
        elapsedTime = newScrollPosMetric;
    }

    public void stopRecording() {
        boolean paused = prefs.getBoolean("paused_recording", false);

        // While recording, only a paused session has its paused look cleared; when not recording
        // it is always cleared. The stored paused flag is not changed here.
        if (isRecording) {
            animateRecordingButton(true);
            if (paused) {
                stopBlinking();
                openPanel();
                logoImage.setImageDrawable(getResources().getDrawable(R.drawable.app_logo_fg));
                this.paused = false;
            }
        } else {
            stopBlinking();
            logoImage.setImageDrawable(getResources().getDrawable(R.drawable.app_logo_fg));
            this.paused = false;
        }
    }

    public void scaleStepCountText(double stepCount) {
        // Larger counts get smaller text so more digits fit: 10000 and up at 70%, 1000 and up at
        // 80%. NaN matches no branch.
        if (stepCount >= 10000) {
            caloriesText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.7f);
        } else if (stepCount >= 1000) {
            caloriesText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.8f);
        } else if (stepCount < 1000) {
            caloriesText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
        }
    }

    public void scaleCaloriesText(double calories) {
        if (calories >= 1000000) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.42f);
        } else if (calories >= 100000) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.47f);
        } else if (calories >= 10000) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.52f);
        } else if (calories >= 1000) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.62f);
        } else if (calories >= 100) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.7f);
        } else if (calories >= 10) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.84f);
        } else if (calories < 10 && calories != -888) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
        } else if (calories == -888) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
        }
    }

    public void scaleDistanceText(double distance) {
        // 100 and up shrinks to 80%; NaN matches no branch.
        if (distance >= 100) {
            distanceText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.8f);
        } else if (distance < 100) {
            distanceText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
        }
    }

    public void animateRecordingButton(boolean controlPanelOpen) {
        SeekBar ring = (SeekBar) findViewById(R.id.ring);
        Vibrator v = null;
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            v = vibratorManager.getDefaultVibrator();
        } else {
            v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        View recordButton = findViewById(R.id.stop_recording_button);
        if (controlPanelOpen) {
            // Do not perform animation if already open
            if (panelOpen) {
                return;
            } else {
                // Set the ring's progress to 100
                ring.setProgress(100);
                progressValue = 100;
                // Make the stop button clickable again 550 ms after the animation starts
                new Handler().postDelayed(new ClickableEnabler(recordButton), 550L);
                //Fade in the recording panel widgets.
                AlphaAnimation alpha2 = new AlphaAnimation(0, 1);
                alpha2.setDuration(500);
                alpha2.setFillAfter(true); // Tell it to persist after the animation ends
                recordButton.startAnimation(alpha2);
                panelOpen = true;
                // vibrate the phone
                if (v != null && v.hasVibrator()) {
                    // VibrationEffect exists from API 26; older devices use the millisecond
                    // overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        v.vibrate(10);
                    }
                }
                ScaleAnimation scale = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                scale.setInterpolator(new OvershootInterpolator());
                scale.setDuration(300);
                scale.setFillAfter(false);
                findViewById(R.id.recording_indicator_light).startAnimation(scale);
                return;
            }
        } else {
            // If the panel is not open, there is no need for more action
            if (!panelOpen) {
                return;
            } else {
                // Return progress to zero
                ring.setProgress(0);
                progressValue = 0;
                //Fade out the recording panel widgets.
                AlphaAnimation alpha2 = new AlphaAnimation(1, 0);
                alpha2.setDuration(500);
                alpha2.setFillAfter(true); // Tell it to persist after the animation ends
                recordButton.startAnimation(alpha2);
                // Disable clicks on the stop button
                findViewById(R.id.stop_recording_button).setClickable(false);
                panelOpen = false;
                //vibrate the phone
                if (v != null && v.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        v.vibrate(10);
                    }
                }
                ScaleAnimation scale = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                scale.setInterpolator(new OvershootInterpolator());
                scale.setDuration(300);
                scale.setFillAfter(false);
                findViewById(R.id.recording_button).startAnimation(scale);
            }
        }
    }

    public void setTextColorRecursive(String strColor, ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();

        for (int i = 0; i < count; i++) {
            View view = viewGroup.getChildAt(i);

            if (view instanceof TextView) {
                if (strColor.equals("blue")) {
                    ((TextView) view).setTextColor(Color.WHITE);
                } else {
                    ((TextView) view).setTextColor(0xFFEFFCFC);
                }
                // The 1 dp shadow radius is converted to pixels for the device density.
                float dpR = UnitFormat.dpToPx(1.0f, context);
                ((TextView) view).setShadowLayer(dpR, 0, 0, 0xFF000000);
            }

            // The distance layout subtree is skipped, so its text views keep their own colours and
            // shadow.
            if (view instanceof ViewGroup && (view.getId() != R.id.distanceLayout)) {
                setTextColorRecursive(strColor, (ViewGroup) view);
            }
        }
    }

    public void showAboutDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.app_name);  //  Title for this page
        builder.setIcon(R.drawable.v2_logo); //Icon
        builder.setMessage(R.string.about_dialog); //set message
        builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() { //Close button
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // builder.show() can throw if the activity window is no longer valid; any exception is
        // swallowed and no dialog appears.
        try {
            builder.show();
        } catch (Exception ignored) {
        }
    }

    public void showShareDialog() {
        final View vg = findViewById(R.id.menuHolder);
        vg.setVisibility(View.VISIBLE);
        findViewById(R.id.panel).setVisibility(View.INVISIBLE);
        final Dialog shareDialog = new Dialog(this, R.style.dialogThemeNoTitleBar);
        // Not cancelable, so only the buttons or the x close it; Cancel and Rate also finish the
        // activity, while x restores the panel.
        shareDialog.setCancelable(false);
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean isFacebookInstalled = isPackageInstalled("com.facebook.katana");
        if (isFacebookInstalled) {
            shareDialog.setContentView(R.layout.share_layout);
        } else {
            shareDialog.setContentView(R.layout.share_layout2);
        }

        // Size the dialog to 90% of the screen width
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        ImageView image = (ImageView) shareDialog.findViewById(R.id.logo);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
        // On a 1080 px wide screen at density 3: 972, minus 24 px padding gives 948, and height
        // 948 * 240 / 492 = 462 with integer division, keeping the logo's 492:240 ratio.
        int width = (int) (screenWidth * 0.9);
        int padding = (int) dpToPx(8f, this);
        width = width - padding;
        params.width = width;
        params.height = width * 240 / 492;

        WindowManager.LayoutParams lp = shareDialog.getWindow().getAttributes();
        // The dialog window is 90% of the screen width; the logo inside is 8 dp narrower.
        lp.width = (int) (screenWidth * 0.9);
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        final Button btnCancel = (Button) shareDialog.findViewById(R.id.sharenot);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (donated) {
                    shareDialog.dismiss();
                    finish();
                } else {
                    shareDialog.dismiss();
                    finish();
                }
            }
        });
        final Button btnRate = (Button) shareDialog.findViewById(R.id.rate);
        btnRate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.pedometer"));
                startActivity(intent);
                shareDialog.dismiss();
                finish();
            }
        });
        final Button btnShare = (Button) shareDialog.findViewById(R.id.sharenow);
        btnShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFacebookInstalled) {
                    d1.k_2 shareDialog = new s1.a_2(MainGrid.this);
                    if (s1.a_2.k(r1.f_2.class)) {
                        r1.f_2 content = new r1.f_2.a_2()
                                .h(Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.pedometer"))
                                .n();
                        shareDialog.g(content);
                    }
                } else {
                    // Share as plain text through the chooser
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Great walking fitness app!");
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.twitter_share_text));
                    startActivity(Intent.createChooser(intent, "Share Walking Odometer Pro"));
                }
            }
        });
        // Capture the x button action
        ImageView xButton = (ImageView) shareDialog.findViewById(R.id.x);
        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.dismiss();
                vg.setVisibility(View.INVISIBLE);
                findViewById(R.id.panel).setVisibility(View.VISIBLE);

            }
        });


        shareDialog.show();
    }


}
