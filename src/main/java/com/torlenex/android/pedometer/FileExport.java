/*
 * Exports recorded walking trails from the SQLite route database into KML, GPX or CSV files on
 * external storage, and can then offer the file through a share chooser. exportWalkingActivityData
 * checks that storage is mounted and starts one AsyncTask for the chosen format. Each task builds
 * the file off the UI thread and dismisses the caller's progress dialog in onPostExecute. A null
 * trail name (KML and GPX only) walks every table listed in AllTables in name order. Rows whose
 * latitude equals Convert.IMPOSSIBLE_COORDINATE act as segment separators: getCoordinateString and
 * getTrackPoints split on them into separate KML line placemarks or GPX tracks, and the CSV writer
 * turns them into blank lines. Per-trail summaries (date, distance, time, elevation, energy) are
 * built from the first and last rows, in units chosen by shared preferences.
 */
package com.torlenex.android.pedometer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import gpx.GPXParser;
import gpx.beans.GPX;
import gpx.beans.Track;
import gpx.beans.Waypoint;
import gpx.extensions.TrackExtensionParser;
import gpx.extensions.TrackPointExtensionParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

/**
 * Holds only static members and static nested classes, and being abstract it cannot be
 * instantiated directly; callers use the static methods and construct the writer tasks.
 */
public abstract class FileExport {

	/**
	 * Format codes passed as fileType to exportWalkingActivityData; a value outside these three
	 * matches no case, so no task starts even though the method still returns true.
	 */
	public static final int KML = 1;
	public static final int GPX = 2;
	public static final int CSV = 3;

	/**
	 * Returns false only when external storage is not mounted. Otherwise it starts the writer and
	 * returns true at once, before any file is written, so the outcome of the write is reported
	 * only by the task's onPostExecute. progDlg is handed to the task, which dismisses it when
	 * finished.
	 */
	public static boolean exportWalkingActivityData(
			Context context,
			String trailName,
			String tableName,
			File outputFile,
			int fileType,
			boolean email,
			ProgressDialog progDlg) {

		// MEDIA_MOUNTED is the state in which external storage is both readable and writable; any
		// other state, such as read-only or removed, aborts before a task is created.
		String state = Environment.getExternalStorageState();
		// Check for external storage.

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return false;
		}

		// A null trailName switches the KML and GPX writers into all-trails mode, where they read
		// trail and table names from AllTables instead of the passed values.
		boolean exportAllTrails = false;

		if (trailName == null) {
			exportAllTrails = true;
		}
		switch (fileType) {
		case KML:
			new FileExport.KmlFileWriter(
					context,
					trailName,
					tableName,
					outputFile,
					email,
					progDlg,
					exportAllTrails).execute();
			break;
		case GPX:
			new FileExport.GpxFileWriter(
					context,
					trailName,
					tableName,
					outputFile,
					email,
					progDlg,
					exportAllTrails).execute();
			break;
		case CSV:
			// The CSV writer exports a single table only, so with a null trailName no CSV task is
			// started.
			if (!exportAllTrails) {
				new FileExport.CsvFileWriter(
						context,
						trailName,
						tableName,
						outputFile,
						email,
						progDlg).execute();
			}
			break;
		}

		// True here means storage was mounted and the format switch ran, not that a file was
		// produced.
		return true;
	}

	/**
	 * Reads every row of the table and splits them into segments at separator rows, returning one
	 * package per segment. Each package has a KML coordinate string of "lng,lat,alt " tuples plus
	 * five comma-terminated value lists in the same point order. Returns null for an empty table,
	 * so callers must check. Example: rows A, B, separator, C give two packages, "lngA,latA,altA
	 * lngB,latB,altB " and "lngC,latC,altC ".
	 */
	public static ArrayList<KmlCoordinateStringsAndExtendedData> getCoordinateString(Context context, String tableName) {

		// Parallel buffers, one entry per point, each entry followed by a comma, so the nth value
		// of every list belongs to the nth coordinate tuple.
		StringBuffer timeElapsedBetweenPoints = new StringBuffer("");
		StringBuffer latTimesLng = new StringBuffer("");
		StringBuffer speedMetersPerHour = new StringBuffer("");
		StringBuffer calories = new StringBuffer("");
		StringBuffer time = new StringBuffer("");
		StringBuffer distanceMeters = new StringBuffer("");

		ArrayList<KmlCoordinateStringsAndExtendedData> dataPackageList = new ArrayList<KmlCoordinateStringsAndExtendedData>();
		MyExtendedData extendedData = new MyExtendedData();
		KmlCoordinateStringsAndExtendedData combinedData = new KmlCoordinateStringsAndExtendedData();

		SQLiteDatabase database = RouteDatabase.getInstance(context.getApplicationContext());
		// The table name is concatenated straight into the SQL, so it must be a valid identifier
		// for an existing table or rawQuery throws.
		Cursor cursor = database.rawQuery("SELECT Lat, Lng, Time, Distance, RouteDate, Altitude, Calories, Speed, Seconds FROM " + tableName, null);

		// An empty table yields null rather than an empty list; the KML writer treats null as
		// "nothing to draw" for that trail.
		if ((cursor == null) || (cursor.getCount() == 0)) {
			Log.i("Cursor_Count", "cursor count is 0. No Coordinates");
			if (cursor != null) {
				cursor.close();
			}
			return null;
		} else {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					double lat = cursor.getDouble(cursor.getColumnIndex("Lat"));
					double lng = cursor.getDouble(cursor.getColumnIndex("Lng"));
					double alt = cursor.getDouble(cursor.getColumnIndex("Altitude"));
					String formattedTimeFromSeconds = cursor.getString(cursor.getColumnIndex("Time"));
					double distance = cursor.getDouble(cursor.getColumnIndex("Distance"));
					double actualCalories = cursor.getDouble(cursor.getColumnIndex("Calories"));
					double actualSpeed = cursor.getDouble(cursor.getColumnIndex("Speed"));
					int secondsFromHour = cursor.getInt(cursor.getColumnIndex("Seconds"));

					// A separator row closes the current segment only when another row follows. If
					// the separator is the first row, or follows another separator, the buffers
					// are empty and a package with empty strings is still added.
					if (lat == Convert.IMPOSSIBLE_COORDINATE) {
						if (cursor.moveToNext()) {
							// Each buffer is read and then replaced with a fresh one, so the next
							// segment starts empty while the stored strings keep this segment's
							// values.
							combinedData.coordinateString = latTimesLng.toString();
							latTimesLng = new StringBuffer("");

							String time_elapsed_per_point = timeElapsedBetweenPoints.toString();
							String meters_per_hr = speedMetersPerHour.toString();
							String time_elapsed_since_start = time.toString();
							String all_calories = calories.toString();
							String running_total_distance = distanceMeters.toString();

							extendedData.speedString = meters_per_hr;
							extendedData.distanceMetersString = running_total_distance;
							extendedData.formattedTimeFromSecondsString = time_elapsed_since_start;
							extendedData.secondsString = time_elapsed_per_point;
							extendedData.caloriesString = all_calories;

							combinedData.extendedData = extendedData;

							timeElapsedBetweenPoints = new StringBuffer("");
							speedMetersPerHour = new StringBuffer("");
							time = new StringBuffer("");
							calories = new StringBuffer("");
							distanceMeters = new StringBuffer("");

							dataPackageList.add(combinedData);
							// New holder objects are created after adding, because the list keeps
							// references and reusing the old ones would overwrite the stored
							// segment.
							extendedData = new MyExtendedData();
							combinedData = new KmlCoordinateStringsAndExtendedData();
						}
					} else {
						// KML coordinate tuples are longitude,latitude,altitude separated by
						// whitespace, hence lng first and a trailing space.
						latTimesLng.append(lng + "," + lat + "," + alt + " ");
						speedMetersPerHour.append(actualSpeed+",");
						distanceMeters.append(distance+",");
						time.append(formattedTimeFromSeconds+",");
						timeElapsedBetweenPoints.append(secondsFromHour + ",");
						calories.append(actualCalories + ",");
					}

					// A separator on the last row still falls through to the final segment below.
					if (lat == Convert.IMPOSSIBLE_COORDINATE && !cursor.isAfterLast()) {
						// The moveToNext inside the separator branch already advanced to the row
						// after the separator, so skipping the advance below keeps that row from
						// being skipped.
						continue;
					}
					// When no row follows, the segment still being collected is closed and added.
					// If the last row was a separator, moveToNext already failed above and this
					// closes the segment that preceded it.
					if (!cursor.moveToNext()) {
						combinedData.coordinateString = latTimesLng.toString();

						String time_elapsed_per_point = timeElapsedBetweenPoints.toString();
						String meters_per_hr = speedMetersPerHour.toString();
						String time_elapsed_since_start = time.toString();
						String all_calories = calories.toString();
						String running_total_distance = distanceMeters.toString();

						extendedData.speedString = meters_per_hr;
						extendedData.distanceMetersString = running_total_distance;
						extendedData.formattedTimeFromSecondsString = time_elapsed_since_start;
						extendedData.secondsString = time_elapsed_per_point;
						extendedData.caloriesString = all_calories;

						combinedData.extendedData = extendedData;
						dataPackageList.add(combinedData);
						break;
					}
				}
			}
		}
		// Reached for every non-empty table; the empty case closed the cursor before returning
		// null.
		cursor.close();
		return dataPackageList;
	}

	/**
	 * Pairs one segment's coordinate string with the per-point value lists for the same points.
	 */
	public static class KmlCoordinateStringsAndExtendedData {
		public String coordinateString;
		public MyExtendedData extendedData;

		/**
		 * Package-private constructor, so only code in this package creates these holders.
		 */
		KmlCoordinateStringsAndExtendedData() {}
	}

	/**
	 * Each field is a comma-separated, comma-terminated list with one value per point of the
	 * segment, written verbatim into a KML ExtendedData value.
	 */
	public static class MyExtendedData {
		public String speedString;
		public String caloriesString;
		public String formattedTimeFromSecondsString;
		public String distanceMetersString;
		public String secondsString;
	}

	/**
	 * Builds the whole KML document in one StringBuffer and writes it to outputFile in a single
	 * pass. For each trail it emits a point placemark at the first recorded position carrying the
	 * summary description. It then adds one line placemark per segment, all sharing one randomly
	 * chosen line style.
	 */
	public static class KmlFileWriter extends AsyncTask<Void, Integer, Boolean> {

		private String trailName;
		private String tableName;
		private File outputFile;
		private Context context;
		private boolean email;
		/**
		 * Set on every return path alongside the returned value; onPostExecute reads its own
		 * parameter of the same name, not this field.
		 */
		private boolean successful = false;
		private ProgressDialog progDlg;
		private boolean exportAllTrails;


		public KmlFileWriter(
				Context context,
				String trailName,
				String tableName,
				File outputFile,
				boolean email,
				ProgressDialog progDlg,
				boolean exportAllTrails) {

			this.trailName = trailName;
			this.tableName = tableName;
			this.outputFile = outputFile;
			this.context = context;
			this.email = email;
			this.progDlg = progDlg;
			this.exportAllTrails = exportAllTrails;
		}

		/**
		 * Runs on the UI thread after doInBackground. Any false result, including a failed file
		 * write, shows the same "no trails" dialog; a true result opens the share chooser only
		 * when email was requested.
		 */
		@Override
		public void onPostExecute(Boolean successful) {

			progDlg.dismiss();

			if (!successful) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Empty Trail Set");
				builder.setMessage("You have no trails to export.");
				builder.setNeutralButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else if (email) {
				Resources r;
				Intent emailIntent;

				// ACTION_SEND with EXTRA_STREAM attaches the file as a file: Uri, and
				// createChooser lets the user pick the app that sends it.
				emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
				r = context.getResources();
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, r.getString(R.string.my_trails));
				r = context.getResources();
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, r.getString(R.string.view_walk_in_google_earth));
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
				r = context.getResources();
				context.startActivity(Intent.createChooser(emailIntent, r.getString(R.string.email_walk)));
			}
		}

		/**
		 * Runs on a background thread. In single-trail mode it uses trailName and tableName as
		 * passed; in all-trails mode it overwrites both fields from each AllTables row in turn.
		 */
		public Boolean doInBackground(Void... unused) {

			// When every trail is exported, the document is named after the output file.
			String documentName = trailName;
			if (exportAllTrails) {
				documentName = outputFile.getName();
				// The output file name must contain a dot: "trails.kml" becomes "trails", while a
				// name without one makes substring(0, -1) throw.
				int indexOfLastDot = documentName.lastIndexOf(".");
				documentName = documentName.substring(0, indexOfLastDot);
			}

			// The fragments below are concatenated around per-trail values, so their tags must
			// stay balanced with the ones written inline in the appends further down.
			final String placemark1 = "<Placemark>\n<name>";
			final String name = "</name>";
			final String linebreak = "\n";
			final String placemark2 = "<description>";
			// Fixed LookAt camera values for the trail-head point placemark.
			final String coordinatesSchlepp = "<heading>-148.4122922628044</heading>\n" 
					+ "<tilt>40.5575073395506</tilt>\n"
					+ "<range>500.6566641072245</range>\n";

			final String pointSchlepp = "</LookAt>\n"
					+ "<styleUrl>#WalkingOdometerProIcon</styleUrl>\n"
					+ "<Point>\n"
					+ "<coordinates>";

			final String pointSchlepp2 = "<altitudeMode>clampToGround</altitudeMode>\n"
					+ "<extrude>1</extrude>\n"
					+ "</Point>\n"
					+ "</Placemark>\n";

			final String linePlacemarkSchlepp = "</description>\n" 
					+ "<LookAt>\n"
					+ "<longitude>";

			// Fixed LookAt camera values for the segment line placemarks, followed by the opening
			// styleUrl tag that randomColorLineGenerator's value fills.
			final String linePlacemarkSchlpp2 = "<heading>-125.7518698668815</heading>\n" 
					+ "<tilt>44.61038665812578</tilt>\n"
					+ "<range>4451.842204068102</range>\n"
					+ "</LookAt>\n"
					+ "<styleUrl>";

			final String linePlacemarkSchlepp3 = "<extrude>0</extrude>\n"
					+ "<tessellate>1</tessellate>\n" 
					+ "<altitudeMode>clampToGround</altitudeMode>\n"
					+ "<coordinates>\n";

			final String linePlacemarkSchlepp4 = "</coordinates>\n"
					+ "</LineString>\n"
					+ "</Placemark>\n";

			final String footer = "\n</Document>\n</kml>";
			// The document name is HTML-encoded so characters such as & or < in a trail or file
			// name cannot break the XML.
			final String headerDeclaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" 
					+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\" \n"
					+ "xmlns:gx=\"http://www.google.com/kml/ext/2.2\" \n"
					+ "xmlns:kml=\"http://www.opengis.net/kml/2.2\" \n"
					+ "xmlns:atom=\"http://www.w3.org/2005/Atom\">\n"
					+ "<Document>\n"
					+ "<name>" + TextUtils.htmlEncode(documentName) +" / Walking Odometer Pro" + "</name>";

			StringBuffer fileContents;
			String trailHeadLng;
			String trailHeadLat;
			double lng;
			double lat;
			double alt;
			// Default trail-head position used when a trail's table has no first row.
			trailHeadLng = "0";
			trailHeadLat = "0";
			
			// The style ids declared here are the targets of the values returned by
			// randomColorLineGenerator and of the icon styleUrl in the point placemark; renaming
			// one requires changing both places.
			fileContents = new StringBuffer(headerDeclaration + linebreak 

					+ "<Style id=\"yellowLineGreenPoly\">" + linebreak
					+ "<LineStyle>" + linebreak
					+ "<color>ff00ffff</color>" + linebreak
					+ "<width>7</width>" + linebreak
					+ "</LineStyle>"+ linebreak
					+ "<PolyStyle>" + linebreak
					+ "<color>ff00ff00</color>" + linebreak
					+ "</PolyStyle>" + linebreak
					+ "</Style>" + linebreak

					+ "<Style id=\"redLineGreenPoly\">" + linebreak
					+ "<LineStyle>" + linebreak
					+ "<color>ffff0000</color>" + linebreak
					+ "<width>7</width>" + linebreak
					+ "</LineStyle>" + linebreak
					+ "<PolyStyle>" + linebreak
					+ "<color>ff00ff00</color>" + linebreak
					+ "</PolyStyle>" + linebreak
					+ "</Style>" + linebreak

					+ "<Style id=\"blueLineGreenPoly\">" + linebreak
					+ "<LineStyle>" + linebreak
					+ "<color>ffff0000</color>" + linebreak
					+ "<width>7</width>" + linebreak
					+ "</LineStyle>" + linebreak
					+ "<PolyStyle>" + linebreak
					+ "<color>ff00ff00</color>" + linebreak
					+ "</PolyStyle>" + linebreak
					+ "</Style>" + linebreak

					+ "<Style id=\"purpleLineGreenPoly\">" + linebreak
					+ "<LineStyle>" + linebreak
					+ "<color>ff9900ff</color>" + linebreak
					+ "<width>7</width>" + linebreak
					+ "</LineStyle>" + linebreak
					+ "<PolyStyle>" + linebreak
					+ "<color>ff00ff00</color>" + linebreak
					+ "</PolyStyle>" + linebreak
					+ "</Style>" + linebreak

					+ "<Style id=\"greenLineGreenPoly\">" + linebreak
					+ "<LineStyle>" + linebreak
					+ "<color>ffff0000</color>" + linebreak
					+ "<width>7</width>" + linebreak
					+ "</LineStyle>" + linebreak
					+ "<PolyStyle>" + linebreak
					+ "<color>ff00ff00</color>" + linebreak
					+ "</PolyStyle>" + linebreak
					+ "</Style>" + linebreak

					+ "<Style id=\"cyanLineGreenPoly\">" + linebreak
					+ "<LineStyle>" + linebreak
					+ "<color>ff00ffff</color>" + linebreak
					+ "<width>7</width>" + linebreak
					+ "</LineStyle>" + linebreak
					+ "<PolyStyle>" + linebreak
					+ "<color>ff00ff00</color>" + linebreak
					+ "</PolyStyle>" + linebreak
					+ "</Style>" + linebreak

					+ "<Style id=\"brownLineGreenPoly\">" + linebreak
					+ "<LineStyle>" + linebreak
					+ "<color>ff00ffff</color>" + linebreak
					+ "<width>7</width>" + linebreak
					+ "</LineStyle>" + linebreak
					+ "<PolyStyle>" + linebreak
					+ "<color>ff00ff00</color>" + linebreak
					+ "</PolyStyle>" + linebreak
					+ "</Style>" + linebreak

					+ "<Style id=\"" + "WalkingOdometerProIcon" + "\">" + linebreak
					+ "<IconStyle>" + linebreak
					+ "<scale>2</scale>" + linebreak
					+ "<Icon>" + linebreak
					+ "<href>http://www.app-maker.example/walking_odometer_pro_icon.png</href>" + linebreak
					+ "</Icon>" + linebreak
					+ "</IconStyle>" + linebreak
					+ "</Style>" + linebreak);


			// Creating AllTables if missing lets the query below succeed on a database where no
			// trail has been saved yet.
			SQLiteDatabase database = RouteDatabase.getInstance(context.getApplicationContext());
			database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, " 
					+ "TableName TEXT, Date INTEGER, Calories INTEGER, " 
					+ "Distance INTEGER, Time INTEGER);");

			Cursor cTop = null;
			if (exportAllTrails) {

				// Trails come out in case-insensitive name order. With no rows the task returns
				// false, which shows the "no trails" dialog.
				cTop = database.rawQuery("SELECT Name, "
						+ "TableName, Date, Distance, Time FROM AllTables ORDER BY Name COLLATE NOCASE", null);
				if (!cTop.moveToFirst()) {
					cTop.close();
					successful = false;
					return successful;
				}
			}

			// In single-trail mode cTop stays null and the loop always leaves through a break
			// before the while condition evaluates cTop. In all-trails mode, each continue jumps
			// to cTop.moveToNext(), so an empty trail is skipped and the next one is read.
			do {
				if (exportAllTrails) {

					tableName = cTop.getString(cTop.getColumnIndex("TableName"));
					// Creating the listed table if missing turns a dangling AllTables entry into
					// an empty cursor instead of a query error.
					database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, "
							+ "Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, "
							+ "Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");

					trailName = cTop.getString(cTop.getColumnIndex("Name"));
				}
				
				Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng, Time, Distance, RouteDate, "
						+ "Altitude, Calories, Seconds FROM " + tableName, null);

				// For an empty table, the loop stops if this is the last listed trail or the only
				// requested one, and otherwise moves to the next trail. A single empty trail still
				// produces a file with just the header, styles and footer, and the task returns
				// true.
				if ((cursor == null) || (cursor.getCount() == 0)) {

					if (exportAllTrails && cTop.isLast()) {
						break;
					} else if (exportAllTrails && !cTop.isLast()) {
						continue;

					} else if (!exportAllTrails) {
						break;
					}
				
				}
				// Per-trail accumulators are reset here so one trail's summary never includes
				// another's values.
				double deltaAlt = 0;
				double lastAlt = 0;
				String desc = "";
				String date = "";
				int secondsCountAtStart = 0;
				double startDistanceMeters = 0;
				double startCalories = 0;
			
				// The first row supplies the baselines that the last row is compared against for
				// time, distance and calories, and the trail-head position for the point
				// placemark.
				if (cursor.moveToFirst()) {
					lat = cursor.getDouble(cursor.getColumnIndex("Lat"));
					lng = cursor.getDouble(cursor.getColumnIndex("Lng"));
					lastAlt = cursor.getDouble(cursor.getColumnIndex("Altitude"));
					startDistanceMeters = cursor.getDouble(cursor.getColumnIndex("Distance"));
					secondsCountAtStart = cursor.getInt(cursor.getColumnIndex("Seconds"));
					startCalories = cursor.getDouble(cursor.getColumnIndex("Calories"));
					trailHeadLat = String.valueOf(lat);
					trailHeadLng = String.valueOf(lng);
					if (trailHeadLat.equals("")){

						break;
					}

				}

				// The altitude sum telescopes to last altitude minus first altitude. For example,
				// 100, 120 and 110 give +20 and -10, so 10 is reported as the elevation figure.
				while (cursor.moveToNext()) {
					
					alt =  cursor.getDouble(cursor.getColumnIndex("Altitude"));
					deltaAlt += (alt - lastAlt);
					lastAlt = alt;

					// The summary is built only on the last row, so a one-row trail never enters
					// this loop and keeps an empty description.
					if (cursor.isLast()) {
						date = cursor.getString(cursor.getColumnIndex("RouteDate"));

						double finishDistanceMeters = cursor.getDouble(cursor.getColumnIndex("Distance"));
						int secondsCountAtFinish = cursor.getInt(cursor.getColumnIndex("Seconds"));
						// Seconds is read as a running counter. Start 30 and finish 930 give 900
						// seconds, which Convert.convertSecondsToClock formats.
						int timeOnTrailInSeconds = secondsCountAtFinish - secondsCountAtStart;
						String time = Convert.convertSecondsToClock(timeOnTrailInSeconds);

						// Calories is read as cumulative, so the trail's energy is the last value
						// minus the first.
						double actualCalories = cursor.getDouble(cursor.getColumnIndex("Calories")) - startCalories;
						SharedPreferences unitPref = PreferenceManager.getDefaultSharedPreferences(context);
						String unit = unitPref.getString("unit_pref", "metric");


						String distString = "";
						double trailDist = finishDistanceMeters - startDistanceMeters;
						distString = Convert.convertMetersToKm((trailDist)) + " km";
						String unitString = "meters";

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						// With no stored unit preference, this default makes the summary use miles
						// and feet.
						String unit_pref = prefs.getString("unit_pref", "us");

						if (unit_pref.equals("us")) {
							// 3.28084 converts the meter difference to feet before the cast to int
							// below truncates it.
							deltaAlt = deltaAlt * 3.28084;
							unitString = "feet";
							distString = Convert.convertMetersToMiles((trailDist)) + " mi";
						}


						String energyString = "Calories";
						int energyInt = (int) actualCalories;

						SharedPreferences energyUnitPref = PreferenceManager.getDefaultSharedPreferences(context);
						String energyPref = energyUnitPref.getString("energy_unit_pref", "calories");
						if (energyPref.equals("calories")) {

							//do nothing. energyInt already set
						} else {

							// Kilocalories to kilojoules at 4.184 per kcal, truncated again by the
							// cast: 250 becomes 1046.
							energyInt = (int) (energyInt * 4.184);
							energyString = "kJ";
						}

						// Fields are joined with " | " and placed inside description elements
						// without HTML encoding.
						desc = context.getString(R.string.date) + ": " + date + " | " 
								+ context.getString(R.string.distance) + ": " + distString + " | " 
								+ context.getString(R.string.time) + ": " + time + " | " 
								+ context.getString(R.string.elevation_gain) + ": " + (int)deltaAlt + " " + unitString + " | " 
								+ context.getString(R.string.energy_consumption) + ": " + energyInt + " " + energyString;
						cursor.close();
					}
				}
	
				Log.i("Trail Head Position", trailHeadLng + "," + trailHeadLat);
				// The trail-head point placemark comes before the trail's line placemarks and uses
				// the desc built above. Its coordinates are written lng then lat, as KML expects.
				fileContents.append(placemark1 + TextUtils.htmlEncode(trailName) + name + linebreak
						+ placemark2 + desc + "</description>" + linebreak
						+ "<LookAt>" + linebreak
						+ "<longitude>" + trailHeadLng + "</longitude>\n"
						+ "<latitude>" + trailHeadLat + "</latitude>\n"
						+ "<altitude>" + "0" + "</altitude>\n"
						+ coordinatesSchlepp
						+ pointSchlepp + trailHeadLng + "," + trailHeadLat + ",80" + "</coordinates>" + linebreak + pointSchlepp2);

				ArrayList<FileExport.KmlCoordinateStringsAndExtendedData> dataPackage;
				String coordinateString;
				MyExtendedData extendedData;

				// Segments are read again from the same table through getCoordinateString rather
				// than from the cursor above.
				dataPackage = getCoordinateString(context, tableName);


				// Null means the table is empty; the same stop-or-next-trail rule as for the empty
				// cursor above applies.
				if (dataPackage == null) {
					if (exportAllTrails && cTop.isLast()) {
						break;
					} else if (exportAllTrails && !cTop.isLast()) {
						continue;

					} else if (!exportAllTrails) {
						break;
					}
				}

				dataPackage.removeAll(Collections.singleton(null));
				String randomColorString;
				// One style is drawn per trail, so every segment of a trail shares a color while
				// different trails can differ.
				randomColorString = FileExport.randomColorLineGenerator();
				String originalTrailName = trailName;
				String reportableTrailName = originalTrailName;
				int loopCount = 0;
				for (KmlCoordinateStringsAndExtendedData itemPackage : dataPackage) {

					if (itemPackage == null) {
						if (exportAllTrails && cTop.isLast()) {
							break;
						} else if (exportAllTrails && !cTop.isLast()) {
							continue;

						} else if (!exportAllTrails) {
							break;
						}
					} else if (loopCount > 0) {

						// From the second segment on, the placemark name gets the localized
						// segment word and a 1-based index: "Park", then "Park <segment> 2", "Park
						// <segment> 3".
						reportableTrailName = originalTrailName + " " 
						+ context.getString(R.string.segment)
						+ " " + (loopCount + 1);
					}

					coordinateString = itemPackage.coordinateString;
					extendedData = itemPackage.extendedData;
					// Each segment becomes a LineString placemark whose ExtendedData holds the
					// value lists from getCoordinateString under fixed Data names, followed by the
					// segment's coordinate string.
					fileContents.append(placemark1 + TextUtils.htmlEncode(reportableTrailName) + name + linebreak
							+ placemark2 + desc
							+ linePlacemarkSchlepp
							+ trailHeadLng + "</longitude>\n" 
							+ "<latitude>" + trailHeadLat + "</latitude>\n"
							+ "<altitude>" + "0" + "</altitude>\n"
							+ linePlacemarkSchlpp2
							+ randomColorString + 
							"</styleUrl>" + linebreak
							+ "<ExtendedData>" + linebreak
							+ "<Data name=\"" + "speedstring" + "\">" + linebreak
							+ "<value>" + extendedData.speedString + "</value>" + linebreak
							+ "</Data>" + linebreak
							+ "<Data name=\"" + "caloriestring" + "\">" + linebreak
							+ "<value>" + extendedData.caloriesString + "</value>" + linebreak
							+ "</Data>" + linebreak
							+ "<Data name=\"" + "formattedtimestring" + "\">" + linebreak
							+ "<value>" + extendedData.formattedTimeFromSecondsString + "</value>" + linebreak
							+ "</Data>" + linebreak
							+ "<Data name=\"" + "distancestring" + "\">" + linebreak
							+ "<value>" + extendedData.distanceMetersString + "</value>" + linebreak
							+ "</Data>" + linebreak
							+ "<Data name=\"" + "secondsstring" + "\">" + linebreak
							+ "<value>" + extendedData.secondsString + "</value>" + linebreak
							+ "</Data>" + linebreak
							+ "</ExtendedData>" + linebreak
							+ "<LineString>" + linebreak
							+ linePlacemarkSchlepp3
							+ coordinateString + linebreak
							+ linePlacemarkSchlepp4);
					loopCount++;
				}
				// Single-trail mode makes exactly one pass; only all-trails mode reaches the
				// cTop.moveToNext() condition.
				if (!exportAllTrails) {
					break;
				}
			} while (cTop.moveToNext());

			if (cTop != null) {
				cTop.close();
			}

			// The footer closes the Document and kml elements opened in the header, so it must be
			// appended after every placemark.
			fileContents.append(footer);
			String writable = fileContents.toString();

			try {
				// FileWriter uses the platform default charset, which on Android is UTF-8,
				// matching the encoding declared in the XML header.
				FileWriter fw = new FileWriter(outputFile);
				BufferedWriter out = new BufferedWriter(fw);
				out.write(writable, 0, writable.length());
				out.flush();
				out.close();
			} catch (IOException e) {
				return false;
			}

			// Asks the media scanner to index the new file so other apps can see it; the callback
			// only logs the scanned path and Uri.
			MediaScannerConnection.scanFile(context, new String[] { outputFile.getAbsolutePath()}, null,
					new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					Log.i("ExternalStorage", "Scanned " + path + ":");
					Log.i("ExternalStorage", "-> uri=" + uri);
				}
			});
			successful = true;
			return(successful);
		}

		/**
		 * Parses "H:M:S" into total seconds, so "1:02:03" gives 3600 + 120 + 3 = 3723. Null gives
		 * 0. A string with fewer than three colon-separated parts throws
		 * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
		 */
		public static long getTimeFromTimeString(String timeString) {
			long elapsedTime;

			if (timeString == null) {
				elapsedTime = 0;
			} else {

				String[] splitStringArray = timeString.split(":");
				long hrs = (Long.valueOf(splitStringArray[0])) * 60 * 60;
				long min = (Long.valueOf(splitStringArray[1])) * 60;
				long sec = Long.valueOf(splitStringArray[2]);
				elapsedTime = hrs + min + sec;
			}

			return elapsedTime;
		}
	}

	/**
	 * Builds a GPX object with the gpx library, with one Track per segment of each exported trail,
	 * and serializes it to outputFile with GPXParser.writeGPX at the end. onPostExecute mirrors
	 * the KML writer's dialog and share handling.
	 */
	public static class GpxFileWriter extends AsyncTask<Void, Integer, Boolean> {

		private String trailName;
		private String tableName;
		private File outputFile;
		private Context context;
		private boolean email;
		private ProgressDialog progDlg;
		private boolean exportAllTrails;

		public GpxFileWriter(
				Context context,
				String trailName,
				String tableName,
				File outputFile,
				boolean email,
				ProgressDialog progDlg,
				boolean exportAllTrails) {
			this.trailName = trailName;
			this.tableName = tableName;
			this.outputFile = outputFile;
			this.context = context;
			this.email = email;
			this.progDlg = progDlg;
			this.exportAllTrails = exportAllTrails;
		}

		@Override
		public Boolean doInBackground(Void... unused) {

			boolean recordedTrailsFound = true;

			try {

				// The output stream is opened before any trails are checked, so outputFile is
				// created or truncated even when the task later returns false.
				FileOutputStream fos = new FileOutputStream(outputFile);
				
				GPX gpx = new GPX();
				gpx.setCreator("Walking Odometer Pro for Android");
				gpx.setVersion("1.1");

				GPXParser parser = new GPXParser();		
				// The extension parsers are registered on the same parser that writes the file at
				// the end, before any track data is added.
				parser.addExtensionParser(new TrackPointExtensionParser());
				parser.addExtensionParser(new TrackExtensionParser());

				SQLiteDatabase database = RouteDatabase.getInstance(context.getApplicationContext());
				// In single-trail mode tableName is the one passed in; creating it if missing
				// makes the SELECT below return an empty cursor instead of failing.
				if (tableName != null) {
					database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, "
							+ "Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, "
							+ "Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");
				}

				database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, " 
						+ "TableName TEXT, Date INTEGER, Calories INTEGER, " 
						+ "Distance INTEGER, Time INTEGER);");

				Cursor cTop = null;
				if (exportAllTrails) {

					cTop = database.rawQuery("SELECT Name, "
							+ "TableName, Date, Distance, Time FROM AllTables ORDER BY Name COLLATE NOCASE", null);
					if (!cTop.moveToFirst()) {
						recordedTrailsFound = false;
					}	
				}

				// cTop is non-null here, because recordedTrailsFound can only become false inside
				// the exportAllTrails branch.
				if (!recordedTrailsFound) {
					fos.close();
					cTop.close();
					return false;
				}

				// The loop condition is always true; it ends only through the breaks at the
				// bottom, after the last listed trail or after the single requested trail.
				do {
					if (exportAllTrails) {

						tableName = cTop.getString(cTop.getColumnIndex("TableName"));
						database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, "
								+ "Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, "
								+ "Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");

						trailName = cTop.getString(cTop.getColumnIndex("Name"));
					}
					
					Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng, Time, Distance, RouteDate, "
							+ "Altitude, Calories, Seconds FROM " + tableName, null);
					
					double deltaAlt = 0.0;
					double lastAlt = 0.0;
					String desc = "";
					String date = "";
					int secondsCountAtStart = 0;
					double startDistanceMeters = 0.0;

					// First-row baselines. Unlike the KML writer, the energy figure below is the
					// last row's cumulative Calories value rather than a difference from the first
					// row.
					if (cursor.moveToFirst()) {

						secondsCountAtStart = cursor.getInt(cursor.getColumnIndex("Seconds"));
						lastAlt = cursor.getDouble(cursor.getColumnIndex("Altitude"));
						startDistanceMeters = cursor.getDouble(cursor.getColumnIndex("Distance"));

						// For a one-row trail the summary is built from that row alone, giving
						// zero time and zero distance, because the loop below never runs.
						if (cursor.isLast()) {

							date = cursor.getString(cursor.getColumnIndex("RouteDate"));

							int secondsCountAtFinish = cursor.getInt(cursor.getColumnIndex("Seconds"));
							double finishDistanceMeters = cursor.getDouble(cursor.getColumnIndex("Distance"));
							int timeOnTrailInSeconds = secondsCountAtFinish - secondsCountAtStart;
							String time = Convert.convertSecondsToClock(timeOnTrailInSeconds);

							double actualCalories = cursor.getDouble(cursor.getColumnIndex("Calories"));


							String distString = "";
							double trailDist = finishDistanceMeters - startDistanceMeters;
							distString = Convert.convertMetersToKm((trailDist)) + " km";
							String unitString = "meters";

							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							// With no stored unit preference, this default reports miles and feet.
							String unit_pref = prefs.getString("unit_pref", "us");

							if (unit_pref.equals("us")) {
								deltaAlt = deltaAlt * 3.28084;
								unitString = "feet";
								distString = Convert.convertMetersToMiles((trailDist)) + " mi";
							}


							String energyString = "Calories";
							int energyInt = (int) actualCalories;

							SharedPreferences energyUnitPref = PreferenceManager.getDefaultSharedPreferences(context);
							String energyPref = energyUnitPref.getString("energy_unit_pref", "calories");
							if (energyPref.equals("calories")) {

								//do nothing. energyInt already set
							} else {

								energyInt = (int) (energyInt * 4.184);
								energyString = "kJ";
							}

							desc = context.getString(R.string.date) + ": " + date + " | " 
									+ context.getString(R.string.distance) + ": " + distString + " | " 
									+ context.getString(R.string.time) + ": " + time + " | " 
									+ context.getString(R.string.elevation_gain) + ": " + (int)deltaAlt + " " + unitString + " | " 
									+ context.getString(R.string.energy_consumption) + ": " + energyInt + " " + energyString;
							cursor.close();
						}
					}
					
					// Same telescoping altitude sum and last-row summary as in the KML writer.
					while (cursor.moveToNext()) {
					
						double alt =  cursor.getDouble(cursor.getColumnIndex("Altitude"));
						deltaAlt += (alt - lastAlt);
						lastAlt = alt;
						if (cursor.isLast()) {

							date = cursor.getString(cursor.getColumnIndex("RouteDate"));

							int secondsCountAtFinish = cursor.getInt(cursor.getColumnIndex("Seconds"));
							double finishDistanceMeters = cursor.getDouble(cursor.getColumnIndex("Distance"));
							int timeOnTrailInSeconds = secondsCountAtFinish - secondsCountAtStart;
							String time = Convert.convertSecondsToClock(timeOnTrailInSeconds);

							double actualCalories = cursor.getDouble(cursor.getColumnIndex("Calories"));


							String distString = "";
							double trailDist = finishDistanceMeters - startDistanceMeters;
							distString = Convert.convertMetersToKm((trailDist)) + " km";
							String unitString = "meters";

							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							String unit_pref = prefs.getString("unit_pref", "us");

							if (unit_pref.equals("us")) {
								deltaAlt = deltaAlt * 3.28084;
								unitString = "feet";
								distString = Convert.convertMetersToMiles((trailDist)) + " mi";
							}


							String energyString = "Calories";
							int energyInt = (int) actualCalories;

							SharedPreferences energyUnitPref = PreferenceManager.getDefaultSharedPreferences(context);
							String energyPref = energyUnitPref.getString("energy_unit_pref", "calories");
							if (energyPref.equals("calories")) {

								//do nothing. energyInt already set
							} else {

								energyInt = (int) (energyInt * 4.184);
								energyString = "kJ";
							}

							desc = context.getString(R.string.date) + ": " + date + " | " 
									+ context.getString(R.string.distance) + ": " + distString + " | " 
									+ context.getString(R.string.time) + ": " + time + " | " 
									+ context.getString(R.string.elevation_gain) + ": " + (int)deltaAlt + " " + unitString + " | " 
									+ context.getString(R.string.energy_consumption) + ": " + energyInt + " " + energyString;
							cursor.close();
						}
					}
				
					// An empty table yields an empty list, so that trail contributes no tracks but
					// the loop still advances to the next trail.
					ArrayList<ArrayList<Waypoint>> listOfAllTrackPoints = FileExport.getTrackPoints(tableName, context);
					Track track;
					String originalTrailName = trailName;
					String writableTrailName = trailName;
					int loopCount = 0;

					for (ArrayList<Waypoint> trackPoints : listOfAllTrackPoints) {

						// Tracks after the first get the segment suffix, numbered from 2 as in the
						// KML writer.
						if (loopCount > 0) {
							writableTrailName = originalTrailName + " " 
							+ context.getString(R.string.segment)
							+ " " + (loopCount + 1);
						}


						track = new Track();
						track.setName(writableTrailName);
						// Every track of a trail carries the same description and the route date
						// as track extension data.
						track.setDescription(desc);
						track.addExtensionData("track_extension_id", date);
						track.setTrackPoints(trackPoints);
						gpx.addTrack(track);
						loopCount++;
					}

					// In all-trails mode this advances to the next AllTables row or ends the loop;
					// single-trail mode always ends after one pass.
					if (exportAllTrails) {
						if (cTop.moveToNext()) {
							continue;
						} else {

							break;
						}
					} else {

						break;
					}
				} while (true); 
				

				if (cTop != null) {
					cTop.close();
				}
				try {
					// Any exception from serialization closes the stream and returns false, which
					// shows the "no trails" dialog.
					parser.writeGPX(gpx, fos);
				} catch (Exception e) {
					fos.close();
					return false;
				}
				fos.close();

				MediaScannerConnection.scanFile(context, new String[] { outputFile.getAbsolutePath()}, null,
						new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.i("ExternalStorage", "Scanned " + path + ":");
						Log.i("ExternalStorage", "-> uri=" + uri);
					}
				});
			} catch (IOException e) {
				Log.w("ExternalStorage", "Error writing " + outputFile.getName(), e);
				return false;
			}

			return true;
		}

		@Override
		public void onPostExecute(Boolean successful) {

			progDlg.dismiss();

			if (successful == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Empty Trail Set");
				builder.setMessage("You have no trails to export.");
				builder.setNeutralButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else if(email) {

				Resources r;
				Intent emailIntent;

				emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
				r = context.getResources();
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, r.getString(R.string.my_trails));
				r = context.getResources();
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, r.getString(R.string.view_walk_in_google_earth));
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
				r = context.getResources();
				context.startActivity(Intent.createChooser(emailIntent, r.getString(R.string.email_walk)));
			}
		}
	}

	/**
	 * Writes one trail as CSV: a header row, then one line per recorded point, with separator rows
	 * turned into blank lines. It has no all-trails mode, and onPostExecute shows no failure
	 * dialog.
	 */
	public static class CsvFileWriter extends AsyncTask<Void, Integer, Void> {

		private String trailName;
		private String tableName;
		private File outputFile;
		private Context context;
		private boolean email;
		private ProgressDialog progDlg;

		public CsvFileWriter(
				Context context,
				String trailName,
				String tableName,
				File outputFile,
				boolean email,
				ProgressDialog progDlg) {
			this.trailName = trailName;
			this.tableName = tableName;
			this.outputFile = outputFile;
			this.context = context;
			this.email = email;
			this.progDlg = progDlg;
		}

		@Override
		public Void doInBackground(Void... unused) {

			double lat;
			double lng;
			double altitude;
			double total_distance;
			// Multipliers start at metric values and are reset below from the unit preferences
			// before any row is formatted.
			double energyMultiplier = 1;
			double altitudeMultiplier = 1;
			double speedMultiplier = 1;
			double distanceMultiplier = 0.001;

			String routeName;
			String route_date;
			String latitude_string; 
			String longitude_string; 
			String distance_string;
			String altitude_string;
			String energy_string;
			String speed_string;
			String seconds_elapsed_string;
			String formattedTimeFromSeconds;
			int seconds_from_hour;
			String altitude_title = context.getString(R.string.altitude_in_meters);
			String distance_title = context.getString(R.string.distance_in_km);
			String speed_title = context.getString(R.string.speed_in_km_per_hr);
			String big_calories = context.getString(R.string.big_calories);
			double actualEnergy;
			double actualSpeed;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// With no stored preference the CSV uses metric units, unlike the summary descriptions
			// in the KML and GPX writers.
			String unit_pref = prefs.getString("unit_pref", "metric");
			String energyPref = prefs.getString("energy_unit_pref", "calories");

			if (!(energyPref.equals("calories"))) {

				big_calories = context.getString(R.string.kiloJoules);
				energyMultiplier = 4.184;
			} 

			// The factors treat Distance and Altitude as meters and Speed as meters per second. US
			// mode gives miles, feet and mph; metric gives kilometers, meters and km/h.
			if (unit_pref.equals("us")) {
				distanceMultiplier = 0.000621371;
				altitudeMultiplier = 3.28084;
				speedMultiplier = 2.23694;
				altitude_title = context.getString(R.string.altitude_in_feet);
				distance_title = context.getString(R.string.distance_in_mi);
				speed_title = context.getString(R.string.speed_in_mi_per_hr);
			} else {
				distanceMultiplier = 0.001;
				altitudeMultiplier = 1;
				speedMultiplier = 3.6;
			}

			// Column titles come from resources so they name the chosen units. Row fields are
			// written unquoted in the same order as these titles.
			final String headerString = "Route Name,Latitude,Longitude,"
					+ distance_title + ",Route Date,"
					+ altitude_title + "," + big_calories + "," 
					+ speed_title + ",Time Elapsed\n";

			SQLiteDatabase database = RouteDatabase.getInstance(context.getApplicationContext());
			// Creating the table if missing makes a nonexistent table read as empty rather than
			// fail.
			database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, "
					+ "Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, "
					+ "Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");

			Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng, Time, Distance, RouteDate, "
					+ "Altitude, Calories, Speed, Seconds FROM " + tableName, null);

			StringBuffer stringBuffer = new StringBuffer(headerString);

			// An empty table writes no file at all, not even the header, and leaves the cursor
			// open.
			if (cursor.moveToFirst()) {
				do {
					routeName = cursor.getString(cursor.getColumnIndex("Name"));
					lat = cursor.getDouble(cursor.getColumnIndex("Lat"));

					// A separator row becomes an empty line. In a do-while, continue jumps to the
					// cursor.moveToNext() condition, so the next row is still read.
					if (lat == Convert.IMPOSSIBLE_COORDINATE) {
						stringBuffer.append("\n");
						continue;
					}

					lng = cursor.getDouble(cursor.getColumnIndex("Lng"));
					formattedTimeFromSeconds = cursor.getString(cursor.getColumnIndex("Time"));
					total_distance = cursor.getDouble(cursor.getColumnIndex("Distance"));
					route_date = cursor.getString(cursor.getColumnIndex("RouteDate"));
					altitude = cursor.getDouble(cursor.getColumnIndex("Altitude"));
					actualEnergy = cursor.getDouble(cursor.getColumnIndex("Calories"));
					actualSpeed = cursor.getDouble(cursor.getColumnIndex("Speed"));

					latitude_string = lat + "";
					longitude_string = lng + "";
					// Rounded to three decimals by the round trip through a string. 1234.5 m in
					// metric gives 1.2345, and round(1234.5) / 1000.0 gives 1.235.
					distance_string = distanceMultiplier * total_distance + "";
					distance_string = Math.round(1000*Double.valueOf(distance_string))/1000.0 + "";
					altitude_string = altitudeMultiplier * altitude + "";
					// Rounded to a whole number but kept as a double, so 12.6 m prints as "13.0".
					altitude_string = (double) Math.round(Double.valueOf(altitude_string)) + "";
					energy_string = energyMultiplier * actualEnergy + "";
					energy_string = (double) Math.round(Double.valueOf(energy_string)) + "";
					speed_string = actualSpeed * speedMultiplier + "";
					// Rounded to one decimal: 1.5 m/s in metric is 5.4 km/h and prints as "5.4".
					speed_string = Math.round(10*Double.valueOf(speed_string))/10.0 + "";
					seconds_from_hour = cursor.getInt(cursor.getColumnIndex("Seconds"));
					// The Seconds column is formatted as a clock string for the Time Elapsed
					// column, not the Time text column.
					seconds_elapsed_string = Convert.convertSecondsToClock(seconds_from_hour);

					stringBuffer.append(routeName + "," 
							+ latitude_string + "," 
							+ longitude_string + "," 
							+ distance_string + ","
							+ route_date + "," 
							+ altitude_string + "," 
							+ energy_string + "," 
							+ speed_string + "," 
							+ seconds_elapsed_string + "\n");

				} while (cursor.moveToNext());

				if (cursor != null) {
					cursor.close();
				}
				String writable = stringBuffer.toString();
				// An IOException is caught and ignored, so onPostExecute runs the same way whether
				// or not the file was written.
				try {
					FileWriter fw = new FileWriter(outputFile);
					BufferedWriter out = new BufferedWriter(fw);
					out.write(writable, 0, writable.length());
					out.flush();
					out.close();
				} catch (IOException e) {
				}
			}
			return null;
		}

		/**
		 * Dismisses the dialog and, when email was requested, opens the share chooser with a
		 * spreadsheet-oriented message instead of the KML/GPX text.
		 */
		@Override
		public void onPostExecute(Void unused) {

			progDlg.dismiss();

			if (email) {

				Resources r;
				Intent emailIntent;

				emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
				r = context.getResources();
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, r.getString(R.string.my_trails));
				r = context.getResources();
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, r.getString(R.string.view_file_in_excel));
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
				r = context.getResources();
				context.startActivity(Intent.createChooser(emailIntent, r.getString(R.string.email_walk)));
			}
		}
	}

	/**
	 * nextInt(7) returns 0 to 6, so i is 1 to 7, and each case maps to one style id declared in
	 * the KML header. For example, a draw of 0 gives i = 1 and "#yellowLineGreenPoly".
	 */
	public static String randomColorLineGenerator() {
		Random generator = new Random();
		int i = generator.nextInt(7) + 1;
		String styleUrl;

		switch (i) {
		case 1:
			styleUrl = "#yellowLineGreenPoly";
			break;
		case 2:
			styleUrl = "#purpleLineGreenPoly";
			break;
		case 3:
			styleUrl = "#redLineGreenPoly";
			break;
		case 4:
			styleUrl = "#cyanLineGreenPoly";
			break;
		case 5:
			styleUrl = "#brownLineGreenPoly";
			break;
		case 6:
			styleUrl = "#greenLineGreenPoly";
			break;
		case 7:
			styleUrl = "#blueLineGreenPoly";
			break;
		default:
			styleUrl = "#blueLineGreenPoly";
		}
		return styleUrl;
	}

	/**
	 * Reads a trail table into a list of segments, each a list of Waypoints carrying position,
	 * elevation and a map of extension values. A separator row closes the current segment only if
	 * it has points, so consecutive separators do not create empty segments. The last segment is
	 * added even when empty: rows A, separator, B give [[A], [B]], while A followed by a separator
	 * gives [[A], []]. An empty table returns an empty outer list.
	 */
	public static ArrayList<ArrayList<Waypoint>> getTrackPoints(String tableName, Context context) {

		HashMap<String, String> hashMap;
		Waypoint wpt;
		double altitude;
		double calories;
		double total_distance;
		int secondsFromHour;
		double speed;
		double latitude;
		double longitude;

		SQLiteDatabase database = RouteDatabase.getInstance(context.getApplicationContext());
		database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, "
				+ "Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, "
				+ "Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");

		Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng, Time, Distance, RouteDate, "
				+ "Altitude, Calories, Speed, Seconds FROM " + tableName, null);

		ArrayList<ArrayList<Waypoint>> listOfTrackPoints = new ArrayList<ArrayList<Waypoint>>();
		ArrayList<Waypoint> trackPoints = new ArrayList<Waypoint>();

		if (cursor.moveToFirst()) {

			// Each added Waypoint is replaced by a new instance, so list entries are distinct
			// objects; a separator row leaves the pending unused instance for the next point.
			wpt = new Waypoint();
			do {
				latitude = cursor.getDouble(cursor.getColumnIndex("Lat"));
				longitude = cursor.getDouble(cursor.getColumnIndex("Lng"));
				altitude = cursor.getDouble(cursor.getColumnIndex("Altitude"));
				secondsFromHour = cursor.getInt(cursor.getColumnIndex("Seconds"));
				calories = cursor.getDouble(cursor.getColumnIndex("Calories"));
				total_distance = cursor.getDouble(cursor.getColumnIndex("Distance"));
				speed = cursor.getDouble(cursor.getColumnIndex("Speed"));

				// A separator row closes the current segment; the loop condition moves on to the next row.
				if (latitude == Convert.IMPOSSIBLE_COORDINATE) {
					if (trackPoints.size() > 0) {
						listOfTrackPoints.add(trackPoints);
					}

					trackPoints = new ArrayList<Waypoint>();
					// continue in the do-while goes to cursor.moveToNext(), so the row after the
					// separator starts the new segment.
					continue;
				}

				wpt.setLatitude(latitude);
				wpt.setLongitude(longitude);
				wpt.setElevation(altitude);

				// Each point gets its own map of string values: cumulative distance, calories, raw
				// seconds, the same seconds as a clock string, and speed.
				hashMap = new HashMap<String, String>();
				hashMap.put("distance", String.valueOf(total_distance));
				hashMap.put("calories", String.valueOf(calories));
				hashMap.put("seconds", String.valueOf(secondsFromHour));
				hashMap.put("clock", Convert.convertSecondsToClock(secondsFromHour));
				hashMap.put("speed", String.valueOf(speed));
				wpt.addExtensionData("track_point_extension_id", hashMap);

				trackPoints.add(wpt);
				wpt = new Waypoint();
			} while (cursor.moveToNext());

			// This add runs after the loop regardless of size, which is where a trailing separator
			// leaves an empty final segment.
			listOfTrackPoints.add(trackPoints);
		}
		if (cursor != null) {
			cursor.close();
		}
		return listOfTrackPoints;
	}
}
