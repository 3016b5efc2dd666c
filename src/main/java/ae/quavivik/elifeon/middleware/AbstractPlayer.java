/*
 * Declares a media-player contract on top of a UIComponent. It covers transport controls, position
 * and duration, and audio, video-quality and subtitle tracks exchanged as JSON. It also defines a
 * PlayerDelegate through which a player reports events and asks for its media URL, user agent and
 * preferred languages. Apart from the constructor and setPlayerDelegate, which stores the delegate
 * for later callbacks, each method here does nothing or returns a neutral value (null, false, 0 or
 * UNKNOWN), so a subclass overrides only what its backend supports.
 */
package ae.quavivik.elifeon.middleware;

import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public class AbstractPlayer extends UIComponent {
    public enum PlayerState {
        PLAYING, STOPPED, PAUSED, BUFFERING, ERROR, READY, IDLE, COMPLETE, UNKNOWN
    }

    public interface PlayerDelegate {
        void onSeekDone();

        void onPrepared();

        void onCompletion();

        /**
         * Carries the current playback timestamp and how far the buffer reaches in a single call.
         */
        void onProgressChanged(long currentTs, long bufferTs);

        void onBuffering();

        void onPlaybackChanged(Boolean playBackState);

        String getUserAgent();

        String getMediaUrl();

        void onPause();


        void onError(int playbackError, String playbackResponse);

        String getPreferredAudioLanguage();

        String getPreferredSubtitleLanguage();
    }

    protected PlayerDelegate playerDelegate;
    /**
     * Public flags with no initial value set; no method in this class reads or writes them.
     */
    public boolean isBuffering, isLooping, isMuted, isPrepared;
    protected JSONObject initialSubtitle;
    protected JSONObject initialAudio;
    /**
     * Index into the quality list; it starts at the first entry, 0, and setVideoQuality here
     * leaves it unchanged.
     */
    public int currentQuality = 0;

    public AbstractPlayer(Context context) {
        super(context);
    }

    public View getRenderView() {
        return null;
    }

    public PlayerState getState() {
        return PlayerState.UNKNOWN;
    }

    public boolean isPlaying() {
        return false;
    }

    public void prepare() {

    }

    public void play() {

    }

    public void setMediaUrl(String url) {

    }

    public void pause() {

    }

    public void togglePause() {

    }

    public void stop() {

    }

    public void release() {

    }

    public void setMuted(boolean muted) {

    }

    public void setPlaybackSpeed(float playbackSpeed) {

    }

    public void resume() {

    }


    //AUDIO
    public JSONArray getAudios() {
        return null;
    }

    public JSONArray getPresentAudio() {
        return null;
    }

    public void setAudioTrack(String data) {
    }

    public JSONObject getInitialAudio() {
        return null;
    }

    //VIDEO
    public JSONArray getVideoQuality() {
        return null;
    }

    public void setVideoQuality(int index) {

    }

    public static void setCaCertPath(String path) {

    }

    //SUBTITLES

    public JSONArray getSubtitles() {
        return null;
    }


    public void reset() {
    }

    public JSONObject getInitialSubtitle() {
        return null;
    }

    public JSONArray getPresentSubtitles() {
        return null;
    }


    public void setSubtitleTrack(String data) {

    }

    /**
     * Until this is called the delegate is null, so code firing PlayerDelegate callbacks has to
     * check for null.
     */
    public void setPlayerDelegate(PlayerDelegate playerDelegate) {
        this.playerDelegate = playerDelegate;
    }

    public JSONArray getQualityData() {
        return null;
    }

    public long getPosition() {
        return 0;

    }

    public long getDuration() {
        return 0;
    }
}
