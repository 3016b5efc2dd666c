/*
 * Turns Behavior objects into JSON and hands them to the tracker registry. init validates the
 * configuration and creates or refreshes the tracker with 30 s and 15-record batching.
 * recordBehavior checks subtype rules; reportBehavior then fills in device, subscriber and
 * timestamp from the configuration, serializes with Jackson and passes the record's type as the
 * event id. copyCertificate copies a bundled asset to app storage and points the HTTP client at
 * it.
 */
package ubd;

import android.content.Context;

import app.log.FileLogger;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Singleton front for recording behaviors. Nothing is recorded until setSwitchOpen(true) and a
 * successful init(), since isOpen starts false.
 */
public class UbdManager {
    private static final String TAG = "d";
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static UbdManager INSTANCE = new UbdManager();
    private TabletDisplayUtils config;
    private boolean isOpen;
    private TrackerRegistry registry = new TrackerRegistry();
    ObjectMapper mapper = new ObjectMapper();

    public interface ResultCallback {
        void onResult(String trackerUrl, String content, String errCode);
    }

    private void closeInputStream(InputStream aInputStream) {
        if (aInputStream != null) {
            try {
                aInputStream.close();
            } catch (IOException eio) {
                FileLogger.logThrowable(TAG, eio);
            }
        }
    }

    /**
     * Flush and close are tried separately, so a failed flush still lets the stream be closed.
     * Each error is only logged.
     */
    private void closeOutputStream(OutputStream aOutputStream) {
        if (aOutputStream != null) {
            try {
                aOutputStream.flush();
            } catch (IOException eio) {
                FileLogger.logThrowable(TAG, eio);
            }
        }
        if (aOutputStream != null) {
            try {
                aOutputStream.close();
            } catch (IOException eio) {
                FileLogger.logThrowable(TAG, eio);
            }
        }
    }

    public static UbdManager getInstance() {
        return INSTANCE;
    }

    private String formatTimestamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        // Etc/GMT+0 is UTC offset zero, so the 14-digit stamp does not depend on the device's
        // zone. The stamp holds year, month, day and 24-hour time with no separators.
        formatter.setTimeZone(TimeZone.getTimeZone("Etc/GMT+0"));
        return formatter.format(new Date());
    }

    private int reportBehavior(int aEventId, Behavior aBe) {
        String json = null;
        if (!this.isOpen) {
            FileLogger.logDebug(TAG, "The isOpen is close, not add tracker to native.");
            return -1;
        } else if (this.config == null) {
            FileLogger.logDebug(TAG, "ubdConfig is null, not add tracker to native.");
            return -1;
        } else {
            // Each subclass ignores this argument and stores its own fixed action string.
            aBe.setActionType("default");
            aBe.setDeviceId(this.config.getDeviceId());
            aBe.setDeviceType(this.config.getDeviceType());
            aBe.setSubscriberId(this.config.getSubscriberId());
            aBe.setTimestamp(formatTimestamp());
            // Any serialization failure is only logged; json stays null and the check below
            // returns -1.
            try {
                json = this.mapper.writeValueAsString(aBe);
            } catch (JsonMappingException e) {
                FileLogger.logError(TAG, "object to json string Json Exception");
            } catch (JsonProcessingException e2) {
                FileLogger.logError(TAG, "object to json string Exception");
            } catch (Exception e3) {
                FileLogger.logError(TAG, "object to json string Exception", e3.getClass().getName(),
                        e3.getLocalizedMessage());
            }
            // Only event ids 1 to 3 reach the tracker. The shown subclasses give 1 or 2, so the
            // commonEventLog array and submit event 4 are not reached from here.
            if (aEventId < 1 || aEventId > 3 || json == null || json.length() == 0) {
                return -1;
            }
            // Returns the registry's code: 0 on success, or 1000001, 1000002 or -1 from the
            // registry and engine.
            return this.registry.track(aEventId, json);
        }
    }

    public int init(final TabletDisplayUtils aConfig) {
        FileLogger.logDebug(TAG, "init()");
        this.config = aConfig;
        if (this.config == null) {
            FileLogger.logDebug(TAG, "ubdConfig is null ");
            return -1;
        }
        // App id, password and server URL must all be non-null and non-empty. Otherwise the method
        // returns -1 and leaves the registry untouched.
        if (this.config.getAppId() == null || this.config.getAppId().length() == 0
                || this.config.getAppPwd() == null || this.config.getAppPwd().length() == 0
                || this.config.getServerUrl() == null || this.config.getServerUrl().length() == 0) {
            FileLogger.logError(TAG, "ubdConfig 's parameter is empty, please check! ");
            return -1;
        }
        // 30 and 15 are already the registry's minimums, so they pass through unchanged. The
        // method returns 0 after this call whatever the registry returns.
        this.registry.init(this.config.getAppId(), this.config.getAppPwd(), this.config.getServerUrl(), 30, 15);
        return 0;
    }

    public int recordBehavior(Behavior aBe) {
        FileLogger.logDebug(TAG, "recordBehavior()");
        if (aBe == null) {
            FileLogger.logError(TAG, "UBD behavior is null");
            return -1;
        }
        if (aBe instanceof ContentDetailBehavior) {
            ContentDetailBehavior detailBehavior = (ContentDetailBehavior) aBe;
            // Source "1" requires a non-empty keyword; other sources may omit it.
            if ("1".equals(detailBehavior.getSource())
                    && (detailBehavior.getKeyword() == null || detailBehavior.getKeyword().length() == 0)) {
                FileLogger.logError(TAG, "keyword can not be null when source is key_search");
                return -1;
            }
        }
        if (aBe instanceof SwitchPageBehavior) {
            SwitchPageBehavior behavior = (SwitchPageBehavior) aBe;
            if (behavior.getPageFrom() == null || behavior.getPageFrom().length() == 0
                    || behavior.getPageTo() == null || behavior.getPageTo().length() == 0) {
                FileLogger.logError(TAG, "switchPage PageFrom or PageTo is null");
                return -1;
            }
        }
        // getType supplies the event id: 1 for browse, detail and search records, and 2 for page
        // switches.
        return reportBehavior(aBe.getType(), aBe);
    }


    public void copyCertificate(Context aContext, String aFileName) {
        if (aFileName == null || aFileName.length() == 0) {
            FileLogger.logError(TAG, "The filename is not correct, please check!");
            return;
        }
        InputStream is = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            is = aContext.getApplicationContext().getResources().getAssets().open(aFileName);
            String pemDirPath = aContext.getApplicationContext().getFilesDir().getCanonicalPath() + File.separator + "certificate" + File.separator;
            File pemDir = new File(pemDirPath);
            File pemFile = new File(pemDirPath + aFileName);
            // If a directory or file neither exists nor can be created, the method logs the
            // failure and stops copying; no exception reaches the caller.
            if (pemDir.exists() || pemDir.mkdirs()) {
                if (pemFile.exists() || pemFile.createNewFile()) {
                    fos = new FileOutputStream(pemFile);
                    bos = new BufferedOutputStream(fos);
                    // Copies in 4096-byte chunks until read returns -1 at the end of the asset.
                    byte[] buffer = new byte[4096];
                    for (; ; ) {
                        int read = is.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        bos.write(buffer, 0, read);
                    }
                    FileLogger.logInfo(TAG, "write pem to the file successfully. The file path is " + pemDirPath + aFileName);
                    // The HTTP certificate path is set only after the copy loop finishes.
                    this.registry.setCertPath(pemDirPath + aFileName);
                } else {
                    FileLogger.logError(TAG, "Make new file is failed! The file path is " + pemDirPath + aFileName);
                }
            } else {
                FileLogger.logError(TAG, "Make dir is failed! Dir path is " + pemDirPath);
            }
        } catch (IOException e) {
            FileLogger.logThrowable(TAG, e);
        } finally {
            // Closes the buffered stream before the file stream so its flush reaches the file.
            // Each close handles null and logs its own errors.
            closeInputStream(is);
            closeOutputStream(bos);
            closeOutputStream(fos);
        }
    }

    public void setCallback(ResultCallback aCallback) {
        this.registry.setCallback(aCallback);
    }

    /**
     * Always returns true. The flag is read on every reportBehavior call, so recording can be
     * turned off at any time, and later records then get -1.
     */
    public boolean setSwitchOpen(boolean isOpen) {
        FileLogger.logDebug(TAG, "setUBDSwitch(), isOpen = " + isOpen);
        this.isOpen = isOpen;
        return true;
    }
}
