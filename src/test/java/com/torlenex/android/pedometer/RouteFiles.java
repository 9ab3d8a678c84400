/*
 * Test helpers shared by the route tests. setUp must run first: it sets the application that db(),
 * the services and the media helpers use, mounts external storage, and makes AsyncTasks run on the
 * calling thread. It also installs Media as the MediaStore provider and starts recording export
 * and import broadcasts. addRoute and rows write and read the app's database. export and importUri
 * run the services synchronously, so their files land in Media and their broadcasts in broadcasts
 * before the call returns; fullStorage and document shape what those services read and write.
 */
package com.torlenex.android.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.export.DatabaseHolder;
import app.export.MediaFileUtils;
import app.export.UnitFormat;

/**
 * Routes in the app's database, the services run as the app starts them, the local broadcasts they
 * send, and a MediaStore (the device's part) that keeps each entry's values and bytes.
 */
final class RouteFiles {
    /**
     * One entry per received broadcast, as "action: text" or just the action; setUp clears it.
     */
    static final List<String> broadcasts = new ArrayList<>();
    static android.app.Application app;
    static Media media;
    /**
     * Kept static so the next setUp can unregister it.
     */
    static BroadcastReceiver receiver;

    /** Storage mounted, AsyncTasks run in place, a MediaStore, broadcasts recorded. */
    static void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runnable::run executes each task as it is submitted, so a service's background work
        // finishes within run().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registering under MediaStore.AUTHORITY sends the app's media content URIs to Media.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        broadcasts.clear();
        IntentFilter filter = new IntentFilter("export_result");
        filter.addAction("close_progress");
        filter.addAction("import_result");
        // The bus outlives a test: drop the receiver of the one before.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Text comes from the message extra when present, else from broadcast_msg; e.g.
                // export_result with message "done" is recorded as "export_result: done", and
                // close_progress with neither extra as "close_progress".
                String text = intent.hasExtra("message") ? intent.getStringExtra("message") : intent.getStringExtra("broadcast_msg");
                broadcasts.add(intent.getAction() + (text == null ? "" : ": " + text));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    static SQLiteDatabase db() {
        return DatabaseHolder.getDatabase(app);
    }

    /** A route as the recorder writes it; each point is {lat, lng, distance, altitude, calories, speed, seconds}. */
    static void addRoute(String name, String table, String date, double[]... points) {
        // The summary table is created once and shared by all routes.
        db().execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT, Date INTEGER, Calories INTEGER, Distance INTEGER, Time INTEGER)");
        // Without IF NOT EXISTS, a second route under the same table name throws.
        db().execSQL("CREATE TABLE " + table + " (Name TEXT, Lat REAL, Lng REAL, Time TEXT, Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER)");
        // The last point supplies the summary figures, so points must not be empty.
        double[] last = points[points.length - 1];
        for (double[] p : points) {
            // Seconds are stored twice: as formatted text in Time and as a number in Seconds.
            db().execSQL("INSERT INTO " + table + " VALUES (?,?,?,?,?,?,?,?,?,?)", new Object[]{name, p[0], p[1],
                    UnitFormat.formatElapsed((long) p[6]), p[2], date, p[3], p[4], p[5], (long) p[6]});
        }
        // The summary row holds the date in epoch milliseconds and the last point's figures, with
        // calories truncated to an int; e.g. calories 120.7, distance 1500 and seconds 900 give
        // 120, 1500 and 900.
        db().execSQL("INSERT INTO AllTables VALUES (?,?,?,?,?,?)", new Object[]{name, table, dateMs(date), (int) last[4], last[2], (long) last[6]});
    }

    static long dateMs(String date) {
        try {
            // The SHORT format follows the default locale, so the date must be written in that
            // locale's short form; a parse failure fails the test.
            return java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).parse(date).getTime();
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** Every row of a query, columns joined with '|'. */
    static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Every column is read as a string, and a NULL column appends the text "null";
                    // a query with no rows gives an empty list.
                    row.append(i > 0 ? "|" : "").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The entry RouteList makes before it starts the export (SDK 29+). */
    static Uri newExportEntry(String fileName, String ending) {
        return MediaFileUtils.insertMediaFile(app, fileName, MediaFileUtils.getExportDirectory(), MediaFileUtils.getMimeType(ending));
    }

    /** FileExportService started as RouteList starts it on SDK 29+. */
    static void export(String trailName, String tableName, int fileType, boolean email, Uri fileUri) {
        Intent i = new Intent();
        i.setClassName("com.torlenex.android.pedometer", "com.torlenex.android.pedometer.FileExportService");
        i.putExtra("trailName", trailName);
        i.putExtra("tableName", tableName);
        // The cast picks the Serializable overload; a bare null would be ambiguous.
        i.putExtra("file", (File) null);
        i.putExtra("fileType", fileType);
        i.putExtra("email", email);
        i.putExtra("googleEarth", false);
        i.putExtra("fileUri", fileUri);
        run(FileExportService.class, i);
    }

    /** FileImportService started as MainGrid starts it with the picked document. */
    static void importUri(Uri uri) {
        run(FileImportService.class, new Intent(app, FileImportService.class).putExtra("uri", uri));
    }

    static void run(Class<? extends Service> service, Intent intent) {
        // Creates the service, then starts it once with flags 0 and start id 1; idling afterwards
        // runs what it posted to the main thread, such as broadcasts and toasts.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String stoppedService() {
        // Each call takes the next stopped service from the application's queue; null once none is
        // left.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        return stopped == null ? null : stopped.getComponent().getShortClassName();
    }

    /** The storage is full: every write to this entry fails. */
    static void fullStorage(Uri entry) {
        // Registered for this one entry after Media's insert, so opening it gives a stream whose
        // writes all throw; array writes fail too, since OutputStream's array writes call
        // write(int).
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(entry, () -> new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
    }

    /** A document of another app, as the picker hands it over. */
    static Uri document(String name, String mimeType, String text) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // The insert reaches Media, which returns the entry's numbered URI.
        Uri uri = app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            // Closing the stream leaves the UTF-8 bytes in Media for the import to read.
            out.write(text.getBytes("UTF-8"));
        }
        return uri;
    }

    /** MediaStore of the device: entries with their values, and the bytes last written to each. */
    public static class Media extends ContentProvider {
        /**
         * Values and bytes sit at the same index, the entry's id minus 1; ids start at 1.
         */
        final List<ContentValues> entries = new ArrayList<>();
        final List<ByteArrayOutputStream> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so later changes to the caller's values do not reach the entry.
            entries.add(new ContentValues(values));
            files.add(new ByteArrayOutputStream());
            // The id is the new count: the first entry is id 1, the second id 2.
            Uri entry = ContentUris.withAppendedId(uri, entries.size());
            // Captured for the stream suppliers below, which run later.
            int index = entries.size() - 1;
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            resolver.registerOutputStreamSupplier(entry, () -> {
                // Each open starts a fresh buffer, so a rewrite replaces the bytes instead of
                // appending to them.
                files.set(index, new ByteArrayOutputStream());
                return files.get(index);
            });
            // Each read gets a new stream over the bytes of the last write.
            resolver.registerInputStreamSupplier(entry, () -> new ByteArrayInputStream(files.get(index).toByteArray()));
            return entry;
        }

        ContentValues entry(Uri uri) {
            // An id that insert never returned throws IndexOutOfBoundsException.
            return entries.get((int) ContentUris.parseId(uri) - 1);
        }

        String text(Uri uri) throws Exception {
            return files.get((int) ContentUris.parseId(uri) - 1).toString("UTF-8");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row holding the asked columns from the entry's stored values; selection,
            // arguments and order are ignored, a column never stored comes back null, and a null
            // projection throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = entry(uri).get(projection[i]);
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return entry(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is removed or changed; both report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
