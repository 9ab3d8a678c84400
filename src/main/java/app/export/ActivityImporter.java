/*
 * Imports activities from a KML file or content Uri into SQLite. A background task reads the KML
 * and checks that its root Document carries the expected app title. It then walks the Placemarks:
 * each gets a unique activity name and table name, a points table with one row per LineString
 * coordinate filled from comma-separated per-point lists in ExtendedData, and a summary row in
 * AllTables. The task returns a code (0 wrong document, 1 invalid content, 2 read or parse
 * failure, 3 success). showResult turns that code into a local broadcast message, stops the import
 * service and broadcasts close_progress.
 */
package app.export;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torlenex.android.pedometer.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import simpleKML.Serializer;
import simpleKML.model.Coordinate;
import simpleKML.model.Coordinates;
import simpleKML.model.Data;
import simpleKML.model.Document;
import simpleKML.model.ExtendedData;
import simpleKML.model.Feature;
import simpleKML.model.Geometry;
import simpleKML.model.Kml;
import simpleKML.model.LineString;
import simpleKML.model.Placemark;

/**
 * Holds the Context that every import task it starts uses for database, resolver and string
 * access.
 */
public class ActivityImporter {

    private Context context;

    public ActivityImporter(Context context) {
        this.context = context;
    }

    /**
     * Creates AllTables if needed, then scans its rows and reports whether any Name equals the
     * proposed name exactly, using case-sensitive String.equals. The database argument is
     * overwritten with the one from DatabaseHolder.getDatabase before use.
     */
    public static boolean hasTable(String proposedActivityName, SQLiteDatabase database, Context context) {
        String sql;

        database = DatabaseHolder.getDatabase(context.getApplicationContext());

        sql = "CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);";
        database.execSQL(sql);
        sql = "Select * From AllTables";
        Cursor cursor = database.rawQuery(sql, null);
        // The first row is checked here and every later row in the loop below; an empty AllTables
        // falls through to false.
        if (cursor.moveToFirst()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            if (name.equals(proposedActivityName)) {
                cursor.close();
                return true;
            }
            while (cursor.moveToNext()) {
                String nextName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                if (nextName.equals(proposedActivityName)) {
                    cursor.close();
                    return true;
                }
            }
        }
        cursor.close();
        return false;
    }

    // True when an activity in AllTables already stores its points in this table. SQLite matches
    // table names without regard to case.
    public static boolean tableInUse(String tableName, SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT TableName FROM AllTables WHERE TableName = ? COLLATE NOCASE",
                new String[]{tableName});
        boolean inUse = cursor.moveToFirst();
        cursor.close();
        return inUse;
    }

    public void importFromUri(Uri uri) {
        // No File is passed, so parseKml falls through to its Uri stream branch.
        new KmlImportTask(context, uri).execute();
    }

    public void importFromFile(File file) {
        // The task has no Uri in this case, so parseKml reads the given file.
        new KmlImportTask(context).execute(file);
    }

    // -------------------------------------------------------------------------
    // AsyncTask
    // -------------------------------------------------------------------------

    public static class KmlImportTask extends AsyncTask<File, Void, Integer> {

        /**
         * Parses each placemark's date text for AllTables.Date using the device locale's short
         * pattern; text in any other form falls back to the current time.
         */
        private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        /**
         * Working values for the placemark being imported, overwritten on each loop pass and used
         * by all of that placemark's inserts.
         */
        private String activityName, tableName;
        private SQLiteDatabase database;
        private Context context;
        /**
         * Null for file imports; parseKml reads it only when no File was passed.
         */
        private Uri uri;

        // Constructor for file-based import
        public KmlImportTask(Context context) {
            super();
            this.context = context;
            this.database = DatabaseHolder.getDatabase(context.getApplicationContext());
            // AllTables must exist before tableInUse queries it, and unlike hasTable that method
            // does not create it.
            String sql = "CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);";
            database.execSQL(sql);
        }

        // Constructor for URI-based import
        public KmlImportTask(Context context, Uri uri) {
            super();
            this.context = context;
            this.uri = uri;
            this.database = DatabaseHolder.getDatabase(context.getApplicationContext());
            String sql = "CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);";
            database.execSQL(sql);
        }

        @Override
        public void onPostExecute(Integer result) {
            // Runs on the main thread with the code doInBackground returned.
            showResult(result);
        }

        @Override
        public Integer doInBackground(File... array) {
            // Runs off the main thread; the array is empty when the task was started for a Uri.
            return parseKml(array);
        }

        /**
         * Returns 0 when the root is not a Document or its name lacks the title. Returns 1 when
         * the Document has no feature list, a placemark has no name or a LineString has no
         * coordinates. Returns 2 on any read or parse failure, and 3 once the loop finishes.
         * Placemarks stored before an early return stay in the database.
         */
        public Integer parseKml(File... kmlFiles) {
            Kml kml = null;
            Serializer serializer = new Serializer();

            // Read the KML from either a file or an Android content URI stream.
            if (kmlFiles != null && kmlFiles.length > 0 && kmlFiles[0] != null) {
                try {
                    // A failed file read is logged and returns 2 at once.
                    kml = serializer.read(kmlFiles[0]);
                } catch (Exception e) {
                    Log.i("Serializer_Error", "failed to serialize kml: " + e.getMessage());
                    return 2;
                }
            } else if (uri != null) {
                ContentResolver contentResolver = context.getContentResolver();
                // Any stream or parse error leaves kml null, which the check below turns into 2.
                try (InputStream inputStream = contentResolver.openInputStream(uri)) {
                    try {
                        kml = serializer.read(inputStream);
                    } catch (Exception e) {
                        kml = null;
                    }
                } catch (IOException e) {
                    kml = null;
                }
            }

            if (kml == null) {
                Log.i("invalid_kml", "kml is null");
                return 2;
            }

            Feature feature = kml.getFeature();
            // Only a Document root is accepted; any other root feature returns 0.
            if (!(feature instanceof Document document)) {
                return 0;
            }

            // A missing Document name also returns 0.
            if (document.getName() == null || !document.getName().contains("Walking Odometer Pro")) {
                return 0;
            }

            List<Feature> features = document.getFeatureList();
            if (features == null) {
                return 1;
            }

            for (Feature inFeature : features) {
                try {
                    // Skip anything that isn't a Placemark
                    if (!(inFeature instanceof Placemark placemark)) {
                        continue;
                    }

                    activityName = placemark.getName();
                    // A blank name ends the whole import with 1, even after earlier placemarks
                    // were saved.
                    if (activityName == null || activityName.length() == 0) {
                        return 1;
                    }

                    // Quotes and commas are removed and parentheses become '_', so "Walk (2)"
                    // becomes "Walk _2_".
                    activityName = activityName.replace("\'", "");
                    activityName = activityName.replace("\"", "");
                    activityName = activityName.replace(",", "");
                    activityName = activityName.replace('(', '_');
                    activityName = activityName.replace(')', '_');

                    // Make the name unique
                    boolean hasIt = hasTable(activityName, database, context);
                    // Appends '$' until no AllTables Name matches, e.g. "Walk" already present
                    // gives "Walk$". The comparison is case-sensitive, so "walk" keeps its name
                    // beside "Walk".
                    while (hasIt) {
                        activityName += "$";
                        hasIt = hasTable(activityName, database, context);
                    }

                    // Spaces are dropped for the table name: "Walk _2_" gives "Walk_2_".
                    tableName = activityName.replace(" ", "");

                    // A name made only of spaces leaves an empty table name, so both names fall
                    // back to "unnamed".
                    if (tableName.equals("")) {
                        tableName = "unnamed";
                        activityName = "unnamed";
                    }

                    // An unquoted SQL identifier cannot start with a digit, so "5kRun" becomes
                    // "_5kRun".
                    if (tableName.charAt(0) >= '0' && tableName.charAt(0) <= '9') {
                        tableName = "_" + tableName;
                    }
                    // Replace every character other than letters, digits and '_'
                    int size = tableName.length();
                    for (int i = 0; i < size; i++) {
                        if (tableName.charAt(i) >= 'a'
                                && tableName.charAt(i) <= 'z'
                                || tableName.charAt(i) >= '0'
                                && tableName.charAt(i) <= '9'
                                || tableName.charAt(i) >= 'A'
                                && tableName.charAt(i) <= 'Z'
                                || tableName.charAt(i) == '_') {
                            continue;
                        }
                        char c = tableName.charAt(i);
                        // replace changes every occurrence of c at once and keeps the length, so
                        // size stays valid; "Walk$" gives "Walk_".
                        tableName = tableName.replace(c, '_');
                    }
                    // Other names can give the same table ("My Walk" and "MyWalk" both give MyWalk),
                    // and its points must not join another activity's.
                    while (tableInUse(tableName, database)) {
                        // Each pass adds one '_' until the case-insensitive lookup finds no owner,
                        // e.g. MyWalk, then MyWalk_.
                        tableName += "_";
                    }

                    database = DatabaseHolder.getDatabase(context.getApplicationContext());
                    // At this point tableName holds only letters, digits and '_', which is why it
                    // can be formatted straight in as the identifier.
                    database.execSQL(String.format(Locale.US,
                            "CREATE TABLE IF NOT EXISTS %s (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, " +
                                    "RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);", tableName));

                    int idx, idx2;
                    String description = placemark.getDescription();
                    // A placemark without a description, extended data or geometry is skipped
                    // after its points table was created, and it gets no AllTables row.
                    if (description == null) {
                        continue;
                    }

                    // Fields are separated by " | ": [0] date, [1] total distance, [2] duration,
                    // [4] calories, or [5] when [4] does not parse. Each field is a label, then ":
                    // ", then the value.
                    String[] descArray = description.split(" \\| ");
                    if (descArray.length < 5) {
                        continue;
                    }

                    String dateString = descArray[0];
                    // indexOf(":") + 2 skips the colon and the space after it, so "Label: value"
                    // gives "value".
                    idx = dateString.indexOf(":") + 2;
                    idx2 = dateString.length();
                    dateString = dateString.substring(idx, idx2);

                    double totalDistance, totalCalories = 0;
                    String totalDistanceString = descArray[1];
                    String duration;
                    idx = totalDistanceString.indexOf(":") + 2;
                    // length - 3 drops a space and a two-letter unit. "Distance: 3.10 mi" gives
                    // "3.10", stored as round(3.10 * 1609.34) = 4989 metres; a km value is
                    // multiplied by 1000, and any other unit leaves 0.
                    idx2 = totalDistanceString.length() - 3;
                    String temp = totalDistanceString.substring(idx, idx2);
                    try {
                        if (totalDistanceString.contains("mi")) {
                            double miles = Double.parseDouble(temp);
                            totalDistance = Math.round(miles * 1609.34);
                        } else {
                            totalDistance = 0;
                        }
                        if (totalDistanceString.contains("km")) {
                            double km = Double.parseDouble(temp);
                            totalDistance = Math.round(km * 1000);
                        }
                        temp = descArray[2];
                        idx = temp.indexOf(":") + 2;
                        idx2 = temp.length();
                        // Kept as text here and converted with UnitFormat.parseDuration only when
                        // the summary row is written.
                        duration = temp.substring(idx, idx2);
                        temp = descArray[4];
                        idx = temp.indexOf(":");
                        boolean failed = false;
                        // A field containing "Calories" ends in " Calories", which length - 9
                        // strips. Otherwise a three-character unit suffix is stripped and the
                        // value is scaled by 0.239006 and rounded, so 1000 gives 239.
                        if (temp.contains("Calories")) {
                            idx2 = temp.length() - 9;
                            try {
                                totalCalories = Double.parseDouble(temp.substring(idx += 2, idx2));
                            } catch (Exception e) {
                                failed = true;
                            }
                        } else {
                            idx2 = temp.length() - 3;
                            try {
                                totalCalories = Double.parseDouble(temp.substring(idx += 2, idx2));
                                totalCalories *= 0.239006;
                                totalCalories = Math.round(totalCalories);
                            } catch (Exception e) {
                                failed = true;
                            }
                        }
                        // Field 5 is read the same way. A failure there, including a description
                        // with only five fields, is not caught locally and returns 2 through the
                        // catch below.
                        if (failed) {
                            temp = descArray[5];
                            idx = temp.indexOf(":");
                            if (temp.contains("Calories")) {
                                idx2 = temp.length() - 9;
                                totalCalories = Double.parseDouble(temp.substring(idx += 2, idx2));
                            } else {
                                idx2 = temp.length() - 3;
                                totalCalories = Double.parseDouble(temp.substring(idx += 2, idx2));
                                totalCalories *= 0.239006;
                                totalCalories = Math.round(totalCalories);
                            }
                        }
                    } catch (Exception e) {
                        Log.i("ParsingError", "kml parsing error: " + e.getMessage());
                        return 2;
                    }

                    double altitude, totalTime, lat, longi;
                    long time = 0;

                    String[] speeds = null;
                    String[] calories = null;
                    String[] times = null;
                    String[] seconds = null;
                    String[] distances = null;

                    // Parse extended data
                    List<Geometry> geoList = placemark.getGeometryList();
                    ExtendedData extendedData = placemark.getExtendedData();
                    if (extendedData == null) {
                        continue;
                    }
                    List<Data> dataList = extendedData.getDataList();
                    // Each value is a comma-separated list with one entry per coordinate, matched
                    // to the LineString points by position.
                    for (Data data : dataList) {
                        String name = data.getName();
                        if (name.equals("speedstring")) {
                            speeds = data.getValue().split(",");
                        } else if (name.equals("caloriestring")) {
                            calories = data.getValue().split(",");
                        } else if (name.equals("formattedtimestring")) {
                            times = data.getValue().split(",");
                        } else if (name.equals("distancestring")) {
                            distances = data.getValue().split(",");
                        } else if (name.equals("secondsstring")) {
                            seconds = data.getValue().split(",");
                        }
                    }

                    // Parse LineString coordinate geometries
                    if (geoList == null) {
                        continue;
                    }
                    // Only LineString geometries add rows; other geometry types are ignored.
                    for (Geometry geometry : geoList) {
                        if (geometry instanceof LineString lineString) {
                            Coordinates coordinates = lineString.getCoordinates();
                            // A LineString without a coordinate list ends the import with 1.
                            if (coordinates == null) {
                                return 1;
                            }
                            ArrayList<Coordinate> coordinateArrayList = coordinates.getList();
                            if (coordinateArrayList != null) {
                                int i = 0;
                                for (Coordinate coordinate : coordinateArrayList) {
                                    altitude = coordinate.getAltitude();
                                    lat = coordinate.getLatitude();
                                    longi = coordinate.getLongitude();
                                    database = DatabaseHolder.getDatabase(context.getApplicationContext());
                                    // Row i takes entry i of each list. A list that is absent or
                                    // shorter than the coordinate list throws, and the outer catch
                                    // returns 2.
                                    database.execSQL("INSERT INTO " + tableName + " Values(?,?,?,?,?,?,?,?,?,?)",
                                            new Object[]{activityName, lat, longi, times[i], Double.valueOf(distances[i]),
                                                    dateString, altitude, Double.valueOf(calories[i]), Double.valueOf(speeds[i]),
                                                    Long.valueOf(seconds[i])});
                                    i++;
                                }
                            }
                        }
                    }

                    try {
                        // Converts the description date to epoch milliseconds for AllTables.Date.
                        time = dateFormat.parse(dateString).getTime();
                    } catch (Exception e) {
                        time = System.currentTimeMillis();
                    }

                    // Without its summary row the activity is not listed, so a failure here ends the
                    // import.
                    try {
                        database = DatabaseHolder.getDatabase(context.getApplicationContext());
                        totalTime = UnitFormat.parseDuration(duration);

                        // Calories are cast to int and the parsed duration to long. totalDistance
                        // prints as e.g. 4989.0, which the INTEGER column stores as 4989.
                        database.execSQL("INSERT INTO AllTables Values('" + activityName + "','" +
                                tableName + "'," + time + "," + (int) totalCalories + "," +
                                totalDistance + "," + (long) totalTime + ")");
                    } catch (Exception e) {
                        return 2;
                    }

                } catch (Exception e) {
                    Log.i("ParsingError", "kml parsing error: " + e.getMessage());
                    return 2;
                }
            } // for loop
            // Reached only after every feature has been stored or skipped.
            return 3;
        }

        /**
         * A code outside 0 to 3 sends no message, but the service is still stopped and
         * close_progress still broadcast.
         */
        public void showResult(Integer result) {
            if (result == 3) {
                broadcastResult(context.getString(R.string.activity_imported));
            } else if (result == 1) {
                broadcastResult(context.getString(R.string.file_not_valid));
            } else if (result == 0) {
                broadcastResult(context.getString(R.string.invalid_import));
            } else if (result == 2) {
                broadcastResult(context.getString(R.string.file_open_error));
            }
            // Stops the import service by explicit class name, then broadcasts close_progress
            // locally.
            Intent i = new Intent();
            i.setClassName("com.torlenex.android.pedometer", "com.torlenex.android.pedometer.FileImportService");
            context.stopService(i);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("close_progress"));
        }

        public void broadcastResult(String msg) {
            // The broadcast stays inside this app's process because it goes through
            // LocalBroadcastManager.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
            Intent intent = new Intent("import_result");
            intent.putExtra("broadcast_msg", msg);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
