package com.torlenex.android.pedometer;

import app.export.ActivityImporter;
import app.export.MediaFileUtils;
import app.export.RouteImporter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.File;

/**
 * Foreground service that hands one import request to ActivityImporter (KML) or RouteImporter (GPX)
 * while its notification is shown. The importer sends import_result and close_progress and stops
 * this service when it is done.
 */
public class FileImportService extends Service {

    public Notification createNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "8308341");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.importing_file_short));

        Intent notificationIntent = new Intent(this, MainGrid.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pIntent);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // MainGrid creates channel "8308341"; it is made here only if the app has not made it yet.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager.getNotificationChannel("8308341") == null) {
                notificationManager.createNotificationChannel(new NotificationChannel("8308341",
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        startForeground(8341, createNotification());
    }

    /**
     * "file" (a File, from FileImportDialog) or "uri" (a content Uri, from the document picker).
     * KML by MIME type or by a name ending in .kml, as MainGrid decides; anything else goes to the
     * GPX importer.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        File file = (File) intent.getSerializableExtra("file");
        if (file != null) {
            if (file.getName().toLowerCase().endsWith(".kml")) {
                new ActivityImporter(this).importFromFile(file);
            } else {
                new RouteImporter(this).importFile(file);
            }
        } else {
            Uri uri = (Uri) intent.getParcelableExtra("uri");
            String type = getContentResolver().getType(uri);
            String name = MediaFileUtils.getDisplayName(this, uri);
            if ("application/vnd.google-earth.kml+xml".equals(type) || "application/kml+xml".equals(type)
                    || "application/kml".equals(type) || uri.getPath().toLowerCase().endsWith(".kml")
                    || (name != null && name.toLowerCase().endsWith(".kml"))) {
                new ActivityImporter(this).importFromUri(uri);
            } else {
                new RouteImporter(this).importFromUri(uri);
            }
        }
        // Not restarted after the process dies, so a route is never imported twice.
        return START_NOT_STICKY;
    }

}
