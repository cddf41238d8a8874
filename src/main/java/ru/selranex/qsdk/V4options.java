/*
 * Gathers command-line-style options into one process-wide singleton map from normalized option
 * name to value. On first access, instance() runs load(Context), which first takes words from the
 * options strings of same-signature configuration packages, read once and then kept in shared
 * preferences. It then takes words from a v4.options file, either in the app's external files
 * directory or in the legacy external location, and parses each word as name=value. All lookups go
 * through the synchronized instance(), and forget() drops the map so the next lookup reloads it.
 * Later words overwrite earlier ones, so file options override package options that have the same
 * name.
 */
package ru.selranex.qsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Vector;

import ru.selranex.logging.Log;
import ru.selranex.urbi.R;

/**
 * Class to read options from options files and load external options packages.
 *
 * Options added by configuration packages are persistently cached, so they are kept even
 * when the package is uninstalled. Options added via such packages cannot be revoked.
 */
public class V4options {
    private static final String TAG = "Grym/V4options";
    /**
     * Keys are always stored normalized. An option given without '=' maps to "", so callers can
     * tell an absent option (null) from a valueless one ("").
     */
    private final HashMap<String, String> data_ = new HashMap<>();

    /**
     * These name the preference file for the persistent copy of package options and its keys. The
     * flag records that the copy was made, and the options are stored under the key prefix
     * followed by an index 0, 1, 2 and so on.
     */
    private static final String PREFERENCES_KEY = "ru.selranex.qsdk.APP_OPTIONS";
    private static final String CACHED_OPTIONS_FLAG = "CachedExternalOptionsCreated";
    private static final String CACHED_OPTION_KEY_PREFIX = "CachedExternalOption";

    /**
     * Attempt to retrieve options string from another package via resources.
     * @param applicationContext Any context of this app; its application context is used.
     * @param targetPackageName Name of the target package installed on the device.
     * @return Options string retrieved from the package, or empty string on error.
     */
    private static String getOptionsFromExternalPackage(Context applicationContext, String targetPackageName) {
        try {
            // A missing package throws here. A missing string resource named options makes
            // getIdentifier return 0 and getString throw. Both cases end in the catch and return
            // "".
            Resources resources = applicationContext.getApplicationContext().getPackageManager().getResourcesForApplication(targetPackageName);
            int resourceID = resources.getIdentifier("options", "string", targetPackageName);
            String result = resources.getString(resourceID);
            Log.i(TAG, "Loaded options from package " + targetPackageName + ": " + result);
            return result;
        } catch (Throwable r) {
            Log.e(TAG, "getOptionsFromExternalPackage exception: ", r);
        }
        return "";
    }

    /**
     * Retrieve all options from external configuration packages (cached such that if the
     * packages are deleted, their options are still used) split into words.
     * If any options are found, they are also shown in a debug notification.
     *
     * @param c Any context which allows to find other packages if any.
     * @return Option words from 0 to some number of external packages.
     */
    public static Vector<String> getOptionWordsFromExternalPackagesCached(Context c) {
        Vector<String> words = new Vector<>();
        try {
            // This uses the same in-memory cache as load, so it does not trigger another scan of
            // installed packages.
            Vector<String> options = getOptionsFromExternalPackagesCached(c);
            for (String option : options)
                appendWords(option, words);

            // The notification text is a string resource followed by each package's options
            // string, separated by spaces. Nothing is shown when no words were produced, for
            // example when every options string is blank or starts with '#' or ';'.
            if (!words.isEmpty()) {
                String optionString = c.getResources().getString(R.string.java_debug_marker_options);
                for (String opt : options)
                    optionString += " " + opt;
                DebugNotification.setText(c, "MARKEROPTS", optionString);
            }
        } catch (Throwable r) {
            Log.e(TAG, "getOptionWordsFromExternalPackagesCached exception: ", r);
        }
        return words;
    }

    /**
     * This is null until first use and is not reset by forget(), so package options are gathered
     * at most once per process.
     */
    private static Vector<String> mCachedOptions = null;
    private static synchronized Vector<String> getOptionsFromExternalPackagesCached(Context c) {
        try {

            // Shared preferences decide the source. Once the flag is set, options come only from
            // the stored copy and installed packages are never scanned again. As a result, options
            // of removed packages survive and newly installed packages are ignored.
            if (mCachedOptions == null) {
                mCachedOptions = new Vector<>();
                SharedPreferences preferences = c.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
                if (preferences.getBoolean(CACHED_OPTIONS_FLAG, false)) {
                    // Reads CachedExternalOption0, CachedExternalOption1 and so on, stopping at
                    // the first missing index. This works because getOptionsFromExternalPackages
                    // never yields an empty entry, so the indices written below are contiguous.
                    for (int i = 0; ; i++) {
                        String option = preferences.getString(CACHED_OPTION_KEY_PREFIX + i, null);
                        if (option == null) break;
                        if (!option.isEmpty()) {
                            mCachedOptions.add(option);
                            Log.i(TAG, "Read cached external option: " + option);
                        }
                    }
                } else {
                    mCachedOptions = getOptionsFromExternalPackages(c);
                    // Once options are cached, they are never re-read from the packages.
                    SharedPreferences.Editor ed = preferences.edit();
                    ed.putBoolean(CACHED_OPTIONS_FLAG, true); // Always write the flag...
                    for (int i = 0; i < mCachedOptions.size(); i++) {
                        // ...but write the option only if it is not empty.
                        String option = mCachedOptions.get(i);
                        if (option != null && !option.isEmpty())
                            ed.putString(CACHED_OPTION_KEY_PREFIX + i, option);
                    }
                    // apply persists asynchronously. mCachedOptions is already set, so this
                    // process does not depend on the write finishing.
                    ed.apply();
                }
            }
            return mCachedOptions;
        } catch (Throwable r) {
            Log.e(TAG, "getOptionsFromExternalPackagesCached exception: ", r);
        }
        // After an exception the cache becomes an empty vector rather than null, so later calls in
        // this process return it without retrying.
        mCachedOptions = new Vector<>();
        return mCachedOptions;
    }

    /**
     * Get options from all installed configuration packages, i.e. packages whose names start
     * with a fixed prefix and which are signed like this app.
     *
     * @param c Any context which allows to find other packages if any.
     * @return Vector of options strings, one entry per package which has non-empty options.
     */
    private static Vector<String> getOptionsFromExternalPackages(Context c) {
        Vector<String> options = new Vector<>();
        try {
            PackageManager pm = c.getApplicationContext().getPackageManager();
            // Each installed package is checked by name prefix and by a signature match against
            // this app. Only packages that pass both contribute an options string.
            for (PackageInfo pack : pm.getInstalledPackages(0)) {
                // Only packages signed like this app may set options.
                if (pack.packageName.startsWith("ru.selranex.dgisconfiguration.")
                        && pm.checkSignatures(c.getPackageName(), pack.packageName) == PackageManager.SIGNATURE_MATCH) {
                    // A package without the resource gives "" and is skipped, so the result holds
                    // only non-empty strings, at most one per qualifying package.
                    String opt = getOptionsFromExternalPackage(c, pack.packageName);
                    if (opt != null && !opt.isEmpty())
                        options.add(opt);
                }
            }
        } catch (Throwable r) {
            Log.e(TAG, "getOptionsFromExternalPackages exception: ", r);
        }
        return options; // If there was no exception and no package -- still an empty vector.
    }

    /** Load complete list of options from current options sources. */
    private void load(Context c) {
        Log.i(TAG, "Loading application options...");
        try {
            // Words are gathered in source order, package options first and file options after,
            // and are parsed only once all of them are collected.
            Vector<String> words = new Vector<>();

            Vector<String> cache = getOptionsFromExternalPackagesCached(c);
            for (String opt : cache)
                appendWords(opt, words);

            // getExternalFilesDir returns null when external storage is unavailable. In that case
            // no options file is read, not even the legacy one.
            File externalStorage = c.getExternalFilesDir(null);
            if (externalStorage != null) {
                File optionsFile = new File(externalStorage.getPath() + "/v4.options");
                // Fall back to the legacy location if there is no file in the app's external files dir.
                if (!optionsFile.exists())
                    optionsFile = new File(Environment.getExternalStorageDirectory() + "/2gisMobile/v4.options");
                // A file missing at the fallback location is logged and skipped inside
                // appendWords(File).
                appendWords(optionsFile, words);
            } else {
                Log.w(TAG, "Failed to get external files dir.");
            }

            // With no words, data_ stays empty and every lookup reports the option as absent.
            if (!words.isEmpty())
                load(words);
        }
        catch (Throwable r) {
            Log.e(TAG, "Exception while loading options: " + r);
        }
    }

    /** Instance where options are stored. */
    private static volatile V4options instance_ = null;

    /** Check if an option exists. */
    public static synchronized boolean contains(Context c, String name) {
        // The name is normalized the same way as the stored keys, so "--Developer" and
        // "--developer" find the same entry.
        if (V4options.instance(c).data_.containsKey(normalizeOptionKey(name)))
            return true;
        return false;
    }

    /** Get string value from option or returns null if option does not exist. */
    public static synchronized String value(Context c, String name) {
        // Returns "" for an option given without '=', and null only when the option was never
        // given.
        return V4options.instance(c).data_.get(normalizeOptionKey(name)); // Can return null if option not found.
    }

    public static long longValue(Context context, String option, long defaultValue) {
        String value = value(context, option);
        // Empty or absent values return the default without parsing. For example, "--timeout=250"
        // yields 250, while "--timeout" or "--timeout=abc" yields defaultValue.
        if (value == null || value.length() < 1) return defaultValue;
        try {
            return Long.parseLong(value, 10);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Failed to parse value for " + option + " as long: " + value + ": " + e);
        }
        return defaultValue;
    }

    /** Return true if -G or --developer was present in v4.options. */
    public static boolean devMode(Context c) {
        // Each contains call takes the class lock separately, and the first one triggers loading
        // if no instance exists yet.
        return contains(c, "-G") || contains(c, "--developer");
    }

    /** Return true if -v, --v, -G or --developer was present in v4.options. */
    public static boolean verboseMode(Context c) {
        return contains(c, "-v")
                || contains(c, "--v")
                || devMode(c);
    }

    /** Reset all options. */
    public static synchronized void forget() {
        // Only the parsed map is cleared, and mCachedOptions stays. The next load therefore
        // rereads the options file but not the installed packages.
        if (V4options.instance_ != null) {
            Log.i(TAG, "Forgetting previously read options...");
            V4options.instance_ = null;
        }
    }

    /** Change underscore to dash if needed and sets option name to lower case. */
    private static String normalizeOptionKey(String key) {
        // This means option names are case insensitive, and --option_name is the same
        // as --option-name.
        return key.replace("_", "-").toLowerCase();
    }

    /**
     * The lock is the V4options class, which contains, value and forget also use. load is
     * therefore never run twice at once, and instance_ is set only after load finishes.
     */
    private static synchronized V4options instance(Context context) {
        if (V4options.instance_ == null) {
            V4options instance = new V4options();
            instance.load(context);
            V4options.instance_ = instance;
        }
        return V4options.instance_;
    }

    /** Split the passed text line by whitespace and append words to wordVector. */
    private static void appendWords(String line, Vector<String> wordVector) {
        // A whole line, or a whole package options string, is handled at once. Only the first
        // character after trimming decides whether it is a comment.
        if (line == null)
            return;
        line = line.trim();
        if (line.length() > 0) {
            String firstCharacter = line.substring(0, 1);
            // Lines starting with '#' or ';' are comments.
            if (!firstCharacter.equals("#") && !firstCharacter.equals(";")) {
                // Splitting on runs of whitespace gives quotes no meaning; only a trailing
                // backslash joins words. For example, --title=a\ b becomes the single word
                // "--title=a b", and a\ b\ c becomes "a b c".
                String[] words = line.split("\\s+");
                boolean endsWithBackslash, previousWordEndedWithBackslash = false;
                for (int i = 0; i < words.length; i++) {
                    String word = words[i].trim();
                    if (word.length() > 0) {
                        // A trailing backslash glues the next word to this one with a space.
                        endsWithBackslash = word.endsWith("\\");
                        if (endsWithBackslash)
                            word = word.substring(0, word.length() - 1);
                        // The flag is local to this call, so a backslash on the last word of a
                        // line joins nothing, and the next line starts a new word.
                        if (previousWordEndedWithBackslash)
                            wordVector.set(wordVector.size() - 1, wordVector.lastElement() + " " + word);
                        else
                            wordVector.add(word);
                        previousWordEndedWithBackslash = endsWithBackslash;
                    }
                }
            }
        }
    }

    /** Write words from the file into the words Vector. */
    private static void appendWords(File optionsFile, Vector<String> wordVector) {
        if (optionsFile == null) return;
        try {
            // Lines are handed one by one to appendWords(String), so comment detection and
            // backslash joining work per line.
            if (!optionsFile.exists()) {
                Log.i(TAG, "Options file not found.");
                return;
            }
            FileReader fileReader = new FileReader(optionsFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            try {
                for (String line; (line = bufferedReader.readLine()) != null; ) {
                    appendWords(line, wordVector);
                }
            } finally {
                bufferedReader.close();
            }
        } catch (Throwable r) {
            Log.e(TAG, "appendWords(File) exception: ", r);
        }
    }

    private void load(Vector<String> words) {
        try {
            Log.i(TAG, "Parsing options...");
            // Each word is either name=value or just a name with an empty value.
            String optionName, optionValue;
            int pos;
            for (int i = 0; i < words.size(); i++) {
                optionName = "";
                optionValue = "";
                // Only the first '=' splits the word. For example, "--url=a=b" gives name "--url"
                // with value "a=b", and "=x" gives an empty name.
                pos = words.get(i).indexOf("=");
                if (pos >= 0) {
                    optionName  = words.get(i).substring(0, pos);
                    optionValue = words.get(i).substring(pos + 1);
                } else {
                    optionName = words.get(i);
                }
                // Names are normalized while values are kept verbatim, so "--Push_Tag=x" is stored
                // under "--push-tag". A repeated name overwrites the earlier entry, so the last
                // occurrence wins.
                data_.put(normalizeOptionKey(optionName), optionValue);
                Log.i(TAG, "Found option: " + optionName + "=\"" + optionValue + "\"");
            }
        }
        catch (Throwable r) {
            Log.e(TAG, "Exception while parsing options:" + r);
        }
    }
}
