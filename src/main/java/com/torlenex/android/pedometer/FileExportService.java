/*
 * Foreground service that runs a trail export. onCreate registers the notification channel, builds
 * the notification and moves the service into the foreground before any start command is handled.
 * onStartCommand then unpacks the export parameters from the start intent and passes them all to
 * TrailExporter.startExport. The channel id 70749 appears in both the channel and the notification
 * builder, and the two must match.
 */
package com.torlenex.android.pedometer;

import app.export.TrailExporter;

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

public class FileExportService extends Service {

    /**
     * Builds the foreground notification on channel 70749. Tapping it opens MainGrid through an
     * immutable PendingIntent with request code 0 and dismisses the notification. The priority set
     * here applies below API 26; from API 26 the channel importance governs.
     */
    public Notification createNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "70749");
        String title = getString(R.string.app_name);
        String desc = getString(R.string.exporting_activities);
        builder.setContentTitle(title);
        builder.setContentText(desc);

        Intent notificationIntent = new Intent(this, MainGrid.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pIntent);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        return builder.build();
    }

    public void createNotificationChannel() {
        // Notification channels exist only from API 26, so below that nothing is registered.
        if (Build.VERSION.SDK_INT >= 26) {


            String name = getString(R.string.app_name);
            String description = getString(R.string.exporting_activities);
            NotificationChannel channel = new NotificationChannel("70749", name, NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        // The channel must exist before the notification is posted, so it is created first. 8508
        // is the id of the foreground notification.
        createNotificationChannel();
        Notification notification = createNotification();
        startForeground(8508, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Defaults apply when an extra is missing: fileType 2, email true and googleEarth false.
        // The file and fileUri extras come back null when absent.
        String trailName = intent.getStringExtra("trailName");
        String originalTableName = intent.getStringExtra("tableName");
        File fileToExport = (File) intent.getSerializableExtra("file");
        int exportType = intent.getIntExtra("fileType", 2);
        boolean shareExport = intent.getBooleanExtra("email", true);
        boolean googleEarthExport = intent.getBooleanExtra("googleEarth", false);
        Uri fileUri = (Uri) intent.getParcelableExtra("fileUri");
        TrailExporter.startExport(this, trailName, originalTableName, fileUri, fileToExport, exportType, shareExport, googleEarthExport, null);
        // If the process is killed, the system restarts the service and redelivers this same
        // intent, so the export starts again with identical extras.
        return START_REDELIVER_INTENT;
    }

}
