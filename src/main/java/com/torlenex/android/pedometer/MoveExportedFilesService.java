/*
 * Foreground service that, on API 28 and lower, moves exported activity files from an old folder
 * at the external storage root into a matching folder under Documents. onCreate registers the
 * channel and goes foreground. onStartCommand then either stops at once or starts a MoveFilesTask.
 * That task moves the files on a background thread and calls stopSelf on the service from
 * onPostExecute or onCancelled. The channel id move_exportedfls_ch is used in both
 * createMoveChannel and onCreate, and the two must match.
 */
package com.torlenex.android.pedometer;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class MoveExportedFilesService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Static, so any Context can register the channel. On API 26 and later the channel has no
     * sound, and vibration is enabled with a pattern holding a single 0 entry.
     */
    public static void createMoveChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "move_exportedfls_ch";
            String channelDescription = "Moving Files";
            NotificationChannel channel = new NotificationChannel(channelId, "MOVE TILES SERVICE", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);
            long[] pattern = {0L};
            channel.setVibrationPattern(pattern);
            channel.enableVibration(true);
            channel.setSound(null, null);
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    @SuppressWarnings("all")
    @Override
    public void onCreate() {
        // The channel is created before the notification is built. 769 is the foreground
        // notification id, and tapping the notification opens AppSplashScreen.
        createMoveChannel(getApplicationContext());
        String channelId = "move_exportedfls_ch";
        String title = "FILES RELOCATING";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        Intent notificationIntent = new Intent(this, AppSplashScreen.class);
        PendingIntent pintent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentTitle(title);
        builder.setContentIntent(pintent);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        Bitmap largeIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.files_relocating)).getBitmap();
        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        startForeground(769, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 29 on nothing is moved, so the service stops at once; moveExportedFiles checks
        // this again itself.
        if (Build.VERSION.SDK_INT > 28) {
            stopSelf();
            return START_REDELIVER_INTENT;
        }
        // The task keeps a reference to this service so it can stop it when done; the moving
        // itself runs off the main thread.
        MoveFilesTask task = new MoveFilesTask(this);
        task.execute();
        return START_REDELIVER_INTENT;

    }


    @Override
    public void onDestroy() {

    }

    /**
     * Chain of calls: doInBackground, then runMove, then moveExportedFiles, which always reports
     * true. Completion and cancellation both end in service.stopSelf().
     */
    public static class MoveFilesTask extends AsyncTask<Void, Integer, Boolean> {

        private MoveExportedFilesService service;

        private MoveFilesTask(MoveExportedFilesService service) {
            this.service = service;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }

        @Override
        public void onPostExecute(final Boolean success) {
            stopAfterPost(success);
        }

        @Override
        protected void onCancelled(Boolean movingSuccessful) {
            stopAfterCancel(movingSuccessful);
        }

        /**
         * Recursively moves each file under sourceLocation into targetLocation by renaming it,
         * creating the target folders with mkdirs. Only files are renamed; source directories stay
         * where they are. result turns false on the first failed mkdirs, delete or rename, and
         * every later step is short-circuited by result &&, leaving the remaining children in the
         * source. Example: with children a:b then c, if renaming a:b to a_b fails, c is never
         * tried and false is returned.
         */
        public boolean moveDirectory(File sourceLocation, File targetLocation) {
            boolean result = true;

            if (!targetLocation.exists()) {
                result = targetLocation.mkdirs();
            }

            if (result) {
                File[] children = sourceLocation.listFiles();
                for (File child : children) {
                    if (child.isDirectory()) {
                        File newTargetLocation = new File(targetLocation, child.getName());
                        if (result && moveDirectory(child, newTargetLocation)) {
                            result = true;
                        } else {
                            result = false;
                        }
                    } else {
                        // Sanitize filename: replace colons with underscores
                        String safeName = child.getName().replace(":", "_");
                        File newTargetFile = new File(targetLocation, safeName);

                        // Replace if exists
                        if (newTargetFile.exists()) {
                            // A clash at the target that cannot be deleted counts as a failure and
                            // blocks the rename that follows.
                            result = result && newTargetFile.delete();
                        }

                        // Move file (rename) instead of copying
                        result = result && child.renameTo(newTargetFile);
                    }
                }
            }

            return result;
        }

        public void stopAfterPost(Boolean success) {
            service.stopSelf();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            return runMove(params);
        }

        /**
         * Always returns true, whatever the move did.
         */
        public Boolean runMove(Void... params) {
            moveExportedFiles();
            return true;
        }

        public void stopAfterCancel(Boolean movingSuccessful) {
            service.stopSelf();
        }

        public void moveExportedFiles() {
            //is this a post-stock-Android 9 device?
            if (Build.VERSION.SDK_INT > 28) {
                return;
            }
            // Without the legacy write permission, nothing is touched.
            if (ContextCompat.checkSelfPermission(service, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // Runs only with external storage mounted. The source is
            // Walking_Odometer_Pro/Exported_Activities at the storage root; the target is the same
            // path under Documents.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File base = Environment.getExternalStorageDirectory();
                File oldRoutesDir = new File(base, "/Walking_Odometer_Pro/Exported_Activities");
                if (!oldRoutesDir.exists()) {
                    return;
                }
                File newDirectory = new File(base, "Documents/Walking_Odometer_Pro/Exported_Activities");
                //move the files to the new directory
                moveDirectory(oldRoutesDir, newDirectory);
                // if the move goes through, delete the old folder
                File[] files = oldRoutesDir.listFiles();
                if (files == null || files.length == 0) {// directory is empty or something else is wrong
                    // File.delete removes only empty directories. The parent folder therefore goes
                    // only if the old folder was its sole content.
                    File parentDir = oldRoutesDir.getParentFile();
                    try {
                        oldRoutesDir.delete();
                        parentDir.delete();
                    } catch (Exception ignored) {
                    }

                }
            } else {
                return;
            }

        }
    }
}
