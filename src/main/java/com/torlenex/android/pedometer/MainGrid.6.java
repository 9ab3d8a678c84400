package com.torlenex.android.pedometer;

import I1.h_2;
import I1.i_2;

import app.export.DatabaseHolder;

import app.setup.MenuFragment;

import N0.l_2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import com.google.android.material.navigation.NavigationView;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;

public class MainGrid extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, MenuFragment.MenuListener {

   /**
    * Request codes that tell the import picker result apart from the location result in
    * onActivityResult.
    */
   private static final int OPEN_IMPORTED_FILE_REQUEST_CODE =379;
    private i_2 adView;
    private LocationManager locationManager;
    private boolean gpsEnabled=false;            // determines if the gps receiver is turned on
    private static final int REQUEST_LOCATION=58;
    private TrackingReceiver dataReceiver;
    private TripDataReceiver bootReceiver;
    private ElapsedTimeReceiver alarmReceiver;
    private RecordingStateReceiver notificationReceiver;
    private TextView minAltText,distanceText3,statusText,timeText,distanceText,adFreeLabel,goalText,caloriesText2,percentText;
    public TextView distanceText2;
    private TextView[] labelTexts,textViews,dashboardTexts;
    private ImageView iconRight,iconLeft,logoImage;
    private Typeface boldTypeface,lightTypeface,digitalTypeface;
    private Handler handler;
    private Date currentDate;
    private DateFormat timeFormat;
    private TimeTextHandler timeHandler;
    private SharedPreferences prefs;
    private String unitSystem="metric";
    private boolean panelOpen=false;
    private Timer timer;
    Handler handler2;
    private View contentView;
    private int progressValue=0;
    private AdLoadRunnable adLoader;
    private int backPressCount=0;
    private StartInstructionDialog postedRunnable;
    private LocationDialogRunnable delayedStart;
    private TextView averageText,onesView,hundredsView,caloriesText,digitalText;
    private ViewGroup digitalOdometer,analogOdometer;
    private Scroller listScroller,gridScroller,scroller,bScroller,hundredsScroller;
    private ShowViewRunnable revealTask;
    private DialogDismissReceiver closeReceiver;
    private boolean locationPermissionPending =false;
    private Toast[] toasts;
    private MarginAdjuster layoutTask;
    private int pendingCount;
    private TextView averageText2;
    private double tripDistance=0;
    private float longTermCalories=0;
    private BlinkTask blinkTask;
    private boolean donated=false;
    private ImportResultReceiver importReceiver;
    private l_2 activityResultHandler;
    public Dialog dialog;
    private AnimationStartRunnable animationRunnable;
    private PollTask pollTask;
    private SQLiteDatabase database;
    public ProgressDialog progressDialog;
    AdRefreshRunnable adRefreshRunnable;
    public AnimationStartRunnable pulseAnimTask;
    private Context context;

    // Dismisses the export progress dialog and reports the export result.
    public static class ExportResultReceiver extends BroadcastReceiver {
        /**
         * The activity is held weakly so a late broadcast does not keep it alive. onReceive does
         * nothing once the activity has been collected.
         */
        private WeakReference gridRef;

        public ExportResultReceiver(MainGrid grid) {
            gridRef = new WeakReference<>(grid);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid == null) {
                return;
            }
            String action = intent.getAction();
            if (action.equals("close_progress")) {
                Dialog dialog = grid.exportProgressDialog;
                if (dialog != null) {
                    // A failure from dismiss is swallowed, so the field is still cleared below. A
                    // second close_progress then finds nothing to dismiss.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {}
                    grid.exportProgressDialog = null;
                }
                d0.a_2.b(context).e(this);
            } else if (action.equals("export_result")) {
                Toast.makeText(grid, grid.getString(2131886253), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to activityResultHandler before the request codes are checked.
        if(activityResultHandler!=null){
            activityResultHandler.a(requestCode, resultCode, data);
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
                ab.f(R.string.invalid_file);
                ab.l(R.string.ok_string, (android.content.DialogInterface.OnClickListener)(dialog, which) -> onMissingFileTypeAcknowledged(dialog, which));
                ab.s();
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
                d0.a_2.b(this).c(importReceiver, closer);
                startFileImport(uri);
            }else if(uri.getPath().toLowerCase().endsWith("gpx")||
                    fileType.equals("application/octet-stream")||
                    fileType.equals("application/gpx+xml")||
                    fileType.equals("application/xml")||
                    fileType.equals("application/gpx")){ // It's a GPX file.
                importReceiver=new ImportResultReceiver(this);
                IntentFilter closer=new IntentFilter("close_progress");
                closer.addAction("import_result");
                d0.a_2.b(this).c(importReceiver, closer);
                startFileImport(uri);
            }else {
                AlertDialog.Builder ab=new AlertDialog.Builder(this);
                ab.f(R.string.invalid_file);
                ab.l(R.string.ok_string, (android.content.DialogInterface.OnClickListener)(dialog, which) -> onInvalidFileTypeAcknowledged(dialog, which));
                ab.s();
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;

        createRecordingChannel();
        createAlertChannel();
        createTrackingChannel();
        getSharedPreferences("purchase_pref", 0).getBoolean("appIsPurchased", false);
        donated = true;
        database=DatabaseHolder.getDatabase(getApplicationContext());
        Window wind = null;
        wind = this.getWindow();
        // The fullscreen flag is set before the layout is inflated.
        wind.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_grid_layout);
        logoImage=(ImageView)findViewById(R.id.ads_logo_small);
        /*
        This space below is where we get information regarding the onscreen text data
        to display
         */
        TextView grid, steps;
        steps=(TextView)findViewById(2131296997);
        distanceText3=(TextView)findViewById(R.id.dashboard_elevation_label_text);
        statusText = (TextView) findViewById(R.id.status_text);
        minAltText=(TextView)findViewById(R.id.current_elevation_text);
        grid=(TextView)findViewById(R.id.speed_text_view);
        textViews=new TextView[]{steps,grid,distanceText3};
        timeText=(TextView)findViewById(R.id.clock_text_view);
        distanceText=(TextView)findViewById(2131297078);
        labelTexts=new TextView[]{distanceText,timeText};
        statusText=(TextView)findViewById(R.id.status_text);
        minAltText=(TextView)findViewById(R.id.current_elevation_text);
        goalText=(TextView)findViewById(R.id.goal_text_label);
        caloriesText2=(TextView)findViewById(2131296415);
        distanceText2=(TextView)findViewById(2131296996);
        percentText=(TextView)findViewById(R.id.green_circle_percent_label);
        dashboardTexts=new TextView[]{caloriesText2,distanceText2,percentText};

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
        backPressCount=usageCount;
        prefs.edit().putInt("usage_count", usageCount).commit();

        LocationManager alm=(LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager=alm;
        // GPS state is read only once, at creation, and is not refreshed here.
        gpsEnabled=alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        handler=new Handler();

 // Set up the navigation drawer.

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().x("Walk");
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View view) {
                // Opening the drawer closes both panels first so they do not sit under it.
                View helpPanel=findViewById(R.id.panel_view);
                closeBottomHelpPanel(helpPanel);
                closePanel();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.g();

        // Prepare the view in the navigation drawer.
        NavigationView navigationView = (NavigationView) findViewById(R.id.drawer_nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        handler2 = new Handler();
        adRefreshRunnable = new AdRefreshRunnable(this);


          /*
          Handlers for sliding help panel.
         */
        final ViewGroup helpPanel=(ViewGroup)this.findViewById(R.id.panel_view);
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

                View panelView=MainGrid.this.findViewById(2131296474);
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
                    handler2.postDelayed(revealTask,550);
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
            adView = new i_2(getApplicationContext());
            adView.setAdSize(h_2.i);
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
        activityResultHandler=l_2.a_2.a();
        // Each odometer digit has its own Scroller so they scroll independently. The tens digit
        // uses its own interpolator, and the other digits share one.
        LinearInterpolator interpolator=new LinearInterpolator();
        LinearInterpolator sharedInterpolator=new LinearInterpolator();
        averageText2 = (TextView)findViewById(R.id.avg_speed_text_view);
        averageText2.setTypeface(lightTypeface);
        bScroller=new Scroller(this, sharedInterpolator);
        averageText2.setScroller(bScroller);
        averageText2.setMovementMethod(new ScrollingMovementMethod());

        hundredsView=(TextView)findViewById(R.id.hundreds_odometer_view);
        hundredsView.setTypeface(boldTypeface);
        hundredsScroller=new Scroller(this, sharedInterpolator);
        hundredsView.setScroller(hundredsScroller);
        hundredsView.setMovementMethod(new ScrollingMovementMethod());

        caloriesText=(TextView)findViewById(R.id.ones_odometer_view);
        caloriesText.setTypeface(boldTypeface);
        gridScroller=new Scroller(this, sharedInterpolator);
        caloriesText.setScroller(gridScroller);
        caloriesText.setMovementMethod(new ScrollingMovementMethod());

        averageText=(TextView)findViewById(R.id.tens_odometer_view);
        averageText.setTypeface(lightTypeface);
        scroller=new Scroller(this, interpolator);
        averageText.setScroller(scroller);
        averageText.setMovementMethod(new ScrollingMovementMethod());

        onesView=(TextView)findViewById(R.id.thousands_odometer_view);
        onesView.setTypeface(boldTypeface);
        listScroller=new Scroller(this, sharedInterpolator);
        onesView.setScroller(listScroller);
        onesView.setMovementMethod(new ScrollingMovementMethod());

        digitalText=(TextView)findViewById(R.id.digital_odometer_view);
        digitalText.setTypeface(digitalTypeface);

        digitalOdometer=(ViewGroup)findViewById(R.id.digital_odometer_layout);
        analogOdometer=(ViewGroup)findViewById(R.id.analog_odometer_layout);

        alarmReceiver=new ElapsedTimeReceiver(this, distanceText);

        dataReceiver=new TrackingReceiver(this);
        bootReceiver=new TripDataReceiver(this);
          notificationReceiver=new RecordingStateReceiver(this);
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
            View rootView = (View) findViewById(2131296933);

            ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
                private boolean applied = false;

                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                    // This method is called every time the insets on the view are updated.

                    Insets barInsets = insets.f(WindowInsetsCompat.Type.e()
                            | WindowInsetsCompat.Type.a());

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
                    pendingCount = finalWidth;
                    int finalHeight = height - displayCutoutHeight - statusBarHeight;

                    // resizeLayouts runs only on the first inset pass. Later inset changes update
                    // the padding and pendingCount but never resize again.
                    if (!applied) {
                        applied = true;
                        resizeLayouts(finalWidth, finalHeight);
                    }

                    return WindowInsetsCompat.b;
                }
            });
        }else {
            int[] dims = getScreenSize();
            int finalWidth = dims[0];
            pendingCount = finalWidth;
            int finalHeight = dims[1];
            resizeLayouts(finalWidth, finalHeight);
        }

    }

    /**
     * The handler is static and holds the TextView weakly, so queued messages do not keep the
     * activity alive. A message is dropped once the view is gone.
     */
    private static class TimeTextHandler extends Handler {
        Date date;
        WeakReference textViewRef;

        public TimeTextHandler(Date date, TextView view) {
            this.textViewRef = new WeakReference(view);
            this.date=date;
        }

        @Override
        public void handleMessage(Message msg) {
            TextView view=(TextView)textViewRef.get();
            if(view==null||view.getContext()==null){ return; }
            String time=(String)msg.obj;
            String lcycase=time.toLowerCase();
            // This shrinks the trailing am/pm marker to 58% size. For "9:05 PM" the last space is
            // at index 4, so the span covers indexes 5 to 7, which is "PM". A failure while
            // building the span falls back to the plain string.
            if(lcycase.endsWith(" am")||lcycase.endsWith(" pm")){
                // Shrink the am/pm marker.
                try {
                    SpannableString spannableString=new SpannableString(time);
                    int kk=time.lastIndexOf(" ");
                    if(kk!=-1){
                        kk++;
                    }
                    spannableString.setSpan(new RelativeSizeSpan(0.58f),kk,time.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    view.setText(spannableString);
                }catch (Exception ex){
                    view.setText(time);
                }
            }else {
                view.setText(time);
            }

        }
    }



    /**
     * Each refresh checks first that the activity still exists and is not destroyed.
     */
    static class AdRefreshRunnable implements Runnable {
        private WeakReference gridRef;

        private AdRefreshRunnable(MainGrid grid) {
            gridRef = new WeakReference<>(grid);
        }

        @Override
        public void run() {
            MainGrid grid = (MainGrid) gridRef.get();
            if (grid != null && !grid.isDestroyed()) {
          	    I1.g_2 adRequest = new I1.g_2.a_2().k();
                grid.adView.b(adRequest);
            }
        }
    }

    /**
     * The view is shown and made clickable only while both the activity and the view are still
     * alive.
     */
    private static class ShowViewRunnable implements Runnable {
        private WeakReference gridRef;
        private WeakReference viewRef;
        private ShowViewRunnable(MainGrid grid, View view){
            gridRef=new WeakReference<>(grid);
            viewRef=new WeakReference<>(view);
        }

        @Override
        public void run() {
            Activity activity=(MainGrid)gridRef.get();
            if(activity==null||activity.isDestroyed()){
                return;
            }
            View view=(View)viewRef.get();
            if(view==null){
                return;
            }
            view.setVisibility(View.VISIBLE);
            view.setClickable(true);
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nft_menu, menu);
        if(donated){
        	menu.findItem(R.id.buy_now).setVisible(false);
        }
        return true;
    }


    @Override
    protected void onDestroy(){
        // The banner is detached from its parent before adView.a() is called.
        if(adView!=null){
            ViewParent parent=adView.getParent();
            if(parent!=null && parent instanceof ViewGroup){
                ViewGroup vGroup=(ViewGroup)parent;
                vGroup.removeView(adView);
            }
            adView.a();
        }

        // Every posted runnable is removed so none runs after the activity is gone. Each one is
        // null-checked because it may never have been created.
        d0.a_2 bsend=d0.a_2.b(this);
        if(dataReceiver!=null){bsend.e(dataReceiver);}
        if(alarmReceiver!=null){bsend.e(alarmReceiver);}
        if(bootReceiver!=null){bsend.e(bootReceiver);}
        if(bootReceiver!=null){bsend.e(bootReceiver);}
        // layoutTask is posted on the root view, so it has to be removed from that same view.
        View contentView=this.findViewById(2131296933);
        if(contentView!=null){contentView.removeCallbacks(layoutTask);}
        if(handler2!=null){handler2.removeCallbacks(adRefreshRunnable);handler2.removeCallbacks(revealTask);}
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
        if(handler!=null&&blinkTask!=null){
            handler.removeCallbacks(blinkTask,null);
        }
        if(delayedStart!=null){
            delayedStart.handler.removeCallbacks(delayedStart,null);
        }
        if(postedRunnable!=null){
            postedRunnable.handler.removeCallbacks(postedRunnable,null);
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

        if(closeReceiver!=null){bsend.e(closeReceiver);}
        // The superclass teardown runs last, after every callback and dialog is cleared.
        super.onDestroy();
    }

    /**
     * The runnable keeps the handler it was posted on, so onDestroy can remove it from that same
     * handler.
     */
    private static class AdLoadRunnable implements Runnable {
        private WeakReference gridRef;
        private Handler handler;
        public AdLoadRunnable(MainGrid grid, Handler handler){
            gridRef=new WeakReference<>(grid);
            this.handler=handler;
        }
        @Override
        public void run() {
            MainGrid grid=(MainGrid)gridRef.get();
            if(grid ==null){
                return;
            }
            grid.loadInterstitialAd();
        }
    }

}
