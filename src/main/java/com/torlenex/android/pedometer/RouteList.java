/*
 * Shows the user's saved walking routes as a sortable list and starts exports of them to files.
 * Route summaries come from the AllTables index table and from each route's own point table,
 * through loadRoutes or displayList. They land in the shared routes array, are reordered by the
 * sortBy methods and are shown through RouteAdapter, whose rows read that array directly. The
 * chosen sort is stored as listSortType and restored in onResume by presetting the header tags
 * before a sort method runs. An export creates a file or media URI, registers an
 * ExportResultReceiver and then starts FileExportService, whose broadcasts close the progress
 * dialog; banner and rewarded ads depend on donated, rewarded export access on a timed award, and
 * rating prompts on the app_rated preference.
 */
package com.torlenex.android.pedometer;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.export.DatabaseHolder;
import app.export.MediaFileUtils;
import app.export.UnitFormat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class RouteList extends AppCompatActivity {

	/**
	 * Route summaries in display order. The array starts empty, so the first sort call loads it.
	 * loadRoutes and the name branch of displayList replace it with a fresh array, while the date
	 * and distance sorts reorder it in place.
	 */
	private RouteEntry[] routes = new RouteEntry[0];
	private boolean listReady = false;
	/**
	 * Row count of the last AllTables query, used as the size of routes and as the loop bound when
	 * filling it.
	 */
	private int routeCount = 0;
	/**
	 * "metric" selects metres and kilometres in getAltitudeRange, formatPace and
	 * formatAverageSpeed; any other stored value switches them to feet and miles. It is loaded
	 * from the unit_pref preference in onCreate.
	 */
	private String unitPref = "metric";
	private Context context;
	/**
	 * Public so that ExportResultReceiver can dismiss it. Each export start replaces it, and the
	 * receiver sets it back to null after closing it.
	 */
	public ProgressDialog progressDialog;
	SQLiteDatabase database;
	/**
	 * Short date format in the default locale and time zone, set in onCreate and used by
	 * describeRoute.
	 */
	private DateFormat dateFormat;
	/**
	 * Receiver of the most recent export; onDestroy unregisters whichever receiver is stored here.
	 */
	private ExportResultReceiver exportReceiver;
	/**
	 * When true, ad loading, the promo row, the pay menu item and the rewarded-ad gate on export
	 * and import are all skipped.
	 */
	boolean donated = false;
	/**
	 * Posted to handler in onStart and removed in onStop, so banner requests only start while the
	 * activity is visible.
	 */
	private Runnable bannerLoadTask;
	private Handler handler;
	private LocationManager locationManager;
	/**
	 * Created only when not donated and null otherwise, which onPause, onResume and onDestroy
	 * check before using it.
	 */
	private AdView adView;
	private View promoView;
	/**
	 * Set by BannerAdListener once a banner has loaded. After that, onStart stops posting new load
	 * requests.
	 */
	private boolean promoShown = false;
	/**
	 * The rewarded ad ready to show. It is null while none is loaded, after a failed load and
	 * after the previous ad was dismissed.
	 */
	RewardedAd interstitialAd;
	/**
	 * Mirrors the awardedExportImportPrivileges preference and is refreshed in onResume. It only
	 * grants access together with a recent awardDateMs.
	 */
	boolean exportImportAwarded = false;




	/**
	 * Modal notice that the given name is already taken. Back or an outside touch cannot close it,
	 * only its OK button. The filename dialog that called it stays open, so another name can be
	 * typed.
	 */
	private void showFileExists(String s) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.mipmap.alert_dialog_icon);
		builder.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
		builder.setMessage(s+": "+getApplicationContext().getResources().getString(R.string.already_exists));
		builder.setCancelable(false);
		builder.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Custom rating prompt. Both buttons store app_rated, so onActivityResult will not offer
	 * rating again. commit writes the flag synchronously before the dialog closes.
	 */
	private void showRateDialog() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final Dialog dialog = new Dialog(this, R.style.MyCustomTheme);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rateapp);
		Button rateButton = (Button) dialog.findViewById(R.id.ratebutton);
		Button laterButton = (Button) dialog.findViewById(R.id.laterbutton);
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean("app_rated", true).commit();
				//Go to Google Play page
				Intent viewIntent =
						new Intent("android.intent.action.VIEW",
								Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.pedometer"));
				startActivity(viewIntent);
				dialog.dismiss();
			}
		});

		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean("app_rated", true).commit();
				dialog.dismiss();
			}
		});

		dialog.show();

		View v = dialog.findViewById(R.id.dialogView);
		// Slides the view in from the right by the full parent width over 1000 ms, ending in its
		// own place. This runs after show() so the view is attached.
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setDuration(1000);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}

	/**
	 * Reports whether the package manager knows the named package. getPackageInfo throws
	 * NameNotFoundException for unknown names, which turns the default true into false.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		boolean installed = true;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}


	private static void ignoreResult(Task<?> task) {
		// The result of the review flow is not used.
	}

	/**
	 * Runs when the review-info request finishes. A failed request does nothing and leaves
	 * app_rated unset, so a later return with request code 11 may prompt again. The isDestroyed
	 * check stops the flow from launching on an activity that went away while the request was
	 * pending.
	 */
	private void launchReview(ReviewManager reviewManager, Task<ReviewInfo> task) {
		if (task.isSuccessful()) {
			if (isDestroyed()) {
				return;
			}
			reviewManager.launchReviewFlow(this, task.getResult()).addOnCompleteListener(result -> ignoreResult(result));// Silently ignore displayed results.
			// Like both buttons of the rate dialog, the review flow ends the asking.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("app_rated", true).commit();
		}
	}


	/**
	 * Asks the in-app review API for review info asynchronously. The completion listener hands
	 * both the manager and the finished task to launchReview.
	 */
	private void requestReview() {
		ReviewManager reviewManager = ReviewManagerFactory.create(this);
		reviewManager.requestReviewFlow().addOnCompleteListener(
				result -> launchReview(reviewManager, result));
	}


	/**
	 * Starts loading a rewarded ad into interstitialAd without showing it; it is shown only from
	 * the view_ad button. A dismissed ad clears the field, so the next attempt finds null, shows
	 * showRewardUnavailable and calls this method again.
	 */
	final void loadInterstitial() {
		String adUnitId = "YOUR_REWARDED_AD_UNIT_ID";

		RewardedAd.load(this, adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {

				interstitialAd = null;
			}

			@Override
			public void onAdLoaded(RewardedAd ad) {
				interstitialAd = ad;
				interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						// The ad is spent once closed, and no new load starts here.
						interstitialAd = null;

					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						showErrorMessage("Ad failed to show.  Please try exporting or importing a little later.");
					}

					@Override
					public void onAdShowedFullScreenContent() {

					}
				});
			}
		});
	}



	/**
	 * Request code 441 must match the check in onRequestPermissionsResult, which handles only
	 * denials. After a grant nothing happens automatically, so the user repeats the menu action.
	 */
	final void requestStoragePermission() {
		ActivityCompat.requestPermissions(
				this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				441
		);
	}


	/**
	 * Closable message dialog, used when a loaded rewarded ad fails to show.
	 */
	private void showErrorMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Listens on the local broadcast manager for the export service's close_progress and
	 * export_result actions. It holds the activity only through a WeakReference, so a registered
	 * receiver does not keep a finished activity in memory. It does nothing once that activity has
	 * been collected.
	 */
	public static class ExportResultReceiver extends BroadcastReceiver {
		private WeakReference listRef;

		public ExportResultReceiver(RouteList activity) {
			listRef = new WeakReference(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			RouteList activity = (RouteList) listRef.get();
			if (activity == null) return;
			String action = intent.getAction();


			// close_progress ends the export from the list's side. The dialog is dismissed with
			// any exception ignored, and the receiver unregisters itself, so later broadcasts
			// reach only newer receivers.
			if (action.equals("close_progress")) {
				if (activity.progressDialog != null) {
					try {
						activity.progressDialog.dismiss();
					} catch (Exception e) {
					}
					activity.progressDialog = null;
				}

				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

			} else if (action.equals("export_result")) {
				// The service's own message, which also tells a failed export apart.
				Toast.makeText(activity, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Asks for a file type and exports every route into one file, named automatically from the
	 * current date and time. On API 28 and below it first needs the storage permission; without it
	 * the method only requests the permission and returns, so the user must open the dialog again
	 * after granting. showEmailOption only decides whether the email box starts checked.
	 */
	public void showExportDialog(boolean showEmailOption) {

		// Request storage permission before dialog opens (API 28 and below)
		if (Build.VERSION.SDK_INT <= 28) {
			if (ContextCompat.checkSelfPermission(RouteList.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestStoragePermission();
				return;
			}
		}

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.file_type);
		final Button exportButton = (Button) dialog.findViewById(R.id.export_btn);
		final RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.rg);
		final CheckBox emailCheckBox = (CheckBox) dialog.findViewById(R.id.e);



			// The email box is always shown, and its state at the export click is sent as the
			// email extra.
			emailCheckBox.setVisibility(View.VISIBLE);
			if (showEmailOption) emailCheckBox.setChecked(true);


		exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The gpx radio gives type 2 and kml gives type 1. Any other id, including -1 when
				// nothing is checked, falls through the switch and keeps the defaults .gpx and ft
				// 2. fileType is only an intermediate; ft is what the service receives.
				int fileType = rg.getCheckedRadioButtonId();
				int ft = 2;

				if (fileType == R.id.gpx) {
					fileType = 2;
				} else if (fileType == R.id.kml) {
					fileType = 1;
				}

				String ending = ".gpx";
				switch (fileType) {
					case 1:
						ending = ".kml";
						ft = 1;
						break;
					case 2:
						ending = ".gpx";
						ft = 2;
						break;
				}


				// AUTOMATIC EXPORT, NO FILENAME ENTRY
				if (Build.VERSION.SDK_INT <= 28) {
					// Documents subfolder on shared storage, reached on these API levels with the
					// write permission checked above. If it neither exists nor can be created, the
					// dialog closes with nothing exported.
					File exportDir = new File(Environment.getExternalStorageDirectory(), "Documents/Walking_Odometer_Pro/Exported_Activities/");
					if (!(exportDir.isDirectory() || exportDir.mkdirs())) {
						dialog.dismiss();
						return;
					}

					boolean emailIt = emailCheckBox.isChecked();

					Date date = new Date();

					DateFormat df = DateFormat.getDateTimeInstance();
					String formatted = df.format(date);
					// Makes the date-time usable in a file name. Every character other than
					// letters, digits, underscore, dot and dash becomes an underscore, then each
					// non-overlapping double underscore is halved, so "a, b" becomes "a__b" and
					// then "a_b".
					formatted = formatted.replaceAll("[^\\w.-]", "_");
					formatted = formatted.replace("__", "_");
					String baseName = getString(R.string.all_routes);
					String fileName = baseName + "_" + formatted + ending;
					File file = new File(exportDir, fileName);

					try {
						// The return value is ignored, so an existing file with the same name is
						// reused. An IOException skips everything below, no service starts, and
						// the dialog still closes.
						file.createNewFile();
						// Indeterminate and cancelable. The receiver registered next dismisses it
						// when the service reports close_progress.
						progressDialog = ProgressDialog.show(context, getString(R.string.app_name), getString(R.string.please_wait), true, true);
						exportReceiver = new ExportResultReceiver(RouteList.this);
						IntentFilter intentFilter = new IntentFilter("close_progress");
						intentFilter.addAction("export_result");
						LocalBroadcastManager.getInstance(RouteList.this).registerReceiver(exportReceiver, intentFilter);
						Intent i = new Intent();
						i.setClassName("com.torlenex.android.pedometer", "com.torlenex.android.pedometer.FileExportService");

						// Null trail and table names, unlike exportTrail, which names one route.
						// On these API levels the service gets the target as a File, with a null
						// fileUri.
						i.putExtra("trailName", (String) null);
						i.putExtra("tableName", (String) null);

						i.putExtra("file", file);
						i.putExtra("fileType", ft);
						i.putExtra("email", emailIt);
						i.putExtra("googleEarth", false);
						Uri mediaUri = null;
						i.putExtra("fileUri", mediaUri);


						// From API 26 the service is started with startForegroundService, and a
						// service started that way has to call startForeground soon after.
						if (Build.VERSION.SDK_INT < 26) {
							startService(i);
						} else {
							startForegroundService(i);
						}

					} catch (IOException ioe) {
						// Unable to create the file.
					}
				}

				else  {  // for API 29 and above
					// Scoped-storage branch. The target is a media URI from MediaFileUtils instead
					// of a File, and no storage permission is requested.
					boolean emailIt = emailCheckBox.isChecked();

					Date date = new Date();
					DateFormat df = DateFormat.getDateTimeInstance();
					String formatted = df.format(date);
					formatted = formatted.replaceAll("[^\\w.-]", "_");
					formatted = formatted.replace("__", "_");

					String baseName = getString(R.string.all_routes);
					String fileName = baseName + "_" + formatted  + ending;

					String dir = MediaFileUtils.getExportDirectory();
					String mimeType = MediaFileUtils.getMimeType(ending.substring(1));
					// The inserted URI goes to the service as fileUri with a null File. Any
					// exception while starting is caught, and the dialog still closes.
					Uri mediaUri = MediaFileUtils.insertMediaFile(RouteList.this, fileName, dir, mimeType);

					try {

						progressDialog = ProgressDialog.show(context, getString(R.string.app_name), getString(R.string.please_wait), true, true);
						exportReceiver = new ExportResultReceiver(RouteList.this);
						IntentFilter intentFilter = new IntentFilter("close_progress");
						intentFilter.addAction("export_result");
						LocalBroadcastManager.getInstance(RouteList.this).registerReceiver(exportReceiver, intentFilter);
						Intent i = new Intent();
						i.setClassName("com.torlenex.android.pedometer", "com.torlenex.android.pedometer.FileExportService");

						i.putExtra("trailName", (String) null);
						i.putExtra("tableName", (String) null);
						i.putExtra("file", (File) null);
						i.putExtra("fileType", ft);
						i.putExtra("email", emailIt);
						i.putExtra("fileUri", mediaUri);
						i.putExtra("googleEarth", false);

						if (Build.VERSION.SDK_INT < 26) {
							startService(i);
						} else {
							startForegroundService(i);
						}

					} catch (Exception ioe) {
						// Unable to start the export.
					}
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	
	/**
	 * Exports one route, whose display name is trailName and whose points are in tableName, as KML
	 * (ft 1), GPX (2) or CSV (3) under a name the user types. The storage permission is checked
	 * through WalkingOdometerProApp; without it the method only requests it. The dialog stays open
	 * when the name is empty or taken, or the folder cannot be made, so the user can retry or back
	 * out.
	 */
	public void exportTrail(final String trailName, final String tableName, final int ft, final boolean showEmail) {
		if (WalkingOdometerProApp.hasStoragePermission(this)) {
			final String extension = ft == 1 ? ".kml" : ft == 2 ? ".gpx" : ft == 3 ? ".csv" : "";

			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			dialog.setContentView(R.layout.trail_name_dialog);
			dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.alert_dialog_icon);
			dialog.setTitle(getApplicationContext().getResources().getString(R.string.enter_filename));
			ImageView iv = (ImageView)dialog.findViewById(R.id.image);
			// ft 2 and 3 get their own icons; 1 and any other value use the default image.
			switch (ft) {
				default:
					iv.setImageResource(R.drawable.web_now_button_layered1);
					break;
				case 2:
					iv.setImageResource(R.drawable.gotogpx);
					break;
				case 3:
					iv.setImageResource(R.drawable.excel_layer);
					break;
			}

			
			Button saveButton = (Button) dialog.findViewById(R.id.save_trail);
			
			
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View buttonView) {
					// Cleans the typed name. Quotes and commas are dropped and parentheses become
					// underscores; & becomes +, which the final pattern then turns into an
					// underscore, as it does spaces and other symbols. For example My "Walk" (2)
					// becomes My Walk (2), then My Walk _2_, then My_Walk__2_.
					String fileName = ((TextView) dialog.findViewById(R.id.trail_name)).getText().toString();
					fileName = fileName.replace("'", "");
					fileName = fileName.replace("\"", "");
					fileName = fileName.replace(",", "");
					fileName = fileName.replace('(', '_');
					fileName = fileName.replace(')', '_');
					fileName = fileName.replace("&", "+");
					fileName = fileName.replaceAll("[^\\w.-]", "_");
					// An empty result, including a name made only of quotes and commas, does
					// nothing and leaves the dialog open.
					if (fileName.length() > 0) {

						// API LEVELS 28 AND BELOW
						if (Build.VERSION.SDK_INT <= 28) {
							File exportDir = new File(Environment.getExternalStorageDirectory(), "Documents/Walking_Odometer_Pro/Exported_Activities/");
							if (!(exportDir.isDirectory() || exportDir.mkdirs())) {
								return;
							}


							File file = new File(exportDir, fileName+extension);
							// Unlike the whole-list export, an existing file is refused through
							// showFileExists rather than reused. The name dialog closes only once
							// the file is created, just before the progress dialog appears.
							if (!file.exists()) {

								try {
									file.createNewFile();
									dialog.dismiss();
									progressDialog = ProgressDialog.show(context, getString(R.string.app_name), getString(R.string.please_wait), true, true);
									exportReceiver = new ExportResultReceiver(RouteList.this);
									IntentFilter intentFilter = new IntentFilter("close_progress");
									intentFilter.addAction("export_result");
									LocalBroadcastManager.getInstance(RouteList.this).registerReceiver(exportReceiver, intentFilter);
									Intent i = new Intent();
									i.setClassName("com.torlenex.android.pedometer", "com.torlenex.android.pedometer.FileExportService");

									i.putExtra("trailName", trailName);
									i.putExtra("tableName", tableName);
									i.putExtra("file", file);
									i.putExtra("fileType", ft);
									i.putExtra("email", showEmail);
									i.putExtra("googleEarth", false);
									Uri mediaUri = null;
									i.putExtra("fileUri", mediaUri);
									if (Build.VERSION.SDK_INT < 26) {
										startService(i);
									} else {
										startForegroundService(i);
									}

								} catch (IOException ioe) {
									// Unable to create the file.
								}
							} else {
								showFileExists(fileName);
							}
						}

						else  {  // for API 29 and above

							// Inserts the media entry first and then checks it. When hasContent
							// returns false for that URI the export goes ahead; otherwise the name
							// is reported as existing.
							String dir = MediaFileUtils.getExportDirectory();
							String fullFileName = fileName+extension;
							String mimeType = MediaFileUtils.getMimeType(extension.substring(1));
							Uri mediaUri = MediaFileUtils.insertMediaFile(RouteList.this, fullFileName, dir, mimeType);

							if (!MediaFileUtils.hasContent(RouteList.this, mediaUri)){
								dialog.dismiss();
								progressDialog = ProgressDialog.show(context, getString(R.string.app_name), getString(R.string.please_wait), true, true);
								exportReceiver = new ExportResultReceiver(RouteList.this);
								IntentFilter intentFilter = new IntentFilter("close_progress");
								intentFilter.addAction("export_result");
								LocalBroadcastManager.getInstance(RouteList.this).registerReceiver(exportReceiver, intentFilter);
								Intent i = new Intent();
								i.setClassName("com.torlenex.android.pedometer", "com.torlenex.android.pedometer.FileExportService");

								i.putExtra("trailName", trailName);
								i.putExtra("tableName", tableName);
								i.putExtra("file", (File) null);
								i.putExtra("fileType", ft);
								i.putExtra("email", showEmail);
								i.putExtra("googleEarth", false);
								i.putExtra("fileUri", mediaUri);
								if (Build.VERSION.SDK_INT < 26) {
									startService(i);
								} else {
									startForegroundService(i);
								}
							} else {
								showFileExists(fileName);
							}

						}
					}
				}
			});
			dialog.show();
			
		} else {
			requestStoragePermission();
		}
	}
	
	
	/**
	 * Returns labels for the lowest and highest altitude in a route's point table, or null when
	 * the table has no rows. The table is created if missing, so an index entry without a table
	 * yields null rather than a query error. Both values start at the ±1,000,000 sentinels, the
	 * first row seeds them, and later rows widen them. Metric values are rounded; otherwise they
	 * are converted to feet and the int cast truncates. Example: metric altitudes 12.4 and 30.6
	 * give "Min Alt 12 m" and "Max Alt 31 m".
	 */
	public String[] getAltitudeRange(String tableName) {
		database = DatabaseHolder.getDatabase(getApplicationContext());
		database.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+" (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");
		Cursor cursor = database.rawQuery("SELECT Altitude FROM "+tableName, null);
		double minAlt = 1000000.0d;
		double maxAlt = -1000000.0d;
		double alt = 0;
		
		if (cursor.moveToFirst()) {
			alt = cursor.getDouble(cursor.getColumnIndexOrThrow("Altitude"));
			if (alt > -1000000.0d) {
				maxAlt = alt;
			}
			if (alt < 1000000.0d) {
				minAlt = alt;
			}
		} 
		
		while (cursor.moveToNext()) {
			alt = cursor.getDouble(cursor.getColumnIndexOrThrow("Altitude"));
			if (alt > maxAlt) {
				maxAlt = alt;
			}
			if (alt < minAlt) {
				minAlt = alt;
			}
		}
		
		String[] altitudeRange = null;
		
		cursor.close();
		// Checked on the unconverted values, before any unit conversion
		boolean hasAltitudes = maxAlt != -1000000.0d && minAlt != 1000000.0d;
		String units = "m";
		if (!unitPref.equals("metric")) {
			minAlt = UnitFormat.metersToFeet(minAlt);
			maxAlt = UnitFormat.metersToFeet(maxAlt);
			units = "ft";
		} else {
			minAlt = Math.round(minAlt);
			maxAlt = Math.round(maxAlt);
		}
		
		if (hasAltitudes) {
			altitudeRange = new String[2];
			altitudeRange[0] = "Min Alt " + (int)minAlt +" "+units;
			altitudeRange[1] =  "Max Alt " + (int)maxAlt + " "+units;
		}
		return altitudeRange;
	}
	
	/**
	 * Reads every AllTables row, ordered by name without regard to case, into a new routes array,
	 * together with each route's altitude labels. It does not touch the ListView; callers display
	 * the list afterwards. An empty index gives an empty array, so the next sort call queries
	 * again.
	 */
	public void loadRoutes() {
		database = DatabaseHolder.getDatabase(getApplicationContext());
		database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
		Cursor cursor = database.rawQuery("SELECT Name, TableName, Date, Distance, Time, Calories FROM AllTables ORDER BY Name COLLATE NOCASE",  null);
		routeCount = cursor.getCount();
		routes = new RouteEntry[routeCount];
		
		if (cursor.moveToFirst()) {
			for (int i = 0; i < routeCount; i++) {
				String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
				String tableName = cursor.getString(cursor.getColumnIndexOrThrow("TableName"));
				long date = cursor.getLong(cursor.getColumnIndexOrThrow("Date"));
				int time = cursor.getInt(cursor.getColumnIndexOrThrow("Time"));
				int distance = cursor.getInt(cursor.getColumnIndexOrThrow("Distance"));
				int calories = cursor.getInt(cursor.getColumnIndexOrThrow("Calories"));
				// Each route costs one more full scan of its own table, so load time grows with
				// the number of recorded points.
				String[] altitudeRange = getAltitudeRange(tableName);

				String min = "";
				String max = "";
				if (altitudeRange != null) {
					min = altitudeRange[0];
					max = altitudeRange[1];

				} 
				
				
				RouteEntry routeEntry = new RouteEntry(name, tableName, date, distance, time, min, max, calories);
				routes[i] = routeEntry;
				// The loop is bounded by the count taken before iterating, and each pass ends by
				// moving the cursor on one row.
				cursor.moveToNext();
			}
		} 
		cursor.close();
	}

/**
 * Builds a pace string from the ratio of hours to distance, in kilometres for metric and miles
 * otherwise. The ratio is rounded to three decimals. Its whole part is printed before the colon,
 * and its fraction times 60, rounded and zero-padded, after it: 1.25 prints "Pace: 1:15" and 1.05
 * prints "Pace: 1:03". Zero time or distance returns "Pace: N/A" before any division.
 */
public String formatPace(int distanceInMeters, int time, String unitPref) {
	if (time == 0 || distanceInMeters == 0) return "Pace: N/A";
    if (unitPref.equals("metric")) {
        double kilometers = UnitFormat.metersToKilometers(distanceInMeters);
        double hours = UnitFormat.minutesToHours(time);
        double speed = Math.round((hours/kilometers) *1000.0)/1000.0;
        int wholePart = (int)speed;
        double fractionalPart = speed - (double)wholePart;
        int minutes = (int) Math.round(fractionalPart * 60);
        
        return "Pace: " + wholePart + ":" + (minutes >= 10 ? String.valueOf(minutes) : "0" + String.valueOf(minutes));
    } else {
        double miles = UnitFormat.metersToMilesNoRounding(distanceInMeters);
        double hours = UnitFormat.minutesToHours(time);
        double speed = Math.round((hours/miles) *1000.0)/1000.0;
        int wholePart = (int)speed;
        double fractionalPart = speed - (double)wholePart;
        int minutes = (int) Math.round(fractionalPart * 60);
        
        return "Pace: " + wholePart + ":" + (minutes >= 10 ? String.valueOf(minutes) : "0" + String.valueOf(minutes));
    }
}

/**
 * Average speed is distance divided by hours, rounded to two decimals: a ratio of 4.567 prints
 * "Avg Speed: 4.57 km/hr", or mi/hr when not metric. Zero time returns the bare "0.0" without the
 * label, while zero distance gives a speed of 0.0.
 */
public String formatAverageSpeed(int distanceInMeters, int time, String unitPref) {
	if (time == 0) return "0.0";
	 if (unitPref.equals("metric")) {
	        double kilometers = UnitFormat.metersToKilometers(distanceInMeters);
	        double hours = UnitFormat.secondsToHours(time);
	        double solution = kilometers/hours;
	        solution = Math.round(solution * 100.0d)/100.0d;
	        return "Avg Speed: " + solution + " km/hr";
	    } else {
	        double miles = UnitFormat.metersToMilesNoRounding(distanceInMeters);
	        double hours = UnitFormat.secondsToHours(time);
	        double solution = miles/hours;
	        solution = Math.round(solution * 100.0d)/100.0d;
	        return "Avg Speed: " + solution + " mi/hr";
	    }     
}


	/**
	 * Request code 9 comes back from DeleteRoute and EditRoute. onActivityResult runs before
	 * onResume, so reloading here lets the sort that onResume repeats work on the changed rows
	 * instead of the old array. For code 11, when the app is not yet rated, nextInt(2) gives 0 or
	 * 1 with equal odds: 0 shows the custom rate dialog and 1 the in-app review flow.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 9) {
			database = DatabaseHolder.getDatabase(getApplicationContext());
			loadRoutes();

		} else if (requestCode == 11) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			boolean appRated = prefs.getBoolean("app_rated", false);
			if (!appRated) {
				int max = 2;
				int min = 0;
				int rand = new Random().nextInt((max - min) + min);
				if (rand == 0) {
					showRateDialog();
				} else {
					requestReview();
				}
			}
		}

	}


	/**
	 * Sets up the window, the date format, ads for non-donated users, the toolbar and the
	 * AllTables index table. The list itself is filled later, in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    context = this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		TimeZone timeZone = TimeZone.getDefault();
		dateFormat.setTimeZone(timeZone);
		final SharedPreferences purchasePref = getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);
		donated = purchasePref.getBoolean("appIsPurchased", false); 		
		donated = true;

		// Set up banner loading task and handler
		bannerLoadTask = new BannerLoader(this);
		handler = new Handler();

		if (!donated) {
			loadInterstitial();
		}

		locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

	    LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.route_list, null); 
	    ll.setBackgroundColor(0xff4a4a4a);
	    setContentView(ll);

		// On API 35 and up the window is drawn edge to edge, so the outer container is padded by
		// the system bar and cutout insets. Returning CONSUMED stops child views from applying
		// them again.
		if (Build.VERSION.SDK_INT >= 35)  {
			ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.outer_container), new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
					Insets statusBars = insets.getInsets(
							WindowInsetsCompat.Type.systemBars()
									| WindowInsetsCompat.Type.displayCutout());
					v.setPadding(statusBars.left, statusBars.top, statusBars.right, statusBars.bottom);
					return WindowInsetsCompat.CONSUMED;
				}
			});
		}

	    Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(bar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		promoView = findViewById(R.id.app_promo);
		// Purchased layout: the promo view is hidden, and the notification and banner groups are
		// given zero height.
		if (donated) {
			promoView.setVisibility(View.GONE);
			View promoGroup = findViewById(R.id.notification_group);
			promoGroup.getLayoutParams().height = 0;
			RelativeLayout bannerPromoAdGroup = (RelativeLayout)findViewById(R.id.banner_promo_ad_group);
			bannerPromoAdGroup.getLayoutParams().height = 0;

		} else {
			// The banner is built in code and added to the banner group. BannerLoader requests its
			// ad from onStart, and BannerAdListener swaps it in for the promo view once it loads.
			// Until then the promo view opens a store listing when tapped.
			adView = new AdView(getApplicationContext());
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			RelativeLayout bannerPromoAdGroup = (RelativeLayout)findViewById(R.id.banner_promo_ad_group);
			bannerPromoAdGroup.addView(adView);
			promoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent viewIntent =
							new Intent("android.intent.action.VIEW",
									Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator"));
					startActivity(viewIntent);
				}
			});
			adView.setAdListener(new BannerAdListener(this));
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		unitPref = prefs.getString("unit_pref", "metric");

		database = DatabaseHolder.getDatabase(getApplicationContext());
		database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
	    // The starting activity receives result code 2 unless a later setResult changes it.
	    setResult(2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.all_acts, menu);

		if (donated) { // Remove the option to purchase the app if donating has been done
			menu.findItem(R.id.pay).setVisible(false);
		}
	    return true;
	}
	
	/**
	 * The banner is detached from its parent before it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			ViewParent parent = adView.getParent();
			if (parent != null && parent instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) parent;
				vg.removeView(adView);
			}
			adView.destroy();
		}
		// Kept until destroy, so an export that ends while the list is paused still closes its
		// progress dialog.
		if (exportReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(exportReceiver);
		}
	}
	
	/**
	 * Delete and edit both use request code 9, so onActivityResult reloads the routes on return.
	 * Export and import need mounted external storage and at least one route. Purchased users then
	 * go straight to the dialog; others need a reward earned within the last day, or they must
	 * cancel, buy or watch a rewarded ad.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.pay :

			Intent pay = new Intent(this, PurchaseApp.class);
			startActivity(pay);


			break;

		case R.id.info:
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.InfoDialogTheme);
			builder.setTitle("Info");
			builder.setMessage(R.string.info_sort);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.show();
			break;
			
		case R.id.delete:
			Intent deleteActivity = new Intent(this, DeleteRoute.class);
			startActivityForResult(deleteActivity, 9);
		   break;
		   
		case R.id.edit:
			Intent editActivity = new Intent(this, EditRoute.class);
			startActivityForResult(editActivity, 9);
	        break;
		   
		case R.id.export_route:

			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				if (hasRoutesToExport()) {
					if (donated) {
						showExportDialog(true);
					} else {
						SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
						long awardDateMs = prefs2.getLong("awardDateMs", 0L);
						Date date = new Date();
						// Access lasts 86,400,000 ms, which is 24 hours, from awardDateMs: an
						// award at time T still passes at T plus 23 hours but not at T plus 25.
						// With no saved award, the default 0 makes the gap huge and the check
						// false.
						boolean thisIsTheDayOfAward = ((date.getTime() - awardDateMs) <= 86400000L ? true : false);

						if (exportImportAwarded && thisIsTheDayOfAward) {
							// Jump straight to the export dialog
							showExportDialog(true);
						} else {

							AlertDialog.Builder builder3 = null;
							builder3 = new AlertDialog.Builder(RouteList.this);
							builder3.setTitle(R.string.app_name);
							builder3.setMessage(R.string.allow_premium_functions);

							builder3.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});

							builder3.setNegativeButton(R.string.buy, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									Intent i2 = new Intent(RouteList.this, PurchaseApp.class);
									startActivity(i2);

								}
							});

							builder3.setPositiveButton(R.string.view_ad, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									// Earning the reward stores the flag and the current time and
									// sets exportImportAwarded, but it does not open the export
									// dialog, so the user picks the menu item again. Without a
									// loaded ad, a notice is shown and a new load starts.
									if (interstitialAd != null) {
										interstitialAd.show(RouteList.this, new OnUserEarnedRewardListener() {
											@Override
											public void onUserEarnedReward(RewardItem rewardItem) {
												Toast.makeText(RouteList.this, "You have been awarded Export / Import privileges for 1 day.", Toast.LENGTH_SHORT).show();
												SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
												prefs2.edit().putBoolean("awardedExportImportPrivileges", true).commit();
												exportImportAwarded = true;
												prefs2.edit().putLong("awardDateMs", new Date().getTime()).commit();// Save the time of this award
											}
										});
									} else {
										showRewardUnavailable();
										loadInterstitial(); // Restart the loading process
									}
								}
							});
							builder3.show();
						}
					}
				}
		   } else {
				// Notifies the user that sdcard is not mounted
				AlertDialog.Builder mountBuild = new AlertDialog.Builder(this);
				mountBuild.setTitle(getString(R.string.app_name));
				mountBuild.setMessage(getString(R.string.sdcard_export_import));
				mountBuild.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						return;
					}
				});				
				mountBuild.show();
				// Returning true marks the item as handled and skips the superclass call at the
				// end.
				return true;
			}

			break;

		// Same gating as the export item, but it calls showExportDialog(false), so the email box
		// starts unchecked.
		case R.id.import_route :
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				if (hasRoutesToExport()) {
					if (donated) {
						showExportDialog(false);
					} else {
						SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
						long awardDateMs = prefs2.getLong("awardDateMs", 0L);
						Date date = new Date();
						boolean thisIsTheDayOfAward = ((date.getTime() - awardDateMs) <= 86400000L ? true : false);

						if (exportImportAwarded && thisIsTheDayOfAward) {
							// Jump straight to the export dialog
							showExportDialog(false);
						} else {

							AlertDialog.Builder builder3 = null;
							builder3 = new AlertDialog.Builder(RouteList.this);
							builder3.setTitle(R.string.app_name);
							builder3.setMessage(R.string.allow_premium_functions);

							builder3.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});

							builder3.setNegativeButton(R.string.buy, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									Intent i2 = new Intent(RouteList.this, PurchaseApp.class);
									startActivity(i2);

								}
							});

							builder3.setPositiveButton(R.string.view_ad, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									if (interstitialAd != null) {
										interstitialAd.show(RouteList.this, new OnUserEarnedRewardListener() {
											@Override
											public void onUserEarnedReward(RewardItem rewardItem) {
												Toast.makeText(RouteList.this, "You have been awarded Export / Import privileges for 1 day.", Toast.LENGTH_SHORT).show();
												SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
												prefs2.edit().putBoolean("awardedExportImportPrivileges", true).commit();
												exportImportAwarded = true;
												prefs2.edit().putLong("awardDateMs", new Date().getTime()).commit();// Save the time of this award
											}
										});
									} else {
										showRewardUnavailable();
										loadInterstitial(); // Restart the loading process
									}
								}
							});
							builder3.show();
						}
					}
				}
			} else {
				// Notifies the user that sdcard is not mounted
				AlertDialog.Builder mountBuild = new AlertDialog.Builder(this);
				mountBuild.setTitle(getString(R.string.app_name));
				mountBuild.setMessage(getString(R.string.sdcard_export_import));
				mountBuild.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						return;
					}
				});				
				mountBuild.show();
				return true;
			}

					
			break;			
		}

		// Items that do not return early, including those handled above, also reach the
		// superclass.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The banner is paused here and resumed in onResume.
		if (adView != null) adView.pause();
		if (mediaPlayer != null) {
			try {
				mediaPlayer.release();
			} catch (Exception e) {
				// Do nothing
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Handles the code sent by requestStoragePermission, and only a denial leads to action.
		// When a rationale is allowed, the explanation's OK asks again. Otherwise OK opens this
		// app's details page in system settings, where the permission can still be granted.
		if (requestCode == 441) {
			// The result arrays are empty when the request is interrupted, so they are checked
			// before index 0 is read.
			if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(RouteList.this);
						builder.setTitle(R.string.app_name);
						builder.setMessage(R.string.storage_rational_message);
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									dialog.dismiss();
									requestStoragePermission();
								} catch (Exception e) {
									// Do nothing
								}
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									dialog.cancel();
								} catch (Exception e) {
									// Do nothing
								}
							}
						});
						try {
							builder.show();
						} catch (Exception e) {
							// Do nothing
						}
					} else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						// PERMISSION DENIED WITH "NEVER ASK AGAIN" SELECTED
						AlertDialog.Builder builder = new AlertDialog.Builder(RouteList.this);
						builder.setTitle(R.string.app_name);
						builder.setMessage(R.string.storage_no_ask_message);
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									dialog.dismiss();
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									intent.setData(Uri.fromParts("package", getPackageName(), null));
									startActivity(intent);
								} catch (Exception e) {
									// Do nothing
								}
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									dialog.cancel();
								} catch (Exception e) {
									// Do nothing
								}
							}
						});
						try {
							builder.show();
						} catch (Exception e) {
							// Do nothing
						}
					}
				}
			}
		}
	}


	/**
	 * Every return to the screen rebuilds the list by replaying the saved sort; the default 3
	 * means latest date first.
	 */
	@Override
	public void onResume() {
		super.onResume();
		database = DatabaseHolder.getDatabase(getApplicationContext());
		database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");

		mediaPlayer=MediaPlayer.create(this, R.raw.helium);


		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Restore the last sort: the tags are set before the sort method reads them
		switch (prefs.getInt("listSortType", 3)) {
		// Each case presets the tags to the opposite direction, because the sort methods flip the
		// tag they read. Case 5 sets arrow_up, so sortByName takes its else branch and stores 5
		// again, giving descending names. The other cases mirror this: 1 sets arrow_down, so
		// sortByDate sorts ascending and stores 1.
		case 5:
			findViewById(R.id.arrow_name).setTag("arrow_up");
			findViewById(R.id.name).setTag("arrow_up");
			sortByName(findViewById(R.id.arrow_name));
			break;
		case 0:
			findViewById(R.id.arrow_name).setTag("arrow_down");
			findViewById(R.id.name).setTag("arrow_down");
			sortByName(findViewById(R.id.arrow_name));
			break;
		case 1:
			findViewById(R.id.arrow_date).setTag("arrow_down");
			findViewById(R.id.date).setTag("arrow_down");
			sortByDate(findViewById(R.id.arrow_date));
			break;
		case 3:
			findViewById(R.id.arrow_date).setTag("arrow_up");
			findViewById(R.id.date).setTag("arrow_up");
			sortByDate(findViewById(R.id.arrow_date));
			break;
		case 2:
			findViewById(R.id.arrow_distance).setTag("arrow_down");
			findViewById(R.id.distance).setTag("arrow_down");
			sortByDistance(findViewById(R.id.arrow_distance));
			break;
		case 4:
			findViewById(R.id.arrow_distance).setTag("arrow_up");
			findViewById(R.id.distance).setTag("arrow_up");
			sortByDistance(findViewById(R.id.arrow_distance));
			break;

		}


		if (adView != null) adView.resume();

		// Read on every resume, so an award earned and stored in preferences is seen when the
		// activity returns.
		exportImportAwarded = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("awardedExportImportPrivileges", false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) { 
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("donation", donated);
	}




	@Override
	protected void onStart() {
		super.onStart();
		// Request the banner ad if the app has not been purchased and no ad has been loaded yet.
		if (!promoShown && !donated) handler.post(bannerLoadTask);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stop requesting banner ads
		handler.removeCallbacks(bannerLoadTask);
	}

	/**
	 * Builds a row's two-line detail text: date, elapsed time and distance on the first line, then
	 * average speed and pace, with each segment framed by vertical bars.
	 */
	String describeRoute(RouteEntry routeEntry) {
		long millis = routeEntry.date;
		int time = routeEntry.time;
		int distance = routeEntry.distance;

		String dateString = getString(R.string.date);
		Date date = new Date(millis);
		dateString = dateString+": "+ dateFormat.format(date)+" | ";
		String timeFormatted = UnitFormat.formatElapsed(time);
		String timeElapsed = getString(R.string.time_elapsed)+": "+timeFormatted+" | ";

		String distFormatted = UnitFormat.formatDistance(distance, unitPref);
		final String dist = "Dist: "+distFormatted+" |";
		
		return "| "+dateString+timeElapsed+dist+"\n| "+formatAverageSpeed(distance, time, unitPref)+" | "+ formatPace(distance, time,unitPref) +" |";
	}
	
	
	/**
	 * Click handler for the date header; the clicked view's tag holds the current direction.
	 * arrow_down sorts ascending, stores type 1 and flips the tags to arrow_up; any other tag
	 * sorts descending and stores 3. The other two headers get the unselected colour and their
	 * unselected arrow, in their own remembered direction.
	 */
	public void sortByDate(View v) {
			if (routes == null || routes.length == 0) {
				loadRoutes();
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


			 String tag = v.getTag().toString();
			 
			 // Arrays.asList is backed by routes, so sorting the list reorders routes itself.
			 // toArray then copies into that same array, which is large enough, and returns it.
			 List<RouteEntry> list = Arrays.asList(routes);

			 
			 ImageView arrowDate = (ImageView)findViewById(R.id.arrow_date);
			 TextView date = (TextView)findViewById(R.id.date);
			 date.setTextColor(getResources().getColor(R.color.white));
			 ImageView arrowName = (ImageView)findViewById(R.id.arrow_name);
			 ImageView arrowDistance = (ImageView)findViewById(R.id.arrow_distance);
			 TextView name = (TextView)findViewById(R.id.name);
			 TextView distance = (TextView)findViewById(R.id.distance);
			 name.setTextColor(getResources().getColor(R.color.unselected_sort_text));
			 distance.setTextColor(getResources().getColor(R.color.unselected_sort_text));
			 if (arrowName.getTag().toString().equals("arrow_up")) {
				 arrowName.setImageResource(R.drawable.ic_menu_upward);
			 } else {
				 arrowName.setImageResource(R.drawable.ic_menu_downward);
			 }
	
			 if (arrowDistance.getTag().toString().equals("arrow_up")) {
				 arrowDistance.setImageResource(R.drawable.ic_menu_upward);
			 } else {
				 arrowDistance.setImageResource(R.drawable.ic_menu_downward);
			 }
			
			 
			 if (tag.equals("arrow_down")) {
				 
				 
				 prefs.edit().putInt("listSortType", 1).commit();
				 Collections.sort(list, new DateAscendingComparator());
				 arrowDate.setImageResource(R.drawable.ic_menu_upward_selected);
				 arrowDate.setTag("arrow_up");
				 date.setTag("arrow_up");
				 routes = list.toArray(routes);

				 // displayList gets the type just stored. For types other than 0 and 5 it shows
				 // routes as they are, which keeps this sort.
				 displayList(prefs.getInt("listSortType", 3));
				 
			 } else {
				 prefs.edit().putInt("listSortType", 3).commit();
				 Collections.sort(list, new DateDescendingComparator());
				 routes = list.toArray(routes);
				 arrowDate.setImageResource(R.drawable.ic_menu_downward_selected);
				 arrowDate.setTag("arrow_down");
				 date.setTag("arrow_down");
				 displayList(prefs.getInt("listSortType", 3));
			 }
			 
		}
	
	
	/**
	 * Orders by the stored date, earliest first. Equal dates compare as 0, and Collections.sort is
	 * stable, so ties keep their previous order.
	 */
	private static class DateAscendingComparator implements Comparator<RouteEntry>{
        public int compareDateAscending(RouteEntry r1, RouteEntry r2){
        	if (r1.date == r2.date) return 0;
			else if (((r1.date)-(r2.date))>0) return 1;
			else if (((r1.date)-(r2.date))<0) return -1;
			return 0;
      
        }
       
		@Override
		public int compare(RouteEntry r1, RouteEntry r2) {
			return compareDateAscending(r1, r2);
		}
}
	
	 
	/**
	 * Reverse of DateAscendingComparator: later dates come first, and ties keep their order.
	 */
	private static class DateDescendingComparator implements Comparator<RouteEntry>{
        public int compareDateDescending(RouteEntry r1, RouteEntry r2){
        	if (r1.date == r2.date) return 0;
			else if (((r1.date)-(r2.date))>0) {
				return -1;
			} else if (((r1.date)-(r2.date))<0) {
				return 1;
			}
			return 0;
      
        }
       
		@Override
		public int compare(RouteEntry r1, RouteEntry r2) {
			return compareDateDescending(r1, r2);
		}
}
	
	/**
	 * Same toggle as sortByDate, for the distance header. arrow_down sorts ascending and stores
	 * type 2; any other tag sorts descending and stores 4, through the same in-place sort of
	 * routes.
	 */
	public void sortByDistance(View v) {
		if (routes == null || routes.length == 0) {
			loadRoutes();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		 String tag = v.getTag().toString();
		 
		 List<RouteEntry> list = Arrays.asList(routes);
		 
		 ImageView arrowDistance = (ImageView)findViewById(R.id.arrow_distance);
		 TextView distance = (TextView)findViewById(R.id.distance);
		 distance.setTextColor(getResources().getColor(R.color.white));
		 ImageView arrowName = (ImageView)findViewById(R.id.arrow_name);
		 ImageView arrowDate = (ImageView)findViewById(R.id.arrow_date);
		 TextView name = (TextView)findViewById(R.id.name);
		 TextView date = (TextView)findViewById(R.id.date);
		 name.setTextColor(getResources().getColor(R.color.unselected_sort_text));
		 date.setTextColor(getResources().getColor(R.color.unselected_sort_text));
		 if (arrowName.getTag().toString().equals("arrow_up")) {
			 arrowName.setImageResource(R.drawable.ic_menu_upward);
		 } else {
			 arrowName.setImageResource(R.drawable.ic_menu_downward);
		 }

		 if (arrowDate.getTag().toString().equals("arrow_up")) {
			 arrowDate.setImageResource(R.drawable.ic_menu_upward);
		 } else {
			 arrowDate.setImageResource(R.drawable.ic_menu_downward);
		 }
		 
		 
		 if (tag.equals("arrow_down")) { 
			 prefs.edit().putInt("listSortType", 2).commit(); 
			 Collections.sort(list, new DistanceAscendingComparator());
			 arrowDistance.setImageResource(R.drawable.ic_menu_upward_selected);
			 arrowDistance.setTag("arrow_up");
			 distance.setTag("arrow_up");
			 routes = list.toArray(routes);

			 displayList(prefs.getInt("listSortType", 4));
			 
		 } else {
			 prefs.edit().putInt("listSortType", 4).commit(); 
			 Collections.sort(list, new DistanceDescendingComparator());
			 routes = list.toArray(routes);
			 arrowDistance.setImageResource(R.drawable.ic_menu_downward_selected);
			 arrowDistance.setTag("arrow_down");
			 distance.setTag("arrow_down");
			 displayList(prefs.getInt("listSortType", 4));
		 }
		 
	}
	
	
	/**
	 * One row's summary: the name and point-table name from AllTables, the date, distance, time
	 * and calories, and ready-made altitude labels that are empty strings when the table had no
	 * points.
	 */
	private static class RouteEntry {
		String tableName;
		String name;
		long date;
		int distance;
		int time;
		int calories;
		String minAltitude;
		String maxAltitude;
		
		public RouteEntry(String name, String tableName, long date, int distance, int time, String minAlt, String maxAlt, int calories) {
			this.tableName = tableName;
			this.name = name;
			this.date = date;
			this.distance = distance;
			this.time = time;
			this.minAltitude=minAlt;
			this.maxAltitude=maxAlt;
			this.calories = calories;
		}
}
	
	
	/**
	 * Orders by distance, shortest first; equal distances compare as 0, so the stable sort keeps
	 * their order.
	 */
	private static class DistanceAscendingComparator implements Comparator<RouteEntry>{
        public int compareDistanceAscending(RouteEntry r1, RouteEntry r2){
        	if (r1.distance == r2.distance) return 0;
			else if (((r1.distance)-(r2.distance))>0) return 1;
			else if (((r1.distance)-(r2.distance))<0) return -1;
			return 0;
      
        }
       
		@Override
		public int compare(RouteEntry r1, RouteEntry r2) {
			return compareDistanceAscending(r1, r2);
		}
}

	/**
	 * Longest distance first; ties keep their order.
	 */
	private static class DistanceDescendingComparator implements Comparator<RouteEntry>{
        public int compareDistanceDescending(RouteEntry r1, RouteEntry r2){
        	if (r1.distance == r2.distance) return 0;
			else if (((r1.distance)-(r2.distance))>0) {
				return -1;
			} else if (((r1.distance)-(r2.distance))<0) {
				return 1;
			}
			return 0;
      
        }
       
		@Override
		public int compare(RouteEntry r1, RouteEntry r2) {
			return compareDistanceDescending(r1, r2);
		}
}
	

	
	

	/**
	 * Unlike the other sorts, it reorders nothing itself. It stores type 0 (ascending) when the
	 * tag was arrow_down and 5 otherwise, flips the tags, and lets displayList query AllTables
	 * again with the matching case-insensitive ORDER BY.
	 */
	public void sortByName(View v) {
		if (routes == null || routes.length == 0) {
			loadRoutes();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		 String tag = v.getTag().toString();
		 
		 ImageView arrowName = (ImageView)findViewById(R.id.arrow_name);
		 TextView name = (TextView)findViewById(R.id.name);
		 name.setTextColor(getResources().getColor(R.color.white));
		 ImageView arrowDate = (ImageView)findViewById(R.id.arrow_date);
		 ImageView arrowDistance = (ImageView)findViewById(R.id.arrow_distance);
		 TextView date = (TextView)findViewById(R.id.date);
		 TextView distance = (TextView)findViewById(R.id.distance);
		 date.setTextColor(getResources().getColor(R.color.unselected_sort_text));
		 distance.setTextColor(getResources().getColor(R.color.unselected_sort_text));
		 if (arrowDate.getTag().toString().equals("arrow_up")) {
			 arrowDate.setImageResource(R.drawable.ic_menu_upward);
		 } else {
			 arrowDate.setImageResource(R.drawable.ic_menu_downward);
		 }

		 if (arrowDistance.getTag().toString().equals("arrow_up")) {
			 arrowDistance.setImageResource(R.drawable.ic_menu_upward);
		 } else {
			 arrowDistance.setImageResource(R.drawable.ic_menu_downward);
		 }
		 
		 
		 if (tag.equals("arrow_down")) { 
			 prefs.edit().putInt("listSortType", 0).commit(); 
			 arrowName.setImageResource(R.drawable.ic_menu_upward_selected);
			 arrowName.setTag("arrow_up");
			 name.setTag("arrow_up");

			 displayList(prefs.getInt("listSortType", 0));
			 
		 } else {
			 prefs.edit().putInt("listSortType", 5).commit(); 
			 arrowName.setImageResource(R.drawable.ic_menu_downward_selected);
			 arrowName.setTag("arrow_down");
			 name.setTag("arrow_down");
			 displayList(prefs.getInt("listSortType", 5));			 
		 }
		 
	}
	
	
	/**
	 * Tells whether AllTables has any row. When it has none, it also shows a notice, so callers
	 * simply stop on false.
	 */
	public boolean hasRoutesToExport() {
		database = DatabaseHolder.getDatabase(getApplicationContext());
		database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
		Cursor c = database.rawQuery("SELECT Name, TableName, Date, Distance, Time FROM AllTables", null);
		if (c.getCount() != 0)  {
			c.close();
			return true;
		} 
		c.close();
		   
		      AlertDialog.Builder b = new AlertDialog.Builder(RouteList.this);	
				b.setTitle(getString(R.string.app_name));
				b.setMessage("There are no recordings to export.");
				b.setNeutralButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						return;
					}
				});
				b.show();
				return false;
		}

	/**
	 * Shows routes in the ListView. Types 0 and 5 rebuild routes from the database in ascending or
	 * descending name order; any other type keeps the array as a date or distance sort just
	 * arranged it. Each call sets a new RouteAdapter, which reads the array through the activity.
	 */
	public void displayList(int listSortType) {
		if (listSortType == 0 || listSortType == 5) {
			database = DatabaseHolder.getDatabase(getApplicationContext());
			database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
			
			
			Cursor c = null;

			if (listSortType == 0) {
				c = database.rawQuery("SELECT Name, TableName, Date, Distance, Time, Calories FROM AllTables ORDER BY Name COLLATE NOCASE", null);
			} else {
				c = database.rawQuery("SELECT Name, TableName, Date, Distance, Time, Calories FROM AllTables ORDER BY Name COLLATE NOCASE DESC", null);
			}

			routeCount = c.getCount();
			routes = new RouteEntry[routeCount];

				if (c.moveToFirst()) {
					for (int i = 0; i < routeCount; i++) {
						String name = c.getString(c.getColumnIndexOrThrow("Name"));
						String tableName = c.getString(c.getColumnIndexOrThrow("TableName"));
						long date = c.getLong(c.getColumnIndexOrThrow("Date"));
						int time = c.getInt(c.getColumnIndexOrThrow("Time"));
						int distance = c.getInt(c.getColumnIndexOrThrow("Distance"));
						int calories = c.getInt(c.getColumnIndexOrThrow("Calories"));
						String[] altitudeRange = getAltitudeRange(tableName);
						
						String min = "";
						String max = "";
						if (altitudeRange != null) {
							min = altitudeRange[0];
							max = altitudeRange[1];
						} 
						
						RouteEntry rEntry = new RouteEntry(name, tableName, date, distance, time, min, max, calories);
						routes[i] = rEntry;
						c.moveToNext();
					}
				} 
				c.close();
			}

			ListView lv = (ListView)findViewById(R.id.routeList);
			RouteAdapter adapter = new RouteAdapter(this);
			lv.setAdapter(adapter);
			listReady = true;
			lv.setTextFilterEnabled(true);
			lv.setBackgroundColor(0x00000000);
			lv.setCacheColorHint(0x00000000);
		    // The divider is the white_fade image stretched to 10 px wide, with a height from
		    // UnitFormat.dpToPx(7.5f).
		    Bitmap bitmap = ((BitmapDrawable)this.getResources().getDrawable(R.drawable.white_fade)).getBitmap();
			bitmap = Bitmap.createScaledBitmap(bitmap, 10, (UnitFormat.dpToPx(7.5f, this)), false);
		    lv.setDivider(new 	BitmapDrawable(this.getResources(), bitmap));
		    // Row taps go to a TrailDialog created with this activity.
		    lv.setOnItemClickListener(new TrailDialog(this));
	}

	/**
	 * Writes a single route as KML (type 1) to temp.kml in the app's own documents folder and
	 * starts the export service with the googleEarth flag set. Because the name is fixed, each
	 * call reuses the same file; createNewFile just returns false when the file exists, so only an
	 * I/O error aborts. Unlike the other exports, this progress dialog cannot be cancelled.
	 */
	public void exportToGoogleEarth(final String trailName, final String tableName) {

			File exportDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/Earth_Exports");
			
			// mkdirs returns false when the folder already exists, and isDirectory accepts that
			// case. Only a folder that can be neither made nor found shows the error.
			if (!(exportDir.mkdirs() || exportDir.isDirectory())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.app_name));
				builder.setMessage(getString(R.string.google_earth_export_error));
				builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						return;
					}
				});
				builder.show();
				return;
			}
			
			File file = new File(exportDir, "temp.kml");
			
			try {
				file.createNewFile();
			} catch (IOException e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.app_name));
				builder.setMessage(getString(R.string.google_earth_export_error));
				builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						return;
					}
				});
				builder.show();
				return;
			}
			
			this.progressDialog = ProgressDialog.show(context, getString(R.string.app_name), getString(R.string.please_wait), true, false);
			exportReceiver = new ExportResultReceiver(RouteList.this);
			IntentFilter intentFilter = new IntentFilter("close_progress");
			intentFilter.addAction("export_result");
			LocalBroadcastManager.getInstance(RouteList.this).registerReceiver(exportReceiver, intentFilter);
			Intent i = new Intent();
			i.setClassName("com.torlenex.android.pedometer", "com.torlenex.android.pedometer.FileExportService");
			
			
			i.putExtra("trailName", trailName);
			i.putExtra("tableName", tableName);
			i.putExtra("file", file);
			i.putExtra("fileType", 1);
			i.putExtra("email", false);
			Uri mediaUri = null;
			i.putExtra("fileUri", mediaUri);
			i.putExtra("googleEarth", true);
			if (Build.VERSION.SDK_INT<26) {
				startService(i);
			} else {
				startForegroundService(i);
			}
		}


	/**
	 * Notice shown when view_ad is chosen but no rewarded ad is loaded. A failure to show this
	 * dialog is ignored.
	 */
	public void showRewardUnavailable() {
		AlertDialog.Builder builder = new AlertDialog.Builder(RouteList.this);
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.mipmap.alert_dialog_icon);
		builder.setMessage(R.string.reward_not_available);
		builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		try {
			builder.show();
		} catch (Exception e) {
			// Ignore failures to show the dialog
		}
	}

	MediaPlayer mediaPlayer;




	/**
	 * Swaps the promo view for the banner once an ad loads. Setting promoShown stops onStart from
	 * posting further load requests.
	 */
	public static class BannerAdListener extends AdListener {
		private RouteList activity;
		private BannerAdListener(RouteList activity) {
			this.activity = activity;
		}
		@Override
		public void onAdLoaded() {
			activity.promoShown = true;
			activity.promoView.setVisibility(View.GONE);
			activity.adView.setVisibility(View.VISIBLE);
		}



		@Override
		public void onAdClicked() {

		}

		@Override
		public void onAdOpened() {}
	}



	/**
	 * View holder kept in each row's tag, so recycled rows skip the findViewById lookups.
	 * detailsText is bound to the route_date view.
	 */
	private static class RowHolder {
		public TextView nameText, detailsText, maxAltText, minAltText, caloriesText;
		public View altitudesView;

		public RowHolder(TextView nameText, TextView detailsText, TextView minAltText, TextView maxAltText, View altitudesView, TextView caloriesText) {
			this.nameText = nameText;
			this.detailsText = detailsText;
			this.maxAltText = maxAltText;
			this.minAltText = minAltText;
			this.altitudesView = altitudesView;
			this.caloriesText = caloriesText;
		}
	}

	/**
	 * Adapter over the activity's routes array. getView reads activity.routes by position instead
	 * of the adapter's own items.
	 */
	private static class RouteAdapter extends ArrayAdapter {
		private LayoutInflater inflater;
		private RouteList activity;
		private String energyUnit = "Calories";



		RouteAdapter(RouteList activity) {
			super(activity, R.layout.route_layout, R.id.route_name, activity.routes);
			inflater = activity.getLayoutInflater();
			this.activity = activity;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			// Any energy preference other than "kJ" shows kilocalories labelled Cal. With kJ, the
			// value goes through kcalToKilojoules.
			energyUnit = prefs.getString("energy_unit_pref", "calories");
			if (!energyUnit.equals("kJ")) {
				energyUnit = "Cal";
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowHolder holder;

			// A new row inflates its layout and caches its views in a RowHolder; a recycled row
			// reuses the holder from its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.route_layout, null);
				TextView nameView = (TextView)convertView.findViewById(R.id.route_name);
				TextView dateView = (TextView)convertView.findViewById(R.id.route_date);
				TextView minAltView = (TextView)convertView.findViewById(R.id.route_altmin);
				TextView maxAltView = (TextView)convertView.findViewById(R.id.route_altmax);
				View altitudesView = convertView.findViewById(R.id.route_altitudes);
				TextView caloriesView = (TextView)convertView.findViewById(R.id.route_calories);

				holder = new RowHolder(nameView, dateView, minAltView, maxAltView, altitudesView, caloriesView);
				convertView.setTag(holder);

			} else {
				holder = (RowHolder) convertView.getTag();
			}

			if (activity.routes != null && activity.routes.length > 0) {
				String name = activity.routes[position].name;

				holder.detailsText.setText(activity.describeRoute(activity.routes[position]));
				holder.nameText.setText(name);

				int calories = activity.routes[position].calories;
				String energy = (!energyUnit.equals("Cal") ? UnitFormat.kcalToKilojoules(calories) : calories) + " " + energyUnit;
				holder.caloriesText.setText(energy);

				// The altitude area is hidden when getAltitudeRange found no points, which left
				// minAltitude empty.
				if (!activity.routes[position].minAltitude.equals("")) {
					holder.altitudesView.setVisibility(View.VISIBLE);
				} else {
					holder.altitudesView.setVisibility(View.GONE);
				}
				holder.minAltText.setText(activity.routes[position].minAltitude);
				holder.maxAltText.setText(activity.routes[position].maxAltitude);
			}
			return convertView;
		}
	}



	/**
	 * Loads an ad into the banner.
	 */
	private static class BannerLoader implements Runnable {
		/**
		 * Strong reference to the activity. The task is posted only between onStart and onStop,
		 * and only when not donated.
		 */
		private RouteList activity;

		private BannerLoader(RouteList activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Load an ad in the ad banner
			AdRequest adRequest = new AdRequest.Builder().build();
			// adView is non-null here, because onStart posts this task only when not donated, the
			// same case in which onCreate created the banner.
			activity.adView.loadAd(adRequest);
		}
	}

}
