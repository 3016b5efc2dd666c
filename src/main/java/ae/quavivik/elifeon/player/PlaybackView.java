package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.managers.RecorderManager;
import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.middleware.AbstractPlayer;
import ae.quavivik.elifeon.middleware.VoPlayerWrapper;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.multiRoom.BaseDevice;
import ae.quavivik.elifeon.multiRoom.DeviceRegistry;
import ae.quavivik.elifeon.views.contentdetails.ContentDetailsScreen;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.api.ApiClient;
import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import app.util.PrefsHelper;
import app.util2.DateUtils;
import cast.controls.CastControlView;
import cast.controls.CastSwipeView;
import config.Theme;
import menu.ProfileModel;
import ui.loading.LoadingView;
import ui.snackbar.SnackbarFactory;
import ui.snackbar.SnackbarQueue;
import util.JsonUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player screen. It hosts the video player (VoPlayerWrapper), the on-screen controls
 * (PlayerPanel), a loading indicator, the free-time box of a channel preview and the scrolling
 * message label. One shared instance serves the details screen (getInstance); FullscreenPlayerView
 * builds its own.
 *
 * A film, episode, catch-up or recording gets its url from /Play (fetchPlayUrl / fetchStreamUrl);
 * a live channel plays its "playurl" after /Authorization (fetchContent); a download plays its
 * local url. Once playing, the play heartbeat and the authorization are checked again
 * (ValidityCheckCallback), at the start and on every session heartbeat.
 */
public class PlaybackView extends UIComponent implements AbstractPlayer.PlayerDelegate {

    /**
     * Told when playback ends, by completion or by an error.
     */
    public interface OnStopListener {
        void onStop();
    }

    /**
     * Controls hide this long after playback is confirmed or the user last touched them.
     */
    protected static final int CONTROLS_HIDE_DELAY = 5000;

    private static PlaybackView instance;
    private static boolean building;

    public ContentDetailsScreen contentDetailsView;
    public ContentModel content = new ContentModel();
    public VoPlayerWrapper player;
    public PlayerPanel controls;
    public OnStopListener stopListener;

    protected LoadingView loadingView;
    protected FreeTimeView freeTimeView;
    protected ScrollingLabelView messageLabel;
    // Panels opened from the top bar: the track picker, the channel list, the channel's programs
    // and the record controls
    protected FilterPicker optionsPicker;
    protected ChannelSelectorView channelSelector;
    protected ChannelGuideOverlay channelGuide;
    protected RecordControlsView recordControls;
    protected ApiClient recordRequest;

    public Handler handler;
    public Runnable hideControlsRunnable;

    // Requests in flight: the url request and the play heartbeat (validity) request
    public ApiClient pendingRequest;
    public ApiClient validityRequest;
    public int retryCount;
    /**
     * Set once the play url of the current content was fetched again after a player error, so the
     * refetch happens only once.
     */
    public boolean urlRefreshed;
    /**
     * True from a play request until the next stop. The url callbacks start playback only while
     * it is true, so a reply that arrives after a stop plays nothing.
     */
    public boolean resumed;
    public boolean releasingPlayer;
    /**
     * Passed to the authorization check: an expired program is authorized through its live
     * channel.
     */
    public boolean authorizationOptions;

    // Channel list state, written by ChannelSelectorView and its listeners
    public boolean channelsLoaded;
    public boolean channelClicked;
    public JSONObject previousChannel;
    public JSONObject clickedChannel;
    public String productId;

    public boolean liveFromShortcut;
    public boolean reloadEpgOnReturn;
    /**
     * Preview state of the channel being previewed: {id, previewLength (seconds left),
     * previewCount (previews used), endDate}. The states of all channels are kept as a JSON array
     * in the preference under Theme.getPreferenceKey().
     */
    public JSONObject previewState;
    /**
     * True while a TV box is connected and remote controlled.
     */
    public boolean remoteMode;
    public boolean fullscreen;
    public boolean sideBySide;
    public boolean touchActive;
    public boolean watchlistExpanded;

    protected boolean playingFromOffline;
    protected boolean seeking;
    protected boolean subscribePromptShown;
    protected boolean watchRecorded;

    public PlaybackView(@NonNull Context context) {
        super(context);
    }

    /**
     * Built on first use, on the current activity when there is one. While it is being built this
     * returns null (its own controls look it up from init). A new activity gets a new player, and
     * the one built on the activity before is released.
     */
    public static PlaybackView getInstance() {
        if (instance != null && !building && App.instance.getCurrentActivity() != null && instance.getContext() != App.instance.getCurrentActivity()) {
            PlaybackView old = instance;
            instance = null;
            old.destroy();
            old.controls.bottomBar.volumeControl.unregisterVolumeObserver();
        }
        if (instance == null && !building) {
            building = true;
            try {
                Context context = App.instance.getCurrentActivity() != null ? App.instance.getCurrentActivity() : App.instance;
                instance = new PlaybackView(context);
            } finally {
                building = false;
            }
        }
        return instance;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        setBackgroundColor(Color.BLACK);
        handler = new Handler(Looper.getMainLooper());

        player = new VoPlayerWrapper(context);
        player.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        player.setPlayerDelegate(this);
        addView(player);

        messageLabel = new ScrollingLabelView(context);
        messageLabel.setFrame(0, dpToPx(45), FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(30), Gravity.TOP);
        addView(messageLabel);
        messageLabel.hide();

        freeTimeView = new FreeTimeView(context);
        addView(freeTimeView);
        freeTimeView.hide();

        controls = new PlayerPanel(context);
        controls.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(controls);
        controls.hide();

        loadingView = new LoadingView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(40), dpToPx(40));
        lp.gravity = Gravity.CENTER;
        loadingView.setLayoutParams(lp);
        addView(loadingView);
        loadingView.hide();

        hideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                // Controls stay while the user is dragging or scrubbing, or nothing plays.
                if (!touchActive && !seeking && player.isPlaying())
                    controls.hide();
            }
        };

        controls.bottomBar.playPauseButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent component) {
                player.togglePause();
                scheduleHideControls();
            }
        });
        controls.controls.pauseButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent component) {
                player.togglePause();
                scheduleHideControls();
            }
        });
        controls.bottomBar.replayButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent component) {
                // 0 is the start of the stream (seek by fraction of the duration).
                if (!player.prepared)
                    return;
                showLoading();
                player.setPlaybackSpeed(0f);
            }
        });
        controls.bottomBar.fullscreenButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent component) {
                if (fullscreen)
                    exitFullscreen(true);
                else
                    enterFullscreen();
            }
        });
        controls.bottomBar.progressBar.listener = new PlaybackProgressView.ScrubListener() {
            @Override
            public void onSeeking(float value) {
                seeking = true;
                cancelRefreshTimer();
            }

            @Override
            public void onSeekEnd(float value) {
                seeking = false;
                // The bar reports a fraction of the track, which the player takes as a fraction of
                // the duration.
                if (player.prepared) {
                    showLoading();
                    player.setPlaybackSpeed(value);
                }
                scheduleHideControls();
            }
        };
        // In remote mode the swipe strip steps the volume of the first TV box, as the cast
        // controls do.
        controls.bottomBar.liveIndicator.listener = new CastSwipeView.SwipeListener() {
            @Override
            public void onPauseSwipe() {
                BaseDevice device = getFirstDevice();
                if (device != null) device.pause();
            }

            @Override
            public void onPlaySwipe() {
                BaseDevice device = getFirstDevice();
                if (device != null) device.play();
            }
        };
        controls.controls.hideAll();
        refreshDeviceState();
    }

    // -------------------------------------------------------------------------------------------
    // Starting playback

    /**
     * Plays a plain url, with no authorization (developer test url).
     */
    public void play(String url) {
        releasePlayer();
        content = new ContentModel();
        content.playUrl = url;
        playingFromOffline = false;
        urlRefreshed = false;
        resumed = true;
        showLoading();
        startPlayback();
    }

    /**
     * Sets the content shown by the controls. A null model counts as no content.
     */
    public void setContentData(ContentModel model) {
        content = model != null ? model : new ContentModel();
        playingFromOffline = false;
        urlRefreshed = false;
        retryCount = 0;
        updateControls();
    }

    /**
     * Plays the given content: a download from its local url, a live channel from its play url,
     * a recording or catch-up program through fetchStreamUrl, and anything else through
     * fetchPlayUrl. fromDetails tells the callbacks that the details screen asked for it.
     */
    public void playContent(ContentModel model, boolean fromDetails) {
        releasePlayer();
        setContentData(model);
        resumed = true;
        // The player starts at the content's bookmark (in ms).
        player.currentQuality = BackendProxy.getInstance().bookmarkService.getBookmarkTime(content.getContentIdString()) * 1000;
        showLoading();
        // A download record from the offline lists carries its own local url and id, which serve
        // also before any profile is logged in.
        JSONObject record = content.isOfflineContent() ? content.content : null;
        String offlineUrl = record != null ? record.optString("playbackUrl") : DownloadManager.getInstance().getPlaybackUrl(content.getContentIdString());
        if (offlineUrl != null && !offlineUrl.isEmpty()) {
            playingFromOffline = true;
            content.playUrl = offlineUrl;
            // The local url is served from the download's folder.
            DownloadManager.getInstance().startLocalServer(record != null ? record.optString("downloadId") : DownloadManager.getInstance().getOwnedDownloadId(content.getContentIdString()));
            startPlayback();
        } else if (content.isLive()) {
            content.resolvePlayUrl();
            fetchContent(content.playUrl, fromDetails);
        } else if (content.isRecording() || content.isProgram()) {
            int businessType = BackendProxy.getInstance().authorizationManager.getBusinessType(content);
            fetchStreamUrl(content.getContentIdString(), content.getChannelId(), businessType, fromDetails);
        } else {
            fetchPlayUrl(content.getPlayableMediaId(), content.getChannelId(), player.currentQuality, fromDetails);
        }
    }

    /**
     * Authorizes the current content and then plays the given url (ContentFetchCallback).
     */
    public void fetchContent(String url, boolean fromDetails) {
        cancelRequest();
        content.playUrl = url;
        player.prepared = false;
        int businessType = BackendProxy.getInstance().authorizationManager.getBusinessType(content);
        pendingRequest = BackendProxy.getInstance().authorizationManager.requestAuthorization(content.getContentIdString(), content.getContentTypeName(), businessType, 1, new ContentFetchCallback(this, fromDetails, url));
    }

    /**
     * Asks /Play for the url of a film or episode media (UrlFetchCallback).
     */
    public void fetchPlayUrl(String mediaId, String channelId, int quality, boolean fromDetails) {
        cancelRequest();
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "contentId", content.getContentIdString());
        JsonUtils.putString(params, "contentType", content.getContentTypeName());
        JsonUtils.putString(params, "mediaId", mediaId);
        if (channelId != null)
            JsonUtils.putString(params, "channelId", channelId);
        JsonUtils.putInt(params, "quality", quality);
        pendingRequest = BackendProxy.getInstance().contentService.requestPlay(params, new UrlFetchCallback(this, fromDetails, mediaId, channelId, quality));
    }

    /**
     * Asks /Play for the url of a recording or catch-up program (StreamUrlCallback). code is the
     * business type of the request.
     */
    public void fetchStreamUrl(String contentId, String channelId, int code, boolean fromDetails) {
        cancelRequest();
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "contentId", contentId);
        JsonUtils.putString(params, "contentType", content.getContentTypeName());
        if (channelId != null)
            JsonUtils.putString(params, "channelId", channelId);
        String mediaId = content.isRecording() ? content.getRecordingMediaId() : content.getPlayableMediaId();
        if (mediaId != null)
            JsonUtils.putString(params, "mediaId", mediaId);
        JsonUtils.putInt(params, "businessType", code);
        pendingRequest = BackendProxy.getInstance().contentService.requestPlay(params, new StreamUrlCallback(this, fromDetails, contentId, channelId, code));
    }

    /**
     * Hands the content's url to the player unless it already has it, then checks the play
     * validity. Runs on the UI thread; from another thread it is posted there.
     */
    public void startPlayback() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startPlayback();
                }
            });
            return;
        }
        if (content == null || content.playUrl == null || content.playUrl.isEmpty()) {
            hideLoading();
            return;
        }
        if (player.prepared) {
            // Same url: only the surface is attached again.
            player.release();
            hideLoading();
            return;
        }
        updateControls();
        player.isLooping = content.isLive();
        player.isBuffering = playingFromOffline;
        player.setMediaUrl(content.playUrl);
        player.prepared = true;
        watchRecorded = false;
        controls.show();
        checkValidity();
    }

    /**
     * Stops the player and drops its url. The controls are left as they are.
     */
    public void releasePlayer() {
        cancelRequest();
        if (validityRequest != null) {
            validityRequest.cancel();
            validityRequest = null;
        }
        if (watchRecorded) {
            BackendProxy.getInstance().playRecordReporter.recordWatchEvent(content, null, getCurrentProductId(), getPreferredAudioLanguage(), 5);
            watchRecorded = false;
        }
        // A film, episode, catch-up program or recording keeps where it was left; one played to
        // its end keeps no bookmark, so it starts from the start again.
        if (player.prepared && content.content != null && !content.isLive()) {
            if (player.getState() == AbstractPlayer.PlayerState.COMPLETE)
                BackendProxy.getInstance().bookmarkService.manageBookmark("DELETE", content.getContentIdString(), "0", BackendProxy.getInstance().bookmarkService.getBookmarkType(content), null);
            else
                BackendProxy.getInstance().bookmarkService.addBookmark(content.getContentIdString(), (int) player.getPosition(), BackendProxy.getInstance().bookmarkService.getBookmarkType(content), null);
        }
        player.stop();
        player.prepared = false;
        handler.removeCallbacks(hideControlsRunnable);
    }

    /**
     * Releases the player and clears the content, the preview countdown and the overlays.
     */
    public void stopAndReset() {
        releasingPlayer = true;
        releasePlayer();
        releasingPlayer = false;
        resumed = false;
        refreshPreview();
        content = new ContentModel();
        playingFromOffline = false;
        urlRefreshed = false;
        retryCount = 0;
        hideLoading();
        controls.hide();
        controls.controls.hideAll();
        controls.bottomBar.progressBar.resetTimes();
        removePanels();
    }

    /**
     * Closes the panels opened from the top bar.
     */
    protected void removePanels() {
        UIComponent[] panels = {optionsPicker, channelSelector, channelGuide, recordControls};
        for (UIComponent panel : panels) {
            if (panel != null)
                panel.removeFromParent();
        }
    }

    /**
     * Back to the first state, on logout.
     */
    public void reset() {
        stopAndReset();
        previewState = null;
        channelsLoaded = false;
        channelClicked = false;
        previousChannel = null;
        clickedChannel = null;
        productId = null;
        remoteMode = false;
        messageLabel.hide();
    }

    /**
     * Also releases the video player itself, so the next playback starts its DRM agent afresh.
     */
    @Override
    public void destroy() {
        super.destroy();
        stopAndReset();
        player.destroy();
    }

    public boolean isPlayingFromOffline() {
        return playingFromOffline;
    }

    // -------------------------------------------------------------------------------------------
    // Validity and errors

    /**
     * Sends the play heartbeat; its reply is checked by ValidityCheckCallback, which goes on to
     * the authorization check. Offline playback is not checked.
     */
    protected void checkValidity() {
        if (playingFromOffline || content.content == null || validityRequest != null || isPreviewing())
            return;
        validityRequest = BackendProxy.getInstance().contentService.sendHeartbeat(content, null, new ValidityCheckCallback(this, CONTROLS_HIDE_DELAY));
    }

    /**
     * Called on every session heartbeat: the content that plays is checked again.
     */
    public void onHeartbeat() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player.prepared)
                    checkValidity();
            }
        });
    }

    /**
     * True for retcode 0. Any other code shows its error and stops the loading indicator.
     */
    public boolean handleRetcode(final int retcode) {
        if (retcode == 0)
            return true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                App.instance.showErrorPopup(getErrorMessage(retcode));
            }
        });
        return false;
    }

    protected String getErrorMessage(int retcode) {
        switch (retcode) {
            case 85983859: case 85983372: return localize("content_geo_restricton");
            case 85983858: return localize("content_geo_restricton_ISP");
            case 85983382: return localize("content_device_restriction");
            case 117571585: case 85983383: return localize("no_available_content_devices");
            case 67242120: return localize("content_not_exist");
            default: return localize("error_loading");
        }
    }

    protected void cancelRequest() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    // -------------------------------------------------------------------------------------------
    // Loading indicator and controls

    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.show();
            }
        });
    }

    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.hide();
            }
        });
    }

    /**
     * Sets the indicator to what the player is doing now.
     */
    public void resetLoadingIndicator() {
        if (player.getState() == AbstractPlayer.PlayerState.BUFFERING)
            loadingView.show();
        else
            loadingView.hide();
    }

    protected void scheduleHideControls() {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, CONTROLS_HIDE_DELAY);
    }

    public void cancelRefreshTimer() {
        handler.removeCallbacks(hideControlsRunnable);
    }

    public void toggleControls() {
        if (controls.isHidden()) {
            controls.show();
            scheduleHideControls();
        } else {
            cancelRefreshTimer();
            controls.hide();
        }
    }

    /**
     * Title, live badge and episode arrows follow the current content.
     */
    protected void updateControls() {
        controls.topBar.titleView.setText(content.content != null ? content.getTitle() : "");
        controls.controls.hideAll();
        if (content.content != null && content.isLive()) {
            controls.bottomBar.showLiveTv();
            // A channel offers its channel list, its programs and the recorder.
            controls.topBar.extraButton.show();
            controls.topBar.showRecordControls();
        } else {
            controls.bottomBar.hideLiveControls();
            controls.topBar.extraButton.hide();
            controls.topBar.hideRecordControls();
            boolean hasNext = findEpisode(1) != null;
            boolean hasPrevious = findEpisode(-1) != null;
            if (hasNext || hasPrevious)
                controls.controls.show();
            if (hasNext)
                controls.controls.showForwardControls();
            if (hasPrevious)
                controls.controls.showRewindControls();
        }
    }

    public void hideSkipButton() {
        controls.controls.hideSkipControls();
    }

    public void showRecordingPanel() {
        controls.topBar.showRecordControls();
    }

    public void enterFullscreen() {
        fullscreen = true;
        requestLandscape();
        if (contentDetailsView != null) {
            keepSurface();
            contentDetailsView.enterFullscreen();
        }
        EventBus.publish("ENTER_FULLSCREEN");
    }

    /**
     * toPortrait also turns the screen back to portrait.
     */
    public void exitFullscreen(boolean toPortrait) {
        fullscreen = false;
        if (contentDetailsView != null) {
            keepSurface();
            contentDetailsView.exitFullscreen();
        }
        EventBus.publish("EXIT_FULLSCREEN");
        if (toPortrait)
            requestPortrait();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hidden controls cannot take the tap, so the player shows them.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            toggleControls();
        }
        return true;
    }

    // -------------------------------------------------------------------------------------------
    // Episodes

    /**
     * The episode step places after the current one in its season (the season's cached list, else
     * the cached children of its father), or null.
     */
    protected JSONObject findEpisode(int step) {
        if (content.content == null)
            return null;
        String fatherId = BackendProxy.getInstance().contentService.findFatherId(content.content);
        JSONArray episodes = BackendProxy.getInstance().contentService.getListById(content.getParentId());
        if (episodes == null)
            episodes = fatherId != null ? BackendProxy.getInstance().contentService.getChildren(fatherId) : null;
        if (episodes == null)
            return null;
        String id = content.content.optString("id");
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject episode = episodes.optJSONObject(i);
            if (episode != null && id.equals(episode.optString("id"))) {
                return episodes.optJSONObject(i + step);
            }
        }
        return null;
    }

    /**
     * Plays the next episode. fromUser is false when the current one has just ended.
     */
    public void playNextEpisode(boolean fromUser) {
        JSONObject next = findEpisode(1);
        if (next == null) {
            if (!fromUser && stopListener != null)
                stopListener.onStop();
            return;
        }
        playEpisode(next);
    }

    public void playPreviousEpisode() {
        JSONObject previous = findEpisode(-1);
        if (previous == null)
            return;
        playEpisode(previous);
    }

    /**
     * The details screen shows the episode and plays it; without one only its details open.
     */
    protected void playEpisode(JSONObject episode) {
        stopAndReset();
        if (contentDetailsView != null)
            contentDetailsView.setChannelDataAndPlay(episode);
        else
            EventBus.publishWithData("RENDER_CONTENT_DETAILS", episode);
    }

    /**
     * The player is about to be moved to another place on the screen: the surface made there only
     * takes the video again, going on from where it is (playing, or paused at its position).
     */
    protected void keepSurface() {
        if (player.prepared)
            player.setMuted(player.isPlaying());
    }

    // -------------------------------------------------------------------------------------------
    // Tracks, channels, programs and recording

    public void showAudioOptions() {
        showOptions(localize("audio"), player.getAudios(), player.getPresentAudio(), new OptionListener() {
            @Override
            public void onOption(JSONObject option) {
                player.setAudioTrack(option.optString("value"));
            }
        });
    }

    public void showSubtitleOptions() {
        showOptions(localize("subtitles"), player.getSubtitles(), player.getPresentSubtitles(), new OptionListener() {
            @Override
            public void onOption(JSONObject option) {
                player.setSubtitleTrack(option.optString("value"));
            }
        });
    }

    /**
     * The bitrates of the stream and "auto" (0).
     */
    public void showQualityOptions() {
        showOptions(localize("video_quality"), player.getQualityData(), player.getVideoQuality(), new OptionListener() {
            @Override
            public void onOption(JSONObject option) {
                player.setVideoQuality(option.optInt("value"));
            }
        });
    }

    protected interface OptionListener {
        void onOption(JSONObject option);
    }

    /**
     * Offers the {name, value} options over the player with the current one checked. The picked
     * option goes to the listener; a tap beside the list closes it.
     */
    protected void showOptions(String title, JSONArray options, JSONArray selected, final OptionListener optionListener) {
        if (optionsPicker != null)
            optionsPicker.removeFromParent();
        // A picker builds its rows once, so every list gets a new one.
        final FilterPicker picker = new FilterPicker(getContext());
        optionsPicker = picker;
        picker.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        picker.overlay.setBackgroundColor(Theme.colors.overlayBackground);
        // One column: its rows scroll over the whole height of the player.
        picker.enableWideLayout();
        picker.setPickerTitle(title);
        picker.setFilterData(options, selected);
        picker.listener = new FilterPicker.PickerListener() {
            @Override
            public void onSelect(JSONArray values) {
                picker.removeFromParent();
                JSONObject option = values != null ? values.optJSONObject(0) : null;
                if (option != null)
                    optionListener.onOption(option);
            }

            @Override
            public void onCancel() {
                picker.removeFromParent();
            }
        };
        cancelRefreshTimer();
        addView(picker);
    }

    /**
     * The side panel with the channels and their programs on air; a tap there switches channel.
     */
    public void showChannelSelector() {
        if (channelSelector == null) {
            channelSelector = new ChannelSelectorView(getContext());
            channelSelector.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            channelSelector.scrim.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    channelSelector.removeFromParent();
                }
            });
        }
        channelSelector.removeFromParent();
        channelSelector.reset();
        channelSelector.setCurrentChannel(content.content);
        cancelRefreshTimer();
        addView(channelSelector);
        channelSelector.reloadAfterTransfer();
    }

    /**
     * The programs of the channel that plays, centred on the one on air.
     */
    public void showChannelGuide() {
        if (channelGuide == null) {
            channelGuide = new ChannelGuideOverlay(getContext());
            channelGuide.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        channelGuide.removeFromParent();
        cancelRefreshTimer();
        addView(channelGuide);
        channelGuide.setData(content.content);
    }

    /**
     * Opens the record controls of the channel that plays, or closes them.
     */
    public void toggleRecordControls() {
        if (recordControls == null) {
            recordControls = new RecordControlsView(getContext());
            recordControls.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            recordControls.listener = new RecordControlsView.RecordListener() {
                @Override
                public void onRecordStarted(String duration) {
                    startRecording();
                }

                @Override
                public void onRecordStopped(String duration) {
                    stopRecording();
                }
            };
            recordControls.overlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    recordControls.removeFromParent();
                }
            });
        }
        if (recordControls.getParent() != null) {
            recordControls.removeFromParent();
            return;
        }
        recordControls.setData(content.content);
        // The record button takes its state from the program on air of this channel.
        recordControls.layoutControls();
        cancelRefreshTimer();
        addView(recordControls);
    }

    /**
     * Records the program on air of the channel that plays.
     */
    protected void startRecording() {
        JSONObject program = content.getCurrentProgram();
        if (program == null || !content.isNpvrAllowed()) {
            App.instance.showErrorPopup(localize("record_play_disabled"));
            return;
        }
        ContentModel programModel = new ContentModel();
        programModel.content = program;
        int channelNo = 0;
        try {
            channelNo = Integer.parseInt(content.getChannelNumber());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        ProfileModel profile = BackendProxy.getInstance().accountInfo;
        recordRequest = BackendProxy.getInstance().recorderManager.addRecording(content.getMediaIdForChannel(), channelNo, programModel.getContentIdString(),
                programModel.getStartTime(), programModel.getEndTime(), null, profile != null ? profile.getId() : null, 0, 1,
                new RecordResultCallback("successfully_pvr_added", "adding_pvr_failed"));
    }

    /**
     * Ends the recording of the program on air now.
     */
    protected void stopRecording() {
        JSONObject program = content.getCurrentProgram();
        if (program == null)
            return;
        ContentModel programModel = new ContentModel();
        programModel.content = program;
        RecorderManager recorder = BackendProxy.getInstance().recorderManager;
        String pvrId = recorder.findPvrIdByStatus(programModel.getContentIdString(), RecorderManager.RecorderStatus.RECORDING);
        if (pvrId == null)
            return;
        recordRequest = recorder.updateRecording(pvrId, programModel.getStartTime(), DateUtils.formatCompact(new Date()),
                new RecordResultCallback("successfully_pvr_updated", "updating_pvr_failed"));
    }

    /**
     * Tells how a record request ended.
     */
    protected class RecordResultCallback implements JsonObjectCallback {
        final String successKey, failureKey;

        RecordResultCallback(String successKey, String failureKey) {
            this.successKey = successKey;
            this.failureKey = failureKey;
        }

        @Override
        public void onResult(final JSONObject response) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recordRequest = null;
                    boolean success = response != null && response.optInt("retcode", -1) == 0;
                    SnackbarQueue.getInstance().enqueue(SnackbarFactory.create(getContext()).withText(localize(success ? successKey : failureKey)));
                }
            });
        }
    }

    // -------------------------------------------------------------------------------------------
    // Preview

    /**
     * Starts a fresh preview of the model's channel: its full preview length, no preview used
     * yet, for one day. The channel itself is opened by the caller.
     */
    public void startPreview(ContentModel model) {
        JSONObject state = new JSONObject();
        JsonUtils.putString(state, "id", model.getChannelId());
        JsonUtils.putInt(state, "previewLength", model.getPreviewLength());
        JsonUtils.putInt(state, "previewCount", 0);
        JsonUtils.putString(state, "endDate", DateUtils.formatCompact(DateUtils.addDays(new Date(), 1)));
        previewState = state;
        savePreviewState();
    }

    /**
     * Leaves the preview: what is left of it is saved and the free-time box goes away.
     */
    public void refreshPreview() {
        if (previewState != null)
            savePreviewState();
        previewState = null;
        freeTimeView.hide();
    }

    protected boolean isPreviewing() {
        return previewState != null && content.content != null && content.isPreviewable()
                && previewState.optString("id").equals(content.getChannelId());
    }

    /**
     * One second of preview has been watched. At zero the preview is counted, playback stops and
     * the subscription is offered.
     */
    protected void countPreviewSecond() {
        int left = previewState.optInt("previewLength") - 1;
        JsonUtils.putInt(previewState, "previewLength", Math.max(left, 0));
        freeTimeView.show();
        freeTimeView.setText(localize("remaining_free_view_time") + " " + controls.bottomBar.progressBar.formatTime(Math.max(left, 0)));
        if (left > 0)
            return;
        int used = previewState.optInt("previewCount") + 1;
        JsonUtils.putInt(previewState, "previewCount", used);
        // The next preview gets the full length, while previews are left.
        JsonUtils.putInt(previewState, "previewLength", used <= content.getPreviewCount() - 1 ? content.getPreviewLength() : 0);
        JSONObject channel = content.content;
        stopAndReset();
        showUnsubscribedPopup(channel);
    }

    /**
     * Writes previewState into the stored array, replacing the entry of the same channel.
     */
    protected void savePreviewState() {
        String key = Theme.getPreferenceKey();
        JSONArray states = JsonUtils.parseArray(PrefsHelper.getStringPref(key));
        JSONArray result = new JSONArray();
        if (states != null) {
            for (int i = 0; i < states.length(); i++) {
                JSONObject state = states.optJSONObject(i);
                if (state != null && !state.optString("id").equals(previewState.optString("id")))
                    result.put(state);
            }
        }
        result.put(previewState);
        PrefsHelper.putString(key, result.toString());
    }

    /**
     * Offers the subscription of the given channel or program.
     */
    public void showUnsubscribedPopup(JSONObject data) {
        if (data == null)
            return;
        subscribePromptShown = true;
        App.instance.checkSubscriptionOnline(data, "not_subscribed_popup_preview", "unsubscribed_channel");
    }

    public void dismissSubscribePrompt() {
        if (subscribePromptShown && PopupManager.getInstance().isPopupShowing())
            PopupManager.getInstance().dismiss();
        subscribePromptShown = false;
    }

    // -------------------------------------------------------------------------------------------
    // Devices and messages

    /**
     * The product of the content that plays, or the last one recorded.
     */
    public String getCurrentProductId() {
        JSONObject product = content.content != null ? content.getProductInfo() : null;
        return (product != null && product.has("id")) ? product.optString("id") : productId;
    }

    /**
     * A connected TV box switches the controls to remote mode: the cast swipe control replaces
     * the volume.
     */
    public void updateSkin(boolean connected) {
        remoteMode = connected;
        controls.bottomBar.setLiveIndicatorShown(connected);
        if (!connected)
            messageLabel.hide();
    }

    protected BaseDevice getFirstDevice() {
        DeviceRegistry registry = DeviceRegistry.getInstance();
        JSONArray devices = registry.getDevicesJson();
        JSONObject deviceEntry = (devices != null && devices.length() > 0) ? devices.optJSONObject(0) : null;
        return deviceEntry != null ? registry.getDevice(deviceEntry.optString("value")) : null;
    }

    public void refreshDeviceState() {
        controls.topBar.setFilterVisible(DeviceRegistry.getInstance().hasAnyDevice());
        controls.bottomBar.restoreSeekControls();
    }

    /**
     * Sends the current content to a TV: the device picker, or the cast when a device is there.
     */
    public void showDevicePicker() {
        CastControlView castView = CastControlView.getInstance();
        if (castView != null && content.content != null)
            castView.setOfflineData(content.content);
        EventBus.publish("CONNECT_TO_TV");
    }

    /**
     * Scrolls a message over the player (remote mode).
     */
    public void showSeekPreview(JSONObject message) {
        messageLabel.showFromJson(message);
    }

    // -------------------------------------------------------------------------------------------
    // AbstractPlayer.PlayerDelegate

    @Override
    public void onSeekDone() {
        hideLoading();
    }

    @Override
    public void onPrepared() {
        hideLoading();
        if (!watchRecorded && content.content != null && !content.isLive()) {
            BackendProxy.getInstance().playRecordReporter.recordWatchEvent(content, null, getCurrentProductId(), getPreferredAudioLanguage(), 4);
            watchRecorded = true;
        }
    }

    @Override
    public void onCompletion() {
        controls.show();
        if (content.content != null && findEpisode(1) != null) {
            playNextEpisode(false);
            return;
        }
        releasePlayer();
        if (stopListener != null)
            stopListener.onStop();
    }

    @Override
    public void onProgressChanged(long currentTs, long durationTs) {
        if (releasingPlayer)
            return;
        if (content.content != null && content.isLive()) {
            ContentModel.TimeWindow window = content.getTimeWindow();
            if (window != null) {
                // Progress of the program on air, e.g. 10:15 within 10:00-11:00 gives 0.25.
                float progress = (window.nowTime.getTime() - window.startTime.getTime()) * 1.0f / (window.endTime.getTime() - window.startTime.getTime());
                if (!seeking)
                    controls.bottomBar.progressBar.updateFromText(DateUtils.formatTime(window.startTime), DateUtils.formatTime(window.endTime), progress);
                controls.bottomBar.setLiveLabel(progress);
            }
            if (isPreviewing() && player.isPlaying())
                countPreviewSecond();
        } else if (!seeking) {
            controls.bottomBar.progressBar.updateFromMillis(currentTs, durationTs);
        }
    }

    @Override
    public void onBuffering() {
        showLoading();
    }

    @Override
    public void onPlaybackChanged(Boolean playBackState) {
        if (releasingPlayer)
            return;
        boolean playing = playBackState != null && playBackState;
        if (playing)
            hideLoading();
        controls.bottomBar.updatePlayPauseIcon(playing);
        // The centre pause button shows while paused (setPauseVisible(true) hides it).
        if (playing)
            controls.controls.setPauseVisible(true);
        else
            controls.controls.showPauseButton();
    }

    @Override
    public String getUserAgent() {
        return System.getProperty("http.agent");
    }

    @Override
    public String getMediaUrl() {
        return content.playUrl;
    }

    /**
     * The player has paused.
     */
    @Override
    public void onPause() {
        onPlaybackChanged(false);
    }

    @Override
    public void onError(int playbackError, String playbackResponse) {
        // A film's url may have expired: it is fetched again once.
        if (!urlRefreshed && !playingFromOffline && content.content != null && !content.isLive() && !content.isRecording() && !content.isProgram()) {
            urlRefreshed = true;
            player.prepared = false;
            fetchPlayUrl(content.getPlayableMediaId(), content.getChannelId(), player.currentQuality, false);
            return;
        }
        releasingPlayer = true;
        releasePlayer();
        releasingPlayer = false;
        hideLoading();
        controls.show();
        App.instance.showErrorPopup(localize("error_loading"));
        if (stopListener != null)
            stopListener.onStop();
    }

    /**
     * The profile's first audio language ("ENGLISH", "ARABIC" or "NONE").
     */
    @Override
    public String getPreferredAudioLanguage() {
        ProfileModel profile = BackendProxy.getInstance().accountInfo;
        return profile != null ? profile.getAudio1() : null;
    }

    /**
     * The profile's first subtitle language ("ENGLISH", "ARABIC" or "NONE").
     */
    @Override
    public String getPreferredSubtitleLanguage() {
        ProfileModel profile = BackendProxy.getInstance().accountInfo;
        return profile != null ? profile.getSubtitles1Value() : null;
    }
}
