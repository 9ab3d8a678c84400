package app.export;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gpx.GPXParser;
import gpx.beans.GPX;
import gpx.beans.Track;
import gpx.beans.Waypoint;
import gpx.extensions.TrackExtensionParser;
import gpx.extensions.TrackPointExtensionParser;

import com.torlenex.android.pedometer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Imports routes from this app's GPX files into the route database. Each track gets its own table
 * plus one summary row in AllTables.
 */
public class RouteImporter {
    public Context context;


    public RouteImporter(Context context) {
        this.context = context;
    }

    public void importFile(File file) {
        // A file has been passed in, so the import reads from that file
        new ImportTask(context).execute(new File[]{file});
    }

    public void importFromUri(Uri uri) {
        // An empty file array makes importFiles read from the uri.
        new ImportTask(context, uri).execute(new File[0]);
    }


    // Imports routes from a file or, when no file is given, from a uri
    public static class ImportTask extends AsyncTask {
        public Context context;
        private String tableName;
        private String trackName;
        private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        private Uri uri;

        private SQLiteDatabase database;


        /**
         * Both constructors make sure AllTables exists before any import writes to it.
         */
        public ImportTask(Context context) {

            this.context = context;


            // Checks to see if db already exists and
            // creates it if not.
            database = DatabaseHolder.getDatabase(context.getApplicationContext());

            // Used to track rows for AllTables
            database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");

        }

        public ImportTask(Context context, Uri uri) {
            // This constructor is used when importing from a uri
            this.context = context;
            this.uri = uri;


            database = DatabaseHolder.getDatabase(context.getApplicationContext());

            String createAllTables = "CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);";
            database.execSQL(createAllTables);


        }


        /**
         * Returns a status for showResult: 0 other creator, 1 no tracks, 3 file not found, 4 read,
         * parse or database error, 5 success. Only the first file is used.
         */
        public Integer importFiles(File... files) {

            File file = null;

            if (files != null && files.length > 0) {
                file = files[0];
            }


            GPX doc;
            try {
                GPXParser parser = new GPXParser();
                parser.addExtensionParser(new TrackExtensionParser());
                parser.addExtensionParser(new TrackPointExtensionParser());
                if (file != null) {
                    doc = parser.parseGPX(new FileInputStream(file));

                } else {
                    // no file given, so read from the uri of this task
                    doc = parser.parseGPX(context.getContentResolver().openInputStream(uri));
                }

                String XMLcreator = doc.getCreator();


                // The creator must match exactly, and any other creator returns 0.
                if (!XMLcreator.equals("Walking Odometer Pro for Android")) {
                    //unsupported file
                    return 0;
                }

                //returns list of all tracks (routes) in file
                HashSet<Track> tracks = doc.getTracks();

                if (tracks == null || tracks.size() == 0) {
                    return 1;
                }

                //iterate through tracks
                for (Track track : tracks) {

                    String name = track.getName();
                    // The name ends up in SQL text as a table name, so quotes, commas and
                    // parentheses are removed or replaced first.
                    name = name.replace("'", "");
                    name = name.replace("\"", ""); //double quotes cause errors in sql
                    name = name.replace(",", "");
                    name = name.replace('(', '_');
                    name = name.replace(')', '_');


                    trackName = name;

                    // Appends '$' until hasTable reports no match, so re-importing a track makes a
                    // new table instead of adding to the old one.
                    while (ActivityImporter.hasTable(trackName, database, context)) {
                        trackName += "$";
                    }
                    // Spaces are dropped only from the table name. trackName keeps them and is
                    // what the Name columns store.
                    tableName = trackName.replace(" ", "");


                    // An empty name becomes "unnamed" for both the table and the track, so
                    // tableName is never empty when charAt(0) runs below.
                    if (tableName.equals("")) {
                        tableName = "unnamed";
                        trackName = tableName;
                    }


                    //If table name starts with a number, prepend an underscore -- sql table names may not start with a digit
                    if (tableName.charAt(0) >= '0' && tableName.charAt(0) <= '9') {
                        tableName = "_" + tableName;
                    }

                    //modify table name for characters that are not allowed in sql tablenames
                    int tableNameLength = tableName.length();
                    // Replaces every character outside 0-9, A-Z, '_' and a-z, so "Run$" becomes
                    // "Run_". replace swaps every copy of that character, and the length stays the
                    // same.
                    for (int i = 0; i < tableNameLength; i++) {

                        if (tableName.charAt(i) < '0' || tableName.charAt(i) > 'z' || (tableName.charAt(i) > '9' && tableName.charAt(i) < 'A') ||
                                (tableName.charAt(i) > 'Z' && tableName.charAt(i) < '_') || tableName.charAt(i) > '_' && tableName.charAt(i) < 'a') {

                            char c = tableName.charAt(i);
                            tableName = tableName.replace(c, '_');
                        }

                    }
                    // Other names can give the same table ("My Walk" and "MyWalk" both give MyWalk),
                    // and its points must not join another route's.
                    while (ActivityImporter.tableInUse(tableName, database)) {
                        tableName += "_";
                    }

                    // Returns the same shared connection.
                    database = DatabaseHolder.getDatabase(context.getApplicationContext());

                    // Because of IF NOT EXISTS, rows are appended when a table with this name exists
                    // that no route in AllTables holds.
                    String statement = "CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);";
                    // Database creates columns
                    database.execSQL(statement);

                    ArrayList<Waypoint> points = track.getTrackPoints(); // list of point of the current track.


                    // After the loop these hold the last point's values, and those become the
                    // track's summary in AllTables.
                    double distance = 0;
                    double altitude = 0;
                    String clock = "00:00:00";
                    double calories = 0;
                    double lat, lng;
                    // The same date string is stored on every point row and is parsed later for
                    // the summary.
                    String date = (String) track.getExtensionData().get("track_extension_id");

                    //Iterate through waypoints in current track
                    for (Waypoint pt : points) {


                        // extension data to be extracted
                        HashMap<String, String> map = (HashMap<String, String>) pt.getExtensionData().get("track_point_extension_id");
                        // Every point must carry distance, calories, seconds, clock and speed.
                        distance = Double.parseDouble(map.get("distance"));
                        calories = Double.parseDouble(map.get("calories"));
                        long seconds = Long.parseLong(map.get("seconds"));
                        clock = map.get("clock");      //returns something like HH:MM:SS (Hour:Minutes:Seconds).
                        double speed = Double.parseDouble(map.get("speed"));

                        lat = pt.getLatitude();
                        lng = pt.getLongitude();
                        altitude = pt.getElevation();

                        // Point values go in as bind arguments. Only the table name is
                        // concatenated, which is why it was sanitized above.
                        String insert = "INSERT INTO " + tableName + " Values(?,?,?,?,?,?,?,?,?,?)";

                        database.execSQL(insert, new Object[]{trackName, lat, lng, clock, distance, date, altitude,
                                calories, speed, seconds});

                    } // end of for loop for one trackPoint.

                    //Get date as long
                    long longDate;
                    try {
                        // Parsed with the device's short date format. If parsing fails, the
                        // current time is used instead.
                        Date d = dateFormat.parse(date);
                        longDate = d.getTime();

                        String q = "INSERT INTO AllTables Values(?,?,?,?,?,?)";

                        // Calories are truncated to int, and the clock is stored as seconds:
                        // 01:02:05 becomes 3725.
                        database.execSQL(q, new Object[]{trackName, tableName, longDate, (int) calories, distance,
                                (long) UnitFormat.parseDuration(clock)});


                    } catch (ParseException e) {
                        long time = System.currentTimeMillis();
                        String q = "INSERT INTO AllTables Values(?,?,?,?,?,?)";

                        database.execSQL(q, new Object[]{trackName, tableName, time, (int) calories, distance,
                                (long) UnitFormat.parseDuration(clock)});

                    } catch (SQLiteException e) {
                        Log.i("Database_Error", "database error: " + e.getMessage());
                        // Tracks written before this error stay in the database.
                        return 4;
                    }


                } //end of for loop for one track.


            } catch (FileNotFoundException e) {

                return 3;

            } catch (IOException e) {

                return 4;

            } catch (ParserConfigurationException e) {

                Log.i("parser error", e.getLocalizedMessage());
                return 4;

            } catch (SAXException e) {

                Log.i("sax exception", e.getLocalizedMessage());
                return 4;

            } catch (SQLiteException e) {

                // e.g. a track name that is an SQL keyword, which no table can take
                return 4;

            }

            // Reached only after every track has been written.
            return 5;

        }


        @Override
        public Object doInBackground(Object[] params) {
            // execute passes a File[] as its varargs array, so this cast holds.
            return importFiles((File[]) params);
        }

        @Override
        public void onPostExecute(Object o) {
            showResult((Integer) o);
        }

        /**
         * A code with no match sends no message, but the service is still stopped and the progress
         * dialog still closed.
         */
        public void showResult(Integer result) {
            // Result here is the result number of the ImportTask logic.
            if (result == 5) {
                broadcastResult(context.getString(R.string.import_result_success));
            } else if (result == 1) {
                broadcastResult(context.getString(R.string.file_not_recognized));
            } else if (result == 0) {
                broadcastResult(context.getString(R.string.file_not_supported));
            } else if (result == 2) {
                broadcastResult(context.getString(R.string.gpx_fail));
            } else if (result == 3) {
                broadcastResult(context.getString(R.string.gpx_permission));
            } else if (result == 4) {
                broadcastResult(context.getString(R.string.import_failed));
            }


            //stop service when imports complete
            Intent intent = new Intent();
            // Targets the import service by explicit class name.
            intent.setClassName("com.torlenex.android.pedometer", "com.torlenex.android.pedometer.FileImportService");
            context.stopService(intent);

            //close progress dialog after imports complete
            Intent closeIntent = new Intent("close_progress");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(closeIntent);

        }


        public void broadcastResult(String msg) {
            // Send the result message of the import process as a broadcast.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
            // Receivers read the text from the "broadcast_msg" extra of an "import_result" intent.
            Intent intent = new Intent("import_result");
            intent.putExtra("broadcast_msg", msg);
            broadcastManager.sendBroadcast(intent);
        }

    }
}
