package com.torlenex.android.pedometer;

import com.google.android.gms.ads.AdView;

import com.facebook.CallbackManager;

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
import androidx.appcompat.widget.AppCompatTextView;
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

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.export.DatabaseHolder;
import app.export.FileImportDialog;
import app.export.MediaFileUtils;
import app.export.UnitFormat;
import app.setup.MenuFragment;
import app.setup.StaticPageFragment;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import dialog.InvalidInputDialog;
import dialog.MissingWeightDialog;
import dialog.NoSelectionAlert;
import java.io.IOException;
import java.io.Serializable;
import java.util.GregorianCalendar;
import prompt.LimitPrompt;

public class MainGrid extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, MenuFragment.MenuListener {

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
            AdRequest adRequest = new AdRequest.Builder().build();
            activity.adView.loadAd(adRequest);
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

    private MarginAdjuster layoutTask;
    private DateFormat timeFormat;
    private AnimationStartRunnable animationRunnable;
    private AdView adView;
    private View contentView;
    private ClockTask clockTask;
    Handler blinkHandler;
    private StartInstructionDialog startInstructionTask;
    AdRefreshRunnable adRefreshRunnable;
    private LocationManager locationManager;
    public ProgressDialog progressDialog;
    public ProgressDialog exportProgressDialog;
    private ImageView logoImage;
    private SharedPreferences prefs;
    private CallbackManager activityResultHandler;
    private TextView[] textViews;
    private TextView[] dashboardTexts;
    private TextView[] labelTexts;
    private ImageView iconLeft;
    private ImageView iconRight;
    private Context context;
    private Toast[] toasts;
    private String unitSystem = "metric";
    private double integerDigitHeight = 0.0;
    private double decimalDigitHeight = 0.0;
    private int blinkCount = 0;
    private String goalType = "distance";
    private double goalValue = 2.147483647E09;
    private double feetPerMeter = 3.28084;
    public boolean satelliteIconShown = false;
    private float baseTextSize = 0.0F;
    private int contentWidth = 0;
    public Dialog gpsDialog = null;
    public Dialog dialog = null;
    /**
     * This works as a once-only guard; showStartInstructions sets it on its first call and returns
     * early while it stays true.
     */
    private final AtomicBoolean startInstructionsShown = new AtomicBoolean(false);
    public TextView speedText;
    private TextView hundredthsView;
    private int oldScrollPosMetric = 0;
    private int newScrollPosMetric = 0;
    private int oldScrollPosUs = 0;
    private double distanceMeters;
    private int newScrollPosUs = 0;
    private boolean isRecording = false;
    private RewardedAd billingManager;
    private TextView percentText2;
    private int scrollDuration = 0;
    private int progressValue = 0;
    private boolean panelOpen = false;
    private final AtomicBoolean adLoadStarted = new AtomicBoolean(false);
    private SQLiteDatabase database;
    private boolean donated = false;
    private long lastToastTime = 0;
    private String routeTableName = "no_route_21864";
    private ExportResultReceiver exportReceiver;
    private CountdownRunnable exitCountdown = null;
    private InterstitialAd interstitialAd;
    private TextView[] statTextViews;
    private boolean optionEnabled = true;
    private boolean serviceEnabled = true;
    private String lastRouteName = "no_route_21864";
    private float longTermCalories = 0.0F;
    private int storedCount;
    private BlinkTask blinkTask;
	private TextView[] distanceText1;
	private double calories = 0.0;
	private int fatCaloriesPerKg = 7716; // approximate calories in one kg of stored fat
	private long elapsedSeconds = 0;
	private double progressPercent = 0;
	private String activeGoal = "none";
   /**
    * Request codes that tell the import picker result apart from the location result in
    * onActivityResult.
    */
   private static final int OPEN_IMPORTED_FILE_REQUEST_CODE =379;
    private boolean gpsEnabled=false;            // determines if the gps receiver is turned on
    private static final int REQUEST_LOCATION=58;
    private TrackingReceiver trackingReceiver;
    private TripDataReceiver tripDataReceiver;
    private ElapsedTimeReceiver elapsedTimeReceiver;
    private RecordingStateReceiver recordingStateReceiver;
    private TextView minAltText,elevationLabel,statusText,timeText,elapsedTimeText,adFreeLabel,goalText,caloriesText,percentText;
    private Typeface boldTypeface,lightTypeface,digitalTypeface;
    private Date currentDate;
    private TimeTextHandler timeHandler;
    private Timer timer;
    Handler uiHandler;
    private AdLoadRunnable adLoader;
    private int launchCount=0;
    private LocationDialogRunnable locationDialogTask;
    private TextView tenthsView,onesView,hundredsView,tensView,digitalText;
    private Scroller onesScroller,tensScroller,tenthsScroller,hundredthsScroller,hundredsScroller;
    private ShowViewRunnable revealTask;
    private DialogDismissReceiver closeReceiver;
    private boolean locationPermissionPending =false;
    private double tripDistance=0;
    private ImportResultReceiver importReceiver;
    private PollTask pollTask;
    public AnimationStartRunnable pulseAnimTask;
    /**
     * Either this flag or donation opens import and export, but the flag counts only within 24
     * hours of awardDateMs.
     */
    private boolean exportImportAwarded;
    private TextView timerText;
    private ViewGroup digitalOdometer,analogOdometer;
    private boolean startingUp = true;
    private String odometerStyle;
    private boolean adShown = false; //set once the banner ad has loaded
	private double speed;
	private boolean locationDialogShown = false;
	private int heading;
	private float layoutHeight;

    private void requestStoragePermission() {
        String[] perms = new String[1];
        // The permission result arrives with request code 849.
        int reqId = 849;
        perms[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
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
        ViewGroup dashboard = (ViewGroup) findViewById(R.id.dashboard_root);
        TextView lodStatus = (TextView) findViewById(R.id.odometer_label);
        float textSizeLodStatus = lodStatus.getTextSize();
        int paddingSidesLodStatus = lodStatus.getPaddingLeft();
        int paddingLeftRightLodStatus = lodStatus.getPaddingRight();
        int paddingTopBottomLodStatus = lodStatus.getPaddingTop();

        // The header's original text size and padding are read here, before the loop below resizes
        // the header itself, so every matching child is scaled from the same unscaled values.
        TextView header = (TextView) findViewById(R.id.hundreds_odometer_view);
        float textSizeHeader = header.getTextSize();
        int paddingTopBottomHeader = header.getPaddingTop();
        int paddingSidesHeader = header.getPaddingLeft();

        // Ratios against a 360 x 640 reference screen
        double widthRatio = pxToDp(width, context) / 360.0;
        double heightRatio = pxToDp(height, context) / 640.0;
        View scaleIcon = findViewById(R.id.odometer_scale_icon);
        ViewGroup.LayoutParams layoutParams = scaleIcon.getLayoutParams();
        // Each size here is read from the current layout and multiplied, so a second call on the
        // same views compounds the scaling. For example, a height of 1920 gives (int)(0.1190104 *
        // 1920 * 0.8) = 182, and a width of 1080 gives (int)(0.71519 * 1080 * 0.8) = 617.
        int iconHeight = layoutParams.height = (int) (0.1190104 * height * scaleAdjustment);
        int iconWidth = layoutParams.width = (int) (0.71519 * width * scaleAdjustment);

        ViewGroup digitsRow = (ViewGroup) findViewById(R.id.odometer_digits_row);

        View staticOsc = findViewById(R.id.odometer_static_overlay);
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

        for (int j = 0; j < digitsRow.getChildCount(); j++) {
            View v = digitsRow.getChildAt(j);
            // This is an exact class match, so subclasses of AppCompatTextView are not resized.
            if (v.getClass() == AppCompatTextView.class) {
                layoutParams = v.getLayoutParams();
                layoutParams.height = (int) (0.105 * height * scaleAdjustment);
                layoutParams.width = (int) (0.121212 * width * scaleAdjustment);
                TextView currentView = (TextView) v;
                currentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        (float) (pxToDp(textSizeHeader * textScale, context) * scaleAdjustment));
                int padSides = (int) (paddingSidesHeader * widthRatio * scaleAdjustment * 2.1818181818181817);
                int padTopBottom = (int) (paddingTopBottomHeader * heightRatio * scaleAdjustment * 2.24);
                currentView.setPadding(padSides, padTopBottom, padSides, padTopBottom);
                // These two text sizes are taken after the resize and become the per-digit scroll
                // steps below. If neither id is among the matching children, both stay 0.0 and
                // PollTask keeps polling.
                if (currentView.getId() == R.id.hundreds_odometer_view) {
                    integerDigitHeight = currentView.getTextSize();
                }
                if (currentView.getId() == R.id.tens_odometer_view) {
                    decimalDigitHeight = currentView.getTextSize();
                }
            }
        }

        // This runs after the loop, so when the header is one of the resized children it copies
        // the header's new height.
        digitsRow.getLayoutParams().height = findViewById(R.id.hundreds_odometer_view).getLayoutParams().height;

        integerDigitHeight = integerDigitHeight * 1.177;
        decimalDigitHeight = decimalDigitHeight * 1.177;

        layoutTask = new MarginAdjuster(MainGrid.this, dashboard, height);
        // Posting queues the adjuster on the view's message queue, so it runs after this method
        // finishes rather than inline.
        dashboard.post(layoutTask);

        ViewGroup[] dashboardViews = {
                (ViewGroup) findViewById(R.id.speed_container),
                (ViewGroup) findViewById(R.id.calories_burned),
                (ViewGroup) findViewById(R.id.goal_panel),
                (ViewGroup) findViewById(R.id.right_altitude_frame),
                (ViewGroup) findViewById(R.id.time_panel),
                (ViewGroup) findViewById(R.id.clock_panel)
        };

        for (int k = 0; k < dashboardViews.length; k++) {
            ViewGroup v = dashboardViews[k];
            int left = (int) (v.getPaddingLeft() * widthRatio);
            int top = (int) (v.getPaddingTop() * heightRatio);
            int bottom = (int) (v.getPaddingBottom() * heightRatio);
            v.setPadding(left, top, (int) (v.getPaddingRight() * widthRatio), bottom);
        }

        //The following adjust TextView sizes
        for (int i = 0; i < textViews.length; i++) {
            TextView textView = textViews[i];
            float textSize = (float) (textView.getTextSize() * heightRatio);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, pxToDp(textSize, context));
        }

        for (int i = 0; i < dashboardTexts.length; i++) {
            TextView v = dashboardTexts[i];
            float textSize = (float) (v.getTextSize() * heightRatio);
            // This is overwritten on each pass, so it ends up holding the last dashboard text's
            // size. If dashboardTexts is empty, it keeps its earlier value, which starts at 0.0F.
            baseTextSize = pxToDp(textSize, context);
            v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
        }

        for (int i = 0; i < labelTexts.length; i++) {
            TextView v = labelTexts[i];
            float textSize = (float) (v.getTextSize() * heightRatio);
            v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, pxToDp(textSize, context));
        }

        float textSize = (float) (goalText.getTextSize() * heightRatio);
        goalText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, pxToDp(textSize, context));
        float statusTextSize = (float) (statusText.getTextSize() * heightRatio);
        float statusTextSizeDp = pxToDp(statusTextSize, context);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSizeDp);
        // minAltText reuses the status size so that the two texts always match.
        minAltText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSizeDp);
        textSize = (float) (adFreeLabel.getTextSize() * heightRatio);
        adFreeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, pxToDp(textSize, context));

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

        ImageView navigationLogo = (ImageView) findViewById(R.id.nav_header_logo);
        layoutParams = navigationLogo.getLayoutParams();
        layoutParams.width = layoutParams.height;
        layoutParams.height *= heightRatio;
        layoutParams.width *= heightRatio;

        ImageView[] imageViews = {
                (ImageView) findViewById(R.id.speed_icon),
                (ImageView) findViewById(R.id.altitude_icon),
                (ImageView) findViewById(R.id.calories_icon),
                (ImageView) findViewById(R.id.round_button)
        };

        for (int w = 0; w < imageViews.length; w++) {
            ImageView v = imageViews[w];
            ViewGroup.LayoutParams imageParams = v.getLayoutParams();
            int oldHeight = imageParams.height;
            int oldWidth = imageParams.width;
            // Height and width use different ratios here, so these images can change aspect ratio.
            imageParams.height = (int) (oldHeight * heightRatio);
            imageParams.width = (int) (oldWidth * widthRatio);
        }

        // commit() writes synchronously, so the stored size is in place before this method
        // returns.
        prefs.edit().putFloat("gridTextSize", baseTextSize).commit();

        SeekBar seekBar = (SeekBar) findViewById(R.id.circle_slider);

        // Load the original bitmap
        Bitmap originalBitmap = ((BitmapDrawable) getResources()
                .getDrawable(R.drawable.slider_thumb)).getBitmap();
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
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private void loadConsentForm() {
        ConsentInformation consentInfo = UserMessagingPlatform.getConsentInformation(this);

        ConsentInformation.OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener = new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
            @Override
            public void onConsentInfoUpdateSuccess() {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        MainGrid.this,
                        new ConsentForm.OnConsentFormDismissedListener() {
                            @Override
                            public void onConsentFormDismissed(FormError loadAndShowError) {
                                if (consentInfo.canRequestAds()) {
                                    initializeMobileAdsInBackground();
                                    showStartInstructions();
                                }
                            }
                        }
                );
            }
        };

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInfo.requestConsentInfoUpdate(
                this, params, onConsentInfoUpdateSuccessListener,
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    // A failed consent update is ignored, which leaves only the immediate check
                    // above.
                    @Override
                    public void onConsentInfoUpdateFailure(FormError requestConsentError) {
                    }
                });
        // The same check runs now and again inside the form callback. showStartInstructions
        // ignores the second call through its startInstructionsShown flag.
        if (consentInfo.canRequestAds()) {
            initializeMobileAdsInBackground();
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

        backDeleteButton.setOnClickListener((v) -> searchRouteFilesOnClick(dialog, v));

        clearAllRoutesButton.setOnClickListener((v) -> openDocumentPickerOnClick(dialog, v));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // For example, a screen width of 1080 gives a dialog width of (int)(1080 * 0.92) = 993.
        dialog.getWindow().getAttributes().width = (int) (screenWidth * 0.92);
        dialog.show();
    }

    private void showStartInstructions() {
        // Runs at most once
        if (startInstructionsShown.getAndSet(true)) {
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
        startInstructionTask = new StartInstructionDialog(this, handler);
        // The dialog is shown 480 ms later on the main thread, and only when location permission
        // is granted and the recording service is not running.
        handler.postDelayed(startInstructionTask, 480);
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
        startActivityForResult(intent, OPEN_IMPORTED_FILE_REQUEST_CODE);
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
        MobileAds.initialize(this, new RefreshCallback(this));
    }

    private static void dismissDialogOnClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    private static void dismissDialogOnCancel(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    private void searchRouteFilesOnClick(Dialog importDialog, View b) {
        new ImportDataTask(this).execute();
        importDialog.dismiss();

    }

    private void openDocumentPickerOnClick(Dialog importDialog, View b) {
        openDocumentPicker();
        importDialog.dismiss();
    }

    final void loadInterstitialAd2() {
        String adID = "ca-app-pub-0000000000000000/0000000000";

        RewardedAd.load(this, adID, new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load leaves no ad reference.
                        MainGrid.this.billingManager = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd interstitialAd2) {
                        showAd((RewardedAd) interstitialAd2);
                    }

                    public void showAd(RewardedAd interstitialAd2) {
                        MainGrid.this.billingManager = interstitialAd2;
                        MainGrid.this.billingManager.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                /* Set the ad reference to null so the ad isn't shown a second time. */
                                MainGrid.this.billingManager = null;

                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                MainGrid.this.showMessageDialog("Ad failed to show.  Please try exporting or importing a little later.");
                            }


                            @Override
                            public void onAdShowedFullScreenContent() {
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
    public void onWeightLossGoalClick() {
        closeProgressPanel();
        showGoalDialog(3);
    }

    public void openAppSettings() {
        toasts = createToasts();
        for (Toast toast : toasts) {
            toast.show();
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        // Request code 58 identifies this result in the activity result callback.
        startActivityForResult(intent, REQUEST_LOCATION);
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
            this.satelliteIconShown = false;
            LocalBroadcastManager broadcastSender = LocalBroadcastManager.getInstance(MainGrid.this);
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
            broadcastSender.sendBroadcast(intent);
            stopBlinking();
            animateRecordingButton(true);
            showPauseNotice();
        }
    }

    @Override
    public void onEnergyGoalClick() {
        closeProgressPanel();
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
                LocalBroadcastManager.getInstance(MainGrid.this).sendBroadcast(intent);
                //Reset all fields
                distanceMeters = 0;
                oldScrollPosMetric = 0;
                newScrollPosMetric = 0;
                oldScrollPosUs = 0;
                newScrollPosUs = 0;
                speedText.setText("0.0");
                hundredsScroller.setFinalY(0);
                hundredsView.scrollTo(0, hundredsScroller.getFinalY());
                tensScroller.setFinalY(0);
                tensView.scrollTo(0, tensScroller.getFinalY());
                onesScroller.setFinalY(0);
                onesView.scrollTo(0, onesScroller.getFinalY());
                tenthsScroller.setFinalY(0);
                tenthsView.scrollTo(0, tenthsScroller.getFinalY());
                hundredthsScroller.setFinalY(0);
                hundredthsView.scrollTo(0, hundredthsScroller.getFinalY());
                digitalText.setText("0.0");
                // Called after the wheels are zeroed, with true so the hundredths wheel animates
                // over 2000 ms.
                updateOdometerDisplay(true);
                caloriesText.setText("0");
                speedText.setText("0.0");
                statusText.setText("---");
                minAltText.setText("---");
                elapsedTimeText.setText("00:00:00");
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
    public void onClearGoalClick() {
        closeProgressPanel();
        showGoalDialog(4);
    }

    public boolean hasTable(String tableName) {
        database = DatabaseHolder.getDatabase(getApplicationContext());
        // The name is passed as a bind argument; a null name becomes the string "null" through
        // String.valueOf.
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{String.valueOf(tableName)});
        boolean hasTable = cursor.getCount() > 0;
        cursor.close();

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
                hundredsEst = (integerDigitHeight * digit1) + (integerDigitHeight * (m - 9));
            } else {
                hundredsEst = integerDigitHeight * digit1;
            }
            hundredsScroller.setFinalY((int) Math.round(hundredsEst));
            hundredsView.scrollTo(0, hundredsScroller.getFinalY());
            // tens digit
            double tensEst;
            if (m >= 9 && mileDigit4 == 9 && digit3 == 9) {
                // The lowest digit has passed 9, so this wheel rolls along
                tensEst = (integerDigitHeight * digit2) + (integerDigitHeight * (m - 9));
            } else {
                tensEst = integerDigitHeight * digit2;
            }
            tensScroller.setFinalY((int) Math.round(tensEst));
            tensView.scrollTo(0, tensScroller.getFinalY());
            // ones digit
            double onesEst;
            if (m >= 9 && mileDigit4 == 9) {
                // The lowest digit has passed 9, so this wheel rolls along
                onesEst = (integerDigitHeight * digit3) + (integerDigitHeight * (m - 9));
            } else {
                onesEst = integerDigitHeight * digit3;
            }
            onesScroller.setFinalY((int) Math.round(onesEst));
            onesView.scrollTo(0, onesScroller.getFinalY());
            // tenths digit
            double tenthsEst;
            if (m >= 9) {
                // The lowest digit has passed 9, so this wheel rolls along
                tenthsEst = (decimalDigitHeight * mileDigit4) + (decimalDigitHeight * (m - 9));
            } else {
                tenthsEst = decimalDigitHeight * mileDigit4;
            }
            tenthsScroller.setFinalY((int) Math.round(tenthsEst));
            tenthsView.scrollTo(0, tenthsScroller.getFinalY());
            // hundredths digit, animated
            newScrollPosUs = (int) Math.round((decimalDigitHeight * m));
            // Same wrap rule as the metric path, using oldScrollPosUs as the US memory.
            if (newScrollPosUs < oldScrollPosUs) {
                // Starting a new cycle of scroll
                oldScrollPosUs = 0;
            }
            hundredthsScroller.forceFinished(true);
            hundredthsScroller.startScroll(0, oldScrollPosUs, 0, (newScrollPosUs - oldScrollPosUs), scrollDuration);
            hundredthsView.invalidate();
            oldScrollPosUs = newScrollPosUs;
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
            hundredsEst = (integerDigitHeight * k1) + (integerDigitHeight * (km - 9));
        } else {
            hundredsEst = integerDigitHeight * k1;
        }
        hundredsScroller.setFinalY((int) Math.round(hundredsEst));
        hundredsView.scrollTo(0, hundredsScroller.getFinalY());

        // tens digit
        double tensEst;
        if (km >= 9 && k4 == 9 && k3 == 9) {
            // The lowest digit has passed 9, so this wheel rolls along
            tensEst = (integerDigitHeight * k2) + (integerDigitHeight * (km - 9));
        } else {
            tensEst = integerDigitHeight * k2;
        }
        tensScroller.setFinalY((int) Math.round(tensEst));
        tensView.scrollTo(0, tensScroller.getFinalY());
        // ones digit
        double onesEst;
        if (km >= 9 && k4 == 9) {
            // The lowest digit has passed 9, so this wheel rolls along
            onesEst = (integerDigitHeight * k3) + (integerDigitHeight * (km - 9));
        } else {
            onesEst = integerDigitHeight * k3;
        }
        onesScroller.setFinalY((int) Math.round(onesEst));
        onesView.scrollTo(0, onesScroller.getFinalY());

        // tenths digit
        double tenthsEst;
        if (km >= 9) {
            // The lowest digit has passed 9, so this wheel rolls along
            tenthsEst = (decimalDigitHeight * k4) + (decimalDigitHeight * (km - 9));
        } else {
            tenthsEst = decimalDigitHeight * k4;
        }
        tenthsScroller.setFinalY((int) Math.round(tenthsEst));
        tenthsView.scrollTo(0, tenthsScroller.getFinalY());
        // hundredths digit, animated
        newScrollPosMetric = (int) Math.round((decimalDigitHeight * km));

        // A smaller target means the hundredths value wrapped past 9 back toward 0, so the
        // animation restarts from the top instead of scrolling backwards.
        if (newScrollPosMetric < oldScrollPosMetric) {
            // Starting a new cycle of scroll

            oldScrollPosMetric = 0;
        }
        // Any scroll still running is stopped first so the new one starts from a known position.
        hundredthsScroller.forceFinished(true);
        hundredthsScroller.startScroll(0, oldScrollPosMetric, 0, (newScrollPosMetric - oldScrollPosMetric), scrollDuration);
        hundredthsView.invalidate();
        oldScrollPosMetric = newScrollPosMetric;
    }

    public void stopRecording() {
        boolean paused = prefs.getBoolean("paused_recording", false);

        // While recording, only a paused session has its paused look cleared; when not recording
        // it is always cleared. The stored paused flag is not changed here.
        if (isRecording) {
            animateRecordingButton(true);
            if (paused) {
                stopBlinking();
                showPauseNotice();
                logoImage.setImageDrawable(getResources().getDrawable(R.drawable.app_logo_fg));
                this.satelliteIconShown = false;
            }
        } else {
            stopBlinking();
            logoImage.setImageDrawable(getResources().getDrawable(R.drawable.app_logo_fg));
            this.satelliteIconShown = false;
        }
    }

    public void scaleCaloriesText(double calories) {
        // Larger counts get smaller text so more digits fit: 10000 and up at 70%, 1000 and up at
        // 80%. NaN matches no branch.
        if (calories >= 10000) {
            caloriesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.7f);
        } else if (calories >= 1000) {
            caloriesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.8f);
        } else if (calories < 1000) {
            caloriesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
        }
    }

    public void scalePercentText(double percent) {
        if (percent >= 1000000) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.42f);
        } else if (percent >= 100000) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.47f);
        } else if (percent >= 10000) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.52f);
        } else if (percent >= 1000) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.62f);
        } else if (percent >= 100) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.7f);
        } else if (percent >= 10) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.84f);
        } else if (percent < 10 && percent != -888) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
        } else if (percent == -888) {
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
        }
    }

    public void scaleSpeedText(double speed) {
        // 100 and up shrinks to 80%; NaN matches no branch.
        if (speed >= 100) {
            speedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize * 0.8f);
        } else if (speed < 100) {
            speedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
        }
    }

    public void animateRecordingButton(boolean controlPanelOpen) {
        SeekBar ring = (SeekBar) findViewById(R.id.circle_slider);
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
                AlphaAnimation fade = new AlphaAnimation(0, 1);
                fade.setDuration(500);
                fade.setFillAfter(true); // Tell it to persist after the animation ends
                recordButton.startAnimation(fade);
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
                findViewById(R.id.caret_up).startAnimation(scale);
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
                AlphaAnimation fade = new AlphaAnimation(1, 0);
                fade.setDuration(500);
                fade.setFillAfter(true); // Tell it to persist after the animation ends
                recordButton.startAnimation(fade);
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
                findViewById(R.id.caret_down).startAnimation(scale);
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
                    ShareDialog shareDialog = new ShareDialog(MainGrid.this);
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.pedometer"))
                                .build();
                        shareDialog.show(content);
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
                    if (count <= 0) {
                        activity.finish();
                    } else {
                        handler.postDelayed(this, 1000);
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

        final Dialog fdialog = new Dialog(context);
        fdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fdialog.setContentView(R.layout.export_dialog);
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
                    String title = getString(R.string.export_file_prefix) + "_" + display_date + ext;
                    String subDir = MediaFileUtils.getExportDirectory();
                    // Drops the leading dot, so ".kml" becomes "kml" for the MIME lookup.
                    String ext2 = ext.substring(1);
                    String mime = MediaFileUtils.getMimeType(ext2);
                    Uri fileUri = MediaFileUtils.insertMediaFile(MainGrid.this, title, subDir, mime);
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
        fdialog.show();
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
        final View transparentGrayBackground = findViewById(R.id.progress_menu);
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
                        fragmentManager.beginTransaction().remove(mf).commit();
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
        if (interstitialAd != null) {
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

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(R.string.location_permission_message);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Any SecurityException is ignored, and the confirmation toast below still
                    // appears.
                    resetGpsAidingData();
                } catch (SecurityException ignore) {
                }
                Context c = MainGrid.this;
                Toast.makeText(c, c.getString(R.string.gps_data_reset), Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Shown when the recording service has had no fix for 120 s: keep waiting, stop the recording
     * or reset the GPS aiding data.
     */
    public void showQuitDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.cant_connect_gps)
                .setNeutralButton(R.string.keep_waiting, null)
                .setNegativeButton(R.string.stop_recording, (d, w) -> {
                    resetRecording();
                    if (gpsDialog != null) gpsDialog.dismiss();
                })
                .setPositiveButton(R.string.reset_gps, (d, w) -> showGpsResetDialog()).show();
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


    /**
     * Posts itself again every second to swap the top image, making it blink. It holds the
     * activity and view through weak references, so a pending post does not keep them alive. It
     * stops once the activity is destroyed or the view is gone, or when stopBlinking removes it.
     */
    private static class BlinkTask implements Runnable {
        private WeakReference viewRef;
        private WeakReference gridRef;

        private BlinkTask(MainGrid activity, ImageView imageView) {
            gridRef = new WeakReference(activity);
            viewRef = new WeakReference(imageView);
        }

        @Override
        public void run() {
            MainGrid mainGrid = (MainGrid)gridRef.get();
            if (mainGrid == null || mainGrid.isDestroyed()) return;
            ImageView imageView = (ImageView)viewRef.get();
            if (imageView == null) return;
            // Even counts show append2 and odd counts show append1.
            switch(mainGrid.blinkCount%2) {
                case 0:
                    imageView.setImageResource(R.drawable.append2);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.append1);
                    break;
            }
            mainGrid.blinkCount++;
            mainGrid.blinkHandler.postDelayed(this, 1000);

        }
    }

    // Called as a recording starts. It does nothing; recording needs nothing from it.
    private void setKillListener(boolean enabled) {
    }

    public void startRouteRecording(final boolean keepStats) {

        setKillListener(true);

        // Create custom dialog
        final Dialog dialog = new Dialog(MainGrid.this);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView((ViewGroup) getLayoutInflater().inflate(R.layout.route_name_layout, null));
        final EditText nameField = (EditText) dialog.findViewById(R.id.edittext1);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                nameField.setSelected(true);
                nameField.requestFocus();
            }
        });
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
        Button okButton = (Button) dialog.findViewById(R.id.ok_button);
        Calendar calendar = new GregorianCalendar();
        String s = DateFormat.getInstance().format(calendar.getTime());
        nameField.setText(s);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lastRouteName = nameField.getText().toString();
                // sqlEscapeString wraps the text in single quotes; the line below strips them
                // along with any the user typed. For example "My Walk (1)" becomes "My Walk _1_"
                // here and "MyWalk_1_" as a table name.
                lastRouteName = DatabaseUtils.sqlEscapeString(lastRouteName);

                // change all characters that might cause problems in the SQL statements
                lastRouteName = lastRouteName.replace("'", "");
                lastRouteName = lastRouteName.replace("\"", "");
                lastRouteName = lastRouteName.replace(",", "");
                lastRouteName = lastRouteName.replace('(', '_');
                lastRouteName = lastRouteName.replace(')', '_');

                // An empty name leaves both fields at "" and does nothing, so the dialog stays
                // open for another try.
                if (lastRouteName.length() > 0) {
                    routeTableName = lastRouteName;
                    routeTableName = routeTableName.replace(" ", "");
                    // A name of only spaces leaves nothing once they are removed, so "unnamed" is
                    // used. This also guarantees at least one character for the charAt(0) check
                    // and the do-while below.
                    if (routeTableName.equals("")) {
                        routeTableName = "unnamed";
                        lastRouteName = "unnamed";
                    }

                    // An unquoted SQL identifier may not start with a digit, so a leading
                    // underscore is added: "5k" becomes "_5k".
                    if (routeTableName.charAt(0) >= '0' && routeTableName.charAt(0) <= '9') {
                        routeTableName = "_" + routeTableName;
                    }


                    // replace every character that is not a letter, digit or underscore
                    int len = routeTableName.length();
                    int counter = 0;
                    do {
                        // Keeps only 0-9, A-Z, '_' and a-z; anything else becomes '_', so
                        // "Walk-2.5" gives "Walk_2_5".
                        if (routeTableName.charAt(counter) >= '0' && routeTableName.charAt(counter) <= 'z'
                                && (routeTableName.charAt(counter) <= '9' || routeTableName.charAt(counter) >= 'A')
                                && (routeTableName.charAt(counter) <= 'Z' || routeTableName.charAt(counter) >= '_')
                                && (routeTableName.charAt(counter) <= '_' || routeTableName.charAt(counter) >= 'a')) {

                        } else {
                            // replace() swaps every copy of this character and keeps the length,
                            // so len stays valid for the whole loop.
                            routeTableName = routeTableName.replace(routeTableName.charAt(counter), '_');
                        }
                        counter++;
                    } while (counter < len);


                    // An existing name does not dismiss the naming dialog; the alert below asks
                    // for a new name while the dialog stays open.
                    if (!hasTable(routeTableName)) {
                        database = DatabaseHolder.getDatabase(getApplicationContext());
                        database.execSQL("CREATE TABLE IF NOT EXISTS " + routeTableName
                                + " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL"
                                + ", RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");

                        // recording the tables' name and date of creation plus the total calories
                        // burned and total distance walked for the duration of the table's lifespan

                        database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT"
                                + ", TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
                        try {
                            Date date = new Date();
                            long milliSeconds = date.getTime();

                            // lastRouteName has had its quotes stripped, so it cannot end this
                            // string literal early. The calories, distance and time totals start
                            // at 0.
                            database.execSQL("INSERT INTO AllTables Values('" + lastRouteName + "','" + routeTableName + "',"
                                    + milliSeconds + "," + 0 + "," + 0 + "," + 0 + ")");

                        } catch (Exception e) {
                        }

                        database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT"
                                + ", Recording INTEGER);");
                        // ActiveTable holds at most one row. An empty table gets it inserted;
                        // otherwise the update with an empty where clause rewrites every row.
                        Cursor cursor = database.rawQuery("SELECT TableName FROM ActiveTable", null);
                        int count = cursor.getCount();//executing the query
                        if (count == 0) {
                            try {
                                database.execSQL("INSERT INTO ActiveTable Values('" + routeTableName + "'," + 1 + ")");
                            } catch (Exception e) {
                            }
                        } else {
                            ContentValues newValues = new ContentValues();
                            newValues.put("TableName", routeTableName);
                            newValues.put("Recording", 1);
                            try {
                                database.update("ActiveTable", newValues, "", null);
                            } catch (Exception e) {
                            }

                        }
                        cursor.close();

                        isRecording = true;

                        startBlinkAnimation();
                        dialog.dismiss();
                        if (!keepStats) {
                            distanceMeters = 0;
                            statusText.setText("---");
                            minAltText.setText("---");

                            scaleCaloriesText(0);
                            caloriesText.setText(String.valueOf(Math.round(0)));
                            updateOdometerDisplay(false);
                        }

                        if (serviceEnabled) {
                            Intent svcIntent = new Intent();
                            Bundle bundle = new Bundle();

                            bundle.putString("tableName", routeTableName);
                            bundle.putString("routeName", lastRouteName);

                            svcIntent.putExtras(bundle);
                            svcIntent.setClassName(getApplicationContext(), "com.torlenex.android.pedometer.RouteRecordingService");


                            // From API 26 a service started from the app must be a foreground
                            // service, so the service has to call startForeground soon after this.
                            if (Build.VERSION.SDK_INT < 26) {
                                startService(svcIntent);
                            } else {
                                startForegroundService(svcIntent);
                            }

                            gpsDialog = new Dialog(MainGrid.this, R.style.DialogStyle);
                            gpsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            gpsDialog.setContentView(R.layout.midnight_progress_dialog_layout);
                            gpsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Nulling the field on dismiss lets other code test gpsDialog
                                    // for null to tell whether the progress dialog is still
                                    // showing.
                                    gpsDialog = null;
                                }
                            });
                            gpsDialog.show();
                            gpsDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background_00);

                        }


                    } else { // hasTable(routeTableName) returned true

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainGrid.this);

                        // Setting Dialog Icon and Title
                        alertDialog.setIcon(R.drawable.ic_menu_info_details);

                        alertDialog.setTitle(getApplicationContext().getResources().getString(R.string.recording_channel_name));

                        // Setting Dialog Message
                        alertDialog.setMessage(lastRouteName + " exists.  Please choose another name.");
                        alertDialog.setCancelable(false);

                        // Setting Neutral (OK) Button
                        alertDialog.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
                        });

                        // Showing Alert Message
                        alertDialog.create().show();
                    }
                } // END of  if (lastRouteName.length() > 0)
            } // END of onClick(View v)
        });
    }

    public void createRecordingChannel() {
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not add a second one, so repeat calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.recording_channel_name);
            String description = getString(R.string.recording_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("470937", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    public void stopBlinking() {
        if (blinkHandler != null && blinkTask != null) {
            // A null token removes every pending post of blinkTask. The image is then reset so it
            // never stays on the other blink frame.
            blinkHandler.removeCallbacks(blinkTask, null);
        }
        ImageView topImage = (ImageView)findViewById(R.id.centerbutton);
        topImage.setImageResource(R.drawable.append1);
    }

    public void closeBottomHelpPanel(final View v) {
        // The tag makes repeat clicks do nothing while the panel slides away or after it has
        // closed.
        if (v.getTag().equals("closed")) {
            return;
        }
        final Fragment helpFragment;
        FragmentManager fm = getSupportFragmentManager();
        helpFragment = fm.findFragmentById(v.getId());
        final FragmentTransaction ft;

        ft = fm.beginTransaction();
        if (helpFragment != null) {
            ft.remove(helpFragment);
        }

        v.setClickable(false);
        // Slides the panel down by its own height over one second. fillAfter keeps it there until
        // it is made invisible.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        anim.setFillAfter(true);
        anim.setDuration(1000);
        v.startAnimation(anim);
        v.setTag("closed");
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {

                v.setVisibility(View.INVISIBLE);
                if (helpFragment != null) {
                    try {
                        // Deferred until the slide ends. Any exception is ignored, so the panel
                        // still closes.
                        ft.commit();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    public void closeBottomPanel(View v) {
        closeProgressPanel();
    }


    public void createSpeedUpdateChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.recording_channel_name);
            String description = getString(R.string.recording_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("update_spd_dta", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }

    public void resetRecording() {
        if (isServiceRunning(RouteRecordingService.class)) {
            // Asks the running service to send its current values before the finalize broadcast,
            // which is posted 300 ms later below.
            Intent i = new Intent("ds_pedometer_fetch_service_values_immediately");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        View notice = findViewById(R.id.pause2);
        if (notice.getTag().equals("open")) {
            hidePauseNotice(notice);
        }

        isRecording = false;
        stopBlinking();
        Handler handler = new Handler();
        long delay = 300;
        handler.postDelayed(new FinalizeDataRunnable(this), delay);
        // The sentinel table name marks that no route is being recorded. It is the same value the
        // fields start with.
        routeTableName = "no_route_21864";
        // commit() writes synchronously, so the saved total and the cleared pause state are stored
        // before this method returns.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("longTermCaloriesTot", longTermCalories);
        editor.putBoolean("paused_recording", false);
        editor.putLong("pauseTime", 0);
        editor.putLong("resumeTime", 0);
        editor.putLong("timeSpentInPauses", 0);
        editor.commit();

        logoImage.setImageDrawable(getResources().getDrawable(R.drawable.old_logo));
        satelliteIconShown = false;
        if (!donated) {
            showInterstitialAd();
        }
    }

    public void resetGpsAidingData() {
        // Returns early without a network connection, because the XTRA and time injections
        // requested below download their data.
        if (!isNetworkConnected()) {
            return;
        }
        Context context = getApplicationContext();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Bundle bundle;
        // Clears the GPS receiver's stored aiding data, then forces fresh XTRA and time data to be
        // injected.
        lm.sendExtraCommand("gps", "delete_aiding_data", null);
        bundle = new Bundle();
        lm.sendExtraCommand("gps", "force_xtra_injection", bundle);
        lm.sendExtraCommand("gps", "force_time_injection", bundle);
    }

	public void showGoalDialog(int item) {

		switch (item) {

			case 0:

				final Dialog dialog3 = new Dialog(context, R.style.dialogtheme);
				dialog3.setContentView(R.layout.time_goal_dialog);

				final android.widget.Button button3 = (android.widget.Button) dialog3.findViewById(R.id.ok_button);
				final EditText editText11 = (EditText) dialog3.findViewById(R.id.time_editText);
				final EditText editText12 = (EditText) dialog3.findViewById(R.id.time_editText2);

				button3.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						String goal1 = editText11.getText().toString();
						String goal2 = editText12.getText().toString();

						try {

							if (goal1 == null || goal1.equals("")) {
								goal1 = "0";
							}

							if (goal2 == null || goal2.equals("")) {
								goal2 = "0";
							}

							// Converts hours and minutes to seconds. For example, 1 and 30 give
							// 3600 + 1800 = 5400. An empty field counts as 0, and non-numeric
							// input goes to the catch.
							int time = (Integer.parseInt(goal1)) * 3600 + (Integer.parseInt(goal2)) * 60;

							prefs.edit().putInt("time_goal_value", time).commit();
							prefs.edit().putString("goal_pref", "time").commit();

							activeGoal = "time";

							percentText.setText("---");

							updateGoalProgress();

							Toast.makeText(context, getString(R.string.warning_time_goal_is_set), Toast.LENGTH_LONG).show();

							dialog3.dismiss();

						} catch (NumberFormatException e) {

							InvalidInputDialog.show(context, prefs);

						}
					}
				});

				android.widget.Button timecancelButton = (android.widget.Button) dialog3.findViewById(R.id.cancel_button);
				timecancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog3.dismiss();

					}
				});

				String msg4 = buildGoalSummary("");

				TextView goalMsg4 = (TextView) dialog3.findViewById(R.id.goal_message);
				String goalMsg5 = getString(R.string.warning_current_goals) + " " + msg4;
				goalMsg4.setText(goalMsg5);

				WindowManager.LayoutParams params4 = dialog3.getWindow().getAttributes();
				// The dialog is 90% of contentWidth wide, in pixels. The same sizing is used by
				// every goal dialog.
				params4.width = (int) (contentWidth * .9);
				dialog3.getWindow().setAttributes(params4);

				dialog3.show();
				break;

			case 1: {
				String weightString = prefs.getString("weight", "0");

				// Calorie and weight-loss goals both need a nonzero saved weight. A weight of "0",
				// which is also the default, shows the missing-weight dialog instead.
				if (Double.valueOf(weightString) == 0.0) {

					MissingWeightDialog.show(context, prefs);

				} else {

					final Dialog dialog1 = new Dialog(context, R.style.dialogtheme);
					dialog1.setContentView(R.layout.calorie_goal_dialog);

					String energyUnitPref = prefs.getString("energy_unit_pref", "calories");

					RadioGroup energyGroup = (RadioGroup) dialog1.findViewById(R.id.energy_units_radio_group);

					if (energyUnitPref.equals("calories")) {
						energyGroup.check(R.id.calorie_btn);
					} else {
						energyGroup.check(R.id.kilojoules_btn);
					}

					// Changing the radio button saves the unit preference at once, even if the
					// dialog is later cancelled.
					energyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {

							SharedPreferences.Editor editor = prefs.edit();

							switch (checkedId) {
								case R.id.calorie_btn:
									editor.putString("energy_unit_pref", "calories").commit();
									break;

								case R.id.kilojoules_btn:
									editor.putString("energy_unit_pref", "kJ").commit();
									break;

							}
							updateEnergyUnitLabel();
						}
					});

					Button setCalorieBtn = (Button) dialog1.findViewById(R.id.set_calorie_goal_btn);
					EditText calorieEditText = (EditText) dialog1.findViewById(R.id.calorie_goal_edittext);
					setCalorieBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String inputString = calorieEditText.getText().toString();
							// The preference is read again at click time, so the radio selection
							// made in this dialog decides the conversion.
							String energyUnitPref = prefs.getString("energy_unit_pref", "calories");

							try {
								int calorieValue = Integer.parseInt(inputString);

								// the goal is always stored in calories

								if (!energyUnitPref.equals("calories")) {
									// Converts kilojoules to kilocalories. For example, 2000 kJ
									// becomes round(478.01) = 478.
									calorieValue = (int) Math.round(calorieValue / 4.184);
								}
								prefs.edit().putInt("calorie_goal_value", calorieValue).commit();
								prefs.edit().putString("goal_pref", "Calories").commit();
								activeGoal = "Calories";
								percentText.setText("---");
								updateGoalProgress();

								Toast.makeText(context, getString(R.string.reminder_calorie_goal_set), Toast.LENGTH_LONG).show();
								dialog1.dismiss();

							} catch (NumberFormatException e) {
								InvalidInputDialog.show(context, prefs);
							}
						}
					});

					final android.widget.Button calgoalcancelButton = (android.widget.Button) dialog1.findViewById(R.id.cancel_button);
					calgoalcancelButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							dialog1.dismiss();

						}
					});

					String msg2 = buildGoalSummary("");

					TextView goalMsg2 = (TextView) dialog1.findViewById(R.id.goal_message);
					String goalMsg3 = getString(R.string.warning_current_goals) + " " + msg2;
					goalMsg2.setText(goalMsg3);

					WindowManager.LayoutParams params3 = dialog1.getWindow().getAttributes();
					params3.width = (int) (contentWidth * .9);
					dialog1.getWindow().setAttributes(params3);

					dialog1.show();
				}

				break;
			}

			case 2:// distance goal

				final Dialog dialog2 = new Dialog(context, R.style.dialogtheme);
				dialog2.setContentView(R.layout.distance_goal_dialog);
				dialog2.setTitle(R.string.set_distance_goal);

				final android.widget.Button distOkButton = (android.widget.Button) dialog2.findViewById(R.id.ok_button2);
				final EditText distEditText = (EditText) dialog2.findViewById(R.id.distance_goal_edittext);
				final RadioGroup radioGroup3 = (RadioGroup) dialog2.findViewById(R.id.radio_group3);

				String unitPref = prefs.getString("unit_pref", "metric");

				if (unitPref.equals("metric")) {
					radioGroup3.check(R.id.radio_kilometers);
				} else {
					radioGroup3.check(R.id.radio_miles);
				}

				radioGroup3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						// Any button other than miles counts as metric. The choice is saved at
						// once and the main unit labels refresh, even on cancel.
						switch (checkedId) {

							case R.id.radio_miles:

								prefs.edit().putString("unit_pref", "us").commit();
								break;

							default:
								prefs.edit().putString("unit_pref", "metric").commit();// default

						}

						updateDistanceUnitLabels();

					}
				});

				distOkButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						int selectedValue = radioGroup3.getCheckedRadioButtonId();

						// -1 means no radio button is checked.
						if (selectedValue != -1) {
							try {

								// Convert user's input to meters

								double meters;

								// The goal is stored in meters as a string. For example, 5 km
								// becomes 5000.0 and 3 mi becomes 4828.02.
								if (prefs.getString("unit_pref", "metric").equals("metric")) {

									meters = (Double.parseDouble(distEditText.getText().toString())) * 1000;

								} else {

									meters = (Double.parseDouble(distEditText.getText().toString())) * 1609.34;

								}

								prefs.edit().putString("distance_goal_value", String.valueOf(meters)).commit();
								prefs.edit().putString("goal_pref", "distance").commit();
								activeGoal = "distance";

								percentText.setText("---");

								updateGoalProgress();

								Toast.makeText(context, getString(R.string.warning_distance_goal_is_set), Toast.LENGTH_LONG).show();
								dialog2.dismiss();

							} catch (NumberFormatException e) {

								InvalidInputDialog.show(context, prefs);
							}

						} else {

							NoSelectionAlert.show(context, prefs);

						}
					}
				});

				final android.widget.Button goalcancelButton = (android.widget.Button) dialog2.findViewById(R.id.cancel_button);
				goalcancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog2.dismiss();

					}
				});

				String msg1 = buildGoalSummary("");

				TextView goalMsg = (TextView) dialog2.findViewById(R.id.goal_message);
				String goalMsg1 = getString(R.string.warning_current_goals) + " " + msg1;
				goalMsg.setText(goalMsg1);

				WindowManager.LayoutParams params2 = dialog2.getWindow().getAttributes();
				params2.width = (int) (contentWidth * .9);
				dialog2.getWindow().setAttributes(params2);

				dialog2.show();
				break;

			case 3:

				String weightString1 = prefs.getString("weight", "0");

				if (Double.valueOf(weightString1) == 0.0) {

					MissingWeightDialog.show(context, prefs);

				} else {

					final Dialog dialog = new Dialog(context, R.style.dialogtheme);
					dialog.setContentView(R.layout.weight_loss_goal_dialog);
					dialog.setTitle(R.string.set_fat_goal);

					final android.widget.Button OKButton = (android.widget.Button) dialog.findViewById(R.id.ok_button3);
					final EditText weightLossEditText = (EditText) dialog.findViewById(R.id.weight_loss_goal_edittext);
					final RadioGroup radioGroup2 = (RadioGroup) dialog.findViewById(R.id.radio_group2);

					String unitPref1 = prefs.getString("unit_pref", "metric");

					if (unitPref1.equals("metric")) {
						radioGroup2.check(R.id.radio_kilograms);
					} else {
						radioGroup2.check(R.id.radio_pounds);
					}

					radioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {

							switch (checkedId) {

								case R.id.radio_pounds:

									prefs.edit().putString("unit_pref", "us").commit();
									break;

								default:
									prefs.edit().putString("unit_pref", "metric").commit();// default

							}

							updateDistanceUnitLabels();

						}
					});
					OKButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							int selectedValue = radioGroup2.getCheckedRadioButtonId();

							if (selectedValue != -1) {

								try {
									double fatAmount = Double.parseDouble(weightLossEditText.getText().toString());

									double kilogramEquiv = 0;

									// Uses the checked button directly rather than the saved
									// preference. For example, 10 lb becomes 10 / 2.20462 ≈ 4.536
									// kg.
									if (selectedValue == R.id.radio_pounds) {

										kilogramEquiv = fatAmount / 2.20462;

									} else {

										kilogramEquiv = fatAmount;

									}

									prefs.edit().putString("fat_goal_value", String.valueOf(kilogramEquiv)).commit();
									prefs.edit().putString("goal_pref", "fat").commit();
									// A new weight-loss goal starts from zero. The saved total and
									// the in-memory copy are both cleared, and the broadcast tells
									// any listening receiver to reset its own total.
									prefs.edit().putFloat("longTermCaloriesTot", 0).commit();
									longTermCalories = 0;

									Intent resetlongtermTotal = new Intent("com.torlenex_reset_long_term_calories_total");
									sendBroadcast(resetlongtermTotal);

									activeGoal = "fat";

									percentText.setText("---");

									updateGoalProgress();
									Toast.makeText(context, getString(R.string.warning_weight_loss_goal_is_set), Toast.LENGTH_LONG).show();

									dialog.dismiss();

								} catch (NumberFormatException e) {

									InvalidInputDialog.show(context, prefs);
								}
							} else {

								NoSelectionAlert.show(context, prefs);
							}
						}
					});

					final android.widget.Button wgtgoalcancelButton = (android.widget.Button) dialog.findViewById(R.id.cancel_button);
					wgtgoalcancelButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							dialog.dismiss();

						}
					});

					String msg = buildGoalSummary("");

					TextView goalMsg3 = (TextView) dialog.findViewById(R.id.goal_message);
					String goalMsg6 = getString(R.string.warning_current_goals) + " " + msg;
					goalMsg3.setText(goalMsg6);

					WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
					params.width = (int) (contentWidth * .9);
					dialog.getWindow().setAttributes(params);

					dialog.show();
				}

				break;

			case 4:

				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

				builder1.setTitle(R.string.term_goal);
				builder1.setIcon(R.mipmap.ic_launcher);
				builder1.setMessage(R.string.clear_goal_prompt);

				builder1.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();

					}
				});

				builder1.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						// Only the goal type is reset. The stored goal values stay in preferences.
						prefs.edit().putString("goal_pref", "none").commit();// default
						activeGoal = "none";
						scalePercentText(-888);

						percentText.setText("---");
						goalText.setText("");

						Toast.makeText(MainGrid.this, getString(R.string.warning_goal_has_been_cleared), Toast.LENGTH_LONG).show();

					}
				});

				builder1.show();
				break;
		}
	}

	public void startBlinkAnimation() {
		ImageView button;

		// Removes any earlier task before posting a new one, so repeated calls never leave two
		// loops flipping the image.
		if (blinkHandler != null && blinkTask != null) {
			blinkHandler.removeCallbacks(blinkTask, null);
		}

		button = (ImageView) this.findViewById(R.id.centerbutton);

		blinkTask = new BlinkTask(this, button);
		// The handler must already be set, because the post happens whether or not the check above
		// ran.
		blinkHandler.postDelayed(blinkTask, 1000);

	}

	public void updateDistanceUnitLabels() {

		// Caches the unit system here. updateGoalProgress reads this cached value when it formats
		// the goal text.
		unitSystem = prefs.getString("unit_pref", "metric");

		TextView distanceTxt = (TextView) findViewById(R.id.distance_unit);
		TextView units1Txt = (TextView) findViewById(R.id.speed_unit);

		// switch the unit labels
		if (unitSystem.equals("us")) {
			distanceTxt.setText("ft");
			units1Txt.setText("mi/hr");
		} else {
			distanceTxt.setText("m");
			units1Txt.setText("km/hr");
		}
	}

	// Returns the action bar height in pixels, or 0 if the theme does not define it
	public int getActionBarHeight() {

		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		else
			return 0;
	}

	public void updateEnergyUnitLabel() {

		String energyUnitPref = prefs.getString("energy_unit_pref", "calories");
		TextView calories = (TextView) findViewById(R.id.calorie_unit);
		if (energyUnitPref.equals("calories")) {
			calories.setText("Cal");
		} else {
			calories.setText("kJ");
		}

	}

	public String buildGoalSummary(String period) {

		String goalPref = prefs.getString("goal_pref", "none");
		String goalMessage = "";
		// An empty period picks a heading that matches the goal type. When no goal is set, the
		// result is just "---" and any period heading is dropped.
		if (!period.equals("")) {
			goalMessage = period + " Goal\n";
		}

		if (goalPref.equals("Calories")) {
			if (goalMessage.equals("")) {
				goalMessage = "Energy Goal\n";
			}
			String unitPref = "kcal";
			// The goal is always stored in kcal. For kJ display it is multiplied by 4.184, so 478
			// shows as 2000 kJ.
			String calorieValueString = "" + prefs.getInt("calorie_goal_value", 0);
			if (prefs.getString("energy_unit_pref", "calories").equals("calories")) {
				unitPref = "kcal";
				calorieValueString = prefs.getInt("calorie_goal_value", 0) + " " + unitPref;
			} else {
				unitPref = "kJoule";
				long kilojoules = Math.round(prefs.getInt("calorie_goal_value", 0) * 4.184);
				calorieValueString = kilojoules + " " + unitPref;
			}

			goalMessage = goalMessage + "Goal Value = " + calorieValueString;

		} else if (goalPref.equals("time")) {
			if (goalMessage.equals("")) {
				goalMessage = "Time Goal\n";
			}
			int secs = prefs.getInt("time_goal_value", 0);
			// For example, 5400 s gives 1 hour and (5400 % 3600) / 60 = 30 minutes.
			int hours = secs / 3600;
			int minutes = (secs % 3600) / 60;
			String timeString = hours + " " + getString(R.string.hours) + ", " + minutes + " " + getString(R.string.minutes);

			goalMessage = goalMessage + "Goal Value = " + timeString;

		} else if (goalPref.equals("distance")) {
			if (goalMessage.equals("")) {
				goalMessage = "Distance Goal\n";
			}

			String unitType = prefs.getString("unit_pref", "metric");

			String unit = "";

			double distanceGoal = 0;

			if (unitType.equals("metric")) {
				unit = " km";
			} else {
				unit = " miles";
			}

			String goalString = prefs.getString("distance_goal_value", "0");

			try {
				double goalValue = Double.parseDouble(goalString);

				if (unitType.equals("metric")) {

					// Meters are shown with one decimal place. For example, 5000 m gives 5.0 km
					// and 8046.7 m gives 5.0 miles. An unparseable stored value shows 0.
					distanceGoal = Math.round(goalValue / 1000 * 10) / 10.0;  // one decimal place

				} else {

					distanceGoal = Math.round(goalValue / 1609.34 * 10) / 10.0;  // miles

				}

			} catch (NumberFormatException e) {
				distanceGoal = 0;
			}

			String valueString = distanceGoal + unit;

			goalMessage = goalMessage + "Goal Value = " + valueString;

		} else if (goalPref.equals("fat")) {

			if (goalMessage.equals("")) {
				goalMessage = "Weight Loss Goal\n";
			}

			String unitPref = prefs.getString("unit_pref", "metric");

			// The unit label tests for "us", but the conversion below tests for "metric".
			String unit = unitPref.equals("us") ? " lb" : " kg";
			double fatGoal = 0;
			double kilogramEquiv = 0;
			String goalString = prefs.getString("fat_goal_value", "0");
			double kilograms = 0;
			try {

				kilograms = Double.parseDouble(goalString);
				kilogramEquiv = Math.round(kilograms * 10) / 10.0;

			} catch (NumberFormatException e) {
				kilogramEquiv = 0;
			}

			if (unitPref.equals("metric")) {

				fatGoal = kilogramEquiv;

			} else {
				// Pounds are computed from the unrounded kilograms, so 4.536 kg shows as 10.0 lb
				// rather than 10.1.
				fatGoal = Math.round(kilograms * 2.20462 * 10d) / 10d;

			}

			String valueString = fatGoal + unit;

			goalMessage = goalMessage + "Goal Value = " + valueString;

		} else {
			goalMessage = "---";
		}

		return goalMessage;
	}

	public void updateGoalProgress() {
		// The goal type is reread from preferences each time. If no branch matches, such as
		// "none", progressPercent keeps its previous value.
		goalType = prefs.getString("goal_pref", "none");

		try {
			if (goalType.equals("distance")) {

				goalValue = Double.parseDouble(prefs.getString("distance_goal_value", "0"));
				// Gives a percentage with one decimal place. For example, 2500 m of a 5000 m goal
				// gives round(500) / 10 = 50.0.
				progressPercent = (Math.round(1000 * distanceMeters / goalValue)) / 10d;
				// This uses the cached unitSystem, which is updated by updateDistanceUnitLabels,
				// not the saved preference.
				String unitPref = unitSystem.equals("metric") ? (Math.round((100d * goalValue) / 1000d) / 100d) + " km" : UnitFormat.metersToMiles(goalValue) + " mi";
				goalText.setText("of " + unitPref);

			} else if (goalType.equals("time")) {

				goalValue = prefs.getInt("time_goal_value", 0);
				progressPercent = (Math.round(1000 * elapsedSeconds / goalValue)) / 10d;
				String unitPref = "of " + UnitFormat.formatElapsed((long) goalValue);
				goalText.setText(unitPref);

			} else if (goalType.equals("Calories")) {

				goalValue = prefs.getInt("calorie_goal_value", 0);
				// Both values are in calories, so the display unit does not affect the percentage.
				progressPercent = (Math.round(1000 * calories / goalValue)) / 10d;

				String unitPref = prefs.getString("energy_unit_pref", "calories").equals("calories")
						? "of " + goalValue + " Cal"
						: "of " + UnitFormat.kcalToKilojoules((int) goalValue) + " kJ";

				goalText.setText(unitPref);

			} else if (goalType.equals("fat")) {

				goalValue = Double.parseDouble(prefs.getString("fat_goal_value", "0"));
				// Progress is long-term calories over 7716 calories per kg. For example, 3858
				// calories against a 1 kg goal gives 50.0%.
				progressPercent = (Math.round(1000 * longTermCalories / (fatCaloriesPerKg * goalValue))) / 10d;
				String unitPref = unitSystem.equals("metric") ? "of " + (Math.round(goalValue * 10d) / 10d) + " kg" : "of " + (Math.round((goalValue * 2.20462) * 10d) / 10d) + " lbs";
				goalText.setText(unitPref);

			}

			scalePercentText(progressPercent);

			percentText.setText("" + progressPercent + "%");
		} catch (NumberFormatException e) {
		}
	}

	public void hidePauseNotice(View view) {

		final View navPanel = view;

		// Slides the panel right by the parent's full width.
		Animation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f
				, Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f
				, Animation.RELATIVE_TO_SELF, 0.0f);
		slideOut.setDuration(200);
		// Fill-after keeps the panel in its off-screen position once the animation ends.
		slideOut.setFillAfter(true);
		slideOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

				try {
					// The panel is hidden and made non-clickable so that it no longer takes
					// touches after it slides away.
					navPanel.setVisibility(View.INVISIBLE);
					navPanel.setClickable(false);
				} catch (Exception e) {
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		navPanel.startAnimation(slideOut);
		// The tag is set at once, before the 200 ms animation finishes.
		navPanel.setTag("closed");
	}

	@Override
	public void onDistanceGoalClick() {

		// The panel is closed before the goal dialog opens. Index 2 selects the distance goal.
		closeProgressPanel();

		showGoalDialog(2);

	}

	// Compass direction text for a heading in degrees; empty outside 0..360
	public String formatHeading(int degrees) {

		String label = getString(R.string.heading) + ": ";

		// Exact multiples of 45 get a single direction. Headings in between get the nearer
		// cardinal direction followed by the intercardinal one.
		if (degrees == 0 || degrees == 360) {
			return label + "N  " + degrees + "\u00b0";
		} else if (degrees > 0 && degrees < 45) {
			return label + "N NE " + degrees + "\u00b0";
		} else if (degrees == 45) {
			return label + "NE " + degrees + "\u00b0";
		} else if (degrees > 45 && degrees < 90) {
			return label + "E NE " + degrees + "\u00b0";
		} else if (degrees == 90) {
			return label + "E " + degrees + "\u00b0";
		} else if (degrees > 90 && degrees < 135) {
			return label + "E SE " + degrees + "\u00b0";
		} else if (degrees == 135) {
			return label + "SE " + degrees + "\u00b0";
		} else if (degrees > 135 && degrees < 180) {
			return label + "S SE " + degrees + "\u00b0";
		} else if (degrees == 180) {
			return label + "S " + degrees + "\u00b0";
		} else if (degrees > 180 && degrees < 225) {
			return label + "S SW " + degrees + "\u00b0";
		} else if (degrees == 225) {
			return label + "SW " + degrees + "\u00b0";
		} else if (degrees > 225 && degrees < 270) {
			return label + "W SW " + degrees + "\u00b0";
		} else if (degrees == 270) {
			return label + "W " + degrees + "\u00b0";
		} else if (degrees > 270 && degrees < 315) {
			return label + "W NW " + degrees + "\u00b0";
		} else if (degrees == 315) {
			return label + "NW " + degrees + "\u00b0";
		} else if (degrees > 315 && degrees < 360) {
			return label + "N NW " + degrees + "\u00b0";
		}

		return "";
	}

	// Builds a set of long, bottom-anchored toasts with the custom toast view
	public Toast[] createToasts() {

		// Each of the eight toasts inflates its own view, so no view is shared between toasts.
		Toast[] toasts = new Toast[8];
		for (int i = 0; i < 8; i++) {
			View view = getLayoutInflater().inflate(R.layout.custom_toast, null);
			Toast toast = new Toast(this);
			toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setMargin(0.0f, 0.0f);
			toast.setView(view);
			toasts[i] = toast;
		}
		return toasts;
	}

	@Override
	public void onTimeGoalClick() {

		// Index 0 selects the time goal.
		closeProgressPanel();

		showGoalDialog(0);

	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to activityResultHandler before the request codes are checked.
        if(activityResultHandler!=null){
            activityResultHandler.onActivityResult(requestCode, resultCode, data);
        }
        // The result code is not consulted here. Pending toasts are cancelled and dropped, then
        // the permission state is read again. If fine location is still not granted, the pending
        // flag is set and no start instructions are shown.
        if(requestCode== REQUEST_LOCATION) {
            if(toasts!=null&&toasts.length>0){
                for(Toast t:toasts){
                   if(t!=null){
                       try {t.cancel();} catch (Exception e) {}
                   }
                }
            }
            toasts=null;
            if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED){
                locationPermissionPending =true;
            } else {
                showStartInstructions();
            }
        }else if(requestCode==OPEN_IMPORTED_FILE_REQUEST_CODE&&resultCode==RESULT_OK){
            // Import results are handled only when the result is RESULT_OK. A missing intent or
            // URI returns with no message.
            if(data==null||data.getData()==null){return;}
            Uri uri=data.getData();
            String fileType=getContentResolver().getType(uri);
            // A file with no MIME type is rejected before any path check runs.
            if(fileType==null){
                AlertDialog.Builder ab=new AlertDialog.Builder(this);
                ab.setMessage(R.string.invalid_file);
                ab.setPositiveButton(R.string.ok_string, (dialog, which) -> dismissDialogOnClick(dialog, which));
                ab.show();
                return;}
            // KML is checked first, matched by MIME type or a case-sensitive ".kml" path suffix.
            // The GPX branch lowercases the path, matches a bare "gpx" suffix, and also takes
            // generic octet-stream and XML types. Anything else gets the invalid-file dialog.
            if(fileType.equals("application/vnd.google-earth.kml+xml")||
                    fileType.equals("application/kml+xml")||
                    fileType.equals("application/kml")||
                    uri.getPath().endsWith(".kml")){
                // It's a .kml file.
                importReceiver=new ImportResultReceiver(this);
                // The receiver is registered for both actions before the import starts, so
                // broadcasts sent early in the import are not missed.
                IntentFilter closer=new IntentFilter("close_progress");
                closer.addAction("import_result");
                LocalBroadcastManager.getInstance(this).registerReceiver(importReceiver, closer);
                startFileImport(uri);
            }else if(uri.getPath().toLowerCase().endsWith("gpx")||
                    fileType.equals("application/octet-stream")||
                    fileType.equals("application/gpx+xml")||
                    fileType.equals("application/xml")||
                    fileType.equals("application/gpx")){ // It's a GPX file.
                importReceiver=new ImportResultReceiver(this);
                IntentFilter closer=new IntentFilter("close_progress");
                closer.addAction("import_result");
                LocalBroadcastManager.getInstance(this).registerReceiver(importReceiver, closer);
                startFileImport(uri);
            }else {
                AlertDialog.Builder ab=new AlertDialog.Builder(this);
                ab.setMessage(R.string.invalid_file);
                ab.setPositiveButton(R.string.ok_string, (dialog, which) -> dismissDialogOnCancel(dialog, which));
                ab.show();
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;

        createRecordingChannel();
        createPedometerChannel();
        createWalksChannel();
        getSharedPreferences("purchase_pref", 0).getBoolean("appIsPurchased", false);
        donated = true;
        database=DatabaseHolder.getDatabase(getApplicationContext());
        // The fullscreen flag is set before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_grid_layout);
        logoImage=(ImageView)findViewById(R.id.ads_logo_small);
        /*
        This space below is where we get information regarding the onscreen text data
        to display
         */
        TextView speedLabel, steps;
        steps=(TextView)findViewById(R.id.steps_text_view);
        elevationLabel=(TextView)findViewById(R.id.dashboard_elevation_label_text);
        statusText = (TextView) findViewById(R.id.status_text);
        minAltText=(TextView)findViewById(R.id.current_elevation_text);
        speedLabel=(TextView)findViewById(R.id.speed_text_view);
        textViews=new TextView[]{steps,speedLabel,elevationLabel};
        timeText=(TextView)findViewById(R.id.clock_text_view);
        elapsedTimeText=(TextView)findViewById(R.id.time_text_view);
        labelTexts=new TextView[]{elapsedTimeText,timeText};
        statusText=(TextView)findViewById(R.id.status_text);
        minAltText=(TextView)findViewById(R.id.current_elevation_text);
        goalText=(TextView)findViewById(R.id.goal_text_label);
        caloriesText=(TextView)findViewById(R.id.calories_text_view);
        speedText=(TextView)findViewById(R.id.speed_value_text);
        percentText=(TextView)findViewById(R.id.green_circle_percent_label);
        dashboardTexts=new TextView[]{caloriesText,speedText,percentText};

        // The font file must exist in the assets, because createFromAsset throws if it does not.
        digitalTypeface=Typeface.createFromAsset(getAssets(), "DS_DIGIB.TTF");
        boldTypeface= Typeface.create("normal", Typeface.BOLD);
        lightTypeface=Typeface.create("normal", Typeface.NORMAL);
        iconRight=(ImageView)findViewById(R.id.right_icon);
        iconLeft=(ImageView)findViewById(R.id.left_icon);


        /*
        Set up the shared preferences for this app
         */
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The unit system defaults to "metric" when no preference is stored.
        unitSystem=prefs.getString("unit_pref", "metric");

        createSpeedUpdateChannel();

        currentDate=new Date();
        timeFormat=DateFormat.getTimeInstance(DateFormat.SHORT);
        timeHandler=new TimeTextHandler(currentDate, timeText);

        /*
        Keep track of how many times this app
        has been used.
        */
        int usageCount=prefs.getInt("usage_count", 0)+1;
        launchCount=usageCount;
        prefs.edit().putInt("usage_count", usageCount).commit();

        LocationManager alm=(LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager=alm;
        // GPS state is read only once, at creation, and is not refreshed here.
        gpsEnabled=alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        blinkHandler=new Handler();

 // Set up the navigation drawer.

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Walk");
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View view) {
                // Opening the drawer closes both panels first so they do not sit under it.
                View helpPanel=findViewById(R.id.panel_fragment_container);
                closeBottomHelpPanel(helpPanel);
                closeProgressPanel();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Prepare the view in the navigation drawer.
        NavigationView navigationView = (NavigationView) findViewById(R.id.drawer_nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        uiHandler = new Handler();
        adRefreshRunnable = new AdRefreshRunnable(this);


          /*
          Handlers for sliding help panel.
         */
        final ViewGroup helpPanel=(ViewGroup)this.findViewById(R.id.panel_fragment_container);
        helpPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The help panel must carry a tag, because a tap reads it. A tap closes the panel
                // only when the tag is "open".
                if (helpPanel.getTag().equals("open")) {
                    closeBottomHelpPanel(helpPanel);
                }
            }
        });

        final SeekBar seekBar = (SeekBar) this.findViewById(R.id.circle_slider);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // The slider snaps to one end on release. Below 50 it goes to 0 and at 50 or more it
            // goes to 100, so a release at 49 lands on 0 and a release at 50 lands on 100.
            // progressValue is set to match, so the two stay equal.
            public void onStopTrackingTouch(SeekBar seekBar){
                Vibrator vibrator=null;
                // API 31 and up gets the vibrator through VibratorManager. Older versions use
                // VIBRATOR_SERVICE.
                if((Build.VERSION.SDK_INT) >=31) {
                    VibratorManager vibratorManager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                    vibrator = vibratorManager.getDefaultVibrator();
                }else {
                    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                }

                View panelView=MainGrid.this.findViewById(R.id.stop_recording_button);
                if(progressValue<50) {
                    seekBar.setProgress(0);
                    progressValue=0;
                    // The caret grows to 120% around its centre over 300 ms and springs back,
                    // since fillAfter is false.
                    Animation zoomInAnimation=new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    View caret=(ImageView) findViewById(R.id.caret_down);
                    zoomInAnimation.setInterpolator(new OvershootInterpolator());
                    zoomInAnimation.setDuration(300);
                    zoomInAnimation.setFillAfter(false);
                    caret.startAnimation(zoomInAnimation);
                }
                else {
                    seekBar.setProgress(100);
                    progressValue=100;
                    Animation zoomInAnimation=new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    View caret=(ImageView) findViewById(R.id.caret_up);
                    zoomInAnimation.setInterpolator(new OvershootInterpolator());
                    zoomInAnimation.setDuration(300);
                    zoomInAnimation.setFillAfter(false);
                    caret.startAnimation(zoomInAnimation);
                }
                // The panel opens only when the slider sits at 100 and the panel is not already
                // open, so snapping to the same end twice does not replay the fade. The view
                // becomes visible and clickable 550 ms later, after the 500 ms fade-in, so it
                // cannot take taps mid-fade.
                if(seekBar.getProgress()==100&&!panelOpen) {
                    revealTask=new ShowViewRunnable(MainGrid.this, panelView);
                    uiHandler.postDelayed(revealTask,550);
                    AlphaAnimation alphaMod = new AlphaAnimation(0.0f, 1.0f);
                    alphaMod.setDuration(500);
                    alphaMod.setFillAfter(true);
                    panelView.startAnimation(alphaMod);
                    // Vibration is a 10 ms pulse. Devices below API 26 lack VibrationEffect and
                    // use the millisecond overload instead.
                    if(vibrator!=null&&vibrator.hasVibrator()){
                        if(Build.VERSION.SDK_INT<26){
                            vibrator.vibrate(10);
                        }else {
                            vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE));
                        }
                    }
                    panelOpen=true;
                }
                // Closing keeps the panel fully transparent through fillAfter and drops its
                // clickability at once. Its visibility is left unchanged.
                if(seekBar.getProgress()==0&&panelOpen) {
                    ViewGroup helpPanel=(ViewGroup)findViewById(R.id.helpview_miniature);
                    AlphaAnimation alphaModHidden = new AlphaAnimation(1.0f, 0.0f);
                    alphaModHidden.setDuration(500);
                    alphaModHidden.setFillAfter(true);
                    panelView.startAnimation(alphaModHidden);
                    panelView.setClickable(false);
                    if(vibrator!=null&&vibrator.hasVibrator()){
                        if(Build.VERSION.SDK_INT<26){
                            vibrator.vibrate(10);
                        }else {
                            vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE));
                        }
                    }
                    panelOpen=false;
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar){}

            // This tracks the live position so onStopTrackingTouch can pick the snap target from
            // the last value the user dragged to.
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser){
                progressValue=progress;
            }

        });
        findViewById(R.id.start_button).setOnClickListener(v -> startOrResumeRecording());
        findViewById(R.id.pause_button).setOnClickListener(v -> pauseRecording());
        findViewById(R.id.stop_button).setOnClickListener(v -> resetRecording());
        findViewById(R.id.reset_button).setOnClickListener(v -> showResetDialog());

        contentView=findViewById(R.id.content_view);
        adFreeLabel=(TextView)findViewById(R.id.ad_free_text_label);
          /*
        Show the ad banner only if the app is not purchased
        */
        if (donated) {
            contentView.setClickable(false);
            contentView.setVisibility(View.GONE);
            adFreeLabel.setVisibility(View.VISIBLE);
        } else {
            adView = new AdView(getApplicationContext());
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            RelativeLayout rel=(RelativeLayout)findViewById(R.id.ads_container_layout);
            rel.addView(adView);
        	contentView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.gpswaypointsnavigator"));
                    startActivity(intent);
                }
            });
        	adView.setAdListener(new PromoAdListener(this));
        }
        // Long-term calories default to 0 when nothing is stored.
        longTermCalories =prefs.getFloat("longTermCaloriesTot", 0);
        activityResultHandler=CallbackManager.Factory.create();
        // Each odometer digit has its own Scroller so they scroll independently. The tenths digit
        // uses its own interpolator, and the other digits share one.
        LinearInterpolator interpolator=new LinearInterpolator();
        LinearInterpolator sharedInterpolator=new LinearInterpolator();
        hundredthsView = (TextView)findViewById(R.id.avg_speed_text_view);
        hundredthsView.setTypeface(lightTypeface);
        hundredthsScroller=new Scroller(this, sharedInterpolator);
        hundredthsView.setScroller(hundredthsScroller);
        hundredthsView.setMovementMethod(new ScrollingMovementMethod());

        hundredsView=(TextView)findViewById(R.id.hundreds_odometer_view);
        hundredsView.setTypeface(boldTypeface);
        hundredsScroller=new Scroller(this, sharedInterpolator);
        hundredsView.setScroller(hundredsScroller);
        hundredsView.setMovementMethod(new ScrollingMovementMethod());

        tensView=(TextView)findViewById(R.id.ones_odometer_view);
        tensView.setTypeface(boldTypeface);
        tensScroller=new Scroller(this, sharedInterpolator);
        tensView.setScroller(tensScroller);
        tensView.setMovementMethod(new ScrollingMovementMethod());

        tenthsView=(TextView)findViewById(R.id.tens_odometer_view);
        tenthsView.setTypeface(lightTypeface);
        tenthsScroller=new Scroller(this, interpolator);
        tenthsView.setScroller(tenthsScroller);
        tenthsView.setMovementMethod(new ScrollingMovementMethod());

        onesView=(TextView)findViewById(R.id.thousands_odometer_view);
        onesView.setTypeface(boldTypeface);
        onesScroller=new Scroller(this, sharedInterpolator);
        onesView.setScroller(onesScroller);
        onesView.setMovementMethod(new ScrollingMovementMethod());

        digitalText=(TextView)findViewById(R.id.digital_odometer_view);
        digitalText.setTypeface(digitalTypeface);

        digitalOdometer=(ViewGroup)findViewById(R.id.digital_odometer_layout);
        analogOdometer=(ViewGroup)findViewById(R.id.analog_odometer_layout);

        elapsedTimeReceiver=new ElapsedTimeReceiver(this, elapsedTimeText);

        trackingReceiver=new TrackingReceiver(this);
        tripDataReceiver=new TripDataReceiver(this);
          recordingStateReceiver=new RecordingStateReceiver(this);
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED){
            requestLocationPermission();
        }

        // The move channel is created before the service starts because a foreground service
        // started on API 26 and up must post a notification, and that notification needs a
        // channel. Older versions use a plain startService.
        if(hasExportedActivities()){
            // Start the service that moves the exported files.
            MoveExportedFilesService.createMoveChannel(getApplicationContext());
            ComponentName cn=new ComponentName("com.torlenex.android.pedometer", "com.torlenex.android.pedometer.MoveExportedFilesService");
            Intent serviceIntent=new Intent();
            serviceIntent.setComponent(cn);

            if(Build.VERSION.SDK_INT<26){
                startService(serviceIntent);
            }else {
                startForegroundService(serviceIntent);
            }
        }
        // On API 35 and up the layout size comes from the window insets. Below that it comes from
        // the full screen size straight away.
        if(Build.VERSION.SDK_INT>=35) {
            // On API 35+ the layout is sized once the window insets are known.
            View rootView = (View) findViewById(R.id.dashboard_root);

            ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
                private boolean applied = false;

                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                    // This method is called every time the insets on the view are updated.

                    Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());

                    // Apply the insets to the view's padding. This will push the content
                    // out of the way of the system bars.
                    view.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom);
                    int[] dims = getScreenSize();
                    int width = dims[0];
                    int height = dims[1];
                    int displayCutoutWidth;
                    int displayCutoutHeight;
                    int statusBarWidth;
                    int statusBarHeight;

                    displayCutoutWidth = barInsets.left;
                    displayCutoutHeight = barInsets.top;

                    statusBarWidth = barInsets.right;
                    statusBarHeight = barInsets.bottom;

                    // For example, a 1080 x 2400 screen with insets left 0, top 100, right 0 and
                    // bottom 50 gives 1080 x 2250.
                    int finalWidth = width - displayCutoutWidth - statusBarWidth;
                    contentWidth = finalWidth;
                    int finalHeight = height - displayCutoutHeight - statusBarHeight;

                    // resizeLayouts runs only on the first inset pass. Later inset changes update
                    // the padding and contentWidth but never resize again.
                    if (!applied) {
                        applied = true;
                        resizeLayouts(finalWidth, finalHeight);
                    }

                    return WindowInsetsCompat.CONSUMED;
                }
            });
        }else {
            int[] dims = getScreenSize();
            int finalWidth = dims[0];
            contentWidth = finalWidth;
            int finalHeight = dims[1];
            resizeLayouts(finalWidth, finalHeight);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nft_menu, menu);
        if(donated){
        	menu.findItem(R.id.getdonate).setVisible(false);
        }
        return true;
    }


    @Override
    protected void onDestroy(){
        // The banner is detached from its parent before adView.destroy() is called.
        if(adView!=null){
            ViewParent parent=adView.getParent();
            if(parent!=null && parent instanceof ViewGroup){
                ViewGroup vGroup=(ViewGroup)parent;
                vGroup.removeView(adView);
            }
            adView.destroy();
        }

        // Every posted runnable is removed so none runs after the activity is gone. Each one is
        // null-checked because it may never have been created.
        LocalBroadcastManager bsend=LocalBroadcastManager.getInstance(this);
        if(trackingReceiver!=null){bsend.unregisterReceiver(trackingReceiver);}
        if(elapsedTimeReceiver!=null){bsend.unregisterReceiver(elapsedTimeReceiver);}
        if(tripDataReceiver!=null){bsend.unregisterReceiver(tripDataReceiver);}
        if(tripDataReceiver!=null){bsend.unregisterReceiver(tripDataReceiver);}
        // Kept until destroy, so an import or export that ends while the screen is paused still
        // closes its progress dialog and shows its result.
        if(importReceiver!=null){bsend.unregisterReceiver(importReceiver);}
        if(exportReceiver!=null){bsend.unregisterReceiver(exportReceiver);}
        // layoutTask is posted on the root view, so it has to be removed from that same view.
        View contentView=this.findViewById(R.id.dashboard_root);
        if(contentView!=null){contentView.removeCallbacks(layoutTask);}
        if(uiHandler!=null){uiHandler.removeCallbacks(adRefreshRunnable);uiHandler.removeCallbacks(revealTask);}
        // Passing a null token removes every posting of the runnable, whatever token it was posted
        // with.
        if(pollTask!=null){pollTask.handler.removeCallbacks(pollTask,null);}
        if(animationRunnable!=null){
            try {
                View view=(ImageView)animationRunnable.viewRef.get();
                if(view!=null){
                    view.removeCallbacks(animationRunnable);
                }
            }catch (Exception ex) {}
        }
        if(pulseAnimTask!=null){
            try {
                View view=(ImageView)pulseAnimTask.viewRef.get();
                if(view!=null){
                    view.removeCallbacks(pulseAnimTask);
                }
            }catch (Exception ex) {}
        }
        if(blinkHandler!=null&&blinkTask!=null){
            blinkHandler.removeCallbacks(blinkTask,null);
        }
        if(locationDialogTask!=null){
            locationDialogTask.handler.removeCallbacks(locationDialogTask,null);
        }
        if(startInstructionTask!=null){
            startInstructionTask.handler.removeCallbacks(startInstructionTask,null);
        }
        if(adLoader!=null){
            adLoader.handler.removeCallbacks(adLoader,null);
        }

        // Open dialogs are dismissed here. Exceptions from dismiss are ignored so the rest of the
        // teardown still runs.
        if(progressDialog!=null){
            try {
                progressDialog.dismiss();
            } catch (Exception e) {}
        }

        if(dialog!=null&&dialog.isShowing()){
            try {
                dialog.dismiss();
                dialog=null;
            }catch (Exception ex){}
        }

        if(closeReceiver!=null){bsend.unregisterReceiver(closeReceiver);}
        // The superclass teardown runs last, after every callback and dialog is cleared.
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The order matters. Back first closes the slide panel, then the help panel, then
            // checks the drawer at the START edge, and only then falls through to the ActiveTable
            // update. Both panels must carry a non-null tag, or equals() throws.
            if (findViewById(R.id.progress_menu).getTag().equals("open")) {
                closeProgressPanel();
                return true;
            } else {
                ViewGroup panel = (ViewGroup) findViewById(R.id.panel_fragment_container);
                if (panel.getTag().equals("open")){
                    closeBottomHelpPanel(panel);
                    return true;
                }
                DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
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
                    }
                    if (!c.isClosed()) {
                        c.close();
                    }
                }
            }
        }

        // This runs even when the earlier Back checks did not return. While not donated, Back is
        // always consumed here: an even count shows the share dialog, and an odd count opens
        // OtherAppsBanners and finishes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && !donated) {
            if (launchCount%2 == 0) {
                showShareDialog();
            } else {
                Intent otherAppsIntent =  new Intent(this, OtherAppsBanners.class);
                startActivity(otherAppsIntent);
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
                startActivity(new Intent(this, OtherAppsBanners.class));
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

                closeProgressPanel();
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                }
                FragmentManager fm = getSupportFragmentManager();
                StaticPageFragment df = (StaticPageFragment) fm.findFragmentByTag("helpfragment");
                // An existing fragment under "helpfragment" is reused instead of a second one
                // being created, so repeated Help taps never stack copies.
                if (df == null) {
                    df = new StaticPageFragment();
                    fm.beginTransaction().add(R.id.panel_fragment_container, df, "helpfragment").commit();
                } else {
                    fm.beginTransaction().replace(R.id.panel_fragment_container, df, "helpfragment").commit();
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
                c.close();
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
                                        billingManager.show(MainGrid.this, new OnUserEarnedRewardListener() {
                                            @Override
                                            public void onUserEarnedReward(RewardItem billingResult) {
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
                                        billingManager.show(MainGrid.this, new OnUserEarnedRewardListener() {
                                            @Override
                                            public void onUserEarnedReward(RewardItem billingResult) {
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
            adView.pause();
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
        LocalBroadcastManager broadcastSender = LocalBroadcastManager.getInstance(this);
        if (trackingReceiver != null) {
            broadcastSender.unregisterReceiver(trackingReceiver);
        }
        if (elapsedTimeReceiver != null) {
            broadcastSender.unregisterReceiver(elapsedTimeReceiver);
        }
        if (tripDataReceiver != null) {
            broadcastSender.unregisterReceiver(tripDataReceiver);
        }
        if (recordingStateReceiver != null) {
            broadcastSender.unregisterReceiver(recordingStateReceiver);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The location prompt waits 3000 ms (3 s) after creation, and only while GPS is off and
        // the user has not yet been prompted.
        if (!gpsEnabled && !locationDialogShown) {
            final Handler startDelayHandler = new Handler();
            locationDialogTask = new LocationDialogRunnable(this, startDelayHandler);
            try {
                startDelayHandler.postDelayed(locationDialogTask, 3000);
            } catch (Exception e) {}
        }


        if (donated) {
            showStartInstructions();
        }

        database = DatabaseHolder.getDatabase(getApplicationContext());
        // The table is created first so the count query works on a fresh install with no
        // activities yet.
        database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
        Cursor cursor = database.rawQuery("SELECT Name, TableName FROM AllTables", null);
        // Speed data is updated only when recorded activities exist and the flag is still false.
        // With no records there is nothing to update, so the flag is set at once and this path
        // never runs again.
        if (cursor.getCount() > 0) {
            if (!prefs.getBoolean("speed_data_updated", false)) {
                // The close receiver is registered before the dialog is shown and the service
                // started, so the "close_updating_records_dg" broadcast cannot arrive unheard. The
                // dialog is not cancelable, so it stays up until that broadcast.
                closeReceiver = new DialogDismissReceiver(MainGrid.this);
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .registerReceiver(closeReceiver, new IntentFilter("close_updating_records_dg"));
                dialog = new Dialog(MainGrid.this);
                dialog.setContentView(com.torlenex.android.pedometer.R.layout.updating_speed_data);
                dialog.setCancelable(false);
                dialog.show();
                SpeedDataUpdatingService.startUpdate(this);
            }
        } else {
            prefs.edit().putBoolean("speed_data_updated", true).commit();
        }
        cursor.close();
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
                                    startExitCountdown();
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
                                        startExitCountdown();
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


    @Override
    public void onResume() {
       if (adView != null)  {
            adView.resume();
        }
        super.onResume();

        if(!isServiceRunning(RouteRecordingService.class)) {
            isRecording = false;
            stopBlinking();
            database = DatabaseHolder.getDatabase(getApplicationContext());
            // With no recording service running, any recorded state is stale. ActiveTable is reset
            // to the no-route name with Recording 0, and the pause bookkeeping below is cleared.
            database.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "ActiveTable (TableName TEXT, Recording INTEGER);");
            Cursor cursor = database.rawQuery("SELECT Recording FROM ActiveTable", null);

            try {
                // ActiveTable is kept to one row: insert it when empty, otherwise overwrite. An
                // empty where clause updates every row.
                if (cursor.getCount() == 0) {
                    database.execSQL("INSERT INTO ActiveTable Values('"
                            + "no_route_21864" + "',"
                            + (0) + ")");
                } else {
                    ContentValues values = new ContentValues();
                    values.put("TableName", "no_route_21864");
                    values.put("Recording", (0));
                    database.update("ActiveTable", values, "", null);
                }

            } catch (Exception e) {

            }
            cursor.close();

            //Since we know the service is not currently running, we make sure it is not falsely indicated as paused:
            SharedPreferences.Editor settingsEditor = prefs.edit();
            settingsEditor.putBoolean("paused_recording", false);
            settingsEditor.putLong("pauseTime", 0);
            settingsEditor.putLong("resumeTime", 0);
            settingsEditor.putLong("timeSpentInPauses", 0);
            settingsEditor.commit();

        }


        IntentFilter trackingFilter = new IntentFilter("rrsgpsdata");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.context);
        broadcastManager.registerReceiver(trackingReceiver, trackingFilter);

        IntentFilter elapsedTimeFilter = new IntentFilter("getelapsedtime");
        broadcastManager.registerReceiver(elapsedTimeReceiver, elapsedTimeFilter);

        IntentFilter tripDataFilter = new IntentFilter("ds_pedometer_immediate_data");
        broadcastManager.registerReceiver(tripDataReceiver, tripDataFilter);

		IntentFilter recordingStateFilter = new IntentFilter("notification_business");
		broadcastManager.registerReceiver(recordingStateReceiver, recordingStateFilter);


        //restart clock
        timer = new Timer();
        clockTask = new ClockTask(this);
        // First tick runs immediately, then every 1000 ms.
        timer.schedule(clockTask, 0, 1000);
        String backgroundTheme = prefs.getString("theme_pref", "black");
        exportImportAwarded = prefs.getBoolean("awardedExportImportPrivileges", false);

        //Set background color theme:
        if (backgroundTheme.equals("blue")) {
            findViewById(R.id.odometer_main_frame).setBackgroundResource(R.drawable
                    .custom_outline_blue);
            findViewById(R.id.travel_data_panel_main_frame).setBackgroundResource
                    (R.drawable.custom_outline_with_border_blue);
            findViewById(R.id.speed_container).setBackgroundResource(R.drawable
                    .background_blue_odometer);
            findViewById(R.id.calories_burned).setBackgroundResource(R.drawable
                    .calories_background_blue);
            findViewById(R.id.right_altitude_frame).setBackgroundResource(R.drawable
                    .embossed_button_blue);
            findViewById(R.id.round_button).setBackgroundResource(R.drawable
                    .unlock_background_blue);
        } else if (backgroundTheme.equals("pink")) {
            findViewById(R.id.odometer_main_frame).setBackgroundResource(R.drawable
                    .custom_outline_pink);
            findViewById(R.id.travel_data_panel_main_frame).setBackgroundResource
                    (R.drawable.custom_outline_with_border_pink);
            findViewById(R.id.speed_container).setBackgroundResource(R.drawable
                    .background_pink_odometer);
            findViewById(R.id.calories_burned).setBackgroundResource(R.drawable
                    .calories_background_pink);
            findViewById(R.id.right_altitude_frame).setBackgroundResource(R.drawable
                    .embossed_button_pink);
            findViewById(R.id.round_button).setBackgroundResource(R.drawable
                    .unlock_background_pink);
        } else {
            findViewById(R.id.odometer_main_frame).setBackgroundResource(R.drawable
                    .custom_outline_black);
            findViewById(R.id.travel_data_panel_main_frame).setBackgroundResource
                    (R.drawable.custom_outline_with_border_black);
            findViewById(R.id.speed_container).setBackgroundResource(R.drawable
                    .background_odometer);
            findViewById(R.id.calories_burned).setBackgroundResource(R.drawable
                    .calories_background_black);
            findViewById(R.id.right_altitude_frame).setBackgroundResource(R.drawable
                    .embossed_button_black);
            findViewById(R.id.round_button).setBackgroundResource(R.drawable
                    .unlock_background_black);

        }
        setTextColorRecursive(backgroundTheme, (ViewGroup) findViewById(R.id
                .travel_data_grid));
        String odometerColor = prefs.getString("odometer_background_pref", "wood");
        View odometerBackground = findViewById(R.id.background_container);

        if (odometerColor.equals("wood")) {
            odometerBackground.setBackgroundResource(R.drawable.gray_wood_rounded_corners);
        } else if (odometerColor.equals("metal")) {
            odometerBackground.setBackgroundResource(R.drawable.silver_mesh_rounded_edges);
        } else if (odometerColor.equals("leather")) {
            odometerBackground.setBackgroundResource(R.drawable.brown_leather_rounded_edges);
        } else if (odometerColor.equals("black")) {
            odometerBackground.setBackgroundColor(Color.BLACK);
        } else if (odometerColor.equals("gradient")) {
            odometerBackground.setBackgroundResource(R.drawable.linear_gradient_silver);
        } else if (odometerColor.equals("pink")) {
            odometerBackground.setBackgroundResource(R.drawable.pink_scrollwork_rounded_edges);
        } else if (odometerColor.equals("marble")) {
            odometerBackground.setBackgroundResource(R.drawable.marble_corners);
        }

        activeGoal = prefs.getString("goal_pref", "none");
        // Any unknown goal type leaves goalValue unchanged. The comparisons are case-sensitive, so
        // "Calories" must match the stored preference exactly.
        goalType = prefs.getString("goal_pref", "distance");
        try {
            if (goalType.equals("distance")) {
                // Distance and fat goals are stored as strings and parsed; time and calorie goals
                // are stored as ints.
                goalValue = Double.parseDouble(prefs.getString("distance_goal_value", "0"));
            } else if (goalType.equals("time")) {
                goalValue = prefs.getInt("time_goal_value", 0);
            } else if (goalType.equals("Calories")) {
                goalValue = prefs.getInt("calorie_goal_value", 0);
            } else if (goalType.equals("fat")) {
                goalValue = Double.parseDouble(prefs.getString("fat_goal_value", "0"));
            }
        } catch (NumberFormatException e) {
            //ignore
        }


        database = DatabaseHolder.getDatabase(getApplicationContext());
        database.execSQL("CREATE TABLE IF NOT EXISTS " +
                "ActiveTable (TableName TEXT, Recording INTEGER);");
        Cursor cursor = database.rawQuery("SELECT TableName, Recording " +
                "FROM ActiveTable", null);
        // Only the first ActiveTable row is read. Recording 0 means not recording; any other value
        // means recording.
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                routeTableName = cursor.getString(cursor.getColumnIndexOrThrow("TableName"));
                int currentRecording = cursor.getInt(cursor.getColumnIndexOrThrow("Recording"));
                cursor.close();
                if (currentRecording == (0)) {
                    isRecording = false;
                } else {
                    isRecording = true;
                    // The no-route name has no table behind it, so there is nothing to verify.
                    if (!routeTableName.equals("no_route_21864")) {

                        if (!isRecording) {
                            //do nothing
                        } else {

                            //Make sure route table still exists.

                            try {
                                // The table name is concatenated into the SQL unquoted, so it must
                                // be a valid SQL identifier. Recreating a missing table lets the
                                // SELECT below succeed. A table without these columns makes the
                                // SELECT throw, which triggers the reset.
                                database.execSQL("CREATE TABLE IF NOT EXISTS " +
                                        routeTableName + " (Name TEXT, Lat REAL, " +
                                        "Lng REAL, Time TEXT, Distance REAL," +
                                        " RouteDate TEXT, Altitude REAL, Calories REAL, " +
                                        "Speed REAL, Seconds INTEGER);");
                                cursor = database.rawQuery("SELECT Name, Lat, " +
                                                "Lng, Time, Distance, RouteDate, " +
                                                "Altitude, Calories, Speed FROM "
                                        + routeTableName, null);
                                if (cursor.getCount() > 0) {
                                    // The last row's Name becomes lastRouteName; an empty table
                                    // leaves the previous value.
                                    cursor.moveToLast();
                                    lastRouteName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                                }
                                if (!cursor.isClosed()) {
                                    cursor.close();
                                }
                            } catch (Exception e) {
                                //There was a problem with the SQL in this route table, and it needs to be
                                //reset.
                                isRecording = false;
                                // Reset path: stop the recording service and point ActiveTable
                                // back at the no-route name with Recording 0, the same reset as at
                                // the top of onResume.
                                routeTableName = "no_route_21864";
                                Intent intent = new Intent();
                                intent.setClassName(this, "com.torlenex.android" +
                                        ".pedometer.RouteRecordingService");
                                stopService(intent);
                                stopBlinking();

                                cursor = database.rawQuery("SELECT Recording FROM ActiveTable",
                                        null);
                                int value = cursor.getCount();

                                try {
                                    if (value == 0) {
                                        database.execSQL("INSERT INTO ActiveTable Values('"
                                                + "no_route_21864" + "',"
                                                + (0) + ")");
                                    } else {
                                        ContentValues values = new ContentValues();
                                        values.put("TableName", "no_route_21864");
                                        values.put("Recording", (0));
                                        database.update("ActiveTable", values, "", null);
                                    }

                                } catch (Exception e2) {

                                }
                                if (!cursor.isClosed()) {
                                    cursor.close();
                                }

                            }
                        }

                    }

                }
        } else {
            isRecording = false;
        }

        //Make sure that AllTables table exists.

        database.execSQL("CREATE TABLE IF NOT EXISTS " +
                "AllTables (Name TEXT, TableName TEXT, Date INTEGER," +
                " Calories INTEGER, Distance INTEGER, Time INTEGER);");
        cursor.close();

        // Read once per resume; a later change in the GPS setting is not seen until the next
        // onResume.
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);



        odometerStyle = prefs.getString("odometer_pref", "analog");
        // Any value other than "analog" shows the digital odometer.
        if (odometerStyle.equals("analog")) {
            digitalOdometer.setVisibility(View.INVISIBLE);
            analogOdometer.setVisibility(View.VISIBLE);
        } else {
            digitalOdometer.setVisibility(View.VISIBLE);
            analogOdometer.setVisibility(View.INVISIBLE);
        }

        unitSystem = prefs.getString("unit_pref", "metric");

        TextView distUnit = (TextView) findViewById(R.id.distance_unit);
        TextView speedUnit = (TextView) findViewById(R.id.speed_unit);
        // Only "us" switches to feet and mi/hr; every other value falls back to metric.
        if (unitSystem.equals("us")) {
            distUnit.setText("ft");
            speedUnit.setText("mi/hr");
        } else {
            distUnit.setText("m");
            speedUnit.setText("km/hr");
        }
        String calorieUnit = prefs.getString("energy_unit_pref", "calories");
        TextView calorieUnitText = (TextView) findViewById(R.id.calorie_unit);
        // Any energy setting other than "calories" shows kJ.
        if (calorieUnit.equals("calories")) {
            calorieUnitText.setText("Cal");
        } else {
            calorieUnitText.setText("kJ");
        }

        boolean paused_recording = prefs.getBoolean("paused_recording", false);

        //to make sure the record button is set to the right state:
        if (isRecording) {
            animateRecordingButton(true);
            if (paused_recording) {
                stopBlinking();
                showPauseNotice();
            } else {
                startBlinkAnimation();
            }
        } else {
            stopBlinking();
        }
        //Poll at intervals in order to keep the display updated.
        Handler handler = new Handler();
        // The field keeps the latest poll task; the first run is after 50 ms.
        handler.postDelayed(pollTask = new PollTask(this, handler), 50);
        if (isServiceRunning(RouteRecordingService.class)) {
            // While the service is running, ask it to broadcast its current values now rather than
            // waiting for its next update.
            Intent fetchValuesBroadcastIntent = new Intent("ds_pedometer_fetch_service_values" +
                    "_immediately");
            LocalBroadcastManager broadcastSender = LocalBroadcastManager.getInstance(this);
            broadcastSender.sendBroadcast(fetchValuesBroadcastIntent);
        }
        if (locationPermissionPending) {
            startExitCountdown();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Keys read back when the activity is recreated; they must stay the same on both sides.
        bundle.putBoolean("gpsMessageShown", this.locationDialogShown);
        bundle.putBoolean("startingUp", this.startingUp);
        bundle.putBoolean("recording", this.isRecording);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!donated) {
			loadConsentForm();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops pending ad refreshes while the activity is not visible.
        uiHandler.removeCallbacks(adRefreshRunnable);

    }

    public boolean isNetworkConnected() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }


    public void showIconToast(View v) {
        // One toast is built with empty text; each known view sets its own text before showing it.
        // Unknown ids return without showing anything.
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);

        switch (v.getId()) {
            case R.id.right_altitude_frame:
                toast.setText("Maximum and minimum altitude");
                toast.show();
                break;
            case R.id.calories_burned:
                toast.setText("Calories burned");
                toast.show();
                break;
            case R.id.speed_container:
                toast.setText("Current speed");
                toast.show();
                break;
            case R.id.round_button:
                DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                }
                closeBottomHelpPanel(this.findViewById(R.id.panel_fragment_container));

                androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
                MenuFragment existing = (MenuFragment) manager.findFragmentByTag("progressfragment");
                // The "progressfragment" tag finds an existing menu fragment, so it is reused
                // rather than a second one being created.
                if (existing == null) {
                    MenuFragment fragment = new MenuFragment();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.progress_menu, fragment, "progressfragment");
                    transaction.commit();
                } else {
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.progress_menu, existing, "progressfragment");
                    transaction.commit();
                }

                ViewGroup infoPanel = (ViewGroup) this.findViewById(R.id.progress_menu);
                infoPanel.setClickable(true);
                // The click listener checks for the "open" tag before closing the panel.
                infoPanel.setTag("open");
                // Slide the panel up from the bottom
                TranslateAnimation translateAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f
                );
                translateAnimation.setDuration(450);
                translateAnimation.setFillAfter(true);
                infoPanel.startAnimation(translateAnimation);
                infoPanel.setVisibility(View.VISIBLE);
                infoPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag.equals("open")) {
                            closeProgressPanel();
                        }
                    }
                });
                break;
            default:
                return;

        }


    }

    public void showProgressExplanationDialog(View v) {


        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        final Dialog dialog;
        builder.setIcon(R.mipmap.green_question_mark_info);
        builder.setTitle("Information");
        builder.setMessage(R.string.progress_explanation);
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();
        // The custom background is applied to the dialog window after show().
        dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.progress_info_background);
    }

    public void showUnlockMessage(View view) {
        Toast.makeText(this, "Slide the button to the unlock position.",
                Toast.LENGTH_LONG).show();
    }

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
            Intent i = new Intent(this, OtherAppsBanners.class);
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
            closeBottomHelpPanel(findViewById(R.id.panel_fragment_container));
            // Reuse the existing fragment with the same tag if there is one
            FragmentManager fm = getSupportFragmentManager();
            // The tag lets a later tap reuse the fragment already in the manager rather than build
            // a new one. Both branches replace into the same container with the same tag.
            MenuFragment oldPf = (MenuFragment) fm.findFragmentByTag("progressfragment");
            if (oldPf == null) {
                MenuFragment pf = new MenuFragment();
                // Open the help panel
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.progress_menu, pf, "progressfragment");
                ft.commit();
            } else {
                // Open the help panel
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.progress_menu, oldPf, "progressfragment");
                ft.commit();
            }
            ViewGroup vg = findViewById(R.id.progress_menu);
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
                        closeProgressPanel();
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
                                billingManager.show(MainGrid.this, new OnUserEarnedRewardListener() {
                                    @Override
                                    public void onUserEarnedReward(RewardItem rewardItem) {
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
                                billingManager.show(MainGrid.this, new OnUserEarnedRewardListener() {
                                    @Override
                                    public void onUserEarnedReward(RewardItem rewardItem) {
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
        DrawerLayout dl = findViewById(R.id.drawer_layout);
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
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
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
                    public void onAdLoaded(InterstitialAd ad) {
                        // The interstitial ad reference will be null until
                        // an ad is loaded.
                        setInterstitialAd(ad);
                    }

                    public void setInterstitialAd(InterstitialAd ad) {
                        interstitialAd = ad;
                    }
                });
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
                    LocalBroadcastManager.getInstance(grid).unregisterReceiver(grid.closeReceiver);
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
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);


            } else if(action.equals("import_result")) {
                String message = intent.getStringExtra("broadcast_msg");
                if (message == null) {
                    // A null message becomes a single space so the dialog always gets a string.
                    message = " ";
                }
                showMessageDialog(message);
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
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

            } else if(action.equals("export_result")) {
                // The service's own message, which also tells a failed export apart.
                Toast toast = Toast.makeText(grid, intent.getStringExtra("message"), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }


    //Banner ad listener; shows the fallback view when the ad fails to load
    public static class PromoAdListener extends AdListener {

        private WeakReference gridRef;

        private PromoAdListener(MainGrid grid) {
            gridRef = new WeakReference(grid);
        }

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid == null || grid.isDestroyed()) {
                return;
            }
            // On failure the banner is hidden and contentView is shown in its place. For error
            // code 2 the fallback gets no click action; any other code makes it open a store
            // listing.
            grid.adView.setVisibility(View.GONE);
            grid.contentView.setVisibility(View.VISIBLE);
            if (adError.getCode() == 2) {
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
            grid.uiHandler.removeCallbacks(grid.adRefreshRunnable);
            grid.uiHandler.postDelayed(grid.adRefreshRunnable, 30000);
        }

        @Override
        public void onAdImpression() {

        }

        @Override
        public void onAdLoaded() {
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
        public void onAdOpened() {

        }
    }


	/**
	 * Each helper holds the activity only through a WeakReference, so a pending broadcast or post
	 * does not keep a finished activity alive. Each one bails out if the activity is gone or
	 * destroyed.
	 */
	private static class TrackingReceiver extends BroadcastReceiver {

		private WeakReference<MainGrid> activityRef;

		private TrackingReceiver(MainGrid activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			MainGrid activity = activityRef.get();
			if (activity == null || activity.isDestroyed()) {
				// The Activity is gone, do nothing
				return;
			}

			if (intent == null) return;

			// GPS could not connect
			if (intent.getBooleanExtra("cant_connect_gps", false)) {
				activity.showQuitDialog();
				return;
			}

			// Only the satellite icon is to be updated
			if (intent.getBooleanExtra("satellite_icon_only", false)) {
				activity.logoImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.strong_satellite_lines));
				activity.satelliteIconShown = true;
				if (activity.gpsDialog != null) {
					try {
						activity.gpsDialog.dismiss();
					} catch (Exception ignore) {}
				}
				return;
			}

			Bundle extras = intent.getExtras();
			if (extras == null) return;

			// Basic values
			activity.distanceMeters = extras.getDouble("distanceTrip", 0.0);
			activity.scrollDuration = extras.getInt("ticRate", 2000);
			activity.speed = extras.getDouble("speed", 0.0);

			double totalAltGain = extras.getDouble("totalAltGain", 0.0);
			double totalAltLoss = extras.getDouble("totalAltLoss", 0.0);

			double minAlt = extras.getDouble("minAlt", 0.0);
			// A minimum of exactly 1e6 or a maximum of exactly -1e6 is shown as 0; any other value
			// passes through unchanged.
			if (minAlt == 1e6) minAlt = 0;

			double maxAlt = extras.getDouble("maxAlt", 0.0);
			if (maxAlt == -1e6) maxAlt = 0;

			activity.heading = extras.getInt("heading", 0);

			// Show heading text when its label is visible
			if (activity.donated && activity.adFreeLabel.getVisibility() == View.VISIBLE) {
				activity.adFreeLabel.setText(activity.formatHeading(activity.heading));
			}

			// Unit conversion (US vs metric)
			double displaySpeed;
			if (activity.unitSystem.equals("us")) {
				totalAltGain *= activity.feetPerMeter;
				totalAltLoss *= activity.feetPerMeter;
				minAlt *= activity.feetPerMeter;
				maxAlt *= activity.feetPerMeter;
				// Speed arrives in m/s. Multiplying by 2.23694 gives mph; multiplying by 3.6 gives
				// km/h, so 5 m/s shows as 11.2 mph or 18 km/h.
				displaySpeed = activity.speed * 2.23694;
			} else {
				displaySpeed = activity.speed * 3.6;
			}

			// Calories and long-term calories
			activity.calories = extras.getDouble("calories", 0.0);
			// The broadcast value wins; the stored long-term total is used only when the intent
			// lacks "longTermCaloriesTotal".
			activity.longTermCalories = extras.getFloat("longTermCaloriesTotal", activity.prefs.getFloat("longTermCaloriesTot", 0f));
			String energyUnitPref = activity.prefs.getString("energy_unit_pref", "calories");

			double roundedCalories;
			if (!energyUnitPref.equals("calories")) {
				// Convert kcal → kJ
				roundedCalories = Math.round(activity.calories * 4.184);
			} else {
				roundedCalories = activity.calories;
			}

			// Show the satellite icon if not already active
			if (!activity.satelliteIconShown) {
				activity.logoImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.strong_satellite_lines));
				activity.satelliteIconShown = true;
			}

			// Init baseTextSize if needed
			if (activity.baseTextSize == 0) {
				activity.baseTextSize = activity.prefs.getFloat("gridTextSize", 25);
			}

			// Scale text elements
			activity.scaleSpeedText(displaySpeed);

			// Display formatting
			if (activity.unitSystem.equals("us")) {
				// 4.4257 m/s is about 9.9 mph, and 2.75 m/s below is 9.9 km/h. Under that speed
				// one decimal is shown; above it, a whole number is shown.
				if (activity.speed <= 4.4257f) {
					activity.speedText.setText(String.valueOf((double) Math.round(displaySpeed * 10) / 10));
				} else {
					activity.speedText.setText(String.valueOf((int) Math.round(displaySpeed)));
				}
			} else {
				if (activity.speed <= 2.75) {
					activity.speedText.setText(String.valueOf((double) Math.round(displaySpeed * 10) / 10));
				} else {
					activity.speedText.setText(String.valueOf((int) Math.round(displaySpeed)));
				}
			}
			activity.statusText.setText(String.valueOf((int) maxAlt));
			activity.minAltText.setText(String.valueOf((int) minAlt));
			activity.scaleCaloriesText(roundedCalories);
			activity.caloriesText.setText(String.valueOf(Math.round(roundedCalories)));

			activity.updateOdometerDisplay(false);

			// Goal handling
			if (!activity.activeGoal.equals("none") && activity.goalValue > 0) {
				if (activity.goalType.equals("time")) {
					// Progress is round(value * 1000 / goal) / 10, giving a percent with one
					// decimal. For example, 2500 m of a 5000 m goal gives round(500) / 10 = 50.0.
					activity.progressPercent = Math.round((activity.elapsedSeconds * 1000.0) / activity.goalValue) / 10.0;
					String goalStr = "of " + UnitFormat.formatElapsed((long) activity.goalValue);
					activity.goalText.setText(goalStr);
				} else if (activity.goalType.equals("distance")) {
					activity.progressPercent = Math.round((activity.distanceMeters * 1000.0) / activity.goalValue) / 10.0;
					String goalStr = "of ";
					if (activity.unitSystem.equals("metric")) {
						// goalValue is in metres, and it is shown as km with two decimals. For
						// example, 1234 m becomes 1.23 km.
						goalStr += Math.round(activity.goalValue * 100 / 1000.0) / 100.0 + " km";
					} else {
						goalStr += UnitFormat.metersToMiles(activity.goalValue) + " mi";
					}
					activity.goalText.setText(goalStr);
				} else if (activity.goalType.equals("Calories")) {
					activity.progressPercent = Math.round((activity.calories * 1000.0) / activity.goalValue) / 10.0;
					String goalStr;
					if (energyUnitPref.equals("calories")) {
						goalStr = "of " + activity.goalValue + " Cal";
					} else {
						goalStr = "of " + UnitFormat.kcalToKilojoules((int) activity.goalValue) + " kJ";
					}
					activity.goalText.setText(goalStr);
				} else if (activity.goalType.equals("fat")) {
					// The fat goal compares long-term calories against fatCaloriesPerKg *
					// goalValue. For example, 3858 kcal against a 1 kg goal gives round(3858000 /
					// 7716) / 10 = 50.0%.
					activity.progressPercent = Math.round(activity.longTermCalories * 1000f / (activity.fatCaloriesPerKg * activity.goalValue)) / 10.0;
					String goalStr = "of ";
					if (activity.unitSystem.equals("metric")) {
						goalStr += Math.round(activity.goalValue * 100.0) / 100.0 + " kg";
					} else {
						// goalValue is in kg here. Multiplying by 2.20462 with one decimal turns 5
						// kg into 11.0 lbs.
						goalStr += Math.round(activity.goalValue * 2.20462 * 10) / 10.0 + " lbs";
					}
					activity.goalText.setText(goalStr);
				}

				// A percent at or above 10,000,000 is shown as "---" with an empty goal text, the
				// same as when there is no active goal or no positive goal.
				if (activity.progressPercent >= 10000000) {
					activity.scalePercentText(-888);
					activity.percentText.setText("---");
					activity.goalText.setText("");
				} else {
					activity.scalePercentText(activity.progressPercent);
					activity.percentText.setText(activity.progressPercent + "%");
				}
			} else {
				activity.scalePercentText(-888);
				activity.percentText.setText("---");
				activity.goalText.setText("");
			}
		}
	}

	private static class TripDataReceiver extends BroadcastReceiver {

		private WeakReference<MainGrid> activityRef;

		private TripDataReceiver(MainGrid activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			MainGrid activity = activityRef.get();
			if (activity == null || activity.isDestroyed()) {
				return; // Activity is gone
			}

			if (intent == null) return;
			Bundle data = intent.getExtras();
			if (data == null) return;

			// Basic trip info
			activity.distanceMeters = data.getDouble("tripDistance", 0.0);
			activity.calories = data.getDouble("calories", 0.0);
			long seconds = data.getLong("seconds", 0);
			activity.elapsedSeconds = seconds;

			double maxAlt = data.getDouble("maxAlt", 0);
			if (maxAlt == -1e6) maxAlt = 0;

			double minAlt = data.getDouble("minAlt", 0);
			if (minAlt == 1e6) minAlt = 0;

			double totalAltGain = data.getDouble("totalAltGain", 0);
			double totalAltLoss = data.getDouble("totalAltLoss", 0);

			// Elapsed time
			String formattedTime = UnitFormat.formatElapsed((seconds));
			activity.elapsedTimeText.setText(formattedTime);

			// Calories
			String energyUnitPref = activity.prefs.getString("energy_unit_pref", "calories");
			// Calories are truncated to whole kcal before any kJ conversion, so 250.9 kcal becomes
			// 250 kcal, which is 1046 kJ.
			int roundedCalories = (int)activity.calories;
			if (!energyUnitPref.equals("calories")) {
				roundedCalories = (int)Math.round(roundedCalories * 4.184);
			}

			// Init base text size
			if (activity.baseTextSize == 0) {
				activity.baseTextSize = activity.prefs.getFloat("gridTextSize", 25);
			}

			// Update textViews (calories + altitude)
			activity.scaleCaloriesText(roundedCalories); // no fractional part for kcal/kJ
			activity.caloriesText.setText(String.valueOf(roundedCalories));

			// Altitude display
			if (!activity.unitSystem.equals("metric")) {
				maxAlt *= 3.28084;
				minAlt *= 3.28084;
			}
			// Rounding to one decimal and then casting to int still truncates. For example, 123.96
			// becomes 124.0 and shows as 124, while 123.94 shows as 123.
			double displayRounded = Math.round(maxAlt * 10.0) / 10.0;
			activity.statusText.setText(String.valueOf((int) displayRounded));
			activity.minAltText.setText(String.valueOf((int) minAlt));

			activity.updateOdometerDisplay(true);

			// Goal / percent
			activity.longTermCalories = activity.prefs.getFloat("longTermCaloriesTot", 0f);
			// The goal type is re-read from preferences on every trip broadcast. The tracking
			// receiver uses whatever value was last stored in the field.
			activity.goalType = activity.prefs.getString("goal_pref", "distance");

			if (!activity.activeGoal.equals("none") && activity.goalValue > 0) {
				if ("time".equals(activity.goalType)) {
					activity.progressPercent = Math.round((activity.elapsedSeconds * 1000.0) / activity.goalValue) / 10.0;
				} else if ("distance".equals(activity.goalType)) {
					activity.progressPercent = Math.round((activity.distanceMeters * 1000.0) / activity.goalValue) / 10.0;
				} else if ("Calories".equals(activity.goalType)) {
					activity.progressPercent = Math.round((activity.calories * 1000.0) / activity.goalValue) / 10.0;
				} else if ("fat".equals(activity.goalType)) {
					activity.progressPercent = Math.round((activity.longTermCalories * 1000f) / (activity.fatCaloriesPerKg * activity.goalValue)) / 10.0;
				}

				if (activity.progressPercent >= 10000000) {
					activity.scalePercentText(-888);
					activity.percentText.setText("---");
				} else {
					activity.scalePercentText(activity.progressPercent);
					activity.percentText.setText(activity.progressPercent + "%");
				}
			} else {
				activity.scalePercentText(-888);
				activity.percentText.setText("---");
			}
		}
	}

	public static class RecordingStateReceiver extends BroadcastReceiver {

		private WeakReference<MainGrid> activityRef;

		private RecordingStateReceiver(MainGrid activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			MainGrid activity = activityRef.get();
			if (activity == null || activity.isDestroyed()) {
				return; // Activity is gone
			}

			String data = intent.getStringExtra("data");
			if (data == null) return;

			if (data.equals("recording_paused")) {   // Recording paused
				activity.stopRecording();

			} else if (data.equals("recording_resumed")) {  // Recording resumed
				// A resume broadcast restarts the blink and hides the pause notice only while a
				// recording is active.
				if (activity.isRecording) {
					activity.startBlinkAnimation();

					View noticeView = activity.findViewById(R.id.pause2);
					activity.hidePauseNotice(noticeView);
				}

			} else if (data.equals("recording_stopped")) {
				activity.isRecording = false;
				activity.stopBlinking();

				View noticeView = activity.findViewById(R.id.pause2);
				activity.hidePauseNotice(noticeView);

				activity.logoImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.satellite_icon_blue));
				activity.satelliteIconShown = false;
			}
		}
	}

	private static class ClockTask extends TimerTask {

		private WeakReference<MainGrid> activityRef;

		private ClockTask(MainGrid activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void run() {
			MainGrid activity = activityRef.get();
			if (activity == null || activity.isDestroyed()) {
				return; // Activity is gone
			}

			// Update currentDate
			activity.currentDate.setTime(Calendar.getInstance().getTimeInMillis());

			// Format the time
			String timeString = activity.timeFormat.format(activity.currentDate);

			// Send the formatted time to the handler
			Message msg = Message.obtain(activity.timeHandler, 0, timeString);
			msg.sendToTarget();
		}
	}

	private static class PollTask implements Runnable {

		private WeakReference<MainGrid> activityRef;
		public Handler handler;

		private PollTask(MainGrid activity, Handler handler) {
			this.activityRef = new WeakReference<>(activity);
			this.handler = handler;
		}

		public void run() {
			MainGrid activity = activityRef.get();
			if (activity == null || activity.isDestroyed()) {
				return; // Activity is gone
			}

			// Both old hundredths positions are reset on every poll, not only on the first one.
			activity.oldScrollPosMetric = 0;
			activity.oldScrollPosUs = 0;

			activity.updateOdometerDisplay(true);

			// This reposts itself every 50 ms until integerDigitHeight becomes non-zero, then removes any
			// pending copy.
			if (activity.integerDigitHeight == 0) {
				handler.postDelayed(this, 50);
			} else {
				handler.removeCallbacks(this);
			}
		}
	}

	private static class LocationDialogRunnable implements Runnable {

		private WeakReference<MainGrid> activityRef;
		private Handler handler;

		private LocationDialogRunnable(MainGrid activity, Handler handler) {
			this.activityRef = new WeakReference<>(activity);
			this.handler = handler;
		}

		@Override
		public void run() {
			MainGrid activity = activityRef.get();
			if (activity == null || activity.isDestroyed()) return;

			try {
				// The flag is set before the dialog is built, so it stays true even if
				// construction throws and the exception is swallowed.
				activity.locationDialogShown = true;

				Dialog locationDialog = new Dialog(activity);
				locationDialog.setCancelable(false);
				Window window = locationDialog.getWindow();
				window.getAttributes().windowAnimations = R.style.DialogAnimationFade_bottom;
				locationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				ViewGroup dialogLayout = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.location_disabled_popup, null);
				locationDialog.setContentView(dialogLayout);

				ViewGroup.LayoutParams params = dialogLayout.getLayoutParams();
				params.width = UnitFormat.dpToPx(280, activity);

				window.setBackgroundDrawableResource(R.drawable.rounded_popup_background);

				Button confirmBtn = locationDialog.findViewById(R.id.startSettingsActivity);
				confirmBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						locationDialog.dismiss();
						Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						activity.startActivity(i);
					}
				});

				Button cancelBtn = locationDialog.findViewById(R.id.cancel);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						locationDialog.dismiss();
					}
				});

				locationDialog.show();

				final ImageView viewToAnimate = locationDialog.findViewById(R.id.locationIcon);
				activity.animationRunnable = new AnimationStartRunnable(activity, viewToAnimate);

				// Dismissing removes the pending animation start and clears the field, so no start
				// runs against a closed dialog.
				locationDialog.setOnDismissListener(dialog -> {
					viewToAnimate.removeCallbacks(activity.animationRunnable);
					activity.animationRunnable = null;
				});

				// The start is posted to the icon view rather than run directly, so it happens
				// after the view is attached.
				viewToAnimate.post(activity.animationRunnable);

			} catch (Exception e) {
			}
		}
	}


	private static class MarginAdjuster implements Runnable {

		private WeakReference<MainGrid> activityRef;
		private WeakReference<ViewGroup> groupRef;
		private int topOffset;

		private MarginAdjuster(MainGrid activity, ViewGroup gridBounds, int offset) {
			this.activityRef = new WeakReference<>(activity);
			this.groupRef = new WeakReference<>(gridBounds);
			this.topOffset = offset;
		}

		@Override
		public void run() {
			MainGrid activity = activityRef.get();
			if (activity == null || activity.isDestroyed()) return;

			ViewGroup group = groupRef.get();
			if (group == null) return;

			// getHeight() is 0 until the grid has been laid out, so this must run after layout.
			activity.layoutHeight = group.getHeight();

			// Distance div
			View distLabelBg = activity.findViewById(R.id.distanceLabel);
			RelativeLayout.LayoutParams distLabelParams = (RelativeLayout.LayoutParams) distLabelBg.getLayoutParams();
			// Each label is centred vertically, then shifted by 0.9% of topOffset minus the action
			// bar height. For example, a height of 1200, a label height of 200, a topOffset of
			// 1000 and a bar of 150 give 600 - 100 + 9 - 150 = 359.
			distLabelParams.topMargin = (int)(activity.layoutHeight/2f - distLabelParams.height/2) + ((int)(topOffset * .009) - activity.getActionBarHeight());

			// Speed div
			View speedDiv = activity.findViewById(R.id.speedLabel);
			int speedTopMargin = ((int)(activity.layoutHeight/2f) - (speedDiv.getLayoutParams().height/2)) + ((int)(topOffset * .009) - activity.getActionBarHeight());
			RelativeLayout.LayoutParams speedParams = (RelativeLayout.LayoutParams) speedDiv.getLayoutParams();
			speedParams.topMargin = speedTopMargin;

			// StepCount div
			View stepCountDiv = activity.findViewById(R.id.stepCountDiv);
			// The step-count block takes the speed block's height so the two stay the same size.
			stepCountDiv.getLayoutParams().height = speedParams.height;
		}
	}


	public static class StartInstructionDialog implements Runnable {

		private WeakReference<MainGrid> activityRef;

		public Handler handler;

		public StartInstructionDialog(MainGrid activity, Handler handler) {
			this.activityRef = new WeakReference<>(activity);
			this.handler = handler;
		}

		@Override
		public void run() {
			MainGrid activity = activityRef.get();
			if (activity == null || activity.isDestroyed()) return;

			try {
				final Dialog instructionDialog = new Dialog(activity, R.style.CustomDialog);
				instructionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				instructionDialog.setContentView(R.layout.dialog_start_instruction);

				Button confirmBtn = instructionDialog.findViewById(R.id.startButton);
				confirmBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							instructionDialog.dismiss();
						} catch (Exception x) {
						}
					}
				});

				final CheckBox skipNext = instructionDialog.findViewById(R.id.skipNextTime);
				skipNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SharedPreferences prefsL = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
						// Checking the box stores false and closes the dialog; unchecking it
						// stores true again.
						if (isChecked) {
							prefsL.edit().putBoolean("show_start_instruction_dialog", false).apply();
							// Dismiss once checked
							try {
								instructionDialog.dismiss();
							} catch (Exception ignored) {}
						} else {
							prefsL.edit().putBoolean("show_start_instruction_dialog", true).apply();
						}
					}
				});

				instructionDialog.show();

				// Gravity and the 70 dp bottom offset are applied after show().
				Window window = instructionDialog.getWindow();
				WindowManager.LayoutParams params = window.getAttributes();
				params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				params.y = UnitFormat.dpToPx(70, activity);
				window.setAttributes(params);

			} catch (Exception e) {
			}
		}
	}


	public static class FinalizeDataRunnable implements Runnable {

		private WeakReference<MainGrid> activityRef;

		public FinalizeDataRunnable(MainGrid activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void run() {
			MainGrid activity = activityRef.get();
			if (activity == null || activity.isDestroyed()) return;

			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("finalize_data"));
		}
	}

	private static class ImportDataTask extends AsyncTask<Void, Void, ArrayList> {

		private WeakReference<MainGrid> activityRef;
		private WeakReference<ProgressDialog> dialogRef;

		private ImportDataTask(MainGrid activity) {
			this.activityRef = new WeakReference<>(activity);

			// The progress dialog is shown from the constructor, so the task must be created on
			// the UI thread.
			ProgressDialog dialog = ProgressDialog.show(
					activity,
					activity.getString(R.string.import_ellipsis),
					activity.getString(R.string.searching),
					true
			);
			this.dialogRef = new WeakReference<>(dialog);
		}

		@Override
		public ArrayList doInBackground(Void... voids) {
			MainGrid activity = activityRef.get();
			if (activity == null || activity.isDestroyed()) return null;

			// The file search runs in doInBackground, off the main thread.
			return activity.findRouteFiles();
		}

		@Override
		public void onPostExecute(ArrayList fileList) {
			MainGrid activity = activityRef.get();
			if (activity == null || activity.isDestroyed()) return;

			ProgressDialog dialog = dialogRef.get();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			// A null result, from a missing activity, is treated the same as an empty list.
			if (fileList == null || fileList.size() == 0) {
				// No files found
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getString(R.string.no_files));
				builder.setMessage(activity.getString(R.string.no_files_found));
				builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else {
				FileImportDialog fileImportDialog = new FileImportDialog(activity);
				fileImportDialog.showFiles(fileList);

				// The receiver for "close_progress" and "import_result" is registered before the
				// import dialog is shown.
				activity.importReceiver = new ImportResultReceiver(activity);
				IntentFilter importFilter = new IntentFilter("close_progress");
				importFilter.addAction("import_result");
				LocalBroadcastManager.getInstance(activity).registerReceiver(activity.importReceiver, importFilter);

				fileImportDialog.show();
			}
		}
	}

	public static class ItemAdapter extends ArrayAdapter<IconLabelItem> {

		private Activity activity;
		private IconLabelItem[] items;

		public ItemAdapter (Activity activity, IconLabelItem[] items)
		{
			super(activity, android.R.layout.select_dialog_item, android.R.id.text1, items);
			this.activity = activity;
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			TextView textView = (TextView) view.findViewById(android.R.id.text1);

			//put the image on the TextView
			textView.setText(items[position].label);
			textView.setCompoundDrawablesWithIntrinsicBounds(items[position].iconRes, 0, 0, 0);

			//add margin between image and text (support various screen densities)
			int i = (int) (activity.getResources().getDisplayMetrics().density * 22 + 0.5f);
			textView.setCompoundDrawablePadding(i);

			return view;
		}
	}

	public static class IconLabelItem {

		int    iconRes;
		String label;

		public IconLabelItem (int iconRes, String label)
		{
			this.iconRes = iconRes;
			this.label = label;
		}
	}
}
