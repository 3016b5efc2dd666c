/*
 * Process-wide singleton that ties the current MainActivity to the rest of the app. attachActivity
 * stores the activity and subscribes it to bus events, postEvent turns an event into an EventTask
 * run on the UI thread, and navigateTo swaps the root screen for a drawer item. It also holds
 * flags that EventTask reads and writes across events: connecting progress, logout in progress, a
 * pending scroll to the active movies section, and navigating. Most methods return early while no
 * activity is attached.
 */
package ae.quavivik.elifeon.activities;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.multiRoom.DeviceRegistry;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.remote.receiver.Receiver;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.views.offline.OfflineView;
import ae.quavivik.elifeon.views.universe.UniverseSubMenuView;
import ae.quavivik.elifeon.views.universe.UniverseView;
import ae.quavivik.elifeon.views.universe.MoviesUniverseView;
import ae.quavivik.elifeon.views.universe.WatchlistUniverseView;
import ae.quavivik.elifeon.views.universe.OrientationUniverseView;
import ae.quavivik.elifeon.views.universe.PacksUniverseView;
import ae.quavivik.elifeon.views.universe.BannersUniverseView;
import ae.quavivik.elifeon.views.universe.epg.EpgScreen;
import ae.quavivik.elifeon.views.universe.search.SearchPhoneView;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import app.backend.PageTracker;
import app.login.LoginView;
import app.message.MessagesContainerView;
import app.message.MessagesListView;
import app.screens.HelpScreen;
import app.screens.SettingsView;
import app.ui.rows.ProfilesView;
import app.util.PrefsHelper;
import config.Theme;
import menu.MenuManager;
import org.json.JSONObject;
import cast.controls.CastControlView;
import util.JsonUtils;
import app.reminder.EventBus;

public class MainController {
    /**
     * Created on the first getInstance call.
     */
    private static MainController instance;
    /**
     * While true, the next OPEN_MINI_PLAYER event skips setting up offline content; that event
     * then clears the flag.
     */
    public boolean navigating;
    public boolean enabled = true;
    public MainActivity activity;
    /**
     * Set by resetSession; while it is set, a TV disconnect does not switch the app to player
     * mode.
     */
    boolean logoutInProgress = false;
    /**
     * True while the connecting progress popup from CONNECTING_TO_TV is showing, so a repeated
     * event does not stack a second popup.
     */
    boolean connectingShown = false;
    /**
     * Set by OPEN_MY_ACTIVE and consumed by the next navigateTo that sets a screen.
     */
    boolean scrollToMyActive = false;

    public static MainController getInstance() {
        if (instance == null)
            instance = new MainController();
        return instance;
    }

    public boolean isActive() {
        if (activity != null)
            return activity.paused;
        return true;
    }

    /**
     * Must run before postEvent or navigateTo do anything. It stores the activity and subscribes
     * it by name to the bus events that EventTask handles.
     */
    public void attachActivity(MainActivity activity) {
        this.activity = activity;

        EventBus.subscribe("SHOW_LOADER", activity);
        EventBus.subscribe("HIDE_LOADER", activity);
        EventBus.subscribe("TOGGLE_DRAWER", activity);
        EventBus.subscribe("CLOSE_KEYBOARD", activity);
        EventBus.subscribe("SHOW_KEYBOARD", activity);
        EventBus.subscribe("UPDATE_DRAWER", activity);
        EventBus.subscribe("OPEN_UNIVERSE", activity);
        EventBus.subscribe("LOGOUT", activity);
        EventBus.subscribe("CONTENT_DETAILS", activity);
        EventBus.subscribe("ENTER_FULLSCREEN", activity);
        EventBus.subscribe("EXIT_FULLSCREEN", activity);
        EventBus.subscribe("SESSION_EXPIRED", activity);
        EventBus.subscribe("REGISTER", activity);
        EventBus.subscribe("SEARCH", activity);
        EventBus.subscribe("SEARCH_RESULT", activity);
        EventBus.subscribe("FORGOT_PASSWORD", activity);

        EventBus.subscribe("OPEN_LIVE", activity);
        EventBus.subscribe("UPDATE_LANGUAGE", activity);
        EventBus.subscribe("OPEN_LIVE_TV", activity);
        EventBus.subscribe("OPEN_SHORT_CUT_LIVE", activity);
        EventBus.subscribe("SHARE_ON_FB", activity);
        EventBus.subscribe("SHARE_ON_TWITTER", activity);
        EventBus.subscribe("OPEN_SUBSCRIBE_VIEW", activity);
        EventBus.subscribe("UPDATE_SECTION", activity);
        EventBus.subscribe("DEVICE_CHANGE_DETECTION", activity);
        EventBus.subscribe("CONNECT_TO_TV", activity);
        EventBus.subscribe("TV_CONNECTION_CHANGE", activity);
        EventBus.subscribe("OPEN_MINI_PLAYER", activity);
        EventBus.subscribe("CONNECT_TV_ERROR", activity);

        EventBus.subscribe("CONTENT_RESTRICTION", activity);
        EventBus.subscribe("SHOW_NOT_AUTHORIZED", activity);
        EventBus.subscribe("SHOW_TRANSPARENT_LOADER", activity);
        EventBus.subscribe("HIDE_TRANSPARENT_LOADER", activity);
        EventBus.subscribe("CONNECTING_TO_TV", activity);

        EventBus.subscribe("NETWORK_CHANGE", activity);
        EventBus.subscribe("NETWORK_TYPE_CHANGE", activity);
        EventBus.subscribe("OPEN_MY_ACTIVE", activity);
        EventBus.subscribe("DOWNLOAD_EVENT", activity);
        EventBus.subscribe("SHOW_SCROLLING_MESSAGE", activity);
        EventBus.subscribe("DOWNLOAD_COMPLETED", activity);
    }

    public void refreshDrawer() {
        if (activity != null && activity.frontLayout != null) {
            activity.frontLayout.reload();
        }
    }

    protected void shareOnFacebook(JSONObject content) {
    }

    protected void shareOnTwitter(JSONObject content) {
    }

    /**
     * Returns early when the login or offline view is already current, so a repeated logout does
     * not reset twice. It clears saved profiles, rentals, series and devices, cleans up the
     * activity, cancels cast loading and popups, and reconnects the web-socket receiver. It then
     * makes the login view root, reloads profiles and the drawer, stops the app timer and resets
     * the player.
     */
    protected void resetSession(Object reason) {
        UIComponent current = MainController.getInstance().getCurrentView();
        if (current != null && (current instanceof LoginView || current instanceof OfflineView))
            return;
        if (activity == null)
            return;
        // Set before the cleanup steps, so device disconnects caused by clearing the registry do
        // not switch the app to player mode.
        logoutInProgress = true;
        PrefsHelper.removePref("recentProfiles");
        PrefsHelper.removePref("rented_movies");
        PrefsHelper.removePref("subscribed_series");
        DeviceRegistry.getInstance().clear();
        activity.onSessionCleanup();
        CastControlView.getInstance().cancelLoading();
        PopupManager.getInstance().dismissAll();
        Receiver.getInstance(Receiver.ReceiverType.WEB_SOCKET).reconnect();
        activity.screenManager.setRootView(activity.loginView);
        activity.loginView.reset();
        activity.loadProfiles();
        activity.frontLayout.reload();
        App.instance.cancelTimer();
        PlaybackView.getInstance().reset();
        if (reason != null && reason instanceof String) {
            final String action = (String) reason;
            // A Handler built with no looper uses the calling thread's looper; this is the UI
            // thread when resetSession runs from EventTask. Only the reason "finish" closes the
            // activity, 1000 ms later.
            final Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (action.equals("finish")) {
                        activity.finish();
                    }
                }
            }, 1000);
        }
    }

    public interface ActionCallback {
        void onChanged(boolean accepted, int id);
    }

    /**
     * Maps a backend response code to a Theme text key; several codes share one key. A code with
     * no case skips the Theme lookup and returns an empty string, not null.
     */
    public String getErrorMessage(int respCode) {
        String message = "";
        String key = "";
        switch (respCode) {
            case 85983383:
            case 117571585:
                key = "no_available_content_devices";
                break;
            case 85983858:
                key = "content_geo_restricton_ISP";
                break;
            case 85983372:
            case 85983859:
                key = "content_geo_restricton";
                break;
            case 33619970:
            case 67174404:
                key = "invalid_subscriber_for_content";
                break;
            case 85983382:
                key = "content_device_restriction";
                break;
            case 67242120:
                key = "content_not_exist";
                break;
            case 117440517:
                key = "failed_to_authorize";
                break;
            case 85983525:
                key = "error_85983525";
                break;
            case 85983527:
                key = "error_85983527";
                break;
            default:
                break;
        }
        if (!key.isEmpty())
            message = Theme.getText(key);
        return message;
    }

    public UIComponent getCurrentView() {
        if (activity != null && activity.screenManager != null)
            return activity.screenManager.getCurrentView();
        return null;
    }

    public void postEvent(String event, Object data) {
        if (activity == null || event == null)
            return;
        // The tag is read now, on the posting thread, so the task records page switches from the
        // screen current at post time, even if the screen changes before it runs.
        String universeTag = activity.currentScreen != null ? activity.currentScreen.mUniverseTag : null;
        activity.runOnUiThread(new EventTask(this, event, universeTag, data));
    }

    public void navigateTo(int menuItemDock, JSONObject data) {
        if (activity == null)
            return;
        // Dock item 0 only opens the profile picker (or the home screen for a kids profile)
        if (menuItemDock == 0) {
            // Outside kids mode, dock item 0 changes nothing. In kids mode a kids profile makes
            // the login view root; otherwise a new non-editing profile picker becomes root.
            if (MenuManager.getInstance().isKidsMode()) {
                UIComponent current = new ProfilesView(activity);
                ((ProfilesView) current).editing = false;
                boolean isKidsMode = MenuManager.getInstance().isKidsProfile();
                activity.screenManager.setRootView(isKidsMode ? activity.loginView : current);
            }
            return;
        }
        String id = JsonUtils.getString(data, "id");
        // The old screen is exited and its tag saved before currentScreen is cleared, so the page
        // switch below runs from the old tag to the new one.
        if (activity.currentScreen != null)
            activity.currentScreen.exit();
        String lastPage = activity.currentScreen != null ? activity.currentScreen.mUniverseTag : null;
        activity.currentScreen = null;
        // Screens are created on first use and then reused; UPDATE_LANGUAGE nulls several of them
        // to force a rebuild. An id with no case leaves currentScreen null, so the old screen has
        // been exited but no new root is set.
        switch (id) {
            case "settings":
                if (activity.settingsView == null)
                    activity.settingsView = new SettingsView(activity);
                activity.currentScreen = activity.settingsView;
                activity.currentScreen.mUniverseTag = "SETTINGS_VIEW";
                break;
            case "home":
                activity.registerRemoteReceiver();
                if (App.instance.isTablet()) {
                    if (activity.bannersUniverseView == null)
                        activity.bannersUniverseView = new BannersUniverseView(activity);
                    activity.currentScreen = activity.bannersUniverseView;
                } else {
                    // On phones the home screen is the existing universeView; it is not created
                    // here.
                    activity.currentScreen = activity.universeView;
                }
                activity.currentScreen.mUniverseTag = "HOME_VIEW";
                break;
            case "movies":
                if (activity.moviesView == null)
                    activity.moviesView = new MoviesUniverseView(activity);
                activity.currentScreen = activity.moviesView;
                activity.currentScreen.mUniverseTag = "MOVIES_VIEW";
                break;
            case "unlimited":
            case "series_menu":
                if (activity.seriesView == null)
                    activity.seriesView = new UniverseSubMenuView(activity);
                activity.currentScreen = activity.seriesView;
                activity.currentScreen.mUniverseTag = "SERIES_VIEW";
                break;
            case "watchlist":
                if (activity.watchlistView == null)
                    activity.watchlistView = new WatchlistUniverseView(activity);
                // This case sets no tag, so its page switch uses whatever mUniverseTag the view
                // already holds.
                activity.currentScreen = activity.watchlistView;
                break;
            case "tv":
                if (activity.tvView == null)
                    activity.tvView = new OrientationUniverseView(activity);
                activity.currentScreen = activity.tvView;
                activity.currentScreen.mUniverseTag = "TV_VIEW";
                break;
            case "media":
                if (activity.mediaView == null)
                    activity.mediaView = new PacksUniverseView(activity);
                activity.currentScreen = activity.mediaView;
                activity.currentScreen.mUniverseTag = "MY_MEDIA_VIEW";
                break;
            case "epg":
                if (activity.epgView == null)
                    activity.epgView = new EpgScreen(activity);
                activity.currentScreen = activity.epgView;
                activity.currentScreen.mUniverseTag = "PROGRAM_GUIDE_VIEW";
                break;
            case "search":
                // The search screen comes from createSearchView rather than a null check here, and
                // is shown with the search groups first.
                activity.createSearchView(true);
                activity.searchView.setPriority(SearchPhoneView.SearchPriority.SEARCH_GROUPS);
                activity.currentScreen = activity.searchView;
                activity.currentScreen.mUniverseTag = "SEARCH_VIEW";
                break;
            case "messages":
                if (activity.messagesView == null) {
                    if (!App.instance.isTablet()) {
                        activity.messagesView = new MessagesListView(activity);
                    } else {
                        activity.messagesView = new MessagesContainerView(activity);
                    }
                }
                activity.currentScreen = activity.messagesView;
                activity.currentScreen.mUniverseTag = "MESSAGES_VIEW";
                break;
            case "help":
                if (activity.helpView == null)
                    activity.helpView = new HelpScreen(activity);
                activity.currentScreen = activity.helpView;
                activity.currentScreen.mUniverseTag = "SETTINGS_VIEW";
                break;
            case "remote_control":
                activity.currentScreen = activity.remoteView;
                activity.currentScreen.mUniverseTag = "REMOTE_CONTROL_VIEW";
                break;
        }
        // No page switch is recorded when there was no previous screen, for example right after
        // UPDATE_LANGUAGE cleared currentScreen.
        if (activity.currentScreen != null && lastPage != null) {
            PageTracker.recordSwitchPage(lastPage, activity.currentScreen.mUniverseTag);
        }
        if (activity.currentScreen != null) {
            activity.currentScreen.setData(data);
            activity.screenManager.setRootView(activity.currentScreen);
            // The flag is consumed by whatever screen opens next; it scrolls only when that screen
            // is a UniverseView.
            if (scrollToMyActive) {
                scrollToMyActive = false;
                if (activity.currentScreen instanceof UniverseView) {
                    ((UniverseView) activity.currentScreen).scrollToSection("movies_my_active");
                }
            }
        }
    }

    public boolean isNetworkAvailable() {
        if (activity == null)
            return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True while a network is connected or connecting; false when there is no activity, no
        // ConnectivityManager or no active network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public boolean canShowUi() {
        if (activity == null)
            return false;
        // The UI may show only while an activity is attached and storage permission is granted.
        if (!activity.hasStoragePermission()) {
            return false;
        }
        return true;
    }

    public void openSettings() {
        openSettingsView(false);
    }

    public void openSettingsView(boolean update) {
        MainController.getInstance().refreshDrawer();
        // With update set, this publishes UPDATE_LANGUAGE, which rebuilds screens before selecting
        // "settings"; otherwise OPEN_UNIVERSE only selects it.
        EventBus.publishWithData(update ? "UPDATE_LANGUAGE" : "OPEN_UNIVERSE", "settings");
        if (activity.settingsView != null)
            activity.settingsView.openMessages();
    }

    public void showContentDetails(JSONObject content) {
        // A null content is ignored; other content replaces the data of the shared details view
        // before it is shown.
        if (content == null)
            return;
        activity.contentDetailsView.setData(content);
        activity.showScreen(activity.contentDetailsView);
    }

    public void openSearch() {
        if (activity == null || activity.screenManager == null)
            return;
        // Unlike navigateTo, this pushes search over the current screen instead of making it root.
        activity.createSearchView(true);
        activity.searchView.setPriority(SearchPhoneView.SearchPriority.SEARCH_GROUPS);
        activity.screenManager.pushView(activity.searchView, true);
    }

    public void setHeaderVisible(boolean visible) {
        if (activity != null && activity.screenManager != null) {
            activity.screenManager.popView(visible);
        }
    }

    public void postDelayed(Runnable runnable, int delay) {
        // Uses the main looper, so the runnable runs on the UI thread whatever thread calls this;
        // the delay is in milliseconds.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }

    public void pushView(UIComponent view, boolean animated) {
        if (view != null && activity != null && activity.screenManager != null) {
            activity.screenManager.pushView(view, animated);
        }
    }

    public void setResultListener(ActionCallback callback) {
        if (activity == null)
            return;
        // The callback goes to the activity's storage permission request and learns the result
        // from there.
        activity.requestStoragePermission(callback);
    }

    public void runOnUi(Runnable runnable) {
        if (activity == null)
            return;
        // When no activity is attached, the runnable is dropped rather than queued.
        activity.runOnUiThread(runnable);
    }

    public void selectMenuItem(String id) {
        if (activity != null && activity.frontLayout != null) {
            activity.frontLayout.setSelectedItemWithId(id);
        }
    }
}
