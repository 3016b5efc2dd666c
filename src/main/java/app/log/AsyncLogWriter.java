/*
 * Appends log text to millisecond-timestamp-named files in one directory, doing all file work on a
 * dedicated handler thread so callers never block on disk. write posts a task that asks
 * getOrOpenWriter for the open writer. getOrOpenWriter starts a new file once the character count
 * reaches the cap, first deleting the oldest file when the directory is full. After construction,
 * the writer and counter are touched only by tasks on that thread.
 */
package app.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes log text to files on a background thread.
 */
public class AsyncLogWriter {
    /**
     * Created eagerly, so the writer thread starts when the class loads.
     */
    private static AsyncLogWriter instance = new AsyncLogWriter();

    /**
     * number of files in the log directory at which the oldest one is deleted
     */
    private final int maxFiles = 6;

    /**
     * Compared with bytesWritten, which counts characters rather than encoded bytes; the cap is
     * 15,728,640.
     */
    private final int maxFileBytes = 15 * 1024 * 1024;

    private String logDir;

    // log file handler
    private FileWriter writer;

    // characters written to the current file
    private int bytesWritten;

    private boolean enabled;

    // background thread for file writes
    private HandlerThread writerThread;

    private Handler handler;

    private AsyncLogWriter() {
        writerThread = new HandlerThread("OTTLogThread");
        writerThread.start();
        handler = new Handler(writerThread.getLooper());
        writer = null;
        bytesWritten = 0;
        logDir = null;
        enabled = false;
    }

    private int pruneOldFiles() {
        if (logDir == null) {
            return -1;
        }
        File dir = new File(logDir);
        if (!dir.exists()) {
            return -1;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return -1;
        }

        // Counts every entry, directories included, and deletes at most one file per call. With 6
        // files, one is removed and the new file brings the count back to 6.
        if (files.length < maxFiles) {
            return 0;
        }
        File eldestFile = null;
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            // file names are timestamps, so the smallest name is the oldest file
            if (eldestFile == null || (eldestFile.getName()).compareTo(file.getName()) > 0) {
                eldestFile = file;
            }
        }
        if (eldestFile != null) {
            Log.d("OTTLogAsynWrite", ("log file=" + eldestFile.getName() + ",size=" +
                    eldestFile.length() + " will be deleted from disk"));
            if (!eldestFile.delete()) {
                return -1;
            }
        }
        return 0;
    }

    public static AsyncLogWriter getInstance() {
        return instance;
    }

    private FileWriter getOrOpenWriter() {
        // Rotation happens only once the count reaches the cap, so one large write can push a file
        // past it.
        if (writer != null && bytesWritten < maxFileBytes) {
            return writer;
        }

        try {
            if (writer != null) {
                writer.close();
                writer = null;
                bytesWritten = 0;
            }

            // A null or missing directory, or a failed delete, stops a file from opening, so that
            // text is dropped.
            if (pruneOldFiles() != 0) {
                return null;
            }

            String filePath = (logDir + "/" + System.currentTimeMillis() + ".log");
            writer = new FileWriter(filePath);
            return writer;
        } catch (IOException e) {
            Log.e("OTTLogAsynWrite", "getLogWrite: ", e);
            return null;
        }
    }

    public int write(final String text) {
        // A return of 0 only means the text was queued; write failures are logged on the writer
        // thread.
        if (text == null || text.length() == 0) {
            return -1;
        }

        if (!enabled) {
            return -1;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                Writer writer = getOrOpenWriter();
                if (writer == null) {
                    return;
                }

                try {
                    writer.write(text);
                    // Flushing after each write keeps the file current if the process dies.
                    bytesWritten = (bytesWritten + text.length());
                    writer.flush();
                } catch (IOException e) {
                    Log.e("OTTLogAsynWrite", "getLogWrite: ", e);
                }
            }
        });
        return 0;
    }
}
