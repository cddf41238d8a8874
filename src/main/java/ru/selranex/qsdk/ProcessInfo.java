package ru.selranex.qsdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

import ru.selranex.logging.Log;

/**
 * Process info utils.
 */
public class ProcessInfo {
	private static final String TAG = "Grym/ProcessInfo";

	/**
	 * Get the localized application name.
	 *
	 * @param context Context.
	 * @return The application name, or a placeholder on error.
	 */
	public static String getApplicationName(Context context) {
		try {
			ApplicationInfo applicationInfo = context.getApplicationInfo();
			int stringId = applicationInfo.labelRes;
			// A zero labelRes means the label is not a resource, so the raw label is used. If that
			// is null too, the throw lands in the catch and the placeholder is returned.
			return (stringId==0)?applicationInfo.nonLocalizedLabel.toString():context.getString(stringId);
		} catch (Throwable e) {
			Log.e(TAG, "getApplicationName exception: ", e);
			return "2GIS ???";
		}
	}

	/**
	 * Get the current process name. Falls back to /proc/PID/cmdline if the ActivityManager query fails.
	 *
	 * @param context Context.
	 * @return The current process name.
	 */
	private static String retrieveProcessName(Context context) {
		try {
			int pid = android.os.Process.myPid();
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// A null list makes the loop throw, which runs the /proc fallback. If the list simply
			// lacks this pid, null is returned with no fallback.
			List<ActivityManager.RunningAppProcessInfo> lst = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo info : lst)
				if (info.pid == pid)
					return info.processName;
		} catch (Throwable e) {
			Log.e(TAG, "Exception while trying to detect process name (will use fallback): "+e);
			try {
				int pid = android.os.Process.myPid();
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid + "/cmdline"), "iso-8859-1"));
				int c;
				StringBuilder processName = new StringBuilder();
				// cmdline holds NUL-separated arguments. Reading stops at the first NUL or at end
				// of file, leaving only the process name. ISO-8859-1 maps each byte to one char.
				while ((c = reader.read()) > 0) {
					processName.append((char)c);
				}
				reader.close();
				return processName.toString();
			} catch (Throwable e1) {
				Log.e(TAG, "Exception while trying to detect process name (fallback failed): " + e1);
				Log.e(TAG, "Failed to detect process name (1)!");
				return null;
			}
		}
		Log.e(TAG, "Failed to detect process name (2)!");
		return null;
	}

	private static String mProcessNameCache = null;

	/**
	 * Get the current process name.
	 *
	 * @param context Context.
	 * @return The current process name.
	 */
	synchronized public static String getProcessName(Context context) {
		// A null result is not cached, so a failed lookup is retried on the next call.
		if (mProcessNameCache==null) {
			mProcessNameCache = retrieveProcessName(context);
			Log.i(TAG, "Process name: "+(mProcessNameCache==null?"<null>":mProcessNameCache));
		}
		return mProcessNameCache;
	}

	/**
	 * Brute force implementation: TRUE if process name has ":service" in it.
	 */
	public static boolean isUpdateServiceProcessName(String processName) {
		// This is a substring match: "app:service" and "app:services" both count.
		return processName!=null&&processName.contains(":service");
	}

	/**
	 * Check if the current process is the update service process.
	 *
	 * @param context Context.
	 * @return TRUE if the current process is an update service, FALSE otherwise.
	 */
	public static boolean isInUpdateServiceProcess(Context context) {
		return isUpdateServiceProcessName(getProcessName(context));
	}

	/**
	 * Brute force implementation: TRUE if process name has ":car" in it.
	 */
	public static boolean isCarAppProcessName(String processName) {
		return processName!=null&&processName.contains(":car");
	}

	public static boolean isInCarAppProcess(Context context) {
		return isCarAppProcessName(getProcessName(context));
	}

	/**
	 * TRUE if the current process is the update service or the car app process.
	 */
	public static boolean isInServiceProcess(Context context) {
		String processName = getProcessName(context);
		return isUpdateServiceProcessName(processName) || isCarAppProcessName(processName);
	}
}
