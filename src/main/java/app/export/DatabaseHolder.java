package app.export;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseHolder {

    // Keep a single database connection for the whole app.
    private static SQLiteDatabase database;


    // Opens the route database, creating it if needed.
    public static synchronized SQLiteDatabase getDatabase(Context context) {

        // Opened once and shared by every caller until close() runs.
        if (database == null) {
            database = context.openOrCreateDatabase("routeDb", Context.MODE_PRIVATE, null);

        }

        return database;
    }


    // Used to close the connection to the database and set to null.
    public static synchronized void close() {

        if (database != null && database.isOpen()) {
            database.close();
        }

        // Cleared even when the connection was already closed, so the next getDatabase opens a
        // fresh one.
        database = null;

    }

}
