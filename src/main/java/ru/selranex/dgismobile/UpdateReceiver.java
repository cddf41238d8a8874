package ru.selranex.dgismobile;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selranex.logging.Log;
import ru.selranex.qsdk.GrymTrace;
import ru.selranex.qsdk.ProcessInfo;
import ru.selranex.qsdk.V4options;
import ru.selranex.statistic.UpdaterStatisticsV2;

// Starts the UpdateService if needed
public class UpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "Grym/UpdateReceiver";

    // Last successful update Unix epoch
    public static final String LAST_UPDATE_KEY = "update_receiver_last_update";

    // Last unsuccessful update (aborted) Unix epoch
    public static final String LAST_ABORT_KEY = "update_receiver_last_abort";

    // Background data usage configuration
    public static final String NETWORK_SETTINGS = "update_network";
    public static final String MOBILE_NETWORK_SETTINGS = "any";
    public static final int UPDATER_NIGHT_HOURS_BEGIN = 0, UPDATER_NIGHT_HOURS_END = 6;

    // Our custom actions - start service without any eco checks
    public static final String START_UPDATE_SERVICE_NO_CHECKS_ACTION = "ru.selranex.dgismobile.START_UPDATE_SERVICE_NO_CHECKS";

    // Our custom actions - start the update service if all eco conditions are satisfied
    public static final String START_UPDATE_SERVICE_ECO_CHECKS_ACTION = "ru.selranex.dgismobile.START_UPDATE_SERVICE_ECO_CHECKS";

    // Minimum amount of free RAM to allow updater launch
    private static final long MIN_FREE_RAM_MB = 50;

    // Maximum period (in minutes) to avoid launching update service after aborted update
    private static final long ABORT_PERIOD_MINUTES = 12 * 60;

    // Update service's will not start if it has been launched within this period (minutes)
    private static final long UPDATER_SERVICE_UPDATE_PERIOD_MINUTES = 60 * 5 * 24;

    // Update service's will not start if it has been launched within this period (minutes)
    // during unwelcome times
    private static final long UPDATER_NIGHT_UPDATE_PERIOD_MINUTES = 60 * 3 * 24;

    // Minimum battery level to start the update service: 10% on API 26+, 30% below.
    private static final long CHARGE_THRESHOLD = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
            10l : 30l;

    // Sleep time (minutes)
    private static final long UPDATER_SLEEP_MINUTES = 8 * 60;

    // Returns false if the update service is disabled by application options.
    public static boolean isEnabledCheck(Context context) {
        if (V4options.contains(context, "--disable-update-module") ||
                V4options.contains(context, "--disable-update") ||
                V4options.contains(context, "--unit-tests")) {
            Log.i(TAG, "isEnabledCheck: update service is disabled by application options.");
            return false;
        }
        return true;
    }

    // Runs some additional eco checks, caring about our user's traffic and battery.
    // Sets condition flags:
    //   badNetwork - no allowed network is connected
    //   lowBattery - the battery charge level is too low
    //   lowDownloadsSpace - free space on the downloads disk is running low
    //   lowStorage - the device is running low on storage
    public static void ecoChecks(Context context, StartConditions conditions) {
        // The network
        try {
            // With unfinished foreground downloads, only the network is checked. The battery flag
            // stays null, and null never blocks canStart.
            if (UpdateService.unfinishedForegroundDownloadsFlagIsSet(context)) {
                // Dealing with foreground updates
                conditions.mEcoBadNetwork = !appForegroundUpdateAllowed(context);
            } else {
                // Regular background updates
                conditions.mEcoBadNetwork = !appBackgroundUpdateAllowed(context);
                conditions.mEcoLowBattery = !hasEnoughBatteryToStart(context);
            }
        } catch (Throwable ex) {
            // A failure here leaves the network and battery flags as they were (null on a fresh
            // StartConditions), so they do not block the start.
            Log.e(TAG, "ecoChecks: exception while checking for network: ", ex);
        }

        // Free disk space on the downloads disk
        try {
            if (!UpdateService.vfsPathSaved(context)) {
                Log.i(TAG, "ecoChecks: we don't have VFS path file. Skipping free disk space check.");
            } else {
                String vfsPath = UpdateService.vfsPath(context);
                // A null path leaves the flag null, which does not block the start.
                if (vfsPath != null) {
                    // The defaults are 3 percent and 100 MB, and both can be overridden by
                    // options.
                    conditions.mEcoLowDownloadsSpace = !DeviceState.hasEnoughDiskSpace(vfsPath,
                            V4options.longValue(context, "--updater_disk_pc", 3),
                            V4options.longValue(context, "--updater_disk_mb", 100));
                    if (conditions.mEcoLowDownloadsSpace) {
                        Log.i(TAG, "ecoChecks: free disk space is running low.");
                    }
                }
            }
        } catch (Throwable ex) {
            Log.e(TAG, "ecoChecks: exception while checking free disk space: ", ex);
            // Unlike the other eco checks, a failure here sets the flag and so blocks the start.
            conditions.mEcoLowDownloadsSpace = true;
        }

        // The storage (checked only below API 26)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                conditions.mEcoLowStorage = DeviceState.storageLow(context);
                if (conditions.mEcoLowStorage) {
                    Log.i(TAG, "ecoChecks: the device is running low on storage.");
                }
            } catch (Throwable ex) {
                Log.e(TAG, "ecoChecks: exception while checking for low storage state: ", ex);
            }
        }

        Log.i(TAG, "ecoChecks successfully passed, good to go.");
    }

    // Returns true if the update service has finished successfully
    // recently and should not be started anew.
    public static boolean updatedRecently(Context context) {
        long minutes = V4options.longValue(context, "--updater_sleep_mins", UPDATER_SLEEP_MINUTES);
        return updatedIn(context, TimeUnit.MINUTES.toMillis(minutes));
    }

    // Same as updatedRecently, but with the longer period used during unwelcome time of day
    public static boolean updatedNotSoLongAgoWaitForNight(Context context) {
        long minutes = V4options.longValue(context, "--updater_night_update_period_mins", UPDATER_NIGHT_UPDATE_PERIOD_MINUTES);
        return updatedIn(context, TimeUnit.MINUTES.toMillis(minutes));
    }

    // Actually checks if the update service has been successfully finished recently
    public static boolean updatedIn(Context context, long updatePeriodMs) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "update_service", Context.MODE_MULTI_PROCESS);

            final long currentTime = System.currentTimeMillis();
            long lastUpdateTime;

            // If we were set a faked "minutes ago" time, then fake the last update time
            if (V4options.contains(context, "--updater-last-update-mins-ago")) {
                long minutesAgo = V4options.longValue(context, "--updater-last-update-mins-ago", 0);
                // A faked value of 0 makes the interval exactly 0, which counts as updated for any
                // positive period.
                lastUpdateTime = currentTime - TimeUnit.MINUTES.toMillis(minutesAgo);
            } else {
                // Real case - retrieve the last successful update time
                lastUpdateTime = prefs.getLong(LAST_UPDATE_KEY, 0);
            }

            // No updates at all
            if (lastUpdateTime == 0) {
                Log.i(TAG, "updatedIn: service never finished successfully yet. ");
                return false;
            }

            // A negative interval (clock went back) counts as not updated.
            long updateInterval = currentTime - lastUpdateTime;

            // Both bounds are required. The period is exclusive and a negative interval fails. For
            // example, with the default 480-minute period (28,800,000 ms), an update 7 hours ago
            // (25,200,000 ms) counts as recent, but one exactly 8 hours ago does not.
            boolean wasUpdated = (updatePeriodMs > updateInterval) && (updateInterval >= 0);

            Log.i(TAG, "updatedIn: " + (wasUpdated ? "WAS UPDATED" : "WAS NOT UPDATED") +
                            ", last successful update was " + (new Date(lastUpdateTime)).toString() +
                            " / " + updateInterval + " ms ago, period = " + updatePeriodMs + " ms (" +
                            TimeUnit.MILLISECONDS.toHours(updatePeriodMs) + " hours)");

            return wasUpdated;
        } catch (Throwable ex) {
            // Any failure reads as "not updated", so it never blocks the start by itself.
            Log.e(TAG, "updatedRecently excepion: ", ex);
            return false;
        }
    }

    // Checks if the given time is outside the night hours
    public static boolean isUnwelcomeTimeOfDay(Context context, long timeMs) {
        try {
            Calendar updaterCalendar = Calendar.getInstance();
            updaterCalendar.setTime(new Date(timeMs));
            long hour = updaterCalendar.get(Calendar.HOUR_OF_DAY);
            long nightBegin = V4options.longValue(context, "--updater_night_hours_begin", UPDATER_NIGHT_HOURS_BEGIN);
            long nightEnd = V4options.longValue(context, "--updater_night_hours_end", UPDATER_NIGHT_HOURS_END);
            // Night is the half-open hour range [begin, end), and every other hour is unwelcome.
            // With the defaults, 05:xx is night and 06:xx is unwelcome. The range cannot wrap
            // midnight: if begin is not less than end, no hour is night.
            return hour < nightBegin || hour >= nightEnd;
        } catch (Throwable ex) {
            Log.e(TAG, "isUnwelcomeTimeOfDay exception: ", ex);
        }
        // On failure the time counts as welcome, so this check does not block the start.
        return false;
    }

    public static boolean isUnwelcomeTimeOfDay(Context context) {
        long now = System.currentTimeMillis();
        return  isUnwelcomeTimeOfDay(context, now);
    }

    // Checks if the update service has been recently aborted, to avoid accidentally
    // restarting it immediately again.
    public static boolean abortedRecently(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "update_service", Context.MODE_MULTI_PROCESS);

            final long currentTime = System.currentTimeMillis();
            long lastAbortTime;

            // If we were set a faked "minutes ago" time, then fake the last abort time
            if (V4options.contains(context, "--updater-last-abort-mins-ago")) {
                long minutesAgo = V4options.longValue(context, "--updater-last-abort-mins-ago", 0);
                lastAbortTime = currentTime - TimeUnit.MINUTES.toMillis(minutesAgo);
            } else {
                // Real case - retrieve the last abort time
                lastAbortTime = prefs.getLong(LAST_ABORT_KEY, 0);
            }

            // No aborts
            if (lastAbortTime == 0) {
                Log.i(TAG, "Update seem to finish without abort last time.");
                return false;
            }

            // A negative interval (clock went back) counts as not aborted recently.
            long abortInterval = currentTime - lastAbortTime;
            long minutes = V4options.longValue(context, "--updater_abort_pause_mins", ABORT_PERIOD_MINUTES);

            // The default pause is 720 minutes (12 hours). As in updatedIn, the bound is exclusive
            // and a negative interval fails.
            if ((TimeUnit.MINUTES.toMillis(minutes) > abortInterval) && (abortInterval >= 0)) {
                Log.i(TAG, "Update is not required: it has been aborted " + lastAbortTime
                        + " / " + abortInterval + " ago, interval is " + minutes + " min");
                return true;
            }

            Log.i(TAG, "Not aborted recently: last abort was " + abortInterval +
                    " ms ago, interval is " + minutes + " min");
            return false;
        } catch (Throwable ex) {
            Log.e(TAG, "abortedRecently excepion: ", ex);
            // Any failure reads as "not aborted", so it never blocks the start.
            return false;
        }
    }

    // Returns true if any network is connected
    // (roaming networks are an exception)
    public static boolean appForegroundUpdateAllowed(Context context) {
        try {
            // Roaming is checked first, so it refuses even when a connection is available.
            if (DeviceState.isRoaming(context)) {
                // Do not allow network download on roaming
                Log.i(TAG, "appForegroundUpdateAllowed: roaming network, not allowing.");
                return false;
            }

            if (DeviceState.isAnyInternetConnected(context)) {
                return true;
            }

            Log.i(TAG, "appForegroundUpdateAllowed: no allowed type of network.");
            return false;
        } catch (Throwable ex) {
            Log.e(TAG, "appForegroundUpdateAllowed exception: ", ex);
        }

        return false;
    }

    // Is mobile download allowed in configuration? By default it is not.
    private static boolean isBackgroundUpdateOverMobileEnabled(Context context) {
        try {
            File settings_file = new File(context.getFilesDir(), NETWORK_SETTINGS);
            // Only the first line of the settings file is read. A missing file falls through to
            // false below.
            BufferedReader reader = new BufferedReader(new FileReader(settings_file));
            String settings_str = reader.readLine();
            reader.close();

            if ((settings_str != null) && settings_str.contains(MOBILE_NETWORK_SETTINGS)) {
                return true;
            }
        } catch (FileNotFoundException ignored) {
            Log.i(TAG, "Allowed network config not found, assuming that mobile network update is not allowed.");
        } catch (Throwable ex) {
            Log.e(TAG, "Exception while reading allowed network config: " + ex);
        }
        return false;
    }

    // Returns true if a broad connection is available and either it is not metered or
    // mobile background updates are enabled, or if mobile background updates are enabled
    // and any non-roaming connection is available.
    public static boolean appBackgroundUpdateAllowed(Context context) {
        try {
            boolean mobileAllowed = isBackgroundUpdateOverMobileEnabled(context);
            // The first branch applies to a broad connection. It is allowed when it is unmetered,
            // or when it is metered and mobile updates are enabled. Roaming is not checked in this
            // branch.
            boolean allowed = DeviceState.isBroadInternetConnected(context) &&
                    (mobileAllowed || !DeviceState.isActiveNetworkMetered(context));

            // The second branch needs mobile updates enabled, any connection, and no roaming. For
            // example, a non-roaming mobile-only connection passes only through this branch.
            allowed = allowed || (mobileAllowed && DeviceState.isAnyInternetConnected(context) && !DeviceState.isRoaming(context));

            if (!allowed) {
                Log.i(TAG, "appBackgroundUpdateAllowed: no allowed type of network.");
                return false;
            }

            return true;
        } catch (Throwable ex) {
            Log.e(TAG, "appBackgroundUpdateAllowed exception: ", ex);
        }
        return false;
    }

    // Returns true if the device is currently charged enough.
    public static boolean hasEnoughBatteryToStart(Context context) {
        try {
            long chargeLevel = V4options.longValue(context, "--updater_battery", CHARGE_THRESHOLD);
            // A threshold of 0 or less turns the battery check off.
            if(chargeLevel <= 0){
                return true;
            }

            if (!DeviceState.hasPower(context, chargeLevel)) {
                Log.i(TAG, "hasEnoughBatteryToStart: battery is lower than " + chargeLevel + "%");
                return false;
            }
        } catch (Throwable ex) {
            Log.e(TAG, "hasEnoughBatteryToStart exception: ", ex);
        }
        // Failure to read the battery state is treated as enough charge.
        return true;
    }

    // Asks this receiver to start the update service, with eco checks or without any checks
    public static void sendStartUpdateService(Context context, boolean ecoChecks) {
        try {
            Intent sendIntent = new Intent(ecoChecks ?
                    START_UPDATE_SERVICE_ECO_CHECKS_ACTION : START_UPDATE_SERVICE_NO_CHECKS_ACTION);
            // Restricting the broadcast to this package keeps it within this app's own receivers.
            sendIntent.setPackage(context.getPackageName());

            context.sendBroadcast(sendIntent);
        } catch (Throwable ex) {
            Log.e(TAG, "sendStartUpdateService exception: ", ex);
        }
    }

    // Start the update service without any checks.
    private static void startUpdateServiceWithoutChecks(Context context) {
        try {
            // A fresh StartConditions has every flag null. It is logged with a "started" result
            // even though no check ran.
            JSONObject json = new StartConditions("application").toJson(); // Just for analitics
            UpdaterStatisticsV2.logAutostartCheck(context, json, true);
            startUpdateService(context);
        } catch (Throwable ex) {
            Log.e(TAG, "startUpdateServiceWithoutChecks excepion: ", ex);
        }
    }

    // Start the update service to resume foreground downloads if the eco conditions are
    // satisfied and the service is enabled. Unlike checkAndRun, only the eco checks are run.
    private static void startUpdateServiceWithEcoChecksOnly(Context context) {
        try {
            StartConditions conditions = new StartConditions("application");
            // This entry is logged before the checks run, so it holds only the runner name.
            UpdaterStatisticsV2.logAutostartCheck(context, conditions.toJson(), true);

            // This is the actual eco check
            ecoChecks(context, conditions);

            boolean ecoCheck = conditions.canStart();

            // Record start decision to statistics
            if (conditions.shouldRecordToStatistics()) {
                UpdaterStatisticsV2.logAutostartCheck(context, conditions.toJson(), ecoCheck);
            }

            // Not starting update service? Schedule a recheck.
            if (!ecoCheck) {
                // The recheck alarm is set whenever the eco checks fail, whether or not the
                // service is enabled or has foreground work.
                UpdateService.setAlarm(context, UpdateService.EXIT_CODE_ERROR);
            }

            // Start only if the service is enabled and there are foreground downloads to resume
            boolean enabledCheck = isEnabledCheck(context);
            boolean hasForegroundTasks = UpdateService.unfinishedForegroundDownloadsFlagIsSet(context);

            // All three are required. Passing the eco checks alone does not start the service
            // without pending foreground downloads.
            if (ecoCheck && enabledCheck && hasForegroundTasks) {
                Log.i(TAG, "Starting update service to resume foreground downloads...");
                startUpdateService(context);
            } else {
                Log.i(TAG, "Not auto-starting update service. Eco check: " + ecoCheck +
                        ", enabled: " + enabledCheck + ", has foreground tasks: " + hasForegroundTasks);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "startUpdateServiceWithEcoChecksOnly excepion: ", ex);
        }
    }

    // Starts the update service
    public static void startUpdateService(Context context) {
        try {
            Intent updaterIntent = new Intent(context, UpdateService.class);
            updaterIntent.putExtra("GoodIntent", true);
            updaterIntent.setPackage(context.getPackageName());

            // Starting with Android 8.0, the service has to be started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A service started this way must call startForeground shortly after starting, or
                // the system stops the app.
                context.startForegroundService(updaterIntent);
            } else {
                context.startService(updaterIntent);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "Failed to start update service: " + ex);
        }
    }

    // Stops the update service and schedules the next run.
    public static void stopUpdateService(Context context) {
        try {
            Intent updaterIntent = new Intent(context, UpdateService.class);
            updaterIntent.setPackage(context.getPackageName());
            context.stopService(updaterIntent);
        } catch (Throwable ex) {
            Log.e(TAG, "stopUpdateService: failed to stop the update service: " + ex);
        }

        try {
            // The alarm is only a fallback for when the job could not be scheduled.
            if (!scheduleJob(context)) {
                UpdateService.setAlarm(context, UpdateService.EXIT_CODE_ABORTED);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "stopUpdateService: failed to set alarm: " + ex);
        }
    }

    /**
     * Returns the PID from the first line of the file, or 0 on any failure. Callers treat 0 as "no
     * PID". This process's own PID is rejected, so the caller never kills itself.
     */
    private static int getLockerPid(String pidFile) {
        try {
            // Load PID from the file
            if (pidFile == null || pidFile.isEmpty()) {
                throw new Exception("No PID file name supplied.");
            } else {
                BufferedReader reader = new BufferedReader(new FileReader(pidFile));
                String line = reader.readLine();
                reader.close();
                if (line == null || line.isEmpty()) {
                    throw new Exception("Failed to read a line from the PID file.");
                } else {
                    int pid = Integer.parseInt(line.trim());
                    if (pid == Process.myPid()) {
                        throw new Exception("Locker PID is the same as mine: " + pid);
                    } else {
                        if (pid == 0) {
                            throw new Exception("Zero PID in the file.");
                        }
                        Log.i(TAG, "getLockerPid: PID=" + pid);
                        return pid;
                    }
                }
            }
        } catch (Throwable ex) {
            Log.e(TAG, "getLockerPid exception: ", ex);
        }
        return 0;
    }

    private static boolean kill(int pid) {
        // 0 is the "no PID" value from getLockerPid.
        if (pid == 0) {
            Log.e(TAG, "kill: pid should not be 0!");
            return false;
        }
        try {
            Process.killProcess(pid);
            Log.i(TAG, "kill: shot " + pid);
            // true means killProcess was called, not that the process has gone.
            return true;
        } catch (Throwable ex) {
            Log.e(TAG, "kill: exception while killing " + pid + ": ", ex);
            return false;
        }
    }

    // Kills the update service process by its name, or else the locker process
    // whose PID is in the given file. Never kills a ":car" process.
    public static boolean killUpdateService(Context context, String lockPidFilePath) {
        boolean runningAppFound = false;
        try {
            // Kill by the process' name
            ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(
                    Context.ACTIVITY_SERVICE);
            // A null list throws below and lands in the catch; the job is still scheduled
            // afterwards.
            List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
            String updaterService =  context.getPackageName() + ":service";
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).processName.equals(updaterService)) {
                    int pid = list.get(i).pid;
                    Log.i(TAG, "killUpdateService: killing PID " + pid +
                            " with process name " + updaterService);
                    Process.killProcess(pid);
                    runningAppFound = true;
                    // Only the first process with the ":service" name is killed.
                    break;
                }
            }

            // Not found? Kill by PID from the lock file (not being the car process
            // and not being myself).
            if (!runningAppFound) {
                int pid = getLockerPid(lockPidFilePath);
                Log.i(TAG, "killUpdateService: locker PID = " + pid);

                Log.w(TAG, "killUpdateService: process with name \"" + updaterService + "\" was not found.");
                Log.i(TAG, "....killUpdateService: my process name: \"" +
                        ProcessInfo.getProcessName(context) + "\".");

                // List all DG processes for debugging purposes
                for(int i = 0; i < list.size(); i++) {
                    String name = list.get(i).processName;
                    int processPid = list.get(i).pid;
                    if (name.contains("selranex") || name.contains("dgis")) {
                        Log.i(TAG, "....killUpdateService: seen selranex process \"" + name + "\" with PID " + processPid);
                    }

                    // The car guard applies only to the PID taken from the lock file. A process
                    // with that PID and ":car" in its name makes the PID 0, so nothing is killed.
                    if (name.contains(":car") && (pid == processPid)) {
                        Log.e(TAG, "....killUpdateService: avoid killing car process!");
                        pid = 0;
                    }
                }

                if (pid != 0) {
                    Log.e(TAG, "....killUpdateService: killing PID " + pid);
                    // The result now reflects the kill attempt rather than a name match.
                    runningAppFound = kill(pid);
                }
            }
        } catch (Throwable ex) {
            Log.e(TAG, "killUpdateService: failed to kill the update service: " + ex);
        }

        // Scheduling runs whether or not anything was killed, including after an exception above.
        try {
            if (!scheduleJob(context)) {
                UpdateService.setAlarm(context, UpdateService.EXIT_CODE_ABORTED);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "killUpdateService: failed to set alarm: " + ex);
        }

        return runningAppFound;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The action may be null, and each comparison below guards against that.
            final String action = intent.getAction();

            Context appContext = context.getApplicationContext();

            // Our custom actions: start the update service with eco checks only, or without checks.
            Log.i(TAG, "onReceive: " + ((action == null) ? "null" : action));
            // Both custom actions return before the running-service check, so they bypass it and
            // the job scheduling below.
            if ((action != null) &&
                    (action.equals(START_UPDATE_SERVICE_ECO_CHECKS_ACTION))) {
                startUpdateServiceWithEcoChecksOnly(appContext);
                return;
            } else if ((action != null) &&
                    (action.equals(START_UPDATE_SERVICE_NO_CHECKS_ACTION))) {
                startUpdateServiceWithoutChecks(appContext);
                return;
            }

            // The service is already running? If so, send a network state check notification
            boolean isRunning = DeviceState.isServiceRunning(appContext, UpdateService.class);
            // While the service runs, the broadcast only asks it to recheck the network. No job is
            // scheduled and no start checks run.
            if (isRunning) {
                Log.i(TAG, "onReceive: the service is already running, sending network check notification...");
                Intent updaterIntent = new Intent(context, UpdateService.class);
                updaterIntent.putExtra("ShouldCheckNetworkState", true);
                updaterIntent.setPackage(appContext.getPackageName());

                try {
                    appContext.startService(updaterIntent);
                } catch (Throwable ex) {
                    // A failure here is only logged; the method still returns without scheduling.
                    Log.e(TAG, "Failed to update service's network state: " + ex);
                }

                return;
            }

            // Run the checks directly if no job could be scheduled, or on a service alarm
            boolean isScheduledJob = scheduleJob(appContext);
            boolean isServiceAlarm = intent.getBooleanExtra("UpdateServiceAlarm", false);

            if (!isScheduledJob || isServiceAlarm) {
                // Set a recheck alarm only if no job was scheduled and a recheck was requested.
                boolean recheck = !isScheduledJob &&
                        intent.getBooleanExtra("UpdateServiceRecheckAlarm", false);
                // The raw context is passed on; checkAndRun switches to the application context
                // itself.
                checkAndRun(context, recheck, isServiceAlarm ?
                        "alarm" :
                        "networkStateChange");
            }
        } catch (Throwable ex) {
            Log.e(TAG, "onReceive exception: ", ex);
        }
    }

    // Checks all start conditions and starts the update service if they allow it.
    public static boolean checkAndRun(Context context, boolean recheck, String checkRunner) {
        try {
            final Context appContext = context.getApplicationContext();
            if (appContext == null) {
                Log.e(TAG, "Application context is null!");
                return false;
            }

            // Re-read the application options
            V4options.forget();

            // The forget above must come before every option read in the checks below.
            StartConditions conditions = new StartConditions(checkRunner);

            // Is the update service allowed?
            conditions.mDisabled = !isEnabledCheck(appContext);
            if (conditions.mDisabled) {
                Log.i(TAG, "checkAndRun: disabled by command-line options.");
            }

            // Do we have any recently aborted updates?
            conditions.mAbortedRecently = abortedRecently(appContext);
            if (conditions.mAbortedRecently) {
                Log.i(TAG, "checkAndRun: aborted recently.");
            }

            // Not running updates too often?
            conditions.mUpdatedRecently = updatedRecently(appContext);
            if (conditions.mUpdatedRecently) {
                Log.i(TAG, "checkAndRun: updated recently.");
            }

            // Periodic updates must avoid unwelcome time of day
            conditions.mAvoidingDaytime = isUnwelcomeTimeOfDay(appContext) &&
                                          updatedNotSoLongAgoWaitForNight(appContext);
            if (conditions.mAvoidingDaytime) {
                Log.i(TAG, "checkAndRun: this an unwelcome time of day, and I already updated not so long ago.");
            }

            // Eco checks
            ecoChecks(appContext, conditions);

            boolean canStart = conditions.canStart();
            // Nothing is recorded when the service is disabled.
            if (conditions.shouldRecordToStatistics()) {
                UpdaterStatisticsV2.logAutostartCheck(appContext, conditions.toJson(), canStart);
            }

            // Not starting update service? Schedule a recheck if asked to.
            if (!canStart) {
                Log.i(TAG, "checkAndRun: not starting the update service.");
                if (recheck) {
                    // A failed check schedules an alarm only when the caller asked for a recheck.
                    UpdateService.setAlarm(appContext, UpdateService.EXIT_CODE_ERROR);
                }
                return false;
            }

            // Otherwise, launch the update service
            Log.i(TAG, "checkAndRun: starting the update service...");
            UpdateReceiver.startUpdateService(appContext);

            return true;
        } catch (Throwable ex) {
            Log.e(TAG, "checkAndRun exception: ", ex);
            return false;
        }
    }

    public static void recordAbortTime(Context context) {
        // Save last abort time to avoid launching the update so often.
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "update_service", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            // This is a wall-clock time in milliseconds, compared with the current time in
            // abortedRecently.
            editor.putLong(LAST_ABORT_KEY, System.currentTimeMillis());
            // apply writes asynchronously, so a reader in another process may briefly see the old
            // value.
            editor.apply();
        } catch (Throwable ex) {
            Log.e(TAG, "Exception in recordAbortTime: ", ex);
        }
    }

    // Schedules the update job; returns false if that failed.
    public static boolean scheduleJob(Context context) {
        try {
            GrymTrace.beginSection("UpdateReceiver.scheduleJob");

            // Any exception returns false below, which callers take as a cue to set an alarm
            // instead.
            return UpdateJobService.scheduleJobAPI21Plus(context);
        } catch (Throwable ex) {
            Log.e(TAG, "Exception in scheduleJob: ", ex);
        } finally {
            // The trace section is closed on every path, including the early return.
            GrymTrace.endSection();
        }

        return false;
    }

    /**
     * Collects the reasons against starting the update service. A flag set to true blocks the
     * start. null means the check did not run, and it counts as clear.
     */
    public static class StartConditions {
        // Each flag is true when it blocks the start, null when it was not checked.
        private String mCheckRunner = null; // our check runner
        private Boolean mDisabled = null;
        private Boolean mAbortedRecently = null;
        private Boolean mUpdatedRecently = null;
        private Boolean mAvoidingDaytime = null;
        private Boolean mEcoCalling = null;
        private Boolean mEcoSyncOff = null;
        private Boolean mEcoBadNetwork = null;
        private Boolean mEcoLowRam = null;
        private Boolean mEcoLowDownloadsSpace = null;
        private Boolean mEcoLowStorage = null;
        private Boolean mEcoLowBattery = null;

        public StartConditions(String checkRunner) {
            mCheckRunner = checkRunner;
        }

        /**
         * Null flags are left out, so the JSON lists only checks that ran.
         */
        private static void putNN(JSONObject json, String key, Boolean value) throws JSONException {
            if (value != null) {
                json.put(key, value.booleanValue());
            }
        }

        public JSONObject toJson() {
            try {
                // mDisabled is not written; records are skipped when it is set.
                JSONObject json = new JSONObject().put("runner", mCheckRunner);

                putNN(json, "abortedRecently", mAbortedRecently);
                putNN(json, "updatedRecently", mUpdatedRecently);
                putNN(json, "avoidingDaytime", mAvoidingDaytime);
                putNN(json, "calling", mEcoCalling);
                putNN(json, "syncOff", mEcoSyncOff);
                putNN(json, "badNetwork", mEcoBadNetwork);
                putNN(json, "lowRam", mEcoLowRam);
                putNN(json, "lowDownloadsSpace", mEcoLowDownloadsSpace);
                putNN(json, "lowStorage", mEcoLowStorage);
                putNN(json, "lowBattery", mEcoLowBattery);

                return json;
            } catch (Throwable ex) {
                Log.e(TAG, "JSON forming exception: ", ex);
            }
            // Returns null if the JSON could not be built.
            return null;
        }

        // Checks if a state is not set, or is false.
        private static boolean isClear(Boolean flag) {
            // Both null and false count as clear.
            return (flag == null || !flag);
        }

        // If all flags are cleared, then the updater can be used.
        public boolean canStart() {
            return isClear(mDisabled) && isClear(mAbortedRecently) && isClear(mUpdatedRecently) &&
                    isClear(mAvoidingDaytime) && isClear(mEcoCalling) && isClear(mEcoSyncOff) &&
                    isClear(mEcoBadNetwork) && isClear(mEcoLowRam) && isClear(mEcoLowDownloadsSpace) &&
                    isClear(mEcoLowStorage) && isClear(mEcoLowBattery);
        }

        public boolean shouldRecordToStatistics() {
            final boolean result = isClear(mDisabled); // not recording if service is disabled
            if (!result) {
                Log.i(TAG, "Update service is disabled - service start analytics will not be recorded!");
            }
            return result;
        }
    }
}
