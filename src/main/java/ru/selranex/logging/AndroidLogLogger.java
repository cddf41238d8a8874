/*
 * Logger that forwards each level and overload directly to android.util.Log with the same tag,
 * message and throwable, adding no formatting or filtering of its own.
 */
package ru.selranex.logging;

// This logger sends messages to Android log

class AndroidLogLogger implements IVerboseLogger, IDebugLogger, IInfoLogger, IWarningLogger, IErrorLogger {
	@Override
	public void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	@Override
	public void v(String tag, String msg, Throwable tr) {
		android.util.Log.v(tag, msg, tr);
	}

	@Override
	public void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	@Override
	public void d(String tag, String msg, Throwable tr) {
		android.util.Log.d(tag, msg, tr);
	}

	@Override
	public void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	@Override
	public void i(String tag, String msg, Throwable tr) {
		android.util.Log.i(tag, msg, tr);
	}

	@Override
	public void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	@Override
	public void w(String tag, String msg, Throwable tr) {
		android.util.Log.w(tag, msg, tr);
	}

	@Override
	public void w(String tag, Throwable tr) {
		// Uses the tag-and-throwable overload, so only the throwable is logged, with no message
		// text.
		android.util.Log.w(tag, tr);
	}

	@Override
	public void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	@Override
	public void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
