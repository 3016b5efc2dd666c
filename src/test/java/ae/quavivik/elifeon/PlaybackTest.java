/*
 * Robolectric tests that drive the app's playback flows through its own views: log in, navigate by
 * taps, start films, episodes, catch-up programmes, recordings and live channels, then check what
 * reached the video player and the server. The VOPlayer is read by reflection out of the
 * VoPlayerWrapper that PlaybackView.getInstance() holds. Duration, tracks and bitrates are pushed
 * into it through its non-public setStreamInfo. So a video must already be playing before
 * streamInfo is called. Bar buttons are found by child index, so showControls or goFullscreen
 * comes before those taps; the indexes follow the orders listed on bottomBarButton and
 * topBarButton.
 */
package ae.quavivik.elifeon;

import android.view.View;
import android.view.ViewGroup;

import com.telvanex.voplayer.VOAlternateInfo;
import com.telvanex.voplayer.VOAudioTrack;
import com.telvanex.voplayer.VOPlayer;
import com.telvanex.voplayer.VOSubtitleTrack;

import org.junit.Test;

import app.backend.BackendProxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ae.quavivik.elifeon.backend.managers.RecorderManager;
import ae.quavivik.elifeon.middleware.VoPlayerWrapper;
import ae.quavivik.elifeon.player.ChannelSelectorView;
import ae.quavivik.elifeon.player.PlaybackControls;
import ae.quavivik.elifeon.player.PlaybackProgressView;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.player.PlayerControlBar;
import ae.quavivik.elifeon.player.PlayerControlsView;
import ae.quavivik.elifeon.player.PlayerPanel;
import ae.quavivik.elifeon.views.contentdetails.ContentDetailsScreen;
import ae.quavivik.elifeon.views.contentdetails.TrailerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Films, catch-up programmes and live channels played through the player, its controls and
 * panels. What the video player received is read from the player stand-in that the program's
 * PlaybackView holds; what the stream reports (duration, tracks, bitrates) is handed to it as the
 * SDK would learn it.
 */
public class PlaybackTest extends ProgramTest {

    @Test
    public void filmFromItsDetailsPlaysItsUrlWithTheControls() {
        loginToHome("alice", "alice123", "Alice", "1234");
        playFilm("The Deep Sea");
        assertEquals("http://media.example/vod/deep_sea.m3u8", video().getStreamUri().toString());
        assertTrue(find(PlayerPanel.class).isShown());
        assertTrue(shows("The Deep Sea"));

        // each session heartbeat sends the play heartbeat again; its reply lets the film go on
        waitFor(() -> server.playHeartbeats("alice") > 0 && PlaybackView.getInstance().validityRequest == null);
        // The count is kept so the second wait needs a strictly later heartbeat, not the one
        // already seen.
        int beats = server.playHeartbeats("alice");
        // Moves the main looper's clock ahead by 900 seconds, so delayed tasks due within that
        // span run without real waiting.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(900));
        waitFor(() -> server.playHeartbeats("alice") > beats && PlaybackView.getInstance().validityRequest == null);
        assertTrue(video().isPlaying());
    }

    /** The Deep Sea playing, paused with the bottom bar's play/pause button. */
    private void pauseTheDeepSea() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        playFilm("The Deep Sea");
        // The 3,120,000 ms duration gives the progress bar a length; without it a seek has nothing
        // to scale against.
        streamInfo(3_120_000, null);
        showControls();
        // Index 2 is play/pause in the bottom bar's listed order.
        tap(bottomBarButton(2));
        assertFalse(video().isPlaying());
    }

    @Test
    public void pauseAndSeekReachThePlayer() throws Exception {
        pauseTheDeepSea();
        int pausedAt = video().getCurrentPosition();
        // The position stays the same after 300 ms of settling only if the player is really
        // paused, not just showing a paused icon.
        settle(300);
        assertEquals(pausedAt, video().getCurrentPosition());

        tap(find(PlaybackProgressView.class));
        waitFor(() -> video().getCurrentPosition() > 1_000_000);
        int position = video().getCurrentPosition();
        // The accepted window, 1,200,000 to 1,900,000 ms, brackets half of the 3,120,000 ms
        // duration (1,560,000), with slack on both sides.
        assertTrue("seeked to " + position, position > 1_200_000 && position < 1_900_000);
    }

    @Test
    public void aPausedFilmShowsTheCentrePauseButtonWhichPlaysItAgain() throws Exception {
        pauseTheDeepSea();
        // the centre pause button comes first in the centre controls
        View centre = ((ViewGroup) find(PlaybackControls.class)).getChildAt(0);
        // The centre button may appear after the pause, so the tap waits until it is shown.
        waitFor(centre::isShown);
        tap(centre);
        waitFor(() -> video().isPlaying());
    }

    @Test
    public void choosingAnotherChannelInTheSidePanelPlaysItsUrl() {
        loginToHome("alice", "alice123", "Alice", "1234");
        dismissPrompts();
        tapText(App.instance.getLocalizedString("livetv"));
        // Live TV starts the first channel on its own, and its URL is checked before the switch.
        waitFor(() -> video() != null && video().isPlaying());
        assertEquals("http://media.example/live/news24.m3u8", video().getStreamUri().toString());
        goFullscreen();
        // Index 1 (extra) opens the channel side panel; the next wait needs both an early row and
        // a late row before it taps.
        tap(topBarButton(1));
        waitFor(() -> shows("2. Drama One") && shows("20. Kids Fun"));
        // A plain tap could land off screen in portrait, where only the logo column shows, so the
        // visible part is tapped instead.
        tapVisiblePart(rowOf("2. Drama One"));
        waitFor(() -> video() != null && video().isPlaying() && video().getStreamUri().toString().contains("dramaone"));
        assertEquals("http://media.example/live/dramaone.m3u8", video().getStreamUri().toString());
    }

    @Test
    public void anErrorCodeFromPlayShowsItsPopup() {
        loginToHome("alice", "alice123", "Alice", "1234");
        dismissPrompts();
        openMenuItem("movies");
        waitFor(() -> shows("Star Pup"));
        settle(1000);
        // a swipe up on the film grid
        View grid = find(activity.getWindow().getDecorView(), android.widget.TextView.class, "Star Pup");
        while (!(grid instanceof androidx.recyclerview.widget.RecyclerView)) grid = (View) grid.getParent();
        grid.scrollBy(0, 400);
        // The page's outer NestedScrollView is scrolled too, so that the later title comes into
        // view and gets bound.
        find(androidx.core.widget.NestedScrollView.class).scrollBy(0, 400);
        waitFor(() -> shows("Desert Stars"));
        tapText("Desert Stars");
        tapPlayButton();
        waitFor(() -> shows(App.instance.getLocalizedString("content_not_exist")));
        // Either no player was made or it never got a stream, so the error blocks playback before
        // any URL is set.
        assertTrue(video() == null || video().getStreamUri() == null);
    }

    @Test
    public void anAudioTrackChoiceReachesThePlayer() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        playFilm("The Deep Sea");
        // The track order given here is the order the player reports, so index 1 is Arabic and
        // index 0 is English.
        streamInfo(3_120_000, new String[][]{{"en", "English stereo"}, {"ar", "Arabic 5.1"}});
        goFullscreen();
        // Index 3 is the audio button in the top bar's listed order.
        tap(topBarButton(3));
        waitFor(() -> shows("Arabic") && shows("English"));
        tapText("Arabic");
        tapText(App.instance.getLocalizedString("done"));
        // The selection is read from the player's own tracks, which shows the dialog's Done pushed
        // the choice down into the player.
        assertTrue(video().getAudioTracks()[1].IsSelected());
        assertFalse(video().getAudioTracks()[0].IsSelected());
    }

    @Test
    public void aCatchUpProgrammePlaysItsTimesOnItsChannel() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        dismissPrompts();
        open(item(server.programId("101", -1, 0), "PROGRAM"));
        tapPlayButton();
        waitFor(() -> video() != null && video().isPlaying());
        String url = video().getStreamUri().toString();
        assertTrue(url, url.startsWith("http://media.example/live/news24.m3u8?playseek="));
        // The pattern needs two 14-digit stamps joined by a hyphen, the first ending in 000000 and
        // the second in 060000, taken from the programme the server picked.
        assertTrue(url, url.matches(".*playseek=\\d{8}000000-\\d{8}060000"));
    }

    @Test
    public void fullscreenKeepsThePictureGoingAndTurnsBack() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        playFilm("The Deep Sea");
        streamInfo(3_120_000, null);
        // The instance is kept so the fullscreen switch can be shown to reuse the same player
        // rather than restart it.
        VOPlayer before = video();
        settle(1500);
        int position = before.getCurrentPosition();
        goFullscreen();
        assertTrue((activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        settle(500);
        // Same object, still playing and further on than before: the switch neither rebuilt nor
        // rewound the video.
        assertTrue(video() == before && before.isPlaying() && before.getCurrentPosition() > position);

        // Index 7 toggles fullscreen, so the same button takes the player back.
        tap(bottomBarButton(7));
        waitFor(() -> !PlaybackView.getInstance().fullscreen);
        assertTrue((activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
        // Back in the page, the player is shorter than the window again.
        assertTrue(find(PlaybackView.class).getHeight() < activity.getWindow().getDecorView().getHeight());
        assertTrue(video() == before && before.isPlaying() && before.getCurrentPosition() > position);
    }

    @Test
    public void theRecordControlsRecordTheProgrammeOnAirAndStopIt() {
        loginToHome("alice", "alice123", "Alice", "1234");
        dismissPrompts();
        tapText(App.instance.getLocalizedString("livetv"));
        waitFor(() -> video() != null && video().isPlaying());
        goFullscreen();
        // the record controls are for the programme on air, once it is known
        waitFor(() -> topBarButton(2).isShown() && PlaybackView.getInstance().content.getCurrentProgram() != null
                && !PlaybackView.getInstance().content.getCurrentProgram().optString("id").isEmpty());
        tap(topBarButton(2));
        waitFor(() -> shows(App.instance.getLocalizedString("start")));
        tapText(App.instance.getLocalizedString("start"));
        waitFor(() -> shows(App.instance.getLocalizedString("successfully_pvr_added")));
        String programId = PlaybackView.getInstance().content.getCurrentProgram().optString("id");
        RecorderManager recorder = BackendProxy.getInstance().recorderManager;
        // The recorder manager's own status is checked, not only the toast, so the backend state
        // matches the UI.
        assertEquals(RecorderManager.RecorderStatus.RECORDING, recorder.getProgramStatus(programId));

        tapText(App.instance.getLocalizedString("stop"));
        waitFor(() -> shows(App.instance.getLocalizedString("successfully_pvr_updated")));
        // After stop, the dialog offers start again, so the stop was taken.
        assertTrue(shows(App.instance.getLocalizedString("start")));
    }

    @Test
    public void anUnsubscribedChannelWithAPreviewPlaysWhileItsFreeTimeCountsDown() {
        // Bob logs in with a null last argument and, as this test sets out, is not subscribed to
        // the preview channel.
        loginToHome("bob", "bob456", "Bob", null);
        dismissPrompts();
        tapText(App.instance.getLocalizedString("livetv"));
        waitFor(() -> video() != null && video().isPlaying());
        goFullscreen();
        tap(topBarButton(1));
        waitFor(() -> rowOf("Sports Max .10") != null);
        tapVisiblePart(rowOf("Sports Max .10"));
        waitFor(() -> video() != null && video().isPlaying() && video().getStreamUri().toString().endsWith("sportsmax.m3u8"));
        String left = App.instance.getLocalizedString("remaining_free_view_time");
        // Zero-padded "mm:ss" strings sort like times, so compareTo works: "01:59" against "01:58"
        // is positive and keeps waiting, while "01:57" passes.
        waitFor(() -> freeTime(left) != null && freeTime(left).compareTo("01:58") <= 0);
        String first = freeTime(left);
        settle(2000);
        // After two seconds of settling, the shown time must sort strictly lower, so the countdown
        // is moving.
        assertTrue(first + " then " + freeTime(left), freeTime(left).compareTo(first) < 0);
    }

    @Test
    public void theVolumeButtonMutesAndGivesTheSoundBack() {
        loginToHome("alice", "alice123", "Alice", "1234");
        playFilm("The Deep Sea");
        // The volume keys set the level; the system's settings tell the watchers.
        android.media.AudioManager audio = (android.media.AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The third argument 0 sets the volume with no flags, so no system volume UI is shown.
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 7, 0);
        // Watchers learn of volume changes through this settings URI, so the player's volume view
        // sees level 7 before the mute.
        activity.getContentResolver().notifyChange(android.provider.Settings.System.getUriFor("volume_music"), null);
        settle(100);
        showControls();
        // The volume button is the first child of bottom-bar slot 5.
        View volume = ((ViewGroup) bottomBarButton(5)).getChildAt(0);
        tap(volume);
        assertEquals(0, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        showControls();
        tap(volume);
        // The second tap gives back the level held before the mute, 7, not some default.
        assertEquals(7, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theBackendScreenPlaysAnyUrl() {
        // The screen's button shows in debug builds.
        activity.findViewById(com.huawei.phone.elife.R.id.backend).setVisibility(View.VISIBLE);
        settle(200);
        tap(activity.findViewById(com.huawei.phone.elife.R.id.backend));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof ae.quavivik.elifeon.views.common.BackendSettingsView);
        android.widget.EditText input = null;
        for (android.widget.EditText e : editTexts(activity.screenManager.getCurrentView())) {
            // The play URL field is picked by its hint among every EditText on the screen.
            if ("Enter Play Url".contentEquals(e.getHint())) input = e;
        }
        input.setText("http://media.example/test/any.m3u8");
        View row = (View) input.getParent();
        while (find(row, ae.quavivik.elifeon.components.IconButton.class) == null) row = (View) row.getParent();
        tap(find(row, ae.quavivik.elifeon.components.IconButton.class));
        // The screen must also stop animating, so the PlaybackView found next belongs to the
        // settled fullscreen view.
        waitFor(() -> activity.screenManager.getCurrentView() instanceof ae.quavivik.elifeon.views.common.FullscreenPlayerView && !activity.screenManager.animating);
        // This player is looked up inside the current screen rather than through
        // PlaybackView.getInstance(), so the instance checked is the one that screen shows.
        PlaybackView player = find(activity.screenManager.getCurrentView(), PlaybackView.class);
        waitFor(() -> video(player) != null && video(player).isPlaying());
        assertEquals("http://media.example/test/any.m3u8", video(player).getStreamUri().toString());
        assertTrue(player.isShown());
    }

    @Test
    public void subtitleAndQualityChoicesReachThePlayer() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        playFilm("The Deep Sea");
        // Subtitles are given in the order English then Arabic, so Arabic is index 1; the bitrates
        // are listed high then low.
        streamInfo(3_120_000, null, new String[][]{{"en", "English CC"}, {"ar", "Arabic subs"}}, new int[]{2_500_000, 800_000});
        goFullscreen();
        tap(topBarButton(4));
        waitFor(() -> shows(App.instance.getLocalizedString("no_subtitle")) && shows("Arabic"));
        tapText("Arabic");
        tapText(App.instance.getLocalizedString("done"));
        assertTrue(video().getSubtitleTracks()[1].IsSelected());

        showControls();
        tap(topBarButton(5));
        // The quality list is checked for the labels it shows for the two given bitrates, plus an
        // automatic entry.
        waitFor(() -> shows("2.4M") && shows("780K") && shows(App.instance.getLocalizedString("auto")));
        tapText("780K");
        tapText(App.instance.getLocalizedString("done"));
        // Picking the 780K entry must set the player's alternate bitrate to the matching 800,000.
        assertEquals(800_000, video().getHttpStreamingAlternateBitrate());
    }

    @Test
    public void leavingTheDetailsFromFullscreenStopsThePlayerAndGivesTheBarsBack() {
        loginToHome("alice", "alice123", "Alice", "1234");
        playFilm("The Deep Sea");
        VOPlayer playing = video();
        goFullscreen();
        activity.onBackPressed();
        waitFor(() -> !(activity.screenManager.getCurrentView() instanceof ContentDetailsScreen) && !activity.screenManager.animating);
        assertFalse(playing.isPlaying());
        // A null URI after back shows the player was released from its stream, not merely paused.
        assertEquals(null, playing.getStreamUri());
        assertFalse(PlaybackView.getInstance().isShown());
        assertTrue((activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
        // The nav bar being shown again confirms fullscreen was fully undone on the way out.
        assertTrue(activity.screenManager.navBar.isShown());
    }

    @Test
    public void anEpisodeFromItsDetailsPlaysItsUrl() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        dismissPrompts();
        playEpisode("ser_robots_s1e1");
        String url = video().getStreamUri().toString();
        // An episode plays its series URL with the episode id added at the end.
        assertTrue(url, url.startsWith("http://media.example/vod/tiny_robots.m3u8") && url.endsWith("episode=ser_robots_s1e1"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h800dp")
    public void aRecordingOpenedFromTheRecordingsScreenPlaysItsAiring() throws Exception {
        loginToHome("carol", "carol789", "Carol", null);
        dismissPrompts();
        openMenuItem("settings");
        waitFor(() -> !views(text("recordings")).isEmpty());
        tap(views(text("recordings")).get(0));
        waitFor(() -> shows("Morning Briefing"));
        settle(500);
        tapText("Morning Briefing");
        tapPlayButton();
        waitFor(() -> video() != null && video().isPlaying());
        // carol's recording of yesterday's second airing on News 24 (data.json)
        org.json.JSONObject airing = item(server.programId("101", -1, 1), "PROGRAM");
        assertEquals("http://media.example/live/news24.m3u8?playseek=" + airing.getString("starttime") + "-" + airing.getString("endtime"),
                video().getStreamUri().toString());
    }

    @Test
    public void leavingAFilmPartWayKeepsItsPlaceAndPlayingItAgainStartsThere() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        playFilm("The Deep Sea");
        streamInfo(3_120_000, null);
        tap(find(PlaybackProgressView.class));
        waitFor(() -> video().getCurrentPosition() > 1_000_000);
        activity.onBackPressed();
        String profile = BackendProxy.getInstance().accountInfo.getId();
        // The bookmark is written after the back press, so the wait is on the server record keyed
        // by profile and content id.
        waitFor(() -> server.bookmarks("alice", profile).has("vod_deep_sea"));
        // The bookmark's time is in seconds, while player positions are in milliseconds.
        int seconds = server.bookmarks("alice", profile).getJSONObject("vod_deep_sea").getInt("time");
        assertTrue("kept at " + seconds, seconds > 1_000);

        waitFor(() -> !(activity.screenManager.getCurrentView() instanceof ContentDetailsScreen) && !activity.screenManager.animating);
        tapText("The Deep Sea");
        tapPlayButton();
        waitFor(() -> video() != null && video().isPlaying());
        // Seconds times 1000 gives milliseconds: a bookmark of 1,560 must resume at or after
        // 1,560,000 ms.
        assertTrue(video().getCurrentPosition() >= seconds * 1000);
    }

    @Test
    public void anEpisodePlayedToItsEndStartsAtTheStartTheNextTime() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        dismissPrompts();
        playEpisode("ser_robots_s1e3");
        streamInfo(660_000, null);
        // a seek, then the rest of the episode
        tap(find(PlaybackProgressView.class));
        waitFor(() -> video().getCurrentPosition() > 100_000);
        // Idling 660 seconds covers the whole 660,000 ms episode from any seek point, so playback
        // reaches its end.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(660));
        waitFor(() -> !video().isPlaying());

        activity.onBackPressed();
        waitFor(() -> !(activity.screenManager.getCurrentView() instanceof ContentDetailsScreen) && !activity.screenManager.animating);
        playEpisode("ser_robots_s1e3");
        // A finished episode resumes under 10,000 ms, at the start rather than at its saved end.
        assertTrue("starts at " + video().getCurrentPosition(), video().getCurrentPosition() < 10_000);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h2000dp")
    public void theNextEpisodeButtonPlaysTheNextEpisode() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        dismissPrompts();
        // Opens the series details straight from its item, not through a menu.
        open(item("ser_robots", "VIDEO_VOD"));
        waitFor(() -> shows("Wake Up"));
        tapText("Wake Up");
        tapPlayButton();
        waitFor(() -> video() != null && video().isPlaying());
        showControls();
        // The next button is found by its localized text, not by a bar index.
        tapText(text("next"));
        // The next episode is recognised by the id at the end of its URL.
        waitFor(() -> video() != null && video().isPlaying() && video().getStreamUri().toString().endsWith("episode=ser_robots_s1e2"));
    }

    // ---- helpers ----
    /** Opens the film from the Movies menu, taps the play button of its details and waits for the video. */
    private void playFilm(String name) {
        dismissPrompts();
        openMenuItem("movies");
        waitFor(() -> shows(name));
        // The pause after the title shows lets the grid settle before the tap.
        settle(1000);
        tapText(name);
        tapPlayButton();
        waitFor(() -> video() != null && video().isPlaying());
    }

    /** Opens the episode's details, as a tap on it in a row does, and plays it. */
    private void playEpisode(String id) throws Exception {
        open(item(id, "VIDEO_VOD"));
        tapPlayButton();
        waitFor(() -> video() != null && video().isPlaying());
    }

    private void tapPlayButton() {
        // The play button is tapped only on a settled details screen whose trailer view shows it,
        // as it may be missing or off screen during the screen transition.
        waitFor(() -> activity.screenManager.getCurrentView() instanceof ContentDetailsScreen && !activity.screenManager.animating
                && find(TrailerView.class) != null && find(TrailerView.class).playButton.isShown());
        tap(find(TrailerView.class).playButton);
    }

    /** A tap on the picture shows the controls when they have hidden. */
    private void showControls() {
        PlayerPanel panel = find(PlayerPanel.class);
        // The tap is skipped when the panel is already shown, so callers can use this before any
        // control tap.
        if (!panel.isShown()) {
            tap(PlaybackView.getInstance());
            waitFor(panel::isShown);
        }
    }

    /** The time shown after the free-time label, "mm:ss", or null while it is not shown. */
    private String freeTime(String label) {
        for (String text : texts()) {
            // Returns the rest of the first text that begins with the label, trimmed, so a label
            // of "Left:" on "Left: 01:58" yields "01:58".
            if (text.startsWith(label)) return text.substring(label.length()).trim();
        }
        return null;
    }

    private static java.util.List<android.widget.EditText> editTexts(View v) {
        // Depth-first walk that collects every EditText under the view, including the view itself.
        java.util.List<android.widget.EditText> out = new java.util.ArrayList<>();
        if (v instanceof android.widget.EditText) out.add((android.widget.EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(editTexts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The row of the channel side panel that shows the text. */
    private View rowOf(String text) {
        View v = find(activity.getWindow().getDecorView(), android.widget.TextView.class, text);
        while (v != null && !(v instanceof ChannelSelectorView.ChannelItemView)) v = (View) v.getParent();
        return v;
    }

    /** A tap on the part of the view that is on screen (the side panel shows only its logo column in portrait). */
    private void tapVisiblePart(View v) {
        android.graphics.Rect r = new android.graphics.Rect();
        // The assert fails the test when no part of the view is on screen, before any touch is
        // sent.
        assertTrue(v.getGlobalVisibleRect(r));
        View root = activity.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        // Down and up go to the decor view at the visible part's centre, so normal hit-testing
        // picks the view drawn there, as a real finger tap would.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        // Lets the click handlers run before the caller goes on.
        settle(100);
    }

    /** The fullscreen button of the bottom bar; the player then takes the screen, above the header. */
    private void goFullscreen() {
        showControls();
        tap(bottomBarButton(7));
        // The wait needs both the fullscreen flag and the player filling the window's height, so
        // the layout has finished too.
        waitFor(() -> PlaybackView.getInstance().fullscreen && find(PlaybackView.class).getHeight() == activity.getWindow().getDecorView().getHeight());
        // Controls are shown again after the switch, so the next bar taps find their buttons.
        showControls();
    }

    /** The bottom bar holds background, replay, play/pause, progress, live badge, volume, cast swipe, fullscreen, in this order. */
    private View bottomBarButton(int index) {
        // The index follows the child order in the note above; a change in that layout moves every
        // index.
        return ((ViewGroup) find(PlayerControlsView.class)).getChildAt(index);
    }

    /** The top bar holds title, extra, record, audio, subtitles, HD, EPG and filter in this order. */
    private View topBarButton(int index) {
        return ((ViewGroup) find(PlayerControlBar.class)).getChildAt(index);
    }

    /** The video player (the SDK stand-in) that the program's player wraps. */
    private static VOPlayer video() {
        // Reads from the program's current PlaybackView; it returns null while its wrapper holds
        // no player yet, which callers' waits check.
        return video(PlaybackView.getInstance());
    }

    private static VOPlayer video(PlaybackView playbackView) {
        try {
            // The private field is found by its name, player, so renaming it in VoPlayerWrapper
            // breaks every test here.
            Field field = VoPlayerWrapper.class.getDeclaredField("player");
            field.setAccessible(true);
            return (VOPlayer) field.get(playbackView.player);
        } catch (ReflectiveOperationException e) {
            // Reflection failures fail the test as an AssertionError, so callers need no checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    private static void streamInfo(int durationMs, String[][] audio) throws Exception {
        streamInfo(durationMs, audio, null, null);
    }

    /** What the stream tells the SDK once prepared: its duration, tracks {language, name} and bitrates. */
    private static void streamInfo(int durationMs, String[][] audio, String[][] subtitles, int[] bitrates) throws Exception {
        // An argument left null stays null in the call, so the player gets no tracks or bitrates
        // of that kind.
        VOAudioTrack[] tracks = null;
        if (audio != null) {
            Constructor<VOAudioTrack> c = VOAudioTrack.class.getDeclaredConstructor(String.class, String.class, boolean.class);
            c.setAccessible(true);
            tracks = new VOAudioTrack[audio.length];
            // Each audio track gets language then name and starts unselected, so a selection seen
            // later came from the app.
            for (int i = 0; i < audio.length; i++) tracks[i] = c.newInstance(audio[i][0], audio[i][1], false);
        }
        VOSubtitleTrack[] texts = null;
        if (subtitles != null) {
            Constructor<VOSubtitleTrack> c = VOSubtitleTrack.class.getDeclaredConstructor(String.class, String.class, int.class, boolean.class);
            c.setAccessible(true);
            texts = new VOSubtitleTrack[subtitles.length];
            for (int i = 0; i < subtitles.length; i++) texts[i] = c.newInstance(subtitles[i][0], subtitles[i][1], 0, false);
        }
        VOAlternateInfo[] alternates = null;
        if (bitrates != null) {
            Constructor<VOAlternateInfo> c = VOAlternateInfo.class.getDeclaredConstructor(int.class);
            c.setAccessible(true);
            alternates = new VOAlternateInfo[bitrates.length];
            for (int i = 0; i < bitrates.length; i++) alternates[i] = c.newInstance(bitrates[i]);
        }
        // setStreamInfo is not public and is reached by reflection with the exact parameter types,
        // so a changed signature throws here.
        Method m = VOPlayer.class.getDeclaredMethod("setStreamInfo", int.class, VOAudioTrack[].class, VOSubtitleTrack[].class, VOAlternateInfo[].class);
        m.setAccessible(true);
        // It is applied to the currently playing video, so the helper works only after playback
        // has begun.
        m.invoke(video(), durationMs, tracks, texts, alternates);
    }

    private <T extends View> T find(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        return find(v, type, null);
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        // Preorder, depth-first: the first match in child order wins. A non-null text matches the
        // whole text exactly, and text matching casts to TextView, so it is for TextView types
        // only.
        if (type.isInstance(v) && (text == null || text.contentEquals(((android.widget.TextView) v).getText()))) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
