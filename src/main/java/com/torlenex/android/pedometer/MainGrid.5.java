package com.torlenex.android.pedometer;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.navigation.NavigationView;
import dialog.InvalidInputDialog;
import dialog.MissingWeightDialog;
import dialog.NoSelectionAlert;
import java.lang.ref.WeakReference;
import app.setup.MenuFragment;
import app.export.UnitFormat;

public class MainGrid extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener, MenuFragment.MenuListener {

	private SharedPreferences prefs;
	private Context context;
	private int pendingCount;

	private double distanceMeters = 0;

	private TextView[] distanceText1;

	private TextView distanceText3;

	private String unitSystem = "metric"; // default

	private double calories = 0.0;

	private TextView goalText;

	private String goalType = "distance";// default

	private double goalValue = Integer.MAX_VALUE;

	private TextView percentText;

	private int fatCaloriesPerKg = 7716; // approximate calories in one kg of stored fat

	private float longTermCalories = 0; // used for the weight loss goal

	private long elapsedSeconds = 0;

	private double progressPercent = 0;

	private BlinkTask blinkTask;
	private Handler handler;

	private String fixState = "none";

	// Swaps the center image every second while the activity is alive.
	private static class BlinkTask implements Runnable {
		/**
		 * Weak references let the activity and view be garbage collected while a run is still
		 * queued on the handler.
		 */
		private WeakReference<MainGrid> gridRef;
		private WeakReference<ImageView> viewRef;

		private BlinkTask(MainGrid grid, ImageView view) {
			gridRef = new WeakReference<>(grid);
			viewRef = new WeakReference<>(view);
		}

		@Override
		public void run() {
			MainGrid grid = gridRef.get();
			// Stops the loop once the activity is gone, so the view of a destroyed activity is
			// never touched.
			if (grid == null || grid.isDestroyed()) return;

			ImageView imageView = viewRef.get();
			if (imageView == null) return;

			// Even counts show new3d_cube2 and odd counts show new3d_cube1, so the image
			// alternates each time this runs.
			switch (grid.blinkCount % 2) {
				case 0:
					imageView.setImageResource(R.drawable.new3d_cube2);
					break;
				case 1:
					imageView.setImageResource(R.drawable.new3d_cube1);
					break;
			}

			grid.blinkCount++;
			// The task posts itself again every 1000 ms. It stops only when the activity is
			// destroyed, the view is collected, or startBlinkAnimation removes it.
			grid.handler.postDelayed(this, 1000);
		}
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

							fixState = "time";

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
				// The dialog is 90% of pendingCount wide, in pixels. The same sizing is used by
				// every goal dialog.
				params4.width = (int) (pendingCount * .9);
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
								fixState = "Calories";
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
					params3.width = (int) (pendingCount * .9);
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
								fixState = "distance";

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
				params2.width = (int) (pendingCount * .9);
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

									fixState = "fat";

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
					params.width = (int) (pendingCount * .9);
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
						fixState = "none";
						scaleCaloriesText(-888);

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
		if (handler != null && blinkTask != null) {
			handler.removeCallbacks(blinkTask, null);
		}

		button = (ImageView) this.findViewById(R.id.centerbutton);

		blinkTask = new BlinkTask(this, button);
		// The handler must already be set, because the post happens whether or not the check above
		// ran.
		handler.postDelayed(blinkTask, 1000);

	}

	public void updateDistanceUnitLabels() {

		// Caches the unit system here. updateGoalProgress reads this cached value when it formats
		// the goal text.
		unitSystem = prefs.getString("unit_pref", "metric");

		TextView distanceTxt = (TextView) findViewById(R.id.distance);
		TextView units1Txt = (TextView) findViewById(R.id.units1);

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
		TextView calories = (TextView) findViewById(R.id.calories);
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

			scaleCaloriesText(progressPercent);

			percentText.setText("" + progressPercent + "%");
		} catch (NumberFormatException e) {
		}
	}

	public void hidePauseNotice(View view) {

		final View navPanel = findViewById(R.id.step_frequency_panel);

		// Slides the panel right by the parent's full width.
		Animation ta1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f
				, Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f
				, Animation.RELATIVE_TO_SELF, 0.0f);
		ta1.setDuration(200);
		// Fill-after keeps the panel in its off-screen position once the animation ends.
		ta1.setFillAfter(true);
		ta1.setAnimationListener(new Animation.AnimationListener() {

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
		navPanel.startAnimation(ta1);
		// The tag is set at once, before the 200 ms animation finishes.
		navPanel.setTag("closed");
	}

	@Override
	public void onDistanceGoalSelected() {

		// The panel is closed before the goal dialog opens. Index 2 selects the distance goal.
		closePanel();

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
	public void onTimeGoalSelected() {

		// Index 0 selects the time goal.
		closePanel();

		showGoalDialog(0);

	}

}
