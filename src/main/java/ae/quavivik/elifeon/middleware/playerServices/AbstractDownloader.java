/*
 * Base downloader holding the state a download manager reads back: a listener to notify, the
 * current speed, a DownloadState and a DownloadStatus, whether position is tracked, and a
 * background flag. The getters for those fields return them. Every other method does nothing or
 * returns an empty default (null, 0 or an empty string), and the constructor ignores its
 * arguments.
 */
package ae.quavivik.elifeon.middleware.playerServices;

import android.content.Context;

public class AbstractDownloader {
    public enum DownloadState {
        IDLE, PAUSED, ONGOING, STOPPED, COMPLETED, ERROR, UNKNOWN, RESOLUTION_ZERO, OFFLINE_NOT_ALLOWED;
    }

    public enum DownloadStatus {
        NORMAL, NO_FREE_SPACE, DOWNLOAD_ABORTED, NETWORK_BROKEN, NETWORK_DOWN, BAD_URL, CACHEALLOWFLAG_NO, OFFLINE_NOT_ALLOWED, LOW_SPACE, UNKNOWN
    }

    public static enum CertificateType {
        PEM
    }

    // Listener
    public interface DownloaderListener {
        void onDownloadUpdated(AbstractDownloader downloader);

        void onDownloadAborted(AbstractDownloader downloader);
    }

    /**
     * Turns a stored ordinal back into a state; an index past the end maps to UNKNOWN. For
     * example, 2 gives ONGOING, while 9 (the number of states) gives UNKNOWN.
     */
    public static DownloadState toDownloadState(int index) {
        return index >= DownloadState.values().length ? DownloadState.UNKNOWN : DownloadState.values()[index];
    }

    /**
     * DownloadManager assigns itself here when it builds a downloader.
     */
    protected DownloaderListener listener;
    protected float speed = 0;
    protected DownloadState state = DownloadState.IDLE;
    protected DownloadStatus status = DownloadStatus.NORMAL;
    protected boolean trackingPosition = false;
    /**
     * When true, DownloadManager.onDownloadUpdated ignores this downloader's updates, so its
     * record is left as it was.
     */
    public boolean isBackground = false;

    @SuppressWarnings("unused")
    public AbstractDownloader(Context context, String downloadId) {

    }

    public void setDownloadPath(String path) {
    }

    public void setPort(int port) {
    }

    public void setUrl(String url) {

    }

    public void release() {

    }

    public String getId() {
        return null;
    }

    public void pause() {

    }

    public void resume() {

    }

    public void start() {

    }

    public void stop() {

    }

    public float getSpeed() {
        return speed;
    }

    public int getPosition() {
        return 0;
    }

    public int getDuration() {
        return 0;
    }

    public String getPlaybackUrl() {
        return "";
    }

    public float getProgress() {
        return 0;
    }

    public DownloadState getState() {
        return state;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public void setCertificate(String path, CertificateType certificateType) {

    }

    public void setVerimatrixConfig(String baseUrl, String networkId) {

    }

    public boolean isTrackingPosition() {
        return trackingPosition;
    }

}
