/*
 * Static path-to-bitmap map without eviction or locking; put ignores null or empty paths, and get
 * returns null for them and for unknown paths.
 */
package ru.selranex.qsdk;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class BitmapCache {
    private static Map<String, Bitmap> mData = new HashMap<>();

    public static void put(String path, Bitmap bitmap) {
        if (path != null && !path.isEmpty()) {
            mData.put(path, bitmap);
        }
    }

    public static Bitmap get(String path) {
        Bitmap bitmap = null;
        if (path != null && !path.isEmpty()) {
            bitmap = mData.get(path);
        }
        return bitmap;
    }
}
