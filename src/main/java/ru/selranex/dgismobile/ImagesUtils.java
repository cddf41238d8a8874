/*
 * Reads a picked image and carries its metadata over to a saved copy. loadBitmapFromUri decodes
 * the content, getImageExifData collects the tags in EXIF_TAGS into a map, and setExifToFile
 * writes that map into a file that already holds the saved image. Orientation reaches the copy
 * only through this map, so setExifToFile runs after the file has been written.
 */
package ru.selranex.dgismobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.selranex.logging.Log;

public final class ImagesUtils {
    private static final String TAG = "Grym/ImagesUtils";

    /**
     * The EXIF tags copied from a picked image to its temporary copy.
     */
    private static final String[] EXIF_TAGS = {
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
    };

    //this class is not meant to be instantiated
    private ImagesUtils() {}

    /**
     * The bitmap is not rotated: the EXIF orientation is copied to the saved file instead. Returns
     * null if the image cannot be read.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
        // try-with-resources closes the stream; if openInputStream returns null, decodeStream
        // returns null instead of throwing.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            Log.e(TAG, "loadBitmapFromUri exception: ", t);
        }
        return null;
    }

    /**
     * Reading EXIF from a stream needs API 24; older devices get an empty map.
     */
    public static Map<String, String> getImageExifData(Context context, Uri uri) throws IOException {
        Map<String, String> data = new HashMap<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.i(TAG, "getImageExifData: not supported before API 24");
            return data;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Some providers return no stream; the map then stays empty, as on old devices.
            if (in == null)
                return data;
            ExifInterface exif = new ExifInterface(in);
            for (String tag : EXIF_TAGS) {
                String value = exif.getAttribute(tag);
                // Tags missing from the image are left out, so the map holds only values that can
                // be written back.
                if (value != null)
                    data.put(tag, value);
            }
        }
        return data;
    }

    public static void setExifToFile(Map<String, String> data, File file) throws IOException {
        // A null or empty map returns before the file is opened, so a copy of an image without
        // EXIF is left untouched.
        if (data == null || data.isEmpty())
            return;
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            exif.setAttribute(entry.getKey(), entry.getValue());
        }
        // Until saveAttributes rewrites the file, the attribute changes exist only in memory.
        exif.saveAttributes();
    }
}
