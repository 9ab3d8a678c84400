/*
 * Exports recorded trails from the app's SQLite database as KML, GPX or CSV. startExport checks
 * external storage and starts one of three AsyncTasks. Each task builds its text in doInBackground
 * from one trail table, or, for KML and GPX, from every table listed in AllTables. A row whose Lat
 * equals UnitFormat.NO_VALUE splits a trail into segments: loadRoute turns a table into coordinate
 * strings for KML, and loadTrackSegments turns it into TrackPoint lists for GPX. onPostExecute
 * then broadcasts the outcome, may share the output through a chooser, and stops the export
 * service.
 */
package app.export;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.torlenex.android.pedometer.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gpx.GPXParser;
import gpx.beans.GPX;
import gpx.beans.Track;
import gpx.beans.TrackPoint;
import gpx.extensions.TrackExtensionParser;
import gpx.extensions.TrackPointExtensionParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Declared abstract and holding only static members and static nested classes, so it is used
 * through its static methods and tasks, never as an instance.
 */
public abstract class TrailExporter {
    // type 1 = KML, 2 = GPX, 3 = CSV (single trail only). A null routeName exports all trails.
    public static boolean startExport(Context context, String routeName, String tableName, 
    		Uri outputUri, File file, int type, boolean sendEmail, boolean openInEarth, ProgressDialog p) {
    	// Returns false only when external storage is not mounted. Otherwise it returns true, even
    	// when type is 3 with a null routeName, or type is outside 1 to 3, and no task starts. The
    	// export itself runs later on the AsyncTask thread, so true says nothing about whether the
    	// file was written; that result reaches the task's onExportFinished.
    	String state = Environment.getExternalStorageState();
    	// First, make sure we can write the file.
    	if(!state.equals(android.os.Environment.MEDIA_MOUNTED)){
    		return false;
    	}
    	// exportAll is passed to the KML and GPX tasks. It makes them walk AllTables and overwrite
    	// their routeName and tableName fields for each listed trail.
    	boolean exportAll;
    	if (routeName == null) {
    		exportAll = true;
    	} else {
    		exportAll = false;
    	}
    	switch(type){
    	  case(1):{
    		  new KmlExportTask(context, routeName, tableName, outputUri, file, sendEmail, p, exportAll, openInEarth).execute(new Void[0]);
    	  } break;
    	  case(2):{
    		  new GpxExportTask(context, routeName, tableName, outputUri, file, sendEmail, p, exportAll).execute(new Void[0]);
    	  } break;
    	  // CSV reads exactly one table, so when exportAll is set this case starts nothing and
    	  // startExport still returns true.
    	  case(3):{
    		  if(!exportAll)
    			  new CsvExportTask(context, routeName, tableName, outputUri, file, sendEmail, p).execute(new Void[0]);
    	  }
    	}
    	return true;
    }
    
    /*
     * Builds one RouteSegment per stretch of the trail. A row whose latitude is 
     * NO_VALUE marks the end of a segment (a split or pause). Each segment holds 
     * its coordinates as space-separated lng,lat,alt triples, and its speed, 
     * distance, time, seconds and calories as comma-separated lists.
     * Returns null when the table has no rows.
     */
    public static ArrayList loadRoute(Context c, String tableName) {
    	
    	// The StringBuffers collect the segment being built. At each pause row, and at the last
    	// row, their contents move into the current RouteSummary and RouteSegment, which are added
    	// to trail and then replaced with fresh objects.
    	ArrayList trail = new ArrayList();
    	RouteSummary summary = new RouteSummary();
    	RouteSegment routeSegment = new RouteSegment();
    	StringBuffer bCoords = new StringBuffer("");
    	StringBuffer bSpeed = new StringBuffer("");
    	StringBuffer bDistance = new StringBuffer("");
    	StringBuffer bTime = new StringBuffer("");
    	StringBuffer bSeconds = new StringBuffer("");
    	StringBuffer bCalories = new StringBuffer("");
    	String coords;
    	String speed;
    	String distance;
    	String time;
    	String secondsElapsed;
    	String burned;
    	
    	// No CREATE TABLE runs here, unlike in loadTrackSegments. The table named by tableName
    	// must already exist, or rawQuery throws an SQLiteException.
    	SQLiteDatabase db = DatabaseHolder.getDatabase(c.getApplicationContext());
		Cursor cursor = db.rawQuery("SELECT Lat, Lng, Time, Distance, "
				+ "RouteDate, Altitude, Calories, Speed, Seconds FROM "  
				+ tableName, null);
		// Callers treat null as "no trail". KmlExportTask skips such a table or stops, depending
		// on exportAll.
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null) cursor.close();
			return null;
		}
		double lat;
		double lng;
		double alt;
		double dist;
		double speedd;
		int seconds;
		double calories;
		String bTimeString;
		if(cursor.moveToFirst()){
			
			while(!cursor.isAfterLast()){
				
				lat = cursor.getDouble(cursor.getColumnIndexOrThrow("Lat"));
				lng = cursor.getDouble(cursor.getColumnIndexOrThrow("Lng"));
				alt = cursor.getDouble(cursor.getColumnIndexOrThrow("Altitude"));
				bTimeString = cursor.getString(cursor.getColumnIndexOrThrow("Time"));
				dist = cursor.getDouble(cursor.getColumnIndexOrThrow("Distance"));
				calories = cursor.getDouble(cursor.getColumnIndexOrThrow("Calories"));
				speedd = cursor.getDouble(cursor.getColumnIndexOrThrow("Speed"));
				seconds = cursor.getInt(cursor.getColumnIndexOrThrow("Seconds"));
				
				// Trace with rows P1, P2, pause, P3. P1 and P2 are appended. The pause row closes
				// a segment holding "lng1,lat1,alt1 lng2,lat2,alt2 ". P3 then starts a second
				// segment, which the last-row branch closes, so trail holds two RouteSegments.
				if(lat == UnitFormat.NO_VALUE){
					// we're at the end of a route segment, so prepare the
					// routeSegment object to be added to the trail ArrayList.
					if(cursor.moveToNext()){
						// Only bCoords is reset here. The other buffers are reset below, after
						// their contents have been copied into summary.
						coords = bCoords.toString();
						bCoords = new StringBuffer("");
						speed = bSpeed.toString();
						distance = bDistance.toString();
						time = bTime.toString();
						secondsElapsed = bSeconds.toString();
						burned = bCalories.toString();
						
						summary.speed = speed;
						summary.distance = distance;
						summary.time = time;
						summary.seconds = secondsElapsed;
						summary.calories = burned;
						routeSegment.summary = summary;
						bSpeed = new StringBuffer("");
						bDistance = new StringBuffer("");
						bTime = new StringBuffer("");
						bSeconds = new StringBuffer("");
						bCalories = new StringBuffer("");
						
						routeSegment.coordinates = coords;
						// A pause in the first row, or two pauses in a row, adds a segment whose
						// coordinates and lists are empty strings.
						trail.add(routeSegment);
						summary = new RouteSummary();
						routeSegment = new RouteSegment();		
						continue;
					} 
				} else {
					// Coordinates are written longitude first, as KML expects, with a space after
					// each triple. Every list value is followed by a comma, so each string ends
					// with a separator.
					bCoords.append(lng + "," + lat + "," + alt + " ");
					bSpeed.append(speedd + ",");
					bDistance.append(dist + ",");
					bTime.append(bTimeString + ",");
					bSeconds.append(seconds + ",");
					bCalories.append(calories + ",");
				}	 
				// The last row, whether a point or a pause, ends here, and the open segment is
				// added even when its buffers are empty.
				if(!cursor.moveToNext()){
					coords = bCoords.toString();
					speed = bSpeed.toString();
					distance = bDistance.toString();
					time = bTime.toString();
					secondsElapsed = bSeconds.toString();
					burned = bCalories.toString();
					summary.speed = speed;
					summary.distance = distance;
					summary.time = time;
					summary.seconds = secondsElapsed;
					summary.calories = burned;
					routeSegment.summary = summary;
					routeSegment.coordinates = coords;
					trail.add(routeSegment);
					cursor.close();
					return trail;
				}
			}
		}
		// Reached only if moveToFirst fails although getCount was above zero. It returns the empty
		// list, not null.
		cursor.close();
		return trail;
    }
    
    public static ArrayList loadTrackSegments(String tableName, Context c){
    	// Creating the table when it is missing makes the query below return an empty cursor for a
    	// trail that has no rows yet, instead of throwing. results is then empty.
    	SQLiteDatabase db = DatabaseHolder.getDatabase(c.getApplicationContext());
    	db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName 
    			+ " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");
    	
		Cursor cursor = db.rawQuery("SELECT Name, Lat, Lng, Time, Distance, "
				+ "RouteDate, Altitude, Calories, Speed, Seconds FROM "  
				+ tableName, null);
		
		ArrayList results = new ArrayList();
		ArrayList trackSegment = new ArrayList();
		if (cursor.moveToFirst()) {
			double lat, lng, alt, distance, speed, calories;
			int seconds;
			// A single TrackPoint is prepared ahead of time and replaced after each point is
			// stored, so each list entry is its own object.
			TrackPoint pt = new TrackPoint();
			while (true) {
				if (!cursor.isAfterLast()) {
					lat = cursor.getDouble(cursor.getColumnIndexOrThrow("Lat"));
					lng = cursor.getDouble(cursor.getColumnIndexOrThrow("Lng"));
					alt = cursor.getDouble(cursor.getColumnIndexOrThrow("Altitude"));
					seconds = cursor.getInt(cursor.getColumnIndexOrThrow("Seconds"));
					calories = cursor.getDouble(cursor.getColumnIndexOrThrow("Calories"));
					distance = cursor.getDouble(cursor.getColumnIndexOrThrow("Distance"));
					speed = cursor.getDouble(cursor.getColumnIndexOrThrow("Speed"));
					
					// Check for Track Pause pt:
					if (lat == UnitFormat.NO_VALUE) {
						// The cursor has to advance here because continue skips the moveToNext at
						// the bottom. If the pause was the last row, the next pass sees
						// isAfterLast, skips the body, and its moveToNext returns false, which
						// ends the loop. A segment that is still empty at a pause is dropped, so
						// consecutive pauses add nothing.
						cursor.moveToNext();
						if(trackSegment.size() > 0) {
							results.add(trackSegment);
						}
						trackSegment = new ArrayList();
						continue;
					} 
					pt.setLatitude(lat);
					pt.setLongitude(lng);
					pt.setElevation(alt);
					// Per-point statistics are attached as string values under the extension id.
					// The TrackPoint itself gets only latitude, longitude and elevation; no time
					// is set on it.
					HashMap<String, String> bundle = new HashMap<String, String>();
					bundle.put("distance", String.valueOf(distance));
					bundle.put("calories", String.valueOf(calories));
					bundle.put("seconds", String.valueOf(seconds));
					// clock holds the same Seconds value as seconds, passed through
					// UnitFormat.formatElapsed.
					bundle.put("clock", UnitFormat.formatElapsed(seconds));
					bundle.put("speed", String.valueOf(speed));
					pt.addExtensionData("track_point_extension_id", bundle);

					trackSegment.add(pt);
					
					// Without a new instance, the next row's setters would change the point
					// already stored in trackSegment, and every entry would end up as the same
					// object.
					pt = new TrackPoint();
				}
				// When the rows run out, the open segment is added unless it is empty (a table
				// ending in a pause row), so no empty track is written.
				if(!cursor.moveToNext()){
					if(trackSegment.size() > 0) {
						results.add(trackSegment);
					}
					break;
				}
			}
		}
		cursor.close();
		return results;
    }
    
    /**
     * Writes one GPX document containing every segment of one trail, or of all trails in
     * AllTables, as separate tracks. The Boolean result is passed to onExportFinished on the main
     * thread.
     */
    public static class GpxExportTask extends AsyncTask {
    	private Context context;
    	private ProgressDialog progressDialog;
    	private Uri outputUri;
    	private File file;
    	private boolean sendEmail;
    	private String routeName;
    	private boolean exportAll;
    	private String tableName;
    	
    	
    	public GpxExportTask(Context context, String routeName, String tableName, Uri outputUri,
    			File file, boolean sendEmail, ProgressDialog progressDialog, boolean exportAll) {
    		this.routeName = routeName;
    		this.tableName = tableName;
    		this.file = file;
    		this.context = context;
    		this.sendEmail = sendEmail;
    		this.progressDialog = progressDialog;
    		this.exportAll = exportAll;
    		this.outputUri = outputUri;
    	}
    	
		@Override
		public void onPostExecute(Object routeOutput) {
			// doInBackground always returns a Boolean from writeGpx, so this cast holds.
			onExportFinished((Boolean)routeOutput);
		}
		
		@Override
		public Object doInBackground(Object[] arg) {
			return writeGpx((Void[]) arg);
		}
		
        /**
         * Opens the output, builds a GPX object with one Track per segment, serializes it once at
         * the end, and on SDK P and below asks the media scanner to index the file. Each trail's
         * description is built from its first and last rows and its altitude range.
         */
        public Boolean writeGpx(Void ... params) {
        	OutputStream fos = null;
        	try {
        	
        		// On SDK P and below the caller must pass file; above it, outputUri must point to
        		// a writable content Uri. onExportFinished later shares the same target.
        		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
					fos = new FileOutputStream(file);
				} else {
					fos = context.getContentResolver().openOutputStream(outputUri);
				}
				GPX gpxDoc = new GPX();
        		gpxDoc.setCreator("Walking Odometer Pro for Android");
            	gpxDoc.setVersion("1.1");
	
            	// The two extension parsers are registered before writeGPX. They handle the
            	// track_point_extension_id and track_extension_id data added below.
            	GPXParser writer = new GPXParser();
            	
            	// Extension writers for the track point and track statistics data
             	writer.addExtensionParser(new TrackPointExtensionParser());
            	writer.addExtensionParser(new TrackExtensionParser());
            	
				SQLiteDatabase db = DatabaseHolder.getDatabase(context.getApplicationContext());
            	// Without a table name, only AllTables is created. That happens only for
            	// export-all, where each listed table is created inside the loop.
            	if(tableName != null)
            	db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName 
            			+ " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");
				db.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, "
					+ "Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
				Cursor cursor = null;
				boolean hasData = true;
				// Trails are visited in case-insensitive Name order. An empty AllTables sets
				// hasData false, and the method returns false before anything is written.
				if(exportAll){
					cursor = db.rawQuery("SELECT Name, TableName, Date, Distance, Time FROM AllTables "
							+ "ORDER BY Name COLLATE NOCASE", null);
					if(!cursor.moveToFirst()){
						hasData = false;
					}
					
				} 
				// No trails, or a file that could not be written, returns false. onExportFinished
				// reports it as having no trails to export.
				if(!hasData) {
					fos.close();
					cursor.close();
					return false;
				}
					
					// In single-trail mode the body runs once and ends at the break below, before
					// cursor, which is null in that mode, is read.
					do {
						if (exportAll) {
							// tableName and routeName are overwritten on each pass, so after an
							// export-all they hold the last listed trail.
							tableName = cursor.getString(cursor.getColumnIndexOrThrow("TableName"));
							db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName 
								 + " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");
							routeName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
						}
						// Speed is not selected here. Per-point speed comes from
						// loadTrackSegments, which reads the table again.
						Cursor c = db.rawQuery("SELECT Name, Lat, Lng, Time, Distance, "
							+ "RouteDate, Altitude, Calories, Seconds FROM "  + tableName, null);
						
						int startTimeSeconds;
						double startDist;
						double hi;
						double lo;
						double alt, cals;
						String routeDate;
						String routeDescription;
						
						// The first row supplies the starting Seconds and Distance. hi and lo both
						// start at its altitude, and later rows widen that range.
						if (c.moveToFirst()) {
							startTimeSeconds = c.getInt(c.getColumnIndexOrThrow("Seconds"));
							hi = c.getDouble(c
									.getColumnIndexOrThrow("Altitude"));
							startDist = c.getDouble(c
									.getColumnIndexOrThrow("Distance"));
							lo = hi;
							
							// A one-row trail gets its description here with zero distance and
							// zero elapsed time, because its start and end values come from the
							// same row.
							if (c.isLast()) {
								routeDate = c.getString(c
										.getColumnIndexOrThrow("RouteDate"));
								int endTimeSeconds = c.getInt(c.getColumnIndexOrThrow("Seconds"));
								cals = c.getDouble(c
										.getColumnIndexOrThrow("Calories"));
								
								// Calculate distance (for description field):
								double distance = c.getDouble(c.getColumnIndexOrThrow("Distance"))
										- startDist;
								String length = UnitFormat.roundKilometers(distance) + " km";
								
								SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);				
								// Check user preferences and set explanatory text strings accordingly
								String feet = "meters";
								// When unit_pref is unset, the default "us" applies, so altitudes
								// are converted with metersToFeet and the length is rebuilt from
								// metersToMiles.
								if(prefs.getString("unit_pref", "us").equals("us")){
									feet = "feet";
									hi = UnitFormat.metersToFeet(hi);
									lo = UnitFormat.metersToFeet(lo);	
									length = UnitFormat.metersToMiles(distance) + " mi";
								}
								String calories = prefs.getString("energy_unit_pref", "calories");
								// The last row's Calories value is used as stored, truncated to
								// int. For kJ it is multiplied by 4.184, so 250 becomes
								// (int)1046.0, that is 1046 kJ.
								int cal = (int)cals;
								if(!calories.equals("calories")){
									calories = "kJ";
									cal = (int)(cal * 4.184);
								} else {
									calories = "Calories";
								}
								
								// Prepare time:
								int newSeconds = endTimeSeconds - startTimeSeconds;
								String formattedTime = UnitFormat.formatElapsed(newSeconds);

								routeDescription = context.getString(R.string.date_colon) + ": " + routeDate +
								" | " + context.getString(R.string.distance_colon) + ": " + length + 
								" | " + context.getString(R.string.clock) + ": " + formattedTime +
								" | " + context.getString(R.string.min_alti_colon) + ": " + lo + " " + feet +
								" | " + context.getString(R.string.max_alti_colon) + ": " + hi + " " + feet +
								" | " + context.getString(R.string.calories_colon) + ": " + cal + " " + calories;
								
								c.close();
							} else {
								// With more rows, both strings stay empty until the loop below
								// reaches the last row and fills them in.
								routeDescription = "";
								routeDate = "";
							}
						} else {
							// An empty table starts hi and lo at opposite extremes. No row
							// follows, so the loop never runs and the description stays empty.
							hi = -1000000;
							startDist = 0;
							lo = 1000000;
							routeDescription = "";
							routeDate = "";
							startTimeSeconds = 0;
						}
						
						// For a one-row trail the cursor is already on its only row, so moveToNext
						// fails immediately and the description built above is kept.
						while(c.moveToNext()) {
							alt = c.getDouble(
									c.getColumnIndexOrThrow("Altitude"));
							if (alt > hi)
					        	hi = alt;
					        if (alt < lo)
					        	lo = alt;
					        // Same computation as the one-row branch, but with the end values from
					        // the last row and the altitude range seen across all rows.
					        if (c.isLast()) {
								routeDate = c.getString(c
										.getColumnIndexOrThrow("RouteDate"));
								int endTimeSeconds = c.getInt(c.getColumnIndexOrThrow("Seconds"));
								double endDistance = c.getDouble(c.getColumnIndexOrThrow("Distance"));
								cals = c.getDouble(c
										.getColumnIndexOrThrow("Calories"));
								
								// Calculate distance (for description field):
								double distance = endDistance - startDist;
								String length = UnitFormat.roundKilometers(distance) + " km";
								
								SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);				
								// Check user preferences and set explanatory text strings accordingly
								String feet = "meters";
								if(prefs.getString("unit_pref", "us").equals("us")){
									feet = "feet";
									hi = UnitFormat.metersToFeet(hi);
									lo = UnitFormat.metersToFeet(lo);	
									length = UnitFormat.metersToMiles(distance) + " mi";
								}
								String calories = prefs.getString("energy_unit_pref", "calories");
								int cal = (int)cals;
								if(!calories.equals("calories")){
									calories = "kJ";
									cal = (int)(cal * 4.184);
								} else {
									calories = "Calories";
								}
								
								// Prepare time:
								int newSeconds = endTimeSeconds - startTimeSeconds;
								String formattedTime = UnitFormat.formatElapsed(newSeconds);

								routeDescription = context.getString(R.string.date_colon) + ": " + routeDate +
								" | " + context.getString(R.string.distance_colon) + ": " + length + 
								" | " + context.getString(R.string.clock) + ": " + formattedTime +
								" | " + context.getString(R.string.min_alti_colon) + ": " + lo + " " + feet +
								" | " + context.getString(R.string.max_alti_colon) + ": " + hi + " " + feet +
								" | " + context.getString(R.string.calories_colon) + ": " + cal + " " + calories;
								
								c.close();
							} 
						}
						// Also covers the empty-table path, where c was not closed above.
						c.close();
						String description = routeDescription;
						String trackName = routeName;

						String segmentTrackName = trackName;
						int segmentCount = 0;
						
						// Reads the table again, already split at pause rows, with empty segments
						// dropped. A trail with no points adds no Track.
						ArrayList<ArrayList> trackSegments = loadTrackSegments(tableName, context);
						for(ArrayList rs : trackSegments){
							// Example: three segments of trail "Walk" are named "Walk", then
							// "Walk" plus the track string and 2, then the same with 3.
							if(segmentCount > 0){
								segmentTrackName = trackName + " " + context.getString(R.string.track) + " " + (segmentCount + 1);
							}
							segmentCount++;
							
							Track trackSegment = new Track();
							trackSegment.setName(segmentTrackName);
							trackSegment.setDescription(description);
							// Every segment of a trail carries the same description and routeDate.
							// routeDate is the last row's RouteDate, or empty when the trail has
							// fewer than two rows.
							trackSegment.addExtensionData("track_extension_id", routeDate);
							trackSegment.setTrackPoints(rs);
							gpxDoc.addTrack(trackSegment);
						}
						
				    	// In single-trail mode the loop ends here, so the cursor.moveToNext in the
				    	// condition is never reached with a null cursor.
				    	if(!exportAll)
				    		break;
					} while(cursor.moveToNext()); 
					if(cursor != null)cursor.close();
				
				
				
				// A failed write returns false, as a caught IOException does, and the stream is still
				// flushed and closed.
				try {
					// Any exception from serializing makes the method return false. The finally
					// block still flushes and closes fos before that value is returned.
					writer.writeGPX(gpxDoc, fos);
				} catch (Exception e) {
					return false;
				} finally {
					if (fos != null) {
						fos.flush();
						fos.close();
					}
				}
				// Only a File target is scanned. A content Uri written on newer SDKs is left to
				// the content resolver. The scan callback does nothing.
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
					if(file != null){
							
						MediaScannerConnection.scanFile(context, 
					                new String[] { file.getAbsolutePath() }, null,
					                new MediaScannerConnection.OnScanCompletedListener() {
					            public void onScanCompleted(String path, Uri uri) {
					            }
					        });
					}
				}
			} catch (IOException e) {
				// Covers failures to open the output and errors from flush or close in the finally
				// block above.
				return false;
			}
			return true;
		}
		
	    /**
	     * Runs on the main thread. Both branches broadcast close_progress and stop the export
	     * service by explicit component name, so each run ends the service whatever the outcome.
	     */
	    public void onExportFinished(Boolean result) {
	    	LocalBroadcastManager bs;
	    	// false means AllTables had no rows or the file could not be written. The user is told
	    	// there is nothing to export, the progress dialog is closed and the export service is
	    	// stopped.
	    	if(!result){
	    		Intent backIntent = new Intent(
					"export_result");
				backIntent.putExtra("message", "You have no trails to export.");
				bs = LocalBroadcastManager.getInstance(context);
				bs.sendBroadcast(backIntent);
				backIntent = new Intent(
				"close_progress");
				bs.sendBroadcast(backIntent);
				// The Intent names the service class explicitly, so stopService reaches only that
				// component.
				Intent i = new Intent();
				i.setClassName(
					"com.torlenex.android.pedometer",
					"com.torlenex.android.pedometer.FileExportService");
				context.stopService(i);
			} else {
				bs = LocalBroadcastManager.getInstance(context);
				// When the file is to be emailed, no success message is sent, because the share
				// chooser opens instead.
				if(!sendEmail) {
		    		Intent backIntent = new Intent(
						"export_result");
					String message = "Your activities have been exported successfully.";
					backIntent.putExtra("message", message);
					bs.sendBroadcast(backIntent);
				}
				Intent backIntent = new Intent(
				"close_progress");
				bs.sendBroadcast(backIntent);
		    	if (sendEmail) {
					// EXTRA_EMAIL is given an empty string, so the mail app opens with no
					// recipient filled in.
					final String emailTo = "";
					final String subj = context.getResources()
					.getString(R.string.email_subject);
					final String body = context.getResources()
					.getString(R.string.email_full_progress);
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			    	i.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
			    	i.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
					i.putExtra(android.content.Intent.EXTRA_TEXT, body);
					Uri uri;
					// The shared Uri must match where writeGpx wrote: a FileProvider Uri for the
					// File on P and below, otherwise the caller's content Uri.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			    		uri = FileProvider.getUriForFile(
			    			   	 context, "com.torlenex.android.pedometer.fileprovider", file); 
			    	} else {
			    		uri = outputUri;
			    	}
					// Every activity that can handle the send intent is granted read and write
					// access to the Uri, so whichever app the user picks can open the attachment.
					List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

				    for (ResolveInfo resolveInfo : resInfoList) {
				        String packageName = resolveInfo.activityInfo.packageName;
				        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				    }
			    	i.putExtra(Intent.EXTRA_STREAM, uri);
					Intent chooser = Intent.createChooser(i, context.getResources()
							.getString(R.string.send_mail));
					// FLAG_ACTIVITY_NEW_TASK is needed here because context may not be an
					// Activity, and Android rejects startActivity from other contexts without it.
					chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(chooser);
				} 
				
				Intent i = new Intent();
				i.setClassName(
					"com.torlenex.android.pedometer",
					"com.torlenex.android.pedometer.FileExportService");
				context.stopService(i);
			}
	    }
    }
    
	/**
	 * Writes one KML document holding, for each trail, a point placemark at its first row and one
	 * line placemark per segment. The document may then be shared or opened in a viewer app.
	 */
	public static class KmlExportTask extends AsyncTask {
		private Context context;
    	private ProgressDialog progressDialog;
    	private File file;
    	private Uri outputUri;
    	private String routeName;
    	private String tableName;
    	private boolean sendEmail;
    	private boolean succeeded = false;
    	private boolean exportAll;
    	private boolean openInEarth;
    	
    	public KmlExportTask(Context context, String routeName, String tableName, Uri outputUri,
    			File file, boolean sendEmail, ProgressDialog progressDialog, boolean exportAll, boolean openInEarth) {
    		this.routeName = routeName;
    		this.tableName = tableName;
    		this.file = file;
    		this.context = context;
    		this.sendEmail = sendEmail;
    		this.progressDialog = progressDialog;
    		this.exportAll = exportAll;
    		this.openInEarth = openInEarth;
    		this.outputUri = outputUri;
    	}
    	
		@Override
		public void onPostExecute(Object result) {
			onExportFinished((Boolean)result);
		}

		@Override
		public Object doInBackground(Object[] arg) {
			return writeKml((Void[]) arg);
		}
		
    	/**
    	 * Builds the whole KML in memory: a header with styles, then per trail a point placemark
    	 * and the segment lines from loadRoute, then the closing tags. The string is written in
    	 * one pass to a content Uri or a File. Returns false when AllTables is empty or the write
    	 * fails.
    	 */
    	public Boolean writeKml(Void ... params) {
			String title = routeName;

			
			// In single-trail mode the document name is the route name. For export-all it is the
			// output's display name without its extension. The File's name is used instead on P
			// and below, or whenever openInEarth is set.
			if (exportAll) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !openInEarth) {
					title = MediaFileUtils.getDisplayName(context, outputUri);
					// The name must contain a dot: "trails.kml" becomes "trails", while a name
					// without one makes substring(0, -1) throw.
					title = title.substring(0, title.lastIndexOf("."));
				} else {
					title = file.getName();
					title = title.substring(0, title.lastIndexOf("."));
				}
					
			} 
			
			// The document name is HTML-encoded so characters such as & or < in a title don't
			// break the XML. The style ids declared here are the ones randomLineStyle returns and
			// the point placemarks reference.
			String beginNetworkRouteText =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\n" +
			"<kml xmlns=\"http://www.opengis.net/kml/2.2\" " + "\n" +
			"xmlns:gx=\"http://www.google.com/kml/ext/2.2\" " + "\n" +
			"xmlns:kml=\"http://www.opengis.net/kml/2.2\" " + "\n" +
			"xmlns:atom=\"http://www.w3.org/2005/Atom\">" + "\n" +
			"<Document>" + "\n" +
			"<name>" + TextUtils.htmlEncode(title) + " / " + "Walking Odometer Pro" +
			"</name>" + "\n" +
			"<Style id=\"yellowLineGreenPoly\">" + "\n" +
			"<LineStyle>" + "\n" +
			"<color>ff00ffff</color>" + "\n" +
			"<width>7</width>" + "\n" +
			"</LineStyle>" + "\n" +
			"<PolyStyle>" + "\n" +
			"<color>ff00ff00</color>" + "\n" +
			"</PolyStyle>" + "\n" +
			"</Style>" + "\n" +
			"<Style id=\"redLineGreenPoly\">" + "\n" +
			"<LineStyle>" + "\n" +
			"<color>ffff0000</color>" + "\n" +
			"<width>7</width>" + "\n" +
			"</LineStyle>" + "\n" +
			"<PolyStyle>" + "\n" +
			"<color>ff00ff00</color>" + "\n" +
			"</PolyStyle>" + "\n" +
			"</Style>" + "\n" +
			"<Style id=\"blueLineGreenPoly\">" + "\n" +
			"<LineStyle>" + "\n" +
			"<color>ffff0000</color>" + "\n" +
			"<width>7</width>" + "\n" +
			"</LineStyle>" + "\n" +
			"<PolyStyle>" + "\n" +
			"<color>ff00ff00</color>" + "\n" +
			"</PolyStyle>" + "\n" +
			"</Style>" + "\n" +
			"<Style id=\"purpleLineGreenPoly\">" + "\n" +
			"<LineStyle>" + "\n" +
			"<color>ff9900ff</color>" + "\n" +
			"<width>7</width>" + "\n" +
			"</LineStyle>" + "\n" +
			"<PolyStyle>" + "\n" +
			"<color>ff00ff00</color>" + "\n" +
			"</PolyStyle>" + "\n" +
			"</Style>" + "\n" +
			"<Style id=\"greenLineGreenPoly\">" + "\n" +
			"<LineStyle>" + "\n" +
			"<color>ffff0000</color>" + "\n" +
			"<width>7</width>" + "\n" +
			"</LineStyle>" + "\n" +
			"<PolyStyle>" + "\n" +
			"<color>ff00ff00</color>" + "\n" +
			"</PolyStyle>" + "\n" +
			"</Style>" + "\n" +
			"<Style id=\"cyanLineGreenPoly\">" + "\n" +
			"<LineStyle>" + "\n" +
			"<color>ff00ffff</color>" + "\n" +
			"<width>7</width>" + "\n" +
			"</LineStyle>" + "\n" +
			"<PolyStyle>" + "\n" +
			"<color>ff00ff00</color>" + "\n" +
			"</PolyStyle>" + "\n" +
			"</Style>" + "\n" +
			"<Style id=\"brownLineGreenPoly\">" + "\n" +
			"<LineStyle>" + "\n" +
			"<color>ff00ffff</color>" + "\n" +
			"<width>7</width>" + "\n" +
			"</LineStyle>" + "\n" +
			"<PolyStyle>" + "\n" +
			"<color>ff00ff00</color>" + "\n" +
			"</PolyStyle>" + "\n" +
			"</Style>" + "\n" +
			"<Style id=\"WalkingOdometerProIcon\">" + "\n" +
			"<IconStyle>" + "\n" +
			"<scale>2</scale>" + "\n" +
			"<Icon>" + "\n" +
			"<href>" + "https://www.odometer.example/walking_odometer_pro_icon.png" + "</href>" + "\n" +
			"</Icon>" + "\n" +
			"</IconStyle>" + "\n" +
			"</Style>" + "\n";
			
			StringBuilder networkRouteWriter = 
				new StringBuilder(beginNetworkRouteText);
			
			SQLiteDatabase db = DatabaseHolder.getDatabase(context.getApplicationContext());
			db.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, "
				+ "Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");
			Cursor cursor = null;
			
			// Same ordering as the GPX task. An empty AllTables returns false, and
			// onExportFinished reports that there are no trails.
			if(exportAll){
				cursor = db.rawQuery("SELECT Name, TableName, Date, Distance, Time FROM AllTables "
						+ "ORDER BY Name COLLATE NOCASE", null);
				if(!cursor.moveToFirst()){
					cursor.close();
					succeeded = false;
					return false;
				}
			}

			String descriptionString;
			// In single-trail mode cursor is null and the loop leaves through a break before the
			// condition is evaluated.
			do {
				if (exportAll) {
					tableName = cursor.getString(cursor.getColumnIndexOrThrow("TableName"));
					db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName 
						 + " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");
					routeName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
				}

				// Prepare <placemark> description data
				descriptionString = "";
				Cursor c = db.rawQuery("SELECT Name, Lat, Lng, Time, Distance, "
					+ "RouteDate, Altitude, Calories, Seconds FROM "  + tableName, null);
				// An empty trail writes no placemark. In a do-while, continue jumps to the
				// cursor.moveToNext condition, so the next listed trail is processed. On the last
				// one, break and continue both end the loop.
				if(c == null || c.getCount() == 0) {
					if(c != null) c.close();
					if (exportAll) {
						if (cursor.isLast()) {
							break;
						} else {
							continue;
						}
					} else
						break;
				} 
				int startTimeSeconds;
				double startDist;
				double startCals;
				String longitude;
				String latitude;
				// The point placemark's name is the encoded route name. Its description is added
				// below once the rows have been read.
				String newText = "<Placemark>" + "\n" +
				"<name>" + TextUtils.htmlEncode(routeName) + "</name>" + "\n" +
				"<description>";
				// The sentinels are replaced by the first row's altitude, so hi and lo always come
				// from real rows here.
				double hi = -1000000;
				double lo = 1000000;
				double alt;
				
				// The first row gives the placemark's position and the start values that later
				// rows are measured from.
				if(c.moveToFirst()){
					double startLat = c.getDouble(c.getColumnIndexOrThrow("Lat"));
					double startLng = c.getDouble(c.getColumnIndexOrThrow("Lng"));
					double startAlt = c.getDouble(c.getColumnIndexOrThrow("Altitude"));
					startDist = c.getDouble(c.getColumnIndexOrThrow("Distance"));
					startTimeSeconds = c.getInt(c.getColumnIndexOrThrow("Seconds"));
					startCals = c.getDouble(c.getColumnIndexOrThrow("Calories"));
					latitude = String.valueOf(startLat);
					longitude = String.valueOf(startLng);
					if(startAlt > hi) hi = startAlt;
					if(startAlt < lo) lo = startAlt;
					if(latitude.equals("")){
						break;
					}
				} else {
					latitude = "0";
					startDist = 0;
					startCals = 0;
					longitude = "0";
					startTimeSeconds = 0;
				}
				// Description values are computed only at the last row. A one-row trail keeps an
				// empty description.
				while(c.moveToNext()) {
					alt = c.getDouble(c.getColumnIndexOrThrow("Altitude"));
					if (alt > hi)
			        	hi = alt;
			        if (alt < lo)
			        	lo = alt;
					if (c.isLast()) {
						String routeDate = c.getString(c.getColumnIndexOrThrow("RouteDate"));
						double endDistance = c.getDouble(c.getColumnIndexOrThrow("Distance"));
						
						// Prepare time:
						int newSeconds = c.getInt(c.getColumnIndexOrThrow("Seconds")) - startTimeSeconds;
						String formattedTime = UnitFormat.formatElapsed(newSeconds);
						// Unlike the GPX task, calories are measured from the first row: 300 at
						// the end minus 50 at the start gives 250, or 1046 kJ after conversion.
						double cals = c.getDouble(c.getColumnIndexOrThrow("Calories")) - startCals;
						PreferenceManager.getDefaultSharedPreferences(context).getString("unit_pref", "metric");
						
						// Calculate distance (for description field):
						double distance = endDistance - startDist;
						String length = UnitFormat.roundKilometers(distance) + " km";
						
						SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);				
						// Check user preferences and set explanatory text strings accordingly
						String feet;
						// As in the GPX task, an unset unit_pref counts as "us", so altitudes are
						// given in feet and the length in miles.
						if(prefs.getString("unit_pref", "us").equals("us")){
							hi = UnitFormat.metersToFeet(hi);
							lo = UnitFormat.metersToFeet(lo);	
							length = UnitFormat.metersToMiles(distance) + " mi";
							feet = "feet";
						} else {
							feet = "meters";
						}
						String calories = prefs.getString("energy_unit_pref", "calories");
						int cal = (int)cals;
						if(!calories.equals("calories")){
							cal = (int)(cal * 4.184);
							calories = "kJ";
						} else {
							calories = "Calories";
						}

							
							// Build the route description:
							descriptionString =
							context.getString(R.string.date_colon) + ": " + routeDate + 
							" | " + context.getString(R.string.distance_colon) + ": " + length + 
							" | " + context.getString(R.string.clock) + ": " + formattedTime +
							" | " + context.getString(R.string.min_alti_colon) + ": " + lo + " " + feet +
							" | " + context.getString(R.string.max_alti_colon) + ": " + hi + " " + feet +
							" | " + context.getString(R.string.calories_colon) + ": " + cal + " " + calories;

						c.close();
					}
				}
				// Closes c again after its close in the last-row branch. This call is the one that
				// covers one-row trails.
				c.close();

							
				final String descr = 
					descriptionString;
				
				// The LookAt camera values are fixed and don't depend on the trail. The point is
				// placed at the first row's longitude and latitude with a constant altitude of 80,
				// clamped to the ground.
				networkRouteWriter.
				// Route placemark data gets added to the StringBuilder string here:
				append(newText).append(descr).append("</description>").append("\n")
				.append("<LookAt>").append("\n")
				.append("<longitude>").append(longitude).append("</longitude>")
				.append("\n")
				.append("<latitude>").append(latitude).append("</latitude>")
				.append("\n")
				.append("<altitude>").append(0).append("</altitude>")
				.append("\n")
				.append("<heading>").append("-148.4122922628044")
				.append("</heading>").append("\n")
				.append("<tilt>").append("40.5575073395506").append("</tilt>")
				.append("\n")
				.append("<range>").append("500.6566641072245").append("</range>")
				.append("\n")
				.append("</LookAt>").append("\n")
				.append("<styleUrl>").append("#WalkingOdometerProIcon").append("</styleUrl>").append("\n")
				.append("<Point>").append("\n")
				.append("<coordinates>").append(longitude)
						  .append(",").append(latitude).append(",").append("80").append("</coordinates>")
						  .append("\n")
						  .append("<altitudeMode>").append("clampToGround").append("</altitudeMode>")
							  .append("\n")
							  .append("<extrude>").append("1").append("</extrude>")
								  .append("\n");
				// Close the <Point> and <placemark> tags.
				networkRouteWriter.append("</Point>").append("\n");
				networkRouteWriter.append("</Placemark>").append("\n");
				// The table is read a second time, now split into segments. A null result means
				// the trail has no rows, and the same skip-or-stop rule as above applies.
				ArrayList trail = loadRoute(context, tableName);
				if (trail != null) {
					// Any null entries are removed before the segment loop, so each r below is a
					// RouteSegment.
					trail.removeAll(Collections.singleton(null));
				} else {
					if (exportAll) {
						if (cursor.isLast()) {
							break;
						} else {
							continue;
						}
					} else
						break;
				}
				// Pick a random line style for this trail's segments
				String lineStyle = randomLineStyle();			
			    String trackName = routeName;
					RouteSegment r;
					int currentSegment = 0;
					String segmentRouteName;
					
					for(Iterator it = trail.iterator(); it.hasNext();){
						r = (RouteSegment)it.next();
						if (r == null) {
							if (exportAll) {
								if (cursor.isLast()) {
									break;
								} else {
									continue;
								}
							} else
								break;
						}
						// Segment names follow the GPX scheme: the first keeps the route name, and
						// later ones add the track string and a number starting at 2.
						if(currentSegment > 0){
							segmentRouteName = trackName + " " + context.getString(R.string.track) + " " + (currentSegment + 1);
						} else {
							segmentRouteName = trackName;
						}
						currentSegment++;
						
						
						networkRouteWriter.append("<Placemark>").append("\n");
						networkRouteWriter.append("<name>" + TextUtils.htmlEncode(segmentRouteName) + "");
						networkRouteWriter.append("</name>").append("\n");	
						networkRouteWriter.append("<description>");
						networkRouteWriter.append(descr);
						networkRouteWriter.append("</description>").append("\n");
						networkRouteWriter.append("<LookAt>")
						.append("\n")
						.append("<longitude>").append(longitude).append("</longitude>")
						.append("\n")
						.append("<latitude>").append(latitude).append("</latitude>")
						.append("\n")
						.append("<altitude>").append(0).append("</altitude>")
						.append("\n")
						.append("<heading>").append("-125.7518698668815")
						.append("</heading>").append("\n")
						.append("<tilt>").append("44.61038665812578").append("</tilt>")
						.append("\n")
						.append("<range>").append("4451.842204068102").append("</range>")
						.append("\n")
						.append("</LookAt>").append("\n");
						networkRouteWriter.append("<styleUrl>").append(lineStyle)
						.append("</styleUrl>").append("\n");
						// The comma-separated per-point lists from loadRoute are stored as named
						// Data values, each with its trailing comma.
						networkRouteWriter.append("<ExtendedData>").append("\n");
						networkRouteWriter.append("<Data name=\"speedstring\">").append("\n")
						.append("<value>").append(r.summary.speed).append("</value>")
						.append("\n")
						.append("</Data>").append("\n");
						networkRouteWriter.append("<Data name=\"caloriestring\">")
						.append("\n").append("<value>").append(r.summary.calories)
						.append("</value>").append("\n").append("</Data>")
						.append("\n");
						networkRouteWriter.append("<Data name=\"formattedtimestring\">")
						.append("\n")
						.append("<value>").append(r.summary.time).append("</value>")
						.append("\n").append("</Data>").append("\n");
						networkRouteWriter.append("<Data name=\"distancestring\">")
						.append("\n").append("<value>").append(r.summary.distance)
						.append("</value>").append("\n").append("</Data>")
								.append("\n");
						networkRouteWriter.append("<Data name=\"secondsstring\">")
						.append("\n").append("<value>").append(r.summary.seconds)
						.append("</value>").append("\n").append("</Data>")
								.append("\n");
						networkRouteWriter.append("</ExtendedData>").append("\n");
						
							
						// tessellate and clampToGround make the line follow the terrain.
						// r.coordinates is the space-separated lng,lat,alt list built by
						// loadRoute.
						networkRouteWriter.append("<LineString>")
						.append("\n")
						.append("<extrude>").append("0").append("</extrude>")
						.append("\n")
						.append("<tessellate>").append("1").append("</tessellate>")
								  .append("\n")
								  .append("<altitudeMode>").append("clampToGround").append("</altitudeMode>")
									  .append("\n")
									  .append("<coordinates>")
									  .append("\n").append(r.coordinates)
											  .append("\n").append("</coordinates>")
											  .append("\n")
											  .append("</LineString>")
											  .append("\n");									  
						networkRouteWriter.append("</Placemark>")
						.append("\n");
											
						
				}
						// In single-trail mode the loop stops after one trail. Otherwise the
						// condition moves to the next AllTables row.
						if (!exportAll)
							break;
			} while(cursor.moveToNext()); 
			if(cursor != null) cursor.close();
			// The closing tags are added only once, after all trails.
			String route = networkRouteWriter.append("\n").
			append("</Document>").append("\n").append("</kml>").toString();
			
			// The content Uri is used only above SDK P when the file is not headed for a viewer
			// app. openInEarth always writes the File, because onExportFinished builds its
			// FileProvider Uri from file.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !openInEarth) {
				OutputStream os = null;
				InputStream is = null;
				try {
					os = context.getContentResolver().openOutputStream(outputUri);
					// getBytes uses the platform default charset, which is UTF-8 on Android and
					// matches the encoding declared in the XML prolog.
					byte[] buff = route.getBytes();
					InputStream ins = new ByteArrayInputStream(buff);
					// The bytes are copied through buffered streams in 1024-byte chunks until read
					// returns -1.
					byte[] dataBuffer = new byte[1024];
					is = new BufferedInputStream(ins);
					int nRead = 0;
					os = new BufferedOutputStream(os);

					while ((nRead = is.read(dataBuffer, 0, dataBuffer.length)) != -1) {
						os.write(dataBuffer, 0, nRead);
					}
				} catch(Exception e) {
					Log.i("ExpErr", e.getMessage());
					return false;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
		
						}
					}
					if (os != null) {
						try {
							os.flush();
							os.close();
						} catch (IOException e) {
							return false;
						}
					}
				}
			} else {
				// The File path needs file to be non-null, and a failed open, write or close makes
				// the method return false.
				BufferedWriter output = null;
				try {
					FileWriter fileWriter = new FileWriter(file);
					output = new BufferedWriter(fileWriter);
					output.write(route, 0, route.length());
				} catch (IOException e) {
					Log.i("ExpErr", e.getMessage());
					return false;
				} finally {
					if (output != null) {
						try {
							output.flush();
							output.close();
						} catch (IOException e) {
							return false;
						}
					}
				}
		    	// Asks the media scanner to index the new file. The callback does nothing.
		    	MediaScannerConnection.scanFile(context, 
		                new String[] { file.getAbsolutePath() }, null,
		                new MediaScannerConnection.OnScanCompletedListener() {
		            public void onScanCompleted(String path, Uri uri) {
		            }
		        });
			}
			succeeded = true;
			return true;
    	
    	}

	    /**
	     * Same flow as the GPX task's handler. The success broadcast is also skipped when the file
	     * is opened in a viewer, and a viewer launch can follow the share chooser.
	     */
	    public void onExportFinished(Boolean result) {
	    	LocalBroadcastManager bs;
	    	if(!result){
	    		Intent backIntent = new Intent(
					"export_result");
				backIntent.putExtra("message", "You have no trails to export.");
				bs = LocalBroadcastManager.getInstance(context);
				bs.sendBroadcast(backIntent);
				backIntent = new Intent(
				"close_progress");
				bs.sendBroadcast(backIntent);
				Intent i = new Intent();
				i.setClassName(
					"com.torlenex.android.pedometer",
					"com.torlenex.android.pedometer.FileExportService");
				context.stopService(i);
			} else {
				bs = LocalBroadcastManager.getInstance(context);
				// A success message appears only when neither a chooser nor a viewer follows.
				if(!sendEmail && !openInEarth) {
		    		Intent backIntent = new Intent(
						"export_result");
					String message = "Your activities have been exported successfully.";
					backIntent.putExtra("message", message);
					bs.sendBroadcast(backIntent);
				}
				Intent backIntent = new Intent(
				"close_progress");
				bs.sendBroadcast(backIntent);
		    	if (sendEmail) {
					final String emailTo = "";
					final String subj = context.getResources()
					.getString(R.string.email_subject);
					final String body = context.getResources()
					.getString(R.string.email_full_progress);
					Intent i = new Intent(Intent.ACTION_SEND);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					i.setType("text/plain");
			    	i.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
			    	i.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
					i.putExtra(android.content.Intent.EXTRA_TEXT, body);
					Uri uri;
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			    		uri = FileProvider.getUriForFile(
			    			   	 context, "com.torlenex.android.pedometer.fileprovider", file); 
			    	} else {
			    		uri = outputUri;
			    	}
					List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			
				    for (ResolveInfo resolveInfo : resInfoList) {
				        String packageName = resolveInfo.activityInfo.packageName;
				        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				    }
			    	i.putExtra(Intent.EXTRA_STREAM, uri);
					Intent chooser = Intent.createChooser(i, context.getResources()
							.getString(R.string.send_mail));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(chooser);
				} 
		    	// Sets the KML MIME type and limits the view intent to one package. The read and
		    	// write grants go to each activity that resolves the intent.
		    	if(openInEarth) {
		    		Intent i = new Intent(Intent.ACTION_VIEW);
					i.setPackage("com.google.earth");
					// The Uri always comes from file, whatever the SDK, which is why writeKml
					// writes the File whenever openInEarth is set.
					Uri uri = FileProvider.getUriForFile(context, "com.torlenex.android.pedometer.fileprovider", file);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo resolveInfo : resInfoList) {
						String packageName = resolveInfo.activityInfo.packageName;
						context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					i.setDataAndType(uri, "application/vnd.google-earth.kml+xml");
					context.startActivity(i);
					// A long toast is shown right after the viewer is launched.
					String message = context.getResources().getString(R.string.google_earth_full_warning);
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		    	}
				
				Intent i = new Intent();
				i.setClassName(
					"com.torlenex.android.pedometer",
					"com.torlenex.android.pedometer.FileExportService");
				context.stopService(i);
			}
	    }
    }
    
    /**
     * Returns one of the seven style ids declared in the KML header, so every styleUrl a placemark
     * uses points to a style that exists.
     */
    public static String randomLineStyle() {
    	Random r = new Random();
    	// nextInt(7) + 1 yields 1 to 7. Cases 1 to 6 pick a named style, and 7 keeps the default
    	// "#blueLineGreenPoly", so each style has a one in seven chance.
    	int newStyle = r.nextInt(7) + 1;
    	String lineStyle = "#blueLineGreenPoly";
		switch(newStyle) {
			case(1):
				lineStyle = "#yellowLineGreenPoly";
			break;
			case(2):
				lineStyle = "#purpleLineGreenPoly";
			break;
			case(3):
				lineStyle = "#redLineGreenPoly";
			break;
			case(4):
				lineStyle = "#cyanLineGreenPoly";
			break;
			case(5):
				lineStyle = "#brownLineGreenPoly";
			break;
			case(6):
				lineStyle = "#greenLineGreenPoly";
			break;
		}
		return lineStyle;
    }
	
	/**
	 * Writes one trail table as CSV, one row per point, with units and energy taken from the
	 * user's preferences. Only started by startExport for a named route.
	 */
	public static class CsvExportTask extends AsyncTask {
		private Context context;
    	private ProgressDialog progressDialog;
    	private File file;
    	private Uri outputUri;
    	private String routeName;
    	private String tableName;
    	private boolean sendEmail;
    	
    	
    	public CsvExportTask(Context context, String routeName, String tableName, Uri outputUri,
    			File file, boolean sendEmail, ProgressDialog progressDialog) {
    		this.routeName = routeName;
    		this.tableName = tableName;
    		this.file = file;
    		this.context = context;
    		this.sendEmail = sendEmail;
    		this.progressDialog = progressDialog;
    		this.outputUri = outputUri;
    	}
    	
		@Override
		public void onPostExecute(Object result) {
			onExportFinished((Boolean)result);
		}
		
		@Override
		public Object doInBackground(Object[] arg) {
			return writeCsv((Void[]) arg);
		}
		
    	/**
    	 * Builds a header and one line per row in a StringBuffer, then writes it to a File on P
    	 * and below or to outputUri otherwise. The header labels and the conversion factors come
    	 * from the same preference checks, so column titles and values always agree.
    	 */
    	public Boolean writeCsv(Void ... params) {
			SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
			// The default here is "metric", so with unit_pref unset the CSV uses km and meters,
			// while the KML and GPX descriptions use the "us" default.
			String units = prefs.getString("unit_pref", "metric");				
			String calories = prefs.getString("energy_unit_pref", "calories");
			SQLiteDatabase db = DatabaseHolder.getDatabase(context.getApplicationContext());
			// Creating the table when it is missing gives an empty cursor instead of a query
			// error. The output then stays unwritten and the method still returns true.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName 
					+ " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");

			Cursor cursor = db.rawQuery("SELECT Name, Lat, Lng, Time, Distance, RouteDate, Altitude, "
					+ "Calories, Speed, Seconds FROM "  + tableName, null);
			
			// These localized header labels are replaced below by their mile, feet, joule or mph
			// versions when the preferences call for them.
			String dist = context.getString(R.string.distance_kilometers);
			String alt = context.getString(R.string.altitude_meters);
			String cal = context.getString(R.string.burned);
			// These are conversion factors from the stored values: 0.001 gives km, 0.000621371
			// gives miles, altitudeFactor = 3.28084 gives feet, and energyFactor = 4.184 gives kJ.
			double distanceFactor = 0.001;
			double altitudeFactor = 1;
			double energyFactor = 1;
			if(!calories.equals("calories")){
				cal = context.getString(R.string.burned_joules);
				energyFactor = 4.184;
			} 
			if(units.equals("us")){
				dist = context.getString(R.string.distance_miles);
				alt = context.getString(R.string.altitude_feet);
				altitudeFactor = 3.28084;
				distanceFactor = 0.000621371;
			}
			String simpleSpeed = context.getString(R.string.cruising_speed);
			if(units.equals("us")){
				simpleSpeed = context.getString(R.string.cruising_speed_mph);
			}
	    
		    // 3.6 and 2.23694 convert a speed in meters per second to km/h or to mph, matching the
		    // speed header chosen above.
		    double speedConv = 3.6;
		    if(units.equals("us")){
		    	speedConv = 2.23694;
		    }
			
			// The header has nine columns, in the same order as the values appended for each
			// point.
			StringBuffer route = new StringBuffer("Route Name," + "Latitude" + ","
					+ "Longitude" + "," + dist + ","
					+ "Route Date" + "," + alt
					+ "," + cal + "," + simpleSpeed + "," + "Time Elapsed" + "\n");

			double lat, lng, power, cals;
			String bTime;
			String bDist;
			String bDate;
			String bAlt;
			// With no rows nothing is written. writeCsv still returns true, so onExportFinished
			// sends the success message.
			if(cursor.moveToFirst()){

				while(true){

					String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
					lat = cursor.getDouble(cursor.getColumnIndexOrThrow("Lat"));
					// A pause row becomes an empty line, so segments appear as blocks separated by
					// blank lines.
					if(lat == UnitFormat.NO_VALUE){
						route.append("\n");
					} else {
						lng = cursor.getDouble(cursor.getColumnIndexOrThrow("Lng"));
						bTime = cursor.getString(cursor.getColumnIndexOrThrow("Time"));
						// Rounds to three decimals. 1500 with factor 0.001 gives 1.5. With
						// 0.000621371, 1500 gives 0.9320565, and round(932.0565) / 1000.0 gives
						// 0.932.
						bDist = String.valueOf(Math.round(cursor.getDouble(cursor.getColumnIndexOrThrow("Distance")) * distanceFactor * 1000.0) / 1000.0);
						bDate = cursor.getString(cursor.getColumnIndexOrThrow("RouteDate"));
						// bAlt holds the altitude rounded to whole units and printed as a double,
						// e.g. 100 in feet becomes 328.0.
						bAlt = String.valueOf((double) Math.round(cursor.getDouble(cursor.getColumnIndexOrThrow("Altitude")) * altitudeFactor));
						power = cursor.getDouble(cursor.getColumnIndexOrThrow("Calories"));
						// Math.round returns a long that is stored in a double, so 100 with factor
						// 4.184 gives 418.4, rounded to 418, printed as "418.0".
						cals = Math.round(power * energyFactor);
						String cal1 = String.valueOf(cals);
						// Rounds to one decimal: a stored 1.4 times 3.6 gives 5.04, times 10 is
						// 50.4, which rounds to 50 and is printed as 5.0.
						String cSpeed = String.valueOf(Math.round(cursor.getDouble(cursor.getColumnIndexOrThrow("Speed")) * speedConv * 10)/(double)10);
						// Seconds is written in the formatElapsed form rather than as a raw count.
						String secs = UnitFormat.formatElapsed(cursor.getInt(cursor.getColumnIndexOrThrow("Seconds")));
						route.append(name + "," + String.valueOf(lat) + "," + String.valueOf(lng) + "," + 
								bDist + "," + bDate + "," + bAlt + "," + cal1 + "," + cSpeed + "," + secs + "\n");
						
					}
					if(!cursor.moveToNext()){
						break;
					}
				}		
				cursor.close();
	
				// The output target follows the same SDK split as the GPX task, so the caller must
				// supply file on P and below and outputUri above it.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
					String output = route.toString();
					BufferedWriter withWriter = null;
		            try {
	    				FileWriter fw = new FileWriter(file);
	    				withWriter = new BufferedWriter(fw);
	    				withWriter.write(output, 0, output.length());
	    		 	}catch (IOException e) {
	    		 		return false;
	    		 	} finally {
	    		 		if (withWriter != null) {
	    		 			try { withWriter.flush();
	    		 			      withWriter.close();
	    		 			} catch (IOException e) { return false; }
	    		 		}
	    		 	} 
				} else {
					OutputStream os = null;
					InputStream is = null;
					byte[] buff = new byte[1024];
					try {
						// The text is encoded with the platform default charset and copied in
						// 1024-byte chunks into the content Uri's stream.
						InputStream ins = new ByteArrayInputStream(route.toString().getBytes());
						is = new BufferedInputStream(ins);
						os = context.getContentResolver().openOutputStream(outputUri);
						os = new BufferedOutputStream(os);
									    
						int read = 0;
									   
						while( (read  = is.read(buff, 0, buff.length)) != -1) {
							os.write(buff, 0, read);
						}
					} catch (Exception e) {
						return false;
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
									
							}
						}
						if (os != null) {
							try {
								os.flush();
								os.close();
							} catch (IOException e) {
								return false;
							}
						}
					}
				
				}
			}
			return true;
    	}

	    // false means the file could not be written: no success message and no chooser, but the
	    // progress dialog is closed and the export service stopped.
	    public void onExportFinished(Boolean result) {
	    	LocalBroadcastManager bs;
				bs = LocalBroadcastManager.getInstance(context);
				// Unlike the other tasks, a false result sends no message here. It only closes the
				// progress dialog and stops the service below.
				if(!sendEmail && result) {
		    		Intent backIntent = new Intent(
						"export_result");
					String message = "Your activities have been exported successfully.";
					backIntent.putExtra("message", message);
					bs.sendBroadcast(backIntent);
				}
				Intent backIntent = new Intent(
				"close_progress");
				bs.sendBroadcast(backIntent);
		    	if (sendEmail && result) {
					final String emailTo = "";
					final String subj = context.getResources()
					.getString(R.string.email_subject);
					final String body = context.getResources()
					.getString(R.string.email_activity_csv);
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			    	i.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
			    	i.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
					i.putExtra(android.content.Intent.EXTRA_TEXT, body);
					Uri uri;
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			    		uri = FileProvider.getUriForFile(
			    			   	 context, "com.torlenex.android.pedometer.fileprovider", file); 
			    	} else {
			    		uri = outputUri;
			    	}
					List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			
				    for (ResolveInfo resolveInfo : resInfoList) {
				        String packageName = resolveInfo.activityInfo.packageName;
				        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				    }
			    	i.putExtra(Intent.EXTRA_STREAM, uri);
					Intent chooser = Intent.createChooser(i, context.getResources()
						.getString(R.string.send_mail));
					chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(chooser);
				} 
				
				Intent i = new Intent();
				i.setClassName(
					"com.torlenex.android.pedometer",
					"com.torlenex.android.pedometer.FileExportService");
				context.stopService(i);

	    }
    }
    
    /**
     * One stretch of a trail between pause rows, as built by loadRoute and read by writeKml.
     */
    public static class RouteSegment {
    	/**
    	 * Space-separated lng,lat,alt triples, ready for a KML coordinates element. Empty for a
    	 * segment that had no points.
    	 */
    	public String coordinates;
    	public RouteSummary summary;

    	/**
    	 * Package-private, so only code in this package creates segments.
    	 */
    	RouteSegment() {}
    }
    
    /**
     * Per-point values for one segment, each stored as a comma-separated list with a trailing
     * comma, in the same order as the coordinates.
     */
    public static class RouteSummary {
    	public String speed;
    	public String seconds;
    	public String calories;
    	public String time;
    	public String distance;
    }
    
    
}
