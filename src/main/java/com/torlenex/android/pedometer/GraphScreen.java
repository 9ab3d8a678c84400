/*
 * Loads every row of a route table, named by the launching intent's "tableName" extra, into an
 * array of RouteRecord objects. It creates the table first if it is absent, so the query cannot
 * fail on a fresh database. The database comes from DatabaseHolder using the application context.
 * When the extra is missing or empty, it shows a dialog saying no activities are recorded, and
 * both the OK button and any dismissal close the screen.
 */
package com.torlenex.android.pedometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.TextView;

import app.export.DatabaseHolder;

public class GraphScreen extends Activity {
	
	private RouteRecord routes[];
	private SQLiteDatabase database;
	private String tableName;
	
	/**
	 * Holds one stored route row. rowId starts at -1, and onCreate never assigns it.
	 */
	public static class RouteRecord {
		
		public String name;
		public double lat, lng, distance, altitude, calories, speed;
		public int seconds;
		public String routeDate;
		public long rowId;
		
		public RouteRecord(String name, double lat, double lng, int seconds, double distance, String routeDate, double altitude, double calories, double speed) {
			this.name = name;
			this.lat = lat;
			this.lng = lng;
			this.seconds = seconds;
			this.distance = distance;
			this.routeDate = routeDate;
			this.altitude = altitude;
			this.calories = calories;
			this.speed = speed;		
			rowId = -1;				
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.graph_screen);
		
		Bundle extras = getIntent().getExtras();
		// An empty string is treated like a missing extra, so both cases lead to the dialog branch
		// below.
		if (extras != null && extras.getString("tableName") != null && !extras.getString("tableName").equals("")) {
			tableName = extras.getString("tableName");
			// Quote the table name so it is treated as a single identifier
			String quotedTable = "\"" + tableName.replace("\"", "\"\"") + "\"";
			
			// Open the database, and count the available routes
			database = DatabaseHolder.getDatabase(GraphScreen.this.getApplicationContext());
			// The quoted name lets table names with spaces or quotes work; for example, my"run
			// becomes "my""run".
			database.execSQL("CREATE TABLE IF NOT EXISTS "+quotedTable+" (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");
			
			Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng, Time, Distance, RouteDate, Altitude, Calories, Speed, Seconds FROM "+quotedTable, null);
			
			// The array is sized from getCount, so the do-while fills exactly one slot per row. An
			// empty table gives a zero-length array, and moveToFirst returns false, which skips
			// the loop.
			routes = new RouteRecord[cursor.getCount()];
			
			int i = 0;
			if (cursor.moveToFirst()) {
				do {
					// Columns are looked up by name, so their order in the SELECT does not matter;
					// a column name that is not present throws IllegalArgumentException.
					String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
					double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("Lat"));
					double lng = cursor.getDouble(cursor.getColumnIndexOrThrow("Lng"));
					int seconds = cursor.getInt(cursor.getColumnIndexOrThrow("Seconds"));
					double distance = cursor.getDouble(cursor.getColumnIndexOrThrow("Distance"));
					String routeDate = cursor.getString(cursor.getColumnIndexOrThrow("RouteDate"));
					double altitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Altitude"));
					double calories = cursor.getDouble(cursor.getColumnIndexOrThrow("Calories"));
					double speed = cursor.getDouble(cursor.getColumnIndexOrThrow("Speed"));
					
					routes[i] = new RouteRecord(name, lat, lng, seconds,  distance, routeDate, altitude, calories, speed);
					
					i++;
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		else {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BlueSkyDialogTheme);
    		TextView dialogTitle = (TextView) getLayoutInflater().inflate(R.layout.goals_alert_dialog_layout, null);
    		dialogTitle.setText("Statistics");
    		builder.setCustomTitle(dialogTitle);
    		builder.setCancelable(true);
    		builder.setMessage("You have not recorded any activities, yet.  Statistics will be available after you complete your first activity.");
    		
    		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		          @Override
    		          public void onClick(DialogInterface dialog, int id) {
    		        	  dialog.dismiss();
    		        	  GraphScreen.this.finish();
    		          }
    		});

    		AlertDialog alert = builder.create();
    		alert.show();

    		// The listener is attached after show(). Because setCancelable(true) allows cancelling
    		// with Back or an outside touch, those cases also finish the activity. The OK path
    		// ends up calling finish as well.
    		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					GraphScreen.this.finish();				
				}    			
    		});						

		}
		
	}
	
	
}
