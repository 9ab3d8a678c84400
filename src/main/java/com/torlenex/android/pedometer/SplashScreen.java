package com.torlenex.android.pedometer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class SplashScreen extends Activity {

	private Handler animationHandler;
	private Handler splashHandler;
	private RunningFeetRunnable rfr;
	private SplashRunnable sr;
	private final int REQUEST_CODE = 87342;
	private boolean firstAnimation = true;

	protected void onCreate(Bundle savedInstanceState) {

		// Remove the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean skipThis = prefs.getBoolean("splash_screen_pref", false);
		
		// if we have elected to skip the splash screen, go to the main menu
		if(skipThis) {
			
			Intent intent = new Intent(this, MainGrid.class);
			startActivityForResult(intent, REQUEST_CODE);
			
		} else {

		// Hide the status bar on pre-Jelly Bean devices.
		if (Build.VERSION.SDK_INT < 16) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Hide the status bar on post-Jelly Bean devices.
		if (Build.VERSION.SDK_INT >= 16) {
			View decorView = getWindow().getDecorView();
			// Hide the status bar.
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
		}

		setContentView(R.layout.splash_screen_layout);
		
		

		// Find my screen pixels.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		// Make necessary changes to compensate for a screen resolution more or less than 360 x 640.
		double fudgeFactorWidth = (double) Convert.convertPixelsToDp(screenWidth, this) / 360;
		double fudgeFactorHeight = (double) Convert.convertPixelsToDp(screenHeight, this) / 640;

		// Find the textviews.
		TextView appName = (TextView) findViewById(R.id.app_name);
		TextView dsSoftware = (TextView) findViewById(R.id.ds_software);
		ViewGroup footprintHolder = (ViewGroup) findViewById(R.id.footprint_holder);

		// Adjust the textview sizes to compensate for the error in screen resolution.
		appName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Convert.convertPixelsToDp((appName.getTextSize() * (float) fudgeFactorWidth), this));
		dsSoftware.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Convert.convertPixelsToDp(dsSoftware.getTextSize() * (float) fudgeFactorWidth, this));

		// Find the image:
		ImageView aboutImage = (ImageView) findViewById(R.id.about_image);
		// Get its layout parameters.
		ViewGroup.LayoutParams aboutParams = aboutImage.getLayoutParams();
		// Scale the logo to the correct size.
		int aboutHeight = aboutParams.height;
		aboutParams.width = aboutParams.height = (int) (aboutHeight * fudgeFactorWidth);
		// Assign the scaled parameters to the image.
		aboutImage.setLayoutParams(aboutParams);

		// Find the feet that represent the animation of the app opening.
		ImageView lfp1 = (ImageView) findViewById(R.id.left_footprint1);
		ImageView lfp2 = (ImageView) findViewById(R.id.left_footprint2);
		ImageView rfp1 = (ImageView) findViewById(R.id.right_footprint1);
		ImageView rfp2 = (ImageView) findViewById(R.id.right_footprint2);

		// Scale the footprint holder's height.
		ViewGroup.LayoutParams footprintHolderParams = footprintHolder.getLayoutParams();
		double footHolderHeight = footprintHolderParams.height;
		footprintHolderParams.height = (int) (footHolderHeight * fudgeFactorHeight);
		footprintHolder.setLayoutParams(footprintHolderParams);

		// Populate an array with the feet.
		final ImageView[] footprintArray = { lfp1, rfp1, lfp2, rfp2 };

		// Adjust each foot so that they compensate for the error in screen resolution.
		for (ImageView view : footprintArray) {
			// get the view's width and height from the layout XML:
			ViewGroup.LayoutParams params = view.getLayoutParams();
			int width = params.width;
			int height = params.height;

			// adjust the width and height:
			params.width = (int) (width * fudgeFactorWidth);
			params.height = (int) (height * fudgeFactorHeight);
		}

		// Create an animation that fades the feet, for initial setting of the animation.
		AlphaAnimation fade = new AlphaAnimation(1, 0);

		// Create an animation that reverses a fade.
		AlphaAnimation appear = new AlphaAnimation(0, 1);
		appear.setDuration(0);
		appear.setFillAfter(true);

		// Define its parameters so that the footprints are invisible during the animation.
		fade.setDuration(0);
		fade.setFillAfter(true);

		// Fade the footprints.
		for (ImageView iv : footprintArray) {
			iv.startAnimation(fade);
		}

		AnimationUtils.currentAnimationTimeMillis();

		// Create the animation for the first left foot.
		AnimationSet as = new AnimationSet(false);
		as.setFillAfter(true);

		// Create the fade for the footprint animation.
		AlphaAnimation fade2 = new AlphaAnimation(1, 0);
		fade2.setFillAfter(true);
		fade2.setDuration(500);
		fade2.setStartOffset(1000);

		// Create an appear-quickly animation for the footprint animation.
		AlphaAnimation appearFirst = new AlphaAnimation(0, 1);
		appearFirst.setDuration(0);
		appearFirst.setFillAfter(true);

		// Add the animations to the set.
		as.addAnimation(appearFirst);
		as.addAnimation(fade2);

		// Create the animation for the first right foot.
		AlphaAnimation appear2 = new AlphaAnimation(0, 1);
		appear2.setFillAfter(true);
		appear2.setDuration(0);
		appear2.setStartOffset(0);

		// Create the fade for the footprint animation.
		AlphaAnimation fade3 = new AlphaAnimation(1, 0);
		fade3.setFillAfter(true);
		fade3.setDuration(500);
		fade3.setStartOffset(1000);

		// Create the animation set.
		AnimationSet aa2 = new AnimationSet(false);
		aa2.setFillAfter(true);
		// Add the animations to the set.
		aa2.addAnimation(appear2);
		aa2.addAnimation(fade3);

		// Create the animation for the second left foot.
		AlphaAnimation appear3 = new AlphaAnimation(0, 1);
		appear3.setFillAfter(true);
		appear3.setDuration(0);
		appear3.setStartOffset(0);

		// Create the fade for the footprint animation.
		AlphaAnimation fade4 = new AlphaAnimation(1, 0);
		fade4.setFillAfter(true);
		fade4.setDuration(500);
		fade4.setStartOffset(1000);

		// Create the animation set
		AnimationSet aa3 = new AnimationSet(false);
		aa3.setFillAfter(true);
		aa3.addAnimation(appear3);
		aa3.addAnimation(fade4);

		// Create the animation for the second right foot.
		AlphaAnimation appear4 = new AlphaAnimation(0, 1);
		appear4.setFillAfter(true);
		appear4.setDuration(0);
		appear4.setStartOffset(0);

		// Create the fade for the footprint animation.
		AlphaAnimation fade5 = new AlphaAnimation(1, 0);
		fade5.setFillAfter(true);
		fade5.setDuration(500);
		fade5.setStartOffset(1000);

		AnimationSet aa4 = new AnimationSet(false);
		aa4.setFillAfter(true);
		aa4.addAnimation(appear4);
		aa4.addAnimation(fade5);

		// Start the footprint animation after a short delay.
		animationHandler = new Handler();
		rfr = new RunningFeetRunnable(this, footprintArray, fade, fade2, fade3, fade4, fade5, appear, appear2, appear3, appear4, as, aa2, aa3, aa4);
		animationHandler.postDelayed(rfr, 500);

		// Set a handler to stop the animation and end this activity after a period of time.
		splashHandler = new Handler();
		sr = new SplashRunnable(this);
		splashHandler.postDelayed(sr, 1700);
		
		}
	}

	protected void onPause() {
		super.onPause();

		if (animationHandler != null && rfr != null) {
			animationHandler.removeCallbacks(rfr);
		}

		if (sr != null && splashHandler != null) {
			splashHandler.removeCallbacks(sr);
		}

		finish();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CODE) {
			finish();
		}

	}

	private static class RunningFeetRunnable implements Runnable {

		private SplashScreen parentCls;
		private ImageView[] footprintArray;
		private AlphaAnimation fade;
		private AlphaAnimation fade2;
		private AlphaAnimation fade3;
		private AlphaAnimation fade4;
		private AlphaAnimation fade5;
		private AlphaAnimation appear;
		private AlphaAnimation appear2;
		private AlphaAnimation appear3;
		private AlphaAnimation appear4;
		private AnimationSet as;
		private AnimationSet aa2;
		private AnimationSet aa3;
		private AnimationSet aa4;

		private RunningFeetRunnable(SplashScreen parentCls, ImageView[] footprintArray, AlphaAnimation fade, AlphaAnimation fade2, AlphaAnimation fade3,
				AlphaAnimation fade4, AlphaAnimation fade5, AlphaAnimation appear, AlphaAnimation appear2, AlphaAnimation appear3,
				AlphaAnimation appear4, AnimationSet as, AnimationSet aa2, AnimationSet aa3, AnimationSet aa4) {
			this.parentCls = parentCls;
			this.footprintArray = footprintArray;
			this.fade = fade;
			this.fade2 = fade2;
			this.fade3 = fade3;
			this.fade4 = fade4;
			this.fade5 = fade5;
			this.appear = appear;
			this.appear2 = appear2;
			this.appear3 = appear3;
			this.appear4 = appear4;
			this.as = as;
			this.aa2 = aa2;
			this.aa3 = aa3;
			this.aa4 = aa4;
		}

		public void run() {

			// Reset each animation so it can run again.
			fade.reset();
			fade2.reset();
			fade3.reset();
			fade4.reset();
			fade5.reset();
			appear.reset();
			appear2.reset();
			appear3.reset();
			appear4.reset();
			as.reset();
			aa2.reset();
			aa3.reset();
			aa4.reset();

			long startTime = AnimationUtils.currentAnimationTimeMillis();

			// Set the offset so the footprints are a half-second in delay from each other.
			as.setStartTime(startTime);
			aa2.setStartTime(startTime + 500);
			aa3.setStartTime(startTime + 1000);
			aa4.setStartTime(startTime + 1500);

			if (parentCls.firstAnimation) {
				for (ImageView iv : footprintArray) {
					iv.clearAnimation();
				}
				parentCls.firstAnimation = false;
			}

			// Run the animations.
			footprintArray[0].setAnimation(as);
			footprintArray[1].setAnimation(aa2);
			footprintArray[2].setAnimation(aa3);
			footprintArray[3].setAnimation(aa4);

		}

	}

	private static class SplashRunnable implements Runnable {

		private SplashScreen parentCls;

		private SplashRunnable(SplashScreen parentCls) {
			this.parentCls = parentCls;
		}

		public void run() {

			// Stop the animation handler.
			if (parentCls.animationHandler != null && parentCls.rfr != null) {
				parentCls.animationHandler.removeCallbacks(parentCls.rfr);
			}

			// On first use, show the setup screens; otherwise go to the main menu.
			boolean usingAppForFirstTime = PreferenceManager.getDefaultSharedPreferences(parentCls.getApplicationContext())
					.getBoolean("usingAppForFirstTime", true);
			Intent intent;
			if (usingAppForFirstTime) {
				intent = new Intent(parentCls, SetupPagingActivity.class);
			} else {
				intent = new Intent(parentCls, MainGrid.class);
			}

			parentCls.startActivity(intent);

			// Slide out the splash screen and slide in the next screen:
			parentCls.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			// End this activity.
			parentCls.finish();

		}

	}

}
