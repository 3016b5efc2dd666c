/*
 * Manages one MediaDrm session for a piece of protected content. It opens the session, with
 * provisioning and brief retries, then decides by playback mode whether to fetch keys from the
 * license server, restore stored offline keys, remove them, or read their properties, and reports
 * each outcome to a listener as an integer event. Key and provisioning requests go through the
 * inner LicenseRequestHandler as blocking HTTP POSTs, and their replies flow back through
 * onKeyResponse and onProvisionResponse, which hand the bytes to MediaDrm. Keyset ids of
 * persistent licenses are stored through the agent, keyed by the PSSH data. The int fields state
 * and resultCode carry progress and key usability between these calls, and a static count of open
 * sessions is shared by all instances.
 */
package com.telvanex.drm.impl;

import android.media.DeniedByServerException;
import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.os.Build;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.telvanex.common.VOUtils;
import com.telvanex.drm.VOCommonDrmAgent;
import com.telvanex.drm.VOMediaDrmAgent;
import com.telvanex.exceptions.VOException;
import com.telvanex.exceptions.VOStatusCode;
import com.telvanex.voplayer.DrmRequest;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VOMediaDrmSession
{
    protected static int sharedCounter = 0;
    /**
     * Count of sessions opened across all instances. It is raised after each successful
     * openSession and lowered, never below zero, when a session is closed; openSessionWithRetry
     * only retries failures while more than two are open.
     */
    private static int activeSessions = 0;
    protected VOBaseMediaDrmAgent agent = null;
    private UUID drmSchemeUuid = null;
    protected boolean closed = false;
    protected boolean renewalPending = false;
    protected MediaDrm mediaDrm = null;
    private MediaCrypto mediaCrypto = null;
    protected byte[] sessionId = null;
    /**
     * Session progress as an int: 1 after construction and release, 2 while restartSession opens,
     * 3 once a session is open, 4 after keys are provided or restored, and 5 after an error;
     * handleError never overwrites 4.
     */
    protected int state = 0;
    private boolean provisioning = false;
    private OnMediaDrmSessionListener  listener = null;
    protected int requestType = 0;
    protected byte[] initData = null;
    protected boolean retried = false;
    protected long licenseDuration = 0;
    protected long gracePeriod = 0;
    protected byte[] psshData = null;
    protected String mimeType = null;
    protected JSONObject offlineKeys = null;
    protected byte[] keySetId = null;
    /**
     * Key outcome: 0 when reset, 1 when keys turned out unusable, expired or failed to restore,
     * and 2 when they are usable. restartSession reopens the session when it reads 1, and
     * scheduleLicenseExpiry arms no timer on 1.
     */
    protected int resultCode = 0;
    protected long licenseRemaining = -1;
    protected EPlaybackMode mode = EPlaybackMode.MODE_PLAYBACK;
    private VOMediaDrmAgent.EDrmLicenseAcquisitionType acquisitionType = VOMediaDrmAgent.EDrmLicenseAcquisitionType.PERSISTENT;
    protected VOMediaDrmAgent.EDrmLicenseRenewKeyPolicy renewPolicy = VOMediaDrmAgent.EDrmLicenseRenewKeyPolicy.AUTOMATIC;
    private int securityLevel = 0;
    protected ReentrantLock lock = null;
    private DrmRightsInfo licenseInfo = null;
    private boolean licenseInfoLoaded = false;
    /**
     * Set by restoreOfflineKeys on API 23 and above and cleared by updateKeyStatus; the MODE_INFO
     * branch of processMode waits on it before reading key properties.
     */
    protected boolean keyStatusPending = false;
    protected LicenseTimer licenseTimer = null;
    protected LicenseRequestHandler requestHandler = null;
    protected HandlerThread handlerThread = null;


    public interface OnMediaDrmSessionListener {
        void onDrmEvent(int event, VOMediaDrmSession session);
    }

    /**
     * Only persistent acquisition keeps the given license duration; other types leave it at 0. The
     * PSSH comes from the video header when present, otherwise from the audio header, and sets the
     * matching mime type; with no request or no headers psshData and mimeType stay null. The
     * session is not opened here: state becomes 1 and restartSession must be called to open it.
     * The HandlerThread started here is quit in release.
     */
    public VOMediaDrmSession(VOBaseMediaDrmAgent agent, JSONObject offlineKeys, UUID uuid, MediaDrm mediaDrm, VOMediaDrmAgent.EDrmLicenseAcquisitionType acquisitionType, int secuLevel, DrmRequest request, OnMediaDrmSessionListener listener, long duration, long gracePeriod, VOMediaDrmAgent.EDrmLicenseRenewKeyPolicy renewPolicy, String licenseUrl) {
        this.agent = agent;
        this.drmSchemeUuid = uuid;
        this.mediaDrm = mediaDrm;
        this.lock = new ReentrantLock();
        if(acquisitionType == VOMediaDrmAgent.EDrmLicenseAcquisitionType.PERSISTENT) {
            this.licenseDuration = duration;
        }
        this.gracePeriod = gracePeriod;
        this.renewPolicy = renewPolicy;
        this.acquisitionType = acquisitionType;
        this.securityLevel = secuLevel;
        this.offlineKeys = offlineKeys;
        if(request != null) {
            if(null != request.getVideoHeader()) {
                this.psshData = unwrapPssh(request.getVideoHeader());
                this.mimeType = "video/mp4";
            } else if(null != request.getAudioHeader()) {
                this.psshData = unwrapPssh(request.getAudioHeader());
                this.mimeType = "audio/mp4";
            }
        }
        this.listener = listener;
        this.licenseInfo = new DrmRightsInfo();
        resetLicenseInfo();
        this.state = 1;
        requestHandler = new LicenseRequestHandler();
        handlerThread = new HandlerThread("mHandlerThread");
        handlerThread.start();
    }

    /**
     * Opens the MediaDrm session, looks up a stored keyset id for the PSSH, moves to state 3 and
     * runs processMode. A generic failure is retried every 100 ms, but only within 1250 ms of the
     * first attempt and only while more than two sessions are open. For example, a failure 300 ms
     * in with three sessions open loops again, while the same failure with two open goes to
     * handleError. A NotProvisionedException starts provisioning when allowed, otherwise raises
     * event 17, and ends the loop.
     */
    private void openSessionWithRetry(boolean allowProvisioning)
    {
        boolean doRetry = true;
        int counter = 0;
        long timestamp = System.currentTimeMillis();
        resultCode = 0;

        while ((doRetry) && (!closed))
        {
            doRetry = false;

            // The first pass runs at once; each later pass waits 100 ms first.
            if (1 < ++counter){
                try
                {
                     Thread.sleep(100);
                }
                catch(InterruptedException e){}
            }

            try
            {
                openMediaDrmSession();
                // Counted as soon as the session exists, because release lowers the count whenever
                // a session id is held, even when closed is already set.
                ++activeSessions;

                if (closed)
                    return;

                // Offline keysets are indexed by the hex form of the PSSH bytes. A missing entry
                // clears keySetId, so processMode requests a fresh license instead of restoring.
                String key = VOUtils.bytesToHex(psshData);
                if ((offlineKeys != null) && (offlineKeys.has(key)))
                {
                    try
                    {
                        keySetId = VOUtils.hexStringToByteArray(offlineKeys.getString(key));
                    }
                    catch(JSONException e){}
                }
                else
                {
                    keySetId = null;
                }
                state = 3;
                processMode();
            }
            catch (NotProvisionedException e)
            {
                if (allowProvisioning)
                    startProvisioning();
                else
                    notifyEvent(17);
            }
            catch (Exception e)
            {
                // retry briefly while several sessions are open at once
                if (((timestamp + 1250) > System.currentTimeMillis()) && (2 < activeSessions))
                    doRetry = true;
                else
                    handleError(e);
            }

        }
    }

    /**
     * Maps an exception to a listener event. An IOException gives event 4 on the first key attempt
     * and event 5 once retryKeyRequest has run; anything else gives event 1. State then becomes 5
     * unless it is already 4.
     */
    private void handleError(Exception e)
    {
        if (e instanceof IOException)
        {
            if (retried)
                notifyEvent(5);
            else
                notifyEvent(4);
        }
        else
            notifyEvent(1);

        if (state != 4)
            state = 5;
    }

    /**
     * Refuses to start a second provisioning round while one is running, and does nothing after
     * release, which clears requestHandler and mediaDrm. The request is sent synchronously on the
     * calling thread and its reply passed straight to onProvisionResponse, which clears the
     * provisioning flag. A failure while building or sending is reported through handleError as a
     * general failure.
     */
    private void startProvisioning()
    {
        if( (provisioning) || (closed) || (null == this.mediaDrm) || (null == this.requestHandler) )
            return;

        MediaDrm.ProvisionRequest request = null;
        final byte[] responseBytes;
        try
        {
            provisioning = true;
            request = this.mediaDrm.getProvisionRequest();
            responseBytes = requestHandler.executeProvisionRequest(this.drmSchemeUuid, request);
        }
        catch (Exception e)
        {
            handleError(new VOException(VOStatusCode.ERROR_GENERAL_FAILURE, "provisioning request failed"));
            return;
        }
        onProvisionResponse(responseBytes);
    }

    /**
     * Repeats the last key request with the stored init data and key type. Setting retried first
     * makes a second empty reply end in an IOException, which handleError then reports as event 5
     * instead of 4.
     */
    private void retryKeyRequest()
    {
        if (closed)
            return;

        this.retried = true;
        requestKeys(this.initData, this.requestType);
    }

    /**
     * Returns the rights info to unknown and not-allowed defaults and marks it not loaded, so
     * isLicenseInfoReady stays false until a MODE_INFO pass fills it again.
     */
    private void resetLicenseInfo()
    {
        this.licenseInfo.setLicenseType(VOCommonDrmAgent.VODrmRightsInfo.ELicenseType.UNKNOWN);
        this.licenseInfo.setLicenseDurationRemaining(0L);
        this.licenseInfo.setPlayAllowed(false);
        this.licenseInfo.setPlaybackDurationRemaining(0L);
        this.licenseInfo.setPersistAllowed(false);
        this.licenseInfo.setRenewalServerUrl("");
        this.licenseInfo.setRenewAllowed(false);
        this.licenseInfoLoaded = false;
    }

    /**
     * Lazily builds one MediaCrypto bound to the current session id and shares it between audio
     * and video; other content types get null. A construction failure is swallowed and returns
     * null, and the next call tries again. Synchronization keeps two callers from building
     * separate instances, and release drops the instance.
     */
    protected synchronized MediaCrypto getMediaCrypto(VOMediaDrmAgent.EContentType contentType)
    {
        switch(contentType)
        {
            case VIDEO:
            case AUDIO:
            {
                if(null == this.mediaCrypto)
                {
                    try
                    {
                        this.mediaCrypto = new MediaCrypto(this.drmSchemeUuid, this.sessionId);
                    }
                    catch(Exception e) {}
                }
                return this.mediaCrypto;
            }
            default:
            {
                return null;
            }
        }
    }

    /**
     * Closes the session and tears down the timer, handler thread and request handler; a session
     * still in state 1 is left as it is. closed is set before the lock is taken, so loops and
     * callbacks on other threads stop early. closed is never cleared and mediaDrm is nulled, so
     * restartSession opens nothing after this.
     */
    protected void release()
    {
        if (1 == this.state)
            return;

        this.closed = true;

        try
        {
            lock.lock();

            this.state = 1;
            provisioning = false;
            retried = false;
            if ((this.mediaDrm != null) && (this.sessionId != null))
            {
                // The id is cleared before closing and put back only when the close failure is
                // rethrown below.
                final byte[] sId = this.sessionId;
                this.sessionId = null;
                try
                {
                    this.mediaDrm.closeSession(sId);
                }
                catch(Exception e)
                {
                    // MediaDrmResetException exists only from API 23, so below that every close
                    // failure is rethrown; from API 23 a reset counts as already closed.
                    if (Build.VERSION.SDK_INT < 23)
                    {
                        this.sessionId = sId;
                        throw e;
                    }

                    if (!(e instanceof android.media.MediaDrmResetException))
                    {
                        this.sessionId = sId;
                        throw e;
                    }
                }

                if (activeSessions > 0)
                    --activeSessions;
            }
            this.mediaCrypto = null;
            resultCode = 0;
            if (licenseTimer != null) {
                licenseTimer.cancel();
                licenseTimer = null;
            }
            if (handlerThread != null) {
                handlerThread.quit();
                handlerThread = null;
            }

            requestHandler = null;
            this.mediaDrm = null;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Events are dropped after release, so listeners never hear from a closed session. The
     * listener is called on whichever thread raised the event.
     */
    protected void notifyEvent(int event)
    {
        if (closed) {
            return;
        }
        if (listener != null)
        {
            listener.onDrmEvent(event, this);
        }
    }

    /**
     * Reacts to MediaDrm events only for an open session (state 3 or 4) in playback or query mode.
     * A provisioning request restarts provisioning. A key request reruns processMode under the
     * automatic policy, or under the manual policy marks a renewal pending and raises event 9.
     * Expired keys, and key requests under any other policy, drop the keyset id and set resultCode
     * to 1.
     */
    public void handleDrmEvent(final int event, int extra, final byte[] data)
    {
        if (( 3 != this.state) && (4 != this.state))
            return;

        if (closed)
            return;

        if ((this.mode == EPlaybackMode.MODE_PLAYBACK) || (this.mode == EPlaybackMode.MODE_QUERY))
        {
            switch(event)
            {
                case MediaDrm.EVENT_PROVISION_REQUIRED:
                {
                    state = 3;
                    startProvisioning();
                    break;
                }

                case MediaDrm.EVENT_KEY_REQUIRED:
                {
                    switch(this.renewPolicy)
                    {
                        case AUTOMATIC:
                        {
                            // processMode sends key requests synchronously, so it runs on its own
                            // thread rather than on the thread delivering the event.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    processMode();
                                }
                            }).start();
                            return;
                        }
                        case MANUAL:
                        {
                            this.renewalPending = true;
                            notifyEvent(9);
                            return;
                        }
                        default:
                            break;
                    }
                    this.keySetId = null;
                    this.resultCode = 1;
                    break;
                }

                case MediaDrm.EVENT_KEY_EXPIRED:
                {
                    this.keySetId = null;
                    this.resultCode = 1;
                    break;
                }

                default:
                    break;
            }
        }
    }

    public void scheduleLicenseExpiry(long milliSecondsSinceEpoch)
    {
        if (milliSecondsSinceEpoch > 0)
        {
            // Converts an absolute expiry in epoch milliseconds to whole seconds from now; for
            // example, an expiry 90500 ms ahead gives 90, and a time already past gives a negative
            // count.
            this.licenseRemaining = (milliSecondsSinceEpoch - System.currentTimeMillis()) / 1000L;

            if ((EPlaybackMode.MODE_PLAYBACK == this.mode) && (1 != resultCode))
            {
                if (this.licenseTimer != null)
                {
                    this.licenseTimer.cancel();
                    this.licenseTimer = null;
                }

                // Any running timer is replaced, so at most one LicenseTimer is held, built from
                // the remaining seconds and the grace period.
                this.licenseTimer = new LicenseTimer(this.licenseRemaining, this.gracePeriod, this);
                this.licenseTimer.start();
                this.licenseTimer.onStarted();
            }
        }
        else
        {
            // Zero or a negative expiry means no expiry is known, so the remaining time is set to
            // 0 and any timer is stopped.
            this.licenseRemaining = 0L;

            if (this.licenseTimer != null)
            {
                this.licenseTimer.cancel();
                this.licenseTimer = null;
            }
        }
    }

    /**
     * Takes effect at the next processMode run or DRM event; it does not rerun processMode itself.
     */
    public void setMode(EPlaybackMode mode)
    {
        this.mode = mode;
    }

    /**
     * Stores the keyset id this session holds in the agent's rights store under psshData. Nothing
     * is stored once closed or while the session holds no keyset id.
     */
    public void persistLicense()
    {
        if (closed || keySetId == null)
            return;
        this.agent.storeKey(this.psshData, keySetId);
    }
    /**
     * A NotProvisionedException starts provisioning; every other exception goes through the event
     * mapping in handleError.
     */
    protected void handleException(Exception e)
    {
        if (e instanceof NotProvisionedException)
            startProvisioning();
        else
            handleError(e);
    }


    /**
     * Receives the reply from requestKeys: null means the request produced no data, an Exception
     * means it failed, and a byte array is the license. Only an open, unreleased session in state
     * 3 or 4 accepts it. An empty reply is retried once and then reported as an IOException. A
     * failure while provisioning is in progress repeats the key request instead of being reported.
     * A license is given to MediaDrm; then event 3 is raised, state becomes 4, resultCode is set
     * from hasUsableKeys, and event 0 is raised.
     */
    public void onKeyResponse(Object obj)
    {
        if (( 3 != this.state) && (4 != this.state) || (5 == this.state) || (closed))
            return;

        if ((obj == null) && (!retried))
        {
            retryKeyRequest();
            return;
        }

        if ((obj == null) && (true == retried))
        {
            handleException(new IOException("onKeyResponse, request failed"));
            return;
        }

        if (obj instanceof Exception)
        {
            if (provisioning)
                retryKeyRequest();
            else
                handleException((Exception)obj);

            return;
        }

        if (closed)
            return;

        try
        {
            // The returned keyset id goes only to the agent's store for persistent acquisition;
            // the keySetId field keeps its value.
            byte[] keySetId = this.mediaDrm.provideKeyResponse(this.sessionId, (byte[])obj);

            if (acquisitionType == VOMediaDrmAgent.EDrmLicenseAcquisitionType.PERSISTENT)
                this.agent.storeKey(this.psshData, keySetId);

            // The session may have been released while the response was applied; returning here
            // also leaves state and resultCode unchanged.
            if (closed)
                return;

            this.notifyEvent(3);
            this.state = 4;

            if (this.hasUsableKeys())
            {
                this.resultCode = 2;
            }
            else
                this.resultCode = 1;

            this.notifyEvent(0);
        }
        catch(Exception e)
        {
            handleException(e);
        }
    }

    /**
     * Records each key's status in the rights info map, keyed by the hex key id. Any expired key
     * or internal error sets resultCode to 1, while usable or pending keys never raise it back to
     * 2. Clearing keyStatusPending at the end releases the MODE_INFO wait in processMode, even
     * when there is no rights info.
     */
    public void updateKeyStatus(List<MediaDrm.KeyStatus> keyStatusList, boolean state)
    {
        if(licenseInfo != null)
        {
            HashMap<String,String> keyStatus = licenseInfo.getKeyStatus();

            for (MediaDrm.KeyStatus ks : keyStatusList)
            {
                byte[] keyId = ks.getKeyId();

                int code = ks.getStatusCode();
                String status = "";

                switch (code)
                {
                    case MediaDrm.KeyStatus.STATUS_EXPIRED:
                    {
                        resultCode = 1;
                        status = "EXPIRED";
                        break;
                    }
                    case MediaDrm.KeyStatus.STATUS_INTERNAL_ERROR:
                    {
                        resultCode = 1;
                        status = "INTERNAL_ERROR";
                        break;
                    }
                    case MediaDrm.KeyStatus.STATUS_OUTPUT_NOT_ALLOWED:
                    {
                        status = "OUTPUT_NOT_ALLOWED";
                        break;
                    }
                    case MediaDrm.KeyStatus.STATUS_PENDING:
                    {
                        status = "PENDING";
                        break;
                    }
                    case MediaDrm.KeyStatus.STATUS_USABLE:
                    {
                        status = "USABLE";
                        break;
                    }
                    default:
                        // Unrecognised codes are kept with their number, in the form "unknown :
                        // 7".
                        status = "unknown : " + code;
                        break;
                }

                if(keyStatus != null)
                {
                    String key = VOUtils.bytesToHex(keyId);
                    keyStatus.put(key, status);
                }
            }
        }

        keyStatusPending = false;
    }

    /**
     * Remembers the init data and key type so retryKeyRequest can repeat them, raises event 2,
     * then builds a key request from psshData and the mime type and sends it synchronously. After
     * release, requestHandler or mediaDrm is null and the null reply goes to onKeyResponse, which
     * ignores it once closed. Any exception, including a NotProvisionedException from
     * getKeyRequest, goes to handleException.
     */
    protected void requestKeys(byte[] initData, int requestType)
    {
        if (closed)
            return;

        try
        {
            this.requestType = requestType;
            this.initData = initData;
            this.notifyEvent(2);
            byte[] respData = null;

            if (( null != this.requestHandler) && (null != this.mediaDrm))
            {
                MediaDrm.KeyRequest keyRequest = this.mediaDrm.getKeyRequest(this.sessionId, this.psshData, this.mimeType, this.requestType, null);
                respData = requestHandler.executeKeyRequest(this.drmSchemeUuid, keyRequest);
            }
            onKeyResponse(respData);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    /**
     * On API 21 and above the full PSSH box is passed through unchanged. Below that, a version 0
     * or 1 box is cut down to its system-specific data. The input is returned as it is unless its
     * 32-bit size equals the array length and its type is "pssh". The version is read as one
     * 32-bit value together with the flags, so nonzero flags also return the box unchanged.
     */
    protected byte[] unwrapPssh(byte[] pssh)
    {
        if(VOUtils.SDK_INT >= 21)
            return pssh;

        int len = ((pssh[0] & 0xff) << 24) | ((pssh[1] & 0xff) << 16) |
                ((pssh[2] & 0xff) << 8)| (pssh[3] & 0xff);

        if(pssh.length != len) {
            return pssh;
        }

        if(pssh[4] != 'p' || pssh[5] != 's' || pssh[6] != 's' || pssh[7] != 'h') {
            return pssh;
        }

        int version = (((int) pssh[8] & 0xff) << 24) | (((int) pssh[9] & 0xff) << 16) |
                (((int) pssh[10] & 0xff) << 8) | ((int) pssh[11] & 0xff); //version number
        if(version > 1)
            return pssh;

        // The data size field follows the 8-byte header, 4 bytes of version and flags and the
        // 16-byte system id, at offset 28. Version 1 adds a 4-byte key id count and 16 bytes per
        // key id, so with two key ids the size is read at 28 + 4 + 32 = 64 and the copy starts at
        // 68.
        int idx = 28;
        if(version == 1) //doesn't support V2.
        {
            int kidNum = (((int) pssh[idx] & 0xff) << 24) | (((int) pssh[idx + 1] & 0xff) << 16) |
                    (((int) pssh[idx + 2] & 0xff) << 8) | ((int) pssh[idx + 3] & 0xff);
            idx += 4 + 16 * kidNum;
        }

        len = ((pssh[idx] & 0xff) << 24) | ((pssh[idx + 1] & 0xff) << 16) |
                ((pssh[idx + 2] & 0xff) << 8)| (pssh[idx + 3] & 0xff);
        idx += 4;
        // The data is taken from after its size field to the end of the array.
        byte[] data = Arrays.copyOfRange(pssh, idx, pssh.length);

        return data;
    }

    /**
     * Removes the keys from the open session and erases the keyset id stored for this PSSH through
     * the agent.
     */
    protected void removeKeys()
    {
        if(null != this.mediaDrm)
            this.mediaDrm.removeKeys(this.sessionId);

        this.agent.storeKey(this.psshData, null);
    }

    /**
     * Applies a provisioning reply. The provisioning flag is cleared first, even when the reply is
     * then ignored because the session is in state 1 or 5 or has been released. A null reply
     * raises event 17 unless the security level was 0. In that case the level becomes 1, which
     * openMediaDrmSession opens as L3, and during restartSession (state 2) opening is retried
     * without further provisioning. A valid reply retries opening in state 2; in states 3 and 4
     * processMode continues on the now provisioned device.
     */
    public void onProvisionResponse (Object obj)
    {
        provisioning = false;
        if (( 2 != this.state) && (3 != this.state) && (4 != this.state))
            return;

        if (closed)
            return;

        if (obj == null)
        {
            if (this.securityLevel != 0)
            {
                notifyEvent(17);
            }
            else
            {
                this.securityLevel = 1;
                if (2 == this.state)
                    openSessionWithRetry(false);
            }
            return;
        }

        if (obj instanceof Exception)
        {
            handleError((Exception)obj);
            return;
        }
        try
        {
            this.mediaDrm.provideProvisionResponse((byte[])obj);
            if (2 == this.state)
                openSessionWithRetry(false);
            else
                processMode();
        }
        catch (DeniedByServerException e)
        {
            handleError (e);
        }
    }

    /**
     * Decides by mode what to do with the open session. Playback and query request streaming keys
     * for temporary acquisition, offline keys when no keyset id is known, and otherwise restore
     * the stored keyset. Download and release work with offline keysets, and info reads their
     * properties. Paths that call requestKeys return early, because the key response raises its
     * own events. Paths that reach the end raise event 0 or 1.
     */
    protected void processMode()
    {
        if(true == closed)
            return;

        int result = 0;
        switch(mode)
        {
            case MODE_PLAYBACK:
            case MODE_QUERY:
            {
                if(this.acquisitionType == VOMediaDrmAgent.EDrmLicenseAcquisitionType.TEMPORARY)
                {
                    requestKeys(this.sessionId, MediaDrm.KEY_TYPE_STREAMING);
                    return;
                }

                // With no keyset id stored, a fresh offline license is requested and the remaining
                // time is reset to 0.
                if(this.keySetId == null)
                {
                    this.licenseRemaining = 0;
                    requestKeys(this.sessionId, MediaDrm.KEY_TYPE_OFFLINE);
                    return;
                }
                else
                {
                    if(!this.closed)
                    {
                        if(restoreOfflineKeys())
                        {
                            state = 4;
                        }
                        else
                        {
                            return;
                        }
                    }
                    else
                        return;
                }
                result = 0;
                break;
            }

            case MODE_DOWNLOAD:
            {
                if (keySetId == null)
                {
                    requestKeys(this.sessionId, MediaDrm.KEY_TYPE_OFFLINE);
                    return;
                }

                // In download mode restoreOfflineKeys fails only when restoreKeys throws, so an
                // unusable stored keyset still leads to a new offline key request on the same
                // session.
                if(!this.closed)
                {
                    if (restoreOfflineKeys())
                    {
                        requestKeys(this.sessionId, MediaDrm.KEY_TYPE_OFFLINE);
                    }
                }
                return;
            }

            case MODE_RELEASE:
            {
                if(!this.closed)
                {
                    if (restoreOfflineKeys())
                    {
                        this.state = 4;
                        if(this.mediaDrm != null)
                            this.mediaDrm.removeKeys(this.sessionId);
                    }
                }
                // The stored keyset id is erased even when restoring failed or the session was
                // closed.
                this.agent.storeKey(this.psshData, null);
                result = 0;
                break;
            }

            case MODE_INFO:
            {
                resetLicenseInfo();

                if (keySetId != null)
                {
                    try
                    {
                        if (!closed)
                        {
                            if (restoreOfflineKeys())
                            {
                                HashMap<String,String> keyStatus = mediaDrm.queryKeyStatus(this.sessionId);

                                int counter = 0;

                                // wait for the key status callback after restoring the keys
                                while ((keyStatusPending) && (!closed))
                                {
                                    // The first check does not sleep and each later one waits 100
                                    // ms; there is no time limit, so the wait ends only when
                                    // keyStatusPending is cleared or the session is closed.
                                    if (1 < ++counter)
                                    {
                                        try
                                        {
                                            Thread.sleep(100);
                                        }
                                        catch(InterruptedException e){}

                                        if (0 == (counter % 10))
                                        {
                                        }
                                    }
                                }

                                VOCommonDrmAgent.VODrmRightsInfo.ELicenseType licenseType = VOCommonDrmAgent.VODrmRightsInfo.ELicenseType.UNKNOWN;
                                String poType = keyStatus.get("LicenseType");

                                if (null != poType)
                                {
                                    // The license type is matched by substring, so a value
                                    // containing neither word stays UNKNOWN.
                                    if (poType.contains("Streaming"))
                                        licenseType = VOCommonDrmAgent.VODrmRightsInfo.ELicenseType.STREAMING;
                                    else if (poType.contains("Offline"))
                                        licenseType = VOCommonDrmAgent.VODrmRightsInfo.ELicenseType.OFFLINE;
                                }

                                // A missing or non-numeric duration makes Long.valueOf throw
                                // NumberFormatException and leaves -1; a missing flag reads as
                                // false through Boolean.valueOf.
                                long licenseRemaining = -1;
                                long playbackRemaining = -1;
                                boolean playbackAllowed = false;
                                boolean persistAllowed = false;
                                boolean renewAllowed = false;
                                String renewalUrl = null;

                                try
                                {
                                    licenseRemaining = Long.valueOf(keyStatus.get("LicenseDurationRemaining"));
                                }
                                catch (NumberFormatException e){}
                                try
                                {
                                    playbackRemaining = Long.valueOf(keyStatus.get("PlaybackDurationRemaining"));
                                }
                                catch (NumberFormatException e){}
                                playbackAllowed = Boolean.valueOf(keyStatus.get("PlayAllowed"));
                                persistAllowed = Boolean.valueOf(keyStatus.get("PersistAllowed"));
                                renewalUrl = keyStatus.get("RenewalServerUrl");
                                renewAllowed = Boolean.valueOf(keyStatus.get("RenewAllowed"));

                                licenseInfo.setLicenseType(licenseType);
                                licenseInfo.setLicenseDurationRemaining(licenseRemaining);
                                licenseInfo.setPlayAllowed(playbackAllowed);
                                licenseInfo.setPlaybackDurationRemaining(playbackRemaining);
                                licenseInfo.setPersistAllowed(persistAllowed);
                                licenseInfo.setRenewalServerUrl(renewalUrl);
                                licenseInfo.setRenewAllowed(renewAllowed);
                                licenseInfoLoaded = true;

                                this.state = 4;
                                result = 0;
                            }
                            else
                            {
                                // The wait loop is skipped when restoring fails, so the flag set
                                // by restoreOfflineKeys is cleared here.
                                keyStatusPending = false;
                                licenseInfoLoaded = false;
                                result = 1;
                            }
                        }
                        else
                            return;
                    }
                    catch (Exception e)
                    {
                        keyStatusPending = false;
                        handleError(e);
                        return;
                    }
                }
                else
                {
                    licenseInfoLoaded = false;
                    result = 1;
                }
                break;
            }
        }
        notifyEvent(result);
    }

    /**
     * Tells whether the session now holds keys that can be used; onKeyResponse and
     * restoreOfflineKeys set resultCode to 2 or 1 from it.
     */
    protected abstract boolean hasUsableKeys();

    public boolean supportsOffline() {return false;}

    /**
     * The returned map cannot be changed, so executeKeyRequest copies it into its own map before
     * adding cookies and custom headers.
     */
    protected Map<String,String> getRequestHeaders() {
        return Collections.singletonMap("Content-Type", "application/octet-stream");
    }


    public
        DrmRightsInfo getLicenseInfo() { return licenseInfo; }
    public
        boolean isLicenseInfoReady() { return licenseInfoLoaded; }

    /**
     * Reports the open session's level: on API 28 and above from getSecurityLevel, below that from
     * the securityLevel property as converted by DrmAgent. Without a session, or if the query
     * throws, the configured level is returned.
     */
    protected int getSecurityLevel()
    {
        int result = this.securityLevel;

        if ((this.sessionId != null) && (this.mediaDrm != null))
        {
            try
            {
                if (Build.VERSION.SDK_INT >= 28)
                    result = this.mediaDrm.getSecurityLevel(this.sessionId);
                else
                    result = DrmAgent.convertSecurityLevelProperty( this.mediaDrm.getPropertyString("securityLevel") );
            }
            catch (Exception e) {}
        }
        return result;
    }

    /**
     * Opens a new or released session (state 1 only), passing through state 2 so that
     * onProvisionResponse knows to reopen after provisioning. If keys ended up unusable
     * (resultCode 1) in playback or query mode, the session is closed and opened once more.
     */
    protected void restartSession()
    {
        if (1 != this.state)
            return;

        this.state = 2;
        openSessionWithRetry(true);
        if (1 == resultCode)
        {
            if ((this.mode == EPlaybackMode.MODE_PLAYBACK) || (this.mode == EPlaybackMode.MODE_QUERY))
            {
                if ((! closed) && (this.mediaDrm != null) && (this.sessionId != null))
                {
                    final byte[] sId = this.sessionId;
                    this.sessionId = null;
                    try
                    {
                        this.mediaDrm.closeSession(sId);
                    }
                    catch(Exception e)
                    {
                        // Same close rule as release: the id is restored and the failure rethrown
                        // unless it is a MediaDrmResetException on API 23 or above.
                        if (Build.VERSION.SDK_INT < 23)
                        {
                            this.sessionId = sId;
                            throw e;
                        }

                        if(!(e instanceof android.media.MediaDrmResetException))
                        {
                            this.sessionId = sId;
                            throw e;
                        }
                    }

                    if (activeSessions > 0)
                        --activeSessions;
                }
                openSessionWithRetry(true);
            }
        }
    }

    /**
     * Opens the session at the configured security level, and a revoked device forces level 1. On
     * API 28 and above with a nonzero level, the level is passed to openSession and then checked;
     * if that check throws, the session id is dropped and the property path is forced to L3. The
     * property path sets L3 for levels 1 and 2 or a failed check, L1 for any other nonzero level,
     * and nothing for 0, then opens a default session. Both opens hold lock, so they never run
     * during the locked part of release.
     */
    protected void openMediaDrmSession() throws NotProvisionedException, ResourceBusyException
    {
        boolean issueL3 = false;
        if(VOUtils.isDeviceRevoked())
            securityLevel = 1;
        if(this.securityLevel != 0)
        {
            if (Build.VERSION.SDK_INT >= 28)
            {
                try
                {
                    lock.lock();
                    sessionId = this.mediaDrm.openSession(this.securityLevel);
                }
                finally
                {
                    lock.unlock();
                }

                try
                {
                    int secLevel = this.mediaDrm.getSecurityLevel(sessionId);
                }
                catch(Exception e)
                {
                    sessionId = null;
                    issueL3 = true;

                }
            }
        }
        if(sessionId == null)
        {
            // fall back to a session opened with the security level set as a property
            if ((this.securityLevel == 1) || (this.securityLevel == 2) || (issueL3)) {
                this.mediaDrm.setPropertyString("securityLevel", "L3");
            }
            else if (this.securityLevel != 0) {
                this.mediaDrm.setPropertyString("securityLevel", "L1");
            }

            String secLevelAfter = this.mediaDrm.getPropertyString("securityLevel");
            try
            {
                lock.lock();
                sessionId = this.mediaDrm.openSession();
            }
            finally
            {
                lock.unlock();
            }
        }
    }
    /**
     * Loads the stored keyset into the open session. keyStatusPending is raised first on API 23
     * and above, where MediaDrm reports key status changes, so MODE_INFO can wait for them. In
     * playback and query modes, restored keys that are not usable count as failure and the stored
     * id is erased; other modes accept them with resultCode 2. Any exception from restoreKeys also
     * erases the stored id and clears keySetId.
     */
    protected boolean restoreOfflineKeys()
    {
        if (Build.VERSION.SDK_INT >= 23)
            keyStatusPending = true;
        else
            keyStatusPending = false;

        if (closed)
            return false;

        try
        {
            this.mediaDrm.restoreKeys(this.sessionId, this.keySetId);

            if (!hasUsableKeys())
            {
                if ((this.mode == EPlaybackMode.MODE_PLAYBACK) || (this.mode == EPlaybackMode.MODE_QUERY))
                {
                    this.resultCode = 1;
                    this.agent.storeKey(this.psshData, null);
                    this.keySetId = null;
                    return false;
                }
            }
            this.resultCode = 2;
        }
        catch(Exception e)
        {
            this.agent.storeKey(this.psshData, null);
            this.keySetId = null;
            this.resultCode = 1;
            return false;
        }
        return true;
    }

    public void onRelease(){}

    /**
     * Performs the blocking HTTP exchanges for key and provisioning requests on the caller's
     * thread, using the URLs, cookies and headers the agent supplies.
     */
    protected class LicenseRequestHandler
    {
        /**
         * The agent's configured URL takes precedence; a null or empty one falls back to the URL
         * carried in the key request.
         */
        private String getLicenseUrl(MediaDrm.KeyRequest request)
        {
            String url = agent.getLicenseAcquisitionURL();
            if (TextUtils.isEmpty(url))
            {
                url = request.getDefaultUrl();
            }
            return url;
        }

        /**
         * Joins cookies into one header value, each followed by "; ", so ["a=1", "b=2"] gives
         * "a=1; b=2; ". Null entries become empty strings and are written back into the array, and
         * a null or empty array gives null.
         */
        protected String joinCookies(String[] cookies)
        {
            String cookie = "";
            if (cookies == null || cookies.length < 1)
            {
                return null;
            }

            for (int i = 0; i < cookies.length; i ++)
            {
                cookies[i] = cookies[i] != null ? cookies[i] : "";
                cookie += (cookies[i] + "; ");
            }

            return cookie;
        }
        /**
         * Builds headers from the defaults, the agent's cookies and its custom "name:value"
         * headers. It then POSTs the raw challenge or, when the agent asks for JSON, a JSON body
         * holding an operator id, the token and the Base64 challenge. A 2xx reply returns its
         * body, and no response at all, including a failure while building the JSON, throws an
         * IOException. Any other status returns null. A 500 with an error body also sets state 5,
         * so onKeyResponse ignores that null, and when the body is JSON with a description it
         * raises event 16 or 5.
         */
        protected byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException
        {
            if (closed)
                return null;

            String url = getLicenseUrl(request);
            Map<String, String> headers=new HashMap<String, String>();
            headers.putAll(getRequestHeaders());
            String[] cookies = agent.getLicenseAcquisitionCookies();
            if (cookies != null)
            {
                headers.put("cookie", joinCookies(cookies));
            }

            String[] customHeaders = agent.getLicenseAcquisitionCustomHeaders();
            if (customHeaders != null)
            {
                for (int i = 0; i < customHeaders.length; i++)
                {
                    // Only the first colon separates name from value, and later pieces are joined
                    // back, so "X-Auth:a:b" gives name "X-Auth" and value "a:b". Entries with no
                    // text after a colon are skipped, and spaces around the colon are kept.
                    String[] header = customHeaders[i].split(":");

                    if (header.length > 1)
                    {
                        StringBuilder headerValue = new StringBuilder();
                        if (header.length > 2)
                        {
                            headerValue.append(header[1]);
                            int j = 2;
                            while (j < header.length)
                            {
                                headerValue.append(':');
                                headerValue.append(header[j]);
                                j++;
                            }
                        }
                        else
                            headerValue.append(header[1]);

                        headers.put(header[0], headerValue.toString());
                    }
                }
            }
            VOUtils.RequestResponse response;
            if(agent.useJsonChallenge)
            {
                response = null;
                try
                {
                    JSONObject object=new JSONObject();
                    object.put("opid", DrmAgent.OP_ID);
                    object.put("token", agent.token);
                    // Base64.DEFAULT breaks the encoded challenge into lines.
                    byte[] keyreq=Base64.encode(request.getData(), Base64.DEFAULT);
                    String str=new String(keyreq);
                    object.put("challenge", str);

                    // A JSON body replaces the default octet-stream content type.
                    headers.remove("Content-Type");
                    headers.put("Content-Type", "application/json");
                    response = VOUtils.sendHTTPRequest(url, "POST", object.toString().getBytes(), headers, false);
                }
                catch(Exception e){}
            }
            else
                response = VOUtils.sendHTTPRequest(url, "POST", request.getData(), headers, false);

            for(Map.Entry<String, String> entry : headers.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();
            }
            if (response == null)
                throw new java.io.IOException("Exception 32000");

            if ((response.responseCode >= 200) && (response.responseCode < 300))
                return response.data;

                if ((response.responseCode == 500) && (null != response.responseError))
                {
                    try
                    {
                        String errorBody = new String(response.responseError, StandardCharsets.UTF_8);
                        JSONObject jsonObj = new JSONObject(errorBody);
                        String description = jsonObj.getString("description");

                        // Two specific ACCESS_DENIED descriptions raise event 16; any other
                        // description raises event 5.
                        if ((description.contains("ACCESS_DENIED : 127")) || (description.contains("ACCESS_DENIED : 175")))
                            notifyEvent(16);
                        else
                            notifyEvent(5);

                    }
                    catch (JSONException e){}

                    state = 5;

                }
                return null;
        }

        /**
         * For Widevine, the request body is POSTed to the agent's personalization URL, or to the
         * request's default URL when none is set. Any other scheme sends the request data as text
         * in a signedRequest parameter appended after "&" to the default URL, with an empty body.
         * Only a missing response throws; otherwise the body is returned whatever the status, and
         * null data reaches onProvisionResponse as a null reply.
         */
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        protected byte[]
        executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException
        {
            if(uuid.equals( VoDrmAgent.WIDEVINE_UUID))
            {
                String url = agent.getPersonalizationServerUrl();
                if(null == url)
                    url = request.getDefaultUrl();

                VOUtils.RequestResponse response = VOUtils.sendHTTPRequest(url, "POST", request.getData(), null, false);

                if(response == null)
                    throw new IOException("executeProvisionRequest, request failed");

                return response.data;
            }

            String reqBase64Encoded = new String(request.getData(), Charset.defaultCharset());
            String urlStr = request.getDefaultUrl() + "&signedRequest=" + reqBase64Encoded;

            VOUtils.RequestResponse response = VOUtils.sendHTTPRequest(urlStr, "POST", null, null, false);

            if(response == null)
                throw new IOException("executeProvisionRequest, request failed");

            return response.data;
        }
    }

    /**
     * Selects what processMode does with the opened session. handleDrmEvent reacts only in the
     * first two modes, and scheduleLicenseExpiry arms its timer only in MODE_PLAYBACK.
     */
    public enum EPlaybackMode {
        MODE_PLAYBACK,
        MODE_QUERY,
        MODE_DOWNLOAD,
        MODE_RELEASE,
        MODE_INFO
    }
}
