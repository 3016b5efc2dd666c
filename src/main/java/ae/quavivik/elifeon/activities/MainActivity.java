package ae.quavivik.elifeon.activities;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.OptionPopup;
import ae.quavivik.elifeon.components.SideMenu;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.multiRoom.BaseDevice;
import ae.quavivik.elifeon.multiRoom.DeviceRegistry;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.remote.RemoteScreen;
import ae.quavivik.elifeon.remote.RemoteScreenLayout;
import ae.quavivik.elifeon.remote.receiver.Receiver;
import ae.quavivik.elifeon.views.common.VideoPackDetailView;
import ae.quavivik.elifeon.views.contentdetails.ContentDetailsGridView;
import ae.quavivik.elifeon.views.contentdetails.ContentDetailsScreen;
import ae.quavivik.elifeon.views.universe.OrientationUniverseView;
import ae.quavivik.elifeon.views.universe.UniverseBaseView;
import ae.quavivik.elifeon.views.universe.UniverseView;
import ae.quavivik.elifeon.views.universe.epg.EpgScreen;
import ae.quavivik.elifeon.views.universe.search.SearchPhoneView;
import ae.quavivik.elifeon.views.universe.search.SearchTabletView;
import ae.quavivik.elifeon.views.common.SubscriptionGridView;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import app.api.NetworkMonitor;
import app.backend.AppUpdateChecker;
import app.backend.BackendProxy;
import app.base.BaseActivity;
import app.header.NavigationView;
import app.login.LoginView;
import app.reminder.EventBus;
import app.screens.ProfileDetailScreen;
import app.screens.ProfileEditScreen;
import app.ui.rows.ProfilesView;
import app.util.PrefsHelper;
import cast.controls.CastControlView;
import menu.MenuManager;
import menu.ProfileModel;
import message.FileMessageDatabase;
import ui.snackbar.SnackbarQueue;
import util.JsonUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * The one activity. It lays out the side menu with the navigation stack in front of it, starts
 * on the login screen, and hands EventBus events to MainController and side-menu choices to
 * MainController.navigateTo. Screens are built lazily into its fields by MainController.
 */
public class MainActivity extends BaseActivity implements EventBus.Listener, SideMenu.SideMenuListener {
    /** Request code of the microphone permission that voice search asks for. */
    public static final int RECORD_AUDIO_REQUEST = 101;
    /** Request code of the storage permission. */
    private static final int STORAGE_REQUEST = 1991;

    public boolean paused;
    public boolean deviceConnected;

    public SideMenu frontLayout;
    public NavigationView screenManager;
    public PopupManager popup;

    public LoginView loginView;
    public UniverseBaseView currentScreen;

    public UniverseView universeView;
    public UniverseView bannersUniverseView;
    public UniverseBaseView moviesView;
    public UniverseBaseView seriesView;
    public UniverseView watchlistView;
    public OrientationUniverseView tvView;
    public UniverseView mediaView;
    public EpgScreen epgView;
    public SearchPhoneView searchView;
    public app.screens.SettingsView settingsView;
    public UniverseBaseView messagesView;
    public UniverseBaseView helpView;
    public UniverseBaseView remoteView;

    public ContentDetailsScreen contentDetailsView;
    public VideoPackDetailView packageDetailsView;

    private MainController.ActionCallback storageCallback;

    @Override
    protected void onContentReady() {
        App.instance.setMainActivity(this);
        MainController.getInstance().attachActivity(this);
        popup = PopupManager.getInstance();

        screenManager = new NavigationView(this);
        frontLayout = new SideMenu(this);
        frontLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frontLayout.setFrontView(screenManager);
        frontLayout.listener = this;
        root.addView(frontLayout);
        SnackbarQueue.getOrCreate(this).setRootView(root);

        CastControlView.createInstance(this);
        DeviceRegistry.getInstance().context = this;
        DeviceRegistry.getInstance().startDiscovery();
        NetworkMonitor.start(this);

        // The player is built here, on the main thread: heartbeat replies reach it from others.
        PlaybackView.getInstance();
        universeView = new UniverseView(this);
        if (App.instance.isTablet()) {
            contentDetailsView = new ContentDetailsGridView(this);
            packageDetailsView = new SubscriptionGridView(this);
        } else {
            contentDetailsView = new ContentDetailsScreen(this);
            packageDetailsView = new VideoPackDetailView(this);
        }
        remoteView = App.instance.isTablet() ? new RemoteScreenLayout(this) : new RemoteScreen(this);

        loginView = new LoginView(this);
        screenManager.setRootView(loginView);
        loadProfiles();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A tapped push keeps its message for the screens that open it (OPEN_MESSAGE_ID); a tapped
     * reminder opens its channel, as its text offers; a search from the system searches for its text.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            createSearchView(false);
            searchView.setPriority(SearchPhoneView.SearchPriority.SEARCH_RESULTS);
            showScreen(searchView);
            EventBus.publishWithData("SEARCH_FOR_CONTENT", query);
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        String messageId = extras.getString("OPEN_MESSAGE_ID");
        if (messageId != null) {
            PrefsHelper.putString("OPEN_MESSAGE_ID", messageId);
            FileMessageDatabase.getInstance().addFromBundle(extras);
            // Signed in: the messages screen opens it now; otherwise ProfilesView does after login.
            if (BackendProxy.getInstance().accountInfo != null) {
                MainController.getInstance().selectMenuItem("messages");
            }
        }
        JSONObject reminder = JsonUtils.parseObject(extras.getString("data"));
        JSONObject channel = reminder == null ? null : BackendProxy.getInstance().channelService.getChannelById(reminder.optString("channelID"));
        if (channel != null) {
            EventBus.publishWithData("OPEN_LIVE_TV", channel);
        }
    }

    @Override
    public void onEvent(String event, Object data) {
        MainController.getInstance().postEvent(event, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        screenManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        screenManager.onResume();
        AppUpdateChecker.getInstance().context = this;
        AppUpdateChecker.getInstance().checkForUpdate();
    }

    /** The details screen leaves the event bus with its activity, as on UPDATE_LANGUAGE. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.unsubscribe(this);
        // popups left on this activity would hold the queue of the next one
        PopupManager.getInstance().dismissAll();
        if (searchView != null)
            EventBus.unsubscribe(searchView);
        EventBus.unsubscribe(tvView);
        if (contentDetailsView != null)
            contentDetailsView.destroy();
    }

    @Override
    public void onBackPressed() {
        if (screenManager.getStackLength() > 1) {
            screenManager.popView(true);
        } else if (screenManager.getCurrentView() == null || !screenManager.getCurrentView().onBackPressed()) {
            super.onBackPressed();
        }
    }

    // ---- side menu ----

    @Override
    public boolean canSelect(JSONObject object) {
        return object != null;
    }

    @Override
    public void onItemSelected(int index, JSONObject object) {
        MainController.getInstance().navigateTo(index, object);
    }

    @Override
    public boolean canOpen() {
        return BackendProxy.getInstance().accountInfo != null;
    }

    @Override
    public void onOpen() {
        hideKeyboard();
    }

    @Override
    public void onClose() {
    }

    /** Fills the side menu for the current account and keeps the selected row. */
    public void loadProfiles() {
        frontLayout.setDataArray(MenuManager.getInstance().getSideMenu());
        frontLayout.reselectCurrent();
    }

    // ---- session ----

    /** Drops the screens built for the session, so the next one builds them again. */
    public void onSessionCleanup() {
        currentScreen = null;
        bannersUniverseView = null;
        moviesView = null;
        seriesView = null;
        watchlistView = null;
        EventBus.unsubscribe(tvView);
        tvView = null;
        mediaView = null;
        epgView = null;
        if (searchView != null)
            EventBus.unsubscribe(searchView);
        searchView = null;
        settingsView = null;
        messagesView = null;
        helpView = null;
    }

    /** The server no longer knows the session: back to the login screen. */
    public void onSessionExpired() {
        BackendProxy.getInstance().clearSession();
        MainController.getInstance().resetSession(null);
    }

    public void registerRemoteReceiver() {
        Receiver.getInstance(Receiver.ReceiverType.WEB_SOCKET).context = this;
        DeviceRegistry.getInstance().context = this;
    }

    // ---- screens ----

    /**
     * A tablet gets the grid search; fresh builds a new one in place of the kept one, which stops
     * hearing the search and microphone events.
     */
    public void createSearchView(boolean fresh) {
        if (searchView == null || fresh) {
            if (searchView != null)
                EventBus.unsubscribe(searchView);
            searchView = App.instance.isTablet() ? new SearchTabletView(this) : new SearchPhoneView(this);
        }
    }

    public void showScreen(UIComponent view) {
        if (screenManager.getCurrentView() != view) {
            screenManager.pushView(view, true);
        }
    }

    public void showContent(JSONObject content, boolean animated) {
        contentDetailsView.setData(content);
        if (screenManager.getCurrentView() != contentDetailsView) {
            screenManager.pushView(contentDetailsView, animated);
        }
    }

    public void playChannel(JSONObject channel) {
        openChannel(channel, false);
    }

    /** Plays the channel in the details screen; fromShortcut marks a start from the home's live button. */
    public void openChannel(JSONObject channel, boolean fromShortcut) {
        PlaybackView.getInstance().liveFromShortcut = fromShortcut;
        showScreen(contentDetailsView);
        contentDetailsView.setChannelDataAndPlay(channel);
    }

    /** Hands the content to the cast panel, which starts it on the device. */
    public void setupOfflineContent(JSONObject content) {
        CastControlView castView = CastControlView.getInstance();
        popup.setCastView(castView);
        castView.setData(content);
    }

    /**
     * Offers the devices, once the screens in the stack have settled: every device the registry
     * lists (boxes known only by their socket are shown disabled), the connected ones marked. A
     * tapped device connects, or disconnects when it is connected.
     */
    public void showDevicePopupDelayed(final List<UIComponent> viewStack) {
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!paused && viewStack != null && !viewStack.isEmpty()) {
                    final DeviceRegistry registry = DeviceRegistry.getInstance();
                    final OptionPopup devicePopup = new OptionPopup(MainActivity.this);
                    devicePopup.options = registry.getDevicesJson();
                    devicePopup.setData(registry.getDevicesInfoJson());
                    devicePopup.optionListener = new OptionPopup.OptionPopupListener() {
                        @Override
                        public void onCancel() {
                            popup.dismiss(devicePopup);
                        }

                        @Override
                        public void onItemSelected(OptionPopup.CheckedOptionItem item) {
                            popup.dismiss(devicePopup);
                            BaseDevice device = registry.getDevice(item.getData().optString("value"));
                            if (device == null)
                                return;
                            if (device.isConnected()) {
                                // the user's own disconnect, told at once (TV_CONNECTION_CHANGE), is no lost connection
                                deviceConnected = true;
                                device.disconnect();
                                deviceConnected = false;
                            } else {
                                EventBus.publishWithData("CONNECTING_TO_TV", false);
                                device.connect();
                            }
                        }
                    };
                    popup.show(devicePopup);
                }
            }
        }, 300);
    }

    public boolean isNotInPlayerScreen() {
        return !(screenManager.getCurrentView() instanceof PlaybackView);
    }

    /** Asks the admin PIN and opens the new-profile screen (the create-profile prompt's yes). */
    public void showAdminPinDialog() {
        ProfilesView profiles = new ProfilesView(this);
        screenManager.pushView(profiles, true);
        profiles.addNewProfile();
    }

    /** Opens the current profile's form with the fields that a VIP account must fill. */
    public void showNgamRequiredFields() {
        ProfileModel profile = BackendProxy.getInstance().accountInfo;
        if (profile == null) {
            return;
        }
        ProfileEditScreen editor = App.instance.isTablet() ? new ProfileDetailScreen(this) : new ProfileEditScreen(this);
        editor.setProfileModel(profile.clone());
        editor.setNGAMRequiredFieldsMsg("ngam_fields_are_required");
        App.instance.setNgamStep(1);
        screenManager.pushView(editor, true);
    }

    // ---- keyboard and permissions ----

    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken() : root.getWindowToken(), 0);
        }
    }

    public boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission(MainController.ActionCallback callback) {
        storageCallback = callback;
        if (hasStoragePermission()) {
            callback.onChanged(true, STORAGE_REQUEST);
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == RECORD_AUDIO_REQUEST && granted) {
            EventBus.publish("RECORD_AUDIO_GRANTED");
        } else if (requestCode == STORAGE_REQUEST && storageCallback != null) {
            storageCallback.onChanged(granted, requestCode);
            storageCallback = null;
        }
    }
}
