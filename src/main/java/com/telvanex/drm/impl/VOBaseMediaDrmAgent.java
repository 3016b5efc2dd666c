package com.telvanex.drm.impl;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.media.MediaDrm.KeyStatus;
import android.media.MediaDrm.OnExpirationUpdateListener;
import android.media.MediaDrm.OnKeyStatusChangeListener;
import android.media.NotProvisionedException;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.telvanex.common.VOUtils;
import com.telvanex.drm.VOCommonDrmAgent;
import com.telvanex.drm.VOMediaDrmAgent;
import com.telvanex.exceptions.VOException;
import com.telvanex.exceptions.VOStatusCode;
import com.telvanex.voplayer.DrmRequest;
import com.telvanex.voplayer.VOPlayer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements most of the logic for {@link MediaDrm} agents
 * and is subclassed by the final agent class for each DRM system.
 *
 */
public abstract class VOBaseMediaDrmAgent extends DrmAgent implements
        VOMediaDrmAgent, VOPlayer.OnInformationListener,
        VOPlayer.OnErrorListener, VOPlayer.OnPreparedListener {

    /**
     * Set before the helper player starts and cleared by onError, onInformation(3002), onPrepared
     * or resetState; runLicenseRequest polls it.
     */
    private volatile boolean waitingForPrepare;
    private RightsOperation action;
    private DrmRightsInfo rightsInfo;
    private String userAgent;
    private boolean errorOccurred;
    private boolean prepared;

    protected UUID schemeUuid;
    protected String storeFileName;
    protected boolean released;
    protected boolean initialized;

    protected int securityLevel;
    protected long validityThreshold;
    protected long durationThreshold;
    protected EDrmLicenseAcquisitionType acquisitionType;
    protected EDrmLicenseRenewKeyPolicy renewKeyPolicy;
    /**
     * Every session started by processRequest and not yet dropped; findSession looks event targets
     * up here.
     */
    protected ArrayList<VOMediaDrmSession> sessions;
    /**
     * Sessions replaced as current, oldest first; trimmed to maxSessions by setCurrentSession.
     */
    protected ArrayList<VOMediaDrmSession> staleSessions;
    /**
     * Count of session completions still awaited before deferred events are flushed: 1 in
     * single-session mode, otherwise the number of queued items not yet dispatched.
     */
    protected Integer remainingRequests;
    /**
     * Index of the next queued item to consider, so repeated dispatchPendingItems calls never
     * revisit an item.
     */
    protected int processedIndex;
    protected boolean multiSessionEnabled;
    /**
     * Per event code, how often the event was held back while other requests were pending; indexes
     * 0 to 17 cover every code onDrmEvent handles.
     */
    protected int eventCounts[] ;
    /**
     * Per event code, how often it reached the listener in the current batch; used to forward
     * event 2 only once.
     */
    protected int dispatchedEvents[];
    protected int maxSessions;
    protected DrmEventListener eventListener;

    protected OnMediaDrmAgentListener listener;
    protected VOMediaDrmSession currentSession;
    protected MediaDrm mediaDrm;
    protected MediaCrypto videoCrypto;
    protected MediaCrypto audioCrypto;
    protected JSONObject rightsStore;
    protected Map<UUID, Integer> keyStatuses;

    protected static int sharedCounter;
    private ArrayList<DrmRequest> mediaItems;


    /**
     * Constructs a new VOBaseMediaDrmAgent.
     * @param cx an Android {@link Context} object
     * @param type the base DRM type of the agent
     * @param scheme the {@link UUID} of the DRM scheme
     * @param store the file name of the rights store
     * @param player the player which instantiated the agent
     * @param contentId the content identifier
     */
    public VOBaseMediaDrmAgent(Context cx, EDrmType type, UUID scheme, String store,
                        VOPlayer player, String contentId) {

        super(cx, type, player);

        schemeUuid = scheme;
        storeFileName = store;
        waitingForPrepare = false;
        released = false;
        initialized = false;
        errorOccurred = false;
        prepared = false;
        listener = null;
        currentSession = null;
        mediaDrm = null;
        videoCrypto = null;
        audioCrypto = null;
        keyStatuses = null;
        rightsStore = null;
        securityLevel = 0;
        validityThreshold = 0;
        // Minutes, per setLicenseDurationThreshold.
        durationThreshold = 60L;
        acquisitionType = EDrmLicenseAcquisitionType.PERSISTENT;
        renewKeyPolicy = EDrmLicenseRenewKeyPolicy.AUTOMATIC;
        action = RightsOperation.UNKNOWN;
        // A missing or unreadable file yields whatever RightsStore.load returns; storeKey and
        // deleteStore tolerate a null store.
        rightsStore = RightsStore.load(this.context, store);
        rightsInfo = null;
        userAgent = null;
        multiSessionEnabled = false;
        sessions = new ArrayList<VOMediaDrmSession>();
        staleSessions = new ArrayList<VOMediaDrmSession>();
        remainingRequests = 0;
        mediaItems = new ArrayList<DrmRequest>();
        processedIndex = 0;
        keyStatuses = new HashMap<UUID, Integer>();
        eventCounts = new int[18];
        dispatchedEvents = new int[18];
        // Up to 8 replaced sessions stay open; the ninth stale one causes the oldest to be
        // released.
        maxSessions = 8;
        eventListener = null;
    }

    /**
     * Checks whether a crypto scheme is supported.
     * @param uuid the UUID of the crypto scheme to check.
     * @return true if the crypto scheme is supported.
     */
    public static boolean isSchemeSupported(UUID uuid) {
        return android.media.MediaDrm.isCryptoSchemeSupported(uuid);
    }

    /**
     * Returns the internal action code for a given operation.
     * @param op the {@link RightsOperation} to be converted
     * @return the internal action code
     */
    private static int operationCode(RightsOperation op) {
        // The codes are fixed per constant, so reordering RightsOperation does not change what the
        // helper player receives.
        switch (op) {
            case UNKNOWN:
                return 0;
            case ACQUIRE:
                return 1;
            case DELETE:
                return 2;
            case INFO:
                return 3;
        }

        // Only reached for a constant missing from the switch; it then behaves like UNKNOWN.
        return 0;
    }


    protected abstract VOBaseMediaDrmAgent createAgent(VOPlayer player);

    /**
     * Returns an appropriate subclass of {@link VOMediaDrmSession} for this
     * agent
     * @param cx an Android {@link Context} object
     * @param req the associated {@link DrmRequest}
     * @param listener {@link VOMediaDrmSession.OnMediaDrmSessionListener}
     * @return a new {@link VOMediaDrmSession} instance for this agent
     */
    protected abstract VOMediaDrmSession createSession(Context cx, DrmRequest req,
                                                       VOMediaDrmSession.OnMediaDrmSessionListener listener);

    /**
     * For DRM systems which support hardware security levels, returns
     * the maximum level supported.
     * @return an int which identifies the maximum security level supported by
     * the DRM agent
     */
    @Override
    public abstract int getMaxSecurityLevel();

    @Override
    public String getMaxSecurityLevelString() {
        return DrmAgent.buildSecurityLevelProperty(this.getMaxSecurityLevel());
    }

    /**
     * Returns a {@link VOMediaDrmSession} instance matching a given session ID
     * @param sessionId byte array containing the session ID
     * @return the {@link VOMediaDrmSession} instance matching the given session ID
     * or null if no match was found
     */
    private VOMediaDrmSession findSession(byte[] sessionId) {
        // Byte arrays compare by identity, so ids are matched by content; a null or unknown id
        // matches nothing and yields null.
        ArrayList<VOMediaDrmSession> list = this.sessions;
        if (list == null) {
            return null;
        }
        synchronized (list) {
            if (this.sessions == null || this.sessions.size() <= 0) {
                return null;
            }

            for (int i = 0; i < this.sessions.size(); i++) {
                VOMediaDrmSession session = this.sessions.get(i);
                if (session != null && session.sessionId != null && Arrays.equals(session.sessionId, sessionId)) {
                    return session;
                }
            }

            return null;
        }
    }

    /**
     * Performs release actions synchronously.
     */
    private void releaseResources() {
        // Set first so callbacks, enqueue, initDrm and processRequest that check released stop
        // touching resources being torn down.
        if (this.released) return;
        this.released = true;

        synchronized(this.sessions) {
            for (int i = 0; i < this.sessions.size(); i++) {
                this.sessions.get(i).release();
            }

            this.sessions.clear();
            // From here on sessions is null, so any later code that locks or iterates it must
            // check released or null first.
            this.sessions = null;

            // Called while holding the sessions lock; resetState also takes this agent's monitor.
            this.resetState();

            // Sessions are released before the MediaDrm object.
            if (this.mediaDrm != null) {
                this.mediaDrm.release();
                this.mediaDrm = null;
            }
        }
    }

    /**
     * Returns the {@link DrmRightsInfo} object associated with the current
     * session, if any.
     * @return the {@link DrmRightsInfo} object, or null
     */
    private DrmRightsInfo getSessionRightsInfo() {
        if (this.currentSession != null && this.currentSession.isLicenseInfoReady()) {
            return this.currentSession.getLicenseInfo();
        }

        return null;
    }

    /**
     * Runs a license request in order to acquire, query or delete rights.
     * The operation is blocking.
     * @throws VOException if there was an error
     */
    private synchronized void runLicenseRequest() {
        // A separate helper player in update-rights mode performs the operation; this agent
        // listens to it so its callbacks end the wait below.
        VOPlayer player = new VOPlayer(this.context);

        player.internalSetUpdateRightsMode(operationCode(this.action));
        player.setOnInformationListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);

        if (this.userAgent != null) {
            player.setUserAgent(this.userAgent);
        }

        try {
            player.setDataSource(this.mediaSource.getStreamUri());
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            DrmHelperUtils.throwVOException(VOStatusCode.ERROR_FILE_ACCESS);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            player.release();
            DrmHelperUtils.throwVOException(VOStatusCode.ERROR_BAD_ARGUMENTS);
        }

        // The helper gets a fresh agent of the same subclass with this agent's license settings,
        // so its request uses the same URL, headers, cookies and security level.
        VOBaseMediaDrmAgent drm = createAgent(player);
        drm.setLicenseAcquisitionURL(this.getLicenseAcquisitionURL());
        drm.setLicenseAcquisitionURLParameters(this.getLicenseAcquisitionURLParameters());
        drm.setLicenseAcquisitionCookies(this.getLicenseAcquisitionCookies());
        drm.setLicenseAcquisitionCustomHeaders(this.getLicenseAcquisitionCustomHeaders());
        drm.setLicenseAcquisitionType(this.getLicenseAcquisitionType());
        drm.setLicenseValidityThreshold(this.getLicenseValidityThreshold());
        drm.setSecurityLevel(this.getSecurityLevel());
        drm.contentIdentifier = this.contentIdentifier;
        drm.securityGateway = this.securityGateway;
        // The helper agent's processRequest turns this action into the session mode.
        drm.setAction(this.action);
        // Armed before prepareAsync so a fast callback is not overwritten afterwards.
        this.waitingForPrepare = true;
        this.errorOccurred = false;
        this.prepared = false;
        player.prepareAsync();

        // block until the helper player reports the end of the operation
        while (this.waitingForPrepare) {
            try {
                if (!this.released) {
                    Thread.sleep(50);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The rights must be read from the helper's agent before the helper player is released.
        if (this.action == RightsOperation.INFO) {
            this.rightsInfo = player.internalGetCurrentMediaDrmAgent().getSessionRightsInfo();
        }

        player.release();

        // Ending through onPrepared instead of onInformation(3002) or onError is reported as
        // ERROR_DRM_CONTENT_NOT_RECOGNIZED.
        if (this.prepared) {
            DrmHelperUtils.throwVOException(VOStatusCode.ERROR_DRM_CONTENT_NOT_RECOGNIZED);
        }

        // An INFO request with no rights returns quietly, even after an error, so getRightsInfo
        // returns null.
        if (this.action == RightsOperation.INFO && this.rightsInfo == null) return;

        if (this.errorOccurred) {
            DrmHelperUtils.throwVOException(VOStatusCode.ERROR_GENERAL_FAILURE);
        }
    }

    /**
     * Returns a {@link MediaCrypto} instance for the given content type
     * @param type the {@link EContentType} (possible values: VIDEO, AUDIO)
     * @return a {@link MediaCrypto} instance
     */
    public synchronized MediaCrypto getMediaCrypto(EContentType type) {
        if (this.currentSession != null) {
            return this.currentSession.getMediaCrypto(type);
        }

        return null;
    }

    /**
     * Sets the currently active {@link VOMediaDrmSession} for this agent and
     * releases the oldest stale sessions above the threshold.
     * @param session the new {@link VOMediaDrmSession} instance
     */
    public synchronized void setCurrentSession(VOMediaDrmSession session) {
        VOMediaDrmSession previous;

        previous = this.currentSession;
        this.currentSession = session;

        // Event 6 is sent to the listener whenever the new session supports offline use.
        if (this.currentSession.supportsOffline() && this.listener != null) {
            this.listener.onDrmEvent(6);
        }

        // ACQUIRE and INFO sessions leave the crypto objects untouched.
        switch (action) {
            case ACQUIRE:
            case INFO:
                break;
            default:
                // The first session supplies both crypto objects; later ones rebind the existing
                // objects instead, which needs API 23.
                if (previous == null) {
                    this.videoCrypto = this.currentSession.getMediaCrypto(EContentType.VIDEO);
                    this.audioCrypto = this.currentSession.getMediaCrypto(EContentType.AUDIO);
                } else if (Build.VERSION.SDK_INT >= 23) {
                    try {
                        if (this.videoCrypto == null) {
                            this.videoCrypto = this.currentSession.getMediaCrypto(EContentType.VIDEO);
                        }
                        if (this.audioCrypto == null) {
                            this.audioCrypto = this.currentSession.getMediaCrypto(EContentType.AUDIO);
                        }
                        this.videoCrypto.setMediaDrmSession(this.currentSession.sessionId);
                        this.audioCrypto.setMediaDrmSession(this.currentSession.sessionId);
                    } catch (Exception e) {

                    }
                }
                break;
        }

        // Passing the current session again does not mark it stale.
        if (previous != null && previous != currentSession) {
            this.staleSessions.add(previous);
        }

        // Drops the oldest stale sessions from both lists and releases them until at most
        // maxSessions remain.
        while (this.maxSessions < this.staleSessions.size()) {
            VOMediaDrmSession head = this.staleSessions.remove(0);
            this.sessions.remove(head);
            if (head != null) {
                head.release();
            }
        }
    }

    /**
     * Used by subclasses to create a new session and dispatch a {@link DrmRequest}
     * to it.
     * @param request the {@link DrmRequest} to be dispatched
     */
    protected void processRequest(DrmRequest request) {
        if (request == null) {
            return;
        }

        // initDrm runs only once; if it failed, eventListener is null when the session is created.
        this.initDrm();
        VOMediaDrmSession session = this.createSession(this.context, request,
                this.eventListener);

        switch (this.action) {
            case ACQUIRE:
                session.setMode(VOMediaDrmSession.EPlaybackMode.MODE_QUERY);
                break;
            case DELETE:
                session.setMode(VOMediaDrmSession.EPlaybackMode.MODE_RELEASE);
                break;
            case INFO:
                session.setMode(VOMediaDrmSession.EPlaybackMode.MODE_INFO);
                break;
            case UNKNOWN:
                session.setMode(VOMediaDrmSession.EPlaybackMode.MODE_PLAYBACK);
                break;
        }

        // After release the new session is neither registered nor started.
        if (this.released) return;

        synchronized (this.sessions) {
            this.sessions.add(session);
        }

        // Started only after being added, so its first events can be found by findSession.
        session.restartSession();
    }

    /**
     * Sets the listener which will receive DRM-related events.
     * @param listener an {@link OnMediaDrmAgentListener} instance
     */
    public synchronized void setDrmAgentListener(OnMediaDrmAgentListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the DRM operation to be performed by the agent.
     * @param action the {@link RightsOperation} to perform
     */
    public void setAction(RightsOperation action) {
        this.action = action;
    }

    /**
     * Stores a DRM key set ID for persistent use.
     * @param id the content ID for which the key is to be stored
     * @param keySetId the DRM key set ID
     */
    protected void storeKey(byte[] id, byte[] keySetId) {
        if (this.released) {
            return;
        }

        if (this.rightsStore == null) {
            return;
        }

        try {
            // A null or empty key set id deletes the entry for this content id instead of storing
            // it.
            if (keySetId == null || keySetId.length <= 0) {
                this.rightsStore.remove(VOUtils.bytesToHex(id));
            } else {
                this.rightsStore.put(VOUtils.bytesToHex(id), VOUtils.bytesToHex(keySetId));
            }

            // The whole store is rewritten on every call; I/O or JSON errors are dropped and the
            // in-memory store may then differ from the file.
            File out = new File(this.context.getFilesDir(), this.storeFileName);
            FileWriter writer = new FileWriter(out);
            try {
                writer.write(this.rightsStore.toString());
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            return;
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Sets the HTTP user agent string to be used by the helper player.
     * @param userAgent the HTTP user agent string to use
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Enqueues a {@link DrmRequest} for DRM processing.
     * @param req the {@link DrmRequest} to be queued
     * @return true if the request has been successfully queued, or false
     * otherwise
     */
    public boolean enqueue(DrmRequest req) {
        if (this.released) {
            return false;
        }

        // req must be non-null; invalid requests are refused.
        if (!req.isValid()) {
            return false;
        }

        synchronized (this.mediaItems) {
            // Duplicates, by DrmRequest.equals, are refused so one item is not processed twice.
            if (this.mediaItems.contains(req)) {
                return false;
            }

            this.mediaItems.add(req);
        }

        return true;
    }

    /**
     * Asynchronously starts the release actions for this agent.
     */
    public synchronized void releaseAsync() {
        if (!this.released) {
            // releaseResources ignores repeat calls, so a second release thread does nothing.
            new ReleaseThread().start();
        }
    }

    /**
     * Acquires rights, i.e. persistent licenses, for this content.
     * @throws VOException if an error occurred
     */
    @Override
    public synchronized void acquireRights() throws VOException {
        // Blocks until the helper player finishes.
        this.action = RightsOperation.ACQUIRE;
        this.runLicenseRequest();
    }

    /**
     * Deletes rights, i.e. persistent licenses, for this content.
     */
    @Override
    public synchronized void deleteRights() {
        this.action = RightsOperation.DELETE;
        this.runLicenseRequest();
    }

    /**
     * Deletes the entire rights store.
     * This will dispose of all rights, both for this content and whatever else
     * was stored within.
     */
    @Override
    public synchronized void deleteStore() {
        // An empty or missing store leaves the file untouched.
        if (this.rightsStore == null || this.rightsStore.length() < 1) return;

        @SuppressWarnings("unchecked")
        Iterator<String> keys = this.rightsStore.keys();
        String hex;
        byte[] keySetId;
        byte[] sessionId = null;
        boolean waiting = true;
        MediaDrm drm = null;

        // A separate MediaDrm instance is used, so this works even when the agent never
        // initialized its own.
        try {
            drm = new MediaDrm(this.schemeUuid);
        } catch (Exception e) {

        }

        if (drm == null) {
            DrmHelperUtils.throwVOException(VOStatusCode.ERROR_NOT_SUPPORTED);
        }

        // After a NotProvisionedException the loop stops, since later entries would fail the same
        // way; the file is still deleted.
        while (keys.hasNext() && waiting) {
            String key = keys.next();
            keySetId = null;

            try {
                hex = this.rightsStore.getString(key);

                if (hex != null && hex.length() > 0) {
                    keySetId = VOUtils.hexStringToByteArray(hex);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Entries without a usable hex key set id are skipped.
            if (keySetId == null || keySetId.length < 1) {
                continue;
            }

            sessionId = null;

            // Restoring the key set into a fresh session and removing it there disposes of the
            // persisted license; other failures skip just that entry.
            try {
                sessionId = drm.openSession();
                drm.restoreKeys(sessionId, keySetId);
                drm.removeKeys(sessionId);
            } catch (NotProvisionedException e) {
                e.printStackTrace();
                waiting = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The session is closed whether or not restore and remove succeeded.
            if (sessionId != null) {
                drm.closeSession(sessionId);
            }
        }

        if (drm != null) {
            drm.release();
        }

        File dir = this.context.getFilesDir();

        if (dir != null) {
            File file = new File(dir.getAbsolutePath(), this.storeFileName);
            // A failed delete throws ERROR_FILE_ACCESS and leaves rightsStore as it was in memory.
            if (!file.delete()) {
                DrmHelperUtils.throwVOException(VOStatusCode.ERROR_FILE_ACCESS);
            }
        }

        // Reloads from the now-missing file, so the agent continues with whatever RightsStore.load
        // returns for it.
        this.rightsStore = RightsStore.load(this.context, this.storeFileName);
    }

    /**
     * Asks the current session to persist its license when persistent
     * licenses are in use.
     */
    public void storeCurrentLicense() {
        // Read once so the check and the call use the same session.
        VOMediaDrmSession session = this.currentSession;

        if (session != null && EDrmLicenseAcquisitionType.PERSISTENT == this.acquisitionType) {
            session.persistLicense();
        }
    }

    /**
     * Must be set before dispatchPendingItems, which reads it to size remainingRequests and choose
     * which items to process.
     */
    @Override
    public void enableMultiDrmSession() {
        this.multiSessionEnabled = true;
    }

    /**
     * Returns the rights information for this content.
     * @return the rights information, or null if none is available
     */
    @Override
    public synchronized VOCommonDrmAgent.VODrmRightsInfo[] getRightsInfo() {
        this.action = RightsOperation.INFO;
        this.runLicenseRequest();

        if (this.rightsInfo != null) {
            return new DrmRightsInfo[]{ this.rightsInfo };
        }

        return null;
    }

    /**
     * Sets the content identifier.
     * @param contentId the content identifier to be set
     */
    @Override
    public synchronized void setContentIdentifier(String contentId) {
        this.contentIdentifier = contentId;
    }

    /**
     * Sets the requested security level.
     * @param securityLevel an int code which identifies the requested
     * security level
     */
    @Override
    public void setSecurityLevel(int securityLevel) {
        this.securityLevel = securityLevel;
    }

    /**
     * A live session's actual level overrides the requested one until release.
     */
    @Override
    public int getSecurityLevel() {
        int ret;

        ret = this.securityLevel;

        if (this.currentSession != null && !this.released) {
            ret = this.currentSession.getSecurityLevel();
        }

        return ret;
    }

    @Override
    public String getSecurityLevelString() {
        return DrmAgent.buildSecurityLevelProperty(this.getSecurityLevel());
    }

    @Override
    public boolean isSupported() {
    	return VOBaseMediaDrmAgent.isSchemeSupported(this.schemeUuid);
    	
    }
    
    public RightsOperation getAction() {
        return this.action;
    }

    /**
     * Initializes the internal {@link MediaDrm} object and sets up predefined
     * listeners.
     */
    protected synchronized void initDrm() {
        // If MediaDrm construction fails, initialized stays false and the next call tries again.
        if (this.initialized) {
            return;
        }

        if (this.released) {
            return;
        }

        try {
            this.mediaDrm = new MediaDrm(this.schemeUuid);
            // Failure to set this property is swallowed as well; the agent then goes on without
            // it.
            this.mediaDrm.setPropertyString("sessionSharing", "enable");
        } catch (Exception e) {

        }

        if (this.mediaDrm != null) {
            // On API 23+ one KeyStatusListener receives plain events, key status changes and
            // expiration updates; it also serves as the session listener.
            if (Build.VERSION.SDK_INT >= 23) {
                this.eventListener = new KeyStatusListener();
                this.mediaDrm.setOnKeyStatusChangeListener((OnKeyStatusChangeListener) this.eventListener, null);
                this.mediaDrm.setOnExpirationUpdateListener((OnExpirationUpdateListener) this.eventListener, null);
                this.mediaDrm.setOnEventListener(this.eventListener);
            } else {
                this.eventListener = new DrmEventListener();
                this.mediaDrm.setOnEventListener(this.eventListener);
            }

            this.initialized = true;
        }
    }

    public boolean isMultiDrmSessionEnabled() {
        return this.multiSessionEnabled;
    }

    /**
     * Dispatches all pending {@link DrmRequest} objects that have been queued.
     */
    public void dispatchPendingItems() {
        DrmRequest item;

        if (this.released) {
            return;
        }

        if (this.mediaItems == null) {
            return;
        }

        synchronized (this.mediaItems) {
            // In multi-session mode one completion per item not yet dispatched is expected.
            this.remainingRequests = (!this.multiSessionEnabled) ? 1 : this.mediaItems.size() - this.processedIndex;

            for (int i = this.processedIndex; i < this.mediaItems.size(); i++) {
                item = this.mediaItems.get(i);
                // Advanced for skipped items too, so they are never considered again.
                this.processedIndex++;

                // in single-session mode, only an item with a video header or the last item is processed
                int min = (!this.multiSessionEnabled) ? this.mediaItems.size() - 1 : this.mediaItems.size();
                // With three items and no video header, items 0 and 1 are skipped and item 2 is
                // processed because i equals min.
                if (!this.multiSessionEnabled && item.getVideoHeader() == null && i < min) {
                    continue;
                }

                if (this.released) {
                    return;
                }

                this.processRequest(item);
                // Single-session mode stops after one processed item; a later call resumes at
                // processedIndex.
                if (!this.multiSessionEnabled) return;
            }
        }
    }

    private class ReleaseThread extends Thread {
        @Override
        public void run() {
            VOBaseMediaDrmAgent.this.releaseResources();
        }
    }

    /**
     * Resets all runtime records created by this agent.
     */
    protected synchronized void resetState() {
        // Clearing this lets a blocked runLicenseRequest loop exit.
        this.waitingForPrepare = false;
        this.listener = null;

        if (this.mediaItems != null) {
            synchronized (this.mediaItems) {
                this.processedIndex = 0;
                this.mediaItems.clear();
                // The collections become null; later users rely on the released flag or a null
                // check.
                this.mediaItems = null;
            }
        }

        if (this.keyStatuses != null) {
            synchronized (this.keyStatuses) {
                this.keyStatuses.clear();
                this.keyStatuses = null;
            }
        }

        if (this.staleSessions != null) {
            synchronized (this.staleSessions) {
                this.staleSessions.clear();
                this.staleSessions = null;
            }
        }

        if (this.currentSession != null) {
            this.currentSession = null;
        }

        this.remainingRequests = 0;
        Arrays.fill(this.eventCounts, 0);
        Arrays.fill(this.dispatchedEvents, 0);
        this.eventListener = null;
    }

    /**
     * Overrides Player's onError to record errors during license acquisition.
     * @param mp the {@link VOPlayer} associated with the event
     * @param type the code which identifies the error type (unused)
     * @param extra an error code (unused)
     * @return false
     */
    @Override
    public boolean onError(VOPlayer mp, int type, int extra) {
        // Ends the wait and marks the request failed; returning false adds no handling.
        this.waitingForPrepare = false;
        this.errorOccurred = true;
        return false;
    }

    /**
     * Overrides Player's onInformation to know when license acquisition has ended.
     * @param mp the {@link VOPlayer} associated with the event
     * @param what not used
     * @param extra the information code; 3002 ends the wait
     * @return false, nothing is done here
     */
    @Override
    public boolean onInformation(VOPlayer mp, int what, int extra, Object obj) {
        // Only code 3002 ends the wait; other codes leave the helper running.
        if (3002 == extra) {
            this.waitingForPrepare = false;
        }

        return false;
    }

    /**
     * Overrides Player's onPrepared to know when license acquisition has ended.
     * @param mp the {@link VOPlayer} associated with the event
     */
    @Override
    public void onPrepared(VOPlayer mp) {
        // runLicenseRequest reports this path as an error.
        this.waitingForPrepare = false;
        this.prepared = true;
    }

    /**
     * Sets the license acquisition type.
     * Allows using persistent licenses or not.
     * @param type the {@link EDrmLicenseAcquisitionType} value to set
     */
    @Override
    public void setLicenseAcquisitionType(EDrmLicenseAcquisitionType type) {
        this.acquisitionType = type;
    }

    /**
     * Returns the license acquisition type.
     */
    public EDrmLicenseAcquisitionType getLicenseAcquisitionType() {
        return this.acquisitionType;
    }

    /**
     * Sets the license validity threshold.
     * @param minutes the threshold to be set
     */
    @Override
    public void setLicenseValidityThreshold(long minutes) {
        this.validityThreshold = minutes;
    }

    /**
     * Retrieves the license validity threshold.
     * @return the threshold
     */
    public long getLicenseValidityThreshold() {
        return this.validityThreshold;
    }

    /**
     * Sets the license duration threshold.
     * @param minutes the threshold to be set
     */
    @Override
    public void setLicenseDurationThreshold(long minutes) {
        this.durationThreshold = minutes;
    }

    /**
     * Sets the license key renewal policy.
     * @param policy the {@link EDrmLicenseRenewKeyPolicy} to set
     */
    @Override
    public void setLicenseRenewKeyPolicy(EDrmLicenseRenewKeyPolicy policy) {
        this.renewKeyPolicy = policy;
    }

    /**
     * Sets the URL that will be used to perform a license acquisition request.
     * If the current session has a pending renewal, it is processed again on a
     * new thread.
     * @param url the HTTP URL of the license acquisition server
     */
    @Override
    public synchronized void setLicenseAcquisitionURL(String url) {
        super.setLicenseAcquisitionURL(url);

        // A renewal that was held back is retried once a URL is set, on its own thread so the
        // caller does not block.
        if (this.currentSession != null && this.currentSession.renewalPending) {
            final VOMediaDrmSession session = this.currentSession;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    session.processMode();
                    // Cleared only after processMode returns.
                    session.renewalPending = false;
                }
            }).start();
        }
    }

    /**
     * Enables or disables the use of the VO security gateway.
     * @param value true to use the security gateway
     */
    @Override
    public synchronized void useVOSecurityGateway(boolean value) {
        this.securityGateway = value;
    }

    @SuppressWarnings("deprecation")
    @RequiresApi(api=Build.VERSION_CODES.JELLY_BEAN_MR2)
    private class DrmEventListener implements MediaDrm.OnEventListener, VOMediaDrmSession.OnMediaDrmSessionListener {
        @Override
        public void onEvent(@NonNull MediaDrm mediaDrm, @Nullable byte[] sessionId,
                            int event, int extra, @Nullable byte[] data) {
            if (VOBaseMediaDrmAgent.this.released) {
                return;
            }

            // Events for sessions no longer listed are dropped.
            VOMediaDrmSession session = VOBaseMediaDrmAgent.this.findSession(sessionId);

            if (session != null) {
                session.handleDrmEvent(event, extra, data);
            }
        }

        private void notifyListener(int event) {
            if (VOBaseMediaDrmAgent.this.listener != null) {
                VOBaseMediaDrmAgent.this.listener.onDrmEvent(event);
            }

            // Counted even without a listener, so event 2 stays suppressed until the counters are
            // reset.
            VOBaseMediaDrmAgent.this.dispatchedEvents[event]++;
        }

        // flushes the events deferred while other requests were still pending
        private void handleEvent(int event) {
            // Runs when the last pending request finishes and flushes what was deferred.
            switch (event) {
                case 0:
                    // A deferred 3 is sent before event 0.
                    if (VOBaseMediaDrmAgent.this.eventCounts[3] > 0) {
                        notifyListener(3);
                    }
                    notifyListener(event);
                    break;
                case 1:
                case 4:
                case 5:
                    // The failure code is sent only when no 0 or no 3 was deferred; otherwise the
                    // deferred 3 and 0 are sent instead.
                    if (VOBaseMediaDrmAgent.this.eventCounts[0] == 0) {
                        notifyListener(event);
                    } else if (VOBaseMediaDrmAgent.this.eventCounts[3] == 0) {
                        notifyListener(event);
                    } else {
                        if (VOBaseMediaDrmAgent.this.eventCounts[3] > 0) {
                            notifyListener(3);
                        }
                        if (VOBaseMediaDrmAgent.this.eventCounts[0] > 0) {
                            notifyListener(0);
                        }
                    }
                    break;
                case 3:
                    notifyListener(event);
                    if (VOBaseMediaDrmAgent.this.eventCounts[0] > 0) {
                        notifyListener(0);
                    }
                    break;
                default:
                    break;
            }

            // All counters restart after a flush, so the next batch starts clean and event 2 can
            // be forwarded again.
            Arrays.fill(VOBaseMediaDrmAgent.this.eventCounts, 0);
            Arrays.fill(VOBaseMediaDrmAgent.this.dispatchedEvents, 0);
        }

        @Override
        public synchronized void onDrmEvent(int event, VOMediaDrmSession session) {
            // Sessions that finish after release are released immediately.
            if (VOBaseMediaDrmAgent.this.released) {
                session.release();
                return;
            }

            switch (event) {
                case 0:
                    // With remainingRequests at 3, the first two successes only raise
                    // eventCounts[0] to 2; the third triggers handleEvent(0).
                    VOBaseMediaDrmAgent.this.setCurrentSession(session);
                    VOBaseMediaDrmAgent.this.remainingRequests--;
                    if (VOBaseMediaDrmAgent.this.remainingRequests > 0) {
                        VOBaseMediaDrmAgent.this.eventCounts[event]++;
                    } else {
                        handleEvent(event);
                    }
                    break;
                case 1:
                case 4:
                case 5:
                    if (session != null) {
                        // A failed session is released and dropped from the session list before
                        // counting down.
                        session.release();
                    }
                    if (VOBaseMediaDrmAgent.this.sessions != null) {
                        synchronized (VOBaseMediaDrmAgent.this.sessions) {
                            VOBaseMediaDrmAgent.this.sessions.remove(session);
                        }
                    }
                    VOBaseMediaDrmAgent.this.remainingRequests--;
                    if (VOBaseMediaDrmAgent.this.remainingRequests > 0) {
                        VOBaseMediaDrmAgent.this.eventCounts[event]++;
                    } else {
                        handleEvent(event);
                    }
                    break;
                case 2:
                    // Forwarded at most once per batch.
                    if (VOBaseMediaDrmAgent.this.dispatchedEvents[event] > 0) {
                        return;
                    }
                    notifyListener(event);
                    break;
                case 3:
                    // Deferred without counting down while more than one request remains.
                    if (VOBaseMediaDrmAgent.this.remainingRequests > 1) {
                        VOBaseMediaDrmAgent.this.eventCounts[event]++;
                    } else {
                        handleEvent(event);
                    }
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 16:
                case 17:
                    // Forwarded immediately; codes not listed are ignored.
                    notifyListener(event);
                    break;
            }
        }
    }

    @RequiresApi(api=Build.VERSION_CODES.M)
    private class KeyStatusListener extends DrmEventListener implements OnKeyStatusChangeListener, OnExpirationUpdateListener {
        @Override
        public void onKeyStatusChange(MediaDrm mediaDrm,
                                      byte[] sessionId,
                                      List<KeyStatus> keyInfoList,
                                      boolean hasNewUsableKey) {
            if (VOBaseMediaDrmAgent.this.released) {
                return;
            }

            // Only the latest status per key id, as a UUID, is kept.
            for (KeyStatus status : keyInfoList) {
                byte[] id = status.getKeyId();
                int code = status.getStatusCode();

                synchronized (VOBaseMediaDrmAgent.this.keyStatuses) {
                    VOBaseMediaDrmAgent.this.keyStatuses.put(VOUtils.bytesToUUID(id), code);
                }
            }

            VOMediaDrmSession session = VOBaseMediaDrmAgent.this.findSession(sessionId);

            if (session != null) {
                // The session gets the full list, including keys of other sessions if the platform
                // reports them together.
                session.updateKeyStatus(keyInfoList, hasNewUsableKey);
            }
        }

        @Override
        public void onExpirationUpdate(MediaDrm mediaDrm, byte[] sessionId, long expiryTime) {
            if (VOBaseMediaDrmAgent.this.released) {
                return;
            }

            VOMediaDrmSession session = VOBaseMediaDrmAgent.this.findSession(sessionId);

            if (session != null) {
                // The expiry time is passed unchanged to the owning session.
                session.scheduleLicenseExpiry(expiryTime);
            }
        }
    }

    /**
     * Receives the DRM event codes emitted by the agent.
     */
    public static interface OnMediaDrmAgentListener {
        /**
         * Called when a new DRM-related event occurs.
         * @param tag the event code
         */
        public void onDrmEvent(int tag);
    }

    /**
     * Enum notifying DRMAgent about what operation the user wants to run
     */
    public enum RightsOperation {
        ACQUIRE,
        DELETE,
        INFO,
        UNKNOWN
    }
}
