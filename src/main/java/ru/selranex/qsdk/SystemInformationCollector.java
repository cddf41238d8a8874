/*
 * Collects device facts: CPU core count and frequencies from the sysfs cpu directory, RAM size and
 * the low-RAM flag from ActivityManager, whether V3 settings files exist, and whether the Play
 * store and Google Play services packages are present. Every public query catches Throwable and
 * falls back to a neutral value such as 0, 1, false, "unknown" or "", so callers never see an
 * exception. getHardwareInfoText builds one summary line by chaining cpuCoreCount into
 * cpuBestMaxFrequencyKHz and getMemorySizeBytes into getMemorySizeRoundedGb. The V3, Play store
 * and services results are cached after the first call, in shared preferences or in static
 * volatile fields.
 */
package ru.selranex.qsdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import ru.selranex.logging.Log;

public class SystemInformationCollector {
    private static final String TAG = "Grym/SysInfoCollector";

    /******************************************************************************************************
     * Hardware capabilities
     *****************************************************************************************************/
    /**
     * Get approximate number of CPU cores.
     * On multi-CPU devices some cores may be disabled and will not be included.
     *
     * @return The number of cores, 1 if no cores were found, or 0 in case of error.
     */
    public static int cpuCoreCount() {
        try {
            // Each present core appears here as a cpuN directory, alongside other entries such as
            // cpufreq or cpuidle that the filter below excludes.
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about.
            File[] files = dir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    // Pattern.matches must match the whole name, so "cpu0" and "cpu12" count while
                    // "cpufreq" and "cpuidle" do not.
                    return Pattern.matches("cpu[0-9]+", pathname.getName());
                }
            });
            // listFiles returns null when the directory cannot be listed, and dereferencing it
            // then throws. The catch below turns that into 0, which is distinct from the 1
            // returned for an empty listing.
            if (files.length > 0) {
                return files.length;
            } else {
                // It should at least be 1. On some platforms, the files
                // can't be enumerated for some reason.
                Log.e(TAG, "Did not find any /sys/devices/system/cpu/cpu* files.");
                return 1;
            }
        } catch (Throwable e) {
            Log.e(TAG, "cpuCoreCount exception: ", e);
            return 0;
        }
    }

    /**
     * Read a frequency value of the given CPU from its cpufreq directory.
     *
     * @return The frequency in kHz, or 0 in case of error.
     */
    private static int cpuFrequencyKHz(int cpuNumber, String frequencyType) {
        try {
            // For example, cpuNumber 2 and type cpuinfo_max_freq give
            // /sys/devices/system/cpu/cpu2/cpufreq/cpuinfo_max_freq. Sysfs reports these values in
            // kHz.
            File frequencyFile = new File("/sys/devices/system/cpu/cpu" + cpuNumber + "/cpufreq/" + frequencyType);
            InputStream is = new FileInputStream(frequencyFile);
            try {
                final InputStreamReader inReader = new InputStreamReader(is);
                final BufferedReader bufferedReader = new BufferedReader(inReader);
                String text;
                // The value is expected on the first line of the file.
                try {
                    // readLine returns null on an empty file. The resulting exception lands in the
                    // Throwable catch and yields 0, as does a non-numeric line that makes parseInt
                    // throw.
                    text = bufferedReader.readLine().trim();
                } finally {
                    bufferedReader.close();
                }
                return Integer.parseInt(text);
            } finally {
                is.close();
            }
        } catch (FileNotFoundException e) {
            // Not an error. We knew that the file may be absent.
            return 0;
        } catch (Throwable e) {
            Log.e(TAG, "cpuFrequency exception: " + e);
            return 0;
        }
    }

    public static int cpuMaxFrequencyKHz(int cpuNumber) {
        // This is the hardware upper limit of the core, as opposed to the governor's current value
        // read by cpuCurrentFrequencyKHz.
        return cpuFrequencyKHz(cpuNumber, "cpuinfo_max_freq");
    }

    public static int cpuCurrentFrequencyKHz(int cpuNumber) {
        // This is the frequency currently chosen by the scaling governor. It changes over time, so
        // two calls can differ.
        return cpuFrequencyKHz(cpuNumber, "scaling_cur_freq");
    }

    /**
     * @param coreCount Value previously returned by cpuCoreCount().
     */
    public static int cpuBestMaxFrequencyKHz(int coreCount) {
        // Cores can have different maxima, so every index from 0 to coreCount-1 is read and the
        // largest value is kept, and a core without a readable file contributes 0. For example,
        // maxima of 1800000, 2400000 and 0 kHz give 2400000. With coreCount 0 the loop does not
        // run and 0 is returned.
        int current = 0;
        int maxFreq = 0;
        for (int cpuNumber = 0; cpuNumber < coreCount; cpuNumber++) {
            current = cpuMaxFrequencyKHz(cpuNumber);
            if (current > maxFreq) {
                maxFreq = current;
            }
        }
        return maxFreq;
    }

    /**
     * Get total amount of RAM in bytes.
     * No guarantee that this value or any value based on it is correct.
     *
     * @return Total RAM size, or 0 in case of error.
     */
    public static long getMemorySizeBytes(Context context) {
        try {
            // Any failure, including a null context or a missing service, is caught below and
            // gives 0.
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);

            Log.d(TAG, "getMemorySizeBytes: " + memoryInfo.totalMem);

            return memoryInfo.totalMem;
        } catch (Throwable e) {
            Log.e(TAG, "getMemorySizeBytes exception: ", e);
            return 0;
        }
    }

    /**
     * Get total amount of RAM in round gigabytes.
     *
     * @return Total RAM size as text, "unknown" for a non-positive size, or "exception" on error.
     */
    public static String getMemorySizeRoundedGb(long memoryInBytes) {
        try {
            // Zero or negative covers the 0 that getMemorySizeBytes returns on error.
            if (memoryInBytes <= 0)
                return "unknown";
            // Each threshold is an inclusive upper bound in binary units, so a size rounds up to
            // the next bucket. For example, 600 MiB gives "1 GB", and exactly 1536 MiB still gives
            // "1.5 GB".
            if (memoryInBytes <= 512 * 1024 * 1024)
                return "512 MB";
            if (memoryInBytes <= 1 * 1024 * 1024 * 1024)
                return "1 GB";
            if (memoryInBytes <= 1 * 1024 * 1024 * 1024 + 512 * 1024 * 1024)
                return "1.5 GB";
            // gigabytes is a long, so the product is computed in long arithmetic. For example,
            // 3,000,000,000 bytes exceeds 2 GiB (2147483648) but not 3 GiB (3221225472), so "3 GB"
            // is returned.
            for (long gigabytes = 2; gigabytes <= 32; gigabytes++) {
                if (memoryInBytes <= gigabytes * 1024 * 1024 * 1024)
                    return "" + gigabytes + " GB";
            }
            // Anything above 32 GiB, that is 34359738368 bytes, ends here.
            return "Over 32 GB";
        } catch (Throwable e) {
            Log.e(TAG, "getMemorySizeRoundedGb exception: ", e);
            return "exception";
        }
    }

    public static String getMemorySizeRoundedGb(Context context) {
        // A failed size lookup gives 0 bytes, so this overload then returns "unknown".
        return getMemorySizeRoundedGb(getMemorySizeBytes(context));
    }

    /**
     * @return True if is considered low RAM device.
     */
    public static boolean isLowRamDevice(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // This is the platform's own low-RAM classification, independent of the size buckets
            // above.
            return activityManager.isLowRamDevice();
        } catch (Throwable t) {
            Log.e(TAG, "isLowRamDevice: exception: ", t);
            return false; // Don't know what it actually is, return default.
        }
    }

    /**
     * Returns string describing all hardware properties of interest.
     */
    public static String getHardwareInfoText(Context context) {
        // A core count of 0 means enumeration failed. The frequency is then read for cpu0 alone,
        // so the text still shows a clock speed.
        int cpuCoreCount = cpuCoreCount();
        int cpuMaxFrequencyKHz;
        if (cpuCoreCount > 0) {
            cpuMaxFrequencyKHz = cpuBestMaxFrequencyKHz(cpuCoreCount);
        } else {
            cpuMaxFrequencyKHz = cpuBestMaxFrequencyKHz(1); // Extract value for one CPU.
        }
        long memorySizeBytes = getMemorySizeBytes(context);
        // Integer division truncates: 2,400,000 kHz prints as 2400 MHz and 4,294,967,296 bytes as
        // 4096 Mb, with the rounded bucket appended in parentheses.
        return "CPU: " + cpuCoreCount + " X " + (cpuMaxFrequencyKHz / 1000) + " MHz" +
                        ", RAM: " + (memorySizeBytes / (1024 * 1024)) + " Mb (" + getMemorySizeRoundedGb(memorySizeBytes) + ")" +
                        ", low RAM: " + (isLowRamDevice(context) ? "YES" : "NO")
                ;
    }


    /******************************************************************************************************
     * Installed software
     *****************************************************************************************************/
    /**
     * Check if the user has had V3 installed, by looking for its settings files in the phone
     * memory and in the external storage. The result is stored in shared preferences and
     * returned from there on subsequent calls.
     * @param context The context in which the app is running.
     * @return True if a V3 settings file was found, false otherwise.
     */
    public static boolean v3HasBeenInstalled(Context context) {
        try {
            // Once the key exists the file system is never consulted again, so files that later
            // appear or disappear do not change the stored answer.
            SharedPreferences preferences = context.getSharedPreferences("SystemInformationCollector", Context.MODE_PRIVATE);
            if (preferences.contains("userHadV3Installed")) {
                return preferences.getBoolean("userHadV3Installed", false);
            }
            boolean found = false;
            File fileDir = context.getFilesDir();
            // Checker reports false for a null directory, so an unavailable location simply counts
            // as having no file there.
            File externalDir = Environment.getExternalStorageDirectory();

            class Checker {
                public boolean check(File dir, String subPath) {
                    if (dir != null && subPath != null) {
                        String path = dir.getPath() + '/' + subPath;
                        File f = new File(path);
                        if (f.exists()) {
                            Log.d(TAG, "V3 config found at: " + path);
                            return true;
                        }
                    }
                    return false;
                }
            }
            Checker checker = new Checker();
            // The checks short-circuit in order: settings.ini in the app's internal files
            // directory, then a settings file and its backup in a directory on external storage.
            // The first file found ends the search.
            if (checker.check(fileDir, "settings.ini"))
                found = true;
            else if (checker.check(externalDir, "2gisMobile/settings.ini"))
                found = true;
            else if (checker.check(externalDir, "2gisMobile/settings.ini.backup"))
                found = true;
            // else false

            SharedPreferences.Editor editor = preferences.edit();
            // A false result is stored too, so a negative answer is also final. apply writes
            // asynchronously, but the in-memory preferences already hold the value for the next
            // call.
            editor.putBoolean("userHadV3Installed", found);
            editor.apply();
            return found;
        } catch (Throwable e) {
            Log.e(TAG, "v3HasBeenInstalled exception: " + e);
            // An exception returns false without storing anything, so the check runs again on the
            // next call.
            return false;
        }
    }


    /******************************************************************************************************
     * Other
     *****************************************************************************************************/
    public static String developerTag(Context context) {
        // Reads the --pushtag option from V4options. An absent option (null) and one given without
        // a value ("") both produce the empty string.
        String tag = V4options.value(context, "--pushtag");
        if (tag != null && !tag.isEmpty()) {
            Log.d(TAG, "Found developer tag set via --pushtag: \"" + tag + "\"");
            return tag;
        }
        return "";
    }

    /**
     * Cached result of isGooglePlayInstalled().
     */
    private static volatile Boolean mGooglePlayInstalled = null;

    /**
     * Decides once per process whether the store app is really usable: the package must exist and
     * must contain the store's AssetBrowserActivity. Every outcome, including exceptions, is
     * cached in mGooglePlayInstalled, so later calls return without asking PackageManager.
     */
    public static boolean isGooglePlayInstalled(Context context) {
        try {
            if (mGooglePlayInstalled != null) return mGooglePlayInstalled.booleanValue();
            // getPackageInfo throws NameNotFoundException for an absent package instead of
            // returning null, and that case is logged below as not installed.
            if (context.getPackageManager().getPackageInfo("com.android.vending", 0) != null) {
                // The package may be a stub, so look for the real store activity in it.
                PackageInfo pkginfo = context.getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
                if (pkginfo != null) {
                    // Every path that does not find the activity falls through to the end of the
                    // method and caches false.
                    if (pkginfo.activities != null) {
                        for (int i = 0; i < pkginfo.activities.length; i++) {
                            ActivityInfo info = pkginfo.activities[i];
                            if (info != null && info.name != null) {
                                if (info.name.equals("com.android.vending.AssetBrowserActivity")) {
                                    mGooglePlayInstalled = new Boolean(true);
                                    return true;
                                }
                            } else {
                                Log.e(TAG, "Google Play: null activity info or name.");
                            }
                        }
                        Log.d(TAG, "Google Play package exists but looks like a stub package.");
                    } else {
                        Log.d(TAG, "There are no activities in the Google Play package.");
                    }
                } else {
                    Log.d(TAG, "Failed to get Google Play activity list.");
                }
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.d(TAG, "Google Play is not installed.");
        } catch (Throwable e) {
            Log.d(TAG, "Google Play detection error: ", e);
        }
        mGooglePlayInstalled = new Boolean(false);
        return false;
    }

    /**
     * Cached result of gmsPackageVersionCode(). Version 0 means not available.
     */
    private static volatile Long mGMSVersion = null;

    /**
     * Passing false for bReturnCachedValue forces a fresh PackageManager query that overwrites the
     * cache. Passing true returns the last stored value when one exists. Every path, including
     * errors, stores its result, and 0 means unavailable.
     */
    public static long gmsPackageVersionCode(Context context, boolean bReturnCachedValue) {
        try {
            if (bReturnCachedValue && mGMSVersion != null) return mGMSVersion.longValue();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            if (packageInfo != null) {
                long nVersionCode;
                // getLongVersionCode exists only from API 28, so older releases fall back to the
                // int versionCode field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // API level 28, Android 9
                    nVersionCode = packageInfo.getLongVersionCode();
                } else {
                    nVersionCode = packageInfo.versionCode;
                }
                Log.i(TAG, "gmsPackageVersionCode: found GMS name=" + packageInfo.versionName + ", code=" + nVersionCode);
                // The package being present does not mean the services API is usable.
                if (!ApiAvailability.isGooglePlayServicesAvailable(context)) {
                    Log.w(TAG, "gmsPackageVersionCode: Google Play Services API is not available!");
                    // An installed but unusable services package is reported as 0, the same as a
                    // missing package, so callers need only compare against 0.
                    return mGMSVersion = new Long(0);
                }
                return mGMSVersion = new Long(nVersionCode);
            }
            Log.i(TAG, "gmsPackageVersionCode: getPackageInfo returned null!");
            return mGMSVersion = new Long(0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.d(TAG, "gmsPackageVersionCode: GMS is not installed.");
            return mGMSVersion = new Long(0);
        } catch (Throwable e) {
            Log.d(TAG, "gmsPackageVersionCode error: ", e);
            return mGMSVersion = new Long(0);
        }
    }

}
