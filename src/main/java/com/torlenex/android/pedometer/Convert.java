/*
 * Static helpers turn raw values into display values: dp and pixels by screen density, meters into
 * miles, kilometers or a labelled distance, speeds into mph or km/h, and seconds to and from an
 * hh:mm:ss clock. They keep no state, and convertSecondsToClock hands its formatting to
 * convertHoursMinsSecsToClock.
 */
package com.torlenex.android.pedometer;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class Convert {

	/**
	 * -9999 lies outside every valid latitude and longitude.
	 */
	public static double IMPOSSIBLE_COORDINATE = -9999;
	
	public static int convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // 160 dpi is the baseline density, so at 320 dpi 10 dp becomes 20 px.
	    float px = dp * (metrics.densityDpi / 160f);
	    return Math.round(px);
	}
	
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	public static double convertMetersToMiles(double sm) {
		double miles = sm * 0.000621371;
		// Rounds to two decimals: 1609 m gives 0.99977 miles, 99.977 rounds to 100, and 1.0 is
		// returned.
		miles = Math.round(miles * 100.0);
		miles = miles / 100.0;
		return miles;
	}
	
	public static double convertMetersToKm(double sm) {
		double Km = sm / 1000;
		Km = Math.round(Km * 100.0);
		Km = Km / 100.0;
		return Km;
	}

	public static String convertHoursMinsSecsToClock(int hours, int mins, int secs) {
		
		String horas, mints, sca;
		
		// Signs are dropped and each part is padded to two digits: (1, 5, 30) and (-1, -5, -30)
		// both give "01:05:30"; hours of 100 or more keep all their digits.
		sca = String.valueOf(Math.abs(secs));
		mints = String.valueOf(Math.abs(mins));
		horas = String.valueOf(Math.abs(hours));
		
		if (Math.abs(secs) < 10)
			sca = "0" + sca;
		if (Math.abs(mins) < 10)
			mints = "0" + mints;
		if (Math.abs(hours) < 10)
			horas = "0" + horas;
		
		return (horas + ":" + mints + ":" + sca);
	}
	
	public static String convertSecondsToClock(long secs) {
		// 3725 s gives 1 hour, and the 125 s left give 2 minutes and 5 seconds, so "01:02:05".
		int hours = (int) (secs / 3600);
		int mins = (int) (secs % 3600) / 60;
		int sca = (int) (secs % 3600) % 60;
		return convertHoursMinsSecsToClock(hours, mins, sca);
	}
	
	public static String convertMetersToUnits(long sm, String units) {
		String distance = "";
		// Any units value other than "metric" takes the imperial branch. 1234 m shows "1.234 km"
		// in metric; in imperial, 100 m shows "328 ft" and 1609 m shows "1.0 mi".
		if (units.equals("metric")) {
			if(sm < 100) {
				distance = sm + " m";
			} else {
				double m = Math.round((sm*1000)/1000);
				distance = m/1000 + " km";
			}
		} else {
			if(sm < 161) {
				sm = Math.round(sm * 3.28084);
				distance = sm + " ft";
			} else {
				double miles = Math.round(((sm*1000) * 0.000621371));
				distance = miles / 1000 + " mi";
			}
		}
		return distance;
	}
	
	public static double convertMetersPerSecondToUnits(double sm, String units) {
		double localSpeed;
		// 2.23694 converts m/s to mph and 3.6 converts m/s to km/h, each rounded to one decimal:
		// 1.5 m/s gives 3.4 mph or 5.4 km/h.
		if (!units.equals("metric")) {
			localSpeed = sm * 2.23694;
			localSpeed = Math.round(localSpeed * 10);
			localSpeed = localSpeed / 10;
		} else {
			localSpeed = sm * 3.6;
			localSpeed = Math.round(localSpeed * 10);
			localSpeed = localSpeed / 10;
		}
		return localSpeed;
	}
	
	public static String convertMsToFormattedDate(long ms) {
	 	DateFormat dateFormatter;
	 	// Uses the default locale's short style and the default time zone, so the same instant can
	 	// show a different day on a device in another zone.
	 	dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		long thenMs;
		Date d = new Date();
		d.setTime(ms);
		thenMs = d.getTime();
		TimeZone local = TimeZone.getDefault();
		dateFormatter.setTimeZone(local);
		String formattedDate = dateFormatter.format(thenMs);
		return formattedDate;
	}
	
	public static int convertSecondsToHours(long seconds) {
		int hours = (int) Math.round(((double) seconds) / 3600);
		return hours;
	}
	
	public static double convertClockToSeconds(String clock) {
		String sHours, sMins, sSecs;
		String[] hms = clock.split(":");
		double seconds = 0;
		// The string must split into exactly three parts. "01:02:05" gives 3725, and parts may be
		// fractional; any other shape, or a part that fails to parse, returns 0.
		if(hms.length == 3) {
			sHours = hms[0];
			sMins = hms[1];
			sSecs = hms[2];
			try {
				seconds = (Double.valueOf(sHours) * 60 * 60) + (Double.valueOf(sMins) * 60) + (Double.valueOf(sSecs));
			} catch (Exception e) {
				// malformed clock: keep 0
			}
		} 
		return seconds;
	}
}
