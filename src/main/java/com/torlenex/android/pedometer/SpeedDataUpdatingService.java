/*
 * Recomputes the Speed column of every track table listed in AllTables as a foreground service.
 * startUpdate starts it, in foreground mode on API 26 and later, and onCreate creates the
 * notification channel and calls startForeground. onStartCommand with the update action runs
 * UpdateTask, which reads each table's points in the background and writes the speed between
 * consecutive points into the later point's row. The pass then sets speed_data_updated in
 * preferences. Afterwards the task broadcasts close_updating_records_dg inside the app and stops
 * the service.
 */
package com.torlenex.android.pedometer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.export.ChannelFactory;
import app.export.DatabaseHolder;
import app.export.GeoDistance;
import app.export.UnitFormat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

public class SpeedDataUpdatingService extends Service {

	/**
	 * Static, so its only link to the service is the reference passed to the constructor.
	 */
	private static class UpdateTask extends AsyncTask<Void, Void, Void> {

		private SpeedDataUpdatingService service;

		public UpdateTask(SpeedDataUpdatingService service) {

			this.service = service;

		}

		@Override
		protected Void doInBackground(Void... params) {


			service.computeAllSpeeds();

			return null;

		}

		/**
		 * Runs on the main thread after computeAllSpeeds returns; stopping the service also ends
		 * its foreground notification.
		 */
		@Override
		protected void onPostExecute(Void result) {

			Intent intent = new Intent("close_updating_records_dg");

			LocalBroadcastManager.getInstance(service).sendBroadcast(intent);


			service.stopSelf();

			

		}




	}

	/**
	 * Pairs a track's data table name with its display name, both read from AllTables.
	 */
	private static class TableRecord {

		public String tableName;

		public String name;

		public TableRecord(String tableName, String name) {

			this.tableName = tableName;

			this.name = name;

		}


	}
	
	  /**
	   * From API 26, a service started with startForegroundService must call startForeground soon
	   * after starting, which onCreate does.
	   */
	  public static void startUpdate(Context context) {

    Intent intent = new Intent(context, SpeedDataUpdatingService.class);

    intent.setAction("com.torlenex.android.pedometer.action.UPDATE_SPEED");
    
       if (Build.VERSION.SDK_INT < 26) {
    	context.startService(intent);
    
      } else {
    	
      context.startForegroundService(intent);
    
       }
    	
  }

  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Only the update action starts work, and each such command queues its own task.
    if (intent != null && "com.torlenex.android.pedometer.action.UPDATE_SPEED".equals(intent.getAction())) {
      
		  // Start computing
		  
		  UpdateTask task = new UpdateTask(this);
		  
		  task.execute();

    }

    // If the process is killed before stopSelf, the system restarts the service with the same
    // intent, so the pass runs again.
    return START_REDELIVER_INTENT;

  }

  
  private void computeAllSpeeds() {


    SQLiteDatabase db = DatabaseHolder.getDatabase(SpeedDataUpdatingService.this.getApplicationContext());
    
 	// Creating the index table if absent makes the select below return no rows instead of failing;
 	// with no rows, the flag is still set at the end.
 	db.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");

    
    ArrayList<TableRecord> tables = new ArrayList<TableRecord>();

	String query = "SELECT Name, TableName, Date, Distance, Time FROM AllTables";
    
	Cursor results = db.rawQuery(query, null);
	
	
	// Only the two names are kept from each index row; the other selected columns are not read.
	if (results.moveToFirst()) {

		do {
		
			int nameColumn = results.getColumnIndexOrThrow("TableName");
			
			String table_name = results.getString(nameColumn);
					
			nameColumn = results.getColumnIndexOrThrow("Name");
			
			String name = results.getString(nameColumn);

			TableRecord record = new TableRecord(table_name, name);

			tables.add(record);

		} while (results.moveToNext());

	}

	results.close();
	
	// Should now have list of table names


	if (tables.size() > 0) {

		ArrayList<StatisticsII.TimedPoint> pointsArray;

		double speed;
		
		for (TableRecord record : tables) {

			// Rows are taken in the order the query returns them, since no ORDER BY is given. Each
			// table needs Seconds, Lat and Lng columns, or getColumnIndexOrThrow throws.
			pointsArray = new ArrayList<StatisticsII.TimedPoint>();


			//fill an Array of TrackPoints in order to compute speeds later on
	    	results = db.rawQuery("SELECT * FROM " + record.tableName, null);	     	

	    	if (results.moveToFirst()) {

	    		do {

	    			int columnIndex = results.getColumnIndexOrThrow("Seconds");
	    			int seconds = results.getInt(columnIndex);


					columnIndex = results.getColumnIndexOrThrow("Lat");
					double lat = results.getDouble(columnIndex);


					columnIndex = results.getColumnIndexOrThrow("Lng");
					double lng = results.getDouble(columnIndex);

	    			StatisticsII.TimedPoint tp = new StatisticsII.TimedPoint(lat, lng, seconds);

					pointsArray.add(tp);


	    		} while(results.moveToNext());

	    	}

	    	results.close();

	    	StatisticsII.TimedPoint previous = null;

	    	ContentValues values;

	    	String where;

	    	String[] whereArgs;

	    	// The first point gets no speed. Each later point's speed is computed from the point
	    	// before it and written to every row whose Seconds equals its time. Example: points at
	    	// 10 s and 20 s lying 50 m apart give 5.0 at Seconds 20.
	    	for (StatisticsII.TimedPoint point : pointsArray) {

	    		if (previous == null) {

	    			previous = point;

	    			continue;

	    		} else {

	    			values = new ContentValues();

	    			speed = computeSpeed(point, previous);

	    			values.put("Speed", speed);

	    			where = "Seconds =?";

	    			whereArgs = new String[]{ String.valueOf(point.time) };

	    			db.update(record.tableName, values, where, whereArgs);
	    			

	    			previous = point;

	    		}

	    	}

	     }

	}

	
	// Set once the pass finishes, whether or not any table was found.
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpeedDataUpdatingService.this.getApplicationContext());
	
	prefs.edit().putBoolean("speed_data_updated", true).commit();
	

  }
  
  
  /**
   * Speed in meters per second from point1 to the later point2. A missing coordinate or a zero
   * time gap gives 0, and a point2 timed before point1 gives a negative value.
   */
  public double computeSpeed(StatisticsII.TimedPoint point2, StatisticsII.TimedPoint point1) {
  
		double speed;

		if (point2.x == UnitFormat.NO_VALUE || 
		point2.y == UnitFormat.NO_VALUE ||
		point1.x == UnitFormat.NO_VALUE ||
		point1.y == UnitFormat.NO_VALUE) {

			return 0;

		}

		double time = (point2.time - point1.time);
		
		if (time == 0) { // we cannot divide by zero
		
			speed = 0;
			
			return speed;
		
		}

		double dist = GeoDistance.distanceMeters(point2.x, point2.y, point1.x, point1.y);

		speed = (dist / time);
				
		return speed;

	}
  


  /**
   * The channel id must match the one buildNotification uses; below API 26 there are no channels
   * and nothing is created.
   */
  public void createNotificationChannel() {


	if (Build.VERSION.SDK_INT >= 26) {

      CharSequence name = SpeedDataUpdatingService.this.getString(R.string.app_name);

      String description = SpeedDataUpdatingService.this.getString(R.string.app_name);

      int importance = NotificationManager.IMPORTANCE_DEFAULT;

      String id = "update_spd_dta";

      NotificationChannel channel = ChannelFactory.createChannel(id, name, importance);

      channel.setDescription(description);


      NotificationManager notificationManager = (NotificationManager)SpeedDataUpdatingService.this.getSystemService(NotificationManager.class);

      notificationManager.createNotificationChannel(channel);


	}

		
	}
	
	/**
	 * Builds the notification that foreground mode requires; tapping it opens MainGrid, through an
	 * immutable PendingIntent.
	 */
	public Notification buildNotification() {

      NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "update_spd_dta")
          .setContentTitle(getString(R.string.app_name))
          .setContentText(getString(R.string.updating_data))
          .setContentIntent(PendingIntent.getActivity(
                  this,
                  0,
                  new Intent(this, MainGrid.class),
                  PendingIntent.FLAG_IMMUTABLE
          ))
          .setSmallIcon(R.mipmap.ic_launcher)
          .setAutoCancel(true)
          .setPriority(NotificationCompat.PRIORITY_DEFAULT);


      return notification.build();
  }


	@Override
	public void onCreate() {

		createNotificationChannel();






		// Runs at creation so the startForegroundService requirement is met before any work
		// begins; 649 is this notification's id and must be non-zero.
		startForeground(649, buildNotification());


	}


	/**
	 * Binding is not supported; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}


}
