/*
 * Drives the started program through login as a user would, then checks which screen shows, what
 * the home rows and the side menu list, and how many sessions the test server keeps for each user.
 * The ProgramTest helpers (login, loginToProfiles, loginToHome, waitFor, tapText, shows) do the
 * driving. The row method and its two recursive walkers read a home row's texts from the live view
 * tree. Session counts are read before an action and compared after it, so sessions left by
 * earlier tests do not matter. Tests that restart MainActivity replace both controller and
 * activity, so later helpers act on the new instance.
 */
package ae.quavivik.elifeon;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ae.quavivik.elifeon.activities.MainActivity;
import ae.quavivik.elifeon.components.universe.ContentListComponent;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.views.universe.BannersUniverseView;
import ae.quavivik.elifeon.views.universe.UniverseView;
import app.api.ApiClient;
import app.backend.ProfileManager;
import app.callbacks.JsonObjectCallback;
import app.login.LoginView;
import app.reminder.EventBus;
import app.ui.rows.ProfilesView;
import app.util.PrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in against the stand-in: profiles, entering one, the home screen, session end and logout. */
public class LoginTest extends ProgramTest {


    /**
     * True when the screen manager's current view is an instance of the type, so a subclass counts
     * too; a null current view gives false.
     */
    private boolean onScreen(Class<?> type) {
        return type.isInstance(activity.screenManager.getCurrentView());
    }

    /** The texts of the home row under the title (empty while no such row shows). */
    private List<String> row(String title) {
        // The search starts at the decor view, so a row anywhere in the window is found; a row
        // whose texts lack the title adds nothing.
        List<String> out = new ArrayList<>();
        rowTexts(activity.getWindow().getDecorView(), title, out);
        return out;
    }

    /**
     * Stops at the first ContentListComponent on each path instead of descending into it, so only
     * collect gathers a row's texts; if several visible rows hold the title, all their texts go
     * into the same list.
     */
    private static void rowTexts(View v, String title, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, so none of its texts count.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ContentListComponent) {
            List<String> texts = new ArrayList<>();
            collect(v, texts);
            // The title is itself one of the collected texts, so a row titled by home_popular
            // yields its title followed by items such as News 24 and Drama One.
            if (texts.contains(title)) out.addAll(texts);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rowTexts(((ViewGroup) v).getChildAt(i), title, out);
        }
    }

    /**
     * Gathers depth first, in child order, the non-empty text of each visible TextView under v, v
     * itself included.
     */
    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped so that unfilled labels do not show up among the texts.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Waits for the popup with the message and taps its button. */
    private void answerPopup(String message, String button) {
        waitFor(() -> shows(message));
        tapText(button);
        // Waiting until the message is gone makes sure the popup closed, so a later shows() cannot
        // match the old popup.
        waitFor(() -> !shows(message));
    }

    @Test
    public void loginShowsTheUsersProfiles() {
        // Read before login: the check is relative, so sessions opened by earlier tests do not
        // affect it.
        int sessions = server.sessionCount("alice");
        loginToProfiles("alice", "alice123");
        waitFor(() -> shows("Alice") && shows("Junior"));
        // Bob belongs to another account; his absence shows that the list holds only this
        // account's profiles.
        assertFalse(shows("Bob"));
        // A successful login adds exactly one session.
        assertEquals(sessions + 1, server.sessionCount("alice"));
    }

    @Test
    public void wrongPasswordOrUnknownUserShowsTheLoginError() {
        int sessions = server.sessionCount("alice");
        // The password is one character off the right one.
        login("alice", "alice124");
        waitFor(() -> shows(text("invalid_username_password")));
        assertTrue(onScreen(LoginView.class));
        // A refused login opens no session.
        assertEquals(sessions, server.sessionCount("alice"));

        // The error has to disappear first, or the next wait would pass on the old message.
        waitFor(() -> !shows(text("invalid_username_password")));
        // An unknown user with another account's password gets the same message.
        login("mallory", "alice123");
        waitFor(() -> shows(text("invalid_username_password")));
        assertTrue(onScreen(LoginView.class));
    }

    @Test
    public void pinProtectedProfileRefusesAWrongPin() {
        loginToProfiles("alice", "alice123");
        enterProfile("Alice", "4321");
        answerPopup(text("pincode_error"), text("ok"));
        assertTrue(onScreen(ProfilesView.class));

        tapText("Alice");
        // The prompt text is a template whose $name is replaced with the profile's name, as the
        // app shows it.
        waitFor(() -> shows(text("enter_pin_code").replace("$name", "Alice")));
        typeInPopup("1234");
        tapText(text("ok"));
        waitFor(() -> onScreen(UniverseView.class));
    }

    @Test
    public void afterASubProfileAnotherSubProfileNeedsTheAdminPin() {
        // Nora enters Sam with no PIN; the profile entry of the side menu then offers logout,
        // which leads back to the login screen.
        loginToHome("nora", "nora1357", "Sam", null);
        dismissPrompts();
        // The drawer is opened by event rather than by gesture; settle gives its slide time to end
        // before a text is tapped.
        app.reminder.EventBus.publish("TOGGLE_DRAWER");
        settle(500);
        tapText("Sam");
        waitFor(() -> shows(text("logout")));
        tapText(text("logout"));
        waitFor(() -> onScreen(LoginView.class));

        // After a sub-profile session, entering Sam asks for the admin PIN instead, and 2222 is
        // refused.
        loginToProfiles("nora", "nora1357");
        tapText("Sam");
        waitFor(() -> shows(text("enter_admin_pin_code_after_sub_profile")));
        typeInPopup("2222");
        tapText(text("ok"));
        answerPopup(text("pincode_error"), text("ok"));
        assertTrue(onScreen(ProfilesView.class));

        // enterProfile with 1357 then opens the profile.
        enterProfile("Sam", "1357");
        waitFor(() -> onScreen(UniverseView.class));
    }

    /** A phone tall enough to show every row of the home screen at once. */
    @Test
    @Config(qualifiers = "w411dp-h4000dp")
    public void homeRowsHoldTheStandInsContent() {
        // The qualifiers give a 4000dp-tall screen, so every row shows without scrolling.
        loginToHome("alice", "alice123", "Alice", "1234");
        // in EDS mode a PIN-protected profile that is not the device's default is offered to become it
        answerPopup(text("modify_profile_text_2"), text("cancel"));
        // On this phone the home is not the banners home.
        assertFalse(onScreen(BannersUniverseView.class));
        // rows show their first items side by side
        waitFor(() -> row(text("home_popular")).containsAll(Arrays.asList("News 24", "Drama One")));
        waitFor(() -> row(text("home_recommended")).containsAll(Arrays.asList("The Deep Sea", "Last Run")));
        // the premium row holds the premium category only
        waitFor(() -> row(text("home_premium")).containsAll(Arrays.asList("City Lights", "The Iron Path", "Harbor Lights")));
        // The Deep Sea shows in the recommended row; its absence here shows that the premium row
        // is filtered.
        assertFalse(row(text("home_premium")).contains("The Deep Sea"));
        waitFor(() -> row(text("home_catchup")).contains("News 24"));
        // a new profile has no favourites, nothing viewed and no channel watched: those rows are left out
        assertFalse(shows(text("home_favorites")) || shows(text("home_last_viewed")) || shows(text("home_most_watched")));

        // the side menu lists the drawer's entries, with the profile first
        app.reminder.EventBus.publish("TOGGLE_DRAWER");
        settle(500);
        // Entries are compared as localized texts through text(), except the profile's name, which
        // shows as it is.
        String[] entries = {"Alice", text("home"), text("movies"), text("unlimited"), text("tv"), text("epg"),
                text("media"), text("watchlist"), text("search"), text("messages"), text("settings")};
        assertTrue(texts().containsAll(Arrays.asList(entries)));
        // Help is not among this profile's drawer entries.
        assertFalse(shows(text("help")));
    }

    @Test
    @Config(qualifiers = "w411dp-h4000dp")
    public void favouritesAndLastViewedRowsShowTheProfilesItems() {
        // Carol's account starts with favourites and viewed items, so both rows appear.
        loginToHome("carol", "carol789", "Carol", null);
        answerPopup(text("modify_profile_text_3"), text("cancel"));
        waitFor(() -> row(text("home_favorites")).containsAll(Arrays.asList("News 24", "Kids Fun", "The Deep Sea")));
        waitFor(() -> row(text("home_last_viewed")).containsAll(Arrays.asList("City Lights", "Drama One")));
    }

    /** A child profile on a tablet: the banners home and the children's menu. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void childProfileOnATabletGetsTheBannersHomeAndTheChildrensMenu() {
        // The qualifiers choose a large landscape screen; Junior is the child profile.
        loginToHome("alice", "alice123", "Junior", null);
        answerPopup(text("modify_profile_text_3"), text("cancel"));
        assertTrue(onScreen(BannersUniverseView.class));
        app.reminder.EventBus.publish("TOGGLE_DRAWER");
        settle(500);
        assertTrue(texts().containsAll(Arrays.asList("Junior", text("home"), text("unlimited"), text("tv"), text("settings"))));
        // Entries of Alice's menu that the child profile does not get.
        assertFalse(shows(text("movies")) || shows(text("watchlist")) || shows(text("messages")));
    }

    @Test
    public void confirmingTheModifyPromptMakesTheProfileTheDefault() throws Exception {
        loginToHome("bob", "bob456", "Bob", null);
        waitFor(() -> shows(text("modify_profile_text_3")));
        // A PIN is typed into the modify prompt and confirmed.
        typeInPopup("1111");
        tapText(text("ok"));
        waitFor(() -> {
            try {
                // Polls the server's account record until the last device in its devices array
                // carries defaultProfile "201".
                JSONArray devices = server.account("bob").getJSONArray("devices");
                return "201".equals(devices.getJSONObject(devices.length() - 1).optString("defaultProfile"));
            } catch (Exception e) {
                // Wrapping the exception ends the wait with a failure at once; the lambda cannot
                // throw a checked exception.
                throw new AssertionError(e);
            }
        });
        // the next start, with "Remember me", logs in once and enters that profile
        int sessions = server.sessionCount("bob");
        // Tearing the activity down and building a new one stands for a fresh start of the
        // program.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits until the new activity has chosen its first screen and the screen manager shows
        // it.
        waitFor(() -> activity.currentScreen != null && activity.screenManager.getCurrentView() == activity.currentScreen);
        settle(1000);
        // The restart adds one session, not more.
        assertEquals(sessions + 1, server.sessionCount("bob"));
    }

    @Test
    public void aStartWithFingerprintSignInOnLogsInOnce() {
        loginToProfiles("alice", "alice123");
        // Set after the first login, so it only affects the next start.
        PrefsHelper.putString("USE_BIOMETRIC", "1");
        int sessions = server.sessionCount("alice");
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> onScreen(ProfilesView.class));
        // a known finger, had the start asked for one
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Without a prompt, nothing is fed, and the session count must still rise by exactly one.
        settle(1000);
        assertEquals(sessions + 1, server.sessionCount("alice"));
    }

    @Test
    public void aSessionTheStandInForgotBringsBackTheLoginScreen() {
        loginToHome("alice", "alice123", "Junior", null);
        answerPopup(text("modify_profile_text_3"), text("cancel"));
        // The server forgets Alice's sessions; the app only learns of it at its next heartbeat.
        server.dropSessions("alice");
        // the next heartbeat is due after the interval the stand-in gave
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(900));
        waitFor(() -> onScreen(LoginView.class));
        // the old profile's screens no longer open from the side menu
        openMenuItem("tv");
        assertTrue(onScreen(LoginView.class));

        loginToProfiles("alice", "alice123");
        // A new login still works and lists both profiles.
        waitFor(() -> shows("Alice") && shows("Junior"));
    }

    @Test
    public void theTvScreenOfAnEndedSessionNoLongerHearsThePlayer() {
        loginToHome("alice", "alice123", "Junior", null);
        answerPopup(text("modify_profile_text_3"), text("cancel"));
        openMenuItem("tv");
        // Waits until the TV screen exists and is the current view.
        waitFor(() -> activity.tvView != null && activity.screenManager.getCurrentView() == activity.tvView);
        server.dropSessions("alice");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(900));
        waitFor(() -> onScreen(LoginView.class));
        // a live channel of the shortcut failed to open: only a shown TV screen turns back
        PlaybackView.getInstance().liveFromShortcut = true;
        EventBus.publish("OPEN_PLAYER_FROM_TV_FAILED");
        // The flag was set just before the event, so only a handler of that event could have
        // changed it.
        assertTrue(PlaybackView.getInstance().liveFromShortcut);
    }

    @Test
    public void aBootContentReplyWithoutItsListIsAnsweredAsAFailure() throws Exception {
        // The handler class is not public, so it is loaded by name and its two-argument
        // constructor is opened with setAccessible.
        Constructor<?> handler = Class.forName("app.backend.BootContentHandler")
                .getDeclaredConstructor(ProfileManager.class, JsonObjectCallback.class);
        handler.setAccessible(true);
        AtomicBoolean failed = new AtomicBoolean();
        // A null result counts as the failure; any other result leaves failed false.
        JsonObjectCallback callback = result -> failed.set(result == null);
        ((ApiClient.ResultCallback) handler.newInstance(null, callback)).onResult("{\"retcode\":0}");
        assertTrue(failed.get());
    }

    @Test
    public void logoutOnTheProfilesScreenEndsTheSession() {
        int sessions = server.sessionCount("alice");
        loginToProfiles("alice", "alice123");
        tapText(text("logout"));
        waitFor(() -> onScreen(LoginView.class));
        // Polled until the count is back to its value before the login, which shows the logout
        // ended the session.
        waitFor(() -> server.sessionCount("alice") == sessions);
    }
}
