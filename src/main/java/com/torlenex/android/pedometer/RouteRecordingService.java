package com.torlenex.android.pedometer;

import app.export.ChannelFactory;
import app.export.DatabaseHolder;
import app.export.GeoDistance;
import app.export.UnitFormat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RouteRecordingService extends Service {

    /**
     * Receives GPS fixes once onStartCommand or ResumeReceiver registers it; pause, stop and
     * destroy remove it, and GpsWatchdog removes it and re-adds it during a retry cycle.
     */
    private LocationTracker locationListener;
    /**
     * Only one of these two listeners is created, chosen by API level in onStartCommand: the
     * GpsStatus listener below API 24, which is attached and removed through reflection, and the
     * OnNmeaMessageListener from 24 on. Both only fill nmeaAltitude.
     */
    public GpsNmeaListener nmeaListener;
    public NmeaMessageListener nmeaMessageListener;
    private LocationManager locationManager;
    private SQLiteDatabase database;
    /**
     * Route table name taken from the start intent's extras. It is pasted directly into every
     * CREATE, SELECT, INSERT and DELETE statement, so it must be a valid SQL identifier. It stays
     * empty until onStartCommand reads the extras.
     */
    private String tableName = "";
    private String routeName = "";
    private double speed = 0.0;
    private Handler handler;
    private ElapsedTimeTicker elapsedTimeTicker;
    private SharedPreferences prefs;
    /**
     * Coordinates of the latest fix, whether or not that fix was sampled. NO_VALUE here means no
     * fix has arrived since the last start command, resume or reset, which is exactly what
     * GpsTimeoutTask tests.
     */
    private double latitude = UnitFormat.NO_VALUE;
    private double longitude = UnitFormat.NO_VALUE;
    /**
     * Counts fixes since the last start command, resume or reset. Starting at -1 makes the first
     * fix 0, which passes the %9, %6 and %3 sampling tests in LocationTracker, so the first fix is
     * always sampled.
     */
    private int fixCount = -1;
    /**
     * Elapsed recording seconds with pauses left out. ElapsedTimeTicker recomputes it on each tick
     * from startTime and timeSpentInPauses, and it is written into every route row.
     */
    private long seconds = 0;
    /**
     * Route length, summed from the GeoDistance.distanceMeters results; segmentDistance holds only
     * the latest sampled step.
     */
    private double tripDistance = 0.0;
    private double segmentDistance = 0.0;
    /**
     * lastLat/lastLng and newLat/newLng are the two most recent sampled positions. Each sample
     * shifts the new pair into the last pair, and a segment is measured only once the last pair is
     * no longer NO_VALUE.
     */
    private double lastLat = UnitFormat.NO_VALUE;
    private double lastLng = UnitFormat.NO_VALUE;
    private double newLat = UnitFormat.NO_VALUE;
    private double newLng = UnitFormat.NO_VALUE;
    private String dateString = "";
    /**
     * Calories of the current route. lastCalories is the part already added to longTermCalories,
     * so each minute only the difference is added. longTermCalories is persisted under
     * longTermCaloriesTot and survives across routes.
     */
    private double calories = 0.0;
    private double lastCalories = 0.0;
    private float longTermCalories = 0.0f;
    private double weight = 0.0;
    /**
     * minuteDistance is the distance covered in the last minute. lastMinuteDistance is
     * tripDistance at the previous minute mark; resume and restore set it to tripDistance so that
     * earlier distance is not counted into the next minute.
     */
    private double minuteDistance = 0.0;
    private double lastMinuteDistance = 0.0;
    private double currentSpeed = 0.0;
    private final double calorieFactor = 0.000239005736;
    /**
     * altitude and prevAltitude follow sampled fixes in updateAltitude, while previousAltitude and
     * olderAltitude follow minute marks in ElapsedTimeTicker for the climbing calories.
     */
    private double altitude = UnitFormat.NO_VALUE;
    private double prevAltitude = UnitFormat.NO_VALUE;
    private double olderAltitude = UnitFormat.NO_VALUE;
    private double previousAltitude = UnitFormat.NO_VALUE;
    /**
     * Set by the NMEA listeners on the first parsed GGA altitude and never cleared, so from then
     * on updateAltitude uses nmeaAltitude instead of Location.getAltitude.
     */
    public boolean nmeaAltitudeAvailable = false;
    public double nmeaAltitude = UnitFormat.NO_VALUE;
    /**
     * Net altitude change of the route: the signed sum of every change that updateAltitude
     * measured.
     */
    public double deltaAltitude = 0.0;
    public float heading = 0;
    public String units = "kilometers";
    public String unitPref = "metric";
    public boolean distanceAnnounced = false;
    /**
     * Milliseconds between the last two broadcastStatus calls, sent as ticRate; 2000 is used when
     * there was no earlier call since a start command, pause, resume or reset.
     */
    private int tickRate = 0;
    private long lastTickTime = 0;
    private long currentTickTime = 0;
    private boolean voiceEnabled = true;
    /**
     * startTime, pauseTime, resumeTime and timeSpentInPauses are SystemClock.elapsedRealtime
     * millisecond values, mirrored into preferences so that a restarted service can restore them.
     */
    private long startTime = 0;
    private long pauseTime = 0;
    private long resumeTime = 0;
    private long timeSpentInPauses = 0;
    /**
     * maxAltitude and minAltitude start at sentinels beyond any real altitude, so the first
     * measured change replaces both. With altitudes 120 then 123, both become 123, the newer value
     * of the pair.
     */
    private double maxAltitude = -1000000;
    private double totalAltGain = 0;
    private double totalAltLoss = 0;
    private double minAltitude = 1000000;
    /**
     * True from the first fix after a start or resume until a pause. While it is false the ticker
     * chain stops, and the next fix restarts it.
     */
    private boolean recordingStarted = false;
    /**
     * Set once startTime holds the route's start, either by the first fix or by onStartCommand
     * when it restores a continued route; only ResetReceiver clears it.
     */
    private boolean startTimeRecorded = false;
    /**
     * Set by ResumeReceiver so that the next fix adds the finished pause to timeSpentInPauses.
     */
    private boolean justResumed = false;
    /**
     * Limits the zero-minute time announcement to once per route; ResetReceiver clears it.
     */
    private boolean timeAnnounced = false;
    /**
     * -999 means no fix since the watchdog was last reset, and GpsWatchdog does nothing while the
     * field holds that value.
     */
    private long lastFixTime = -999;
    /**
     * Set when GpsWatchdog re-requests updates. The next fix then stores in fixGap how long after
     * retryTime it arrived, which may lower the watchdog's backoff.
     */
    private boolean gpsRetryPending = false;
    private long retryTime = 0;
    private long fixGap = Long.MAX_VALUE;
    private LocalBroadcastManager broadcastManager;
    private PauseReceiver pauseReceiver;
    private ResumeReceiver resumeReceiver;
    private ResetReceiver resetReceiver;
    private FetchValuesReceiver fetchReceiver;
    private FinalizeReceiver finalizeReceiver;
    private NotificationActionReceiver notificationReceiver;
    /**
     * The current two-minute no-fix check. Each start command and resume cancels the old one
     * before posting a new one, so only one count runs at a time.
     */
    private GpsTimeoutTask gpsTimeoutTask;
    private Context context;
    /**
     * Latest fix, kept so that FetchValuesReceiver can refresh altitude between fixes.
     */
    private Location lastLocation;
    private GpsWatchdog gpsWatchdog;

    /**
     * Lets callers read the call state only when READ_PHONE_STATE is granted. With the permission
     * they skip speech during an off-hook call; without it they speak regardless.
     */
    private boolean hasPhoneStatePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * One sampled position with its SystemClock.elapsedRealtime time in milliseconds, used by
     * speedBetween.
     */
    public static class TrackPoint {
        public double latitude;
        public double longitude;
        public long time;

        public TrackPoint(double latitude, double longitude, long time) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.time = time;
        }
    }

    /**
     * Started-only service: returning null means clients cannot bind, so all communication goes
     * through broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // context is read by hasPhoneStatePermission and by the ticker's broadcast.
        context = this;
        // On API 26 and later the channel must exist before startForeground below posts a
        // notification on it.
        createNotificationChannel();
        // Created on the thread running onCreate, the main thread; ElapsedTimeTicker is posted to
        // this Handler.
        handler = new Handler();
        elapsedTimeTicker = new ElapsedTimeTicker(this);

        // GPS auto-recovery watchdog
        if (gpsWatchdog == null) {
            // The watchdog is created and started here and again, guarded, in onStartCommand; the
            // isStarted check keeps a second start from posting a second one-second chain.
            gpsWatchdog = new GpsWatchdog(this);
        }
        if (gpsWatchdog.isStarted() == false) {
            gpsWatchdog.start();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Restores the all-time calorie total that the minute tick, finalize, stop and onDestroy
        // store.
        longTermCalories = prefs.getFloat("longTermCaloriesTot", 0f);
        unitPref = prefs.getString("unit_pref", "metric");
        if (unitPref.equals("metric")) {units = "kilometers";}
        else {units = "miles";}

        database = DatabaseHolder.getDatabase(getApplicationContext());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Each local action maps to one nested receiver: pause, resume, reset of the current
        // route, finalize and an immediate value fetch. onDestroy unregisters all five.
        IntentFilter pauseFilter = new IntentFilter("pause_route_recording_service");
        pauseReceiver = new PauseReceiver(this);
        broadcastManager.registerReceiver(pauseReceiver, pauseFilter);

        IntentFilter resumeFilter = new IntentFilter("restart_route_recording_services");
        resumeReceiver = new ResumeReceiver(this);
        broadcastManager.registerReceiver(resumeReceiver, resumeFilter);

        IntentFilter resetFilter = new IntentFilter("reset_pedometer_activity");
        resetReceiver = new ResetReceiver(this);
        broadcastManager.registerReceiver(resetReceiver, resetFilter);

        IntentFilter finalizeFilter = new IntentFilter("finalize_data");
        finalizeReceiver = new FinalizeReceiver(this);
        broadcastManager.registerReceiver(finalizeReceiver, finalizeFilter);

        IntentFilter fetchValuesFilter = new IntentFilter("ds_pedometer_fetch_service_values_immediately");
        fetchReceiver = new FetchValuesReceiver(this);
        broadcastManager.registerReceiver(fetchReceiver, fetchValuesFilter);

        // Besides the three notification buttons, this filter also takes the open-screen action
        // and the action that zeroes the all-time calorie total.
        notificationReceiver = new NotificationActionReceiver(this);
        IntentFilter nManagerFilter = new IntentFilter("notification_messages");
        nManagerFilter.addAction("pause_recording");
        nManagerFilter.addAction("stop_recording");
        nManagerFilter.addAction("resume_recording");
        nManagerFilter.addAction("open_walking_odometer");
        nManagerFilter.addAction("com.torlenex_reset_long_term_calories_total");
        // These actions come from the notification's PendingIntents. That is why this receiver is
        // registered on the context, not through LocalBroadcastManager, and is unregistered the same way
        // in onDestroy.
        // androidx core 1.5.0 has no ContextCompat.registerReceiver: the not-exported flag exists
        // from API 33 on.
        if (Build.VERSION.SDK_INT >= 33) { registerReceiver(notificationReceiver, nManagerFilter, Context.RECEIVER_NOT_EXPORTED); }
        else { registerReceiver(notificationReceiver, nManagerFilter); }

        // The listener is created here but registered only in onStartCommand, after the extras
        // have named the table to write.
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationTracker(RouteRecordingService.this);
        // Re-read every fifth fix in LocationTracker, so a changed voice setting takes effect
        // during recording.
        voiceEnabled = prefs.getBoolean("voiced_pref", true);

        // Get a date string and store it as a constant:
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        // Computed once per service instance in the short local format, so every row this instance
        // writes carries this date. The fix handlers fall back to MainGrid's date only if the
        // field is null.
        long time = new java.util.Date().getTime();
        df.setTimeZone(TimeZone.getDefault());
        dateString = df.format(time);

        // Initiate persistent notification
        Notification notification = buildNotification("- Recording in progress -");
        // Every later notify call uses this same id, so the pause and resume texts replace this
        // foreground notification instead of adding new ones.
        startForeground(5024, notification);
    }

    /**
     * Releases what onCreate and onStartCommand set up, however the service ends: by stop, by
     * finalize or by the system. It also stores longTermCalories once more.
     */
    @Override
    public void onDestroy() {
        // Stop GPS watchdog
        if (gpsWatchdog != null) {
            gpsWatchdog.stop();
        }

        if (locationManager != null) {
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            // Below API 24 the removeNmeaListener overload that takes a GpsStatus listener is
            // looked up by name through reflection, and any failure there is ignored.
            if (Build.VERSION.SDK_INT < 24) {
                if (nmeaListener != null) {
                    try {
                        Method method = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                        method.invoke(locationManager, nmeaListener);
                    } catch (Exception e) { }
                }
            } else { locationManager.removeNmeaListener(nmeaMessageListener); }
        }

        LocalBroadcastManager sender = LocalBroadcastManager.getInstance(this);
        if (pauseReceiver != null) {
            sender.unregisterReceiver(pauseReceiver);
        }
        if (resumeReceiver != null) {
            sender.unregisterReceiver(resumeReceiver);
        }
        if (resetReceiver != null) {
            sender.unregisterReceiver(resetReceiver);
        }
        if (finalizeReceiver != null) {
            sender.unregisterReceiver(finalizeReceiver);
        }
        if (fetchReceiver != null) {
            sender.unregisterReceiver(fetchReceiver);
        }
        if (notificationReceiver != null) {
            // Registered on the service context, so it is unregistered there too.
            unregisterReceiver(notificationReceiver);
        }

        tripDistance = 0.0;

        // Save long-term calories:
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the total is on disk before the service object goes
        // away.
        editor.putFloat("longTermCaloriesTot", longTermCalories);
        editor.commit();

        // Stop the timer:
        if (elapsedTimeTicker != null) {
            if (handler != null) {
                // Ends the one-second tick chain; without this, a tick already queued could still
                // run after destruction.
                handler.removeCallbacks(elapsedTimeTicker, null);
            }
        }

        // Remove timeout alerts:
        if (gpsTimeoutTask != null) {
            gpsTimeoutTask.handler.removeCallbacks(gpsTimeoutTask, null);
        }
    }

    /**
     * Sends the full recording state as rrsgpsdata. LocationTracker calls it only after measuring
     * a segment, so tickRate measures the spacing between those stored points.
     */
    public void broadcastStatus() {
        lastTickTime = currentTickTime;
        currentTickTime = SystemClock.elapsedRealtime();
        // currentTickTime is 0 after a start command, pause, resume or reset, so the first call
        // after any of them reports 2000 rather than the time since boot. Calls at 50000 and then
        // 53500 report 3500.
        if (lastTickTime == 0) {
            tickRate = 2000;
        } else {
            tickRate = (int) (currentTickTime - lastTickTime);
        }

        // Broadcast the results only if the app is in the foreground
        if (((WalkingOdometerProApp) getApplication()).isInForeground()) {
            Intent intent = new Intent("rrsgpsdata");
            Bundle extras = new Bundle();
            extras.putDouble("lastLat", lastLat);
            extras.putDouble("newLat", newLat);
            extras.putDouble("lastLng", lastLng);
            extras.putDouble("newLng", newLng);
            extras.putDouble("speed", speed);
            extras.putDouble("distanceNew", segmentDistance);
            extras.putDouble("distanceTrip", tripDistance);
            extras.putDouble("calories", calories);
            // heading goes out as whole degrees; the cast drops the fraction.
            extras.putInt("heading", (int) heading);
            extras.putDouble("deltaAltitude", deltaAltitude);
            extras.putInt("ticRate", tickRate);
            extras.putDouble("maxAlt", maxAltitude);
            extras.putDouble("minAlt", minAltitude);
            extras.putDouble("totalAltGain", totalAltGain);
            extras.putDouble("totalAltLoss", totalAltLoss);
            extras.putFloat("longTermCaloriesTotal", longTermCalories);
            extras.putString("serviceTableName", tableName);
            extras.putString("serviceTrailName", routeName);
            extras.putLong("seconds", seconds);
            intent.putExtras(extras);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Builds the recording notification, with Pause, Resume and Stop buttons and a tap action that
     * opens MainGrid. contentText is the only part that differs between the recording and paused
     * versions.
     */
    public Notification buildNotification(String contentText) {
        // "470937" must match the channel id created in createNotificationChannel.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "470937");

        // Notification actions
        Intent pauseIntent = new Intent("pause_recording");
        Intent resumeIntent = new Intent("resume_recording");
        Intent stopIntent = new Intent("stop_recording");
        // Tapping the notification starts the main screen directly: from Android 12 on, an activity
        // started by a broadcast receiver that a notification triggered is blocked.
        Intent mainIntent = new Intent(this, MainGrid.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setPackage makes each button's broadcast reach only this app, whose receiver is
        // registered as not exported on API 33 and later.
        pauseIntent.setPackage(getPackageName());
        resumeIntent.setPackage(getPackageName());
        stopIntent.setPackage(getPackageName());
        // Notification PendingIntents
        PendingIntent pauseAction = PendingIntent.getBroadcast(this, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent resumeAction = PendingIntent.getBroadcast(this, 0, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopAction = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent mainAction = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentTitle("Walking Odometer Pro");
        builder.setContentText(contentText);
        builder.setContentIntent(mainAction);
        builder.addAction(
                new NotificationCompat.Action.Builder(
                        R.drawable.ic_pause_rec,
                        "Pause",
                        pauseAction
                ).build()
        );
        builder.addAction(
                new NotificationCompat.Action.Builder(
                        R.drawable.ic_play_rec,
                        "Resume",
                        resumeAction
                ).build()
        );
        builder.addAction(
                new NotificationCompat.Action.Builder(
                        R.drawable.ic_stop_rec,
                        "Stop",
                        stopAction
                ).build()
        );
        builder.setSmallIcon(R.drawable.ic_stat_rec);
        builder.setAutoCancel(true);
        // Priority affects only versions before notification channels; from API 26 on, the
        // channel's importance governs instead.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        return builder.build();
    }

    // Runs once a second while recording: announces the elapsed time, updates calories every minute,
    // and derives seconds from startTime minus the combined time spent in all pauses.
    public static class ElapsedTimeTicker implements Runnable {
        private RouteRecordingService service;

        public ElapsedTimeTicker(RouteRecordingService service) {
            this.service = service;
        }

        @Override
        public void run() {
            // After a pause, recordingStarted is false, so a tick that was already queued returns
            // without rescheduling and the chain ends; the next fix starts a new chain.
            if (!service.recordingStarted) {
                return;
            }

            // speak elapsed time:
            if ((service.seconds % 600) == 0) {
                String elapsedTime = service.getString(R.string.app_name);
                String elapsedHours;
                String elapsedMinutes;
                // For 4200 seconds, hours is 1 and minutes is 10, so the second branch builds a
                // text with both parts; at 1800 seconds only the minutes branch runs, with 30.
                int hours = (int) (service.seconds / 3600);
                int minutes = (int) ((service.seconds % 3600) / 60);

                if (hours < 1) {
                    elapsedMinutes = String.valueOf(minutes);
                    elapsedTime = elapsedTime + " " + elapsedMinutes + "minutes";
                } else {
                    String hr = hours > 1 ? "hours" : "hour";
                    elapsedHours = String.valueOf(hours);
                    elapsedMinutes = String.valueOf(minutes);
                    elapsedTime = elapsedTime + ", " + elapsedHours + hr + ", " + elapsedMinutes + "minutes";
                }
                if (service.voiceEnabled) {
                    // Nonzero marks are always spoken. The zero mark is spoken only while
                    // timeAnnounced is false, which keeps further ticks that still read 0 from
                    // repeating it.
                    if ((service.seconds != 0) || (service.seconds == 0 && service.timeAnnounced == false)) {

                        // During an off-hook call nothing is spoken and timeAnnounced stays false.
                        if (service.hasPhoneStatePermission()) {
                            TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(TELEPHONY_SERVICE);
                            int callState = telephonyManager.getCallState();
                            if (callState != TelephonyManager.CALL_STATE_OFFHOOK) {
                                SpeechInitListener speech = new SpeechInitListener(null, service, elapsedTime, "voiceActive");
                                service.shutdownTtsWhenDone(speech.tts, "voiceActive", speech);
                                service.timeAnnounced = true;
                            }
                        }
                        else {
                            SpeechInitListener speech = new SpeechInitListener(null, service, elapsedTime, "voiceActive");
                            service.shutdownTtsWhenDone(speech.tts, "voiceActive", speech);
                            service.timeAnnounced = true;
                        }
                    }
                }
            }

            // CALORIE CALCULATION::::::::::::

            // Collect distance moved in last minute and update minuteDistance value
            if ((service.seconds % 60) == 0) {

                // With tripDistance 1580 at this mark and 1500 at the last mark, minuteDistance is
                // 80.
                service.minuteDistance = service.tripDistance - service.lastMinuteDistance;
                service.lastMinuteDistance = service.tripDistance;

                // Calculate current speed:
                double minuteSpeed = service.minuteDistance / 60;
                // minuteSpeed is distance per second over the minute, and the scaled value is what
                // the MET bands below compare. 80 gives 1.333 and then about 2.98, which lands in
                // the 3.3 band.
                double speed = minuteSpeed * 2.23694;

                // Get weight
                service.weight = Double.valueOf(service.prefs.getString("weight", "0"));

                // Calculate calories burned this minute if there is a weight value
                if (service.weight > 1) {

                    // met stays 0 for scaled speeds at or below 1.6 or above 10.9; such a minute
                    // still passes through the sums below but adds nothing from the table.
                    double met = 0;
                    // Determine current met value:
                    if (speed > 1.6 && speed <= 2) { met = 2.5; }
                    else if (speed > 2 && speed <= 2.5) { met = 3; }
                    else if (speed > 2.5 && speed <= 3) { met = 3.3; }
                    else if (speed > 3 && speed <= 3.5) { met = 3.8; }
                    else if (speed > 3.5 && speed <= 4) { met = 5; }
                    else if (speed > 4 && speed <= 4.5) { met = 6.3; }
                    else if (speed > 4.5 && speed <= 5) { met = 8; }
                    else if (speed > 5 && speed <= 5.2) { met = 9; }
                    else if (speed > 5.2 && speed <= 6) { met = 10; }
                    else if (speed > 6 && speed <= 6.7) { met = 11; }
                    else if (speed > 6.7 && speed <= 7) { met = 11.5; }
                    else if (speed > 7 && speed <= 7.5) { met = 12.5; }
                    else if (speed > 7.5 && speed <= 8) { met = 13.5; }
                    else if (speed > 8 && speed <= 8.6) { met = 14; }
                    else if (speed > 8.6 && speed <= 9) { met = 15; }
                    else if (speed > 9 && speed <= 10) { met = 16; }
                    else if (speed > 10 && speed <= 10.9) { met = 18; }


                    // Calculate the calories burned this minute. (met * weight * 1 hr)/60
                    double cals = (met * service.weight * 1) / 60;

                    // increment the overall calories burned for the current route
                    service.calories = service.calories + cals;

                    // If there is a change in altitude, apply the change to the calorie calculation
                    service.olderAltitude = service.previousAltitude;
                    service.previousAltitude = service.altitude;
                    if (service.olderAltitude != UnitFormat.NO_VALUE && service.previousAltitude != UnitFormat.NO_VALUE) {
                        double altitudeInstant = service.previousAltitude - service.olderAltitude;
                        service.olderAltitude = service.altitude;
                        // For weight 70 and a 10 meter climb: 70 * 9.8 * calorieFactor * 3.0 * 10
                        // comes to about 4.92 calories.
                        double altitudeCals = service.weight * 9.8 * service.calorieFactor * 3.0 * altitudeInstant;
                        // Only climbing adds calories
                        if (altitudeCals > 0) {
                            service.calories += altitudeCals;
                        }
                    }

                    // Add calories to a separate, long-term value (calories burned over program life)
                    double caloriesSinceLastUpdate = service.calories - service.lastCalories;
                    service.longTermCalories += caloriesSinceLastUpdate;
                    SharedPreferences.Editor editor = service.prefs.edit();
                    editor.putFloat("longTermCaloriesTot", service.longTermCalories);
                    editor.commit();

                    service.lastCalories = service.calories;
                }
            }

            // Correct for lost ticks from pauses or deep sleep, and update user interface:
            double totalMilsToWatchTime = SystemClock.elapsedRealtime();
            totalMilsToWatchTime = totalMilsToWatchTime - service.startTime - service.timeSpentInPauses;
            service.seconds = Math.round(totalMilsToWatchTime / 1000);

            // Broadcast the results only if the app is in the foreground
            if (((WalkingOdometerProApp) service.getApplication()).isInForeground()) {
                Intent intent = new Intent("getelapsedtime");
                Bundle extras = new Bundle();
                extras.putLong("seconds", service.seconds);
                intent.putExtras(extras);
                LocalBroadcastManager.getInstance(service.context).sendBroadcast(intent);
            }

            // Schedule the next tick
            if (service.elapsedTimeTicker != null) {
                // With 100400 ms on the adjusted clock, the delay is 1000 - 400 = 600 ms, so the
                // next tick lands at 101000.
                if (service.handler != null) {
                    // LocationTracker posts the ticker only while recordingStarted is false, and a
                    // pause removes the callback, which keeps a single chain running. The next run
                    // is due at the next whole second of the clock, so late runs don't add up and
                    // make seconds skip a value.
                    service.handler.postDelayed(service.elapsedTimeTicker, 1000 - ((long) totalMilsToWatchTime % 1000));
                }
            }
        }
    }

    /**
     * Turns GPS fixes into route points. It samples fewer fixes at lower reported speeds, measures
     * each sampled step, stores it as a row and broadcasts it. It also drives the distance
     * announcements, the ticker start, pause accounting and the start time.
     */
    public static class LocationTracker implements LocationListener{

        private RouteRecordingService service;
        public TrackPoint previousPoint;
        public TrackPoint currentPoint;

        private LocationTracker(RouteRecordingService service) {
            this.service = service;
        }

        /**
         * Speed as distance over the time between two points: 18 meters with times 9000 ms apart
         * gives 2.0. If either point lacks a position the result is 0. point1 must be the later
         * point for a positive result, and the callers pass the current point first.
         */
        public double speedBetween(TrackPoint point1, TrackPoint point2) {
            if ((point1.latitude == UnitFormat.NO_VALUE) || (point1.longitude == UnitFormat.NO_VALUE) ||
                (point2.latitude == UnitFormat.NO_VALUE) || (point2.longitude == UnitFormat.NO_VALUE)) {
                return 0.0;
            }

            double difference = (point1.time - point2.time) / 1000.0;
            double distance = GeoDistance.distanceMeters(point1.latitude, point1.longitude, point2.latitude, point2.longitude);
            double speed = distance / difference;
            return speed;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (service == null) { return; }

            service.fixCount++;
            // Kept for FetchValuesReceiver, which refreshes altitude between sampled fixes.
            service.lastLocation = location;
            service.latitude = location.getLatitude();
            service.longitude = location.getLongitude();
            service.currentSpeed = location.getSpeed();

            // Tell GpsWatchdog that a fix arrived
            if (service.gpsWatchdog != null) {
                // A fix puts the watchdog back at state 3, so the next stale period begins by
                // removing updates.
                service.gpsWatchdog.gpsState = 3;
            }

            // Track fix timestamp for GpsWatchdog staleness check
            service.lastFixTime = SystemClock.elapsedRealtime();

            // If a GPS retry was pending, calculate how long signal was lost
            // and decay retryCount
            if (service.gpsWatchdog != null && service.gpsRetryPending) {
                // fixGap is how long after the watchdog's re-request this fix arrived.
                service.fixGap = service.lastFixTime - service.retryTime;

                // If the gap was much shorter than the last wait time, decay retryCount.
                long lastWaitMs = ((long) service.gpsWatchdog.retryCount) * 90000;
                // With retryCount 3, lastWaitMs is 270000; a fix 60000 ms after the retry leaves
                // 210000, which exceeds 90000, so retryCount drops to 2. With retryCount 1 the
                // difference can never exceed 90000, so the count stays at 1.
                if (lastWaitMs - service.fixGap > 90000) {
                    service.gpsWatchdog.retryCount--;
                    if (service.gpsWatchdog.retryCount < 1) {
                        service.gpsWatchdog.retryCount = 1;
                    }
                }

                service.gpsRetryPending = false;
            }

            // Bearing of every fix, sent as heading with the next broadcast.
            service.heading = location.getBearing();

            // The reported speed picks how often fixes are sampled: every ninth fix in the lowest
            // band, then every sixth, then every third, and every fix in the top band. A speed of
            // 2.5 falls in the second band, so fixCount 6, 12 and 18 are sampled.
            if (service.currentSpeed > -1 && service.currentSpeed < 1.788159966468811) { // 4 miles/hr
                if (service.fixCount % 9 == 0) {
                    // The newest sampled position moves into the last pair before this one is
                    // stored; the segment below runs from the last pair to the new one.
                    service.lastLat = service.newLat;
                    service.newLat = service.latitude;
                    service.lastLng = service.newLng;
                    service.newLng = service.longitude;

                    // Save into a TrackPoint in case we need to calculate speed.
                    previousPoint = currentPoint;
                    currentPoint = new TrackPoint(service.newLat, service.newLng, SystemClock.elapsedRealtime());
                    // Altitude is updated only on sampled fixes, so the altitude statistics follow
                    // the same sampling rate.
                    service.updateAltitude(location);

                    // The first sample after a start, resume or reset only seeds lastLat/lastLng.
                    // A known altitude is also required before a segment is measured and a row is
                    // written.
                    if (service.lastLat != UnitFormat.NO_VALUE &&
                        service.lastLng != UnitFormat.NO_VALUE &&
                        service.altitude != UnitFormat.NO_VALUE) {
                        service.segmentDistance = GeoDistance.distanceMeters(service.lastLat, service.lastLng,
                            service.newLat, service.newLng);
                        service.tripDistance += service.segmentDistance;

                        if (previousPoint != null) {
                            // Uses the elapsedRealtime stamps of the two latest samples, not the
                            // speed the fix itself reports.
                            service.speed = speedBetween(currentPoint, previousPoint);
                        }

                        try {
                            // dateString is set in onCreate; the fallback only covers a null
                            // value.
                            if (service.dateString == null) { service.dateString = MainGrid.getCurrentDateString(); }
                            String currentTimeString = UnitFormat.formatElapsed(service.seconds);
                            service.database = DatabaseHolder.getDatabase(service.getApplicationContext());

                            // The values follow the column order of the CREATE TABLE in
                            // onStartCommand: name, latitude, longitude, formatted time, distance,
                            // date, altitude, calories, speed, seconds. Any exception is
                            // swallowed, so a failed insert leaves no row while the broadcast
                            // below still goes out.
                            service.database.execSQL("INSERT INTO " + service.tableName +
                                " Values(?,?,?,?,?,?,?,?,?,?)",
                                new Object[] {service.routeName, location.getLatitude(), location.getLongitude(),
                                    currentTimeString, service.tripDistance, service.dateString, service.altitude,
                                    service.calories, service.speed, service.seconds});
                        } catch (Exception e) { }
                        // Broadcasts only when a segment was measured, so the screen updates at
                        // the sampling rate.
                        service.broadcastStatus();
                    }
                }
            } else if (service.currentSpeed >= 1.788159966468811 &&
                       service.currentSpeed < 3.576319932937622) { // 8 miles/hr
                if (service.fixCount % 6 == 0) {
                    service.lastLat = service.newLat;
                    service.newLat = service.latitude;
                    service.lastLng = service.newLng;
                    service.newLng = service.longitude;

                    // Save into a TrackPoint in case we need to calculate speed.
                    previousPoint = currentPoint;
                    currentPoint = new TrackPoint(service.newLat, service.newLng, SystemClock.elapsedRealtime());
                    service.updateAltitude(location);

                    if (service.lastLat != UnitFormat.NO_VALUE &&
                        service.lastLng != UnitFormat.NO_VALUE &&
                        service.altitude != UnitFormat.NO_VALUE) {

                        service.segmentDistance = GeoDistance.distanceMeters(
                                service.lastLat, service.lastLng,
                                service.newLat, service.newLng);

                        service.tripDistance += service.segmentDistance;

                        if (previousPoint != null) {
                            service.speed = speedBetween(currentPoint, previousPoint);
                        }

                        try {
                            if (service.dateString == null) { service.dateString = MainGrid.getCurrentDateString(); }
                            String currentTimeString = UnitFormat.formatElapsed(service.seconds);
                            service.database = DatabaseHolder.getDatabase(service.getApplicationContext());

                            service.database.execSQL("INSERT INTO " + service.tableName +
                                    " Values(?,?,?,?,?,?,?,?,?,?)",
                                    new Object[] {service.routeName, location.getLatitude(), location.getLongitude(),
                                        currentTimeString, service.tripDistance, service.dateString, service.altitude,
                                        service.calories, service.speed, service.seconds});
                        } catch (Exception e) { }
                        service.broadcastStatus();
                    }
                }
            } else if (service.currentSpeed >= 3.576319932937622 &&
                       service.currentSpeed < 5.364480018615723) { // 12 miles/hr
                if (service.fixCount % 3 == 0) {
                    service.lastLat = service.newLat;
                    service.newLat = service.latitude;
                    service.lastLng = service.newLng;
                    service.newLng = service.longitude;

                    // Save into a TrackPoint in case we need to calculate speed.
                    previousPoint = currentPoint;
                    currentPoint = new TrackPoint(service.newLat, service.newLng, SystemClock.elapsedRealtime());
                    service.updateAltitude(location);

                    if (service.lastLat != UnitFormat.NO_VALUE &&
                        service.lastLng != UnitFormat.NO_VALUE &&
                        service.altitude != UnitFormat.NO_VALUE) {
                        service.segmentDistance = GeoDistance.distanceMeters(
                            service.lastLat, service.lastLng, service.newLat,
                            service.newLng);

                        service.tripDistance += service.segmentDistance;

                        if (previousPoint != null) {
                            service.speed = speedBetween(currentPoint, previousPoint);
                        }

                        try {
                            if (service.dateString == null) { service.dateString = MainGrid.getCurrentDateString(); }
                            String currentTimeString = UnitFormat.formatElapsed(service.seconds);
                            service.database = DatabaseHolder.getDatabase(service.getApplicationContext());

                            service.database.execSQL("INSERT INTO " + service.tableName +
                                    " Values(?,?,?,?,?,?,?,?,?,?)",
                                    new Object[] {service.routeName, location.getLatitude(), location.getLongitude(),
                                        currentTimeString, service.tripDistance, service.dateString, service.altitude,
                                        service.calories, service.speed, service.seconds});
                        } catch (Exception e) { }
                        service.broadcastStatus();
                    }
                }
            } else if (service.currentSpeed >= 5.364480018615723) { // 12 miles/hr and above
                service.lastLat = service.newLat;
                service.newLat = service.latitude;
                service.lastLng = service.newLng;
                service.newLng = service.longitude;

                // Save into a TrackPoint in case we need to calculate speed.
                previousPoint = currentPoint;
                currentPoint = new TrackPoint(service.newLat, service.newLng, SystemClock.elapsedRealtime());
                service.updateAltitude(location);

                if (service.lastLat != UnitFormat.NO_VALUE &&
                        service.lastLng != UnitFormat.NO_VALUE &&
                        service.altitude != UnitFormat.NO_VALUE) {
                    service.segmentDistance = GeoDistance.distanceMeters(
                            service.lastLat, service.lastLng, service.newLat,
                            service.newLng);

                    service.tripDistance += service.segmentDistance;

                    if (previousPoint != null) {
                        service.speed = speedBetween(currentPoint, previousPoint);
                    }

                    try {
                        if (service.dateString == null) { service.dateString = MainGrid.getCurrentDateString(); }
                        String currentTimeString = UnitFormat.formatElapsed(service.seconds);
                        service.database = DatabaseHolder.getDatabase(service.getApplicationContext());

                        service.database.execSQL("INSERT INTO " + service.tableName +
                                " Values(?,?,?,?,?,?,?,?,?,?)",
                                new Object[] {service.routeName, location.getLatitude(), location.getLongitude(),
                                    currentTimeString, service.tripDistance, service.dateString, service.altitude,
                                    service.calories, service.speed, service.seconds});
                    } catch (Exception e) { }
                    service.broadcastStatus();
                }
            }

            // Preferences are re-read on fixCount 1, 6, 11 and so on, so unit and voice changes
            // apply during recording without a restart.
            if (service.fixCount % 5 == 1) {
                // For possible changes to units and voice option:
                service.unitPref = service.prefs.getString("unit_pref", "metric");
                service.voiceEnabled = service.prefs.getBoolean("voiced_pref", true);

                if (service.unitPref.equals("metric")) { service.units = "kilometers"; }
                else { service.units = "miles"; }
            }


            // Distance is announced inside a window after each step rather than on an exact match,
            // because sampled distances jump over exact multiples. distanceAnnounced lets each
            // window speak once and is cleared when the distance leaves the window.
            if (service.voiceEnabled) {
                if (service.unitPref.equals("metric")) {
                    // Speak the distance traveled every 250 meters.
                    if ((service.tripDistance % (250) >= 0) && (service.tripDistance % (250) <= 50)) {
                        if (!service.distanceAnnounced) {
                            // speak distance traveled:
                            if (service.hasPhoneStatePermission()) {
                                TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(TELEPHONY_SERVICE);
                                int callState = telephonyManager.getCallState();
                                if (callState != TelephonyManager.CALL_STATE_OFFHOOK) {
                                    String currentDistance = String.valueOf(UnitFormat.roundKilometers(service.tripDistance)) + " " + service.units;
                                    SpeechInitListener speech = new SpeechInitListener(null, service, currentDistance, "voiceDistance");
                                    service.shutdownTtsWhenDone(speech.tts, "voiceDistance", speech);
                                }
                            } else {
                                String currentDistance = String.valueOf(UnitFormat.roundKilometers(service.tripDistance)) + " " + service.units;
                                SpeechInitListener speech = new SpeechInitListener(null, service, currentDistance, "voiceDistance");
                                service.shutdownTtsWhenDone(speech.tts, "voiceDistance", speech);
                            }
                            // Set even when an off-hook call suppressed the speech, so that step
                            // is skipped rather than delayed.
                            service.distanceAnnounced = true;
                        }
                    }
                    if (service.tripDistance % (250) > 50 ) { service.distanceAnnounced = false; }
                } else {
                    // Imperial window: 0 to 80 past each multiple of 402. A tripDistance of 810
                    // gives 6 and is spoken; 890 gives 86 and clears the flag.
                    if ((service.tripDistance % (402) >= 0) && (service.tripDistance % (402) <= 80)) {
                        if (!service.distanceAnnounced) {
                            // speak distance traveled:
                            if (service.hasPhoneStatePermission()) {
                                TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(TELEPHONY_SERVICE);
                                int callState = telephonyManager.getCallState();
                                if (callState != TelephonyManager.CALL_STATE_OFFHOOK) {
                                    String currentDistance = String.valueOf(UnitFormat.metersToMiles(service.tripDistance)) + " " + service.units;
                                    SpeechInitListener speech = new SpeechInitListener(null, service, currentDistance, "voiceDistance");
                                    service.shutdownTtsWhenDone(speech.tts, "voiceDistance", speech);
                                }
                            } else {
                                String currentDistance = String.valueOf(UnitFormat.metersToMiles(service.tripDistance)) + " " + service.units;
                                SpeechInitListener speech = new SpeechInitListener(null, service, currentDistance, "voiceDistance");
                                service.shutdownTtsWhenDone(speech.tts, "voiceDistance", speech);
                            }
                            service.distanceAnnounced = true;
                        }
                    }
                    if (service.tripDistance % (402) > 80) { service.distanceAnnounced = false; }
                }
            }

            // If the service has just started:
            if (!service.recordingStarted) {
                // Location callbacks arrive on the looper of the thread that registered them, the
                // main thread, which is also this Handler's thread; the tick therefore runs after
                // this method has set startTime and the pause total below.
                service.handler.post(service.elapsedTimeTicker);

                // Broadcast the results only if the app is in the foreground
                // This is meant to update the MainGrid UI so that when the
                // user hits 'Start Recording' the satellite icon will show
                // immediately upon receipt of the first gps fix.
                if (((WalkingOdometerProApp) service.getApplication()).isInForeground()) {
                    Intent intent = new Intent("rrsgpsdata");
                    Bundle extras = new Bundle();
                    extras.putBoolean("satellite_icon_only", true);
                    intent.putExtras(extras);
                    service.broadcastManager.sendBroadcast(intent);
                }

                // speak start_walking
                if (service.voiceEnabled) {
                    String message = service.getString(R.string.start_walking);
                    if (service.hasPhoneStatePermission()) {
                        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(TELEPHONY_SERVICE);
                        int callState = telephonyManager.getCallState();
                        if (callState != TelephonyManager.CALL_STATE_OFFHOOK) {
                            SpeechInitListener speech = new SpeechInitListener(null, service, message, "start_walking");
                            service.shutdownTtsWhenDone(speech.tts, "start_walking", speech);
                        }
                    } else {
                        SpeechInitListener speech = new SpeechInitListener(null, service, message, "start_walking");
                        service.shutdownTtsWhenDone(speech.tts, "start_walking", speech);
                    }
                }
                service.recordingStarted = true;
            }


            // Determine if a resume from a pause has occurred, in which the startTime must be corrected:
            if (service.justResumed) {
                // With pauseTime 100000 stored on pause and the first fix after resume at 160000,
                // 60000 ms joins timeSpentInPauses. The pause is counted until this first fix, not
                // until the resume action.
                service.resumeTime = SystemClock.elapsedRealtime();
                service.prefs.edit().putLong("resumeTime", service.resumeTime).commit();

                service.justResumed = false;

                // Collect available times:
                service.pauseTime = service.prefs.getLong("pauseTime", 0);
                // Read from preferences because the notification's pause branch writes pauseTime
                // there rather than into the field.
                service.timeSpentInPauses = service.prefs.getLong("timeSpentInPauses", 0);
                // Add latest pause time to the total spent in pauses;
                service.timeSpentInPauses = service.timeSpentInPauses + (service.resumeTime - service.pauseTime);
                service.prefs.edit().putLong("timeSpentInPauses", service.timeSpentInPauses).commit();
            }


            // Ensure start time is set
           if (!service.startTimeRecorded) {
               // Only the first fix of a new route or after a reset sets the start; later fixes, and
               // a continued route, keep it.
               service.startTime = SystemClock.elapsedRealtime();
               service.prefs.edit().putLong("startTime", service.startTime).commit();
               service.startTimeRecorded = true;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    }

    /**
     * Takes altitude from the NMEA value once one has been parsed, otherwise from the fix. It then
     * adds the change since the previous call to the net change, gain or loss and extremes, and
     * stores them. Every call counts, including those FetchValuesReceiver makes between fixes.
     */
    public void updateAltitude(Location location) {
        // With no fix and no NMEA value there is nothing to read. With NMEA available a null
        // location is acceptable, because the fix is not used.
        if (location == null && nmeaAltitudeAvailable == false) {return;}

        prevAltitude = altitude;
        if (nmeaAltitudeAvailable == false) {
            altitude = location.getAltitude();
        }
        else { altitude = nmeaAltitude; }

        // Calculate change in altitude and apply it to deltaAltitude
        if (prevAltitude != UnitFormat.NO_VALUE && altitude != UnitFormat.NO_VALUE) {
            // Altitudes 120 then 117 give -3, so deltaAltitude and totalAltLoss each drop by 3;
            // loss is kept as a negative sum. The first call after a start, resume or reset only
            // seeds prevAltitude.
            double instantaneousAltChange = altitude - prevAltitude;
            deltaAltitude += instantaneousAltChange;
            maxAltitude = Math.max(altitude, maxAltitude);
            minAltitude = Math.min(altitude, minAltitude);
            if (instantaneousAltChange < 0) {
                totalAltLoss += instantaneousAltChange;
            } else {
                totalAltGain += instantaneousAltChange;
            }

            // Store in preferences
            SharedPreferences.Editor editor = prefs.edit();
            // Stored as int, so fractions are dropped. onStartCommand reads all five back for a
            // continued route.
            editor.putInt("totalAltGain", (int) totalAltGain);
            editor.putInt("totalAltLoss", (int) totalAltLoss);
            editor.putInt("maxAlt", (int) maxAltitude);
            editor.putInt("minAlt", (int) minAltitude);
            editor.putInt("deltaAltitudeSum", (int) deltaAltitude);
            editor.commit();
        }
    }

    /**
     * Handles restart_route_recording_services, which the notification's resume branch sends. It
     * clears position state so that no segment spans the pause, flags the pause for accounting on
     * the next fix, and re-registers GPS, the notification, the no-fix check and the watchdog.
     */
    private static class ResumeReceiver extends BroadcastReceiver {
        private RouteRecordingService service;

        public ResumeReceiver(RouteRecordingService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // speak dont_walk
            if (service.voiceEnabled) {
                String message = service.getString(R.string.dont_walk);
                if (service.hasPhoneStatePermission()) {
                    TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(TELEPHONY_SERVICE);
                    int callState = telephonyManager.getCallState();
                    if (callState != TelephonyManager.CALL_STATE_OFFHOOK) {
                        SpeechInitListener speech = new SpeechInitListener(null, service, message, "dont_walk");
                        service.shutdownTtsWhenDone(speech.tts, "dont_walk", speech);
                    }
                } else {
                    SpeechInitListener speech = new SpeechInitListener(null, service, message, "dont_walk");
                    service.shutdownTtsWhenDone(speech.tts, "dont_walk", speech);
                }
            }

            // FIRST: set flag to indicate resume has occurred
            service.justResumed = true;

            // SECOND: Reset positional values:
            service.latitude = UnitFormat.NO_VALUE;
            // With positions cleared, the first fix after resume only seeds lastLat/lastLng, so
            // the straight line back to the pause point is not added to tripDistance.
            service.longitude = UnitFormat.NO_VALUE;
            service.lastLat = UnitFormat.NO_VALUE;
            service.lastLng = UnitFormat.NO_VALUE;
            service.newLat = UnitFormat.NO_VALUE;
            service.newLng = UnitFormat.NO_VALUE;
            service.prevAltitude = UnitFormat.NO_VALUE;
            service.altitude = UnitFormat.NO_VALUE;
            service.olderAltitude = UnitFormat.NO_VALUE;
            service.previousAltitude = UnitFormat.NO_VALUE;
            service.segmentDistance = 0.0;
            // The next minute mark then counts only distance covered after the resume.
            service.lastMinuteDistance = service.tripDistance;
            service.lastTickTime = 0;
            service.currentTickTime = 0;
            // -1 makes the first fix after resume a sampled one.
            service.fixCount = -1;

            // THIRD: Re-initialize location manager:
            try {
                // A missing location permission throws SecurityException, which is ignored, and no
                // updates are registered.
                service.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, service.locationListener);
                // NMEA listener for returning altitude from GPS:
                if (Build.VERSION.SDK_INT < 24) {
                    try {
                        // Below API 24 the addNmeaListener overload taking a GpsStatus listener is
                        // found through reflection; if that fails, only the NMEA altitude updates
                        // are lost.
                        Method method = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
                        method.invoke(service.locationManager, service.nmeaListener);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) { }
                } else {
                    service.locationManager.addNmeaListener(service.nmeaMessageListener);
                }
            }
            catch (SecurityException e) { }


            // FOURTH: Re-initialize notification
            try {
                // Uses the same id as startForeground, so the paused text is replaced. A
                // SecurityException from notify is ignored.
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(service.getApplicationContext());
                Notification notification = service.buildNotification("- Recording in progress -");
                notificationManagerCompat.notify(5024, notification);
            } catch (SecurityException s) { }


            // FIFTH: Reset GPS timeout check:
            if (service.gpsTimeoutTask != null) {
                // The old check is cancelled before a new one starts, so a single two-minute count
                // runs, timed from this resume.
                service.gpsTimeoutTask.handler.removeCallbacks(service.gpsTimeoutTask, null);
            }
            Handler handler = new Handler();
            service.gpsTimeoutTask = new GpsTimeoutTask(service, handler);
            handler.post(service.gpsTimeoutTask);

            // SIXTH: Reset GPS watchdog (fresh start after resume)
            if (service.gpsWatchdog != null) {
                // reset stops the chain and clears lastFixTime to -999 and the backoff; start then
                // posts one new chain, which waits for the first fix after resume.
                service.gpsWatchdog.reset();
                service.gpsWatchdog.start();
            }
        }
    }

    // This is a repeating task that checks the elapsed time since last gps fix
    // After 2 minutes, it will notify the GUI that the location manager cannot find any satellites.
    private static class GpsTimeoutTask implements Runnable {

        private RouteRecordingService service;
        private Handler handler;
        /**
         * Counts one-second runs since this task was posted.
         */
        private int tickCount = 0;

        public GpsTimeoutTask(RouteRecordingService service, Handler handler) {
            this.service = service;
            this.handler = handler;
        }

        @Override
        public void run() {
            // Runs 121 times: 120 reposts one second apart, then one final check, after which the
            // task never reposts.
            if (tickCount < 120) {
                tickCount++;
                handler.postDelayed(this, 1000);
            }
            else { // 2 minutes have elapsed
                // Both values NO_VALUE means no fix arrived since the start or resume cleared
                // them. The message goes only to a foreground app; in the background nothing is
                // sent, and the task ends either way.
                if (service.latitude == UnitFormat.NO_VALUE
                        && service.longitude == UnitFormat.NO_VALUE) {

                    // Broadcast the results only if the app is in the foreground
                    if (((WalkingOdometerProApp) service.getApplication()).isInForeground()) {
                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(service);
                        Intent intentFoundNothing = new Intent("rrsgpsdata");
                        intentFoundNothing.putExtra("cant_connect_gps", true);
                        broadcastManager.sendBroadcast(intentFoundNothing);

                        if (service.gpsTimeoutTask != null) {
                            service.gpsTimeoutTask.handler.removeCallbacks(service.gpsTimeoutTask, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * GPS recovery watchdog. Holds the service through a WeakReference.
     *
     * - LocationTracker updates lastFixTime on every fix
     * - Watchdog checks every 1 second: if lastFixTime is stale AND
     *   the minimum wait has elapsed, GPS updates are removed and requested again
     * - Backoff: the wait grows with consecutive retries
     */
    public static class GpsWatchdog implements Runnable {
        /**
         * Weak, so the watchdog's queued runs do not keep a destroyed service object alive; once
         * it is collected, run returns without reposting and the chain ends.
         */
        private WeakReference serviceRef;
        private Handler handler;
        private boolean started = false;
        private long lastRetryTime = 0;
        /**
         * Countdown for one retry cycle. At 3, updates are removed; each stale run decrements it.
         * At 0 or below, updates are requested again and it is set to 4, so the decrement leaves 3
         * again.
         */
        public int gpsState = 3;

        // Backoff multiplier, kept between 1 and 3
        private int retryCount = 1;

        public GpsWatchdog(RouteRecordingService service) {
            this.serviceRef = new WeakReference<RouteRecordingService>(service);
            this.handler = new Handler();
        }

        public boolean isStarted() {
            return started;
        }

        /**
         * Returns the watchdog to its state before any fix: it stops the chain and clears the
         * service's fix time, pending flag and gap. It does not restart the chain; callers that
         * want it running call start afterwards, as ResumeReceiver does.
         */
        public void reset() {
            RouteRecordingService service = (RouteRecordingService) serviceRef.get();
            if (service == null) { return; }
            stop();
            lastRetryTime = 0;
            gpsState = 3;
            retryCount = 1;
            service.lastFixTime = -999;
            service.gpsRetryPending = false;
            service.fixGap = Long.MAX_VALUE;
        }

        public void stop() {
            handler.removeCallbacks(this, null);
            started = false;
        }

        /**
         * Each call posts a new one-second chain, so callers check isStarted or call reset first.
         */
        public void start() {
            handler.postDelayed(this, 1000);
            started = true;
        }

        @Override
        public void run() {
            RouteRecordingService service = (RouteRecordingService) serviceRef.get();
            if (service == null) { return; }

            // Don't act until the LocationTracker has registered a first fix
            if (service.lastFixTime == -999) {
                // Keeps polling each second until LocationTracker stamps a first fix.
                handler.postDelayed(this, 1000);
                return;
            }

            // With retryCount 1 and more than 30 s since the last fix, the first stale run sees
            // state 3 and removes updates, leaving 2; the next runs leave 1 and then 0. The run
            // after that requests updates, sets lastRetryTime, raises retryCount to 2 and resets
            // the state to 4, which leaves 3. Later stale runs then wait until more than 180000 ms
            // have passed since that retry.
            long now = SystemClock.elapsedRealtime();
            long timeSinceLastFix = now - service.lastFixTime;
            long timeSinceLastRetry = now - lastRetryTime;

            // Clamp retryCount minimum
            if (retryCount < 1) { retryCount = 1; }

            // Only retry if GPS is stale AND we've waited long enough.
            // Minimum wait scales with retryCount: retryCount * 90 seconds
            if (timeSinceLastFix > 30000 &&
                timeSinceLastRetry > ((long) retryCount) * 90000) {

                LocationManager localLocationManager =
                    (LocationManager) service.getApplicationContext()
                        .getSystemService(Context.LOCATION_SERVICE);

                // Remove updates once, when staleness is first detected
                if (gpsState == 3) {
                    // Only at state 3, so updates are removed once per retry cycle, not every
                    // second.
                    localLocationManager.removeUpdates(service.locationListener);
                }

                // Request updates again after the countdown has run out
                if (gpsState <= 0) {
                    // Any exception, including a missing permission, is ignored, and the cycle
                    // still advances as if updates had been requested.
                    try {
                        localLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 0, 0, service.locationListener);
                    } catch (Exception e) { }

                    lastRetryTime = now;

                    // Increase backoff for consecutive failures (max 3).
                    gpsState = 4;
                    // Each retry adds 90 seconds to the next wait, up to 270; LocationTracker
                    // lowers it again when a fix follows quickly.
                    retryCount++;
                    if (retryCount > 3) { retryCount = 3; }

                    // Lets the next fix measure how long after this retry it arrived.
                    service.gpsRetryPending = true;
                    service.retryTime = lastRetryTime;
                }

                gpsState--;
            }

            handler.postDelayed(this, 1000);
        }
    }

    /**
     * Handles pause_route_recording_service. It stops GPS, NMEA, the watchdog, the ticker and the
     * no-fix check, writes a gap marker row and shows the paused notification. It does not record
     * the pause time; the notification's pause branch stores pauseTime before sending this
     * broadcast.
     */
    private static class PauseReceiver extends BroadcastReceiver {

        private RouteRecordingService service;

        public PauseReceiver(RouteRecordingService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Stop GPS watchdog so it doesn't retry GPS during pause.
            if (service.gpsWatchdog != null) {
                // reset, unlike stop, also clears lastFixTime, so after resume the watchdog waits
                // for a new fix instead of counting the pause as GPS silence.
                service.gpsWatchdog.reset();
            }

            // Remove location manager updates and altitude updates:
            if (service.locationManager != null) {
                if (service.locationListener != null) {
                    service.locationManager.removeUpdates(service.locationListener);
                }
                if (Build.VERSION.SDK_INT < 24) {
                    if (service.nmeaListener != null) {
                        try {
                            Method method = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                            method.invoke(service.locationManager, service.nmeaListener);
                        } catch (Exception e) { }
                    }
                } else { service.locationManager.removeNmeaListener(service.nmeaMessageListener); }
            }
            // With both zeroed, the first broadcast after resume reports the default 2000 instead
            // of the length of the pause.
            service.lastTickTime = 0;
            service.currentTickTime = 0;

            // Stop the Timer:
            if (service.elapsedTimeTicker != null && service.handler != null) {
                service.handler.removeCallbacks(service.elapsedTimeTicker, null);
            }

            // The first fix after a resume sees false and restarts the ticker and the start
            // message.
            service.recordingStarted = false;

            // Mark the pause in the route table with a point without a position:
            try {
                service.database = DatabaseHolder.getDatabase(service.getApplicationContext());
                // Reads only the last row's latitude. A gap marker is written only after a real
                // point, so repeated pauses without new points add one marker and an empty table
                // gets none.
                Cursor cursor = service.database.rawQuery("SELECT Name, Lat, Lng, Time, Distance, RouteDate FROM " + service.tableName, null);
                double lati = UnitFormat.NO_VALUE;
                if (cursor.moveToLast()) {
                    int latIndex = cursor.getColumnIndexOrThrow("Lat");
                    lati = cursor.getDouble(latIndex);
                }
                if (lati != UnitFormat.NO_VALUE) {
                    if (service.dateString == null) { service.dateString = MainGrid.getCurrentDateString(); }
                    String currentTimeString = UnitFormat.formatElapsed(service.seconds);
                    // The marker row has NO_VALUE coordinates and the current totals. When
                    // onStartCommand restores from it, lastLat becomes NO_VALUE, so a continued
                    // route starts a new segment.
                    service.database.execSQL("INSERT INTO " + service.tableName +
                            " Values(?,?,?,?,?,?,?,?,?,?)",
                            new Object[] {service.routeName, UnitFormat.NO_VALUE, UnitFormat.NO_VALUE,
                                currentTimeString, service.tripDistance, service.dateString, service.altitude,
                                service.calories, service.speed, service.seconds});
                }
            } catch (Exception e) { }

            // Re-initialize notification:
            try {
                // Replaces the foreground notification with the paused text; the buttons stay the
                // same.
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(service.getApplicationContext());
                Notification notification = service.buildNotification("- Recording is paused -");
                notificationManagerCompat.notify(5024, notification);
            } catch (SecurityException s) { }

            // Reset GPS timeout check:
            if (service.gpsTimeoutTask != null) {
                service.gpsTimeoutTask.handler.removeCallbacks(service.gpsTimeoutTask, null);
            }
        }
    }

    /**
     * Handles reset_pedometer_activity: zeroes every running total of the current route and
     * empties its table. Recording state and GPS registration are left as they are.
     */
    private static class ResetReceiver extends BroadcastReceiver {

        private RouteRecordingService service;

        public ResetReceiver(RouteRecordingService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            service.calories = 0.0;
            service.lastCalories = 0.0;
            service.minuteDistance = 0.0;
            service.lastMinuteDistance = 0.0;
            service.currentSpeed = 0.0;
            service.prevAltitude = UnitFormat.NO_VALUE;
            service.altitude = UnitFormat.NO_VALUE;
            service.olderAltitude = UnitFormat.NO_VALUE;
            service.previousAltitude = UnitFormat.NO_VALUE;
            service.deltaAltitude = 0.0;
            service.latitude = UnitFormat.NO_VALUE;
            service.longitude = UnitFormat.NO_VALUE;
            service.seconds = 0;
            service.tripDistance = 0.0;
            service.segmentDistance = 0.0;
            service.lastLat = UnitFormat.NO_VALUE;
            service.lastLng = UnitFormat.NO_VALUE;
            service.newLat = UnitFormat.NO_VALUE;
            service.newLng = UnitFormat.NO_VALUE;
            service.fixCount = -1;
            service.distanceAnnounced = false;
            service.lastTickTime = 0;
            service.currentTickTime = 0;
            // The next fix then sets a new startTime, so seconds counts from 0 again.
            service.startTimeRecorded = false;
            service.pauseTime = 0;
            service.resumeTime = 0;
            service.timeSpentInPauses = 0;
            service.maxAltitude = -1000000;
            service.minAltitude = 1000000;
            service.totalAltGain = 0;
            service.totalAltLoss = 0;

            SharedPreferences.Editor editor = service.prefs.edit();
            // Writes the old startTime back; the next fix overwrites it with the new start.
            editor.putLong("startTime", service.startTime);
            editor.putLong("pauseTime", 0);
            editor.putLong("resumeTime", 0);
            editor.putLong("timeSpentInPauses", 0);
            editor.commit();

            // Clear any recorded points of the route:
            service.database = DatabaseHolder.getDatabase(service.getApplicationContext());
            // The table is created first so that the delete below does not fail on a route whose
            // table was never made.
            service.database.execSQL("CREATE TABLE IF NOT EXISTS " + service.tableName +
                " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, " +
                "RouteDate TEXT, Altitude REAL, " +
                "Calories REAL, Speed REAL, Seconds INTEGER);");

            service.database.execSQL("delete from " + service.tableName);

            // Reset status for ElapsedTimeTicker
            service.timeAnnounced = false;
        }
    }





    /**
     * Speaks one text once the TextToSpeech engine it creates has initialized. Every announcement
     * builds its own engine, and shutdownTtsWhenDone releases it after that utterance.
     */
    public static class SpeechInitListener implements TextToSpeech.OnInitListener {
        String text;
        String utteranceId;
        private RouteRecordingService service;
        public TextToSpeech tts;

        public SpeechInitListener(TextToSpeech objectTts, RouteRecordingService service, String text, String utteranceId) {
            this.text = text;
            this.utteranceId = utteranceId;
            this.service = service;
            // Initialization runs asynchronously; onInit is called later, and the text is spoken
            // only if initialization succeeded.
            this.tts = new TextToSpeech(service, this);
        }

        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS && tts != null) {
                tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
            }
        }
    }

    /**
     * Attaches a progress listener that shuts the engine down when the utterance with this id
     * finishes.
     */
    public void shutdownTtsWhenDone(TextToSpeech tts, final String utteranceId, TextToSpeech.OnInitListener listener) {
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {

            }

            @Override
            public void onDone(String id) {
                // The ids match because each engine speaks once, with the same id that is passed
                // here.
                if (id.equals(utteranceId)) {
                    tts.shutdown();
                }
            }

            @Override
            public void onError(String id) {

            }
        });
    }

    /**
     * Registers the channel whose id buildNotification uses. Creating a channel that already
     * exists keeps the existing one, so the call in every onCreate does not duplicate it.
     */
    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_ID = "470937";
            String name = getString(R.string.app_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = ChannelFactory.createChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }



    /**
     * Starts or continues the route named in the intent: resets the totals, creates the tables,
     * restores from the table's last row if there is one, registers the GPS and NMEA listeners and
     * starts the no-fix check. With a null intent only the speech and watchdog steps run.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Speaks on every start command, including an intent redelivered after a restart.
        if (voiceEnabled) {
            String message = getString(R.string.dont_walk);
            if (hasPhoneStatePermission()) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                int callState = telephonyManager.getCallState();
                if (callState != TelephonyManager.CALL_STATE_OFFHOOK) {
                    SpeechInitListener speech = new SpeechInitListener(null, this, message, "dont_walk");
                    shutdownTtsWhenDone(speech.tts, "dont_walk", speech);
                }
            } else {
                SpeechInitListener speech = new SpeechInitListener(null, this, message, "dont_walk");
                shutdownTtsWhenDone(speech.tts, "dont_walk", speech);
            }
        }

        // Start GPS watchdog if not already running
        if (gpsWatchdog == null) {
            gpsWatchdog = new GpsWatchdog(RouteRecordingService.this);
        }
        if (gpsWatchdog.isStarted() == false) {
            gpsWatchdog.start();
        }

        if (intent != null) {
            // Reset trip values:
            calories = 0.0;
            minuteDistance = 0.0;
            lastMinuteDistance = 0.0;
            currentSpeed = 0.0;
            prevAltitude = UnitFormat.NO_VALUE;
            altitude = UnitFormat.NO_VALUE;
            olderAltitude = UnitFormat.NO_VALUE;
            previousAltitude = UnitFormat.NO_VALUE;
            maxAltitude = -1000000;
            deltaAltitude = 0.0;
            totalAltLoss = 0;
            totalAltGain = 0;
            latitude = UnitFormat.NO_VALUE;
            longitude = UnitFormat.NO_VALUE;
            fixCount = -1;
            seconds = 0;
            tripDistance = 0.0;
            segmentDistance = 0.0;
            lastLat = UnitFormat.NO_VALUE;
            lastLng = UnitFormat.NO_VALUE;
            newLat = UnitFormat.NO_VALUE;
            newLng = UnitFormat.NO_VALUE;
            distanceAnnounced = false;
            lastTickTime = 0;
            currentTickTime = 0;

            // Initialize all required variables:
            database = DatabaseHolder.getDatabase(getApplicationContext());

            // Without extras, tableName and routeName keep their previous values and no table is
            // created.
            Bundle extras = intent.getExtras();
            if(extras != null) {
                tableName = extras.getString("tableName");
                routeName = extras.getString("routeName");

                // AllTables holds one summary row per route; FinalizeReceiver and the stop action
                // update it by Name.
                database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, " +
                        "TableName TEXT, " +
                        "Date INTEGER, " +
                        "Calories INTEGER, " +
                        "Distance INTEGER, " +
                        "Time INTEGER);");

                // The columns match the ten values that every insert in LocationTracker and
                // PauseReceiver supplies.
                database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName +
                        " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, " +
                        "RouteDate TEXT, Altitude REAL, " +
                        "Calories REAL, Speed REAL, Seconds INTEGER);");

                // Restore values from the last stored point of the route:
                Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng, Time, Distance, RouteDate, Altitude, Calories, "
                        + "Speed, Seconds FROM " + tableName, null);
                // A non-empty table means a continued route: the last row's values replace the
                // zeros set above, so distance, time and calories carry on.
                if (cursor.moveToLast()) {
                    // Get trip distance from the last point to see if we're starting in middle of route
                    int columnIndex = cursor.getColumnIndexOrThrow("Distance");
                    tripDistance = cursor.getDouble(columnIndex);
                    lastMinuteDistance = tripDistance;

                    // Get last latitude value from table to get lastLat
                    columnIndex = cursor.getColumnIndexOrThrow("Lat");
                    // If the last row is a pause marker, lastLat and lastLng are NO_VALUE and the
                    // first new point starts a fresh segment; otherwise the next segment runs from
                    // the stored point.
                    lastLat = cursor.getDouble(columnIndex);

                    // Get last longitude value from table to get lastLng
                    columnIndex = cursor.getColumnIndexOrThrow("Lng");
                    lastLng = cursor.getDouble(columnIndex);

                    // Apply last location values to newLng and newLat to avoid distance spikes
                    newLat = lastLat;
                    newLng = lastLng;

                    // Get current value of seconds from the last point
                    columnIndex = cursor.getColumnIndexOrThrow("Seconds");
                    int lastSeconds = cursor.getInt(columnIndex);
                    // seconds was set to 0 above, so any stored value of 0 or more is taken.
                    if (seconds <= lastSeconds) { seconds = lastSeconds; }

                    // Calories burned over course of route
                    columnIndex = cursor.getColumnIndexOrThrow("Calories");
                    calories = cursor.getDouble(columnIndex);
                    // Already in longTermCaloriesTot, which the earlier instance stored.
                    lastCalories = calories;

                    // restore altitude data for trip:
                    deltaAltitude = prefs.getInt("deltaAltitudeSum", 0);
                    totalAltLoss = prefs.getInt("totalAltLoss", 0);
                    totalAltGain = prefs.getInt("totalAltGain", 0);
                    maxAltitude = prefs.getInt("maxAlt", -1000000);
                    minAltitude = prefs.getInt("minAlt", 1000000);

                    // restore start and pause time values; the first fix keeps this startTime:
                    startTime = prefs.getLong("startTime", SystemClock.elapsedRealtime());
                    startTimeRecorded = true;
                    pauseTime = prefs.getLong("pauseTime", 0);
                    resumeTime = prefs.getLong("resumeTime", 0);
                    // The first fix after each resume has already added that pause to this total.
                    timeSpentInPauses = prefs.getLong("timeSpentInPauses", 0);
                }
                cursor.close();
            }


            // NMEA listener for returning altitude from GPS:
            if (Build.VERSION.SDK_INT < 24) {
                // Created once and reused across start commands and resumes; ResumeReceiver
                // re-adds the same object.
                if (nmeaListener == null) { nmeaListener = new GpsNmeaListener(RouteRecordingService.this); };
            } else {
                if (nmeaMessageListener == null) { nmeaMessageListener = new NmeaMessageListener(RouteRecordingService.this);}
            }
            // Initialize location manager for first time:

            try {
                // A minimum time and distance of zero request every fix, and the sampling in
                // LocationTracker thins them. Without location permission the SecurityException is
                // ignored and nothing is recorded.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                // NMEA listener for returning altitude from GPS:
                if (Build.VERSION.SDK_INT < 24) {
                    try {
                        Method method = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
                        method.invoke(locationManager, nmeaListener);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) { }
                } else {
                    locationManager.addNmeaListener(nmeaMessageListener);
                }
            }
            catch (SecurityException e) { }


            // Initialize gpsTimeoutTask:
            Handler handler = new Handler();
            // A previous check is cancelled, so a second start command still leaves only one
            // running.
            if (gpsTimeoutTask != null) {
                gpsTimeoutTask.handler.removeCallbacks(gpsTimeoutTask, null);
            }
            gpsTimeoutTask = new GpsTimeoutTask(RouteRecordingService.this, handler);
            handler.post(gpsTimeoutTask);
        }
        // If the process is killed, the system restarts the service with this same intent, so its
        // extras lead back through the restore path and the route continues.
        return START_REDELIVER_INTENT;
    }



    /**
     * Handles ds_pedometer_fetch_service_values_immediately: refreshes altitude from the last fix
     * and sends the totals at once, without waiting for the next stored point.
     */
    private static class FetchValuesReceiver extends BroadcastReceiver {

        private RouteRecordingService service;

        public FetchValuesReceiver(RouteRecordingService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // lastLocation is null before the first fix, and then only the broadcast runs.
            if (service.lastLocation != null) {
                service.updateAltitude(service.lastLocation);
            }

            // Broadcast the results only if the app is in the foreground
            if (((WalkingOdometerProApp) service.getApplication()).isInForeground()) {
                // Broadcast the status immediately:
                Intent mIntent = new Intent("ds_pedometer_immediate_data");
                Bundle extras = new Bundle();
                extras.putDouble("tripDistance", service.tripDistance);
                extras.putDouble("calories", service.calories);
                extras.putDouble("deltaAlt", service.deltaAltitude);
                extras.putDouble("maxAlt", service.maxAltitude);
                extras.putDouble("minAlt", service.minAltitude);
                extras.putDouble("totalAltGain", service.totalAltGain);
                extras.putDouble("totalAltLoss", service.totalAltLoss);
                extras.putLong("seconds", service.seconds);
                extras.putFloat("longTermCalories", service.longTermCalories);
                mIntent.putExtras(extras);
                service.broadcastManager.sendBroadcast(mIntent);
            }
        }
    }



    /**
     * Below API 24, takes altitude from GGA sentences into nmeaAltitude, which updateAltitude
     * prefers once it is available.
     */
    public static class GpsNmeaListener implements GpsStatus.NmeaListener {
        public RouteRecordingService service;

        public GpsNmeaListener(RouteRecordingService service) {
            this.service = service;
        }

        @Override
        public void onNmeaReceived(long timestamp, String nmea) {

            // Only GGA sentences, from GPS or combined constellations, are parsed; all other
            // sentences are ignored.
            if (nmea.contains("$GPGGA") || nmea.contains("$GNGGA")) {
                String[] tokens = nmea.split(",");
                if (tokens != null) {
                    if (tokens.length > 9) {
                        // In a GGA sentence split on commas, index 9 is the altitude field. An
                        // empty field, as sent when there is no fix, throws NumberFormatException,
                        // and the previous value is kept.
                        String alt = tokens[9];
                        try {
                            service.nmeaAltitude = Double.parseDouble(alt);
                            service.nmeaAltitudeAvailable = true;
                        } catch (NumberFormatException e) { }
                    }
                }
            }
        }
    }




    /**
     * API 24 and later counterpart of GpsNmeaListener, with the same parsing.
     */
    public static class NmeaMessageListener implements OnNmeaMessageListener {
        public RouteRecordingService service;

        public NmeaMessageListener(RouteRecordingService service) {
            this.service = service;
        }

        @Override
        public void onNmeaMessage(String nmea, long timestamp) {
            if (nmea.contains("$GPGGA") || nmea.contains("$GNGGA")) {
                String[] tokens = nmea.split(",");
                if (tokens != null) {
                    if (tokens.length > 9) {
                        String alt = tokens[9];
                        try {
                            service.nmeaAltitude = Double.parseDouble(alt);
                            service.nmeaAltitudeAvailable = true;
                        } catch (NumberFormatException e) { }
                    }
                }
            }
        }
    }


    /**
     * Handles finalize_data: marks that no route is being recorded, writes the route's totals into
     * its AllTables row, saves the all-time calories and stops the service, whose onDestroy then
     * removes the listeners.
     */
    public static class FinalizeReceiver extends BroadcastReceiver {
        RouteRecordingService service;

        public FinalizeReceiver(RouteRecordingService service){
            this.service = service;
        }
        @Override
        public void onReceive(Context context, Intent intent) {

            // Mark that no route is being recorded:
            service.database = DatabaseHolder.getDatabase(service.getApplicationContext());
            service.database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);");
            Cursor cursor = service.database.rawQuery("SELECT Recording FROM ActiveTable", null);
            // ActiveTable keeps one status row, inserted when the table is empty and rewritten
            // otherwise; an empty where clause makes update change every row.
            if (cursor.getCount() == 0) {
                try {
                    service.database.execSQL("INSERT INTO ActiveTable Values('no_route_21864',"
                            + 0 + ")");
                } catch (Exception e ) { }
            }
            else {
                ContentValues values = new ContentValues();
                values.put("TableName", "no_route_21864");
                values.put("Recording", 0);
                try {
                    service.database.update("ActiveTable", values, "", null);
                } catch (Exception e) { }
            }
            cursor.close();

            // Save route totals:
            service.database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, " +
                            "TableName TEXT, " +
                            "Date INTEGER, " +
                            "Calories INTEGER, " +
                            "Distance INTEGER, " +
                            "Time INTEGER);");
            // Date is wall-clock milliseconds; the totals are the service's current values.
            ContentValues values = new ContentValues();
            values.put("Date", new Date().getTime());
            values.put("Calories", service.calories);
            values.put("Distance", service.tripDistance);
            values.put("Time", service.seconds);


            try {
                // Updates only an existing row with this route name; if there is none, nothing is
                // written.
                service.database.update("AllTables", values, "Name =?", new String[] {service.routeName});
            } catch (Exception e) { }

            // Save long-term calories:
            if (service.prefs == null) { service.prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext()); }
            SharedPreferences.Editor editor = service.prefs.edit();
            editor.putFloat("longTermCaloriesTot", service.longTermCalories);
            editor.commit();

            // Remove timeout alerts:
            if (service.gpsTimeoutTask != null) {
                service.gpsTimeoutTask.handler.removeCallbacks(service.gpsTimeoutTask, null);
            }

            // Stop GPS watchdog
            if (service.gpsWatchdog != null) {
                // Stops the watchdog chain; stopSelf then leads to onDestroy, which removes the
                // location and NMEA listeners.
                service.gpsWatchdog.stop();
            }

            // Destroy the service object:
            service.stopSelf();
        }
    }



    // This class receives notification actions from the notification manager:
    public static class NotificationActionReceiver extends BroadcastReceiver {
        RouteRecordingService service;

        public NotificationActionReceiver(RouteRecordingService service){
            this.service = service;
        }

        /**
         * Dispatches on the action. Pause and resume check the paused_recording preference so that
         * repeated taps do nothing, and they hand the work to PauseReceiver and ResumeReceiver as
         * local broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("resume_recording")) {

                // Only a paused recording is resumed; otherwise there is no pause to add.
                if (!service.prefs.getBoolean("paused_recording", false)) {
                    return;
                }
                // Ask the service to restart location updates:
                Intent intentResume = new Intent("restart_route_recording_services");
                // ResumeReceiver does the restart itself; this branch only updates the flag, the
                // screen and the notification.
                service.broadcastManager.sendBroadcast(intentResume);
                service.prefs.edit().putBoolean("paused_recording", false).commit(); // tell MainGrid
                // In case the app is in the foreground
                Intent intentResumed = new Intent("notification_business");
                intentResumed.putExtra("data", "recording_resumed");
                service.broadcastManager.sendBroadcast(intentResumed);

                // Re-initialize notification for subsequent pauses:
                try {
                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(service.getApplicationContext());
                    Notification notification = service.buildNotification("- Recording in progress -");
                    notificationManagerCompat.notify(5024, notification);
                } catch (SecurityException s) { }
                return;
            }
            else if (intent.getAction().equals("pause_recording")) {

                // We only want to run this if not already paused
                if (service.prefs.getBoolean("paused_recording", false)) {
                    return;
                }

                // Set a flag that tells if we are paused.
                // If the application was reloaded, it can read this flag on resume and then disable menu items if paused.
                Intent intentPause = new Intent("pause_route_recording_service");
                // pauseTime is committed before the pause broadcast, so the first fix after resume
                // finds it.
                SharedPreferences.Editor editor = service.prefs.edit();
                editor.putBoolean("paused_recording", true);
                editor.putLong("pauseTime", SystemClock.elapsedRealtime());
                editor.commit();
                service.broadcastManager.sendBroadcast(intentPause);
                // In case the app is in the foreground
                Intent intentPaused = new Intent("notification_business");
                intentPaused.putExtra("data", "recording_paused");
                service.broadcastManager.sendBroadcast(intentPaused);

                // Re-initialize notification:
                try {
                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(service.getApplicationContext());
                    Notification notification = service.buildNotification("- Recording is paused -");
                    notificationManagerCompat.notify(5024, notification);
                } catch (SecurityException s) { }
                return;
            }
            else if (intent.getAction().equals("open_walking_odometer")) {

                // Start calling activity:
                Intent intentMain = new Intent(service, MainGrid.class);
                intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(intentMain);
                return;
            }
            else if (intent.getAction().equals("stop_recording")) {

                // Stop GPS watchdog
                if (service.gpsWatchdog != null) {
                    // Does what FinalizeReceiver does, and also clears the pause preferences,
                    // tells the screen and removes the GPS and NMEA listeners before stopSelf.
                    service.gpsWatchdog.stop();
                }

                // Mark that no route is being recorded:
                service.database = DatabaseHolder.getDatabase(service.getApplicationContext());
                service.database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);");
                Cursor cursor = service.database.rawQuery("SELECT Recording FROM ActiveTable", null);
                if (cursor.getCount() == 0) {
                    try {
                        service.database.execSQL("INSERT INTO ActiveTable Values('no_route_21864',"
                                + 0 + ")");
                    } catch (Exception e) { }
                } else {
                    ContentValues values = new ContentValues();
                    values.put("TableName", "no_route_21864");
                    values.put("Recording", 0);
                    try {
                        service.database.update("ActiveTable", values, "", null);
                    } catch (Exception e) { }
                }
                cursor.close();

                // Save calories value and clear pause state
                SharedPreferences.Editor editor = service.prefs.edit();
                editor.putFloat("longTermCaloriesTot", service.longTermCalories);
                editor.putBoolean("paused_recording", false);
                editor.putLong("pauseTime", 0);
                editor.putLong("resumeTime", 0);
                editor.putLong("timeSpentInPauses", 0);
                editor.commit();

                // Save route totals into AllTables:
                service.database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, " +
                        "TableName TEXT, " +
                        "Date INTEGER, " +
                        "Calories INTEGER, " +
                        "Distance INTEGER, " +
                        "Time INTEGER);");
                ContentValues values = new ContentValues();
                values.put("Date", new Date().getTime());
                values.put("Calories", service.calories);
                values.put("Distance", service.tripDistance);
                values.put("Time", service.seconds);
                try {
                    service.database.update("AllTables", values, "Name =?", new String[] {service.routeName});
                } catch (Exception e) { }

                // Let parent activity know you are done.
                Intent intentStopped = new Intent("notification_business");
                intentStopped.putExtra("data", "recording_stopped");
                service.broadcastManager.sendBroadcast(intentStopped);

                if (service.locationManager != null) {
                    if (service.locationListener != null) {
                        service.locationManager.removeUpdates(service.locationListener);
                    }
                    if (Build.VERSION.SDK_INT < 24) {
                        if (service.nmeaListener != null) {
                            try {
                                Method method = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                                method.invoke(service.locationManager, service.nmeaListener);
                            } catch (Exception e) { }
                        }
                    } else { service.locationManager.removeNmeaListener(service.nmeaMessageListener); }
                }

                // Remove timeout alerts:
                if (service.gpsTimeoutTask != null) {
                    service.gpsTimeoutTask.handler.removeCallbacks(service.gpsTimeoutTask, null);
                }

                // Stop self
                service.stopSelf();
            }

            // Checked separately from the chain above and matched only by this action; it zeroes
            // the all-time total in memory and on disk.
            if (intent.getAction().equals("com.torlenex_reset_long_term_calories_total")) {
                service.longTermCalories = 0.0f;
                if (service.prefs == null) {
                    service.prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
                }
                SharedPreferences.Editor editor = service.prefs.edit();
                editor.putFloat("longTermCaloriesTot", service.longTermCalories);
                editor.commit();
            }
        }
    }
}
