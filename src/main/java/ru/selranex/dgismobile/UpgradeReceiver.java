/*
 * Reacts to any broadcast it receives by restoring the updater schedule through UpdateService.
 * When the updater is disabled, or when a VFS path is already saved and no foreground-download
 * flag is set, it schedules a job, or a fallback alarm if no job could be scheduled. When no VFS
 * path is saved or the download flag is set, it clears the last update time and starts the service
 * in 30 seconds instead.
 */
package ru.selranex.dgismobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.selranex.logging.Log;

public class UpgradeReceiver extends BroadcastReceiver {

  private static final String TAG = "Grym/UpgradeReceiver";

  // once enabled, each app upgrade run will immediately start the updater
  // within UPDATE_SERVICE_DELAY_SECONDS.
  private final static boolean mAlwaysRunUpdateAfterUpgradeImmediately = false;
  private static final int UPDATE_SERVICE_DELAY_SECONDS = 30;

  @Override
  public void onReceive(Context context, Intent intent) {
    context = context.getApplicationContext();

    // EXIT_CODE_ERROR selects the 4-hour retry period for the fallback alarm.
    if (!UpdateReceiver.isEnabledCheck(context)) {
      Log.i(TAG, "UpgradeReceiver.onReceive: updater is disabled; scheduling start of the update service with longer delay.");
      final boolean jobScheduled = UpdateReceiver.scheduleJob(context);
      if (!jobScheduled) {
        UpdateService.setAlarm(context, UpdateService.EXIT_CODE_ERROR) ;
      }
      return;
    }

    final boolean jobScheduled = UpdateReceiver.scheduleJob(context);

    // The constant is false, so an early start depends only on a missing VFS path file or the
    // presence of the foreground-download flag file. The 30-second alarm replaces any pending
    // update alarm.
    if (mAlwaysRunUpdateAfterUpgradeImmediately
        || (!UpdateService.vfsPathSaved(context)
        || UpdateService.unfinishedForegroundDownloadsFlagIsSet(context))) {
      Log.i(TAG, "UpgradeReceiver.onReceive: scheduling start of the update service in " + UPDATE_SERVICE_DELAY_SECONDS + " seconds.");
      UpdateService.resetUpdateTime(context);
      UpdateService.setAlarmInSeconds(context, UPDATE_SERVICE_DELAY_SECONDS);
      return;
    }

    // When a job exists, no alarm is set here.
    if (!jobScheduled) {
      Log.i(TAG, "UpgradeReceiver.onReceive: repairing update alarm after app upgrade...");
      UpdateService.setAlarm(context, UpdateService.EXIT_CODE_ERROR);
    }
  }
}
