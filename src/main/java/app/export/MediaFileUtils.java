/*
 * Wraps MediaStore and ContentResolver calls for export and import. They create an entry in the
 * external files collection, check that a Uri has readable data, and read a Uri's display name or
 * MIME type. Others map file extensions to MIME types or give a relative export path. Each method
 * is static and stands alone; getExportDirectory returns a relative path of the kind
 * insertMediaFile takes as its path argument.
 */
package app.export;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

public abstract class MediaFileUtils {

    /**
     * Creates a MediaStore row only; no bytes are written here. The result is null when the
     * resolver refuses the insert.
     */
    public static Uri insertMediaFile(Context context, String fileName, String path, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        Uri filesUri = MediaStore.Files.getContentUri("external");
        ContentResolver resolver = context.getContentResolver();
        return resolver.insert(filesUri, values);
    }

    // Returns true if the Uri can be opened and has data available to read.
    public static boolean hasContent(Context context, Uri uri) {
        // A null stream, or one that reports zero available bytes, counts as empty, and an
        // IOException gives false.
        if (uri == null) return false;
        ContentResolver resolver = context.getContentResolver();
        try (InputStream inputStream = resolver.openInputStream(uri)) {
            if (inputStream != null && inputStream.available() > 0) {
                inputStream.close();
                return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    public static String getDisplayName(Context context, Uri uri) {
        if (uri == null) return null;

        String displayName = null;
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};

        // Returns null when the Uri is null, the query yields no row, or any exception occurs,
        // whose stack trace is printed.
        try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                displayName = cursor.getString(displayNameIndex);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return displayName;
    }

    public static String getMimeType(String fileExtension) {
        // Lower-casing makes the match case-insensitive, so "KML" works; unknown extensions get
        // the generic binary type.
        return switch (fileExtension.toLowerCase()) {
            case "kml" -> "application/vnd.google-earth.kml+xml";
            case "gpx" -> "application/gpx+xml";
            case "csv" -> "text/csv";
            default -> "application/octet-stream";
        };
    }

    public static String getUriMimeType(Context context, Uri fileUri) {
        // Null when the provider reports no type for the Uri.
        return context.getContentResolver().getType(fileUri);
    }

    public static String getExportDirectory() {
        // Relative to the shared storage root, not an absolute file path.
        return Environment.DIRECTORY_DOCUMENTS + "/Walking_Odometer_Pro/Exported_Activities";
    }
}
