/*
 * Carries a native state string across an activity's saved-instance Bundle, moving large strings
 * into a cache file. On save, any old file is deleted. A state of 100000 characters or more, or
 * any non-null state when forced, goes to the file, leaving an empty string in the Bundle and its
 * character count under the size key; otherwise the state is stored inline with size 0. On load,
 * an empty inline value with a non-zero size or skip key makes the file be read under a shared
 * lock, deleted and checked against the stored length. Neither method throws: failures are logged,
 * and load then returns an empty string.
 */
package ru.selranex.dgismobile;

import android.content.Context;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileLock;

import ru.selranex.logging.Log;
import ru.selranex.qsdk.GrymTrace;
import ru.selranex.qsdk.V4options;

public class NativeStateSaver {

  private static final String TAG = "Grym/NativeStateSaver";

  public static final String NATIVE_INSTANCE_STATE_KEY = "NativeInstanceState";
  public static final String NATIVE_INSTANCE_STATE_FILE_SIZE_KEY = "NativeInstanceStateFileSize";
  /**
   * Not written by this class; a non-zero value makes load read the file even when the size key is
   * 0 and skips the length check.
   */
  public static final String NATIVE_INSTANCE_STATE_SKIP_FILE_SIZE_CHECK_KEY = "NativeInstanceStateSkipFileSizeCheck";

  private Context mContext;

  public NativeStateSaver(Context context) {
    mContext = context;
  }

  private File largeNativeStateFile() {
    // The external cache directory is used only when the "--insecure" option is present, otherwise
    // the app's internal cache.
    File dir = V4options.contains(mContext, "--insecure") ? mContext.getExternalCacheDir() : mContext.getCacheDir();
    return new File(dir.getPath() + "/large-native-state.dat");
  }

  public void saveNativeStateToBundle(Bundle savedInstanceState, String nativeState, Boolean force) {
    try {
      GrymTrace.beginSection("saveNativeStateToBundle");

      File stateFile = largeNativeStateFile();
      // Deleting first leaves a file on disk only when the current save writes one.
      if (stateFile.exists()) {
        stateFile.delete();
      }

      // A 150000-character state goes to the file with size 150000 stored, while a 500-character
      // one stays inline; a null state always takes the inline branch and is stored as an empty
      // string, force or not.
      if (nativeState != null && (nativeState.length() >= 100000 || force)) {
        savedInstanceState.putString(NATIVE_INSTANCE_STATE_KEY, "");
        // The size is written as 0 before the file is written, so a failed write leaves the Bundle
        // empty with size 0 and load returns an empty string.
        savedInstanceState.putLong(NATIVE_INSTANCE_STATE_FILE_SIZE_KEY, 0);
        FileWriter out = new FileWriter(stateFile);
        try {
          out.write(nativeState);
          Log.w(TAG, "written to file");
        } finally {
          out.close();
        }
        // The size is a count of characters, matching the count load reads back through the
        // reader.
        savedInstanceState.putLong(NATIVE_INSTANCE_STATE_FILE_SIZE_KEY, nativeState.length());
      } else {
        savedInstanceState.putString(NATIVE_INSTANCE_STATE_KEY, nativeState != null ? nativeState : "");
        savedInstanceState.putLong(NATIVE_INSTANCE_STATE_FILE_SIZE_KEY, 0);
      }
    } catch (IOException e) {
      Log.e(TAG, "saveNativeStateToBundle IOException: " + e);
    } catch (Throwable t) {
      Log.e(TAG, "saveNativeStateToBundle exception: ", t);
    } finally {
      GrymTrace.endSection();
    }
  }

  public String loadNativeStateFromBundle(Bundle savedInstanceState) {
    try {
      GrymTrace.beginSection("GrymActivity.loadNativeStateFromBundle");

      String nativeState = savedInstanceState.getString(NATIVE_INSTANCE_STATE_KEY);
      // Unpack result if it could not be stored in the Bundle.
      if (nativeState == null || nativeState.isEmpty()) {
        long fileSize = savedInstanceState.getLong(NATIVE_INSTANCE_STATE_FILE_SIZE_KEY, 0);
        long fileSizeSafe = savedInstanceState.getLong(NATIVE_INSTANCE_STATE_SKIP_FILE_SIZE_CHECK_KEY, 0);
        if (fileSize != 0 || fileSizeSafe != 0) {
          File stateFile = largeNativeStateFile();
          if (stateFile.exists() && stateFile.length() != 0) {
            FileInputStream in = new FileInputStream(stateFile);
            // A shared lock over the whole file, taken before reading.
            FileLock lock = in.getChannel().tryLock(0, Long.MAX_VALUE, true);
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder stateBuilder = new StringBuilder();
            try {
              char[] chunk = new char[8192];
              int n;
              // Reads 8192 characters at a time until end of stream.
              while ((n = bufferedReader.read(chunk)) != -1) {
                stateBuilder.append(chunk, 0, n);
              }
            } finally {
              lock.release();
              bufferedReader.close();
              in.close();
              // The file is deleted even if reading fails, so a saved state can be restored from
              // the file only once.
              stateFile.delete();
            }
            nativeState = stateBuilder.toString();
            // For example, an expected 150000 with 149000 characters read throws, and the catch
            // below turns that into an empty result.
            if (nativeState.length() != fileSize && fileSizeSafe == 0) {
              throw new Exception(
                  "Invalid state size, expected=" + fileSize + ", read=" + nativeState.length());
            }
          } else {
            // The inline empty or null value then falls through to the empty-string result.
            Log.w(TAG, "loadNativeStateFromBundle: file does not exist or empty.");
          }
        }
      }
      return nativeState != null ? nativeState : "";
    } catch (Throwable t) {
      Log.e(TAG, "loadNativeStateFromBundle exception: ", t);
      return "";
    } finally {
      GrymTrace.endSection();
    }
  }
}
