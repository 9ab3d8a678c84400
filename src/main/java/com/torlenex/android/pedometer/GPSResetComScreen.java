/*
 * Shows a full-screen layout whose button handler opens a fixed store-listing URL and then closes
 * the screen. Pressing Back instead reads the kind, date and location held by the shared
 * ActivityStats instance, adds a fixed set of keyword tags, hands them to a launcher from
 * ReportFactory and closes the screen. onCreate initialises ReportFactory, and this happens before
 * the Back handler asks it for a launcher.
 */
package com.torlenex.android.pedometer;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import t1.ActivityStats;
import t1.ReportFactory;
import t1.ReportLauncher;

public class GPSResetComScreen extends Activity {

	public void getGPSResetCom(View view) {
		Intent gpsIntent = new Intent(Intent.ACTION_VIEW);
		gpsIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.gpsreset"));
		startActivity(gpsIntent);
		// Finishing right after startActivity takes this screen off the back stack, so coming back
		// from the store returns to the previous activity.
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.gps_reset_com_layout);
		
		ReportFactory.init(GPSResetComScreen.this);
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
  	      if (keyCode == KeyEvent.KEYCODE_BACK) {
  	    	  
  	  ActivityStats stats = ActivityStats.getInstance();
  	  ActivityStats.ActivityKind kind = stats.getKind();
  	  Date date = stats.getDate();
  	  Location location = stats.getLocation();
  	  // Keywords passed along with the collected stats
  	  Set<String> tags = new HashSet<String>();
  	  tags.add("car");
  	  tags.add("automobile");
  	  tags.add("auto");
  	  tags.add("speedometer");
  	  tags.add("meters");
  	  tags.add("odometer");
  	  tags.add("distance");
  	  tags.add("gadgets");
  	  tags.add("speed");
  	  tags.add("tools");
  	  tags.add("racing");
  	  tags.add("race");
  	  tags.add("walking");
  	  tags.add("exercise");
  	  tags.add("vehicle");
  	  tags.add("instrument");
  	  tags.add("instruments");
  	  
  	  ReportLauncher reporter = ReportFactory.createLauncher();
  	  reporter.setStats(stats.withKind(kind).withDate(date).withLocation(location).withTags(tags));
  	  reporter.launch(this);
  	  
  	  finish();

  	  }
  	  return super.onKeyDown(keyCode, event);
  }

}
