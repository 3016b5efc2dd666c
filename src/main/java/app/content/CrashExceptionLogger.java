/*
 * Writes a text report of an uncaught exception to a timestamped file under Logger.crashDir, then
 * passes the exception on. The constructor captures whatever handler was the default at that
 * moment, and uncaughtException delegates to it after writing, so normal crash handling still
 * runs.
 */
package app.content;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CrashExceptionLogger implements Thread.UncaughtExceptionHandler {
	private Activity activity = null;
	private Thread.UncaughtExceptionHandler defaultHandler = null;

	public CrashExceptionLogger(Activity activity) {
		this.activity = activity;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StackTraceElement[] arr = ex.getStackTrace();
		String report = ex.toString() + "\n\n";
		report += "--------- Stack trace ---------\n\n";
		for (int i = 0; i < arr.length; i++) {
			report += "    " + arr[i].toString() + "\n";
		}
		report += "-------------------------------\n\n";

		// Only one level of cause is reported; the cause's own cause is not followed.
		report += "--------- Cause ---------\n\n";
		Throwable cause = ex.getCause();
		if (cause != null) {
			report += cause.toString() + "\n\n";
			arr = cause.getStackTrace();
			for (StackTraceElement element : arr) {
				report += "    " + element.toString() + "\n";
			}
		}
		report += "-------------------------------\n\n";

		try {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Logger.debug("CrashExceptionLogger", "No SDCARD");
			} else {
				File dir = new File(Logger.crashDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}

			// The write is attempted even when external storage is not mounted; if it raises an
			// IOException, the error is logged and the exception is still passed to the saved
			// handler.
			File file = new File(Logger.crashDir, "Crash_" + System.currentTimeMillis() + ".log");
			FileOutputStream trace = new FileOutputStream(file);
			try {
				trace.write(report.getBytes());
			} finally {
				trace.close();
			}
		} catch (IOException ioe) {
			Log.e("CrashExceptionLogger", "Error While writing log file", ioe);
			defaultHandler.uncaughtException(thread, ex);
			return;
		}

		defaultHandler.uncaughtException(thread, ex);
	}
}
