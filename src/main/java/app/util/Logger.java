/*
 * Writes debug and error lines to logcat and to a log file in external storage, buffering the file
 * lines in memory and flushing them from an AsyncTask. rotateLogs deletes every log except the one
 * named by the LatestLogFileName preference, then creates a fresh file and stores its name there.
 * FlushTask later appends to whichever file that preference names. Because both go through
 * PrefsHelper, PrefsHelper.init has to run first. enqueue is synchronized, which guards the shared
 * pending list and the shared SimpleDateFormat.
 */
package app.util;

import ae.quavivik.elifeon.App;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Logger {

  private static List<String> pending;
  private static final SimpleDateFormat dateFormat;
  public static final String logDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "eLife" + File.separator + "LOG" + File.separator;
  public static final String crashDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "eLife" + File.separator + "CRASH" + File.separator;
  /**
   * When false, debug and error return at once, and nothing reaches logcat or the file.
   */
  public static boolean enabled = true;

  // Constant names are written into each log line.
  private enum Level {
    v, d, i, w, e
  }

  static {
    Logger.pending = new ArrayList<>();
    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  }

  private static class FlushTask extends AsyncTask<Void, Void, Void> {

    private List<String> lines;

    public FlushTask(List<String> lines) {
      this.lines = lines;
    }


    @Override
    protected Void doInBackground(Void... params) {
      // Reads the file name at flush time, so the lines go to the file set by the most recent
      // rotateLogs.
      String LatestLogFileName = PrefsHelper.getStringPref("LatestLogFileName");

      File logFile = new File(Logger.logDir + LatestLogFileName);
      
      try {
        FileWriter writer = new FileWriter(logFile, true);
				BufferedWriter buffer = new BufferedWriter(writer);
				PrintWriter out = new PrintWriter(buffer);
				// lines is this task's own copy, so clearing it cannot affect pending.
				for(String line : this.lines) out.println(line);
				this.lines.clear();
				out.close();
				buffer.close();
				writer.close();
      } catch(Exception e) {
        // A write failure is logged through error, which only enqueues another line.
        Logger.error("Logger","Error while writing log in file");
      }
      return null;
    }
  }

  private static void createLogFile() {
    // The name carries the time only to the second, so two rotations within one second reuse the
    // same name.
    String newLogFileName = "eLife-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".log";
		File logFile = new File(Logger.logDir, newLogFileName);

		try {
			// FileWriter without append creates the file empty, or empties a file that already
			// exists.
			FileWriter writer = new FileWriter(logFile);
			writer.flush();
			writer.close();
		} catch(IOException e) {
      Logger.error("Logger","Error while Creating log file");
    }


    // The name is stored even if creating the file failed.
    PrefsHelper.putString("LatestLogFileName", newLogFileName);
	}

  public static void rotateLogs() {

		File logDirectory = new File(Logger.logDir);
		// If the directory is missing, it is created and nothing is deleted.
		if(!logDirectory.exists()) {
			logDirectory.mkdirs();
    } else {

      File[] logFiles = logDirectory.listFiles();
			if(logFiles != null && logFiles.length != 0) {
				String latestLogFileName = PrefsHelper.getStringPref("LatestLogFileName");

				for(File logFile : logFiles) {
					// Every file except the current latest one is deleted; if no name is stored,
					// all files are deleted.
					if(!logFile.getName().equals(latestLogFileName)) {
            logFile.delete();
					}
				}

				// The outgoing latest name is saved as PreviousLogFileName before createLogFile
				// replaces LatestLogFileName.
				PrefsHelper.putString("PreviousLogFileName", latestLogFileName);
			}
    }
  

    Logger.createLogFile();
  }

  private static synchronized void enqueue(Level level, String tag, String message) {
    String line = Logger.formatLine(level, tag, message);
    Logger.pending.add(line);

    // The 41st buffered line triggers a flush; until the next overflow, up to 40 lines exist only
    // in memory.
    if (Logger.pending.size() > 40) {
      // hand a copy of the buffered lines to a background writer
      List<String> lines = new ArrayList<>(Logger.pending);
      Logger.pending.clear();

      Logger.FlushTask task = new Logger.FlushTask(lines);
      task.execute();
    }
  }

  public static void debug(String tag, String message) {
    if (Logger.enabled == false) {
      return;
    }

      // Builds for the Huawei package skip logcat but still buffer the line for the file.
      if (!App.instance.isHuaweiPackage()) {
          Log.d(tag, message);
      }
    Logger.enqueue(Level.d, tag, message);
  }

  public static void log(String tag, String message) {
    Logger.debug(tag, message);
  }

  public static void error(String tag, String message) {
    if (Logger.enabled == false) {
      return;
    }

      if (!App.instance.isHuaweiPackage()) {
          Log.e(tag, message);
      }
    Logger.enqueue(Level.e, tag, message);
  }

  public static void setEnabled(boolean enabled) {

      Logger.enabled = enabled;
  }

  private static String formatLine(Level level, String tag, String message) {
    Date date = new Date();
    String time = Logger.dateFormat.format(date);

    // The enum constant's name is the level field, so a debug call with tag Net and message ok
    // yields "<time> d Net: ok".
    return time + " " + level + " " + tag + ": " + message;
  }

}
