package com.torlenex.android.pedometer;
import app.export.FileImportDialog;
import app.export.UnitFormat;
import app.setup.MenuFragment;
import broadcast.BroadcastSender;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import com.google.android.material.navigation.NavigationView;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

/**
 * Activity showing the main grid of trip readings.
 */

public class MainGrid extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener,MenuFragment.MenuListener {

	private Handler handler;

	private DateFormat timeFormat;

	private Date currentDate;

	private TimeTextHandler timeHandler;

	private ImportResultReceiver importReceiver;

	private TextView statusText;  // max altitude
	private TextView minAltText;  // min altitude
	private TextView[] textViews;
	public TextView distanceText2; // speed
	private TextView distanceText; // elapsed time
	private TextView distanceText3;
	private TextView percentText;
	private TextView goalText;
	private TextView[] dashboardTexts;
	private TextView[] labelTexts;
	private TextView adFreeLabel;

	private TextView caloriesText2;

	private ImageView logoImage;

	private SharedPreferences prefs;

	public Dialog gpsDialog;

	private double speed;

	private double distanceMeters;

	private boolean donated = false;

	private boolean locationDialogShown = false;

	private AnimationStartRunnable animationRunnable;

	private String unitSystem = "metric";

	private int elapsedTicks = 0;

	private int idleTicks = 0;

	private double lastFix;

	private int blinkCount = 0;

	private boolean isRecording = false;

	private int scrollDuration = 0;

	private double calories = 0;

	private String goalType = "distance";
	private double goalValue = Integer.MAX_VALUE;

	private int fatCaloriesPerKg = 7716;

	private double feetPerMeter = 3.28084;

	private float longTermCalories = 0f;

	public boolean paused = false;

	private float baseTextSize = 0;

	private long elapsedSeconds = 0;

	private double progressPercent = 0;

	private String fixState = "none";

	private int heading;

	private float layoutHeight;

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
			}

			// Only the satellite icon is to be updated
			if (intent.getBooleanExtra("satellite_icon_only", false)) {
				activity.logoImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.strong_satellite_lines));
				activity.paused = true;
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
				activity.adFreeLabel.setText(activity.getCompassDirectionText(activity.heading));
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
			if (!activity.paused) {
				activity.logoImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.strong_satellite_lines));
				activity.paused = true;
			}

			// Init baseTextSize if needed
			if (activity.baseTextSize == 0) {
				activity.baseTextSize = activity.prefs.getFloat("gridTextSize", 25);
			}

			// Scale text elements
			activity.scaleDistanceText(displaySpeed);

			// Display formatting
			if (activity.unitSystem.equals("us")) {
				// 4.4257 m/s is about 9.9 mph, and 2.75 m/s below is 9.9 km/h. Under that speed
				// one decimal is shown; above it, a whole number is shown.
				if (activity.speed <= 4.4257f) {
					activity.distanceText2.setText(String.valueOf((double) Math.round(displaySpeed * 10) / 10));
				} else {
					activity.distanceText2.setText(String.valueOf((int) Math.round(displaySpeed)));
				}
			} else {
				if (activity.speed <= 2.75) {
					activity.distanceText2.setText(String.valueOf((double) Math.round(displaySpeed * 10) / 10));
				} else {
					activity.distanceText2.setText(String.valueOf((int) Math.round(displaySpeed)));
				}
			}
			activity.statusText.setText(String.valueOf((int) maxAlt));
			activity.minAltText.setText(String.valueOf((int) minAlt));
			activity.scaleStepCountText(roundedCalories);
			activity.caloriesText2.setText(String.valueOf(Math.round(roundedCalories)));

			activity.updateOdometerDisplay(false);

			// Goal handling
			if (!activity.fixState.equals("none") && activity.goalValue > 0) {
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
				// same as when there is no fix or no positive goal.
				if (activity.progressPercent >= 10000000) {
					activity.scaleCaloriesText(-888);
					activity.percentText.setText("---");
					activity.goalText.setText("");
				} else {
					activity.scaleCaloriesText(activity.progressPercent);
					activity.percentText.setText(activity.progressPercent + "%");
				}
			} else {
				activity.scaleCaloriesText(-888);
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

			double maxAlt = data.getDouble("maxAlt", 0);
			if (maxAlt == -1e6) maxAlt = 0;

			double minAlt = data.getDouble("minAlt", 0);
			if (minAlt == 1e6) minAlt = 0;

			double totalAltGain = data.getDouble("totalAltGain", 0);
			double totalAltLoss = data.getDouble("totalAltLoss", 0);

			// Elapsed time
			String formattedTime = UnitFormat.formatElapsed((seconds));
			activity.distanceText.setText(formattedTime);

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
			activity.scaleStepCountText(roundedCalories); // no fractional part for kcal/kJ
			activity.caloriesText2.setText(String.valueOf(roundedCalories));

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

			if (!activity.fixState.equals("none") && activity.goalValue > 0) {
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
					activity.scaleCaloriesText(-888);
					activity.percentText.setText("---");
				} else {
					activity.scaleCaloriesText(activity.progressPercent);
					activity.percentText.setText(activity.progressPercent + "%");
				}
			} else {
				activity.scaleCaloriesText(-888);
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

					View noticeView = activity.findViewById(R.id.blinkingWarning);
					activity.hidePauseNotice(noticeView);
				}

			} else if (data.equals("recording_stopped")) {
				activity.isRecording = false;
				activity.stopBlinking();

				View noticeView = activity.findViewById(R.id.blinkingWarning);
				activity.hidePauseNotice(noticeView);

				activity.logoImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.satellite_icon_blue));
				activity.paused = false;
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

			// Both tick counters are reset on every poll, not only on the first one.
			activity.elapsedTicks = 0;
			activity.idleTicks = 0;

			activity.updateOdometerDisplay(true);

			// This reposts itself every 50 ms until lastFix becomes non-zero, then removes any
			// pending copy.
			if (activity.lastFix == 0) {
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

	public static class AnimationStartRunnable implements Runnable {

		private WeakReference<MainGrid> activityRef;
		public WeakReference<ImageView> viewRef;

		public AnimationStartRunnable(MainGrid activity, ImageView view) {
			this.activityRef = new WeakReference<>(activity);
			this.viewRef = new WeakReference<>(view);
		}

		@Override
		public void run() {
			MainGrid activity = activityRef.get();
			if (activity == null || activity.isDestroyed()) return;

			ImageView img = viewRef.get();
			if (img == null) return;

			// The icon's background must be an AnimationDrawable, or this cast throws.
			AnimationDrawable anim = (AnimationDrawable) img.getBackground();
			anim.start();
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

	private static class BlinkTask implements Runnable {

		private WeakReference<MainGrid> activityRef;
		private WeakReference<ImageView> viewRef;

		private BlinkTask(MainGrid activity, ImageView view) {
			this.activityRef = new WeakReference<>(activity);
			this.viewRef = new WeakReference<>(view);
		}

		@Override
		public void run() {
			MainGrid activity = activityRef.get();
			if (activity == null || activity.isDestroyed()) return;

			ImageView image = viewRef.get();
			if (image == null) return;

			// The even/odd count alternates between the two dot images, so the full blink cycle
			// takes two seconds.
			int mod = activity.blinkCount % 2;
			switch (mod) {
				case 0 :
					image.setImageResource(R.drawable.red_dot2);
					break;

				case 1 :
					image.setImageResource(R.drawable.red_dot);
					break;
			}

			activity.blinkCount++;
			// This keeps rescheduling itself on activity.handler every second until it is removed
			// from that handler.
			activity.handler.postDelayed(this, 1000);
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

	private static class ClickableEnabler implements Runnable {

		/**
		 * Only the view is held, and weakly; no activity is needed to re-enable clicks.
		 */
		private WeakReference<View> viewRef;

		private ClickableEnabler(View view) {
			this.viewRef = new WeakReference<>(view);
		}

		public void run() {
			View view = viewRef.get();
			if (view == null) return;

			view.setClickable(true);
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

			BroadcastSender.getInstance(activity).sendBroadcast(new Intent("finalize_data"));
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
				BroadcastSender.getInstance(activity).registerReceiver(activity.importReceiver, importFilter);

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
