/*
 * Background job that gathers the files in the log and crash directories, zips them into the log
 * directory and uploads the zip over SFTP. The outcome goes to an UploadCallback. doInBackground
 * returns 0 when there is nothing to send, -1 on a zip or upload failure and 1 on success.
 * onPostExecute maps that code to a callback and, only on success, deletes the sent files and the
 * zip. The static connection settings are filled by BootContentHandler from GetCustomizeConfig and
 * must be set before execute.
 */
package app.backend;

import android.os.AsyncTask;

import app.util.FileUtils;
import app.util.FtpUploader;
import app.util.Logger;
import app.util.ZipUtils;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogUploadTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Shared by every task; sftpPort stays 0 until configured.
     */
    public static String sftpHost;
    public static int sftpPort;
    public static String sftpUser;
    public static String sftpPassword;
    public static String sftpPath;

    private UploadCallback listener;
    /**
     * Filled only after a successful upload, so a failed run deletes nothing.
     */
    private List<File> uploadedFiles = new ArrayList<File>();

    public LogUploadTask(UploadCallback listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // get all files
        List<File> files = new ArrayList<File>();

        files.addAll(FileUtils.listFiles(Logger.logDir));
        files.addAll(FileUtils.listFiles(Logger.crashDir));
        // Nothing to send: code 0, and no zip is created.
        if (files.isEmpty()){
            return 0;
        }

        String format = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss").format(new Date());
        String zipName = "zip_log_file-" + format + ".zip";
        try {
            ZipUtils.zipFiles(Logger.logDir, zipName, files);
        } catch (IOException ex) {
            Logger.debug("ProblemReporterManager", "Unable to archiving files, " + ex.getMessage());
            return -1;
        } catch (IllegalArgumentException ex){
            Logger.debug("ProblemReporterManager", "Unable to archiving files, " + ex.getMessage());
            return -1;
        }

        File zipFile = new File(Logger.logDir + zipName);
        // The upload needs the archive on disk, so a missing file counts as failure.
        if (!zipFile.exists()){
            Logger.debug("ProblemReporterManager", "Zip file is not created");
            return -1;
        }

        // Upload
        try {
            FtpUploader uploader = new FtpUploader(sftpHost, sftpPort, sftpUser, sftpPassword, sftpPath);
            uploader.upload(zipFile.getAbsolutePath());
        } catch (JSchException ex) {
            Logger.debug("ProblemReporterManager", "Unable to send file, " + ex.getMessage());
            return -1;
        } catch (SftpException ex) {
            Logger.debug("ProblemReporterManager", "Unable to send file, " + ex.getMessage());
            return -1;
        }

        uploadedFiles.addAll(files);
        // Adding the zip too means onPostExecute removes the archive along with the sources.
        uploadedFiles.add(zipFile);
        return 1;
    }

    @Override
    protected void onPostExecute(Integer code) {
        super.onPostExecute(code);
        switch (code){
            // Failed
            case -1:
                listener.onUploadFailure();
                break;

            // Empty
            case 0:
                listener.onUploadEmpty();
                break;

            // Success
            case 1:
                for (File f : uploadedFiles){
                    f.delete();
                }
                listener.onUploadSuccess();
                break;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so listener must be non-null.
        listener.onUploadStart();
    }

    public interface UploadCallback {
        void onUploadSuccess();

        void onUploadEmpty();

        void onUploadStart();

        void onUploadFailure();
    }
}
