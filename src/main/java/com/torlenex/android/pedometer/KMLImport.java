/*
 * Imports a route exported as KML into the route database on a background task. readKmlFile
 * creates a KmlParser, whose constructor runs on the calling thread: it ensures the AllTables
 * index exists and shows a progress dialog. doInBackground then reads the file with simpleKML and
 * checks the root Document's name. For each Placemark it derives a unique route name and SQL table
 * name, creates the table, and inserts one row per LineString coordinate plus an AllTables summary
 * row. onPostExecute closes the progress dialog and reports one of four result codes in an alert.
 */
package com.torlenex.android.pedometer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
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

import app.export.ActivityImporter;

public class KMLImport {

    private Context context;

    public KMLImport(Context context) {
        this.context = context;
    }

    /**
     * Returns at once; parsing, database writes and the result alert all happen in the KmlParser
     * task. Because the task's constructor shows a ProgressDialog, this should be called from the
     * UI thread with a Context that can show dialogs.
     */
    public void readKmlFile(File kmlFile) {
        new KmlParser(context).execute(kmlFile);
    }

    /**
     * Returns true when any AllTables row has a Name exactly equal to routeName, compared
     * case-sensitively, so a name that differs only in case does not count. Rows are read from
     * RouteDatabase's shared instance. The table is created first so that a fresh database yields
     * false rather than a query error.
     */
    public static boolean routeNameExists(String routeName,
                                          SQLiteDatabase routeDb, Context context) {
        boolean nameExists = false;

        // open the existing databases
        SQLiteDatabase pedometerDb = RouteDatabase.getInstance(context
                .getApplicationContext());

        String name;

        pedometerDb
                .execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");

        Cursor c;
        c = pedometerDb.rawQuery("Select * From AllTables", null);

        // check whether the route name is already in use
        if (c.moveToFirst()) {
            do {
                name = c.getString(c.getColumnIndex("Name"));
                if (name.equals(routeName)) {
                    nameExists = true;
                    break;
                }
            } while (c.moveToNext());
        }
        // Reached both after a match breaks out of the loop and after the last row, so the cursor
        // is closed on either path.
        c.close();
        return nameExists;
    }

    /**
     * A one-shot AsyncTask: the input is the file, no progress values are published in this class,
     * and the Integer result is one of the four codes below.
     */
    public static class KmlParser extends AsyncTask<File, Integer, Integer> {

        private Context context;


        /**
         * trailName and tableName are rewritten for each Placemark and used by that placemark's
         * waypoint and summary inserts.
         */
        private SQLiteDatabase routeDb;
        private String trailName;
        private String tableName;
        private ProgressDialog pg;

        /**
         * Result codes that onPostExecute compares against; each maps to exactly one alert
         * message.
         */
        private static final int SUCCESS = 3;
        private static final int FILE_STRUCTURE_ERROR = 2;
        private static final int NO_VALID_DATA_IN_KML = 1;
        private static final int NOT_ODOMETER_WALKING_PRO_KML = 0;

        public KmlParser(Context context) {
            this.context = context;
            // open the route database
            routeDb = RouteDatabase.getInstance(context
                    .getApplicationContext());
            // AllTables is created here, before the task runs, so the summary insert in the
            // background cannot fail because the table is missing.
            routeDb
                    .execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER);");

            // Indeterminate and not cancelable; it stays up until onPostExecute dismisses it.
            pg = ProgressDialog.show(context, context.getString(R.string.app_name), context.getString(R.string.reading_file), true, false);
        }

        @Override
        public Integer doInBackground(File... kmlFile) {

            // Any exception from the read, or a null result, is reported as FILE_STRUCTURE_ERROR
            // before the content is looked at.
            Serializer serializer = new Serializer();
            Kml kml = null;
            try {
                kml = serializer.read(kmlFile[0]);

            } catch (Exception e) {
                Log.i("Serializer_Error",
                        "failed to serialize kml: " + e.getMessage());
                return FILE_STRUCTURE_ERROR;
            }
            if (kml == null) {
                Log.i("invalid_kml", "kml is null");
                return FILE_STRUCTURE_ERROR;
            }


            Feature feature = kml.getFeature();

            // Only a root Document is accepted; any other root feature falls through to
            // NOT_ODOMETER_WALKING_PRO_KML at the end of the method.
            if (feature instanceof Document) {

                Document doc = (Document) feature;

                //validate as a Walking Odometer Pro file. Error if false
                String name = doc.getName();

                // The document name must contain the expected app name text; a missing name fails
                // the same way.
                if (name == null || !(name.contains("Walking Odometer Pro"))) {
                    return NOT_ODOMETER_WALKING_PRO_KML;
                }
                List<Feature> featureList = doc.getFeatureList();

                if (featureList != null) {
                    // Each Placemark is imported as its own route, and other feature types are
                    // passed over. Any exception inside one placemark, such as a number that will
                    // not parse or a short data array, ends the whole import with
                    // FILE_STRUCTURE_ERROR.
                    for (Feature ftr : featureList) {
                        try {
                            if (ftr instanceof Placemark) {
                                Placemark placemark = (Placemark) ftr;

                                trailName = placemark.getName();

                                Log.i("kml_trail_name", "kml trail name: "
                                        + trailName);
                                // An unnamed placemark stops the import with NO_VALID_DATA_IN_KML,
                                // even if earlier placemarks were already stored.
                                if (trailName == null || trailName.length() == 0) {
                                    return NO_VALID_DATA_IN_KML;
                                }

                                // Before using the trailName as the String
                                // identifier for the database, reformat it to
                                // meet database standards, & make it unique
                                // if it isn't
                                trailName = trailName.replace("'", "");
                                trailName = trailName.replace("\"", "");
                                trailName = trailName.replace(",", "");
                                trailName = trailName.replace('(', '_');
                                trailName = trailName.replace(')', '_');
                                // Appends $ until no AllTables row has this name. For example, if
                                // "Park" and "Park$" both exist, the new route becomes "Park$$".
                                while (KMLImport.routeNameExists(trailName, routeDb, context)) {
                                    trailName = trailName + "$";
                                }
                                // The table name starts from the unique route name with every
                                // space removed; for example, "Park Loop$" becomes "ParkLoop$"
                                // before the character pass below.
                                tableName = trailName.replace(" ", "");

                                // A name made only of spaces leaves nothing here, so both the
                                // route and the table fall back to unnamed.
                                if (tableName.equals("")) {
                                    tableName = "unnamed";
                                    trailName = "unnamed";
                                }

                                // If an unacceptable String identifier was
                                // entered
                                // it will be corrected here

                                if (tableName.charAt(0) >= '0'
                                        && tableName.charAt(0) <= '9') {
                                    // A leading digit gets a _ prefix, so 5kWalk becomes _5kWalk.
                                    tableName = "_" + tableName;
                                }

                                // Replaces every character outside 0-9, A-Z, a-z and _ with _, so
                                // "ParkLoop$" becomes "ParkLoop_". replace changes all copies of
                                // that character at once and keeps the length, so the bound taken
                                // before the loop stays valid.
                                int i = 0;
                                int length = tableName.length();
                                do {
                                    if (tableName.charAt(i) < '0'
                                            || tableName.charAt(i) > 'z'
                                            || (tableName.charAt(i) > '9'
                                                && tableName.charAt(i) < 'A')
                                            || (tableName.charAt(i) > 'Z'
                                                && tableName.charAt(i) < '_')
                                            || (tableName.charAt(i) > '_'
                                                && tableName.charAt(i) < 'a')) {
                                        char c = tableName.charAt(i);
                                        tableName = tableName.replace(c, '_');
                                    }

                                    i++;
                                } while (i < length);

                                // Another route's name can give the same table name, e.g.
                                // "My Walk" has table MyWalk when "MyWalk" is imported, so "_"
                                // is appended while a route uses the table. The table that the
                                // trail-head placemark made for this same route is not one yet.
                                while (ActivityImporter.tableInUse(tableName, routeDb)) {
                                    tableName = tableName + "_";
                                }

                                // The table is created before the description is checked, so a
                                // placemark skipped below still leaves an empty table. The column
                                // order here (Name, Lat, Lng, Time, Distance, RouteDate, Altitude,
                                // Calories, Speed, Seconds) is the order the positional waypoint
                                // INSERT relies on.
                                routeDb
                                        .execSQL("CREATE TABLE IF NOT EXISTS "
                                                + tableName
                                                + " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT,"
                                                + " Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");




                                //Start defining parsing for placemark:
                                String description = placemark.getDescription();
                                // A placemark without a description, or with fewer than five " | "
                                // fields, is skipped rather than treated as an error.
                                if (description == null) {
                                    continue;
                                }


                                String[] split = description.split(" \\| ");
                                if (split.length < 5) {
                                    continue;
                                }
                                Log.i("Split_Size", "split size: " + split.length);


                                // Description fields, separated by " | ":
                                // date, distance, duration, average speed, energy burned

                                //PARSE DATE:
                                int index = split[0].indexOf(":");
                                // index + 2 skips the colon and the space after it, so a field
                                // written as "Label: value" gives "value". The same offset is used
                                // for every field below.
                                String d = split[0].substring(index + 2, split[0].length());
                                Log.i("Placemark_Date", "Placemark date: " + d);



                                //PARSE totalDistance:
                                String distanceString = split[1];
                                index = distanceString.indexOf(":");
                                // The last three characters, the space and the unit, are also cut,
                                // so "x: 2.50 mi" yields 2.50. Miles become 2.5 * 1609.34 =
                                // 4023.35, rounded to 4023 meters, and "1.20 km" becomes 1200
                                // meters. If the field names neither unit, the distance stays 0.
                                distanceString = distanceString.substring(index + 2, distanceString.length() - 3);
                                double totalDistance = 0;

                                if (split[1].contains("mi")) {
                                    double miles = Double.parseDouble(distanceString);
                                    totalDistance = (double) Math.round(miles * 1609.34);

                                }
                                if (split[1].contains("km")) {
                                    double km = Double.parseDouble(distanceString);
                                    totalDistance = (double) Math.round(1000.00 * km);

                                }
                                Log.i("Placemark_Distance", "placemark distance: " + totalDistance + " meters");


                                //PARSE durationString:
                                String durationString = split[2];
                                index = durationString.indexOf(":");
                                // Kept as clock text; it is converted to seconds only when the
                                // AllTables row is written.
                                durationString = durationString.substring(index + 2, durationString.length());
                                Log.i("Placemark_Duration", "duration: " + durationString);
                                Log.i("DurationString", "duration String length:" + durationString.length());

                                //Parse totalCalories
                                String totalCaloriesString = split[4];
                                // Field 3, the average speed, is not read; field 4 holds the
                                // energy value.
                                index = totalCaloriesString.indexOf(":");
                                double totalCalories = 0;

                                // A value in Calories drops the nine-character " Calories" suffix
                                // and is used directly. Otherwise the three-character unit is
                                // dropped and the number is taken as kilojoules, so 500 becomes
                                // round(500 * 0.239006) = round(119.503) = 120 Calories.
                                if (split[4].contains("Calories")) {
                                    totalCaloriesString = totalCaloriesString.substring(index + 2, totalCaloriesString.length() - 9);
                                    totalCalories = Double.parseDouble(totalCaloriesString);
                                } else {
                                    totalCaloriesString = totalCaloriesString.substring(index + 2, totalCaloriesString.length() - 3);
                                    double kj = Double.parseDouble(totalCaloriesString);
                                    totalCalories = (double) Math.round(kj * .239006); // convert kj to Calories &
                                    // round to the nearest whole number
                                }

                                String lat, lng, altitude;
                                String finalFormattedTime, finalLat, finalLng;
                                String finalAltitude, finaltotalCalories, finalDate;
                                String finalSpeed, finalSeconds;


                                Log.i("calories", "calories: " + totalCalories);

                                List<Geometry> geoList = placemark.getGeometryList();
                                String finalDistance;
                                // Per-point values come from ExtendedData entries, each a
                                // comma-separated list with one value per coordinate. Without
                                // ExtendedData the placemark adds no waypoints and no AllTables
                                // row.
                                ExtendedData exd = placemark.getExtendedData();

                                if (exd != null) {
                                    String[] speedArr = null;
                                    String[] calArr = null;
                                    String[] secArr = null;
                                    String[] timeArr = null;
                                    String[] distanceArr = null;

                                    List<Data> dataList = exd.getDataList();
                                    // Entries with other names are ignored, and a later entry with
                                    // the same name replaces the array from an earlier one.
                                    for (Data dat : dataList) {

                                        String dataName = dat.getName();
                                        if (dataName.equals("speedstring")) {
                                            speedArr = dat.getValue().split((","));
                                            Log.i("speed", "speed array size " + speedArr.length);
                                        } else if (dataName.equals("caloriestring")) {
                                            calArr = dat.getValue().split((","));
                                            Log.i("calories", "calorie array size " + calArr.length);
                                        } else if (dataName.equals("formattedtimestring")) {
                                            timeArr = dat.getValue().split((","));
                                            Log.i("formattedTime", "formattedTimefromSeconds array size " + timeArr.length);
                                        } else if (dataName.equals("distancestring")) {
                                            distanceArr = dat.getValue().split((","));
                                            Log.i("distance", "distance array size " + distanceArr.length);
                                        } else if (dataName.equals("secondsstring")) {
                                            secArr = dat.getValue().split((","));
                                            Log.i("seconds", "seconds array size " + secArr.length);
                                        }
                                    }

                                    if (geoList != null) {
                                        for (Geometry geo : geoList) {
                                            if (geo instanceof LineString) {

                                                LineString ls = (LineString) geo;
                                                Coordinates co = ls.getCoordinates();
                                                // A LineString without coordinates ends the import
                                                // as NO_VALID_DATA_IN_KML.
                                                if (co == null) {
                                                    return NO_VALID_DATA_IN_KML;
                                                }

                                                ArrayList<Coordinate> coList = co.getList();
                                                if (coList != null) {
                                                    // c indexes the ExtendedData arrays and restarts at
                                                    // 0 for each LineString, so every LineString in a
                                                    // placemark is matched against the same leading
                                                    // entries.
                                                    int c = 0;
                                                    for (Coordinate coord : coList) {

                                                        altitude = String
                                                                .valueOf(coord.getAltitude());
                                                        lat = String
                                                                .valueOf(coord.getLatitude());
                                                        lng = String
                                                                .valueOf(coord.getLongitude());

                                                        finalLat = lat;
                                                        finalLng = lng;
                                                        finalAltitude = altitude;
                                                        finalDate = d;
                                                        // Each array must have an entry at c. A missing or
                                                        // shorter array throws, and the outer catch returns
                                                        // FILE_STRUCTURE_ERROR. Parsing through Double and
                                                        // Long also rejects non-numeric text before it is
                                                        // placed in the SQL.
                                                        finaltotalCalories = String.valueOf(Double.valueOf(calArr[c]));
                                                        finalDistance = String.valueOf(Double.valueOf(distanceArr[c]));
                                                        finalFormattedTime = timeArr[c];
                                                        finalSpeed = String.valueOf(Double.valueOf(speedArr[c]));
                                                        finalSeconds = String.valueOf(Long.valueOf(secArr[c]));

                                                        // insert the waypoint into
                                                        // the new database; the text
                                                        // fields read from the file
                                                        // are bound as arguments
                                                        routeDb
                                                                .execSQL("INSERT INTO "
                                                                        + tableName
                                                                        + " Values("
                                                                        + "'"
                                                                        + trailName
                                                                        + "'"
                                                                        + ",              "
                                                                        + finalLat
                                                                        + ",              "
                                                                        + finalLng
                                                                        + ",              "
                                                                        + "?"
                                                                        + ",               " + finalDistance
                                                                        + ",               " + "?" + ",               " + finalAltitude
                                                                        + ",               " + finaltotalCalories
                                                                        + ",               " + finalSpeed
                                                                        + ",               " + finalSeconds
                                                                        + ")",
                                                                        new Object[]{finalFormattedTime, finalDate}
                                                        );

                                                        c++;
                                                    }
                                                }
                                            }

                                        }
                                        // The route date text is parsed with the device's short
                                        // date format in the default locale, giving epoch
                                        // milliseconds for AllTables. Text in any other format
                                        // makes the import return FILE_STRUCTURE_ERROR.
                                        long routeDate;
                                        try {
                                            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                                            routeDate = dateFormat.parse(d).getTime();
                                        } catch (Exception ex) {
                                            Log.i("DateFormatterException", "date format exception");
                                            return FILE_STRUCTURE_ERROR;
                                        }

                                        // put a row in allTables for the new route
                                        try {
                                            // trailName can sit inside single quotes here because
                                            // single quotes were stripped from it above. The row
                                            // stores calories truncated to int, distance in
                                            // meters, and the duration converted from clock text
                                            // to seconds by Convert.convertClockToSeconds.
                                            routeDb.execSQL("INSERT INTO AllTables Values('"
                                                    + trailName + "'"
                                                    + ",               " + "'"
                                                    + tableName
                                                    + "'"
                                                    + ",               " + routeDate
                                                    + ",               " + (int) totalCalories
                                                    + ",               " + totalDistance
                                                    + ",               "
                                                    + (long) Convert.convertClockToSeconds(durationString)
                                                    + ")");
                                        } catch (Exception e) {
                                            Log.i("DatabaseError", "database error: " + e.getMessage());
                                            return FILE_STRUCTURE_ERROR;
                                        }
                                    }
                                }

                            }
                        } catch (Exception e) {
                            Log.i("ParsingError", "kml parsing error: " + e.getMessage());
                            return FILE_STRUCTURE_ERROR;
                        }
                    }
                    // Reached after every feature is handled, including when every placemark was
                    // skipped by a continue.
                    return SUCCESS;
                }
                // A Document whose feature list is null has nothing to import.
                return NO_VALID_DATA_IN_KML;
            }
            return NOT_ODOMETER_WALKING_PRO_KML;
        }

        @Override
        public void onPostExecute(Integer result) {
            // Runs on the UI thread; the progress dialog is closed before the result alert
            // appears.
            if (pg != null) pg.dismiss();
            if (result == SUCCESS) {
                showAlertDialog(context.getString(R.string.data_imported_successfully));
            } else if (result == NO_VALID_DATA_IN_KML) {
                showAlertDialog(context.getString(R.string.no_valid_data_in_file));
            } else if (result == NOT_ODOMETER_WALKING_PRO_KML) {
                showAlertDialog(context.getString(R.string.not_a_walking_odometer_pro_file));
            } else if (result == FILE_STRUCTURE_ERROR) {
                showAlertDialog(context.getString(R.string.file_structure_error));
            }
        }


        /**
         * Shows msg under the app name with a single OK button that only closes the alert.
         */
        public void showAlertDialog(String msg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.app_name));
            builder.setMessage(msg);
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }
}
