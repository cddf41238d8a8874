/*
 * Schedules and runs background update-check jobs with the Android JobScheduler, keeping run
 * timestamps in the "update_job_service" shared preferences. scheduleJobAPI21Plus runs at most
 * once per process: it records when scheduling happened, cancels duplicated pending jobs, and
 * registers three persisted periodic jobs, one updater on a general network, one updater on an
 * unmetered network, and a "pong" job that only stamps its run time. onStartJob stamps each run,
 * then skips it under battery optimization, within 5 s of the previous updater run, or while
 * UpdateService is running. It defers runs just after midnight to delayed one-shot jobs and
 * otherwise calls UpdateReceiver.checkAndRun. isJobSchedulerBroken reads the same timestamps back
 * to judge whether jobs have stopped running.
 */
package ru.selranex.dgismobile;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.PowerManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import ru.selranex.logging.Log;
import ru.selranex.qsdk.V4options;

public class UpdateJobService extends JobService {
    private static final String TAG = "Grym/UpdateJobService";

    /**
     * Default periods in minutes; the unmetered job runs more often, and both can be overridden by
     * the "--updater-period-mins" option in buildUpdaterJobInfo.
     */
    private static final long JOB_ANY_NETWORK_INTERVAL_MINS       = 6 * 60L;
    private static final long JOB_UNMETERED_NETWORK_INTERVAL_MINS = 4 * 60L;

    /**
     * Window used by onStartJob: a second updater run starting less than this long after the
     * previous one is dropped.
     */
    private static final long UPDATER_DOUBLE_JOB_PROTECTION_INTERVAL_MS = 5000L;

    // Period of the "pong" job that only records its run time (3 days).
    private static final long JOB_PONG_INTERVAL_MINS      = 3 * 24 * 60;

    private final static long   ANDROID5_REBOOT_JOBSCHEDULER_RECOVERY_INTERVAL_HOURS = 48L;
    /**
     * Scheduling a job with an ID already in use replaces that job, so each periodic job keeps a
     * fixed ID and the one-shot jobs below use different IDs so they never replace the periodic
     * ones.
     */
    private static final int JOBSERVICE_UPDATER_ANY_NETWORK_JOB_ID       = 1;
    private static final int JOBSERVICE_UPDATER_UNMETERED_NETWORK_JOB_ID = 2;
    private static final int JOBSERVICE_UPDATER_PONG_JOB_ID = 3;

    private static final int JOBSERVICE_UPDATER_SINGLESHOT_ANY_NETWORK_JOB_ID = 5;
    private static final int JOBSERVICE_UPDATER_SINGLESHOT_UNMETERED_NETWORK_JOB_ID = 4;

    /**
     * Twice the longer default period: 2 * 60000 * max(360, 240) = 43,200,000 ms, or 12 hours.
     */
    public static final long MAX_EXPECTED_INTERVAL_MS = 2 * 60000L * Math.max(JOB_ANY_NETWORK_INTERVAL_MINS, JOB_UNMETERED_NETWORK_INTERVAL_MINS);

    private final static String UPDATEJOBSERVICE_SETTINGS                        = "update_job_service";
    private final static String UPDATEJOBSERVICE_JOB_FIRST_SCHEDULING_TIME_KEY  = "first_scheduling_time";
    private final static String UPDATEJOBSERVICE_JOB_LAST_SCHEDULING_TIME_KEY   = "last_scheduling_time";
    private final static String UPDATEJOBSERVICE_JOB_TIME_KEY                   = "last_job_time";
    private final static String PONG_JOB_TIME_KEY                               = "pong_job_time";

    /**
     * Per-process flags: after the first call, every later call returns the cached outcome, so a
     * failed attempt stays false until the process restarts.
     */
    private static boolean sScheduleJobRun        = false;
    private static boolean sScheduleJobSuccessful = false;

    /**
     * Class-level synchronization keeps two concurrent callers from both passing the
     * sScheduleJobRun check and scheduling twice.
     */
    static public synchronized boolean scheduleJobAPI21Plus(Context context) {
        try {
            // Never schedule more than one job for each separate run.
            if (sScheduleJobRun) return sScheduleJobSuccessful;
            sScheduleJobRun = true;

            // Recorded before the scheduler is even fetched, so the first and last scheduling
            // times are stored even when scheduling then fails; isJobSchedulerBroken measures its
            // 30-day grace period from the first of these times.
            recordJobSchedulingTime(context);

            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) {
                Log.w(TAG, "scheduleJobAPI21Plus: JobScheduler is null!");
                return false;
            }
            // Duplicates are cleared first; the schedule calls below then leave exactly one job
            // per ID, because scheduling an existing ID replaces it.
            purgeErrorneousAndObsoleteJobs(scheduler);

            int result_job         = scheduler.schedule(buildUpdaterJobInfo(context, false));
            int result_unmetered   = scheduler.schedule(buildUpdaterJobInfo(context,  true));
            int result_pong_job    = scheduler.schedule(buildPongJobInfo(context));
            if (result_job == JobScheduler.RESULT_SUCCESS
            && result_unmetered == JobScheduler.RESULT_SUCCESS
            && result_pong_job == JobScheduler.RESULT_SUCCESS) {
                Log.i(TAG, "scheduleJobAPI21Plus: scheduled the jobs.");
                sScheduleJobSuccessful = true;
                return true;
            } else {
                // Thrown only to reach the generic catch below, which logs the three result codes
                // and returns false while sScheduleJobSuccessful stays false.
                throw new Exception("scheduleJobAPI21Plus: failed to schedule the jobs, results: "
                                                    + result_job + ", "
                                                    + result_unmetered + ", "
                                                    + result_pong_job);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "scheduleJobAPI21Plus IllegalArgumentException exception: " + e);
        } catch (Throwable e ) {
            Log.e(TAG, "scheduleJobAPI21Plus exception: ", e);
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void purgeJobId(JobScheduler scheduler, int jobID, int pendingAmount) {
        // A single pending job per ID is the normal state and is left alone; for example, 3
        // pending jobs with ID 1 lead to 3 cancel calls, and the caller then schedules a fresh
        // one.
        if (pendingAmount > 1) {
            Log.w(TAG, "purgeJobId: WORKAROUND: Fixing " + pendingAmount + " hanging job(s) with id " + jobID);
            for (int counter = 0; counter < pendingAmount; counter++) {
                scheduler.cancel(jobID);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void purgeErrorneousAndObsoleteJobs(JobScheduler scheduler) {
        // Cancel our job IDs that have more than one pending job.
        try {
            int anyNetworkHangingJobs_cnt   = 0;
            int unmeteredHangingJobs_cnt    = 0;
            int pongHangingJobs_cnt         = 0;
            // Only the three periodic IDs are counted; the one-shot night jobs with IDs 4 and 5
            // and any other IDs are ignored.
            for (JobInfo info : scheduler.getAllPendingJobs()) {
                switch (info.getId()) {
                    case JOBSERVICE_UPDATER_ANY_NETWORK_JOB_ID:
                        anyNetworkHangingJobs_cnt++;
                        break;
                    case JOBSERVICE_UPDATER_UNMETERED_NETWORK_JOB_ID:
                        unmeteredHangingJobs_cnt++;
                        break;
                    case JOBSERVICE_UPDATER_PONG_JOB_ID:
                        pongHangingJobs_cnt++;
                        break;
                    default:
                        break;
                }
            }
            // If enumerating the pending jobs throws, none of these cancels run and the exception
            // is only logged, so scheduling still proceeds.
            purgeJobId(scheduler, JOBSERVICE_UPDATER_ANY_NETWORK_JOB_ID, anyNetworkHangingJobs_cnt);
            purgeJobId(scheduler, JOBSERVICE_UPDATER_UNMETERED_NETWORK_JOB_ID, unmeteredHangingJobs_cnt);
            purgeJobId(scheduler, JOBSERVICE_UPDATER_PONG_JOB_ID, pongHangingJobs_cnt);
        } catch (Throwable ex) {
            Log.e(TAG, "purgeErrorneousAndObsoleteJobs exception: ", ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static private JobInfo buildUpdaterJobInfo(Context context, boolean unmeteredOnly) {
        JobInfo.Builder builder = new JobInfo.Builder(
                unmeteredOnly ? JOBSERVICE_UPDATER_UNMETERED_NETWORK_JOB_ID : JOBSERVICE_UPDATER_ANY_NETWORK_JOB_ID,
                new ComponentName(context.getPackageName(), UpdateJobService.class.getName()));

        // Schedule a periodic job
        long allowedJobIntervalMins = V4options.longValue(context, "--updater-period-mins", unmeteredOnly ? JOB_UNMETERED_NETWORK_INTERVAL_MINS : JOB_ANY_NETWORK_INTERVAL_MINS);
        // For example, the unmetered default of 240 minutes becomes 14,400,000 ms.
        long allowedJobIntervalMs = TimeUnit.MILLISECONDS.convert(allowedJobIntervalMins, TimeUnit.MINUTES);

        // On Android 7+ the flex window equals the whole interval, so the job may run anywhere
        // inside each period; the platform minimums are logged for comparison with the requested
        // value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N /* Android 7+ */) {
            Log.i(TAG, "scheduleJob: getMinPeriodMillis = " + JobInfo.getMinPeriodMillis() + ", getMinFlexMillis = " + JobInfo.getMinFlexMillis() + ", intervalMillis = " + allowedJobIntervalMs);
            builder
                .setPeriodic(allowedJobIntervalMs, allowedJobIntervalMs)
                .setPersisted(true);
        } else {
            builder
                .setPeriodic(allowedJobIntervalMs)
                .setPersisted(true);
        }
        builder.setRequiredNetworkType(requiredNetworkType(unmeteredOnly));

        // Every updater job, periodic or one-shot, also waits until the device is idle.
        builder.setRequiresDeviceIdle(true);

        // Android 8+: the job is also held back while storage or battery is low.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder
                .setRequiresStorageNotLow(true)
                .setRequiresBatteryNotLow(true);
        }

        // Android 9+: marked as prefetch work, with an estimate of 50 MiB downloaded and 10 KiB
        // uploaded per run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setPrefetch(true);
            builder.setEstimatedNetworkBytes(50*1024*1024L, 10*1024L);

            NetworkRequest.Builder nbuild = new NetworkRequest.Builder();
            // Only the unmetered variant adds NOT_METERED; both variants require an
            // internet-capable, foreground, uncongested, unrestricted network.
            if (unmeteredOnly) {
                nbuild.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            }
            nbuild.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                  .addCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
                  .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)
                  .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

            builder.setRequiredNetwork(nbuild.build());
        }


        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static private JobInfo buildPongJobInfo(Context context) {
        JobInfo.Builder builder = new JobInfo.Builder(
                JOBSERVICE_UPDATER_PONG_JOB_ID,
                new ComponentName(context.getPackageName(), UpdateJobService.class.getName()));
        // Schedule a periodic job
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N /* Android 7+ */) {
            // 3 days in milliseconds: 4320 * 60 * 1000 = 259,200,000 ms; the flex again equals the
            // full period on Android 7+.
            builder
                .setPeriodic(JOB_PONG_INTERVAL_MINS * 60*1000, JOB_PONG_INTERVAL_MINS * 60*1000)
                .setPersisted(true);
        } else {
            builder
                .setPeriodic(JOB_PONG_INTERVAL_MINS * 60*1000)
                .setPersisted(true);
        }

        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private JobInfo buildSingleShotUpdaterJob(boolean unmeteredOnly, long minDelayMs, long maxDelayMs) {
        JobInfo.Builder builder = new JobInfo.Builder(
                unmeteredOnly ? JOBSERVICE_UPDATER_SINGLESHOT_UNMETERED_NETWORK_JOB_ID : JOBSERVICE_UPDATER_SINGLESHOT_ANY_NETWORK_JOB_ID,
                new ComponentName(
                    getApplicationContext().getPackageName(),
                    UpdateJobService.class.getName()
            ));

        builder
            .setRequiredNetworkType(requiredNetworkType(unmeteredOnly))
            .setRequiresDeviceIdle(true)
            .setMinimumLatency(minDelayMs)
            .setOverrideDeadline(maxDelayMs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder
                .setRequiresStorageNotLow(true)
                .setRequiresBatteryNotLow(true);
        }
        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static private final int requiredNetworkType(boolean unmeteredOnly) {
        if (unmeteredOnly) return JobInfo.NETWORK_TYPE_UNMETERED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N /* Android 7+ */) return JobInfo.NETWORK_TYPE_NOT_ROAMING;

        return JobInfo.NETWORK_TYPE_ANY;
    }

    /**
     * Replaces a run started right after midnight with one-shot jobs
     * delayed by a random amount and due before 06:00.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scheduleMidnightWorkaroundJobs(Calendar now) throws Throwable {
        Log.i(TAG, "scheduleMidnightWorkaroundJobs...");
        JobScheduler js = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        final long msPerHour = 3600000L;
        final long nightInterval = 6 * msPerHour;
        // Milliseconds elapsed since local midnight; for example, 00:05:00.000 gives 300,000.
        long current   = now.get(Calendar.HOUR_OF_DAY) * msPerHour +
                         now.get(Calendar.MINUTE) * 60000L +
                         now.get(Calendar.SECOND) * 1000L +
                         now.get(Calendar.MILLISECOND);
        // Ends the window 15 minutes before 06:00; for example, at 00:05 this gives 21,600,000 -
        // 300,000 - 900,000 = 20,400,000 ms, so the job is due by 05:45.
        long maxDelay  = nightInterval - current - 15*60*1000L;
        // A random start between 15 s and just over 2 h 0 min 15 s from now.
        long minDelay  = 10*1000L + 5*1000L + (long)(Math.random() * 2*60*60*1000L);
        String text = "Now: " + current + "ms, \"night\" end: " + nightInterval + "ms, min delay: " + minDelay + "ms, max delay: " + maxDelay;
        Log.i(TAG, "scheduleMidnightWorkaroundJobs: " + text);
        // Since this only runs between 00:00 and 00:10, maxDelay is at least about 5 h 35 min and
        // normally exceeds minDelay; if it does not, onStartJob catches the exception and runs the
        // update check immediately instead.
        if (minDelay > maxDelay || minDelay <= 0L || current >= nightInterval) {
            throw new RuntimeException("Workaround timer delays calculation failed: " + text);
        }
        // Both network variants share the same window; because their IDs differ from the periodic
        // jobs, the periodic schedule stays in place.
        js.schedule(buildSingleShotUpdaterJob(true, minDelay, maxDelay));
        js.schedule(buildSingleShotUpdaterJob(false, minDelay, maxDelay));
    }

    private static void recordJobSchedulingTime(Context context) {
        try {
            final SharedPreferences pr = context.getApplicationContext().getSharedPreferences(UPDATEJOBSERVICE_SETTINGS, Context.MODE_PRIVATE);
            final long prevFirstTime = pr.getLong(UPDATEJOBSERVICE_JOB_FIRST_SCHEDULING_TIME_KEY, -1L);
            final long currentTime = System.currentTimeMillis();
            SharedPreferences.Editor edit = pr.edit();
            // The first time is written only when it is absent or non-positive, so it keeps the
            // earliest scheduling time; the last time is overwritten on every call, and commit
            // writes synchronously.
            if (prevFirstTime <= 0L) {
                edit.putLong(UPDATEJOBSERVICE_JOB_FIRST_SCHEDULING_TIME_KEY, currentTime);
            }
            edit.putLong(UPDATEJOBSERVICE_JOB_LAST_SCHEDULING_TIME_KEY, currentTime);
            edit.commit();
        } catch (Throwable ex) {
            Log.e(TAG, "recordJobSchedulingTime exception: ", ex);
        }
    }

    /**
     * Returns -1 when nothing has been stored yet and 0 when reading fails; callers treat any
     * value <= 0 as never scheduled.
     */
    public static long getFirstJobScheduleTime(Context context) {
        try {
            final SharedPreferences pr = context.getApplicationContext().getSharedPreferences(UPDATEJOBSERVICE_SETTINGS, Context.MODE_PRIVATE);
            return pr.getLong(UPDATEJOBSERVICE_JOB_FIRST_SCHEDULING_TIME_KEY, -1L);
        } catch (Throwable ex) {
            Log.e(TAG, "getFirstJobScheduleTime exception: ", ex);
            return 0;
        }
    }

    public static long getLastJobScheduleTime(Context context) {
        try {
            final SharedPreferences pr = context.getApplicationContext().getSharedPreferences(UPDATEJOBSERVICE_SETTINGS, Context.MODE_PRIVATE);
            return pr.getLong(UPDATEJOBSERVICE_JOB_LAST_SCHEDULING_TIME_KEY, -1L);
        } catch (Throwable ex) {
            Log.e(TAG, "getLastJobScheduleTime exception: ", ex);
            return 0;
        }
    }

    public static long getLastUpdateJobStartTime(Context context) {
        try {
            final SharedPreferences pr = context.getApplicationContext().getSharedPreferences(UPDATEJOBSERVICE_SETTINGS, Context.MODE_PRIVATE);
            // Defaults to 0 rather than -1, which getTimePassedSinceLastJobMs and
            // isJobSchedulerBroken treat as never run.
            return pr.getLong(UPDATEJOBSERVICE_JOB_TIME_KEY, 0L);
        } catch (Throwable ex) {
            Log.e(TAG, "getLastUpdateJobStartTime exception: ", ex);
            return 0;
        }
    }

    private static long getLastAnyJobStartTime(Context context) {
        try {
            final SharedPreferences pr = context.getApplicationContext().getSharedPreferences(UPDATEJOBSERVICE_SETTINGS, Context.MODE_PRIVATE);
            final long lastUpdateJobTime = pr.getLong(UPDATEJOBSERVICE_JOB_TIME_KEY, 0L);
            final long lastPongJobTime = pr.getLong(PONG_JOB_TIME_KEY, 0L);
            // Returns the later of the two stamps; the pong stamp counts only when it is positive
            // and newer than the updater stamp.
            if (lastPongJobTime > 0 && lastPongJobTime > lastUpdateJobTime) return lastPongJobTime;
            else return lastUpdateJobTime;
        } catch (Throwable ex) {
            Log.e(TAG, "getLastAnyJobStartTime exception: ", ex);
            return 0;
        }
    }

    /**
     * @param anyJob if true, also takes the pong job into account, otherwise only our update job
     * @return number of milliseconds since the last job run; -1 if jobs never ran
     */
    public static long getTimePassedSinceLastJobMs(Context context, boolean anyJob) {
        // Both readers return 0 both for a missing stamp and on error, and both cases map to -1
        // below.
        long lastJobTime = (anyJob ? getLastAnyJobStartTime(context) : getLastUpdateJobStartTime(context));
        if (lastJobTime <= 0) {
            Log.i(TAG, "getTimePassedSinceLastJobMs: never started.");
            return -1;
        }

        long timePassed = System.currentTimeMillis() - lastJobTime;
        // Tolerate minor clock leaps (less than a day into the future).
        if (timePassed < 0 && timePassed > -24 * 60*60*1000) {
            Log.w(TAG, "getTimePassedSinceLastJobMs: the last job time is " + timePassed + "ms in the future (clock leap?)");
            timePassed = 0;
        }
        Log.i(TAG, "getTimePassedSinceLastJobMs: returning " + timePassed);
        return timePassed;
    }

    private static boolean isPowerSavingBlockingForegroundServiceStart(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S /* Android 12+ */) {
            try {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                // Here "power saving" means the app is not exempted from battery optimizations,
                // not the device-wide battery saver; any failure while asking counts as not
                // blocking.
                final boolean ignoring = pm.isIgnoringBatteryOptimizations(context.getPackageName());
                final boolean activated = !ignoring;
                Log.i(TAG, "Android 12+, power saving: " + activated);
                if (activated) {
                    return true;
                }
            } catch (Throwable ex) {
                Log.e(TAG, "Exception accessing PowerManager: ", ex);
            }
        } else {
            Log.i(TAG, "Android < 12 - not detecting power saving settigns.");
        }
        return false;
    }

    public static boolean isJobSchedulerBroken(Context context) {
        try {
            // On Android 12+ with battery optimizations enabled for the app,
            // the job scheduler is treated as broken.
            if (isPowerSavingBlockingForegroundServiceStart(context)) {
                Log.i(TAG, "isJobSchedulerBroken: app is in power saving state.");
                return true;
            }

            // The checks run in a fixed order: battery optimization, never scheduled, inconsistent
            // stamps, the 30-day grace period, and only then the last run time.
            long current = System.currentTimeMillis();
            // 1. If we have never even scheduled any jobs, they are not broken -
            //    we need to explicitly schedule them for the first time.
            final long firstScheduleTime = getFirstJobScheduleTime(context);
            if (firstScheduleTime <= 0) {
                Log.i(TAG, "isJobSchedulerBroken: jobs were never scheduled.");
                return false;
            }

            final long lastScheduleTime = getLastJobScheduleTime(context);
            // Inconsistent stamps are logged and reported as not broken rather than guessed at.
            if (lastScheduleTime <= 0 || lastScheduleTime < firstScheduleTime) {
                Log.e(TAG, "isJobSchedulerBroken: bad last job schedule time: first=" + firstScheduleTime + ", last=" + lastScheduleTime);
                return false;
            }

            // 2. Jobs first scheduled less than 30 days ago are not judged yet.
            final long month = 30 * 24 * 60*60*1000L;
            if (current - firstScheduleTime < month) {
                Log.i(TAG, "isJobSchedulerBroken: jobs were first scheduled less than 30 days ago.");
                return false;
            }

            // 3. We have been scheduling jobs for over 1 month.
            //    If the last recorded job run is within the last 30 days, the job scheduler does work.
            final long lastJobRun = getLastAnyJobStartTime(context);
            // For example, jobs first scheduled 40 days ago whose latest run of any kind was 35
            // days ago fall through to "broken"; a missing run stamp (0) also fails this test.
            if (lastJobRun >= 0 && lastJobRun >= current - month) {
                Log.i(TAG, "isJobSchedulerBroken: J.S. seems to be working fine.");
                return false;
            }

            Log.i(TAG, "isJobSchedulerBroken: YES! None of the jobs had run in the expected period.");
            return true;
        } catch (Throwable ex) {
            // Any exception during the checks yields false, meaning not broken.
            Log.e(TAG, "isJobSchedulerBroken exception: ", ex);
        }
        return false;
    }

    /**
    * Records the job run time and starts the update check unless
    * the run should be skipped or postponed.
    *
    * @param info The job parameters
    * @return always false, no work is left running
    */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onStartJob(final JobParameters info) {
        try {
            Log.i(TAG, "onStartJob: id = " + info.getJobId());

            // Do not try to start the service while power saving is on.
             if (isPowerSavingBlockingForegroundServiceStart(getApplicationContext())) {
                 // Returning false tells the scheduler the work is finished, and no run time is
                 // stamped for this run.
                 Log.i(TAG, "onStartJob: power saving is not disabled, not trying to start service.");
                 return false;
             }

            long currTime = System.currentTimeMillis();

            {
                final SharedPreferences pr = getApplicationContext().getSharedPreferences(UPDATEJOBSERVICE_SETTINGS, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pr.edit();
                // The pong job exists only to prove that jobs still run: it stamps its time and
                // does no update work.
                if (info.getJobId() == JOBSERVICE_UPDATER_PONG_JOB_ID) {
                    edit.putLong(PONG_JOB_TIME_KEY, currTime);
                    edit.commit();
                    Log.i(TAG, "onStartJob: updater pong job.");
                    return false;
                }

                // The previous time is read before being overwritten, and the new stamp is saved
                // even when this run is then skipped, so runs 3 s apart at t = 0, 3 and 6 s each
                // fall inside the 5 s window of the one before; a negative delta from a clock
                // moved backwards is not skipped.
                long oldTime = pr.getLong(UPDATEJOBSERVICE_JOB_TIME_KEY, 0);
                edit.putLong(UPDATEJOBSERVICE_JOB_TIME_KEY, currTime);
                edit.commit();
                long delta = currTime - oldTime;
                if (delta >= 0 && delta < UPDATER_DOUBLE_JOB_PROTECTION_INTERVAL_MS) {
                    Log.i(TAG, "onStartJob: there was a job run in less than " + UPDATER_DOUBLE_JOB_PROTECTION_INTERVAL_MS + " ms ago.");
                    return false;
                }
            }

            // A run is also skipped when the update service is reported as already running.
            if (DeviceState.isServiceRunning(getApplicationContext(), UpdateService.class)) {
                Log.i(TAG, "onStartJob: the service is already running!");
                return false;
            }

            // Android 9+: when the job is given a network other than the active default one, the
            // mismatch (or a null active network) is only logged and the run continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    Network network = info.getNetwork();
                    if (network != null) {
                        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (!cm.getActiveNetwork().equals(network)) {
                            throw new Exception("Android 9+: request to run on a non-default network!");
                        }
                    }
                } catch (Throwable ex) {
                    Log.e(TAG, "onStartJob: exception in active network check: ", ex);
                }
            }

            try {
                // Only the periodic updater IDs are checked, so the one-shot jobs scheduled by the
                // midnight workaround run through even if they start within this window.
                if (info.getJobId() == JOBSERVICE_UPDATER_ANY_NETWORK_JOB_ID
                        || info.getJobId() == JOBSERVICE_UPDATER_UNMETERED_NETWORK_JOB_ID) {
                    Calendar calendar = Calendar.getInstance();
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    // Matches local times from 00:00 to 00:10 inclusive.
                    if (hour == 0 && minute <= 10) {
                        Log.i(TAG, "onStartJob: midnight run detected!");
                        // The run is deferred only when UpdateReceiver.updatedIn reports an update
                        // within the last 3 days; otherwise the check runs right away rather than
                        // waiting for the night window.
                        if (UpdateReceiver.updatedIn(getApplicationContext(), TimeUnit.DAYS.toMillis(3))) {
                            scheduleMidnightWorkaroundJobs(calendar);
                            return false;
                        } else {
                            Log.i(TAG, "onStartJob: skipping midnight workaround because there was no successful update for some time.");
                        }
                    }
                }
            } catch (Throwable ex) {
                // If scheduling the one-shot jobs fails, execution falls through to an immediate
                // update check.
                Log.e(TAG, "onStartJob: failed to schedule one-shot night jobs: ", ex);
            }

            // The "jobScheduler" argument identifies this caller to UpdateReceiver.
            UpdateReceiver.checkAndRun(getApplicationContext(), false, "jobScheduler");

            Log.i(TAG, "onStartJob: done.");
            return false;
        } catch (Throwable ex) {
            Log.e(TAG, "onStartJob exception: ", ex);
        }
        return false;
    }

    /**
    * Called by the system if the job should be stopped before finishing.
    *
    * @param info The job parameters.
    * @return always false, the job is not rescheduled.
    */
    @Override
    public boolean onStopJob(JobParameters info) {
        // Returning false means no reschedule is requested; onStartJob always returns false, so
        // the system treats every run as already finished.
        Log.i(TAG, "onStopJob");
        return false;
    }
}
