/*
 * Runs a native updater library on a background thread as a sticky service, then reschedules the
 * next run and stops itself. A start is accepted only if the intent carries GoodIntent, the build
 * is debuggable, or the intent is null (a sticky restart). A start also needs a saved VFS
 * directory path, read from a file in app storage. After the first accepted start, later start
 * intents are handled as commands: notification commands, network-state checks forwarded to native
 * code, and foreground start and stop. The nativeRunning flag changes only through
 * setNativeRunning and is read under the service monitor, so native abort and network-check calls
 * are made only while the updater reports itself running. onDestroy aborts the updater, waits up
 * to about five seconds for the worker thread, then ends the process.
 */
package ru.selranex.dgismobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.selranex.logging.Log;
import ru.selranex.qsdk.NotificationIds;
import ru.selranex.statistic.UpdaterStatisticsV2;

public class UpdateService extends Service {
  /**
   * Set to true only once a run is accepted in onStartCommand. The process ends in onDestroy, so
   * it is never cleared; from then on every further start intent takes the command branch.
   */
  private boolean isRunning = false;
  /**
   * Written only through the synchronized setNativeRunning. It is read inside synchronized(this)
   * before calling updaterAbort or shouldCheckNetworkState, so the flag cannot change between the
   * check and the native call.
   */
  private volatile boolean nativeRunning = false;
  /**
   * True from just before the worker thread starts until that thread has finished its post-run
   * bookkeeping; onDestroy polls it while waiting for the worker.
   */
  private volatile boolean nativeThreadWorking = false;
  /**
   * Created lazily and kept in this field. Android 7 and later deliver CONNECTIVITY_ACTION only to
   * receivers registered at runtime, not to manifest receivers.
   */
  private UpdateReceiver mAndroid7PlusNetworkReceiver = null;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.i(TAG, "onCreate");
  }

  /**
   * Must succeed before any native method of this class is called. A missing library throws
   * UnsatisfiedLinkError, which onStartCommand catches before it creates the worker thread.
   */
  private static void loadLibraries() {
    Log.i(TAG, "Loading libraries...");
    System.loadLibrary("v4android_arm64-v8a");
    Log.i(TAG, "Loading libraries done.");
  }

  public static final String SETTINGS = "update_service";
  private static final String VFS_SETTINGS = "vfs_path";
  private static final String VFS_UNFINISHED_FOREGROUND_DOWNLOADS_FLAG = "have_foreground_downloads";
  private static final String TAG = "Grym/UpdateService";

  /**
   * With START_STICKY the system may recreate a killed service with a null intent. Such a null
   * intent skips the GoodIntent check in onStartCommand and starts a run.
   */
  private static final int cServiceStartMode = START_STICKY;

  /**
   * Reasons are set by native code through setErrorReason and are reported in statistics only when
   * a run ends with EXIT_CODE_ERROR.
   */
  public static final int ERROR_REASON_UNEXPECTED_ERROR = 0;
  public static final int ERROR_REASON_LOST_NETWORK = 1;
  public static final int ERROR_REASON_NO_DOWNLOADS_DIR = 2;
  public static final int ERROR_REASON_DOWNLOADS_DIR_LOCKED = 3;

  // Library exit codes:
  public static final int EXIT_CODE_DONE = 0;
  /**
   * These are the values updaterMain returns. DONE and ABORTED count as normal endings: they get
   * the 20-hour period and a recorded timestamp. ERROR and SERVICE_STOPPED get the 4-hour retry.
   */
  public static final int EXIT_CODE_ERROR = 1;
  public static final int EXIT_CODE_ABORTED = 2;
  public static final int EXIT_CODE_SERVICE_STOPPED = 3;

  private static final int ALARM_NORMAL_PERIOD_HOURS = 20;
  private static final int ALARM_RETRY_DATE_PERIOD_HOURS = 4;

  // Request code of the update alarm's pending intent.
  private static final int ID_ALARM_MANAGER = 10;

  /**
   * Reset to UNEXPECTED_ERROR before each run, so a failed run that never sets a reason is
   * reported as "unexpected".
   */
  private static volatile int errorReason = ERROR_REASON_UNEXPECTED_ERROR;

  /**
   * A positive wall-clock time sets a one-shot RTC alarm, and zero or less cancels it. Every call
   * uses the same request code and receiver intent, so FLAG_UPDATE_CURRENT makes each call replace
   * the previous alarm. PendingIntent matching ignores extras, so the cancel matches whatever
   * extras were used.
   */
  public static void setAlarmTo(Context context, long systemTimeMs) {
    try {
      Log.i(TAG, "setAlarmTo: " + systemTimeMs + " (" + (systemTimeMs > 0 ? new SimpleDateFormat(
          "yyyy/MM/dd HH:mm:ss").format(new Date(systemTimeMs)) : "disabled") + ")");

      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

      Intent intent = new Intent(context, UpdateReceiver.class);
      intent.setPackage(context.getPackageName());
      // Each call also tries to schedule a job. The recheck extra is added only when that attempt
      // returns false.
      final boolean jobScheduled = UpdateReceiver.scheduleJob(context);
      if (!jobScheduled) {
        intent.putExtra("UpdateServiceRecheckAlarm", true);
      }
      intent.putExtra("UpdateServiceAlarm", true);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ID_ALARM_MANAGER, intent,
          PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

      if (systemTimeMs > 0) {
        // RTC does not wake the device; if the device is asleep at that moment, the broadcast is
        // delivered when it next wakes.
        alarmManager.set(AlarmManager.RTC, systemTimeMs, pendingIntent);
      } else {
        alarmManager.cancel(pendingIntent);
      }
    } catch (Throwable t) {
      // Failures are only logged, so callers cannot tell whether an alarm was set.
      Log.e(TAG, "setAlarmTo(context, system_time) exception: " + t);
    }
  }

  /**
   * For example, if now is T and the exit code is EXIT_CODE_ERROR or EXIT_CODE_SERVICE_STOPPED,
   * the alarm is set for T + 4 h = T + 14,400,000 ms. DONE or ABORTED give T + 20 h = T +
   * 72,000,000 ms.
   */
  public static void setAlarm(Context context, int updaterExitCode) {
    int alarmTimerPeriodHours = ALARM_NORMAL_PERIOD_HOURS;
    if (updaterExitCode != EXIT_CODE_DONE && updaterExitCode != EXIT_CODE_ABORTED) {
      alarmTimerPeriodHours = ALARM_RETRY_DATE_PERIOD_HOURS;
    }
    long timeMs = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(alarmTimerPeriodHours);
    setAlarmTo(context, timeMs);
  }

  /**
   * For example, 30 seconds gives now + 30,000 ms.
   */
  public static void setAlarmInSeconds(Context context, long seconds) {
    setAlarmTo(context, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds));
  }

  /**
   * Checks only that the file exists; its content is validated later by vfsPath.
   */
  public static boolean vfsPathSaved(Context context) {
    try {
      File configFile = new File(context.getFilesDir(), VFS_SETTINGS);
      return configFile.exists();
    } catch (Throwable t) {
      Log.e(TAG, "vfsPathSaved exception: ", t);
    }
    return false;
  }

  /**
   * Returns the first line of the vfs_path file only if that line names an existing directory.
   * Otherwise it returns null: when the file is missing, when it is empty (readLine gives null and
   * new File(null) throws NullPointerException, which is caught), or when the path is not a
   * directory.
   */
  public static String vfsPath(Context context) {
    String vfsFilePath = "";
    File configFile = new File(context.getFilesDir(), VFS_SETTINGS);
    try {
      BufferedReader br = new BufferedReader(new FileReader(configFile));
      vfsFilePath = br.readLine();
      br.close();
      File vfsFileDir = new File(vfsFilePath);
      if (vfsFileDir.isDirectory()) {
        Log.i(TAG, "vfs path found: \"" + vfsFilePath + "\"");
        return vfsFilePath;
      } else {
        Log.e(TAG, "Failed to find vfs path with vfsFilePath = \"" + vfsFilePath + "\"");
      }
    } catch (FileNotFoundException e) {
      Log.i(TAG, "Could not get VFS path because the config file was not found.");
    } catch (Throwable t) {
      Log.i(TAG, "Could not get VFS path: " + t);
    }
    return null;
  }

  /**
   * Only the presence of the flag file is checked, not its content.
   */
  public static boolean unfinishedForegroundDownloadsFlagIsSet(Context context) {
    try {
      File file = new File(context.getFilesDir(), VFS_UNFINISHED_FOREGROUND_DOWNLOADS_FLAG);
      return file.exists();
    } catch (Throwable t) {
      Log.e(TAG, "unfinishedDownloadsFlag exception: ", t);
    }
    return false;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      Log.i(TAG, "onStartCommand: running=" + isRunning + ", native_running=" + nativeRunning + ", native_thread=" + nativeThreadWorking);

      // While running, the extras are tested in this order and the first match wins: notification
      // command, network-state check, start foreground, stop foreground. An intent matching none
      // of them is treated as a duplicate start and ignored.
      if (isRunning) {
        if (intent != null) {
          String commandString = intent.getStringExtra("UpdateNotificationCommand");
          if (commandString != null) {
            Log.i(TAG, "Received intent from UpdateNotification.");
            UpdateNotification.processIntent(getApplicationContext(), intent, true);
            return cServiceStartMode;
          }

          if (intent.getBooleanExtra("ShouldCheckNetworkState", false)) {
            Log.i(TAG, "Received ShouldCheckNetworkState intent.");
            synchronized (this) {
              // Network checks are forwarded only while native code reports itself running;
              // otherwise the intent is silently dropped.
              if (nativeRunning) {
                shouldCheckNetworkState();
              }
            }
            return cServiceStartMode;
          }

          // Both foreground extras are keyed by the package name plus a suffix.
          Notification notification = intent.getParcelableExtra(getApplicationContext().getPackageName() + ".StartForegroundNotification");
          if (notification != null) {
            startForeground(NotificationIds.ID_UPDATE_NOTIFICATION, notification);
            return cServiceStartMode;
          }

          boolean stopForegroundNotification = intent.getBooleanExtra(getApplicationContext().getPackageName() + ".StopForegroundNotification", false);
          if (stopForegroundNotification) {
            stopForeground(true);
            UpdateNotification.cleanupHangingNotification(getApplicationContext());
            return cServiceStartMode;
          }
        }

        Log.i(TAG, "Service already started.");
        return cServiceStartMode;
      }

      // When no run is active, a cancel or click notification command has nothing to act on, so
      // the service stops. Other command strings fall through to the normal start checks.
      if (intent != null) {
        String commandString = intent.getStringExtra("UpdateNotificationCommand");
        if (commandString != null) {
          if (commandString.equals("cancel") || commandString.equals("click")) {
            Log.w(TAG, "Got notification command while the service is not running: " + commandString);
            stopSelf();
            return cServiceStartMode;
          }
        }
      }

      // A null intent (sticky restart) skips this whole check and proceeds to start a run.
      if (intent != null && !intent.getBooleanExtra("GoodIntent", false)) {
        // Debuggable builds accept external start intents, except ShouldCheckNetworkState, because
        // that command needs a native updater that is already running.
        final boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (!isDebuggable) {
          Log.w(TAG, "Got intent to start the service not from the app nor from the receiver. Stopping...");
          stopSelf();
          return cServiceStartMode;
        }

        if (intent.getBooleanExtra("ShouldCheckNetworkState", false)) {
          Log.w(TAG, "Got ShouldCheckNetworkState while not running. Stopping...");
          stopSelf();
          return cServiceStartMode;
        }

        Log.w(TAG, "ACCEPTING EXTERNAL INTENT TO RUN THE SERVICE (DEBUGGABLE MODE)");
      }

      // Stop service and schedule re-run during several hours if vfsPath is not set
      final String appVfsPath = vfsPath(getApplicationContext());
      // A null path reschedules through a job or, failing that, an alarm. EXIT_CODE_DONE selects
      // the normal 20-hour period.
      if (appVfsPath == null) {
        if (!UpdateReceiver.scheduleJob(getApplicationContext())) {
          setAlarm(getApplicationContext(), EXIT_CODE_DONE);
        }
        stopSelf();
        return cServiceStartMode;
      }

      // From this point, any further start intent is routed to the command branch at the top of
      // this method.
      isRunning = true;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        try {
          if (mAndroid7PlusNetworkReceiver == null) {
            mAndroid7PlusNetworkReceiver = new UpdateReceiver();
          }
          Context appContext = getApplicationContext();
          // Registered on the application context rather than on the service.
          appContext.registerReceiver(mAndroid7PlusNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
          Log.i(TAG, "CONNECTIVITY_ACTION receiver registered.");
        } catch(Throwable e) {
          Log.e(TAG, "Exception while registering CONNECTIVITY_ACTION receiver: ", e);
        }
      }

      try {
        // On failure, the error is logged to statistics as "error"/"loadLibraries" and the service
        // stops before the worker exists, so nativeThreadWorking stays false.
        loadLibraries();
      } catch (Throwable t) {
        Log.e(TAG, "Failed to load native libraries: " + t);
        UpdaterStatisticsV2.logRunResult(getApplicationContext(), "error", "loadLibraries");
        stopSelf();
        return cServiceStartMode;
      }

      // Set before the thread starts, so an onDestroy that runs right after this sees the worker
      // and waits for it.
      nativeThreadWorking = true;
      errorReason = ERROR_REASON_UNEXPECTED_ERROR;
      // The worker blocks in updaterMain for the whole update, while onStartCommand returns at
      // once on the main thread.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            Log.i(TAG, "Native thread: entering...");

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); // nice=10

            int updaterResultCode;
            try {
              Log.i(TAG, "Native thread: running updaterMain...");
              // Any exception thrown out of the native call becomes EXIT_CODE_ERROR, so
              // rescheduling and statistics still run.
              updaterResultCode = updaterMain(UpdateService.this, getApplicationContext(), appVfsPath);
              Log.i(TAG, "Native thread: updaterMain exited without exceptions.");
            } catch (Throwable t) {
              Log.e(TAG, "Exception in call to updaterMain() from Java: ", t);
              updaterResultCode = EXIT_CODE_ERROR;
            }

            Log.i(TAG, "Native thread: adjusting alarm...");
            // Rescheduling happens before statistics, so the next run is planned even if the later
            // steps throw.
            final boolean jobScheduled = UpdateReceiver.scheduleJob(getApplicationContext());
            if (!jobScheduled) {
              setAlarm(getApplicationContext(), updaterResultCode);
            }

            // Only DONE and ABORTED store a timestamp, each under its own key. commit writes
            // synchronously, and its boolean result is logged.
            if (updaterResultCode == EXIT_CODE_DONE || updaterResultCode == EXIT_CODE_ABORTED) {
              Log.i(TAG, "Native thread: recording exit time...");
              SharedPreferences.Editor prefs = getApplicationContext()
                  .getSharedPreferences(UpdateService.SETTINGS, Context.MODE_MULTI_PROCESS).edit();
              String statisticsKey;
              if (updaterResultCode == EXIT_CODE_DONE) {
                statisticsKey = "update_receiver_last_update";
              } else {
                statisticsKey = "update_receiver_last_abort";
              }
              long now = System.currentTimeMillis();
              prefs.putLong(statisticsKey, now);
              Log.i(TAG, "Saving operation time as " + statisticsKey + " with time " + now + ", result: " + prefs.commit());
            }

            String exitCodeStr;
            String errorReasonStr = null;
            // An unknown code throws; the outer catch logs it, which skips statistics and the
            // auto-update request. The flag clearing and service stop below still run. For
            // example, a code of 7 produces "Invalid updater result code: 7".
            switch (updaterResultCode) {
              case EXIT_CODE_DONE:
                exitCodeStr = "done";
                break;
              case EXIT_CODE_ERROR:
                exitCodeStr = "error";
                {
                  switch (errorReason) {
                    case ERROR_REASON_UNEXPECTED_ERROR:
                      errorReasonStr = "unexpected";
                      break;
                    case ERROR_REASON_LOST_NETWORK:
                      errorReasonStr = "lostConnection";
                      break;
                    case ERROR_REASON_NO_DOWNLOADS_DIR:
                      errorReasonStr = "noDownloadsDir";
                      break;
                    case ERROR_REASON_DOWNLOADS_DIR_LOCKED:
                      errorReasonStr = "downloadsDirLocked";
                      break;
                    default:
                      // An unmapped reason is reported by its number; for example, 9 becomes "#9".
                      errorReasonStr = "#" + errorReason;
                      break;
                  }
                }
                break;
              case EXIT_CODE_ABORTED:
                exitCodeStr = "aborted";
                break;
              case EXIT_CODE_SERVICE_STOPPED:
                exitCodeStr = "stopped";
                break;
              default:
                throw new Exception("Invalid updater result code: " + updaterResultCode);
            }

            UpdaterStatisticsV2.logRunResult(getApplicationContext(), exitCodeStr, errorReasonStr);

            // code ERROR + errorReason == DOWNLOADS_DIR_LOCKED: ask the application
            // to perform the update itself.
            if (updaterResultCode == EXIT_CODE_ERROR && errorReason == ERROR_REASON_DOWNLOADS_DIR_LOCKED) {
              sendAutoUpdateCommandToApplication();
            }
          } catch (Throwable t) {
            Log.e(TAG, "Exception in updaterMain() thread: ", t);
          }

          Log.i(TAG, "Native thread: removing working flag...");
          // This runs after every outcome, because the outer catch above swallows all throwables.
          nativeThreadWorking = false;

          try {
            // Leaving the foreground state and stopping the service leads to onDestroy, which ends
            // the process.
            stopForeground(true);
          } catch (Throwable t) {
            Log.e(TAG, "Native thread => stopForeground exception: ", t);
          }

          UpdateNotification.cleanupHangingNotification(getApplicationContext());

          try {
            Log.i(TAG, "Native thread: stopping the service...");
            stopSelf();
          } catch (Throwable t) {
            Log.e(TAG, "Native thread: exception in stopSelf(): ", t);
            // If stopSelf itself throws, the process is ended directly.
            System.exit(0);
          }
          Log.i(TAG, "Native thread: exiting...");
        }
      }).start();
    } catch (Throwable t) {
      Log.e(TAG, "UpdateService.onStartCommand exception: ", t);
    }
    return cServiceStartMode;
  }

  /**
   * Sets the last successful update time to 0. It uses apply, which writes asynchronously, unlike
   * the commit used in the worker thread.
   */
  public static void resetUpdateTime(Context context) {
    Log.i(TAG, "Resetting last successful update time...");
    SharedPreferences.Editor prefs = context
        .getSharedPreferences(UpdateService.SETTINGS, Context.MODE_MULTI_PROCESS).edit();
    prefs.putLong("update_receiver_last_update", 0);
    prefs.apply();
  }

  /**
   * Static, so it can be set without an instance. Its value is read by the worker after
   * updaterMain returns.
   */
  public static void setErrorReason(int errorReason) {
    UpdateService.errorReason = errorReason;
  }

  /**
   * Synchronized on the service, the same monitor that guards the nativeRunning checks in
   * onStartCommand and callUpdaterAbort.
   */
  public synchronized void setNativeRunning(boolean nativeRunning) {
    this.nativeRunning = nativeRunning;
  }

  /**
   * Blocks for the whole update run and returns one of the EXIT_CODE_* values.
   */
  private static native int updaterMain(Service service, Context context, String appVfsPath);

  private static native void updaterAbort();

  private static native void shouldCheckNetworkState();

  @Override
  public void onLowMemory() {
    Log.w(TAG, "onLowMemory");
    // Passing EXIT_CODE_ERROR makes the fallback alarm use the 4-hour retry period.
    final boolean jobScheduled = UpdateReceiver.scheduleJob(getApplicationContext());
    if (!jobScheduled) {
      setAlarm(getApplicationContext(), EXIT_CODE_ERROR);
    }
    stopSelf();
    super.onLowMemory();
  }

  @Override
  public void onTrimMemory(int level) {
    Log.i(TAG, "onTrimMemory: level = " + level);
    // This triggers for levels above TRIM_MEMORY_RUNNING_CRITICAL, such as TRIM_MEMORY_UI_HIDDEN
    // or TRIM_MEMORY_COMPLETE. It then reschedules with the 4-hour retry and stops the service.
    if (level > TRIM_MEMORY_RUNNING_CRITICAL) {
      Log.w(TAG, "onTrimMemory: the device is running low on memory, stopping the update service.");
      final boolean jobScheduled = UpdateReceiver.scheduleJob(getApplicationContext());
      if (!jobScheduled) {
        setAlarm(getApplicationContext(), EXIT_CODE_ERROR);
      }
      stopSelf();
    }
    super.onTrimMemory(level);
  }

  /**
   * Holds the service monitor, so setNativeRunning cannot change the flag during the call. If the
   * native abort throws, notifications are disabled and the process exits at once.
   */
  private void callUpdaterAbort() {
    Log.i(TAG, "callUpdaterAbort: entering...");

    synchronized (this) {
      if (nativeRunning) {
        Log.i(TAG, "callUpdaterAbort: native still working, notifying it to exit....");
        try {
          updaterAbort();
        } catch (Throwable t) {
          Log.e(TAG, "callUpdaterAbort: exception when calling native updaterAbort(): ", t); // no point in continuing
          UpdateNotification.cleanupAndDisableUpdateNotifications(getApplicationContext());
          System.exit(0);
        }
      } else {
        Log.i(TAG, "callUpdaterAbort: native app not run or have finished.");
      }
    }
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "onDestroy: entering...");

    // The abort is requested first, so the native updater can start unwinding while notifications
    // are cleaned up.
    callUpdaterAbort();

    UpdateNotification.cleanupAndDisableUpdateNotifications(getApplicationContext());

    if (nativeThreadWorking) {
      Log.i(TAG, "onDestroy: native thread still working.");
      try {
        // Waits at most 50 × 100 ms = 5 s and re-sends the abort on each pass. The loop ends early
        // as soon as the worker clears its flag.
        for (int i = 1; i <= 50 && nativeThreadWorking; ++i) {
          Log.i(TAG, "onDestroy: sleeping #" + i);
          Thread.sleep(100);
          callUpdaterAbort(); // just in case
        }
      } catch(InterruptedException e) {
        Log.e(TAG, "InterruptedException while wating for the updaterMain() thread to finish: ", e);
      }
      if (nativeThreadWorking) {
        Log.e(TAG, "onDestroy: timed out waiting for the native thread to finish.");
      } else {
        Log.i(TAG, "onDestroy: native thread finished, good boy.");
      }
    } else {
      Log.i(TAG, "onDestroy: native thread is not working.");
    }

    try {
      Log.i(TAG, "onDestroy: calling super...");
      super.onDestroy();
    } catch (Throwable t) {
      Log.e(TAG, "onDestroy: exception in calling super: ", t);
    }

    Log.i(TAG, "onDestroy: stopping VM...");
    // Ending the process also ends the worker thread if it is still inside native code after the
    // timeout.
    System.exit(0);

    Log.i(TAG, "onDestroy: exiting.");
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.i(TAG, "onUnbind");
    return super.onUnbind(intent);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    try {
      Log.i(TAG, "onTaskRemoved");
      NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        notificationManager.cancelAll();
      }
      try {
        stopForeground(true);
      } catch (Throwable t) {
        Log.e(TAG, "onTaskRemoved => stopForeground exception: ", t);
      }

      Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
      restartServiceIntent.putExtra("GoodIntent", true);
      PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

      AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3000, restartServicePendingIntent);

      Log.i(TAG, "onTaskRemoved: successfully scheduled re-start of the service.");
    } catch (Throwable t) {
      Log.e(TAG, "onTaskRemoved exception: ", t);
    }
    super.onTaskRemoved(rootIntent);
  }

  // Asks the application to perform the update.
  private void sendAutoUpdateCommandToApplication() {
    // The broadcast is limited to this package and carries the "autoUpdate" command under the same
    // extra key that onStartCommand checks.
    try {
      Log.i(TAG, "Sending update command to the application...");
      Intent intent = new Intent("ru.selranex.dgismobile.AUTOUPDATE_REQUEST");
      intent.setPackage(getApplicationContext().getPackageName());
      intent.putExtra("UpdateNotificationCommand", "autoUpdate");
      getApplicationContext().sendBroadcast(intent);
    } catch(Throwable t) {
      Log.e(TAG, "sendAutoUpdateCommandToApplication exception: ", t);
    }
  }
}
