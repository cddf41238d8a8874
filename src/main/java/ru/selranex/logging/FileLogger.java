/*
 * Writes log lines to a per-process text file under logs/ in the app's external files directory,
 * rotating it into numbered backups once the characters written since the last rotation exceed a
 * size limit. The constructor reads the file count and size limit from V4options, builds the file
 * name from the process name, and runs an initial rotation that shifts the previous file to .1 and
 * opens a fresh writer. Every level ends in the synchronized writeToFile, which prefixes level,
 * timestamp and tag. Any failure while rotating or writing nulls both the writer and the path,
 * after which every call does nothing.
 */
package ru.selranex.logging;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.selranex.qsdk.ProcessInfo;
import ru.selranex.qsdk.V4options;

class FileLogger implements IVerboseLogger, IDebugLogger, IInfoLogger, IWarningLogger, IErrorLogger, IFlush, IDeleteOldLogs {

    FileLogger(Context context) {
        try {
            // Defaults are 5 files and 512 KiB; the casts truncate the long option values to int.
            mMaxLogs = (int) V4options.longValue(context, "--log-count", 5);
            mMaxLogSize = (int) V4options.longValue(context, "--log-size", 512 * 1024);

            String name = ProcessInfo.getProcessName(context);
            if(name == null || name.length() == 0) {
                android.util.Log.e(TAG, "Could not get process name, using evil fallback!");
                name = "unknown_process";
            }
            else {
                // update service process keeps more log files
                if(ProcessInfo.isUpdateServiceProcessName(name)) {
                    // With the default of 5 files and a factor of 3, the update service process
                    // keeps 15 files.
                    mMaxLogs *= mUpdateServiceLogCountFactor;
                }
                // ':' in process names is replaced so the name can be used as a file name
                name = name.replace(':', '-');
            }
            // For example, a process named "a.b:svc" logs to "a.b-svc.txt".
            name += ".txt";

            android.util.Log.i(TAG, "LogFile constructed for: " + name);

            try {
                // getExternalFilesDir can return null when external storage is unavailable; the
                // resulting exception is caught below and leaves path_ null, which disables file
                // logging.
                String path = context.getExternalFilesDir(null).getPath() + "/logs/";

                File logDir = new File(path);
                if (!logDir.exists()) {
                    // A failure here is only logged; the rotation that follows then cannot open
                    // the file and turns logging off.
                    if (!logDir.mkdir()) {
                        android.util.Log.e(TAG, "Failed to create directory for storing logs: " + path);
                    }
                }

                path_ = path + name;
                doLogRotate(true);
            } catch (Throwable e) {
                android.util.Log.e(TAG, "Could not create log directory or do initlial logrotate: " + e);
                path_ = null;
            }
        }  catch (Throwable e) {
            android.util.Log.e(TAG, "Failed to create FileLogger: " + e);
        }
    }

	@Override
	public void deleteOldLogs() {
		doLogRotate(false);
		// Written after the rotation, so this line becomes the first entry of the freshly opened
		// file.
		this.d(TAG, "Older logs have been removed.");
	}

	@Override
	public void i(String tag, String msg, Throwable tr) {
		// The throwable is appended through its toString, so only its class and message reach the
		// file, not the stack trace.
		i(tag, msg + tr);
	}

	@Override
	public void i(String tag, String msg) {
		writeToFile(LogLevel.I, tag, msg);
	}

	@Override
	public void d(String tag, String msg, Throwable tr) {
		d(tag, msg + tr);
	}

	@Override
	public void d(String tag, String msg) {
		writeToFile(LogLevel.D, tag, msg);
	}

	@Override
	public void w(String tag, String msg, Throwable tr) {
		w(tag, msg + tr);
	}

	@Override
	public void w(String tag, String msg) {
		writeToFile(LogLevel.W, tag, msg);
	}

	@Override
	public void w(String tag, Throwable tr) {
		w(tag, tr.toString());
	}

	@Override
	public void e(String tag, String msg, Throwable tr) {
		e(tag, msg + tr);
	}

	@Override
	public void e(String tag, String msg) {
		writeToFile(LogLevel.E, tag, msg);
	}

	@Override
	public void v(String tag, String msg, Throwable tr) {
		v(tag, msg + tr);
	}

	@Override
	public void v(String tag, String msg) {
		writeToFile(LogLevel.V, tag, msg);
	}

	@Override
	public void flush() {
		try {
			// writer_ is null after a failure or when rotation could not open the file.
			if (writer_ != null) {
				writer_.flush();
			}
		} catch (Throwable e) {
			android.util.Log.e(TAG, "Failed to flush logger: ", e);
		}
	}

	private String fileName(int index) {
		String path = path_;
		if (path == null) {
			return null;
		}

		// Index 0 is the live file; with path logs/app.txt, index 2 gives logs/app.txt.2.
		return index == 0 ? path : path + "." + index;
	}

	private synchronized void doLogRotate(boolean move_existing) {
		android.util.Log.i(TAG, "doLogRotate");
		// The size counter restarts on each rotation because the new writer starts an empty file.
		count_ = 0;

		if (path_ == null) {
			android.util.Log.e(TAG, "Log path is not set or logging is disabled, won't rotate logs.");
			return;
		}

		try {
			if (writer_ != null) {
				writer_.close();
				writer_ = null;
			}

			File current = new File(path_);
			// A missing or empty live file is reused in place without shifting or deleting any
			// backup.
			if (current.exists() && (current.length() > 0)) {
				// With mMaxLogs 5 the oldest backup, index 4, is removed first to free its name.
				String path = fileName(mMaxLogs - 1);
				try {
					new File(path).delete();
				} catch (Throwable e) {
					android.util.Log.d(TAG, "Did not delete: " + path, e);
				}

				// Moves from the oldest end, .3 to .4 down to the live file to .1, so no rename
				// lands on a file not yet moved. Without move_existing the live file and every
				// backup up to index mMaxLogs-2 are deleted instead, so together with the delete
				// above all log files go.
				for(int i = mMaxLogs - 1; i > 0; --i) {
					File f0 = new File(fileName(i - 1));
					if (move_existing) {
						File f1 = new File(fileName(i));

						try {
							// file may not exist
							f0.renameTo(f1);
						} catch (Throwable e) {
							android.util.Log.d(TAG, "Exception while renaming: " + f0.getPath() + " to " + f1.getPath(), e);
						}
					} else {
						try {
							f0.delete();
						} catch (Throwable e) {
							android.util.Log.d(TAG, "Exception while deleting: " + f0.getPath(), e);
						}
					}
				}
			}

			// The stream is opened without append, so the live file always starts empty after a
			// rotation.
			writer_ = new OutputStreamWriter(new FileOutputStream(current), "UTF-8");
		} catch (Throwable e) {
			android.util.Log.e(TAG, "Log rotation exception, logs won't be recorded anymore: " + e);
			writer_ = null;
			// With path_ null, later rotations return early too, so logging stays off for the rest
			// of this instance's life.
			path_ = null;
		}
	}

	private synchronized void writeToFile(LogLevel level, String tag, String msg) {
		try {
			if (writer_ == null) {
				return;
			}

			String line = level.toString() + " " + date_format_.format(new Date()) + " [" + tag + "] " + msg + "\n";

			// The count is in chars, not UTF-8 bytes, so with non-ASCII text the file can grow
			// past mMaxLogSize bytes.
			count_ += line.length();
			// Rotation runs before the line that crosses the limit is written, so that line opens
			// the new file.
			if (count_ > mMaxLogSize) {
				doLogRotate(true);
				if (writer_ == null) {
					android.util.Log.e(TAG, "Log rotation failed, the unwritten log message is: " + line);
					return;
				}
			}

			writer_.write(line, 0, line.length());

			// flush on error messages, especially for potential crashes
			if (LogLevel.E == level) {
				writer_.flush();
			}
		} catch (Throwable e) {
			android.util.Log.e(TAG, "Log write exception, logs won't be recorded anymore: " + e);
			writer_ = null;
			path_ = null;
		}
	}

	/**
	 * Locale.ROOT keeps the timestamp format independent of the device locale; Z adds the numeric
	 * time zone offset.
	 */
	private static final SimpleDateFormat date_format_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss (Z)", Locale.ROOT);
	private static final String TAG = "Grym/LogFile";

	private Writer writer_ = null;
	private String path_ = null;
	private int mMaxLogs = 5;        // default
	private int mUpdateServiceLogCountFactor = 3;
	private int mMaxLogSize = 512 * 1024; // only used when there is no V4 option, otherwise value is overriden.
	/**
	 * Characters written to the live file since the last rotation, compared against mMaxLogSize.
	 */
	private int count_ = 0;
}
