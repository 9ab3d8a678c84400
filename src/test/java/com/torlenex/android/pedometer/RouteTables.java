/*
 * Builds saved-route fixtures in the DatabaseHolder database and answers count queries for
 * assertions. add creates AllTables when absent and adds a summary row, then creates the route
 * table, which fails if that table already exists, and inserts one point per altitude with only
 * Name and Altitude set.
 */
package com.torlenex.android.pedometer;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import app.export.DatabaseHolder;

/** Writes saved routes as the app stores them: an AllTables row and the route's own table. */
final class RouteTables {
    static SQLiteDatabase db() {
        return DatabaseHolder.getDatabase(RuntimeEnvironment.getApplication());
    }

    static void add(String name, String table, long date, int calories, int metres, int seconds, double... altitudes) {
        db().execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER)");
        db().execSQL("INSERT INTO AllTables VALUES (?, ?, ?, ?, ?, ?)", new Object[]{name, table, date, calories, metres, seconds});
        db().execSQL("CREATE TABLE " + table + " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER)");
        for (double altitude : altitudes) {
            ContentValues point = new ContentValues();
            point.put("Name", name);
            point.put("Altitude", altitude);
            db().insert(table, null, point);
        }
    }

    /**
     * Runs a query whose first column in the first row is a number, with args bound to its ?
     * markers in order.
     */
    static long count(String sql, String... args) {
        return DatabaseUtils.longForQuery(db(), sql, args);
    }

    static boolean tableExists(String table) {
        return count("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", table) > 0;
    }
}
