package app.log;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Writes log lines to files in a configured directory and also prints them to logcat.
 * Levels are 0 for debug, 1 for info and 3 for error.
 */
public class FileLogger {

    /** Minimum level written to the log file */
    private static int fileLevel = 10;

    /** Minimum level printed to logcat */
    private static int consoleLevel = 10;

    /** Directory that holds the log files */
    private static String logDir = null;

    /** Callback notified for every log call */
    private static LogCallback logCallback = null;

    /** Maximum number of log files kept */
    private static int keepFileCount = 10;
    /** Maximum length of one logcat line */
    public static int maxChunkSize = 768;

    /** Delay before the first flush to the file */
    private static int flushDelayMs = 10000;

    /** Interval between flushes to the file */
    private static int flushPeriodMs = 10000;

    /** Size after which a new log file is started */
    private static long maxFileSize = 1024 * 1024L;

    /** Prefix of tags and file names */
    private static String logPrefix = "OTT";

    /** Prefix put before every tag */
    private static String logTag = logPrefix + "|";

    private static final String lineSeparator = System.getProperty("line.separator");

    /** The file the queued lines are currently appended to */
    private static volatile File currentLogFile = null;

    /** Lines waiting to be written to the file */
    private static ConcurrentLinkedQueue<String> pendingLines = new ConcurrentLinkedQueue<String>();

    /**
     * Lets the flush loop read poll and isEmpty as one step, so it stops right after taking the
     * last queued line.
     */
    private static final Object lock = new Object();

    /** Exceptions reported by their index in this list instead of a full stack trace */
    private static List<String> knownExceptions = Arrays.asList(
            "java.io.FileNotFoundException,java.util.jar.JarException,java.util.MissingResourceException,java.security.acl.NotOwnerException,java.util.ConcurrentModificationException,javax.naming.InsufficientResourcesException,java.net.BindException,java.lang.OutOfMemoryError,java.lang.StackOverflowError,java.sql.SQLException".split(","));

    /**
     * Periodically appends the queued lines to the current log file.
     */
    private static class FlushTask extends TimerTask {
        @Override
        public void run() {
            // Returns before any file is chosen or created when nothing is queued.
            synchronized (lock) {
                if (pendingLines.isEmpty()) {
                    return;
                }
            }
            // This may switch to a new file once the current one passes maxFileSize, 1024 * 1024 =
            // 1048576 bytes.
            File uploadFile = getLogFile();
            if (uploadFile == null) {
                return;
            }

            if (!ensureDirectory(logDir)) {
                return;
            }

            // Drain the queue into the file, then release the file handle
            boolean empty = false;
            RandomAccessFile randomAccessFile = null;
            try {
                File deletedFile = new File(uploadFile.getCanonicalPath());
                randomAccessFile = new RandomAccessFile(deletedFile, "rw");
                while (!empty) {
                    // Seeks to the current length before each line, so every write appends.
                    randomAccessFile.seek(deletedFile.length());
                    String line = null;
                    synchronized (lock) {
                        line = pendingLines.poll();
                        empty = pendingLines.isEmpty();
                    }
                    // Encodes with the platform default charset.
                    randomAccessFile.write(line.getBytes());
                }
            } catch (IOException e) {
                if (logCallback != null) {
                    logCallback.onLog(1, logTag, "file write Exception");
                }
            } finally {
                try {
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                } catch (IOException e) {
                    if (logCallback != null) {
                        logCallback.onLog(1, logTag, "file close Exception");
                    }
                }
            }
        }
    }

    private static void enqueue(String logline) {
        // A new formatter is made per call because SimpleDateFormat instances are not thread-safe.
        // The time stamped is the enqueue time, not the write time.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        String date = df.format(new Date());
        synchronized (lock) {
            pendingLines.add(date + "|" + logline);
        }
    }

    private static String buildMessage(String... args) {
        Thread currentThread = Thread.currentThread();
        StackTraceElement[] stack = currentThread.getStackTrace();
        // frame of the code that called the public log method
        StackTraceElement runmethod = stack[4];
        // The fixed frame index means buildMessage must be called directly from a public log
        // method. An extra helper frame would report the wrong caller.
        return "[" + (Thread.currentThread().getName()) + " |" + (runmethod.getClassName())
                + " |" + (runmethod.getMethodName()) + "() |Line:"
                + (runmethod.getLineNumber()) + "]  " + joinArgs(args) + lineSeparator;

    }

    /**
     * The name is the prefix, "_", 14 digits of yyyyMMddHHmmss and ".txt". Old files are pruned
     * only when the first file is picked.
     */
    private static File getLogFile() {
        String fileTime = new SimpleDateFormat("yyyyMMddHHmmss",
                Locale.US).format(new Date());
        String fullPath = logPrefix + "_" + fileTime + ".txt";
        File writeFile = null;
        // initialized,or maxOfBytes occured
        if (currentLogFile == null) { // first
            deleteOldFiles(".txt");
            writeFile = new File(logDir, fullPath);
            currentLogFile = writeFile;
        } else {
             if (currentLogFile.length() > maxFileSize) {
                writeFile = new File(logDir, fullPath);
                currentLogFile = writeFile;
            }
        }
        return currentLogFile;
    }

    /**
     * Deletes the oldest log files in the log directory beyond the kept count.
     *
     * @param fileSuffix
     *            suffix of the log files to consider
     */
    private static void deleteOldFiles(String fileSuffix) {
        List<String> sortlist = new ArrayList<String>();
        File deletedFile = null;
        String[] filePositions = new File(logDir).list();
        List<String> fileList = filePositions != null ? Arrays.asList(filePositions) : new ArrayList<String>();
        for (String fileName : fileList) {
            if (fileName.matches(logPrefix
                    + "_[0-9]{4}[0-9]{2}[0-9]{2}[0-9]{2}[0-9]{2}[0-9]{2}.*"
                    + fileSuffix)) {
                sortlist.add(fileName);
            }
        }

        if (sortlist.size() > keepFileCount) {
            // With prefix "OTT", head is 4 and the key is characters 4 to 16. That is the first 13
            // of the 14 timestamp digits, compared in descending order.
            final int head = (!TextUtils.isEmpty(logPrefix)) ? logPrefix.length() + 1 : 1;
            final int length = 13;
            // newest first
            Collections.sort(sortlist, new Comparator<String>() {
                    public int compare(String f1, String f2) {
                        String file1Str = f1.substring(head, head + length);
                        String file2Str = f2.substring(head, head + length);
                        return file2Str.compareTo(file1Str);
                    }
            });
        }
        // After the newest-first sort, entries from index keepFileCount on are the oldest. With 10
        // or fewer matches nothing is deleted.
        for (int i = 0; i < sortlist.size(); ++i) {
            if (i < keepFileCount) {
                continue;
            }

            deletedFile = new File(logDir, sortlist.get(i));
            if (!deletedFile.delete()) {
                logError(logTag, "deletedFile delete failed");
            }
        }
    }

    /**
     * Logs at debug level (0).
     */
    public static void logDebug(String token, String... fmt) {
        String output = "";
        if (consoleLevel <= 0) {

            output = buildMessage(fmt);
            printLog(1, token, output);
            AsyncLogWriter.getInstance().write(output);
        }

        if (fileLevel <= 0) {
            // The message is built only once, and only when some branch needs it.
            if (TextUtils.isEmpty(output)) {
                output = buildMessage(fmt);
            }
            enqueue("I/" + logTag + output);
        }

        if (logCallback != null) {
            // Output is the empty string when neither the console nor the file level let the
            // message through.
            logCallback.onLog(0, logTag + token, output);
        }
    }

    /**
     * Logs at info level (1).
     */
    public static void logInfo(String token, String... fmt) {
        String output = "";
        if (consoleLevel <= 1) {

            output = buildMessage(fmt);
            printLog(1, token, output);
            AsyncLogWriter.getInstance().write(output);
        }
        if (fileLevel <= 1) {
            if (TextUtils.isEmpty(output)) {
                output = buildMessage(fmt);
            }
            enqueue("I/" + logTag + output);
        }

        if (logCallback != null) {
            logCallback.onLog(1, logTag + token, output);
        }
    }
    /**
     * Logs at error level (3).
     */
    public static void logError(String token, String... fmt) {
        String output = "";
        if (consoleLevel <= 3) {

            output = buildMessage(fmt);
            Log.e(logTag + token, output);
            AsyncLogWriter.getInstance().write(output);
        }

        // The callback runs before the file branch, so it gets an empty output when only the file
        // level passes.
        if (logCallback != null) {
            logCallback.onLog(3, logTag + token, output);
        }

        if (fileLevel <= 3) {
            if (TextUtils.isEmpty(output)) {
                output = buildMessage(fmt);
            }
            enqueue("E/" + logTag + output);
        }
    }

    /**
     * Logs a throwable at error level (3).
     */
    public static void logThrowable(String token, Throwable fmt) {
        if (consoleLevel <= 3
                || fileLevel <= 3
                || logCallback != null) {
            // Formats the caller frame and trace only when some sink may use them.
            String output = buildMessage() + formatThrowable(fmt);
            if (consoleLevel <= 3) {
                Log.e(logTag + token, output);
            }

            if (logCallback != null) {
                logCallback.onLog(3, logTag + token, output);
            }

            if (fileLevel <= 3) {
                enqueue("E/" + logTag + output);
            }
        }
    }

    private static String formatThrowable(Throwable t) {
        String tName = t.toString();
        // Throwable.toString gives "name: message". Cutting at the first colon leaves the class
        // name, for example "java.net.BindException", which is index 6 and prints as
        // "Exception:6".
        int nameL = tName.indexOf(":");
        if (nameL != -1) {
            tName = tName.substring(0, nameL);
        }

        if (!knownExceptions.isEmpty()) {
            int number = knownExceptions.indexOf(tName);
            if (number >= 0) { // a known exception is reported by its index only
                return "Exception:" + number;
            }
        }

        StackTraceElement[] elements = t.getStackTrace();
        StringBuilder sb = new StringBuilder();
        sb.append(t.toString()).append(lineSeparator);
        for (StackTraceElement element : elements) {
            sb.append(element.toString()).append(lineSeparator);
        }
        String result = sb.toString();
        Throwable cause = t.getCause();
        if (cause != null) {
            // Causes are prepended, so the innermost cause is printed first and the outermost
            // throwable last.
            result = formatCause(elements, cause) + result;
        }
        return result;
    }

    private static String formatCause(StackTraceElement[] parentTrace, Throwable cause) {
        StackTraceElement[] causeTrace = cause.getStackTrace();
        int m = causeTrace.length - 1;
        int n = parentTrace.length - 1;
        // skip the frames shared with the enclosing trace
        while (m >= 0 && n >= 0
                && causeTrace[m].equals(parentTrace[n])) {
            m--;
            n--;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(cause.toString()).append(lineSeparator);
        for (int i = 0; i <= m; i++) {
            sb.append(causeTrace[i].toString()).append(lineSeparator);
        }

        String result = sb.toString();
        Throwable contain = cause.getCause();
        if (contain != null) {
            // The nested cause is trimmed against this cause's trace, not the top-level one.
            result = formatCause(causeTrace, contain) + result;
        }

        return result;
    }


    /**
     * Sets the file log level and directory and starts the periodic flush.
     *
     * @return true if the directory exists or was created
     */
    public static boolean init(int fileLevel, String logDir) {
        // Both fields are stored before validation, so a failed init still leaves them set.
        FileLogger.fileLevel = fileLevel;
        FileLogger.logDir = logDir;
        if (TextUtils.isEmpty(FileLogger.logDir)) {
            return false;
        }

        File dir = new File(logDir);
        boolean result = true;
        if (!dir.exists()) {
            result = dir.mkdirs();
            logDebug(logTag, "mkdirs result=" + result);
            if (!result) {
                return false;
            }
        }
        // Every call starts a new non-daemon timer thread. The first flush runs after 10 s and
        // then every 10 s.
        Timer pollTimer = new Timer("write log timer");
        pollTimer.schedule(new FlushTask(), flushDelayMs, flushPeriodMs);

        return result;
    }

    private static boolean ensureDirectory(String pathname) {
        if (TextUtils.isEmpty(pathname)) {
            return false;
        }
        File dir = new File(pathname);
        if (!dir.exists()) {
            return new File(pathname).mkdirs();
        }
        return true;
    }

    /** Callback notified for every log call. */
    public interface LogCallback {
        /**
         * Argument level is 0 for debug, 1 for info and 3 for error.
         * Argument logTag is the log prefix followed by the caller's tag.
         * Argument output is the formatted message.
         */
        void onLog(int level, String logTag, String output);
    }

    private static void printLog(int priority, String tag, String output) {
        if (maxChunkSize >= output.length()) {
            switch (priority) {
                case 0:
                    Log.d(logTag + tag, output);
                    break;
                case 1:
                    Log.i(logTag + tag, output);
                    break;
                case 3:
                    Log.e(logTag + tag, output);
                    break;
                default:
                    break;
            }
        } else {
            // For example, 2000 characters gives chunkCount 2 and pieces 0–768, 768–1536 and
            // 1536–2000.
            int chunkCount = output.length() / maxChunkSize;     // integer division
            // Caps output at 101 chunks, 77568 characters with the default chunk size. Anything
            // beyond is not printed.
            chunkCount = chunkCount > 100 ? 100 : chunkCount; // maximum 100 chunk
            for (int i = 0; i <= chunkCount; i++) {
                int max = maxChunkSize * (i + 1);
                if (max > output.length()) {
                    max = output.length();
                }
                String sub = output.substring(maxChunkSize * i, max);
                switch (priority) {
                    case 0:
                        Log.d(logTag + tag, sub);
                        break;
                    case 1:
                        Log.i(logTag + tag, sub);
                        break;
                    case 3:
                        Log.e(logTag + tag, sub);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static String joinArgs(String... args) {
        // A null array gives null, which the caller's string concatenation turns into "null".
        if (null == args) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        for (String str : args) {
            sb.append(str + ", ");
        }
        int len = sb.length();
        if (len > 0) {
            // Removes the trailing ", ", so ("a", "b") becomes "a, b".
            sb = sb.delete(len - 2, len);
        }
        // Line breaks become "|" so each message stays on one line.
        return sb.toString().replaceAll("\r", "|").replaceAll("\n", "|");
    }
}
