/*
 * Keeps analytics sessions as JSON files in a per-journal directory and later returns them
 * together in one batch. startSession holds one JSONObject in memory, stamped with a UTC start
 * time, and the insert and add methods put device, time-zone and location fields into that same
 * object. endSession stamps an end time, trims old files, writes the object to a .json file named
 * by the current time and clears the in-memory data. processLogs reads every .json file into a
 * "sessions" array and deletes each file it reads. The add methods therefore only work between
 * startSession and endSession; only the startSession(Context, JSONObject), endSession and
 * processLogs methods are synchronized.
 */
package ru.selranex.statistic;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selranex.dgismobile.DeviceState;
import ru.selranex.dgismobile.UpdateService;
import ru.selranex.logging.Log;
import ru.selranex.qsdk.Jurisdiction;
import ru.selranex.qsdk.V4options;

/**
 * Журнал сессий для запоминания произошедших событий
 * и их последующей передачи на серверную часть
 */

public class EventJournal {

    // Тэг для логов
    private String mTag = "Grym/EventJournal";

    // Максимальное кол-во хранимых сессий (примерно)
    private int mMaxLoggedSessions = 100;

    // Здесь хранятся данные процесса - до конца сессии
    private JSONObject mSessionData = null;

    // Корень для создания подкаталога с файлами сессий
    private String mDir = null;

    /**
     * dir is the name of the subdirectory created under "userdata", so two journals keep separate
     * files only when they use different names; maxLoggedSessions is the file cap that
     * garbageCollector applies.
     */
    EventJournal(String dir, String tag, int maxLoggedSessions) {
        mDir = dir;
        mTag = tag;
        mMaxLoggedSessions = maxLoggedSessions;
    }

    /** Получить рабочую структуру данных */
    public JSONObject sessionData() {
        // Returns the live object, so fields the caller puts into it go straight into the session;
        // it is null before startSession and after endSession.
        return mSessionData;
    }

    /** Загрузить рабочую структуру данных */
    public synchronized void startSession(Context context, JSONObject data) {
        try {
            Log.i(mTag, "startSession");
            // A null argument becomes an empty object; otherwise the given object itself becomes
            // the session data, and the caller's later changes to it show up in the session.
            if (data == null) {
                data = new JSONObject();
            }
            mSessionData = data;

            // Overwrites any "ts" key already in the passed data.
            mSessionData.put("ts", timeStamp());

        } catch (Throwable t) {
            Log.e(mTag, "startSession exception: ", t);
        }
    }

    public void startSession(Context context) {
        startSession(context, new JSONObject());
    }

    /**
     * The JSON is parsed before the synchronized overload runs, so a parse error throws to the
     * caller, no session starts and mSessionData keeps its previous value.
     */
    public void startSession(Context context, String data) throws JSONException {
        startSession(context, new JSONObject(data));
    }

    /** Завершить сессию и записать её данные в файл
     */
    public synchronized void endSession(Context context) {
        // If no session is open, mSessionData is null, so the put below throws a
        // NullPointerException that is caught and logged, and no file is written.
        try {
            Log.i(mTag, "endSession");

            // Дополняем событие информацией
            mSessionData.put("endTs", timeStamp());

            // Определяем значения имен
            String storageDir = storageDir(context);
            // Data is written to "tmp" and then renamed, so a partly written file never carries
            // the .json suffix that processLogs and garbageCollector look for.
            File tempFile = new File(storageDir + "/tmp");
            // Files named by epoch milliseconds sort by age in name order as long as the numbers
            // have the same digit count.
            File logFile = new File(storageDir + "/" + System.currentTimeMillis() + ".json");

            // Проверяем кол-во файлов (удаляем старейшие, если их > примерно N)
            garbageCollector(context, storageDir);

            String data = mSessionData.toString();
            if (V4options.devMode(context)) {
                Log.i(mTag, "Recording event JSON: " + data);
            }

            // Теперь пишем в файлик
            FileWriter writer = new FileWriter(tempFile);
            try {
                writer.write(data);
            } finally {
                writer.close();
            }
            tempFile.renameTo(logFile);

        } catch (Throwable t) {
            Log.e(mTag, "endSession exception: ", t);
        }

        // В любом случае очищаем данные
        mSessionData = null;
    }

    /** Обеспечить запись файлов в хранилище */
    private String storageDir(Context context) throws Exception {

        String rootDir = "/userdata/" + mDir;

        String dir;
        // With the "--insecure" option, files go under the app's external files directory;
        // otherwise they go under internal storage. A null external directory throws here, and the
        // caller's catch logs it.
        if (V4options.contains(context, "--insecure")) {
            dir = context.getExternalFilesDir(null).getPath() + rootDir;
        } else {
            dir = context.getFilesDir().getPath() + rootDir;
        }
        File dirFile = new File(dir);
        // mkdirs also succeeds quietly when the directory already exists.
        dirFile.mkdirs();
        return dir;
    }

    /** Произвести очистку */
    private void garbageCollector(Context context, String storageDir) throws Exception {
        File dir = new File(storageDir);
        File[] files = dir.listFiles();
        // Trimming starts when the count reaches max. Example: with a max of 100 and 120 files,
        // filesCount is 120 - 100 + 1 = 21, which leaves 99 files before the new one is written.
        if (files.length > mMaxLoggedSessions-1) {
            Log.i(mTag, "garbageCollector: too many files: " + files.length);
            int filesCount = files.length - mMaxLoggedSessions+1;

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Sorting by name puts the oldest timestamps first; before API 24, File's
                    // natural order compares paths, which in a single directory matches name
                    // order. If sorting fails, deletion goes ahead in listing order.
                    Arrays.sort(files, Comparator.comparing(File::getName));
                } else {
                    Arrays.sort(files);
                }
            } catch (Throwable t) {
                Log.e(mTag, "Sorting exception: ", t);
            }

            // Берем файлы в отсортированном порядке,
            // и удаляем самые старые
            int i = 0;
            for (File file : files) {
                // Only .json files are deleted and counted toward filesCount; a leftover "tmp"
                // file counts in files.length but is never removed, which is why the cap is
                // approximate.
                if (file.getPath().endsWith(".json")) {
                    Log.i(mTag, "garbageCollector: dropping: " + file.getName());
                    file.delete();
                    i++;
                    if (i >= filesCount)
                        break;
                }
            }
        }
    }

    /** Обработать записанные события */
    public synchronized JSONObject processLogs(Context context) {

        JSONObject result = null;
        try {
            JSONArray sessions = new JSONArray();

            String storageDir = storageDir(context);

            File dir = new File(storageDir);
            // Files are handled in listFiles order, without sorting, so the order of the sessions
            // array is not guaranteed to follow time.
            File[] files = dir.listFiles();

            for (File file : files) {
                if (file.getPath().endsWith(".json")) {
                    try {
                        Log.d(mTag, "Processing: " + file.getPath());

                        // Lines are joined without their line breaks, which JSON allows because
                        // line breaks are only whitespace between tokens.
                        String content = "";
                        FileInputStream fis = new FileInputStream(file);
                        try {
                            InputStreamReader isr = new InputStreamReader(fis);
                            BufferedReader br = new BufferedReader(isr);
                            String line;
                            try {
                                while ((line = br.readLine()) != null) {
                                    content += line;
                                }
                            } finally {
                                br.close();
                            }
                        } finally {
                            fis.close();
                        }
                        // Each file must hold one JSON object; an array or broken text throws and
                        // falls into the skipping catch below.
                        sessions.put(new JSONObject(content));

                    } catch (Throwable t) {
                        // A broken file is skipped; the sessions read so far are still returned.
                        Log.e(mTag, "processLogs: skipping " + file.getPath() + ": ", t);
                    } finally {
                        // Файл удаляем в любом случае -- даже при ошибке
                        file.delete();
                    }
                }
            }

            // The result is built only after the loop. If storageDir or listing the directory
            // throws, null is returned and no file is deleted.
            result = new JSONObject();
            result.put("sessions", sessions);

        } catch (Throwable t) {
            Log.e(mTag, "processLogs exception: ", t);
        }

        return result;
    }

    /** Проставить информацию об устройстве
     */
    public void insertDeviceInfo(Context context) {
        try {
            // Версию API
            mSessionData.put("infoApiLevel", Build.VERSION.SDK_INT);

            // Тип активной сети
            String typeName = DeviceState.getActiveNetworkFamilyTypeName(context);
            mSessionData.put("infoNet", typeName);

            // Признак роуминга и метеринга
            boolean roaming = DeviceState.isRoaming(context);
            mSessionData.put("infoRoaming", roaming);
            boolean metered = DeviceState.isActiveNetworkMetered(context);
            mSessionData.put("infoMetered", metered);

            // если путь сохранен до vfs
            if (UpdateService.vfsPathSaved(context)) {
                String dirPath = UpdateService.vfsPath(context);
                if (dirPath != null) {
                    final StatFs statFs = new StatFs(dirPath);
                    // Sizes are converted to whole megabytes by integer division. Example:
                    // 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, and 4,096,000,000 /
                    // 1,048,576 gives 3906.
                    long blocks = statFs.getBlockCountLong();
                    long blockSize = statFs.getBlockSizeLong();
                    long bytesAvailable = statFs.getAvailableBytes();
                    long mbytesAvailable = bytesAvailable / (1024 * 1024);

                    // Total size and free space are written only together, and only when both
                    // block values are positive.
                    if (blocks > 0 && blockSize > 0) {
                        long mbytesStorage = (blocks * blockSize) / (1024 * 1024);
                        mSessionData.put("infoStorageSize", mbytesStorage);
                        mSessionData.put("infoStorageFree", mbytesAvailable);
                    }
                }
                else {
                    Log.e(mTag, "VFS path is 'saved' but null (probably the directory was deleted).");
                }
            }
        } catch (Throwable t) {
            Log.e(mTag, "insertInfo exception: ", t);
        }

    }

    /** Проставить смещение часового пояса от UTC
     */
    public boolean addUtcOffset() {

        try {
            TimeZone tz = TimeZone.getDefault();
            Date now = new Date();
            // getOffset for the current instant includes daylight saving. Despite its name,
            // offsetAbs holds signed seconds until the sign is stripped.
            int offsetFromUtc = tz.getOffset(now.getTime());
            int offsetAbs = offsetFromUtc / 1000;
            String sign;
            if (offsetAbs < 0) {
                sign = "-";
                offsetAbs *= -1;
            } else {
                sign = "+";
            }

            // Example: an offset of -12,600,000 ms gives -12600 s, then sign "-", 12600 / 3600 = 3
            // hours and 12600 / 60 % 60 = 30 minutes, so the text is "-03:30".
            final String offsetText = sign + String.format("%02d:%02d", offsetAbs / 3600, offsetAbs / 60 % 60);
            mSessionData.put("utcOffset", offsetText);
            return true;
        } catch (Throwable t) {
            Log.e(mTag, "addUtcOffset exception: ", t);
        }
        return false;
    }

    /** Проставить позицию на карте
     */
    public boolean addLocation(Context context) {

        try {
            // Смотрим наличие появления запрета вывода геоданных
            if (Jurisdiction.anonymize(context)) {
                Log.i(mTag, "Anonymous mode - not recording location.");
                return false;
            }

            // On API 29 and later, no location is recorded at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // На Android 10+ позицию в аналитику не записываем.
                Log.i(mTag, "Skip due to Android 10+");
                return false;
            }

            // Проверяем наличие разрешения
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.i(mTag, "No permission to access location.");
                return false;
            }

            LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                Log.e(mTag, "Could not resolve LocationManager.");
                return false;
            }

            // Получаем последние известные координаты
            Location location =
                    locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location == null) {
                Log.i(mTag, "Last known location is not available.");
                return false;
            }

            JSONObject gpsData = new JSONObject();
            gpsData.put("lon", location.getLongitude());
            gpsData.put("lat", location.getLatitude());
            gpsData.put("accuracy", location.getAccuracy());

            long nowUtcMs = timeStamp();
            // Both values are milliseconds since the epoch, so the age does not depend on the time
            // zone.
            long ageMs = nowUtcMs - location.getTime();
            gpsData.put("age", ageMs);
            mSessionData.put("geoPosition", gpsData);
            return true;

        } catch (Throwable t) {
            Log.e(mTag, "addLocation exception: ", t);
        }
        return false;
    }

    /**
     * getTimeInMillis returns epoch milliseconds whatever zone the Calendar uses, so the value
     * equals the current system time.
     */
    private long timeStamp() throws Exception {
        // Всегда используем таймштамп по UTC
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return c.getTimeInMillis();
    }
}
