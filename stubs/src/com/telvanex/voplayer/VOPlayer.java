/* Stand-in for the video SDK's player (a renderer and a DRM client are not rebuilt here): it keeps the
 * data source it is given, reports prepared on the main Looper after prepareAsync, keeps the
 * play/pause state, takes the position from a clock while playing (seekTo moves it) and reports the
 * end when a known duration is reached. The duration, tracks and alternates are the ones handed in
 * through setStreamInfo (0 and none when unknown); the settings it is given are kept. */
package com.telvanex.voplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.telvanex.drm.VOVerimatrixAgent;
import com.telvanex.drm.impl.VOBaseMediaDrmAgent;
import com.telvanex.drm.impl.VerimatrixAgent;
import com.telvanex.exceptions.VOException;
import com.telvanex.exceptions.VOStatusCode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VOPlayer {

    public interface OnCompletionListener {
        void onCompletion(VOPlayer mp);
    }

    public interface OnInformationListener {
        boolean onInformation(VOPlayer mp, int what, int extra, Object obj);
    }

    public interface OnErrorListener {
        boolean onError(VOPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(VOPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(VOPlayer mp, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(VOPlayer mp);
    }

    /** Adaptive bitrate settings. */
    public static class AbrControls {
        public boolean m_bDisableHlsv4AudioOnly;
    }

    public enum DebugModule {
        DBG_MODULE_SSM
    }

    public enum DebugLevel {
        DBG_LVL_DEV
    }

    public enum DebugOption {
        DBG_OPT_SHOW_PLAYER_INFO
    }

    public enum DRMAgentVersion {
        VERSION_1,
        VERSION_2
    }

    public enum ThreadPriority {
        SCRUBBING_THREAD_LOW,
        SCRUBBING_THREAD_MEDIUM_LOW,
        SCRUBBING_THREAD_MEDIUM,
        SCRUBBING_THREAD_HIGH
    }

    public enum BandwidthThreshold {
        SCRUBBING_BANDWIDTH_LOW,
        SCRUBBING_BANDWIDTH_MEDIUM,
        SCRUBBING_BANDWIDTH_HIGH
    }

    /** Settings of the scrubbing thumbnails. */
    public static class ScrubbingConfiguration {
        public int liveStartPosition;
        public boolean isRedirectAsPermanent;
        public Map<ThreadPriority, Integer> threadPriority;
        public Map<BandwidthThreshold, Integer> bandwidthThreshold;
    }

    /** Layout of one thumbnail sprite: columns, lines and the time between two tiles in ms. */
    public static class ScrubbingSpriteInfo {
        public int mSpriteColums;
        public int mSpriteLines;
        public int mInterval;
    }

    /** One thumbnail track of the stream: its URL template and its "columns x lines" value. */
    public static class ThumbnailTrackInfo {
        public String thumbnailURL;
        public String value;
    }

    /** The thumbnail tracks of the stream, the duration of one sprite in s and the first number. */
    public static class ThumbnailContext {
        public ThumbnailTrackInfo[] thumbnailTrackInfo;
        public int duration;
        public int startNumber;
    }

    /** An ad banner to show over the video. */
    public static class AdInformation {
        public int adId;
        public String mediaUri;
        public String mimeType;
        public int width;
        public int height;
        public int expandedWidth;
        public int expandedHeight;
        public boolean scalable;
        public boolean closable;
        public boolean maintainAspectRatio;
    }

    /** Info events (what 200) go to the information listener with arg1 and arg2. */
    final Handler eventHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 200 && infoListener != null) {
                infoListener.onInformation(VOPlayer.this, msg.arg1, msg.arg2, msg.obj);
            }
        }
    };

    private final Context context;

    private OnCompletionListener completionListener;
    private OnInformationListener infoListener;
    private OnErrorListener errorListener;
    private OnPreparedListener preparedListener;
    private OnBufferingUpdateListener bufferingListener;
    private OnSeekCompleteListener seekCompleteListener;

    private Uri dataSource;
    private boolean prepared;
    private boolean playing;
    private boolean released;
    /** Position in ms when the clock last started or stopped. */
    private int basePosition;
    /** elapsedRealtime when playback last started. */
    private long startedAt;

    private int duration;
    private VOAudioTrack[] audioTracks;
    private VOSubtitleTrack[] subtitleTracks;
    private VOAlternateInfo[] alternates;
    private int alternateIndex = -1;

    private boolean looping;
    private boolean screenOnWhilePlaying;
    private boolean clearVideoViewAtReset;
    private boolean subtitleVisible;
    private boolean subtitlesOSD;
    private boolean eventPlaylistEnabled;
    private int displayMode;
    private float displayAspectRatio;
    private int typicalBitrate;
    private int updateRightsMode;
    private String userAgent;
    private String sslCACertPath;
    private int sslCACertType;
    private AbrControls abrControls;
    private VOSurfaceView videoView;
    private VOBaseMediaDrmAgent mediaDrmAgent;
    private final HashMap<DebugModule, DebugLevel> debugLevels = new HashMap<DebugModule, DebugLevel>();
    private final HashMap<DebugOption, Boolean> debugOptions = new HashMap<DebugOption, Boolean>();

    private final Runnable completionTask = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            if (looping) {
                basePosition = 0;
                startedAt = SystemClock.elapsedRealtime();
                scheduleCompletion();
                return;
            }
            basePosition = duration;
            playing = false;
            applyKeepScreenOn();
            if (completionListener != null) {
                completionListener.onCompletion(VOPlayer.this);
            }
        }
    };

    public VOPlayer(Context context) {
        this.context = context;
    }

    /** The version of this stand-in. */
    public static String getSdkVersion(Context context) {
        return "stand-in";
    }

    /** A device identifier needs the SDK's DRM client, which is not present. */
    public static String getUniqueIdentifier(Context context) throws VOException {
        throw new VOException(VOStatusCode.ERROR_NOT_SUPPORTED, "no device identifier in this stand-in");
    }

    /** The tamper check needs the SDK's native side, which is not present. */
    public static boolean isOsTampered(Context context) throws VOException {
        throw new VOException(VOStatusCode.ERROR_NOT_SUPPORTED, "no tamper check in this stand-in");
    }

    /** The DRM agents here are the MediaDrm ones, not the embedded (VERSION_1) one. */
    public static DRMAgentVersion getDRMAgentVersion() {
        return DRMAgentVersion.VERSION_2;
    }

    /**
     * Hands in what the stream would report once prepared: its duration in ms (0 when unknown, as
     * for live), its tracks and its alternates (null when none). The first track of each kind
     * starts selected.
     */
    void setStreamInfo(int durationMs, VOAudioTrack[] audio, VOSubtitleTrack[] subtitles, VOAlternateInfo[] alternateInfos) {
        this.duration = durationMs;
        this.audioTracks = audio;
        this.subtitleTracks = subtitles;
        this.alternates = alternateInfos;
        if (audio != null && audio.length > 0) {
            audio[0].selected = true;
        }
        if (subtitles != null && subtitles.length > 0) {
            subtitles[0].selected = true;
        }
    }

    // ---- listeners

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setOnInformationListener(OnInformationListener listener) {
        this.infoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        this.bufferingListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        this.seekCompleteListener = listener;
    }

    // ---- source and state

    public void setDataSource(Context context, Uri uri) throws IOException {
        setDataSource(uri);
    }

    public void setDataSource(Uri uri) throws IOException {
        if (uri == null) {
            throw new IllegalArgumentException("uri == null");
        }
        if (released) {
            throw new IllegalStateException("player released");
        }
        this.dataSource = uri;
    }

    /** The data source this player was given, or null. */
    public Uri getStreamUri() {
        return dataSource;
    }

    /** Reports onPrepared on the main Looper; without a data source, onError(1, 0) instead. */
    public void prepareAsync() {
        if (released) {
            throw new IllegalStateException("player released");
        }
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                if (dataSource == null) {
                    if (errorListener != null) {
                        errorListener.onError(VOPlayer.this, 1, 0);
                    }
                    return;
                }
                prepared = true;
                if (preparedListener != null) {
                    preparedListener.onPrepared(VOPlayer.this);
                }
            }
        });
    }

    /** Starts or resumes playback; nothing happens before the player is prepared. */
    public void start() {
        if (!prepared || playing) {
            return;
        }
        if (duration > 0 && basePosition >= duration) {
            basePosition = 0;
        }
        playing = true;
        startedAt = SystemClock.elapsedRealtime();
        applyKeepScreenOn();
        scheduleCompletion();
        // Nothing is fetched here, so the buffer is full from the start.
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (playing && bufferingListener != null) {
                    bufferingListener.onBufferingUpdate(VOPlayer.this, 100);
                }
            }
        });
    }

    /** Starts playback at the given position in ms. */
    public void startAt(int positionMs) {
        if (!prepared) {
            return;
        }
        basePosition = clamp(positionMs);
        start();
    }

    public void pause() {
        if (!playing) {
            return;
        }
        basePosition = getCurrentPosition();
        playing = false;
        eventHandler.removeCallbacks(completionTask);
        applyKeepScreenOn();
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Moves the position and reports onSeekComplete on the main Looper. */
    public void seekTo(int positionMs) {
        if (!prepared) {
            return;
        }
        basePosition = clamp(positionMs);
        startedAt = SystemClock.elapsedRealtime();
        if (playing) {
            scheduleCompletion();
        }
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(VOPlayer.this);
                }
            }
        });
    }

    public int getCurrentPosition() {
        if (!playing) {
            return basePosition;
        }
        long position = basePosition + (SystemClock.elapsedRealtime() - startedAt);
        return clamp(position > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) position);
    }

    /** The stream's duration in ms once prepared, 0 when unknown. */
    public int getDuration() {
        return prepared ? duration : 0;
    }

    /** The duration of the main content in ms; 0 for live. */
    public int getPrimaryDuration() {
        return getDuration();
    }

    /** Back to the idle state: the data source, its duration and the playback state are dropped. */
    public void reset() {
        eventHandler.removeCallbacksAndMessages(null);
        playing = false;
        prepared = false;
        dataSource = null;
        duration = 0;
        basePosition = 0;
        alternateIndex = -1;
        applyKeepScreenOn();
        if (clearVideoViewAtReset) {
            videoView = null;
        }
    }

    public void release() {
        reset();
        released = true;
        videoView = null;
        mediaDrmAgent = null;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        this.screenOnWhilePlaying = screenOn;
        applyKeepScreenOn();
    }

    public void setClearVideoViewAtReset(boolean clear) {
        this.clearVideoViewAtReset = clear;
    }

    // ---- display

    public void changeDisplayMode(int mode) {
        this.displayMode = mode;
    }

    public void setVideoView(VOSurfaceView view) {
        this.videoView = view;
        applyKeepScreenOn();
    }

    public void forceDisplayAspectRatio(float ratio) {
        this.displayAspectRatio = ratio;
    }

    /** No video is decoded, so pixels are taken as square. */
    public float getPixelAspectRatio() {
        return 1.0f;
    }

    public void enableSubtitlesOSD(boolean enable) {
        this.subtitlesOSD = enable;
    }

    // ---- HTTP streaming

    public void setHttpStreamingTypicalBitrate(int bitrate) {
        this.typicalBitrate = bitrate;
    }

    public void setHttpStreamingEventPlaylistEnabled(boolean enabled) {
        this.eventPlaylistEnabled = enabled;
    }

    public boolean isHttpStreamingEventPlaylistEnabled() {
        return eventPlaylistEnabled;
    }

    public void setHttpStreamingAbrControlSettings(AbrControls controls) {
        this.abrControls = controls;
    }

    /** The seekable window in ms, start then end: the whole stream, so [0, duration]. */
    public int[] getHttpStreamingSeekableRange() {
        return new int[]{0, getDuration()};
    }

    /** The bitrate of the chosen alternate, or null while the choice is automatic. */
    public Object getHttpStreamingAlternateBitrate() {
        VOAlternateInfo alternate = selectedAlternate();
        return alternate == null ? null : Integer.valueOf(alternate.getBitrate());
    }

    /** The bitrate in use: the chosen alternate's, 0 while none is chosen. */
    public int getHttpStreamingCurrentBitrate() {
        if (!prepared) {
            throw new IllegalStateException("player not prepared");
        }
        VOAlternateInfo alternate = selectedAlternate();
        return alternate == null ? 0 : alternate.getBitrate();
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setSSLCACert(String path, int type) {
        this.sslCACertPath = path;
        this.sslCACertType = type;
    }

    // ---- tracks and alternates

    public VOAudioTrack[] getAudioTracks() {
        return prepared ? audioTracks : null;
    }

    /** Selects the audio track with this name; an unknown name changes nothing. */
    public void setAudioTrack(String name) {
        if (audioTracks == null || name == null) {
            return;
        }
        VOAudioTrack match = null;
        for (VOAudioTrack track : audioTracks) {
            if (name.equals(track.getName())) {
                match = track;
                break;
            }
        }
        if (match == null) {
            return;
        }
        for (VOAudioTrack track : audioTracks) {
            track.selected = track == match;
        }
    }

    public VOSubtitleTrack[] getSubtitleTracks() {
        return prepared ? subtitleTracks : null;
    }

    /** Selects the subtitle track with this name and type; an unknown one changes nothing. */
    public void setSubtitleTrack(String name, int type) {
        if (subtitleTracks == null || name == null) {
            return;
        }
        VOSubtitleTrack match = null;
        for (VOSubtitleTrack track : subtitleTracks) {
            if (name.equals(track.getName()) && type == track.getSubtitleType()) {
                match = track;
                break;
            }
        }
        if (match == null) {
            return;
        }
        for (VOSubtitleTrack track : subtitleTracks) {
            track.selected = track == match;
        }
    }

    public void setSubtitleVisibility(boolean visible) {
        this.subtitleVisible = visible;
    }

    public VOAlternateInfo[] getAlternatesInfo() {
        return prepared ? alternates : null;
    }

    /** Chooses an alternate by its index in getAlternatesInfo(); -1 lets the player choose. */
    public void setAlternateByIndex(int index) {
        if (index < -1 || (index >= 0 && (alternates == null || index >= alternates.length))) {
            throw new IllegalArgumentException("index out of range: " + index);
        }
        this.alternateIndex = index;
    }

    // ---- DRM

    public VOVerimatrixAgent getAgentVerimatrix() {
        return VerimatrixAgent.getInstance(context);
    }

    /** Puts the player in the mode that runs a rights operation (acquire, delete, info). */
    public void internalSetUpdateRightsMode(int operation) {
        this.updateRightsMode = operation;
    }

    /** Called by a MediaDrm agent created for this player. */
    public void internalSetCurrentMediaDrmAgent(VOBaseMediaDrmAgent agent) {
        this.mediaDrmAgent = agent;
    }

    public VOBaseMediaDrmAgent internalGetCurrentMediaDrmAgent() {
        return mediaDrmAgent;
    }

    // ---- debug

    public void setDebugLevel(HashMap<DebugModule, DebugLevel> levels) {
        debugLevels.putAll(levels);
    }

    public void setDebugOption(DebugOption option, boolean value) {
        debugOptions.put(option, value);
    }

    // ----

    private VOAlternateInfo selectedAlternate() {
        if (alternates == null || alternateIndex < 0 || alternateIndex >= alternates.length) {
            return null;
        }
        return alternates[alternateIndex];
    }

    private int clamp(int positionMs) {
        if (positionMs < 0) {
            return 0;
        }
        if (duration > 0 && positionMs > duration) {
            return duration;
        }
        return positionMs;
    }

    private void scheduleCompletion() {
        eventHandler.removeCallbacks(completionTask);
        if (duration > 0) {
            eventHandler.postDelayed(completionTask, Math.max(0, duration - getCurrentPosition()));
        }
    }

    private void applyKeepScreenOn() {
        if (videoView != null) {
            videoView.setKeepScreenOn(screenOnWhilePlaying && playing);
        }
    }
}
