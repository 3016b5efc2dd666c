/*
 * Wraps a VODownloader to implement the AbstractDownloader contract for one download. The
 * constructor creates it on the given path and registers this object as its prepared, info and
 * error listener. start() only asks it to prepare asynchronously; onPrepared then either runs
 * resume() in the foreground, which checks the first quality's resolution, selects that quality,
 * starts the download and renews offline keys, or, when isBackground is set, only selects the
 * quality and renews keys. onInfo and onError turn downloader codes into the shared state, status,
 * speed and trackingPosition fields and report them through listener. After release() the
 * downloader is null, so the getters return defaults.
 */
package ae.quavivik.elifeon.middleware.playerServices;

import android.content.Context;
import android.util.Log;

import com.telvanex.exceptions.VOException;
import com.telvanex.vodownloader.VODownloader;

/**
 * The type Verimatrix downloader.
 */
public class VerimatrixDownloader extends AbstractDownloader implements VODownloader.OnPreparedListener, VODownloader.OnInfoListener, VODownloader.OnErrorListener {
    private final String logTag = VerimatrixDownloader.class.getSimpleName();

    /**
     * Null after release(); getId then returns null, getPosition and getDuration return 0, and
     * getPlaybackUrl returns an empty string.
     */
    private VODownloader downloader;

    /**
     * Instantiates a new Verimatrix downloader.
     *
     * @param context      the context
     * @param downloadPath the download path
     */
    public VerimatrixDownloader(Context context, String downloadPath) {
        super(context, downloadPath);

        downloader = new VODownloader(context, downloadPath);
        // The listeners are registered before any prepare call, so the first onPrepared, onInfo or
        // onError callback reaches this object.
        downloader.setOnPreparedListener(this);
        downloader.setOnInfoListener(this);
        downloader.setOnErrorListener(this);
        // Starts idle with no position tracking; only a progress or completion info event turns
        // trackingPosition on.
        state = DownloadState.IDLE;
        status = DownloadStatus.NORMAL;
        trackingPosition = false;
    }

    @Override
    public void start() {
        // Returns at once; the rest of the start sequence runs in onPrepared when the downloader
        // calls back.
        downloader.asyncPrepare();
    }

    @Override
    public void stop() {
        try {
            if (downloader != null) {
                // Deletes the downloaded data rather than only halting; a failure is printed and
                // swallowed, and the downloader reference is kept.
                downloader.deleteData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getId() {
        return downloader == null ? null : downloader.getMediaId();
    }

    @Override
    public int getPosition() {
        // The position is the duration already downloaded, so getProgress measures stored media
        // against total length.
        return downloader == null ? 0 : downloader.getDownloadedDuration();
    }

    @Override
    public int getDuration() {
        return downloader == null ? 0 : downloader.getDuration();
    }

    @Override
    public String getPlaybackUrl() {
        if (downloader != null) {
            return downloader.getLocalServerUrl();
        }

        return "";
    }

    @Override
    public float getProgress() {
        // Guards the division; for example, 30 downloaded of a 120 duration gives 30 * 100 / 120 =
        // 25.0.
        if (getDuration() == 0)
            return 0;
        else
            return getPosition() * 100.0f / getDuration();
    }

    /**
     * Pause.
     */
    @Override
    public void pause() {
        try {
            // A failed stop is only printed, so the state still becomes PAUSED and the listener is
            // still notified.
            downloader.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        state = DownloadState.PAUSED;

        if (listener != null) {
            listener.onDownloadUpdated(this);
        }
    }

    /**
     * Release.
     */
    @Override
    public void release() {
        if (downloader != null) {
            try {
                downloader.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // After this, onPrepared returns early in the foreground and resume() does nothing, so the
        // object cannot be restarted.
        downloader = null;
    }

    /**
     * Resume.
     */
    @Override
    public void resume() {
        if (downloader != null) {
            try {
                // Only the first quality is checked: width 0 or height 0 ends resume before
                // anything starts. No qualities, a null resolution or an exception in this check
                // all fall through to the selection below.
                if (downloader.getNbQualities() > 0) {
                    int[] resolution = downloader.getResolutionByIndex(0);
                    if (resolution != null) {
                        int width = resolution[0];
                        int height = resolution[1];

                        if (width == 0 || height == 0) {
                            state = DownloadState.RESOLUTION_ZERO;
                            if (listener != null) {
                                listener.onDownloadUpdated(this);
                            }
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Select the first available quality
            try {
                // The quality must be selected before start(). State becomes ONGOING only if all
                // three calls succeed, otherwise ERROR, and the listener is notified either way.
                downloader.selectQualityByIndex(0);

                // Download starts
                downloader.start();
                downloader.renewOfflineKeys();

                state = DownloadState.ONGOING;
                status = DownloadStatus.NORMAL;
            } catch (Exception e) {
                e.printStackTrace();
                state = DownloadState.ERROR;
            }

            if (listener != null) {
                listener.onDownloadUpdated(this);
            }
        }
    }

    @Override
    public void setCertificate(String path, CertificateType type) {
        if (downloader == null)
            return;

        // Only PEM certificates are passed to the downloader; any other type is ignored.
        if (type == CertificateType.PEM) {
            downloader.setCACertificate(path, 0);
        }
    }

    @Override
    public boolean onError(VODownloader vodownloader, int error, int errorVal) {
        Log.d(logTag, "onInfo -> onError " + error + " " + errorVal);
        // Only code 200 moves state to ERROR. The other listed codes change only status, and
        // unlisted codes change neither, but every code still reaches the update and abort calls
        // below.
        trackingPosition = false;
        switch (error) {
            case 200: // DOWNLOADER_ERROR_UNKNOWN
                Log.d(logTag, "onError -> DOWNLOADER_ERROR_UNKNOWN");
                state = DownloadState.ERROR;
                status = DownloadStatus.NORMAL;
                break;
            case 201: // DOWNLOADER_ERROR_NETWORK_BROKEN
                Log.d(logTag, "onError -> DOWNLOADER_ERROR_NETWORK_BROKEN");
                status = DownloadStatus.NETWORK_BROKEN;
                break;
            case 202: // DOWNLOADER_ERROR_NOMORESPACE
                Log.d(logTag, "onError -> DOWNLOADER_ERROR_NOMORESPACE");
                status = DownloadStatus.NO_FREE_SPACE;

                break;
            case 205: // DOWNLOADER_ERROR_BAD_URL
                Log.d(logTag, "onError -> DOWNLOADER_ERROR_BAD_URL");
                status = DownloadStatus.BAD_URL;
                break;
            case 206: // DOWNLOADER_ERROR_CACHEALLOWFLAG_NO
                Log.d(logTag, "onError -> DOWNLOADER_ERROR_CACHEALLOWFLAG_NO");
                status = DownloadStatus.CACHEALLOWFLAG_NO;
                break;
            case 212: // DOWNLOADER_ERROR_OFFLINE_NOT_ALLOWED
                Log.d(logTag, "onError -> DOWNLOADER_ERROR_OFFLINE_NOT_ALLOWED");
                status = DownloadStatus.OFFLINE_NOT_ALLOWED;
                break;
        }

        // When state is ONGOING, pause() stops the downloader, sets PAUSED and sends its own
        // onDownloadUpdated. The listener then receives a second update below, before the abort
        // releases this downloader (after release it has no id, and the update would be lost).
        if (state.equals(DownloadState.ONGOING)) {
            pause();
        }

        if (listener != null) {
            listener.onDownloadUpdated(this);
            listener.onDownloadAborted(this);
        }


        return false;
    }

    @Override
    public boolean onInfo(VODownloader vodownloader, int info, int infoVal) {
        // Every info event first resets tracking and status, so a status set by an earlier event
        // lasts only until the next one, and only the progress and completion cases turn tracking
        // back on.
        trackingPosition = false;
        status = DownloadStatus.NORMAL;
        Log.d(logTag, "onInfo " + info + " " + infoVal);

        switch (info) {
            case 106: // DOWNLOADER_INFO_BPS
                if (infoVal > 0) {
                    // Integer division; for example, 2500000 gives 2500. A value of zero or below
                    // keeps the previous speed.
                    speed = infoVal / 1000;
                }
                break;
            case 101: // DOWNLOADER_INFO_NETWORK_DOWN
                Log.d(logTag, "onInfo DOWNLOADER_INFO_NETWORK_DOWN");
                status = DownloadStatus.NETWORK_DOWN;
                break;
            case 102: // DOWNLOADER_INFO_NETWORK_BACK
                Log.d(logTag, "onInfo DOWNLOADER_INFO_NETWORK_BACK");
                break;
            case 104: // DOWNLOADER_INFO_DOWNLOAD_COMPLETED
                Log.d(logTag, "onInfo DOWNLOADER_INFO_DOWNLOAD_COMPLETED");
                trackingPosition = true;
                state = DownloadState.COMPLETED;
                break;
            case 103: // DOWNLOADER_INFO_DOWNLOAD_PROGRESS
                Log.d(logTag, "onInfo DOWNLOADER_INFO_DOWNLOAD_PROGRESS");
                trackingPosition = true;
                state = DownloadState.ONGOING;
                break;
            case 105: // DOWNLOADER_INFO_LOWSPACE
                Log.d(logTag, "onInfo DOWNLOADER_INFO_LOWSPACE");
                status = DownloadStatus.LOW_SPACE;
                break;
            case 107: // DOWNLOADER_INFO_OFFLINE_NOT_ALLOWED
                Log.d(logTag, "onInfo DOWNLOADER_INFO_OFFLINE_NOT_ALLOWED");
                state = DownloadState.OFFLINE_NOT_ALLOWED;
                // In background mode the listener is told the download is aborted here and is then
                // still sent the update below.
                if (isBackground) {
                    if (listener != null) {
                        listener.onDownloadAborted(this);
                    }
                }
                break;
            case 108: // DOWNLOADER_INFO_OFFLINE_KEYS_RENEWAL_STARTED
                Log.d(logTag, "onInfo DOWNLOADER_INFO_OFFLINE_KEYS_RENEWAL_STARTED");
                break;
            case 109: // DOWNLOADER_INFO_OFFLINE_KEYS_RENEWAL_COMPLETED
                Log.d(logTag, "onInfo DOWNLOADER_INFO_OFFLINE_KEYS_RENEWAL_COMPLETED");
                if (isBackground) {
                    if (listener != null) {
                        listener.onDownloadAborted(this);
                    }
                }
                break;
            case 110: // DOWNLOADER_INFO_OFFLINE_KEYS_RENEWAL_INTERRUPTED
                Log.d(logTag, "onInfo DOWNLOADER_INFO_OFFLINE_KEYS_RENEWAL_INTERRUPTED");
                if (isBackground) {
                    if (listener != null) {
                        listener.onDownloadAborted(this);
                    }
                }
                break;
        }

        // Every info code, listed or not, ends with exactly one update to the listener.
        if (listener != null) {
            listener.onDownloadUpdated(this);
        }


        return false;
    }

    @Override
    public void onPrepared(VODownloader vodownloader) {
        Log.d(logTag, "onInfo -> onPrepared ");

        // In the foreground, a null downloader means release() already ran, so the callback is
        // ignored.
        if (!isBackground) {
            trackingPosition = false;
            if (downloader == null)
                return;

            // The instance passed to the callback is adopted before resume() uses it.
            downloader = vodownloader;
            resume();
        }else {
            // The background path never calls start() and does not set state here.
            selectQualityAndRenewKeys();
        }
    }

    @Override
    public void setVerimatrixConfig(String bootAddress, String companyName) {
        if (downloader == null)
            return;

        // All three values must be non-null, otherwise the agent keeps its current configuration;
        // setting it also turns the agent's offline mode off.
        if (bootAddress != null && companyName != null && downloader.getAgentVerimatrix() != null) {
            downloader.getAgentVerimatrix().setBootAddress(bootAddress);
            downloader.getAgentVerimatrix().setCompanyName(companyName);
            downloader.getAgentVerimatrix().setOfflineMode(false);
        }
    }

    @Override
    public void setDownloadPath(String path) {
        try {
            downloader.setDownloadRootPath(path);
        } catch (VOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPort(int port) {
        downloader.setLocalServerPort(port);
    }

    @Override
    public void setUrl(String url) {
        downloader.setDataSource(url);
    }

    /**
     * Used by onPrepared in background mode. If the quality selection throws, key renewal is
     * skipped; either failure is printed and swallowed.
     */
    public void selectQualityAndRenewKeys(){
        if (downloader != null){
            try {
                downloader.selectQualityByIndex(0);
                downloader.renewOfflineKeys();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
