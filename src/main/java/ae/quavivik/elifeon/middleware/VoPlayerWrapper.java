/*
 * Wraps a VOPlayer instance as an AbstractPlayer view, sends URLs through a load chain, and
 * reports player events to playerDelegate. setMediaUrl picks one stream from a '|'-separated list.
 * openUrl remembers that stream for retries, loadSource stops the current session, and openNow
 * prepares at once only if the surface exists; otherwise surfaceCreated triggers preparePlayer.
 * preparePlayer configures the data source, DRM agent, subtitle styling, ABR controls and
 * preferred tracks, then calls prepareAsync. onPrepared starts playback, the once-per-second
 * progress timer and the track lists, while stop clears all per-stream track and quality state so
 * the next stream starts fresh.
 */
package ae.quavivik.elifeon.middleware;

import ae.quavivik.elifeon.App;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.util.PrefsHelper;
import app.util2.DateUtils;
import config.Theme;
import device.DeviceIdUtils;
import util.JsonUtils;

import com.telvanex.drm.VOVerimatrixAgent;
import com.telvanex.exceptions.VOException;
import com.telvanex.voplayer.VOAlternateInfo;
import com.telvanex.voplayer.VOAudioTrack;
import com.telvanex.voplayer.VOPlayer;
import com.telvanex.voplayer.VOSubtitleTrack;
import com.telvanex.voplayer.VOSurfaceView;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the player's completion, information, error, prepared, buffering and seek
 * listener and as the surface holder callback, so every player and surface event handled here
 * arrives at this one object.
 */
public class VoPlayerWrapper extends AbstractPlayer implements VOPlayer.OnCompletionListener, VOPlayer.OnInformationListener,
        VOPlayer.OnErrorListener, VOPlayer.OnPreparedListener, VOPlayer.OnBufferingUpdateListener,
        VOPlayer.OnSeekCompleteListener, SurfaceHolder.Callback {

    private static final String TAG = VoPlayerWrapper.class.getSimpleName() + ":vianeos";


    /**
     * Created lazily by initPlayer on the first preparePlayer and set back to null only by
     * destroy; most methods check it for null because calls can arrive before a stream was opened
     * or after destroy.
     */
    protected VOPlayer player;
    /**
     * Two values from getHttpStreamingSeekableRange, start then end; refreshed when a looping
     * stream starts in onPrepared and on information code 1013.
     */
    protected int[] seekableRange;
    /**
     * Width of seekableRange, end minus start; for example a range of [100, 700] gives 600.
     */
    protected int seekableLength;
    /**
     * URL handed to the player by preparePlayer; preparePlayer returns without doing anything
     * while it is null.
     */
    protected String mSource;


    public Timer playerTimer;
    /**
     * Index passed to loadSource, kept so that a retry from onError reloads with the same index.
     */
    protected int currentIndex;
    protected int startIndex;
    private final static int MAX_RETRIES_VOD = 3;

    /**
     * baseUrl is the URL last given to openUrl and serves as the template for profile retries, in
     * which "index" is replaced; processUrl is the entry setMediaUrl chose.
     */
    protected String baseUrl, processUrl;
    /**
     * Retry counter for onError; every openUrl resets it to 0, but loadSource does not, so retries
     * started from onError keep counting.
     */
    protected int qualityRetryCount;

    // audio, subtitle and quality lists
    protected JSONArray audioData, subtitleData;
    /**
     * Quality list cached by getQualityData; stop clears it so a new stream rebuilds it.
     */
    private JSONArray qualityData;
    /**
     * Each holds at most one entry: the first track that getAudios found selected, and the
     * subtitle last chosen through setSubtitleTrack.
     */
    protected JSONArray selectedAudios, selectedSubtitles;
    /**
     * Guard so applyAudioTrack applies the preferred language once per stream; stop clears it.
     */
    protected boolean audioSet;


    private String logTag = VoPlayerWrapper.class.getName();
    /**
     * Set by setMuted and consumed by surfaceCreated, which then only reattaches the view to the
     * existing player instead of preparing again.
     */
    protected boolean pendingSurfaceRestore = false;
    protected VOSurfaceView mSurfaceView;
    /**
     * True between surfaceCreated and surfaceDestroyed; openNow prepares at once only while it is
     * set, otherwise surfaceCreated does the prepare.
     */
    protected boolean mSurfaceCreated;
    /**
     * Set by openNow and cleared by createVideoView and resume; onPrepared starts playback, and
     * surfaceCreated calls preparePlayer, only while it is true.
     */
    protected boolean mShouldStartOnPrepare;
    /**
     * Last state derived from player calls and callbacks; it stays null until initPlayer sets
     * IDLE, so getState can return null before the first prepare.
     */
    protected PlayerState mState;

    /**
     * Created once and reused by each preparePlayer, which sets m_bDisableHlsv4AudioOnly on it
     * before handing it to the player.
     */
    private VOPlayer.AbrControls abrControls;
    /**
     * Start of the interval timed for the log lines; reset before setDataSource, before
     * prepareAsync and before start.
     */
    private Date startTime = null;
    /**
     * Name and type of the subtitle track chosen by setSubtitleTrack; stop resets both.
     */
    protected String subtitleTrackName;
    protected int subtitleType;
    /**
     * Maps bitrate to nominal picture height, highest bitrate first; filled by getQualityData, and
     * getVideoQuality checks it to decide whether alternates exist.
     */
    private TreeMap<Integer, Integer> bitrateToHeight;
    /**
     * One-second fixed-rate timer driving reportProgress; startProgressTimer replaces it and
     * stopProgressTimer cancels it.
     */
    private Timer mProgressTimer;
    /**
     * Cleared by the url callbacks when a new url arrives. PlaybackView sets it once that url has
     * been handed to setMediaUrl.
     */
    public boolean prepared;


    public VoPlayerWrapper(@NonNull Context context) {
        super(context);
    }

    /**
     * Only changes the player's display mode and does nothing before the player exists; loading
     * happens in preparePlayer.
     */
    @Override
    public void prepare() {
        if (this.player != null)
            this.player.changeDisplayMode(2);
    }

    /**
     * Only switches the display mode; playback is started in onPrepared or togglePause.
     */
    @Override
    public void play() {
        if (this.player != null)
            this.player.changeDisplayMode(0);
    }

    /**
     * Falls back to the inherited answer while no player exists.
     */
    @Override
    public boolean isPlaying() {
        if (this.player != null) {
            return player.isPlaying();
        }
        return super.isPlaying();
    }

    /**
     * Takes a '|'-separated list of URLs and prefers the first entry that contains "servicetype=2"
     * after position 0, appending timezone=UTC and a playseek start time to it; otherwise the
     * first entry is used. Either way openUrl restarts loading.
     */
    @Override
    public void setMediaUrl(String url) {
        String tempUrl = null;
        // The pipe is escaped because split takes a regular expression.
        String[] values = url.split("\\|");
        if (values != null) {

            // Moves now back by the local raw offset plus two hours. For example, at UTC+4 the
            // offset is 4 h + 2 h = 6 h, so 18:00 local gives 12:00, which DateUtils.formatCompact
            // formats before a trailing '-' is appended.
            int offset = TimeZone.getDefault().getRawOffset();
            int offsetServer = 2 * 60 * 60 * 1000;
            offset += offsetServer;
            Date currentLocationTime = new Date();
            Date date = new Date(currentLocationTime.getTime() - offset);
            String currentTime = DateUtils.formatCompact(date).concat("-");
            for (int i = 0; i < values.length; i++) {
                // indexOf must be greater than 0, so a URL that begins with the marker is not
                // chosen.
                int serviceTypeIndex = values[i].indexOf("servicetype=2");
                if (serviceTypeIndex > 0) {
                    tempUrl = values[i].concat("&timezone=UTC&playseek=").concat(currentTime);
                    break;
                }

            }
            // Without a marked entry the first entry is used; input without '|' splits into a
            // single entry holding the whole string.
            processUrl = tempUrl == null ? values[0] : tempUrl;
        }

        openUrl(processUrl, 1);


    }

    /**
     * Player errors are printed and swallowed; state and delegate are updated only if pause itself
     * did not throw.
     */
    @Override
    public void pause() {

        if (this.player != null) {
            try {
                this.player.pause();
                mState = PlayerState.PAUSED;
                if (playerDelegate != null) {
                    playerDelegate.onPause();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Clears every per-stream track, subtitle and quality field so the next stream rebuilds them,
     * then resets the player with view clearing and stops both timers. The player object is kept
     * for reuse; only destroy releases it.
     */
    @Override
    public void stop() {
        startIndex = 0;
        audioSet = false;
        initialAudio = null;
        initialSubtitle = null;
        subtitleTrackName = null;
        subtitleType = 0;
        audioData = null;
        selectedAudios = null;
        subtitleData = null;
        selectedSubtitles = null;
        qualityData = null;

        if (this.player != null) {
            this.player.setClearVideoViewAtReset(true);
            this.player.reset();
            mState = PlayerState.IDLE;

        }
        stopProgressTimer();
        cancelTimer();
    }

    @Override
    public void release() {
        super.release();
        if (player != null) {
            applyVideoView();
            if (player.isPlaying()) {
                player.start();
                mState = PlayerState.PLAYING;
                if (playerDelegate != null) {
                    playerDelegate.onPlaybackChanged(true);
                }
            } else {
                player.pause();
                mState = PlayerState.PAUSED;
                if (playerDelegate != null) {
                    playerDelegate.onPause();
                }
            }
        }
    }


    /**
     * Flips between paused and playing based on the player's own isPlaying, not on mState, and
     * reports each change to the delegate; exceptions are only logged.
     */
    @Override
    public void togglePause() {
        if (this.player == null) return;
        try {
            if (this.player.isPlaying()) {
                this.player.pause();
                mState = PlayerState.PAUSED;
                if (playerDelegate != null)
                    playerDelegate.onPause();
            } else {
                this.player.start();
                mState = PlayerState.PLAYING;
                if (playerDelegate != null)
                    playerDelegate.onPlaybackChanged(true);
            }
        } catch (Exception e) {
            Log.d("VoPlayer exception","togglePause");
        }
    }

    @Override
    public void setMuted(boolean bMuted) {
        if (player != null) {
            // Set first so that the next surfaceCreated only reattaches the view instead of
            // running preparePlayer.
            pendingSurfaceRestore = true;
            if (bMuted) {
                applyVideoView();
                player.start();
                mState = PlayerState.PLAYING;
                if (playerDelegate != null)
                    playerDelegate.onPlaybackChanged(true);
            } else {
                mState = PlayerState.BUFFERING;
                if (playerDelegate != null)
                    playerDelegate.onBuffering();
                int currentPosition = player.getCurrentPosition();
                player.seekTo(currentPosition);
                applyVideoView();
            }


        }
    }

    @Override
    public void setPlaybackSpeed(float value) {
        super.setPlaybackSpeed(value);
        if (isMuted && isLooping) {
            player.seekTo((int) value);
        } else {
            int duration = (int) (value * getDuration());
            player.seekTo(duration);
        }

        stopProgressTimer();
    }

    @Override
    public void resume() {
        mShouldStartOnPrepare = false;
        stop();
        if (playerDelegate != null) {
            mState = PlayerState.IDLE;
            playerDelegate.onPlaybackChanged(false);
        }

    }

    /**
     * Cancels and drops playerTimer; calling it when no timer exists does nothing.
     */
    protected void cancelTimer() {
        if (playerTimer != null) {
            playerTimer.cancel();
            playerTimer = null;
        }
    }


    /**
     * Needs mSource set and is reached from openNow when the surface exists or from
     * surfaceCreated. It creates the player on first use, otherwise resets it unless it is already
     * IDLE, configures it and ends with prepareAsync, whose outcome arrives in onPrepared or
     * onError. An IOException from setDataSource is printed and the prepare is abandoned.
     */
    public void preparePlayer() {

        if (mSource == null)
            return;
        String logTag = TAG;
        Log.d(logTag, "inside createPlayer");

        cancelTimer();

        // create player if needed
        if (player == null) {
            initPlayer();
        } else if (mState != PlayerState.IDLE) {
            // Resets so that setDataSource starts from an idle player.
            this.player.reset();
            mState = PlayerState.IDLE;
        }
        try {

            startTime = new Date();
            this.player.setDataSource(getContext(), Uri.parse(mSource));


            this.player.setHttpStreamingTypicalBitrate(3000000);


            // Static values from DeviceIdUtils take priority and stored preferences are the
            // fallback; a value that is still null leaves that agent setting untouched.
            String companyName = DeviceIdUtils.verimatrixCompany;
            if (companyName == null) {
                companyName = PrefsHelper.getStringPref("VERIMATRIX_COMPANY");
            }
            String bootAddress = DeviceIdUtils.verimatrixServer;
            if (bootAddress == null) {
                bootAddress = PrefsHelper.getStringPref("VERIMATRIX_SERVER");
            }


            VOVerimatrixAgent verimatrixAgent = this.player.getAgentVerimatrix();
            if (bootAddress != null) {
                verimatrixAgent.setBootAddress(bootAddress);
            }
            if (companyName != null) {
                verimatrixAgent.setCompanyName(companyName);
            }

            // The version lookups only feed the log; a VOException there is printed and does not
            // stop the prepare.
            try {
                String verimatrixVersion = verimatrixAgent.getVersion();
                if (verimatrixVersion != null)
                    Log.d(logTag, "Version -- VMX -- " + verimatrixVersion);
                Log.d(logTag, "Player Version -- " + VOPlayer.getSdkVersion(App.instance.getApplicationContext()));
            } catch (VOException e) {
                e.printStackTrace();
            }

            // Outside EDS mode the agent's offline mode is turned off once, guarded by isPrepared,
            // which destroy clears; in EDS mode it follows isBuffering on every prepare.
            if (!BackendProxy.isEdsMode()) {
                if (!isPrepared) {
                    verimatrixAgent.setOfflineMode(false);
                    isPrepared = true;
                }
            } else
                verimatrixAgent.setOfflineMode(isBuffering);

            player.enableSubtitlesOSD(true);

            //handle scaling

            player.forceDisplayAspectRatio((float) 1.77777777778);
            // applySubtitleStyle needs a non-null player, which holds here because initPlayer ran
            // above when none existed.
            this.player.setVideoView(mSurfaceView);
            applySubtitleStyle();

            // Event playlists are enabled only for looping streams; an
            // UnsupportedOperationException from the player is printed and the prepare continues.
            if (isLooping) {
                try {
                    this.player.setHttpStreamingEventPlaylistEnabled(true);
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Sets the debug level for the DBG_MODULE_SSM module and turns off the player-info
            // debug display.
            HashMap<VOPlayer.DebugModule, VOPlayer.DebugLevel> debugLevelsHashMap = new HashMap<VOPlayer.DebugModule, VOPlayer.DebugLevel>();
            debugLevelsHashMap.put(VOPlayer.DebugModule.DBG_MODULE_SSM, VOPlayer.DebugLevel.DBG_LVL_DEV);
            this.player.setDebugLevel(debugLevelsHashMap);
            this.player.setDebugOption(VOPlayer.DebugOption.DBG_OPT_SHOW_PLAYER_INFO, false);


            if (abrControls == null) {
                abrControls = new VOPlayer.AbrControls();
            }
            abrControls.m_bDisableHlsv4AudioOnly = true;
            this.player.setHttpStreamingAbrControlSettings(abrControls);

            // Preferred subtitle and audio languages are applied before prepareAsync; because of
            // audioSet, applyAudioTrack acts only once per stream.
            applySubtitleTrack();
            applyAudioTrack();


            // Logs the milliseconds spent configuring, then restarts startTime to time the
            // asynchronous prepare.
            long timeDiff = new Date().getTime() - startTime.getTime();
            Log.d("aha_player", "Between setDataSource and prepareAsync time=".concat(String.valueOf(timeDiff)));

            startTime = new Date();
            this.player.prepareAsync();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Replaces the surface view. It detaches this callback from the old view and removes it so the
     * old view stops sending surface events, then adds a full-size secure VOSurfaceView with this
     * as its holder callback. mShouldStartOnPrepare is cleared, so starting playback needs another
     * openNow.
     */
    public void createVideoView() {


        // Drop the progress timer reference.
        mProgressTimer = null;

        // Destroy the old video view first, if we have one.
        if (mSurfaceView != null) {
            if (mSurfaceView.getHolder() != null) {
                mSurfaceView.getHolder().removeCallback(this);
            }
            removeView(mSurfaceView);
        }

        mSurfaceView = new VOSurfaceView(getContext());
        mSurfaceView.setSecure(true);
        FrameLayout.LayoutParams lParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mSurfaceView.setLayoutParams(lParam);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView);
        mShouldStartOnPrepare = false;
    }


    /**
     * Clears isPrepared so the next preparePlayer applies the offline setting again, stops, then
     * releases and drops the player so the next preparePlayer builds a new one.
     */
    @Override
    public void destroy() {

        isPrepared = false;
        stop();
        if (player != null) {
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Entry point for a fresh URL: remembers it as the retry template and resets
     * qualityRetryCount, unlike loadSource, which onError calls directly.
     */
    protected void openUrl(String urlP, int current) {
        this.baseUrl = urlP;
        qualityRetryCount = 0;
        loadSource(urlP, current);
    }

    /**
     * Marks that playback should start once prepared; if the surface is not created yet,
     * preparation waits for surfaceCreated, which reads this flag.
     */
    protected void openNow() {
        cancelTimer();
        mShouldStartOnPrepare = true;

        Log.d("inside openNow", "before mSurfaceCreated:" + String.valueOf(mSurfaceCreated));

        if (mSurfaceCreated) {
            Log.d("inside openNow", "inside mSurfaceCreated:" + String.valueOf(mSurfaceCreated));

            preparePlayer();
        }


    }


    /**
     * Builds name/value/code entries from the player's tracks, taking the name from
     * Theme.getLanguageName of the language code, caches them in audioData and records the first
     * selected track in selectedAudios. Null tracks are skipped. With no player, a failing call or
     * no tracks, it returns the inherited list and leaves audioData unchanged.
     */
    @Override
    public JSONArray getAudios() {

        if (this.player != null) {
            VOAudioTrack[] audio = null;
            try {
                audio = this.player.getAudioTracks();

            } catch (Exception ex) {

                Log.d(TAG, "could not getAudioTracks");
                ex.printStackTrace();
            }
            if (audio != null && audio.length > 0) {
                int arrayLen = audio.length;
                JSONArray jsonAudioData = new JSONArray();
                selectedAudios = new JSONArray();
                for (int i = 0; i < arrayLen; i++) {
                    VOAudioTrack audioTrack = audio[i];
                    if (audioTrack != null) {
                        String code = audioTrack.getLanguage();
                        String audioName = Theme.getLanguageName(code);
                        String audioValue = audioTrack.getName();
                        JSONObject jsonObject = new JSONObject();
                        JsonUtils.putString(jsonObject, "name", audioName);
                        JsonUtils.putString(jsonObject, "value", audioValue);
                        JsonUtils.putString(jsonObject, "code", code);
                        jsonAudioData.put(jsonObject);
                        if (audioTrack.IsSelected() && selectedAudios.length() == 0) {
                            selectedAudios.put(jsonObject);
                        }
                    }
                }
                this.audioData = jsonAudioData;
                return this.audioData;
            }
        }

        return super.getAudios();
    }

    /**
     * For looping streams the duration is the width of the seekable window, so [1000, 61000] gives
     * 60000; otherwise it is the player's own duration, and 0 without a player.
     */
    @Override
    public long getDuration() {
        if (this.player != null) {
            if (isLooping) {
                int[] bounds = this.player.getHttpStreamingSeekableRange();
                return bounds[1] - bounds[0];
            } else {
                return this.player.getDuration();
            }
        }
        return 0;
    }

    @Override
    public JSONObject getInitialAudio() {
        return initialAudio;
    }

    @Override
    public JSONObject getInitialSubtitle() {
        return initialSubtitle;
    }

    @Override
    public long getPosition() {
        if (this.player != null)
            return this.player.getCurrentPosition();
        return 0;
    }

    /**
     * Returns an array holding only the first track reported as selected, or an empty array if
     * none is selected or there is no player. Unlike getAudios, exceptions from getAudioTracks are
     * not caught here.
     */
    @Override
    public JSONArray getPresentAudio() {
        JSONArray jsonAudioData = new JSONArray();
        if (this.player != null) {
            VOAudioTrack[] audio = null;
            audio = this.player.getAudioTracks();
            if (audio != null) {

                for (int i = 0; i < audio.length; i++) {
                    if (audio[i].IsSelected()) {
                        JSONObject jsonObject = new JSONObject();
                        VOAudioTrack audioTrack = audio[i];
                        String code = audioTrack.getLanguage();
                        String audioName = Theme.getLanguageName(code);
                        String audioValue = audioTrack.getName();
                        jsonObject = new JSONObject();
                        JsonUtils.putString(jsonObject, "name", audioName);
                        JsonUtils.putString(jsonObject, "value", audioValue);
                        JsonUtils.putString(jsonObject, "code", code);
                        JsonUtils.addToArray(jsonAudioData, jsonObject);
                        return jsonAudioData;
                    }
                }
            }
        }
        return jsonAudioData;


    }

    /**
     * Holds the first selected subtitle, with its track name as name and its language as value.
     * When nothing is selected, or there is no player, the single entry is the localized
     * no_subtitle with value off.
     */
    @Override
    public JSONArray getPresentSubtitles() {
        JSONArray jsonSubtitleData = new JSONArray();
        if (this.player != null) {
            VOSubtitleTrack[] subtitleTrack = null;
            subtitleTrack = this.player.getSubtitleTracks();
            if (subtitleTrack != null) {
                for (int i = 0; i < subtitleTrack.length; i++) {
                    if (subtitleTrack[i].IsSelected()) {

                        JSONObject jsonObject = new JSONObject();
                        jsonObject = new JSONObject();
                        JsonUtils.putString(jsonObject, "name", subtitleTrack[i].getName());
                        JsonUtils.putString(jsonObject, "value", subtitleTrack[i].getLanguage());
                        JsonUtils.addToArray(jsonSubtitleData, jsonObject);

                        break;

                    }
                }
            }
        }


        if (jsonSubtitleData.length() == 0) {
            JSONObject jsonObject = new JSONObject();
            JsonUtils.putString(jsonObject, "name", Theme.getLocalizedString("no_subtitle"));
            JsonUtils.putString(jsonObject, "value", "off");
            JsonUtils.addToArray(jsonSubtitleData, jsonObject);

        }

        return jsonSubtitleData;
    }

    /**
     * Returns the cache when it has more than one entry, that is at least one bitrate besides
     * auto. Otherwise it maps each alternate's bitrate to a nominal height, lists the bitrates
     * highest first and appends an auto entry with value 0; without a player it returns null.
     */
    @Override
    public JSONArray getQualityData() {
        if(qualityData != null && qualityData.length() > 1){
            return qualityData;
        }
        if(this.player != null){
            JSONArray qualityArr = new JSONArray();
            JSONArray bitratesArr = new JSONArray();
            // Reverse order keeps the highest bitrate first; equal bitrates collapse into one
            // entry.
            bitrateToHeight = new TreeMap<Integer, Integer>(Collections.<Integer>reverseOrder());
            // First try to get the information about the qualities from the stream's metadata
            VOAlternateInfo[] alternatesInfo = player.getAlternatesInfo();
            if(alternatesInfo != null && alternatesInfo.length > 0){
                for(VOAlternateInfo attributes : alternatesInfo) {
                    int bitrate = attributes.getBitrate();
                    // Thresholds are exclusive lower bounds: 1,500,000 is above 1,378,000 but not
                    // above 2,309,000, so it maps to 720, and exactly 242,000 falls through to
                    // 144.
                    if(bitrate > 2309000){
                        bitrateToHeight.put(bitrate, 1080);
                    } else if(bitrate > 1378000){
                        bitrateToHeight.put(bitrate, 720);
                    } else if(bitrate >  1155000){
                        bitrateToHeight.put(bitrate, 480);
                    } else if(bitrate > 525000){
                        bitrateToHeight.put(bitrate, 360);
                    } else if(bitrate > 242000){
                        bitrateToHeight.put(bitrate, 240);
                    } else {
                        bitrateToHeight.put(bitrate, 144);
                    }
                }
            }

            // then compile the "quality" array for the JSON
            for(Integer bitrate : bitrateToHeight.keySet()){
                JSONObject quality = new JSONObject();
                JsonUtils.putString(quality, "name", formatBitrate(bitrate));
                JsonUtils.putInteger(quality, "value", bitrate);
                JsonUtils.addToArray(qualityArr, quality);
                JsonUtils.addToArray(bitratesArr, quality);
            }

            JSONObject quality = new JSONObject();
            JsonUtils.putString(quality, "name", localize("auto"));
            JsonUtils.putInt(quality, "value", 0);
            JsonUtils.addToArray(qualityArr, quality);
            // Cached even when only the auto entry exists, but the length test above ignores such
            // a cache and rebuilds on the next call.
            qualityData = qualityArr;

            return qualityArr;
        }

        return null;
    }

    @Override
    public View getRenderView() {
        return mSurfaceView;
    }

    public int getSeekableLength() {
        return this.seekableLength;
    }

    public JSONArray getSelectedAudios() {
        return selectedAudios;
    }

    public JSONArray getSelectedSubtitles() {
        return selectedSubtitles;
    }

    @Override
    public PlayerState getState() {
        return mState;
    }

    @Override
    public JSONArray getSubtitles() {
        if (this.player == null) {
            return super.getSubtitles();
        }

        VOSubtitleTrack[] subtitle = null;
        try {
            subtitle = this.player.getSubtitleTracks();
        } catch (Exception ex) {
            Log.d(TAG, "could not getSubtitleTracks");
            ex.printStackTrace();
        }

        if (subtitle != null && subtitle.length > 0) {
            int arrayLen = subtitle.length;
            JSONArray jsonSubtitleData = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            JsonUtils.putString(jsonObject, "name", Theme.getLocalizedString("no_subtitle"));
            JsonUtils.putString(jsonObject, "value", "off");
            jsonSubtitleData.put(jsonObject);
            for (int i = 0; i < arrayLen; i++) {
                VOSubtitleTrack subtitleTrack = subtitle[i];
                String code = subtitleTrack.getLanguage();
                String subtitleName = subtitleTrack.getName();
                String languageName = Theme.getLanguageName(code);
                int type = subtitleTrack.getSubtitleType();
                if (code != null) {

                    jsonObject = new JSONObject();
                    JsonUtils.putString(jsonObject, "name", languageName);
                    JsonUtils.putString(jsonObject, "value", code);
                    jsonSubtitleData.put(jsonObject);
                }
            }
            this.subtitleData = jsonSubtitleData;
            return this.subtitleData;
        }
        return super.getSubtitles();
    }

    /**
     * Reports the player's current alternate bitrate only after getQualityData found alternates;
     * otherwise, or when the player returns a non-Integer, the value is 0, which formatBitrate
     * labels Auto.
     */
    @Override
    public JSONArray getVideoQuality() {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        int bitrate = 0;
        if(this.player != null && bitrateToHeight != null && bitrateToHeight.size() > 0){
            Object value = player.getHttpStreamingAlternateBitrate();
            bitrate = value instanceof Integer ? (Integer) value : 0;
        }
        JsonUtils.putString(jsonObject, "name", formatBitrate(bitrate));
        JsonUtils.putInt(jsonObject, "value", bitrate);
        JsonUtils.addToArray(jsonArray, jsonObject);
        return jsonArray;
    }

    /**
     * Stops the current stream, which clears track state and timers, before storing the URL and
     * index and opening. onError retries also use it, so it must not reset qualityRetryCount.
     */
    public void loadSource(String url, int i) {
        stop();
        mSource = url;
        currentIndex = i;
        cancelTimer();
        openNow();


    }

    //-----
    private void handleBenchmarkInfo(int i) {
        String info;
        switch (i) {
            case 6001:
                info = "Benchmark running";
                break;
            case 6002:
                info = "Opening";
                break;
            default:
                info = "handleBenchmarkInfoEvent - unknown extra value: " + i;
                break;
        }

        setNotification(info);
    }

    /**
     * Converts bits per second to a label: 0 gives Auto, and other values become whole K until the
     * rounded value reaches 1000, then one-decimal M. Example: 2,500,000 / 1024 = 2441, 2.441
     * rounds to 2.44, times 1000 is 2440, which has four digits, so 2.44 rounds to 2.4 and gives
     * 2.4M. For 500,000 the steps give 488, 0.49 and 490, so the label is 490K.
     */
    private String formatBitrate(int rawBitrate) {
        String bitrate;
        if (rawBitrate == 0) {
            bitrate = "Auto";
        } else {
            int kbps = rawBitrate / 1024;
            float mbps = (float) kbps / 1000;
            BigDecimal size = new BigDecimal(mbps).setScale(2, BigDecimal.ROUND_HALF_UP);
            size = size.scaleByPowerOfTen(3);
            int mSize = size.intValue();
            int length = String.valueOf(mSize).length();
            bitrate = length > 3 ? new BigDecimal((float) mSize / 1000).setScale(1, BigDecimal.ROUND_HALF_UP) + "M" : mSize + "K";
        }
        return bitrate;
    }

    private void setNotification(String info) {
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // The video view is always created here; the player is attached to it later.
        createVideoView();
    }

    /**
     * Creates the player and wires every listener to this object before any data source is set. It
     * adds a CA certificate from the app's cert path when that file exists and marks the state
     * IDLE.
     */
    private void initPlayer() {
        player = new VOPlayer(this.getContext());
        player.setOnInformationListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnSeekCompleteListener(this);
        player.setScreenOnWhilePlaying(true);
        String certificatePath = App.instance.getCertPath();

        if (certificatePath != null && new File(certificatePath).exists()) {
            player.setSSLCACert(certificatePath, 0);
        }
        mState = PlayerState.IDLE;
    }


    /**
     * Reattaches the current surface view; does nothing if either the player or the view is
     * missing.
     */
    public void applyVideoView() {
        if (this.player != null) {
            if (this.mSurfaceView != null) {
                this.player.setVideoView(mSurfaceView);
            }
        }
    }

    //-----

    public void applyAudioTrack() {
        // Maps the delegate's preferred language ENGLISH to eng and ARABIC to ara; any other
        // value, or none, leaves the stream's default track. audioSet is set even without a
        // player, so later calls in the same stream do nothing until stop clears it.
        if (audioSet)
            return;

        String trackLanguage = null;
        if (player != null) {
            if (playerDelegate != null) {
                trackLanguage = playerDelegate.getPreferredAudioLanguage();
            }
            if (trackLanguage != null && trackLanguage.equals("ENGLISH")) {
                this.player.setAudioTrack("eng");
            } else if (trackLanguage != null && trackLanguage.equals("ARABIC")) {
                this.player.setAudioTrack("ara");
            }
            audioSet = true;
        }
        audioSet = true;
    }

    /**
     * Applies the same language mapping as applyAudioTrack to subtitles, with type 0; there is no
     * once-only guard here, so it runs on every preparePlayer.
     */
    public void applySubtitleTrack() {
        if (initialAudio != null) {

            return;
        }

        String trackLanguage = null;
        if (playerDelegate != null) {
            trackLanguage = this.playerDelegate.getPreferredSubtitleLanguage();
        }
        if (player != null) {
            if (trackLanguage != null && trackLanguage.equals("ENGLISH")) {
                player.setSubtitleTrack("eng", 0);
            } else if (trackLanguage != null && trackLanguage.equals("ARABIC")) {
                player.setSubtitleTrack("ara", 0);
            }
        }


    }

    //-----

    protected void startProgressTimer() {
        // Cancels any timer held in the field first. The new timer fires at once and then every
        // 1000 ms on a timer thread, posting reportProgress to the UI thread through
        // runOnUiThread.
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
            mProgressTimer = null;
        }
        mProgressTimer = new Timer();

        mProgressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reportProgress();
                    }
                });
            }
        }, 0, 1000);
    }

    protected void stopProgressTimer() {
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
            mProgressTimer = null;
        }
    }

    /**
     * Sends the player's position and duration to the delegate and is skipped while the delegate,
     * player or view is missing. It reads the raw player duration rather than getDuration, so
     * looping streams report the player's value instead of the seekable window.
     */
    protected void reportProgress() {
        if (playerDelegate != null && player != null && mSurfaceView != null) {
            int position = player.getCurrentPosition();
            int duration = player.getDuration();

            playerDelegate.onProgressChanged(position, duration);

        }
    }

    /**
     * Only exactly 100 percent counts as playing; any lower value, including 0, reports buffering.
     */
    @Override
    public void onBufferingUpdate(VOPlayer mp, int percent) {
        Log.d("SquadeoPlayer:DEBUG", "onBufferingUpdate: percentage".concat(String.valueOf(percent)));

        if (percent == 100) {
            mState = PlayerState.PLAYING;
            if (playerDelegate != null) {
                playerDelegate.onPlaybackChanged(true);
            }

        } else {
            mState = PlayerState.BUFFERING;
            if (playerDelegate != null) {
                playerDelegate.onBuffering();
            }

        }
    }

    /**
     * mState becomes COMPLETE only when a delegate is present.
     */
    @Override
    public void onCompletion(VOPlayer mp) {
        if (playerDelegate != null) {
            mState = PlayerState.COMPLETE;
            playerDelegate.onCompletion();
        }

    }

    /**
     * Handles one specific extra code by reloading baseUrl with every occurrence of "index"
     * replaced by a profile number. loadSource runs before the counter grows and does not reset
     * it. Every other error, or this one once the count passes MAX_RETRIES_VOD or without a
     * baseUrl, goes to the delegate; the method always returns false.
     */
    @Override
    public boolean onError(VOPlayer mp, int what, int extra) {
        Log.d(logTag, "onError " + what + " - " + extra);
        // on this error, retry with another profile of the stream
        if (extra == -2063335418 && baseUrl != null && qualityRetryCount <= MAX_RETRIES_VOD) {
            // The counter is read before it is incremented, so the first retry uses "00". The
            // profiles "00" to "03" are tried once each; after that the error reaches the delegate.
            final String profileValue = String.format("%02d", qualityRetryCount);

            Log.d(TAG, "ERROR try another profile manually " + profileValue);
            loadSource(baseUrl.replace("index", profileValue), currentIndex);

            qualityRetryCount++;
        } else {
            if (playerDelegate != null) {
                playerDelegate.onError(extra, "Error");
            }

        }

        return false;
    }

    /**
     * Mostly logs time elapsed since startTime for a few event codes. Code 6000 goes to
     * handleBenchmarkInfo and code 1013 refreshes seekableRange and seekableLength; other codes
     * are ignored, and every code returns true.
     */
    @Override
    public boolean onInformation(VOPlayer mp, int what, int detail, Object extra) {
        Log.d("player_aha", "onInformation:" + what + " i1=" + detail + " extra=" + extra);

        switch (what) {
            case 6000: {
                handleBenchmarkInfo(detail);
            }
            break;

            case 8010: {

                Date date = new Date();
                Log.d("aha_player", "MEDIA_PLAYBACK_READY time=" + String.valueOf(date.getTime() - startTime.getTime()));
                break;
            }
            case 1013:
                seekableRange = player.getHttpStreamingSeekableRange();
                seekableLength = seekableRange[1] - seekableRange[0];
                break;
            case 8000:
                // first frame displayed
                switch (detail) {
                    case 8003:
                        Date date1 = new Date();
                        Log.d("aha_player", "MEDIA_INFO_FIRST_FRAME_DISPLAYED time=" + String.valueOf(date1.getTime() - startTime.getTime()));
                        break;
                    case 8010:
                        Date date2 = new Date();
                        Log.d("aha_player", "MEDIA_INFO_FIRST_FRAME_DISPLAYED time=" + String.valueOf(date2.getTime() - startTime.getTime()));
                        break;
                }
                break;
        }//End of Switch

        return true;
    }

    /**
     * Ignored if destroy already dropped the player. When openNow asked for a start, looping
     * streams call start and record the seekable window, and other streams call startAt with
     * currentQuality. In every case the state becomes READY, the progress timer runs, the audio
     * and subtitle lists are rebuilt and the delegate is told.
     */
    @Override
    public void onPrepared(VOPlayer mp) {
        if(player == null){
            return;
        }
        player = mp;


        // applying default preferences
        mp.changeDisplayMode(0);

        Log.d(TAG, "inside onPrepared");

        if (mShouldStartOnPrepare) {
            if (isLooping) {
                Date date = new Date();
                Log.d("aha_player", "Before Starting Live Player=" + String.valueOf(date.getTime() - startTime.getTime()));
                startTime = new Date();
                player.start();

                seekableRange = player.getHttpStreamingSeekableRange();

                seekableLength = seekableRange[1] - seekableRange[0];

            } else {
                Date date = new Date();
                Log.d("aha_player", "Before Starting VOD Player".concat(String.valueOf(date.getTime() - startTime.getTime())));
                startTime = new Date();
                player.startAt(currentQuality);
            }
        }


        mState = PlayerState.READY;
        // turn on startProgressTimer
        startProgressTimer();
        // get audios and subtitles
        getAudios();
        getSubtitles();
        // Player looping is switched off even for isLooping streams; in this class that flag only
        // selects the looping code paths.
        player.setLooping(false);

        if (playerDelegate != null) {
            playerDelegate.onPrepared();

        }
    }

    /**
     * Restarts the progress timer, which setPlaybackSpeed stops around its seek, then tells the
     * delegate.
     */
    @Override
    public void onSeekComplete(VOPlayer player) {
        startProgressTimer();
        if (playerDelegate != null) {
            playerDelegate.onSeekDone();

        }
    }

    /**
     * Returns false, so this view does not consume touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;

    }

    /**
     * Passes the value straight to the player, ignoring audioSet; errors are only printed.
     */
    @Override
    public void setAudioTrack(String track) {
        try {
            if (this.player != null) {
                this.player.setAudioTrack(track);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes a language code or off, and null counts as off; off hides subtitles without changing
     * the chosen track or selectedSubtitles. Otherwise each track whose language matches the code,
     * ignoring case, is selected by its name and type, made visible and restyled, so with several
     * matches the last one wins. If nothing matches, the current state is left as it is.
     */
    @Override
    public void setSubtitleTrack(String track) {
        if (this.player == null) {
            return;
        }
        if (track == null) {
            track = "off";
        }

        VOSubtitleTrack[] cues = null;
        try {
            if (track.equalsIgnoreCase("off")) {
                player.setSubtitleVisibility(false);
                return;
            }
            cues = this.player.getSubtitleTracks();
        } catch (Exception ex) {
            Log.d(TAG, "could not getSubtitleTracks");
            ex.printStackTrace();
        }

        if (cues != null && cues.length > 0) {
            int arrayLen = cues.length;
            JSONArray jsonSubtitleData = new JSONArray();
            JSONObject jsonObject;
            for (int i = 0; i < arrayLen; i++) {
                VOSubtitleTrack cue = cues[i];
                String code = cue.getLanguage();
                String displayLanName = cue.getName();
                int type = cue.getSubtitleType();
                String languageName = Theme.getLanguageName(code);
                if (track.equalsIgnoreCase(code)) {
                    try {
                        subtitleTrackName = displayLanName;
                        subtitleType = type;
                        player.setSubtitleTrack(displayLanName, type);
                        player.setSubtitleVisibility(true);
                        applySubtitleStyle();

                        selectedSubtitles = new JSONArray();
                        jsonObject = new JSONObject();
                        JsonUtils.putString(jsonObject, "name", languageName);
                        JsonUtils.putString(jsonObject, "value", code);
                        selectedSubtitles.put(jsonObject);
                    } catch (UnsupportedOperationException exc) {
                        exc.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Maps a bitrate from getQualityData to an alternate index, and 0 means auto, index -1. A
     * bitrate with no matching alternate, or a stream without alternates, selects index 0, the
     * first alternate in player order.
     */
    @Override
    public void setVideoQuality(int quality) {
        if (this.player != null) {
            int index = 0;
            if(quality != 0){
                VOAlternateInfo[] alternates = player.getAlternatesInfo();
                if(alternates != null && alternates.length > 0){

                    for(int i = 0; i < alternates.length; i++){
                        VOAlternateInfo alternate = alternates[i];
                        if(alternate.getBitrate() == quality){
                            index = i;
                            break;
                        }
                    }
                }
            } else {
                index = -1; // "Auto": the player manages the choice
            }
            try {
                player.setAlternateByIndex(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs a non-null player whenever the view exists; preparePlayer and setSubtitleTrack call it
     * only after the player is set. It shows subtitles, puts the UI layer on top and applies CSS
     * that gives WebVTT, SRT and TTML cues centered white large text on a transparent background,
     * with 20px of bottom padding on .ui-up.
     */
    private void applySubtitleStyle() {
        if (mSurfaceView != null) {
            player.setSubtitleVisibility(true);
            mSurfaceView.setUIOnTop(true);


            mSurfaceView.setSubtitleCustomCSSStyling(".ui-up { padding-bottom: 20px !important; }" +
                            // subtitle WebVTT
                            ".text-webvtt { margin-left: auto; margin-right: auto; background-color: transparent !important; color: white; font-size: large; }" +
                            //subtitle SRT
                            ".text-srt { margin-left: auto; margin-right: auto; background-color: transparent !important; color: white !important; font-size: large; }" +
                            // subtitle TTML
                            ".text-ttml { margin-left: auto; margin-right: auto; background-color: transparent !important; color: white !important; font-size: large; }"); //Custom stylings


        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("Surface Changed", "inside surface changed width=" + height);
    }

    /**
     * Three cases: a restore requested by setMuted only reattaches the view; a first creation with
     * a pending openNow runs preparePlayer; otherwise an existing player is reattached to the
     * view, or a view is created if none exists. mSurfaceCreated ends up true in every case.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("inside surfaceCreated:", "mSurfaceCreated");

        if (pendingSurfaceRestore && mSurfaceView != null && player != null) {
            player.setVideoView(mSurfaceView);
            mSurfaceCreated = true;
            pendingSurfaceRestore = false;

            return;
        }

        if (!mSurfaceCreated && mShouldStartOnPrepare) {
            Log.d("inside function:", "mSurfaceCreated");
            preparePlayer();
        } else {
            if (this.player != null) {
                if (mSurfaceView == null) {
                    createVideoView();
                } else {
                    this.player.setVideoView(mSurfaceView);
                }
            }
        }
        mSurfaceCreated = true;
    }

    /**
     * Clearing the flag makes a later openNow wait for surfaceCreated instead of preparing at
     * once.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
        Log.d("Surface Destroyed", "inside surface destroyed");

    }
}
