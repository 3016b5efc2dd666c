package ae.quavivik.elifeon;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.OptionPopup;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.player.PlayerControlBar;
import ae.quavivik.elifeon.player.PlayerPanel;
import ae.quavivik.elifeon.remote.RemoteHelper;
import ae.quavivik.elifeon.remote.components.NumberPad;
import ae.quavivik.elifeon.remote.components.RemoteControlPanel2;
import ae.quavivik.elifeon.remote.components.RemoteKeysView;
import ae.quavivik.elifeon.remote.components.TopButtonRow;
import ae.quavivik.elifeon.views.contentdetails.ContentDetailsScreen;
import ae.quavivik.elifeon.views.contentdetails.TrailerView;
import app.backend.BackendProxy;
import app.header.TabBar;
import app.reminder.EventBus;
import cast.controls.CastControlView;
import cast.controls.CastHeaderView;
import cast.controls.CastLiveSeekBar;
import standin.SetTopBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The TVs in the home. The set-top box stand-in is on the network before the program starts
 * (discovery finds it from the "connectsdk.devices" setting); it opens its socket to the program
 * once the program launches the app on it. A phone tall enough for the side menu's remote row.
 */
@Config(qualifiers = "w360dp-h800dp")
public class TvTest extends ProgramTest {
    private SetTopBox box;

    @Before
    @Override
    public void startProgram() {
        // The id "1" given here is the dId the remote's key presses later carry, and the port is
        // the one the program's remote helper uses.
        box = SetTopBox.start("1", "Living room box", RemoteHelper.PORT);
        System.setProperty("connectsdk.devices", box.location());
        super.startProgram();
    }

    @After
    @Override
    public void stopProgram() {
        box.stop();
        // The settle gives the program time to handle the box's departure before its own teardown.
        settle(300);
        super.stopProgram();
        // Cleared last, so no later test starts with this box's location still set.
        System.clearProperty("connectsdk.devices");
    }

    @Test
    public void theCastButtonConnectsTheBox() {
        loginToHome("alice", "alice123", "Alice", "1234");
        connectTheBox();
        assertTrue(box.state().optBoolean("launched"));
        // Connecting must ask the box for its login status once, no more.
        assertEquals(1, box.received("GetLoginStatus").size());
        // the popup again: the box is marked as the connected one
        tap(activity.screenManager.navBar.castButton);
        waitFor(() -> shows("Living room box"));
        // find returns the first shown CheckedOptionItem in view order, so this checks the popup's
        // first item.
        assertTrue(find(OptionPopup.CheckedOptionItem.class).checked);
    }

    @Test
    public void aFilmCastFromThePlayerOpensOnTheBoxAndTheCastControlsReachIt() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        connectTheBox();
        castTheFilm();
        // The cast arrives as a Login command carrying the open request as its postCommand, so the
        // box signs in as alice before opening the film.
        JSONObject login = box.received("Login").get(0).getJSONObject("parameters");
        assertEquals("alice", login.getString("username"));
        JSONObject open = login.getJSONObject("postCommand").getJSONObject("parameters");
        assertEquals("vod_deep_sea", open.getString("vodId"));
        // The start time must equal the bookmark the backend holds for the film.
        assertEquals(BackendProxy.getInstance().bookmarkService.getPosition("vod_deep_sea"), open.getInt("startTime"));
        assertEquals("vod_deep_sea", box.state().getJSONObject("playing").getString("vodId"));

        // play/pause, the next button's speed step and a seek; each is queued over HTTP too
        ViewGroup buttons = buttonRow(CastControlView.getInstance());
        // Per buttonRow's order of previous, play/pause and next, child 1 is play/pause and child
        // 2 is next, whose step sets the speed to 2.
        tap(buttons.getChildAt(1));
        waitFor(() -> box.state().optBoolean("paused"));
        tap(buttons.getChildAt(2));
        waitFor(() -> box.state().optInt("speed") == 2);
        tap(find(CastControlView.getInstance(), CastLiveSeekBar.class));
        waitFor(() -> box.received("SetProgress").size() == 1);
        // a film can be scrubbed: the tap at the bar's middle seeks there, not to the start
        assertEquals(0.5, box.state().getDouble("progress"), 0.1);
        waitFor(() -> box.queued("TogglePlay").size() == 1 && box.queued("SetSpeed").size() == 1
                && box.queued("SetProgress").size() == 1);
    }

    @Test
    public void aFilmIsCastFromTheActivityMadeAgain() {
        // Kept from before recreate, to show that the old panel stops reacting once the activity
        // is rebuilt.
        CastControlView first = CastControlView.getInstance();
        controller.recreate();
        // recreate builds a new activity, so the field is refreshed; otherwise the helpers would
        // tap the old activity's views.
        activity = controller.get();
        loginToHome("alice", "alice123", "Alice", "1234");
        connectTheBox();
        castTheFilm();
        assertTrue(CastControlView.getInstance().isShown());
        // the first activity's panel no longer hears the bus
        first.setVisibility(View.VISIBLE);
        // The old panel is forced visible first, so only a bus listener could change it; if it is
        // still VISIBLE afterwards, it no longer listens.
        EventBus.publish("CAST_DISCONNECTED");
        settle(300);
        assertEquals(View.VISIBLE, first.getVisibility());
    }

    @Test
    public void theHeaderCastButtonSendsTheChannelShownAfterAFilm() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        connectTheBox();
        castTheFilm();
        // After the film, the box's playing entry must switch to channel 102.
        castTheChannelShown("102");
        assertEquals("102", box.state().getJSONObject("playing").getString("channelId"));
        // the panel's loader stops once the channel's programme has come
        waitFor(() -> find(CastControlView.getInstance(), CastHeaderView.class) == null);
    }

    @Test
    public void theHeaderCastButtonSendsTheChannelShownAfterAPauseOnTheCastPanel() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        connectTheBox();
        castTheFilm();
        // The pause goes through the cast panel before the channel is sent, which is what sets
        // this test apart from the previous one.
        tap(buttonRow(CastControlView.getInstance()).getChildAt(1));
        waitFor(() -> box.state().optBoolean("paused"));
        castTheChannelShown("102");
    }

    @Test
    public void theSideMenusHomeOpensHomeWhileAFilmIsCastAndItsCastButtonDisconnectsTheBox() {
        loginToHome("alice", "alice123", "Alice", "1234");
        connectTheBox();
        castTheFilm();
        openMenuItem("home");
        // Home must open even while the film plays on the box.
        waitFor(() -> activity.screenManager.getCurrentView() == activity.universeView);
        // away from the details the header's cast button offers the devices again
        tap(activity.screenManager.navBar.castButton);
        waitFor(() -> shows("Living room box"));
        tapText("Living room box");
        waitFor(() -> !PlaybackView.getInstance().remoteMode);
        // Tapping the connected box leaves remote mode, and OpenVOD staying at one shows that the
        // film is not sent again.
        assertEquals(1, box.received("OpenVOD").size());
    }

    @Test
    public void remoteKeysAndChannelTapsReachTheSelectedBox() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        connectTheBox();
        openRemoteWithTheBoxSelected();
        tap(okKey());
        waitFor(() -> box.received("KEY_DOWN").size() == 1);
        JSONObject key = box.received("KEY_DOWN").get(0).getJSONObject("params");
        assertEquals("rc_ok", key.getString("kId"));
        assertEquals("1", key.getString("dId"));

        // the volume keys, then every key of the number pad
        tap(tab(text("remote_control")));
        ViewGroup volume = find(RemoteKeysView.class);
        // The volume row's children, in order, give rc_mute, rc_vminus and rc_vplus.
        for (int i = 0; i < volume.getChildCount(); i++) tap(volume.getChildAt(i));
        tapText("123");
        // i % 10 turns 1..10 into 1..9 then 0, the pad's order; with OK and three volume keys this
        // makes 1 + 3 + 10 = 14 KEY_DOWNs.
        for (int i = 1; i <= 10; i++) tapText(String.valueOf(i % 10));
        waitFor(() -> box.received("KEY_DOWN").size() == 14);
        StringBuilder keys = new StringBuilder();
        for (JSONObject k : box.received("KEY_DOWN")) keys.append(k.getJSONObject("params").getString("kId")).append(' ');
        assertEquals("rc_ok rc_mute rc_vminus rc_vplus rc_1 rc_2 rc_3 rc_4 rc_5 rc_6 rc_7 rc_8 rc_9 rc_0 ", keys.toString());

        // the pad leaves the tabs in reach
        tapText(App.instance.getLocalizedString("channels"));
        waitFor(() -> shows("1. News 24"));
        tapText("1. News 24");
        waitFor(() -> box.received("OPEN_CHANNEL").size() == 1);
        // The row "1. News 24" opens channel 101 on the box.
        assertEquals("101", box.state().getString("channel"));
    }

    @Test
    public void standbyGoesToTheBoxOnlyOnceConfirmed() {
        loginToHome("alice", "alice123", "Alice", "1234");
        connectTheBox();
        openRemoteWithTheBoxSelected();
        tap(standbyKey());
        waitFor(() -> shows(App.instance.getLocalizedString("standby_confirmation")));
        tapText(App.instance.getLocalizedString("cancel"));
        settle(500);
        // Cancel must send nothing: no KEY_DOWN has arrived half a second later.
        assertEquals(0, box.received("KEY_DOWN").size());
        tap(standbyKey());
        waitFor(() -> shows(App.instance.getLocalizedString("standby_confirmation")));
        tapText(App.instance.getLocalizedString("ok"));
        waitFor(() -> box.state().optBoolean("standby"));
    }

    @Test
    public void eachKeyOfTheNumberPadGivesItsDigit() {
        // Built with no box and laid over the content, so the pad's listener is tested on its own.
        NumberPad pad = new NumberPad(activity);
        List<Integer> keys = new ArrayList<>();
        pad.listener = (source, key) -> keys.add(key);
        activity.addContentView(pad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        settle(100);
        tapText("1");
        tapText("9");
        tapText("0");
        // Taps on 1, 9 and 0 reach the listener as the integers 1, 9 and 0, in tap order.
        assertEquals(Arrays.asList(1, 9, 0), keys);
    }

    @Test
    public void theBoxGoingAwayShowsTheLostConnection() {
        loginToHome("alice", "alice123", "Alice", "1234");
        connectTheBox();
        box.stop();
        waitFor(() -> shows("Lost connection with Living room box."));
        // Losing the socket must also leave remote mode, not only show the message.
        assertFalse(PlaybackView.getInstance().remoteMode);
    }

    @Test
    public void losingTheBoxInAccessModeSwitchesToPlayerModeOnceConfirmed() {
        loginToHome("tina", "tina2020", "Tina", null);
        // after sign-in the program already offers player mode; kept in access mode
        waitFor(() -> shows(App.instance.getLocalizedString("change_to_player_mode")));
        tapText(App.instance.getLocalizedString("cancel"));
        connectTheBox();
        box.stop();
        waitFor(() -> shows(App.instance.getLocalizedString("change_to_player_mode")));
        // The prompt alone changes nothing on the server; only OK does.
        assertEquals(2, server.loginMode("tina"));
        tapText(App.instance.getLocalizedString("ok"));
        waitFor(() -> shows(App.instance.getLocalizedString("successful_switch_mode")));
        assertEquals(1, BackendProxy.loginMode);
        assertEquals(1, server.loginMode("tina"));
    }

    // ---- helpers ----

    /** The header's cast button, the device popup, the box: waits until it is connected. */
    private void connectTheBox() {
        // Prompts are cleared first so they don't cover the cast button.
        dismissPrompts();
        waitFor(() -> activity.screenManager.navBar.castButton.isShown());
        tap(activity.screenManager.navBar.castButton);
        waitFor(() -> shows("Living room box"));
        tapText("Living room box");
        // remoteMode turning true marks a finished connection.
        waitFor(() -> PlaybackView.getInstance().remoteMode);
    }

    /** The channel's details, as a tap on it in a row opens them, and the header's cast button: waits for the box to open it. */
    private void castTheChannelShown(String channelId) throws Exception {
        open(item(channelId, "VIDEO_CHANNEL"));
        // Waiting out the screen animation keeps the cast tap from landing on a screen that is
        // still moving.
        waitFor(() -> !activity.screenManager.animating);
        tap(activity.screenManager.navBar.castButton);
        // Exactly one OpenChannel is expected, so each test calls this at most once.
        waitFor(() -> box.received("OpenChannel").size() == 1);
    }

    /** The remote from the side menu; its device key picks Box 1. */
    private void openRemoteWithTheBoxSelected() {
        openMenuItem("remote_control");
        tapText(App.instance.getLocalizedString("extra"));
        settle(300);
        IconButton device = find(TopButtonRow.class).pairingButton;
        // The pairing button is tapped only once it is enabled.
        waitFor(device::isEnabled);
        tap(device);
        waitFor(() -> shows("Box 1"));
        tapText("Box 1");
        tapText(App.instance.getLocalizedString("ok"));
        settle(300);
    }

    /** Plays the film from its details and casts it with the player's cast button. */
    private void castTheFilm() {
        playFilm("The Deep Sea");
        // before its details have loaded, the cast button offers the device list
        waitFor(() -> activity.contentDetailsView.ready);
        waitFor(() -> {
            // The tap on the playback view is retried on each check until a PlayerPanel is shown.
            if (find(PlayerPanel.class) == null) tap(PlaybackView.getInstance());
            return find(PlayerPanel.class) != null;
        });
        ViewGroup topBar = find(PlayerControlBar.class);
        // The control bar's last child is the player's cast button.
        tap(topBar.getChildAt(topBar.getChildCount() - 1));
        waitFor(() -> box.received("OpenVOD").size() == 1);
    }

    /** The cast panel's previous, play/pause and next buttons. */
    private static ViewGroup buttonRow(ViewGroup v) {
        // The first LinearLayout child whose own first child is an IconButton is taken as the row.
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);
            if (child instanceof LinearLayout && ((LinearLayout) child).getChildAt(0) instanceof IconButton) return (ViewGroup) child;
        }
        // With no such row the result is null, and the caller's getChildAt then fails.
        return null;
    }

    /** The tab bar's tab that shows the text. */
    private View tab(String title) {
        // The same text may show in several places; only a view with a TabBar among its ancestors
        // counts.
        for (TextView v : views(title))
            for (ViewParent p = v.getParent(); p != null; p = p.getParent())
                if (p instanceof TabBar) return v;
        throw new AssertionError("no tab " + title);
    }

    private View okKey() {
        // Child 2 of the directional pad is OK, the key the box receives as rc_ok.
        return find(RemoteControlPanel2.DirectionalPad.class).getChildAt(2);
    }

    private View standbyKey() {
        ViewGroup panel = find(RemoteControlPanel2.class);
        // The panel's last child is the standby key.
        return panel.getChildAt(panel.getChildCount() - 1);
    }

    /** Opens the film from the Movies menu and plays it from its details. */
    private void playFilm(String name) {
        openMenuItem("movies");
        waitFor(() -> shows(name));
        settle(1000);
        tapText(name);
        // Play is tapped only once the details screen is current and has stopped animating, and
        // the trailer's play button is shown.
        waitFor(() -> activity.screenManager.getCurrentView() instanceof ContentDetailsScreen && !activity.screenManager.animating
                && find(TrailerView.class) != null && find(TrailerView.class).playButton.isShown());
        tap(find(TrailerView.class).playButton);
        waitFor(() -> PlaybackView.getInstance().isShown());
    }

    private <T extends View> T find(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // A match needs isShown, so hidden instances are skipped; the search goes depth first in
        // child order and returns the first match.
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        // Null when nothing matches; the callers dereference the result, so a missing view fails
        // the test there.
        return null;
    }
}
