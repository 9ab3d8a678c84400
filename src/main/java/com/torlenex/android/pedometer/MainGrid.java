package com.torlenex.android.pedometer;

import I1.i_2;

import N0.l_2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.B_2;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainGrid extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, c.c_2.b_2 {

    /**
     * Starts the background animation of an image view.
     */
    public static class AnimationStartRunnable implements Runnable {
        /**
         * Every helper runnable holds the activity and its views only weakly, so a pending
         * callback or timer tick does not keep a destroyed activity in memory. Each run() also
         * returns early once those references are gone.
         */
        private WeakReference gridRef;
        public WeakReference viewRef;

        public AnimationStartRunnable(MainGrid grid, ImageView view) {
            this.gridRef = new WeakReference(grid);
            this.viewRef = new WeakReference(view);
        }

        @Override
        public void run() {
            MainGrid activity = (MainGrid) gridRef.get();
            if (activity == null || activity.isDestroyed()) {
                return;
            }
            ImageView imageView = (ImageView) viewRef.get();
            if (imageView == null) {
                return;
            }
            // The view's background must be an AnimationDrawable; any other background makes this
            // cast throw.
            AnimationDrawable animation = (AnimationDrawable) imageView.getBackground();
            animation.start();
        }
    }

    private static class AdLoadRunnable implements Runnable {
        private WeakReference gridRef;
        private Handler handler;

        public AdLoadRunnable(MainGrid grid, Handler handler) {
            this.gridRef = new WeakReference(grid);
            this.handler = handler;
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

    /**
     * Shows the formatted time, drawing a trailing am/pm marker smaller.
     */
    private static class TimeTextHandler extends Handler {
        WeakReference textViewRef;
        Date date;

        public TimeTextHandler(Date date, TextView textView) {
            textViewRef =
                    new WeakReference(textView);
            this.date = date;
        }

        @Override
        public void handleMessage(Message msg) {
            TextView textView = (TextView) textViewRef.get();
            if (textView == null) {
                return;
            }

            Context context = textView.getContext();
            if (context == null) {
                return;
            }

            String formatted = (String) msg.obj;
            String lower = formatted.toLowerCase();
            if (lower.endsWith(" am") || lower.endsWith(" pm")) {
                try {
                    SpannableString spannable = new SpannableString(formatted);
                    // The text ends in " am" or " pm", so a space always exists and smallStart is
                    // never -1 here. For "10:42 PM", smallStart is 6 and the span covers "PM" at
                    // 0.58 of the normal size.
                    int smallStart = formatted.lastIndexOf(" ");
                    if (smallStart != -1) smallStart += 1;
                    spannable.setSpan(new RelativeSizeSpan(0.58f), smallStart, formatted.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(spannable);
                } catch (Exception e) {
                    textView.setText(formatted);
                }
            } else {
                textView.setText(formatted);
            }
        }
    }

    static class AdRefreshRunnable implements Runnable {
        private WeakReference gridRef;

        private AdRefreshRunnable(MainGrid grid) {
            this.gridRef = new WeakReference(grid);
        }

        @Override
        public void run() {
            MainGrid activity = (MainGrid) gridRef.get();
            // No request is built once the activity is destroyed.
            if (activity == null || activity.isDestroyed()) {
                return;
            }
            I1.g_2 adRequest = new I1.g_2.a_2().k();
            activity.adView.b(adRequest);
        }
    }

    /**
     * Makes a view visible and clickable.
     */
    private static class ShowViewRunnable implements Runnable {
        private WeakReference gridRef;
        private WeakReference viewRef;

        private ShowViewRunnable(MainGrid grid, View view) {
            this.gridRef = new WeakReference(grid);
            this.viewRef = new WeakReference(view);
        }

        @Override
        public void run() {
            MainGrid activity = (MainGrid) gridRef.get();
            if (activity == null || activity.isDestroyed()) {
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

    /**
     * Formats the current time and hands it to the time text handler.
     */
    private static class ClockTask extends TimerTask {
        private WeakReference gridRef;

        private ClockTask(MainGrid grid) {
            this.gridRef = new WeakReference(grid);
        }

        @Override
        public void run() {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid == null || grid.isDestroyed()) {
                return;
            }
            grid.currentTime.setTime(Calendar.getInstance().getTimeInMillis());
            String formatted = grid.timeFormat.format(grid.currentTime);
            // This runs on the Timer's background thread. The view is not touched here; the
            // formatted string is passed to timeTextHandler, which sets the text. currentTime is
            // one shared Date that every tick overwrites.
            Message.obtain(grid.timeTextHandler, 0, formatted).sendToTarget();
        }
    }

    /**
     * Refreshes the display, repeating until the scaled text size is known.
     */
    private static class DisplayRefreshRunnable implements Runnable {
        private WeakReference gridRef;
        public Handler handler;

        private DisplayRefreshRunnable(MainGrid grid, Handler handler) {
            this.gridRef = new WeakReference(grid);
            this.handler = handler;
        }

        @Override
        public void run() {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid == null || grid.isDestroyed()) {
                return;
            }
            // Both digit offsets are reset before each refresh so that it starts from the first
            // digit.
            grid.digitOffset = 0;
            grid.metricDigitOffset = 0;
            grid.refreshDisplay(true);
            // scaledTextSize stays 0.0 until resizeLayouts has found its sizing view. Until then
            // this repeats every 50 ms; after that it stops rescheduling itself.
            if (grid.scaledTextSize == 0.0) {
                handler.postDelayed(this, 50L);
            } else {
                handler.removeCallbacks(this);
            }
        }
    }

    /**
     * Switches an image between two resources once a second.
     */
    private static class BlinkRunnable implements Runnable {
        private WeakReference gridRef;
        private WeakReference viewRef;

        private BlinkRunnable(MainGrid grid, ImageView view) {
            this.gridRef = new WeakReference(grid);
            this.viewRef = new WeakReference(view);
        }

        @Override
        public void run() {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid == null || grid.isDestroyed()) {
                return;
            }
            ImageView imageView = (ImageView) viewRef.get();
            if (imageView == null) {
                return;
            }
            // An even count shows one image and an odd count shows the other. The runnable reposts
            // itself every second until the activity is destroyed or the view is collected.
            int phase = grid.blinkCount % 2;
            if (phase != 0) {
                if (phase == 1) {
                    imageView.setImageResource(2131231137);
                }
            } else {
                imageView.setImageResource(2131231138);
            }
            grid.blinkCount++;
            grid.blinkHandler.postDelayed(this, 1000L);
        }
    }

    private AdLoadRunnable adLoadRunnable;
    private TextView adFreeLabel;
    private Handler blinkHandler;
    private d2.c_2 adListener;
    private MarginAdjuster layoutTask;
    private ShowViewRunnable showViewRunnable;
    private DisplayRefreshRunnable refreshRunnable;
    private DateFormat timeFormat;
    private AnimationStartRunnable animationRunnable;
    private SQLiteDatabase db;
    private Date currentTime;
    public AnimationStartRunnable pulseAnimationRunnable;
    private i_2 adView;
    private Timer clockTimer;
    private BlinkRunnable blinkRunnable;
    private View contentView;
    private ClockTask clockTask;
    private DelayedRunnable delayedRunnable;
    private TimeTextHandler timeTextHandler;
    private NotificationReceiver notificationReceiver;
    Handler handler;
    private Typeface typeface;
    private StartInstructionDialog postedRunnable;
    AdRefreshRunnable adRefreshRunnable;
    private Typeface boldTypeface;
    private ElapsedTimeReceiver elapsedTimeReceiver;
    private TextView timeText;
    private DistanceReceiver distanceReceiver;
    private LocationManager locationManager;
    private TextView dateText;
    public ProgressDialog progressDialog;
    public ProgressDialog exportProgressDialog;
    private ImageView logoImage;
    private double distanceValue;
    private StatusReceiver statusReceiver;
    public TextView distanceText;
    private GpsReceiver gpsReceiver;
    private TextView distanceUnitText;
    private TextView speedText;
    private int requestCount;
    private TextView paceText;
    private TextView caloriesText;
    private TextView stepsText;
    private TextView elapsedText;
    private double scaledTextSize;
    private double scaledMetricTextSize;
    private TextView summaryText;
    private SharedPreferences prefs;
    private TextView statusText;
    private Scroller onesScroller;
    private TextView minAltText;
    private Scroller tensScroller;
    private Scroller hundredsScroller;
    private l_2 activityResultHandler;
    private Scroller thousandsScroller;
    private TextView[] textViews;
    private Scroller tenThousandsScroller;
    private TextView[] dashboardTexts;
    private TextView[] labelTexts;
    private TextView gpsText;
    private ImageView iconLeft;
    private ImageView iconRight;
    private Typeface lightTypeface;
    private TextView goalText;
    private Context context;
    private TextView unitText;
    private V1.a_2 interstitialAd;
    private double lastDistance;
    private String selectedRoute;
    private CalorieReceiver calorieReceiver;
    private ViewGroup topLayout;
    private ViewGroup bottomLayout;
    private StepReceiver stepReceiver;
    private Toast[] toasts;
    private boolean started = false;
    private boolean bound = false;
    private boolean receiversRegistered = false;
    private String unitSystem = "metric";
    private int digitOffset = 0;
    private int digitCount = 0;
    private int metricDigitOffset = 0;
    private int metricDigitCount = 0;
    private boolean firstLayout = true;
    private int displayMode = 0;
    private boolean showAds = true;
    private RetryRunnable retryRunnable = null;
    private boolean recording = false;
    private double lastFix = 0.0;
    private double pixelsPerDigitMetric = 0.0;
    private int blinkCount = 0;
    private String routeId = "no_route_21864";
    private String previousRouteId = "no_route_21864";
    private boolean routeLoaded = false;
    private int goalCount = 0;
    private boolean showGoal = true;
    private boolean goalReached = false;
    private double goalProgress = 0.0;
    private int stepCount = 0;
    private boolean autoPaused = false;
    private String goalType = "distance";
    private double goalValue = 2.147483647E09;
    private int defaultGoal = 7716;
    private double feetPerMeter = 3.28084;
    private float strideLength = 0.0F;
    private long startTime = 0L;
    public boolean paused = false;
    private float baseTextSize = 0.0F;
    private long elapsedTime = 0L;
    private double totalDistance = 0.0;
    private String lastAction = "none";
    private final int unsetValue = -888;
    private int pendingCount = 0;
    private boolean layoutDone = false;
    private float lastAltitude = 0.0F;
    private boolean altitudeSet = false;
    public Dialog gpsDialog = null;
    public Dialog dialog = null;
    /**
     * This works as a once-only guard; showStartInstructions sets it on its first call and returns
     * early while it stays true.
     */
    private final AtomicBoolean adShown = new AtomicBoolean(false);
    private final AtomicBoolean visible = new AtomicBoolean(false);

    private void requestStoragePermission() {
        String[] perms = new String[1];
        // The permission result arrives with request code 849.
        int reqId = 849;
        int counter = 0;
        perms[counter] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ActivityCompat.requestPermissions(this, perms, reqId);
    }

    /**
     * Scales the grid's views, paddings and text sizes to the given screen size.
     */
    private void resizeLayouts(int width, int height) {
        /*
		 * Apply a scaling factor of 80% rather than the default 100%, thereby
		 * decreasing the size of everything.
		 */
        double scaleAdjustment = .8;
        ViewGroup dashboard = (ViewGroup) findViewById(2131296933);
        TextView lodStatus = (TextView) findViewById(2131296806);
        float textSizeLodStatus = lodStatus.getTextSize();
        int paddingSidesLodStatus = lodStatus.getPaddingLeft();
        int paddingLeftRightLodStatus = lodStatus.getPaddingRight();
        int paddingTopBottomLodStatus = lodStatus.getPaddingTop();

        // The header's original text size and padding are read here, before the loop below resizes
        // the header itself, so every matching child is scaled from the same unscaled values.
        TextView header = (TextView) findViewById(2131296642);
        float textSizeHeader = header.getTextSize();
        int paddingTopBottomHeader = header.getPaddingTop();
        int paddingSidesHeader = header.getPaddingLeft();

        // Ratios against a 360 x 640 reference screen
        double widthRatio = M0.a_2.m(width, context) / 360.0;
        double heightRatio = M0.a_2.m(height, context) / 640.0;
        View scaleIcon = findViewById(2131296807);
        ViewGroup.LayoutParams layoutParams = scaleIcon.getLayoutParams();
        // Each size here is read from the current layout and multiplied, so a second call on the
        // same views compounds the scaling. For example, a height of 1920 gives (int)(0.1190104 *
        // 1920 * 0.8) = 182, and a width of 1080 gives (int)(0.71519 * 1080 * 0.8) = 617.
        int iconHeight = layoutParams.height = (int) (0.1190104 * height * scaleAdjustment);
        int iconWidth = layoutParams.width = (int) (0.71519 * width * scaleAdjustment);

        ViewGroup mainGrid = (ViewGroup) findViewById(2131296804);

        View staticOsc = findViewById(2131296808);
        layoutParams = staticOsc.getLayoutParams();
        layoutParams.height = iconHeight;
        layoutParams.width = iconWidth;

        float textScale = (float) (heightRatio * 2.1818181818181817);
        // getTextSize returns pixels, so the value is converted to dp before being set with the
        // DIP unit.
        lodStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                (float) (pxToDp(textSizeLodStatus * textScale, context) * scaleAdjustment));
        int padTopBottomLodStatus = (int) (paddingTopBottomLodStatus * heightRatio * scaleAdjustment * 2.24);
        lodStatus.setPadding((int) (paddingSidesLodStatus * widthRatio * scaleAdjustment * 2.1818181818181817),
                padTopBottomLodStatus,
                (int) (paddingLeftRightLodStatus * widthRatio * scaleAdjustment * 2.1818181818181817),
                padTopBottomLodStatus);

        for (int j = 0; j < mainGrid.getChildCount(); j++) {
            View v = mainGrid.getChildAt(j);
            // This is an exact class match, so subclasses of B_2 are not resized.
            if (v.getClass() == B_2.class) {
                layoutParams = v.getLayoutParams();
                layoutParams.height = (int) (0.105 * height * scaleAdjustment);
                layoutParams.width = (int) (0.121212 * width * scaleAdjustment);
                TextView currentView = (TextView) v;
                currentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        (float) (pxToDp(textSizeHeader * textScale, context) * scaleAdjustment));
                int padSides = (int) (paddingSidesHeader * widthRatio * scaleAdjustment * 2.1818181818181817);
                int padTopBottom = (int) (paddingTopBottomHeader * heightRatio * scaleAdjustment * 2.24);
                currentView.setPadding(padSides, padTopBottom, padSides, padTopBottom);
                // These two text sizes are taken after the resize and feed scaledTextSize and
                // scaledMetricTextSize. If neither id is among the matching children, both stay
                // 0.0 and DisplayRefreshRunnable keeps polling.
                if (currentView.getId() == 2131296642) {
                    lastFix = currentView.getTextSize();
                }
                if (currentView.getId() == 2131297053) {
                    pixelsPerDigitMetric = currentView.getTextSize();
                }
            }
        }

        // This runs after the loop, so when the header is one of the resized children it copies
        // the header's new height.
        mainGrid.getLayoutParams().height = findViewById(2131296642).getLayoutParams().height;

        scaledTextSize = lastFix * 1.177;
        scaledMetricTextSize = pixelsPerDigitMetric * 1.177;

        layoutTask = new MarginAdjuster(MainGrid.this, dashboard, height);
        // Posting queues the adjuster on the view's message queue, so it runs after this method
        // finishes rather than inline.
        dashboard.post(layoutTask);

        ViewGroup[] dashboardViews = {
                (ViewGroup) findViewById(2131296995),
                (ViewGroup) findViewById(2131296418),
                (ViewGroup) findViewById(2131296352),
                (ViewGroup) findViewById(2131296873),
                (ViewGroup) findViewById(2131297079),
                (ViewGroup) findViewById(2131296444)
        };

        for (int k = 0; k < dashboardViews.length; k++) {
            ViewGroup v = dashboardViews[k];
            int leftRight = (int) (v.getPaddingLeft() * widthRatio);
            int topBottom = (int) (v.getPaddingTop() * heightRatio);
            int topBottom2 = (int) (v.getPaddingBottom() * heightRatio);
            v.setPadding(leftRight, topBottom, (int) (v.getPaddingRight() * widthRatio), topBottom2);
        }

        //The following adjust TextView sizes
        for (int i = 0; i < textViews.length; i++) {
            TextView textView = textViews[i];
            float textSize = (float) (textView.getTextSize() * heightRatio);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, M0.a_2.m(textSize, context));
        }

        for (int i = 0; i < dashboardTexts.length; i++) {
            TextView v = dashboardTexts[i];
            float textSize = (float) (v.getTextSize() * heightRatio);
            // This is overwritten on each pass, so it ends up holding the last dashboard text's
            // size. If dashboardTexts is empty, it keeps its earlier value, which starts at 0.0F.
            baseTextSize = M0.a_2.m(textSize, context);
            v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
        }

        for (int i = 0; i < labelTexts.length; i++) {
            TextView v = labelTexts[i];
            float textSize = (float) (v.getTextSize() * heightRatio);
            v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, M0.a_2.m(textSize, context));
        }

        float textSize = (float) (goalText.getTextSize() * heightRatio);
        goalText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, M0.a_2.m(textSize, context));
        float statusTextSize = (float) (statusText.getTextSize() * heightRatio);
        float statusTextSizeDp = M0.a_2.m(statusTextSize, context);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSizeDp);
        // minAltText reuses the status size so that the two texts always match.
        minAltText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSizeDp);
        textSize = (float) (adFreeLabel.getTextSize() * heightRatio);
        adFreeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, M0.a_2.m(textSize, context));

        //The following adjust the size of GPS icons
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iconLeft
                .getLayoutParams();
        // Worked example: a status text size of 40 px gives (int)(40 * 1.26 * 0.6) = 30 for the
        // height and (int)(30 * 1.3 * 50 / 85) = 22 for the width.
        int superHeight = (int) (statusTextSize * 1.26 * .6);
        int superWidth = (int) (superHeight * 1.3 * 50.0 / 85.0);
        params.height = superHeight;
        params.width = superWidth;
        // The compound assignment casts back to int, so the fractional part is dropped.
        params.bottomMargin *= heightRatio;
        params = (RelativeLayout.LayoutParams) iconRight.getLayoutParams();
        params.height = superHeight;
        params.width = superWidth;
        params.bottomMargin *= heightRatio;

        /*
		 * The following sizes the logo on the main page and also the logo
		 * on the sliding navigation drawer.
		 */
        layoutParams = logoImage.getLayoutParams();
        // The width is set to the height first and then both are scaled by heightRatio, so the
        // logo stays square whatever the width ratio is.
        layoutParams.width = layoutParams.height;
        layoutParams.height *= heightRatio;
        layoutParams.width *= heightRatio;

        ImageView navigationLogo = (ImageView) findViewById(2131296894);
        layoutParams = navigationLogo.getLayoutParams();
        layoutParams.width = layoutParams.height;
        layoutParams.height *= heightRatio;
        layoutParams.width *= heightRatio;

        ImageView[] imageViews = {
                (ImageView) findViewById(2131296998),
                (ImageView) findViewById(2131296368),
                (ImageView) findViewById(2131296752),
                (ImageView) findViewById(2131296875)
        };

        for (int w = 0; w < imageViews.length; w++) {
            ImageView v = imageViews[w];
            ViewGroup.LayoutParams imageParams = v.getLayoutParams();
            int pixels1 = imageParams.height;
            int pixels2 = imageParams.width;
            // Height and width use different ratios here, so these images can change aspect ratio.
            imageParams.height = (int) (pixels1 * heightRatio);
            imageParams.width = (int) (pixels2 * widthRatio);
        }

        // commit() writes synchronously, so the stored size is in place before this method
        // returns.
        prefs.edit().putFloat("gridTextSize", baseTextSize).commit();

        SeekBar seekBar = (SeekBar) findViewById(2131296876);

        // Load the original bitmap
        Bitmap originalBitmap = ((BitmapDrawable) getResources()
                .getDrawable(2131231158)).getBitmap();
        // Worked example: a height of 1920 gives a thumb height of (int)(1920 * 0.058) = 111 and a
        // width of (int)(111 / 106.0 * 116.0) = 121. The padding is then 60 on the left (integer
        // division) and (int)(121 / 2.24) = 54 on the right.
        int scrollHeight = (int) (height * .058);
        int scrollWidth = (int) (scrollHeight / 106.0 * 116.0);

        seekBar.setPadding(scrollWidth / 2, seekBar.getPaddingTop(),
                (int) (scrollWidth / 2.24), seekBar.getPaddingBottom());

        // Scale the thumb to the screen height
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, scrollWidth,
                scrollHeight, false);
        seekBar.setThumb(new BitmapDrawable(getResources(), scaledBitmap));
    }

    private boolean hasExportedActivities() {
        // On API 29 and later this always reports false without looking at storage.
        if (Build.VERSION.SDK_INT > 28) {
            return false;
        }
        /*
		 * Only work if the storage permission is already granted.
		 */
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        File root = Environment.getExternalStorageDirectory();
        File selectedFromList = new File(root, "/Walking_Odometer_Pro/Exported_Activities");
        if (!selectedFromList.exists()) {
            return false;
        }
        File[] files = selectedFromList.listFiles();
        // listFiles returns null on an I/O error; that case and an empty folder both count as
        // having no exported activities.
        if (files == null || files.length == 0) {
            return false;
        }
        return true;
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(2131886162, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private void loadConsentForm() {
        f3.c_2 consentInfo = f3.f_2.a(this);

        f3.c_2.b_2 onConsentInfoUpdateSuccessListener = new f3.c_2.b_2() {
            @Override
            public void a() {
                f3.f_2.b(
                        MainGrid.this,
                        new f3.b_2.a_2() {
                            @Override
                            public void a(f3.e_2 loadAndShowError) {
                                if (consentInfo.b()) {
                                    startAdInitialization();
                                    showStartInstructions();
                                }
                            }
                        }
                );
            }
        };

        f3.d_2 params = new f3.d_2.a_2()
                .b(false)
                .a();

        consentInfo.c(
                this, params, onConsentInfoUpdateSuccessListener,
                new f3.c_2.a_2() {
                    // A failed consent update is ignored, which leaves only the immediate check
                    // above.
                    @Override
                    public void a(f3.e_2 requestConsentError) {
                    }
                });
        // The same check runs now and again inside the form callback. showStartInstructions
        // ignores the second call through its visible flag.
        if (consentInfo.b()) {
            startAdInitialization();
            showStartInstructions();
        }
    }

    /**
     * Opens the import dialog, or the system file picker on API 29 and later.
     */
    private void showImportDialog() {
        if (Build.VERSION.SDK_INT > 28) {
            // Scoped storage → system picker only
            openDocumentPicker();
            return;
        }
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.deletion_dialog);
        TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
        text.setText(R.string.import_dialog_message);
        Button backDeleteButton = (Button) dialog.findViewById(R.id.backDeleteButton);
        backDeleteButton.setText(R.string.import_route_button);
        Button clearAllRoutesButton = (Button) dialog.findViewById(R.id.clearAllRoutesButton);
        clearAllRoutesButton.setText(R.string.clear_prior_imports_button);

        backDeleteButton.setOnClickListener((v) -> runBackgroundTaskOnClick(dialog, v));

        clearAllRoutesButton.setOnClickListener((v) -> clearDataOnClick(dialog, v));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // For example, a screen width of 1080 gives a dialog width of (int)(1080 * 0.92) = 993.
        dialog.getWindow().getAttributes().width = (int) (screenWidth * 0.92);
        dialog.show();
    }

    private void showStartInstructions() {
        // Runs at most once
        if (visible.getAndSet(true)) {
            return;
        }
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        boolean showDialog = prefs.getBoolean("show_start_instruction_dialog", true);
        if (!showDialog) {
            return;
        }

        boolean permissionOkay = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean showDlg = permissionOkay && !isServiceRunning(RouteRecordingService.class);
        if (!showDlg) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        postedRunnable = new StartInstructionDialog(this, handler);
        // The dialog is shown 480 ms later on the main thread, and only when location permission
        // is granted and the recording service is not running.
        handler.postDelayed(postedRunnable, 480);
    }

    public static float dpToPx(float dp, Context context) {
        // densityDpi / 160 gives the scale; at 480 dpi it is 3.0, so 10 dp becomes 30 px.
        float density = context.getResources().getDisplayMetrics().densityDpi / 160.0f;
        return dp * density;
    }

    /**
     * This is the opposite operator to dpToPx.
     */
    public static float pxToDp(float px, Context context) {
        float density = context.getResources().getDisplayMetrics().densityDpi / 160.0f;
        return px / density;
    }

    private ArrayList findRouteFiles() {

        // This returns null, not an empty list, when external storage is not mounted, so callers
        // must handle both.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        File root = Environment.getExternalStorageDirectory();
        ArrayList<File> files = new ArrayList<File>();
        collectRouteFiles(root, files);
        return files;
    }

    /**
     * Recursively collects .kml, .gpx and .kmz files below the given file.
     */
    private ArrayList collectRouteFiles(File root, ArrayList files) {
        // Matching uses the lowercased absolute path, so extensions are case-insensitive, and a
        // directory with a matching name is added as well.
        String nameLowerCase = root.getAbsolutePath().toLowerCase();
        if (nameLowerCase.endsWith(".kml")
                || nameLowerCase.endsWith(".gpx")
                || nameLowerCase.endsWith(".kmz")) {
            files.add(root);
        }

        if (root.isDirectory()) {
            File[] list = root.listFiles();
            // An unreadable directory (where listFiles returns null) or an empty one simply ends
            // this branch.
            if (list == null || list.length < 1) {
                return files;
            }
            for (File file : list) {
                nameLowerCase = file.getAbsolutePath().toLowerCase();
                if (nameLowerCase.endsWith(".kml")
                        || nameLowerCase.endsWith(".gpx") || nameLowerCase.endsWith(".kmz")) {
                    files.add(file);
                }
                if (file.isDirectory()) {
                    collectRouteFiles(file, files);
                }
            }
        }
        return files;
    }

    private void openDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // The result comes back with request code 379. Every MIME type is allowed, so any
        // filtering has to happen on the result.
        startActivityForResult(intent, 379);
    }

    /**
     * Get screen dimensions using the correct method based on API level
     *
     * @return int array where [0] = width, [1] = height
     */
    private int[] getScreenSize() {
        int width, height;
        WindowManager wm = getWindowManager();

        // The two branches need not agree exactly, because window bounds on API 30 and later
        // include the system bar areas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // For API 30+
            WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();
            width = bounds.width();
            height = bounds.height();
        } else {
            // Before API 30
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }

        return new int[]{width, height};
    }

    public static String getCurrentDateString() {
        // The date uses the short style in the device's default locale and time zone.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        Date dated = new Date();
        TimeZone deviceTimeZone = java.util.TimeZone.getDefault();
        long utcDated = dated.getTime();
        dateFormat.setTimeZone(deviceTimeZone);
        return dateFormat.format(utcDated);
    }

}
