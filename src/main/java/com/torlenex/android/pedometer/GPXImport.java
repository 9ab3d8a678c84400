/*
 * Imports tracks from a GPX file into the route database on a background thread. readGpxFile
 * builds a MyGPXParser, whose constructor opens the database, creates the AllTables summary table
 * if needed and shows a progress dialog, then runs the task on the file. doInBackground parses the
 * file and rejects it unless its creator matches a fixed string. For each track it creates a table
 * of points and adds one summary row to AllTables. It returns a status code, which onPostExecute
 * turns into an alert after closing the progress dialog.
 */
package com.torlenex.android.pedometer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import gpx.GPXParser;
import gpx.beans.GPX;
import gpx.beans.Track;
import gpx.beans.Waypoint;
import gpx.extensions.TrackExtensionParser;
import gpx.extensions.TrackPointExtensionParser;

import app.export.ActivityImporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GPXImport {
	
	public Context context;
	
	public GPXImport(Context context) {
		this.context = context;
	}
	
	/**
	 * A new task is built per call, as an AsyncTask runs only once; like execute, this must be
	 * called on the UI thread.
	 */
	public void readGpxFile(File file) {

		MyGPXParser runner = new MyGPXParser(context);
		runner.execute(file);
	}

	public static class MyGPXParser extends AsyncTask<File, Integer, Integer> { 

		private SQLiteDatabase routeDb;
		public Context context;
		private ProgressDialog pg;
		private static final int NOT_ODOMETER_WALKING_PRO_GPX = 0;
		private static final int NO_VALID_DATA_IN_GPX = 1;
		private static final int FILE_STRUCTURE_ERROR = 2;
		private static final int FILE_NOT_FOUND = 3;
		private static final int UNABLE_TO_READ_FILE = 4;
		private static final int SUCCESS = 5;
		private String trailName;
		private String tableName;

		public MyGPXParser(Context context) {
			this.context = context;
			routeDb = RouteDatabase.getInstance(context.getApplicationContext());
			routeDb.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");

			// The dialog is indeterminate and not cancelable, so it stays until onPostExecute
			// dismisses it.
			pg = ProgressDialog.show(context,
					context.getString(R.string.app_name),
					context.getString(R.string.reading_file), true, false);

		}

		@Override
		public Integer doInBackground(File... files) {

			
			File accurateGpx = files[0];

			try {

				GPXParser p = new GPXParser();
				TrackExtensionParser teParser = new TrackExtensionParser();
				p.addExtensionParser(teParser);
				p.addExtensionParser(new TrackPointExtensionParser());

				GPX gpx;
				try (FileInputStream in = new FileInputStream(accurateGpx)) {
					gpx = p.parseGPX(in);
				}
								
				String creatorInfo = gpx.getCreator();
				Log.i("Creator_Info", "creator info: " + creatorInfo);
				// A file from any other creator is rejected before anything is written.
				if (!creatorInfo.equals("Walking Odometer Pro for Android")) {
					return NOT_ODOMETER_WALKING_PRO_GPX;
				}
				
				double lat, lng, elev;
				String date = "";
				HashSet<Track> tracks = gpx.getTracks();
				if (tracks == null || tracks.size() == 0) {
					return NO_VALID_DATA_IN_GPX;
				}
				for (Track track : tracks) {
					trailName = track.getName();
					// Quotes and commas are removed, and parentheses turned into '_', in the
					// stored route name itself, not only in the table name.
					trailName = trailName.replace("'", "");
					trailName = trailName.replace("\"", "");
					trailName = trailName.replace(",", "");
					trailName = trailName.replace('(', '_');
					trailName = trailName.replace(')', '_');

					// '$' is appended until the name is unused. If "Park Loop" exists, the new
					// route is "Park Loop$", whose table becomes "ParkLoop_" after the filter
					// below.
					while (KMLImport.routeNameExists(trailName, routeDb, context)) {
						trailName += "$";
					}

					tableName = trailName.replace(" ", "");
					if (tableName.equals("")) {
						tableName = "unnamed";
						trailName = "unnamed";
					}

					// A leading digit gets a '_' prefix: "7 Hills" becomes table "_7Hills".
					if (tableName.charAt(0) >= '0' && tableName.charAt(0) <= '9') {
						tableName = "_" + tableName;
					}

					// replace every character that is not a letter, digit or underscore
					int length = tableName.length();
					// Only 0-9, A-Z, '_' and a-z are kept. replace swaps every copy of the
					// character at once without changing the length, so the loop bound stays
					// valid. "Walk-#1" becomes "Walk__1".
					for (int x = 0; x < length; x++) {
						if ((tableName.charAt(x) < '0' || tableName.charAt(x) > 'z')
								|| (tableName.charAt(x) > '9') && (tableName.charAt(x) < 'A')
								|| (tableName.charAt(x) > 'Z') && (tableName.charAt(x) < '_') 
								|| (tableName.charAt(x) > '_') && (tableName.charAt(x) < 'a')) {
							tableName = tableName.replace(tableName.charAt(x), '_');
						}
					}

					// Another route's name can give the same table name, e.g. "My Walk" has table
					// MyWalk when "MyWalk" is imported, so "_" is appended while a route holds it.
					while (ActivityImporter.tableInUse(tableName, routeDb)) {
						tableName += "_";
					}

					// The table name is joined into the SQL text, while the point values below go
					// in as bound arguments.
					routeDb.execSQL("CREATE TABLE IF NOT EXISTS "
							+ tableName + " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, " +
							"Distance REAL, RouteDate TEXT, Altitude REAL, " +
							"Calories REAL, Speed REAL, Seconds INTEGER);");

					ArrayList<Waypoint> trackPoints = track.getTrackPoints();
					
					// The track's date string from its extension is stored on every point and is
					// parsed again for the summary row.
					date = (String) track.getExtensionData().get("track_extension_id");

					double distance = 0;
					double calories = 0;
					long sec = 0;
					String clock = "00:00:00";
					double speed = 0;

					HashMap<String, Object> trackPointExtensionData;
					HashMap<String, String> map;
					// Each point's extension map supplies distance, calories, seconds, clock and
					// speed. After the loop these hold the last point's values, which become the
					// route's totals; a track with no points keeps 0 and "00:00:00".
					for (Waypoint w : trackPoints) {
						trackPointExtensionData = w.getExtensionData();
						map = (HashMap) trackPointExtensionData.get("track_point_extension_id");
						distance = Double.parseDouble(map.get("distance"));
						calories = Double.parseDouble(map.get("calories"));
						sec = Long.parseLong(map.get("seconds"));
						clock = map.get("clock");
						speed = Double.parseDouble(map.get("speed"));
						lat = w.getLatitude();
						lng = w.getLongitude();
						elev = w.getElevation();

						routeDb.execSQL("INSERT INTO " + tableName
								+ " Values(?,?,?,?,?,?,?,?,?,?)",
								new Object[] { trailName, lat, lng, clock,
										distance, date, elev, calories,
										speed, sec });
					}
					try {
					
						DateFormat df;
						df = DateFormat.getDateInstance(DateFormat.SHORT,
								Locale.getDefault());
						// The date must be in the default locale's short format. If parsing fails,
						// the table and its points already exist, but no AllTables row is written
						// and no later track is read.
						long msDate = df.parse(date).getTime();
						routeDb.execSQL(
								"INSERT INTO AllTables Values(?,?,?,?,?,?)",
								new Object[] { this.trailName, tableName,
										msDate, (int) calories, distance,
										(long) Convert.convertClockToSeconds(clock) });

					} catch (ParseException pe) {
						Log.i("Date Error", "unable to parse date: "
								+ pe.getMessage());
						return UNABLE_TO_READ_FILE;
					} catch (SQLiteException sqle) {
						Log.i("Database_Error", "database error: "
								+ sqle.getMessage());
						return UNABLE_TO_READ_FILE;
					}

				}
	
			} catch (FileNotFoundException fnfe) {
				return FILE_NOT_FOUND;
			} catch (IOException ioe) {
				return UNABLE_TO_READ_FILE;
			} catch (ParserConfigurationException e) {
				Log.i("parser error", e.getLocalizedMessage());
				return UNABLE_TO_READ_FILE;
			} catch (SAXException e) {
				Log.i("sax exception", e.getLocalizedMessage());
				return UNABLE_TO_READ_FILE;
			}

			return SUCCESS;

		}

		@Override
		public void onPostExecute(Integer result) {
			// onPostExecute runs on the UI thread, so it can dismiss the dialog and show the
			// alert.
			if (pg != null) {
				pg.dismiss();
			}
			// Each status code maps to one message; a code that matches none shows no alert.
			if (result == SUCCESS) {
				showAlertDialog(context.getString(R.string.data_imported_successfully));
			} else if (result == NO_VALID_DATA_IN_GPX) {
				showAlertDialog(context.getString(R.string.no_valid_data_in_file));
			} else if (result == NOT_ODOMETER_WALKING_PRO_GPX) {
				showAlertDialog(context.getString(R.string.not_a_walking_odometer_pro_file));
			} else if (result == FILE_STRUCTURE_ERROR) {
				showAlertDialog(context.getString(R.string.file_structure_error));
			} else if (result == FILE_NOT_FOUND) {
				showAlertDialog(context.getString(R.string.file_not_found));
			} else if (result == UNABLE_TO_READ_FILE) {
				showAlertDialog(context.getString(R.string.unable_to_read_file));
			}
		}

		public void showAlertDialog(String msg) {

			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(context.getString(R.string.app_name));
			alert.setMessage(msg);
			// OK only closes the dialog.
			alert.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			alert.show();

		}
	}
}
