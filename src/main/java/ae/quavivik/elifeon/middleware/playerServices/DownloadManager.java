/*
 * Keeps a registry of content downloads whose reads are filtered by the current profile. Each
 * download has a JSON record in downloadRecords, keyed by an id of the form profileId_contentId,
 * and db.json is rewritten in full after each save and each removal of an existing record. A
 * download may also have a live AbstractDownloader in downloaders, which holds at most three.
 * enqueueDownload starts a downloader and writes a fresh record; the downloader then reports
 * through onDownloadUpdated, which copies progress, state and status into the record, saves it,
 * publishes events and drops the downloader once it reaches a final state. getInstance needs
 * App.instance set first. A local HTTP server on port 26260 serves a download's folder.
 */
package ae.quavivik.elifeon.middleware.playerServices;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import menu.ProfileModel;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import app.util.FileUtils;
import app.util.Logger;
import app.util.PrefsHelper;
import device.DeviceIdUtils;
import app.reminder.EventBus;

import com.telvanex.vodownloader.NanoHTTPD;

import app.api.ApiClient;
import app.api.LoaderFactory;

import util.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadManager implements AbstractDownloader.DownloaderListener {
    /**
     * Read-only view over one download record; the getters fall back to a default (empty string,
     * 0, UNKNOWN or NORMAL) when the record is null. State and status are stored as enum ordinals,
     * so a stored state of 4 reads as COMPLETED. A value past the last ordinal reads as UNKNOWN
     * for state and NORMAL for status. A missing key reads as 0, that is IDLE or NORMAL.
     */
    public class DownloadEntry {
        JSONObject data;


        public DownloadEntry(JSONObject info) {
            this.data = info;
        }

        public String getId() {
            return (data == null) ? "" : data.optString("id");
        }

        public String getName() {
            return (data == null) ? "" : data.optString("name");
        }

        public double getProgress() {
            return (data == null) ? 0 : data.optDouble("progress");
        }

        public AbstractDownloader.DownloadState getState() {
            if (data == null)
                return AbstractDownloader.DownloadState.UNKNOWN;

            int code = data.optInt("state");

            return (code >= AbstractDownloader.DownloadState.values().length) ? AbstractDownloader.DownloadState.UNKNOWN : AbstractDownloader.DownloadState.values()[code];
        }

        public AbstractDownloader.DownloadStatus getStatus() {
            if (data == null)
                return AbstractDownloader.DownloadStatus.NORMAL;
            int code = data.optInt("status");
            return (code >= AbstractDownloader.DownloadStatus.values().length) ? AbstractDownloader.DownloadStatus.NORMAL : AbstractDownloader.DownloadStatus.values()[code];
        }

        public String getDownloadId() {
            return (data == null) ? "" : data.optString("downloadId");
        }

        public Long getDownloadTime() {
            return (data == null) ? Long.getLong("0") : data.optLong("time");
        }
    }

    // Data
    protected JSONObject downloadRecords = null;
    /**
     * Live downloaders by download id. Entries leave when a final state is reported, on abort, on
     * delete, in finalizeCompletedDownloads and on clear; pausing keeps them.
     */
    private HashMap<String, AbstractDownloader> downloaders;
    public String databasePath;
    private File databaseFile;

    //Constants
    private static int maxDownloads = 3;
    private final int refreshInterval = 30;

    // Singleton Instance
    private static DownloadManager instance;

    // Constructor
    private DownloadManager() {
        // Without an application instance nothing is set up, and both the map and the records stay
        // null.
        if (App.instance == null)
            return;
        downloaders = new HashMap<String, AbstractDownloader>();
        // The database sits in internal storage even when downloads go to an SD card, so records
        // stay readable when the card is absent.
        databasePath = App.instance.getFilesDir() + "/elife/downloads/db.json";
        databaseFile = new File(databasePath);
        // Its folder is otherwise made only by a downloader given the internal folder.
        databaseFile.getParentFile().mkdirs();

        if (databaseFile.exists()) {

            String fileText = FileUtils.readFile(databasePath);
            // Unreadable text or invalid JSON is swallowed and the store starts empty, so the next
            // saveRecord overwrites the old file with only the new entries.
            if (fileText != null)
                try {
                    downloadRecords = new JSONObject(fileText);
                } catch (Exception ignored) {
                }

        }
        if (downloadRecords == null)
            downloadRecords = new JSONObject();
    }

    private JSONObject loadRecord(String downloadUrl) {
        return null;
    }

    // Returns singleton instance
    public static DownloadManager getInstance() {
        // Lazily builds the instance on the first call and returns the same object afterwards.
        if (DownloadManager.instance == null)
            DownloadManager.instance = new DownloadManager();
        return DownloadManager.instance;
    }

    /**
     * True only when a record exists under the current profile's id for this content and its
     * stored userId matches that profile.
     */
    public boolean hasUserDownload(String contentId) {
        String downloadId = getOwnedDownloadId(contentId);
        return (downloadId != null) && (downloadId.isEmpty() == false);
    }

    public boolean hasExternalStorage() {
        File externalFolder = this.findExternalStorageDir();

        return externalFolder != null;
    }

    /**
     * Single place where downloaders are made; each one built here is a VerimatrixDownloader, and
     * a subclass can override this to supply another type.
     */
    protected AbstractDownloader instantiateDownloader(Context context, String downloadId) {
        return new VerimatrixDownloader(context, downloadId);
    }

    /**
     * Acts only on a live downloader and leaves the record untouched, so the record keeps its old
     * state until onDownloadUpdated or persistPausedState rewrites it.
     */
    public void pauseDownload(String downloadId) {
        if (downloaders.containsKey(downloadId))
            downloaders.get(downloadId).pause();
    }

    /**
     * Set true by pauseOngoingDownloads when at least one record was ONGOING, and reset to false
     * at the start of each such call.
     */
    private boolean hasPendingDownloads = false;
    private boolean autoResume = true;

    /**
     * Chooses what to pause from the stored record state, not from the downloaders, so a record
     * marked ONGOING with no live downloader only sets the flag.
     */
    public void pauseOngoingDownloads() {
        hasPendingDownloads = false;
        if ((downloadRecords == null) || (downloadRecords.length() == 0)) return;
        for (Iterator<String> iter = downloadRecords.keys(); iter.hasNext(); ) {
            String downloadId = iter.next();
            JSONObject downloadEntry = downloadRecords.optJSONObject(downloadId);
            if (downloadEntry != null) {
                if (AbstractDownloader.toDownloadState(downloadEntry.optInt("state")) == AbstractDownloader.DownloadState.ONGOING) {
                    hasPendingDownloads = true;
                    pauseDownload(downloadId);
                }
            }
        }
    }

    /**
     * Rewrites each ONGOING record as PAUSED and saves it, so each changed record costs one full
     * rewrite of db.json.
     */
    public void persistPausedState() {
        if ((downloadRecords == null) || (downloadRecords.length() == 0)) return;
        for (Iterator<String> iter = downloadRecords.keys(); iter.hasNext(); ) {
            String downloadId = iter.next();
            JSONObject downloadEntry = downloadRecords.optJSONObject(downloadId);
            if (downloadEntry != null) {
                if (AbstractDownloader.toDownloadState(downloadEntry.optInt("state")) == AbstractDownloader.DownloadState.ONGOING) {
                    JsonUtils.putInt(downloadEntry, "state", AbstractDownloader.DownloadState.PAUSED.ordinal());
                    saveRecord(downloadId, downloadEntry);
                }
            }
        }
    }

    /**
     * On logout. Ongoing downloads are paused, so their records read PAUSED, then every live
     * downloader is released and the local server stops.
     */
    public void clear() {
        // An instance built before App.instance existed has no map, so there is nothing to
        // release.
        if (downloaders == null)
            return;
        pauseOngoingDownloads();
        for (AbstractDownloader downloader : downloaders.values()) {
            downloader.release();
        }
        // With the map emptied, resumeDownload later rebuilds downloaders from the stored records.
        downloaders.clear();
        stopLocalServer();
    }

    /**
     * Stops tracking and releases a live downloader; its record is kept.
     */
    public void removeDownloader(String downloadId) {
        if (downloaders.containsKey(downloadId)) {
            AbstractDownloader downloader = downloaders.remove(downloadId);
            if (downloader != null)
                downloader.release();
        }
    }

    /**
     * Restarts each COMPLETED record as a background downloader, except those stored with encrypt
     * 0, after releasing its old live downloader. Because onDownloadUpdated ignores background
     * updates, the record keeps its COMPLETED state. Records of other profiles, and any beyond the
     * three-downloader cap, get no downloader.
     */
    public void finalizeCompletedDownloads() {
        if ((downloadRecords == null) || (downloadRecords.length() == 0)) return;
        for (Iterator<String> iter = downloadRecords.keys(); iter.hasNext(); ) {
            String downloadId = iter.next();
            JSONObject downloadEntry = downloadRecords.optJSONObject(downloadId);
            if (downloadEntry != null) {
                // A record with no encrypt key is not skipped; only an explicit 0 is.
                // enqueueDownload omits the key when the model reports -1.
                boolean isElifeGo = (downloadEntry.has("encrypt")) && (downloadEntry.optInt("encrypt") == 0);
                if (isElifeGo) continue;

                if (AbstractDownloader.toDownloadState(downloadEntry.optInt("state")) == AbstractDownloader.DownloadState.COMPLETED) {
                    removeDownloader(downloadId);
                    createDownloaderFromRecord(downloadEntry, true);
                }
            }
        }
    }

    /**
     * Resumes a live downloader if there is one. Otherwise it rebuilds one from the stored record
     * as a foreground download, which createDownloaderForUri also starts. Nothing happens when
     * neither exists or the record belongs to another profile.
     */
    public void resumeDownload(String downloadId) {
        if (downloaders.containsKey(downloadId)) {
            AbstractDownloader downloader = downloaders.get(downloadId);
            if (downloader != null) {
                downloader.resume();
                return;
            }
        }
        if (downloadRecords != null) {
            JSONObject record = downloadRecords.optJSONObject(downloadId);
            if (record != null)
                createDownloaderFromRecord(record, false);
        }
    }

    /**
     * Builds and starts a downloader, then writes a fresh record with state IDLE, status NORMAL
     * and zero progress, and returns the download id, e.g. p7_123 for profile p7 and content 123.
     * If a downloader for that id is already live, it is reused and the old record is replaced.
     * Returns null, writing no record, when three downloaders are already live or creating the
     * downloader throws.
     */
    public String enqueueDownload(ContentModel modelx, String playbackUrl, String productId) {

        String contentId = modelx.getContentId();
        String verimatrixServer = DeviceIdUtils.verimatrixServer;
        String verimatrixCompany = DeviceIdUtils.verimatrixCompany;
        AbstractDownloader downloader = createDownloaderForContent(contentId, playbackUrl, verimatrixServer, verimatrixCompany);
        if (downloader != null) {

            String downloadDirectory = getDownloadDirectory();
            verimatrixServer = DeviceIdUtils.verimatrixServer;
            verimatrixCompany = DeviceIdUtils.verimatrixCompany;

            JSONObject record = new JSONObject();
            String downloadId = buildDownloadId(contentId);
            if (downloadId != null)
                JsonUtils.putString(record, "downloadId", downloadId);

            JsonUtils.putString(record, "id", contentId);

            if (downloadDirectory != null)
                JsonUtils.putString(record, "downloadPath", downloadDirectory);
            if (verimatrixServer != null)
                JsonUtils.putString(record, "verimatrixServer", verimatrixServer);
            if (verimatrixCompany != null)
                JsonUtils.putString(record, "verimatrixCompany", verimatrixCompany);
            if (productId != null)
                JsonUtils.putString(record, "productId", productId);
            int encryptType = modelx.getEncryptType();
            // The key is left out for -1, which finalizeCompletedDownloads then treats like an
            // encrypted download.
            if (encryptType != -1) JsonUtils.putInt(record, "encrypt", encryptType);
            JsonUtils.putInt(record, "isOfflineContent", 1);
            int ratingId = modelx.getRatingId();
            JsonUtils.putInt(record, "ratingid", ratingId);
            JsonUtils.putString(record, "url", playbackUrl);
            JsonUtils.putInt(record, "speed", 0);
            JsonUtils.putString(record, "name", modelx.getDisplayName());
            // userId holds the current profile's id. Listings, ownership checks and
            // createDownloaderFromRecord all compare against it.
            JsonUtils.putString(record, "userId", getCurrentUserId());
            JsonUtils.putString(record, "profileId", BackendProxy.getInstance().accountInfo.getId());
            JsonUtils.putNumber(record, "time", new Date().getTime());
            JsonUtils.putString(record, "image", modelx.posterVb);
            JsonUtils.putString(record, "iconLarge", modelx.posterVb);
            JsonUtils.putString(record, "iconSmall", modelx.posterVm);
            // Ordinal 0 of each enum: NORMAL for status and IDLE for state.
            JsonUtils.putInt(record, "status", 0);
            JsonUtils.putInt(record, "state", 0);
            JsonUtils.putString(record, "type", modelx.getContentTypeName());
            JsonUtils.putInt(record, "progress", 0);
            JsonUtils.putInt(record, "position", 0);
            JsonUtils.putInt(record, "duration", 0);

            // createDownloaderForUri has already stored this downloader under the same id.
            saveRecord(downloadId, record);
            downloaders.put(downloadId, downloader);

            // Reports channel event code 8 for this content and product; onDownloadUpdated reports
            // code 9 on completion.
            BackendProxy.getInstance().playRecordReporter.recordChannelEvent(contentId, productId, 8);

            return downloadId;
        } else
            return null;
    }


    // Local server for downloaded content
    private NanoHTTPD server = null;

    /**
     * Stops any running server, then serves the record's downloadPath folder on port 26260, the
     * same port each downloader is given through setPort. Returns false, with no server running,
     * when there is no record for the id or the server constructor throws.
     */
    public boolean startLocalServer(String downloadId) {
        stopLocalServer();

        if (server != null)
            return true;

        try {
            String hlsDownloadPath;
            JSONObject record = (downloadRecords == null) ? null : downloadRecords.optJSONObject(downloadId);
            if ((record != null) && ((hlsDownloadPath = record.optString("downloadPath")) != null)) {
                server = new NanoHTTPD(26260, new File(hlsDownloadPath));
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * A failure while stopping is only printed; the field is cleared either way, so the next start
     * builds a new server.
     */
    public void stopLocalServer() {
        if (server != null) {
            try {
                server.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        server = null;
    }

    /**
     * Puts the record into the in-memory map, replacing any old one, and rewrites db.json from the
     * whole map. Records fetched with getRecord are the stored objects themselves, so edits made
     * to them are already in memory before this call persists them.
     */
    protected void saveRecord(String downloadId, JSONObject info) {
        JsonUtils.putJson(downloadRecords, downloadId, info);
        FileUtils.writeFile(databaseFile, downloadRecords.toString());
    }

    @Override
    public void onDownloadAborted(AbstractDownloader downloader) {
        if (downloader == null)
            return;

        String id = downloader.getId();
        if (id != null) {
            removeDownloader(id);
        }
    }

    @Override
    public void onDownloadUpdated(AbstractDownloader downloader) {
        if (downloader == null)
            return;

        if (downloader.isBackground)
            return;

        String downloadId = downloader.getId();

        if (downloadId != null) {

            JSONObject info = getRecord(downloadId);
            // With no record to update, the downloader is dropped rather than a new record being
            // written.
            if (info == null) {
                downloaders.remove(downloadId);
                downloader.release();
                return;
            }

            Logger.debug(logTag, "onUpdate : " + info.toString());

            boolean completed = false;
            if (downloader.isTrackingPosition()) {
                JsonUtils.putInt(info, "position", downloader.getPosition());
                JsonUtils.putInt(info, "duration", downloader.getDuration());
                JsonUtils.putNumber(info, "progress", downloader.getProgress());
            }

            if ((downloader.getState() == AbstractDownloader.DownloadState.COMPLETED)) {
                completed = true;
                JsonUtils.putString(info, "playbackUrl", downloader.getPlaybackUrl());
            }

            JsonUtils.putNumber(info, "speed", downloader.getSpeed());
            JsonUtils.putInt(info, "state", downloader.getState().ordinal());
            JsonUtils.putInt(info, "status", downloader.getStatus().ordinal());

            saveRecord(downloadId, info);
            EventBus.publishWithData("DOWNLOAD_UPDATED", info);

            if (
                    downloader.getState() == AbstractDownloader.DownloadState.OFFLINE_NOT_ALLOWED ||
                            downloader.getState() == AbstractDownloader.DownloadState.COMPLETED ||
                            downloader.getState() == AbstractDownloader.DownloadState.ERROR ||
                            (downloader.getState() == AbstractDownloader.DownloadState.RESOLUTION_ZERO)
            ) {
                downloaders.remove(downloadId);
                downloader.release();
            }

            // Completion is reported after the downloader is released, with channel event code 9
            // and a DOWNLOAD_COMPLETED event carrying the saved record.
            if (completed) {
                String productId = info.optString("productId");
                String contentId = info.optString("id");

                BackendProxy.getInstance().playRecordReporter.recordChannelEvent(contentId, productId, 9);
                EventBus.publishWithData("DOWNLOAD_COMPLETED", info);
            }
        }
    }

    /**
     * True only in EDS mode, and only when the current profile has at least one record.
     */
    public boolean hasOfflineContent() {
        if (BackendProxy.isEdsMode()) {
            JSONArray list = getInstance().listDownloads(false);
            if (list != null && list.length() > 0) {
                return true;
            }
        }
        return false;
    }

    // Helpers
    protected String buildDownloadId(String contentId) {
        // Prefixes the content id with the current profile id, e.g. content 123 under profile p7
        // gives p7_123. Returns null for a null content id or when accountInfo is null. With
        // accountInfo set but no current profile, the prefix is the string null.
        return (contentId == null) ? null : ((BackendProxy.getInstance().accountInfo == null) ? null : getCurrentUserId() + "_" + contentId);
    }

    /**
     * Refuses records whose userId differs from the current profile id, which is every record when
     * there is no current profile. It then restarts the download from the stored URL, path and
     * Verimatrix settings.
     */
    protected AbstractDownloader createDownloaderFromRecord(JSONObject record, boolean isBackgroundRequest) {

        String userId = record.optString("userId");
        if (userId.equals(getCurrentUserId()) == false)
            return null;

        String contentId = record.optString("id");
        String playbackUrl = record.optString("url");
        String verimatrixCompany = record.optString("verimatrixCompany");
        String verimatrixServer = record.optString("verimatrixServer");
        String downloadPath = record.optString("downloadPath");

        return createDownloaderForUri(contentId, playbackUrl, verimatrixServer, verimatrixCompany, downloadPath, isBackgroundRequest);
    }

    protected AbstractDownloader createDownloaderForContent(String contentId, String playbackUrl, String verimatrixServer, String verimatrixCompany) {
        return createDownloaderForUri(contentId, playbackUrl, verimatrixServer, verimatrixCompany, null, false);
    }

    /**
     * An already live downloader for the id is returned as it is, ignoring the new URL and path.
     * Otherwise a new one is configured with the path, port 26260, URL and Verimatrix settings,
     * plus a PEM certificate only when the file at the app's cert path exists. It is then made to
     * report to this manager, added to the map and started. isBackground is set before start, so
     * updates sent once it runs are already filtered. Returns null on any exception.
     */
    protected AbstractDownloader createDownloaderForUri(String contentId, String playbackUrl, String verimatrixServer, String verimatrixCompany, String downloadPath, boolean isBackgroundRequest) {
        String downloadId = buildDownloadId(contentId);

        AbstractDownloader downloader = getActiveDownloader(downloadId);
        if (downloader != null) {
            return downloader;
        }

        // The cap counts every live downloader, including background ones from
        // finalizeCompletedDownloads.
        if (downloaders.size() >= maxDownloads) {
            Log.w(this.logTag, "createDownloaderForUri - too many downloaders already existing");
            return null;
        }

        try {
            downloader = instantiateDownloader(App.instance, downloadId);
            downloader.setDownloadPath((downloadPath != null) ? downloadPath : getDownloadDirectory());
            downloader.setPort(26260);
            downloader.setUrl(playbackUrl);
            downloader.setVerimatrixConfig(verimatrixServer, verimatrixCompany);

            String certPath = App.instance.getCertPath();
            if (certPath != null) {
                File certFile = new File(certPath);
                if (certFile.exists())
                    downloader.setCertificate(certPath, AbstractDownloader.CertificateType.PEM);
            }

            downloader.listener = this;
            downloaders.put(downloadId, downloader);
            downloader.isBackground = isBackgroundRequest;
            downloader.start();
            return downloader;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    private final String logTag = DownloadManager.class.getSimpleName();

    public void deleteAllDownloads() {
        Log.d("MRO_TAG", "deleteAllDownloads");

        if (downloadRecords == null || downloadRecords.length() <= 0)
            return;

        // Collected first, since deleting removes entries from the records being iterated
        List<String> downloadIds = new ArrayList<String>();
        for (Iterator<String> iter = downloadRecords.keys(); iter.hasNext(); ) {
            String key = iter.next();
            if (key != null) {
                JSONObject downloadObject = downloadRecords.optJSONObject(key);
                if (downloadObject != null) {
                    if (downloadObject.has("downloadId")) {
                        // Uses each record's downloadId field, so records stored without one are
                        // skipped.
                        downloadIds.add(downloadObject.optString("downloadId"));
                    }
                }
            }
        }
        for (String downloadId : downloadIds) {
            this.deleteDownload(downloadId);
        }
    }

    /**
     * Works for live and idle downloads alike. With no live downloader, a temporary one is built
     * from the record's path and URL so stop and release still run for it. The record is then
     * removed and db.json rewritten.
     */
    public void deleteDownload(String downloadId) {
        if ((downloadRecords == null) || (downloadRecords.length() == 0))
            return;

        JSONObject record = downloadRecords.optJSONObject(downloadId);
        if (record == null) return;

        AbstractDownloader downloader = ((downloaders == null) || (downloaders.size() <= 0)) ? null : downloaders.get(downloadId);
        if (downloader == null) {
            downloader = instantiateDownloader(App.instance, downloadId);
            String downloadPath = record.optString("downloadPath");
            downloader.setDownloadPath((downloadPath != null) ? downloadPath : getDownloadDirectory());
            downloader.setPort(26260);
            downloader.setUrl(record.optString("url"));
            downloader.listener = this;
        }

        downloader.stop();
        if (downloaders != null)
            downloaders.remove(downloadId);

        downloader.release();
        removeRecord(downloadId);
    }

    protected void removeRecord(String downloadId) {
        // db.json is rewritten only when the id was present.
        if (downloadRecords.has(downloadId)) {
            downloadRecords.remove(downloadId);
            FileUtils.writeFile(databaseFile, downloadRecords.toString());
        }
    }

    public DownloadEntry getDownloadEntry(String downloadId) {
        if (downloadId == null) return null;

        // The entry wraps the stored record object itself, so it reflects later updates to that
        // record.
        JSONObject data = downloadRecords.optJSONObject(downloadId);
        if (data == null) return null;

        return new DownloadEntry(data);
    }

    public DownloadEntry getEntry(String downloadId) {
        return getDownloadEntry(downloadId);
    }

    protected JSONObject getRecord(String downloadId) {
        return (downloadRecords.has(downloadId)) ? downloadRecords.optJSONObject(downloadId) : null;
    }

    /**
     * Uses removable external storage only when the USE_SD_CARD preference is set and such a
     * folder exists; otherwise it uses the app's internal files folder. Either way the result is
     * base/elife/downloads. Only the parent elife folder is created here, and a failure to create
     * it is just logged.
     */
    protected String getDownloadDirectory() {
        String path;

        if (PrefsHelper.getBooleanPref("USE_SD_CARD")) {
            File folder;

            if ((folder = findExternalStorageDir()) != null) {
                Log.d("MRO_TAG", "STORAGES --> external -->" + folder.getAbsolutePath());
                File targetSurface = new File(folder + "/elife/downloads/");
                path = targetSurface.getAbsolutePath();
                Log.d(this.logTag, "url=" + path);

                File parent = targetSurface.getParentFile();
                if (!parent.exists()) {
                    if (!parent.mkdirs()) {
                        Log.e("Error", "Create folder error");
                    }
                }
                return path;
            }
        }

        File targetSurface = new File(App.instance.getFilesDir() + "/elife/downloads/");
        path = targetSurface.getAbsolutePath();
        Log.d(this.logTag, "url=" + path);

        File parent = targetSurface.getParentFile();

        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                Log.e("Error", "Create folder error");
            }
        }
        return path;
    }

    public float getDownloadProgress(String downloadId) {
        DownloadEntry entry = getDownloadEntry(downloadId);
        // The stored progress is divided by 100, e.g. a stored 45 gives 0.45; an unknown id gives
        // 0.
        return (entry == null) ? 0 : ((float) entry.getProgress() / 100);
    }

    public float getProgress(String downloadId) {
        return getDownloadProgress(downloadId);
    }

    /**
     * With no model or no media files, the callback gets null at once and no request is built.
     * Otherwise the content is authorized, then contentId, contentType and mediaId are posted to
     * /GetDownloadUrl. The callback receives the parsed reply, which is null when the body does
     * not parse. When the reply has a non-empty downloadUrl, a downloadInfo entry is added first.
     */
    public ApiClient requestDownloadUrl(ContentModel contentModel, final JsonObjectCallback jsonObjectCallback) {
        if ((contentModel == null) || (contentModel.hasMediaFiles() == false)) {
            if (jsonObjectCallback != null) jsonObjectCallback.onResult(null);
            return null;
        }

        String contentId = contentModel.getId();
        String contentType = contentModel.getContentTypeName();
        BackendProxy.getInstance().authorizationManager.authorize(contentModel);

        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "contentId", contentId);
        JsonUtils.putString(params, "contentType", contentType);
        JsonUtils.putString(params, "mediaId", contentModel.getPlayableMediaId());

        ApiClient task = LoaderFactory.createWithJson(
                BackendProxy.getInstance().getServiceUrl("/GetDownloadUrl"),
                params,
                new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(String rawData) {
                        JSONObject jsonData = JsonUtils.parseObject(rawData);

                        if ((jsonData != null) && jsonData.has("downloadUrl") && !jsonData.optString("downloadUrl").isEmpty()) {
                            JsonUtils.putJson(jsonData, "downloadInfo", loadRecord(jsonData.optString("downloadUrl")));
                            if (jsonObjectCallback != null)
                                jsonObjectCallback.onResult(jsonData);
                        } else if (jsonObjectCallback != null)
                            jsonObjectCallback.onResult(jsonData);
                    }
                }
        );

        return task;
    }

    /**
     * Returns null when no downloader is live for the id.
     */
    protected AbstractDownloader getActiveDownloader(String downloadId) {
        return downloaders.get(downloadId);
    }

    /**
     * With allUsers, every record is returned. Otherwise only records whose userId equals the
     * current profile id are returned, and none when there is no profile. The stored record
     * objects are returned, not copies.
     */
    public JSONArray listDownloads(boolean allUsers) {
        JSONArray result = new JSONArray();

        JSONObject info;
        String downloadId;
        Iterator<String> iterator = downloadRecords.keys();
        String userId, accountId = getCurrentUserId();

        while (iterator.hasNext()) {
            downloadId = iterator.next();
            info = downloadRecords.optJSONObject(downloadId);

            if (info == null) continue;
            userId = info.optString("userId");
            if ((allUsers == true) || ((userId != null) && (accountId != null) && userId.equals(accountId)))
                result.put(info);
        }

        return result;
    }


    /**
     * Prefers the first non-null entry of getExternalFilesDirs that Android reports as removable.
     * If none is, it returns the first entry when the primary external storage is removable, else
     * null, so non-removable storage is never chosen.
     */
    protected File findExternalStorageDir() {
        File folder = null;
        File[] externalDirs = ContextCompat.getExternalFilesDirs(App.instance, null);
        if ((externalDirs != null) && (externalDirs.length > 0)) {

            Boolean isRemovable = null;
            for (int i = 0, l = externalDirs.length; i < l; ++i) {
                File f = externalDirs[i];
                if (f != null) {
                    Log.d("MRO_TAG", "STORAGES --> " + i + "-->" + f.getAbsolutePath());

                    try {
                        isRemovable = Environment.isExternalStorageRemovable(f);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if ((isRemovable != null) && isRemovable) {
                        folder = f;
                        break;
                    }
                }
            }

            if (folder == null) {
                try {
                    isRemovable = Environment.isExternalStorageRemovable();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if ((isRemovable != null) && isRemovable)
                    return externalDirs[0];
            }
        }
        return folder;
    }

    /**
     * Returns the playbackUrl stored when the current profile's download of this content
     * completed, or null when the content id, download id or record is missing.
     */
    public String getPlaybackUrl(String contentId) {
        if (contentId == null)
            return null;

        String downloadId = buildDownloadId(contentId);
        if (downloadId == null)
            return null;

        JSONObject info = downloadRecords.optJSONObject(downloadId);
        if (info == null)
            return null;

        return JsonUtils.optString(info, "playbackUrl");
    }

    // Helpers
    public String getOwnedDownloadId(String contentId) {
        String downloadId = buildDownloadId(contentId);
        if (downloadId == null)
            return null;

        JSONObject downloadInfo = downloadRecords.optJSONObject(downloadId);
        if (downloadInfo == null)
            return null;

        String currentUserId = getCurrentUserId();
        String userId = downloadInfo.optString("userId");
        if ((currentUserId == null) || (userId == null) || (currentUserId.equals(userId) == false))
            return null;

        return downloadId;
    }

    public String getDownloadId(String contentId) {
        return getOwnedDownloadId(contentId);
    }

    /**
     * Same profile filter as listDownloads, but returns the record keys.
     */
    public JSONArray listDownloadIds(boolean allUsers) {
        JSONArray result = new JSONArray();

        JSONObject info;
        String downloadId;
        Iterator<String> iterator = downloadRecords.keys();
        String userId, accountId = getCurrentUserId();

        while (iterator.hasNext()) {
            downloadId = iterator.next();
            info = downloadRecords.optJSONObject(downloadId);

            if (info == null) continue;
            userId = info.optString("userId");
            if ((allUsers == true) || ((userId != null) && (accountId != null) && userId.equals(accountId)))
                result.put(downloadId);
        }

        return result;
    }


    /**
     * The current profile's id is the owner id used in download ids and in each record's userId;
     * it is null when no profile is selected.
     */
    protected String getCurrentUserId() {
        ProfileModel profileModel = BackendProxy.getInstance().profileListManager.getCurrentProfile();
        if (profileModel != null) return profileModel.getId();

        return null;
    }

    /**
     * True when the current profile owns at least one record.
     */
    public boolean hasAnyDownloads() {
        JSONArray downloads = listDownloadIds(false);
        return (downloads != null) && (downloads.length() > 0);
    }

}
