/*
 * Records each background update run as a session in an on-disk journal and turns the journal into
 * a JSON report. logAutostartCheck opens a session with the autostart check info and device
 * details. A failed check closes the session at once. A passed check leaves it open until
 * logRunResult adds the outcome and closes it. processLogs builds the report from the journal and
 * attaches a snapshot of the autostart and job scheduler state. Every public method is
 * synchronized on the class and catches any Throwable, so the journal is used by one thread at a
 * time and logging failures never reach callers.
 */
package ru.selranex.statistic;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

import ru.selranex.dgismobile.UpdateJobService;
import ru.selranex.logging.Log;
import ru.selranex.qsdk.AutostartSettings;

public class UpdaterStatisticsV2 {
    private static final String TAG = "Grym/UpdaterStatsV2";

    private static final int MAX_LOGGED_SESSIONS = 100;

    /**
     * Shared by all the static methods below; every use of it sits inside a synchronized method.
     */
    private static final EventJournal mJournal = new EventJournal("updater_journals", "Grym/UpdaterStatsV2/EJ", MAX_LOGGED_SESSIONS);

    public static synchronized void logAutostartCheck(final Context appContext, final JSONObject autostartCheckInfo, boolean success) {
        try {
            Log.i(TAG, "logAutostartCheck: passed=" + success + ": " + autostartCheckInfo.toString());
            mJournal.startSession(appContext, autostartCheckInfo);
            mJournal.insertDeviceInfo(appContext);
            // A passed check keeps the session open so a later logRunResult can write its result
            // into it.
            if (!success) {
                mJournal.endSession(appContext);
            }
        } catch (Throwable e) {
            Log.e(TAG, "logAutostartCheck exception: ", e);
        }
    }

    public static synchronized void logRunResult(final Context appContext, final String updateResult, final String errorReason) {
        try {
            Log.i(TAG, "logRunResult: " + updateResult + ", reason: " + (errorReason == null ? "(null)" : errorReason));
            final JSONObject session = mJournal.sessionData();
            // Per the log text, a null session means no autostart check info was recorded, so the
            // result is dropped rather than saved without that context.
            if (session == null) {
                Log.i(TAG, "logRunResult: not logging without autostart check info.");
                return;
            }

            session.put("result", updateResult);
            // An empty reason is treated like null: with errorReason "" the session gets only
            // "result".
            if (errorReason != null && !errorReason.isEmpty()) {
                session.put("errorReason", errorReason);
            }
            mJournal.endSession(appContext);
        } catch (Throwable e) {
            Log.e(TAG, "logRunResult exception: ", e);
        }
    }

    /**
     * Returns null when anything throws; a null environment snapshot just leaves "environmentInfo"
     * out.
     */
    public static synchronized String processLogs(final Context appContext) {
        try {
            JSONObject root = mJournal.processLogs(appContext);
            JSONObject environmentInfo = backgroundUpdateEnvironmentInfo(appContext);
            if (environmentInfo!=null) {
                root.put("environmentInfo", environmentInfo);
            }
            return root.toString();
        } catch (Throwable e) {
            Log.e(TAG, "processLogs exception: ", e);
            return null;
        }
    }

    private static JSONObject backgroundUpdateEnvironmentInfo(Context appContext) {
        try {
            JSONObject result = new JSONObject();
            boolean knownAutoStartSettings = AutostartSettings.autostartSettingsIndex(appContext) >= 0;
            result.put("knownAutoStartSettings", knownAutoStartSettings);

            // The job scheduler is expected to have run once more than a day plus the maximum
            // expected interval has passed since the first job was scheduled.
            long jobScheduleTime = UpdateJobService.getFirstJobScheduleTime(appContext);
            long now = System.currentTimeMillis();
            // A schedule time of 0 or below never counts as an expected run; 24*60*60*1000L is one
            // day, 86,400,000 ms, computed as long.
            boolean expectedSchedulerRun = jobScheduleTime>0 && now - jobScheduleTime>24*60*60*1000L + UpdateJobService.MAX_EXPECTED_INTERVAL_MS;
            result.put("expectedJobSchedulerRun", expectedSchedulerRun);
            long jobPong = UpdateJobService.getTimePassedSinceLastJobMs(appContext,false);

            boolean broken = false;
            // The pong and the broken flag are reported only once a scheduler run is expected, so
            // the log line then shows isBroken=false.
            if (expectedSchedulerRun) {
                // A pong of zero or less is left out of the report.
                if (jobPong>0) {
                    result.put("jobSchedulerPong", jobPong);
                }
                broken = UpdateJobService.isJobSchedulerBroken(appContext);
                result.put("jobSchedulerBroken", broken);
            }

            Log.i(TAG, "backgroundUpdateEnvironmentInfo: SDK=" + Build.VERSION.SDK_INT +
                    ", now=" + now +
                    ", scheduleTime=" + jobScheduleTime +
                    ", known autostart settings=" + knownAutoStartSettings +
                    ", pong=" + jobPong +
                    ", isBroken=" + broken);
            return result;
        } catch (Throwable e) {
            Log.e(TAG, "backgroundUpdateEnvironmentInfo exception: ", e);
            return null;
        }
    }
}
