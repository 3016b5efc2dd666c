/*
 * Application object that loads bundled JSON configuration and localization at startup, copies a
 * bundled certificate into internal storage and publishes itself as the static instance for
 * localized text, popups and content authorization. checkContentAuthorization maps the
 * authorization manager's verdict either to a direct AuthorizationCallback or to a popup
 * (transfer, subscription, PIN, channel filter) whose listener reports later. Many UI paths need
 * the activity given to setMainActivity, and several do nothing until it is set. The player-mode
 * switch runs from a confirmation popup through loaderCallback with bounded retries. A delayed,
 * reposting check may offer VIP users a create-profile prompt.
 */
package ae.quavivik.elifeon;

import ae.quavivik.elifeon.activities.MainActivity;
import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.backend.managers.AuthorizationManager.AuthorizationType;
import ae.quavivik.elifeon.backend.services.ServiceFactory;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.multiRoom.DeviceRegistry;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.views.common.SubscriptionGridView;
import ae.quavivik.elifeon.views.common.VideoPackDetailView;

import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import app.api.ApiClient;
import app.backend.BackendProxy;
import app.base.BaseActivity;
import app.callbacks.AuthorizationCallback;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.log.FileLogger;
import app.reminder.EventBus;
import app.reminder.ReminderNotifier;
import app.screens.SubscriptionsScreen;
import app.util.AppUtils;
import app.util.FileUtils;
import app.util.FontManager;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util2.DateUtils;
import config.Theme;
import menu.MenuManager;
import menu.ProfileModel;
import message.FileMessageDatabase;
import listeners.BooleanCallback;
import ui.snackbar.SnackbarFactory;
import ui.snackbar.SnackbarQueue;
import util.JsonUtils;

import com.google.firebase.FirebaseApp;
import com.huawei.phone.elife.R;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends MultiDexApplication {
    /**
     * Assigned in onCreate just before initApp runs; as a static field it is null until the
     * application object is created.
     */
    public static App instance;
    private static final String TAG = App.class.getSimpleName();
    /**
     * Counts switchLoginMode attempts across the loaderCallback chain. It is reset to zero when a
     * switch is confirmed and on a successful switch.
     */
    private int retryCount = 0;
    /**
     * Caps how many delayed checks scheduleRetryCheck may post before retryPendingCheck resets
     * retryAttempts; at 100 posts of 5000 ms each, reposting while popups stay busy stops after
     * roughly 500 seconds.
     */
    private int maxRetries = 100;
    private int retryAttempts = 0;
    /**
     * True while one delayed check is posted, so extra calls in that window are ignored; the
     * Runnable clears it first so that it may repost itself.
     */
    private boolean retryScheduled = false;
    /**
     * Non-null while the player-mode confirmation popup is open; switchPlayerModeInternal builds a
     * new popup only when this is null, and both popup buttons clear it.
     */
    private PopupFactory.BasePopup switchModePopup;
    /**
     * Replaced on every switchPlayerModeInternal call that passes the mode checks; the confirm
     * button and each retry pass this field, so the newest callback handles the results.
     */
    private JsonObjectCallback loaderCallback;
    private Timer timer;
    private MainActivity mainActivity;
    /**
     * Built once by computeHashKey during initApp; stays empty when the index list is null or
     * empty.
     */
    private String hashKey;
    /**
     * Holds the request from getTimeOrMonthList while it is outstanding and is cleared when the
     * list arrives.
     */
    private ApiClient pendingRequest;

    private JSONObject config;
    private JSONObject languages;
    private JSONObject profilePics;
    private JSONObject langs;
    private JSONObject localizeStrings;
    private JSONObject arabicLanguages;
    /**
     * Set only when the bundled cert.pem was read, so getCertPath returns null otherwise.
     */
    private File certFile;
    private File messagesFile;
    private File messagesDirectory;

    /**
     * Ensures a messages_db folder under the internal files directory. If the folder was missing,
     * it only creates it and returns, leaving messagesFile unset and nothing loaded;
     * getMessagesFile then builds the path on demand. If it existed, messages.json inside it is
     * loaded into the FileMessageDatabase singleton.
     */
    private void initMessagesDb() {
        getCachePath();
        String separator = File.separator;
        messagesDirectory = new File(getFilesDir(), "messages_db");
        if (!messagesDirectory.exists()) {
            boolean mkdir = messagesDirectory.mkdir();
            Logger.error(TAG, "initDBFile: result=" + mkdir);
            return;
        }
        messagesFile = new File(messagesDirectory.getAbsolutePath() + separator + "messages.json");
        FileMessageDatabase.getInstance().loadFromFile(messagesFile);
    }

    public String getCachePath() {
        return getApplicationContext().getCacheDir().getPath();
    }

    public String getCertPath() {
        if (this.certFile != null) {
            return this.certFile.getAbsolutePath();
        }
        return null;
    }

    public BaseActivity getCurrentActivity() {
        return mainActivity;
    }

    /**
     * Returns the first entry that the product manager treats as a package, after tagging it
     * through JsonUtils.putString with isPackage set to "1". For [channelEntry, packageEntry] it
     * returns packageEntry. The result is null for a null or empty array or when nothing matches.
     */
    public JSONObject findCurrentPackage(JSONArray packages) {
        if (packages != null && packages.length() > 0) {
            int length = packages.length();
            for (int i = 0; i < length; i++) {
                JSONObject pkg = packages.optJSONObject(i);
                if (BackendProxy.getInstance().productManager.isPackageObject(pkg)) {
                    JsonUtils.putString(pkg, "isPackage", "1");
                    return pkg;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the name at runtime through Resources.getIdentifier and gets 0 when this package
     * has no drawable of that name.
     */
    public int getDrawableId(String drawableName) {
        return getResources().getIdentifier(drawableName, "drawable", getPackageName());
    }

    public String getHashKey() {
        return hashKey;
    }

    /**
     * False when config is null, has no app_settings or lacks a readable location_restriction,
     * because the JSONException is caught. The result is a boxed Boolean that
     * isLocationCheckEnabled unboxes.
     */
    public Boolean getLocationRestriction() {
        try {
            if (config != null && config.has("app_settings")) {
                JSONObject appSettings = config.getJSONObject("app_settings");
                return appSettings.getBoolean("location_restriction");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Supplies the path when initMessagesDb returned early after creating the folder; stays null
     * if messagesDirectory was never set.
     */
    public File getMessagesFile() {
        if(messagesFile == null && messagesDirectory != null) {
            messagesFile = new File(messagesDirectory.getAbsolutePath() + File.separator + "messages.json");
        }
        return messagesFile;
    }

    /**
     * Parses the string that setNgamStep stored, so a stored "3" gives 3 while a missing or
     * non-numeric value such as "abc" gives 0.
     */
    public int getNgamStep() {
        String step = PrefsHelper.getStringPref("NGAM_KEY_STEP");
        if (step != null && JsonUtils.isNumeric(step)) {
            return Integer.valueOf(step);
        }
        return 0;
    }

    /**
     * Null when app_settings or vipGroups is missing, since the JSONException is caught;
     * getAllowedAreaIds returns this same array.
     */
    public JSONArray getVipGroups() {
        try {
            JSONObject appSettings = this.config.getJSONObject("app_settings");
            return appSettings.getJSONArray("vipGroups");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns without calling the callback when offline or before setMainActivity. Otherwise it
     * moves checkContentAuthorization onto the UI thread, because that method may show popups.
     */
    public void checkAuthorizationOnUi(final JSONObject obj, final AuthorizationCallback callback) {
        boolean isNetworkAvailable = MainController.getInstance().isNetworkAvailable();
        if (!isNetworkAvailable) {
            return;
        }
        if (mainActivity == null) {
            return;
        }
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                checkContentAuthorization(obj, callback);
            }
        });
    }

    /**
     * A null package makes showTransferPopup look the package up itself, and no popup listener is
     * attached.
     */
    public void showContentRestriction(JSONObject obj, AuthorizationCallback callback) {
        showTransferPopup(obj, null, callback, null);
    }

    /**
     * Resolves obj into a callback result or a popup. For CATCHUP_NOT_SUPPORTED and
     * DEVICE_RESTRICTION the callback is never called, and for the PIN, filter and transfer cases
     * it is called later from the popup's listener.
     */
    private void checkContentAuthorization(JSONObject obj, AuthorizationCallback callback) {
        AuthorizationType type = BackendProxy.getInstance().authorizationManager.getAuthorizationType(obj);
        // The order of the checks matters. Outside loginMode 1 with no registered devices, it
        // starts the player-mode switch and returns before type is used; next, loaded menus plus
        // content on air now only publish CONTENT_RESTRICTION.
        if (BackendProxy.loginMode != 1 && !DeviceRegistry.getInstance().hasDevices()) {
            switchToPlayerMode();
            return;
        }
        // Writes obj into the shared ContentModel singleton, and the later getChannelId calls read
        // it from there.
        ContentModel model = ContentModel.getInstance();
        model.content = obj;
        boolean loaded = MenuManager.getInstance().loaded;
        if (loaded && model.isNowOnAir()) {
            EventBus.publish("CONTENT_RESTRICTION");
            return;
        }
        switch (type) {
            case AUTHORIZED:
                // When isEdsMode is true, resultCode overrides the verdict. A missing code stays
                // -1, and either -1 or 0 authorizes; has() guards the read because optInt would
                // give 0 for a missing key. Any other code leads to the transfer popup for a
                // locked channel, otherwise to the subscription popup plus an immediate
                // UNAUTHORIZED. For example, resultCode 5 on an unlocked channel reports
                // UNAUTHORIZED.
                if (BackendProxy.isEdsMode()) {
                    int resultCode = -1;
                    if (obj.has("resultCode")) {
                        resultCode = obj.optInt("resultCode");
                    }
                    if (resultCode == 0 || resultCode == -1) {
                        if (callback != null) {
                            callback.onAuthorization(AuthorizationType.AUTHORIZED, obj);
                            return;
                        }
                        return;
                    } else if (BackendProxy.getInstance().productManager != null && BackendProxy.getInstance().productManager.isChannelLocked(model.getChannelId())) {
                        showContentRestriction(obj, callback);
                        return;
                    } else {
                        showSubscriptionRestriction(obj, callback);
                        if (callback != null) {
                            callback.onAuthorization(AuthorizationType.UNAUTHORIZED, null);
                            return;
                        }
                        return;
                    }
                } else if (callback != null) {
                    callback.onAuthorization(AuthorizationType.AUTHORIZED, obj);
                    return;
                } else {
                    return;
                }
            case UNAUTHORIZED:
                // Here only an explicit resultCode of 0 flips the verdict to AUTHORIZED. A missing
                // code stays -1 and falls through to the subscription restriction, unlike the
                // AUTHORIZED branch, where -1 authorizes.
                if (BackendProxy.isEdsMode()) {
                    int result = -1;
                    if (obj.has("resultCode")) {
                        result = obj.optInt("resultCode");
                    }
                    if (result == 0) {
                        if (callback != null) {
                            callback.onAuthorization(AuthorizationType.AUTHORIZED, obj);
                            return;
                        }
                        return;
                    }
                }
                // The UNAUTHORIZED callback fires at once, before any popup is answered, and a
                // later Subscribe tap can call the same callback again with SUBSCRIBE_ONLINE.
                showSubscriptionRestriction(obj, callback);
                if (callback != null) {
                    callback.onAuthorization(AuthorizationType.UNAUTHORIZED, null);
                    return;
                }
                return;
            // The transfer popup appears only when resultCode is present and non-zero and the
            // channel is transferable; a missing or 0 code authorizes directly.
            case TRANSFERRED_CONTENT:
                int resultCode1 = -1;
                if (obj.has("resultCode")) {
                    resultCode1 = obj.optInt("resultCode");
                }
                if (resultCode1 != 0 && BackendProxy.getInstance().productManager.isTransferable(model.getChannelId())) {
                    showContentRestriction(obj, callback);
                    return;
                }
                if (callback != null) {
                    callback.onAuthorization(AuthorizationType.AUTHORIZED, obj);
                    return;
                }
                return;
            // LOCKED and LOW_RATED differ only in the message, and both leave the result to the
            // PIN popup's listener.
            case LOCKED:
                EventBus.publish("OPEN_PLAYER_FROM_TV_FAILED");
                showPinPopup(obj, Theme.getString("locked_channel_admin_pin"), callback);
                return;
            case LOW_RATED:
                EventBus.publish("OPEN_PLAYER_FROM_TV_FAILED");
                showPinPopup(obj, Theme.getString("rating_too_low_for_this_content"), callback);
                return;
            // The result comes later: after the user confirms, the channel list reloads and this
            // whole check runs again through ChannelFilterListener.
            case OUTSIDE_FILTER:
                EventBus.publish("OPEN_PLAYER_FROM_TV_FAILED");
                showChannelFilterPopup(getLocalizedString("channel_filtered_adjust_filters"), obj, callback);
                return;
            // IGNORE and the two NPVR package types pass through with a null object, while the GEO
            // and ISP restrictions pass obj along.
            case IGNORE:
                if (callback != null) {
                    callback.onAuthorization(AuthorizationType.IGNORE, null);
                    return;
                }
                return;
            case SUBSCRIBED_NPVRPACKAGE:
                if (callback != null) {
                    callback.onAuthorization(AuthorizationType.SUBSCRIBED_NPVRPACKAGE, null);
                    return;
                }
                return;
            case UNSUBSCRIBED_NPVRPACKAGE:
                if (callback != null) {
                    callback.onAuthorization(AuthorizationType.UNSUBSCRIBED_NPVRPACKAGE, null);
                    return;
                }
                return;
            case GEO_RESTRICTION:
                if (callback != null) {
                    callback.onAuthorization(AuthorizationType.GEO_RESTRICTION, obj);
                    return;
                }
                return;
            case ISP_RESTRICTION:
                if (callback != null) {
                    callback.onAuthorization(AuthorizationType.ISP_RESTRICTION, obj);
                    return;
                }
                return;
            // Neither this case nor DEVICE_RESTRICTION calls the callback; the user only sees a
            // popup.
            case CATCHUP_NOT_SUPPORTED:
                App.instance.showErrorPopup(getLocalizedString("expired_program"));
                return;
            case WATCH_AND_BUY_SUPPORT:
                handleWatchAndBuy(obj, callback);
                return;
            case DEVICE_RESTRICTION:
                App.instance.showPopup(getLocalizedString("content_device_restriction"), false);
                return;
            // Any type not listed, such as SUBSCRIBE_ONLINE, authorizes with a null object.
            default:
                if (callback != null) {
                    callback.onAuthorization(AuthorizationType.AUTHORIZED, null);
                    return;
                }
                return;
        }
    }

    /**
     * Shows text with a single OK label; ChannelFilterListener keeps obj and callback for the
     * re-check run after confirm.
     */
    private void showChannelFilterPopup(String text, JSONObject obj, AuthorizationCallback callback) {
        PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(mainActivity)
                .setTexts(text, getLocalizedString("ok"))
                .setListener(new ChannelFilterListener(this, obj, callback))
                .showAnimated());
    }

    /**
     * OPEN_PLAYER_FROM_TV_FAILED is published in every case, but nothing else happens unless obj
     * has an id and the activity is set. The target is packageObject when given; otherwise the
     * product manager finds it by channel id for channels and programs, and by the content's own
     * id for anything else. If no package is found, no popup appears and the callback gets
     * AUTHORIZED or UNAUTHORIZED from the subscription state.
     */
    public void showTransferPopup(final JSONObject obj, JSONObject packageObject, final AuthorizationCallback callback, final PopupFactory.PopupListener listener) {
        String channelId;
        EventBus.publish("OPEN_PLAYER_FROM_TV_FAILED");
        if (obj != null && obj.has("id") && mainActivity != null) {
            // A fresh ContentModel rather than the singleton, so wrapping obj here does not change
            // the shared content.
            ContentModel model = new ContentModel();
            model.content = obj;
            JSONObject channel;
            channelId = !model.isChannel() && !model.isProgram() ? model.getId() : model.getChannelId();
            if (packageObject == null) {
                channel = BackendProxy.getInstance().productManager.findChannel(channelId);
            } else {
                channel = packageObject;
            }
            if (channel == null) {
                if (callback != null) {
                    AuthorizationType type = model.isSubscribed() ? AuthorizationType.AUTHORIZED : AuthorizationType.UNAUTHORIZED;
                    callback.onAuthorization(type, obj);
                    return;
                }
                return;
            }
            final JSONObject transferPackage = channel;
            String name = channel.optString("name");
            // Puts the package name into the template, so a name of Sports replaces "$packageName"
            // with "Sports".
            String localizeStrings = getLocalizedString("transferred_package").replace("$packageName", name);
            String okText = getLocalizedString("ok");
            String cancelText = getLocalizedString("cancel");
            PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(mainActivity)
                    .setTextsWithCancel(localizeStrings, okText, cancelText)
                    .setListener(new PopupFactory.PopupListener() {
                @Override
                public void onConfirm(PopupFactory.BasePopup popup) {
                    if (listener != null) {
                        listener.onConfirm(popup);
                    }
                    UIComponent currentView = MainController.getInstance().getCurrentView();
                    VideoPackDetailView packDetailView = null;
                    boolean needPush = true;
                    if (currentView instanceof SubscriptionsScreen) {
                        SubscriptionsScreen subscriptionsScreen = (SubscriptionsScreen) currentView;
                        int index = subscriptionsScreen.indexOfItem(transferPackage);
                        if (index != -1) {
                            subscriptionsScreen.selectPosition(index);
                            return;
                        }
                    }
                    if (currentView instanceof VideoPackDetailView) {
                        packDetailView = (VideoPackDetailView) currentView;
                        needPush = false;
                    }
                    if (isTablet()) {
                        if (packDetailView == null) {
                            packDetailView = new SubscriptionGridView(mainActivity);
                            packDetailView.setIsSubscriptionPage(true);
                        } else {
                            needPush = false;
                        }
                    } else {
                        if (packDetailView == null) {
                            packDetailView = new VideoPackDetailView(mainActivity);
                            packDetailView.setIsSubscriptionPage(true);
                        } else {
                            needPush = false;
                        }
                    }
                    // A reused view that already shows this package stops here, for example
                    // current product id "P1" and package id "P1". optString gives "" rather than
                    // null, so only a null current id skips the comparison.
                    if (!needPush) {
                        String currentProductId = packDetailView.getProductId();
                        String id = transferPackage.optString("id");
                        if (currentProductId != null && id != null && id.equals(currentProductId)) {
                            return;
                        }
                    }
                    packDetailView.loadPackageData(transferPackage);
                    // On phones it also calls playWatchlistItem on any open content details view
                    // and leaves fullscreen before the page appears.
                    if (!isTablet()) {
                        if (PlaybackView.getInstance().contentDetailsView != null) {
                            PlaybackView.getInstance().contentDetailsView.playWatchlistItem();
                        }
                        EventBus.publish("EXIT_FULLSCREEN");
                    }
                    // The header is hidden only when the open detail view is reused, and pushView
                    // runs in both cases.
                    if (!needPush) {
                        MainController.getInstance().setHeaderVisible(false);
                    }
                    MainController.getInstance().pushView(packDetailView, true);
                }

                @Override
                public void onCancel(PopupFactory.BasePopup popup) {
                    if (listener != null) {
                        listener.onCancel(popup);
                    }
                }
            }).showAnimated());
        }
    }

    /**
     * Supplies the channel-subscription message id and the online-subscription popup id; the
     * callback may later get SUBSCRIBE_ONLINE.
     */
    public void showSubscriptionRestriction(JSONObject obj, AuthorizationCallback callback) {
        checkChannelRestriction(obj, "channel_subscription_restriction", "online_subscription_popup", callback);
    }

    /**
     * Runs on the UI thread and first dismisses the progress popup if one was shown. A non-zero
     * retcode in the first list entry shows the mapped error and stops, even when a package was
     * found. Without a list or a package it shows messageId. Otherwise it stores currentPackage in
     * the shared ContentModel and, if online purchase is enabled for it, offers subscription with
     * currentPackage, allPackages and currentData bundled together.
     */
    private void handleAuthorizationResult(final PopupFactory.ProgressPopup progressPopup, final String messageId, final String popupId, final JSONArray packages, final JSONObject currentPackage, final JSONObject programObject, final AuthorizationCallback callback) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressPopup != null) {
                    progressPopup.hideProgress();
                    PopupManager.getInstance().dismiss(progressPopup);
                }
                if (packages != null && packages.length() > 0) {
                    JSONObject subscribeInfo = packages.optJSONObject(0);
                    // optInt gives 0 for a missing retcode, so an entry without one counts as
                    // success.
                    int retcode = subscribeInfo.optInt("retcode");
                    if (retcode != 0) {
                        String msg = getErrorMessage(retcode);
                        App.instance.showErrorPopup(msg);
                        return;
                    }
                }
                if (packages == null || currentPackage == null) {
                    showMessagePopup(messageId);
                    return;
                }
                ContentModel model = ContentModel.getInstance();
                model.content = currentPackage;
                JSONObject finalResult = new JSONObject();
                JsonUtils.putObject(finalResult, "currentPackage", currentPackage);
                JsonUtils.putArray(finalResult, "allPackages", packages);
                JsonUtils.putObject(finalResult, "currentData", programObject);
                if (model.isOnlinePurchaseEnabled()) {
                    showSubscribePopup(popupId, finalResult, callback);
                } else {
                    showMessagePopup(messageId);
                }
            }
        });

    }

    /**
     * Maps known result codes to localization keys, with some codes sharing a key; an unlisted
     * code yields an empty string, so the error popup then has no text.
     */
    private String getErrorMessage(int id) {
        String errorMessage = "";
        String message = null;
        switch (id) {
            case 117440517:
                message = "failed_to_authorize";
                break;
            case 67242120:
                message = "content_not_exist";
                break;
            case 117571585:
            case 85983383:
                message = "no_available_content_devices";
                break;
            case 85983382:
                message = "content_device_restriction";
                break;
            case 85983372:
                message = "content_geo_restricton";
                break;
            case 67174404:
            case 33619970:
                message = "invalid_subscriber_for_content";
                break;
            case 85983859:
                message = "content_geo_restricton";
                break;
            case 85983858:
                message = "content_geo_restricton_ISP";
                break;
            case 85983525:
                message = "error_85983525";
                break;
            case 85983527:
                message = "error_85983527";
                break;
        }
        if (message != null) {
            errorMessage = getLocalizedString(message);
        }
        return errorMessage;
    }

    /**
     * There are two paths. If obj already has an authorization object, its monthlist, when
     * present, is used directly with no request and no progress popup, and an authorization
     * without monthlist leads to the plain message popup. Otherwise a progress popup is shown
     * while getTimeOrMonthList fetches the list, and its result goes through the same handling.
     */
    public void checkChannelRestriction(final JSONObject obj, final String messageId, final String popupId, final AuthorizationCallback callback) {
        JSONArray array = null;
        JSONObject currentPackage = null;
        if (obj != null && obj.has("authorization")) {
            JSONObject authObject = obj.optJSONObject("authorization");
            if (authObject != null && authObject.has("monthlist")) {
                JSONArray monthList = authObject.optJSONArray("monthlist");
                array = monthList;
                currentPackage = findCurrentPackage(monthList);
            } else {
                array = null;
            }
            handleAuthorizationResult(null, messageId, popupId, array, currentPackage, obj, callback);
        } else {
            final PopupFactory.ProgressPopup progressPopup = PopupFactory.createProgressPopup(mainActivity);
            progressPopup.showProgress();
            PopupManager.getInstance().show(progressPopup);
            pendingRequest = BackendProxy.getInstance().authorizationManager.getTimeOrMonthList(obj, new JsonArrayCallback() {
                @Override
                public void onResult(final JSONArray packages) {
                    pendingRequest = null;
                    JSONObject currentPackage = findCurrentPackage(packages);
                    handleAuthorizationResult(progressPopup, messageId, popupId, packages, currentPackage, obj, callback);
                }
            });
        }
    }

    /**
     * Called once from onCreate. Every asset is read before parsing, and initMessagesDb runs
     * before the JSON parse. The cookie manager installed first accepts all cookies and becomes
     * the process-wide default used by java.net HTTP connections.
     */
    public void initApp() {
        Date startDate = new Date();
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        String config = FileUtils.readAsset(this, "config.json");
        String localize = FileUtils.readAsset(this, "localize.json");
        String languages = FileUtils.readAsset(this, "languages.json");
        String profilePics = FileUtils.readAsset(this, "profile_pics.json");
        String langs = FileUtils.readAsset(this, "langs.json");
        String arabicLanguages = FileUtils.readAsset(this, "languages_arabic.json");
        String cert = FileUtils.readAsset(this, "cert.pem");
        FileUtils.readAsset(this, "etisalat.crt");
        initMessagesDb();
        try {
            // The fields are assigned in order inside one try block, so a parse failure leaves
            // that field and every later one null, and the caught exception lets startup continue.
            localizeStrings = new JSONObject(localize);
            this.config = new JSONObject(config);
            this.languages = new JSONObject(languages);
            this.profilePics = new JSONObject(profilePics);
            this.langs = new JSONObject(langs);
            this.arabicLanguages = new JSONObject(arabicLanguages);
            // MenuManager receives the highlights, the drawer and settings sections of config, and
            // the languages and profile-picture maps; a missing drawer or settings key throws and
            // skips the calls after it.
            MenuManager.getInstance().parseHighlights(this.config);
            MenuManager.getInstance().setConfig(this.config.getJSONObject("drawer"));
            MenuManager.getInstance().setProfileMenu(this.config.getJSONArray("settings"));
            MenuManager.getInstance().setUserData(this.languages);
            MenuManager.getInstance().setResourceMap(this.profilePics);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These steps sit after the try block, so services, preferences, the hash key, fonts and
        // logging start even if parsing failed.
        ServiceFactory.initialize();
        PrefsHelper.init(this);
        computeHashKey();
        FontManager.loadFonts(this);
        Logger.rotateLogs();
        Logger.debug("App", "DmpBase open call");
        Logger.debug("App", getCachePath() + "/eLifeON/LOG");
        String logPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "eLife" + File.separator + "UBD_LOG" + File.separator;
        FileLogger.init(0, logPath);
        // The certificate text is written to files/certs/cert.pem and certFile points at it, which
        // is the path getCertPath returns; without the asset, certFile stays null.
        String filePath = getFilesDir() + "/certs/cert.pem";
        if (cert != null) {
            File certsDirectory = new File(getFilesDir() + "/certs");
            if (!certsDirectory.exists()) {
                boolean certsDir = certsDirectory.mkdir();
                Logger.error(TAG, "Certificate Directory Created=" + certsDir);
            }
            File file = new File(filePath);
            this.certFile = file;
            FileUtils.writeFile(file, cert);
        }
        // Notification channels exist only from API level 26 (O), so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReminderNotifier.getInstance().createNotificationChannel();
        }
        FirebaseApp.initializeApp(this);
        Date endDate = new Date();
        long diff = endDate.getTime() - startDate.getTime();
        Log.e(TAG, "initTime=" + diff);
    }

    // Builds the key from characters of the alphabet picked by pixel bytes of the bundled image.
    public void computeHashKey() {
        Bitmap appLogo = BitmapFactory.decodeResource(getResources(), R.drawable.hspucglz);
        // The buffer is sized to the bitmap's byte count so that copyPixelsToBuffer fills it
        // exactly.
        ByteBuffer byteBuffer = ByteBuffer.allocate(appLogo.getByteCount());
        appLogo.copyPixelsToBuffer(byteBuffer);
        byte[] bytes = byteBuffer.array();
        JSONArray indexes = AppUtils.getIndexes(bytes.length);
        String alphabet = AppUtils.getSymbolAlphabet();
        int alphabetSize = alphabet.length();
        String key = "";
        // Indexes at or beyond the byte array's length are skipped. A byte becomes its absolute
        // value, 0 to 128, taken modulo the alphabet size; for example, byte -7 with a 20-symbol
        // alphabet gives 7 % 20 = 7, the eighth symbol.
        if (indexes != null && indexes.length() > 0) {
            int length = indexes.length();
            for (int i = 0; i < length; i++) {
                int index = indexes.optInt(i);
                if (index < bytes.length) {
                    int byteVal = Math.abs((int) bytes[index]);
                    int alphaIndex = byteVal % alphabetSize;
                    if (alphaIndex >= 0 && alphaIndex < alphabetSize) {
                        char c = alphabet.charAt(alphaIndex);
                        key = key.concat(String.valueOf(c));
                    }
                }
            }
        }
        hashKey = key;
    }

    /**
     * True only when the running application id equals the fixed id compared here; builds with any
     * other id return false.
     */
    public boolean isHuaweiPackage() {
        String packageName = getApplicationContext().getPackageName();
        if (packageName.equals("com.huawei.phone.elife")) {
            return true;
        }
        return false;
    }

    /**
     * smallestScreenWidthDp does not change with rotation, and 600 dp or more counts as a tablet,
     * so 600 gives true and 599 gives false.
     */
    public boolean isTablet() {
        Resources resources = getApplicationContext().getResources();
        int screenWidthDp = resources.getConfiguration().smallestScreenWidthDp;
        return screenWidthDp >= 600;
    }

    /**
     * The logged time covers only super.onCreate. instance is published before initApp, so the
     * code that initApp calls can already reach it.
     */
    @Override
    public void onCreate() {
        Date startDate = new Date();
        super.onCreate();

        Date endDate = new Date();
        long diff = endDate.getTime() - startDate.getTime();
        Log.e(TAG, "onCreate=" + diff);
        App.instance = this;
        initApp();
    }

    public String getLocalizedString(String key) {
        String languageCode = "en";
        ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
        if (accountInfo != null) {
            languageCode = accountInfo.getLanguageCode();
        }
        if (localizeStrings != null && localizeStrings.has(key)) {
            try {
                JSONObject stringObject = localizeStrings.getJSONObject(key);
                return stringObject.getString(languageCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "@" + key;
    }

    /**
     * Accounts for which isArabic is true try the Arabic table first, and then every case tries
     * langs. If both fail, Theme text is used unless it is null or contains "@"; otherwise the
     * code itself comes back, so "xx" returns "xx".
     */
    public String getLocalizedName(String languageCode) {
        ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
        if (accountInfo != null) {
            if (accountInfo.isArabic() && arabicLanguages != null && arabicLanguages.has(languageCode)) {
                JSONObject languageItem = arabicLanguages.optJSONObject(languageCode);
                return languageItem.optString("name");
            }
            if (langs != null && langs.has(languageCode)) {
                JSONObject languageItem = langs.optJSONObject(languageCode);
                return languageItem.optString("name");
            }
        } else if (langs != null && langs.has(languageCode)) {
            JSONObject languageItem = langs.optJSONObject(languageCode);
            return languageItem.optString("name");
        }
        String themeText = Theme.getString(languageCode);
        if (themeText != null && !themeText.contains("@")) {
            return themeText;
        }
        return languageCode;
    }

    public JSONArray getAllowedAreaIds() {
        return getVipGroups();
    }

    public boolean isLocationCheckEnabled() {
        return getLocationRestriction();
    }

    /**
     * A build that cannot be debugged is a production build, which never uses the staging
     * backend.
     */
    public boolean isProductionBuild() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * With hide true, dismissing the snackbar starts switchToPlayerMode; showToast always passes
     * false.
     */
    public void showMessage(String message, boolean hide) {
        showMessageOnUiThread(message, hide);
    }

    public void showToast(String message) {
        showMessageOnUiThread(message, false);
    }

    /**
     * A changed UI group from the heartbeat checks again whether to prompt for a profile.
     */
    public void onUiGroupChanged() {
        scheduleRetryCheck();
    }

    /**
     * Popups and UI-thread hops read this field, and until it is set several methods return
     * without doing anything.
     */
    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    /**
     * Stored as a decimal string under NGAM_KEY_STEP, the form that getNgamStep parses back.
     */
    public void setNgamStep(int step) {
        PrefsHelper.putString("NGAM_KEY_STEP", String.valueOf(step));
    }

    public void showErrorPopup(String msg) {
        if (mainActivity == null) {
            return;
        }
        PopupManager.getInstance().show(PopupFactory.createBasePopup(mainActivity).setTexts(msg, getLocalizedString("ok")), false);
    }

    /**
     * Unlike showErrorPopup, which always passes false, this lets the caller choose the second
     * show argument.
     */
    public void showPopup(String msg, boolean close) {
        if (mainActivity == null) {
            return;
        }
        PopupManager.getInstance().show(PopupFactory.createBasePopup(mainActivity).setTexts(msg, getLocalizedString("ok")), close);
    }

    /**
     * Queues a snackbar rather than a popup and does nothing without an activity. When
     * hideOnDismiss is set, the snackbar's dismissal starts the player-mode switch.
     */
    private void showLoadingPopup(String message, final boolean hideOnDismiss) {
        if (mainActivity != null) {
            SnackbarQueue.getInstance().enqueue(SnackbarFactory.create(mainActivity).showWithCallback(message, new SnackbarFactory.SnackbarCallback() {
                @Override
                public void onShown() {

                }

                @Override
                public void onDismissed() {
                    if (hideOnDismiss) {
                        App.this.switchToPlayerMode();
                    }
                }
            }));
        }
    }

    /**
     * Runs directly on the main thread, otherwise posts through the activity, so background
     * callbacks such as loaderCallback can show messages.
     */
    public void showMessageOnUiThread(final String message, final boolean hide) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showLoadingPopup(message, hide);
        } else {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoadingPopup(message, hide);
                }
            });
        }
    }

    /**
     * Decides between a preview and subscription, and does nothing without a signed-in account.
     * Expired or recorded content goes to the online subscription check. Otherwise the preview
     * states stored in preferences under the theme key are scanned for this channel. A past
     * endDate restarts the preview; a used-up preview runs the subscription check and returns; any
     * other match reuses the stored state. With no list or no match a fresh preview starts, and
     * the callback gets WATCH_AND_BUY_SUPPORT.
     */
    protected void handleWatchAndBuy(JSONObject obj, AuthorizationCallback callback) {
        String prefKey = Theme.getPreferenceKey();
        String stateString = PrefsHelper.getStringPref(prefKey);
        ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
        if (accountInfo != null) {
            accountInfo.getId();
            ContentModel model = new ContentModel();
            model.content = obj;
            if (!model.isExpired() && !model.isRecording()) {
                if (stateString != null) {
                    boolean hasState = false;
                    JSONArray array = JsonUtils.parseArray(stateString);
                    if (array != null) {
                        int length = array.length();
                        Date currentDate = new Date();
                        for (int i = 0; i < length; i++) {
                            JSONObject state = array.optJSONObject(i);
                            if (state != null && state.has("id") && model.getChannelId().equals(state.optString("id"))) {
                                Date endDate = DateUtils.parseCompact(state.optString("endDate"));
                                if (endDate != null && endDate.before(currentDate)) {
                                    PlaybackView.getInstance().startPreview(model);
                                    hasState = true;
                                } else if (state.optInt("previewLength") == 0 || state.optInt("previewCount") > model.getPreviewCount() - 1) {
                                    checkSubscriptionOnline(obj, "not_subscribed_popup_preview", "preview_channels_online_subscription");
                                    return;
                                } else {
                                    hasState = true;
                                    PlaybackView.getInstance().previewState = state;
                                }
                            }
                        }
                        if (!hasState) {
                            PlaybackView.getInstance().startPreview(model);
                        }
                    } else {
                        PlaybackView.getInstance().startPreview(model);
                    }
                } else {
                    PlaybackView.getInstance().startPreview(model);
                }
                if (callback != null) {
                    callback.onAuthorization(AuthorizationType.WATCH_AND_BUY_SUPPORT, null);
                    return;
                }
                return;
            } else {
                checkSubscriptionOnline(obj, "not_subscribed_popup_preview", "unsubscribed_channel");
            }
        }
    }

    /**
     * Acts only for a VIP user while an activity is set. It captures the profile now, and after 5
     * s it reposts itself, using another attempt, if a popup is showing or queued; otherwise it
     * runs retryPendingCheck with that profile.
     */
    public void scheduleRetryCheck() {
        BackendProxy backendProxy = BackendProxy.getInstance();
        if (mainActivity != null && backendProxy.isVipUser()) {
            final ProfileModel profile = backendProxy.accountInfo;
            if (retryAttempts < maxRetries && !retryScheduled) {
                retryAttempts++;
                retryScheduled = true;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryScheduled = false;
                        if (PopupManager.getInstance().isPopupShowing() || PopupManager.getInstance().isQueueBusy()) {
                            scheduleRetryCheck();
                        } else {
                            retryPendingCheck(profile);
                        }
                    }
                }, 5000);
            }
        }
    }

    /**
     * Resets the attempt budget, then asks the play record reporter; the create-profile popup
     * appears only for a true result while the activity says it is not on the player screen.
     */
    protected void retryPendingCheck(final ProfileModel profile) {
        retryAttempts = 0;
        if (profile != null && mainActivity != null) {
            BooleanCallback listener = new BooleanCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result && mainActivity.isNotInPlayerScreen()) {
                        showCreateProfilePopup();
                    }
                }
            };
            BackendProxy.getInstance().playRecordReporter.checkLastViewed(profile, listener);
        }
    }

    /**
     * Does nothing when no timer exists; afterwards the field is null, so a second call is a
     * no-op.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Passes no callback and reopen false, so the switch happens only in kids mode with loginMode
     * 2.
     */
    public void switchToPlayerMode() {
        switchToPlayerModeWithCallback(null, false);
    }

    public void switchToPlayerModeWithCallback(JsonObjectCallback callback, boolean reopen) {
        switchPlayerModeInternal(callback, reopen, null);
    }

    /**
     * Acts only in kids mode; otherwise it just hides the loader. When reopen is false, it also
     * requires loginMode 2.
     */
    public void switchPlayerModeInternal(final JsonObjectCallback callback, final boolean reopen, final BooleanCallback listener) {
        if (!MenuManager.getInstance().isKidsMode()) {
            EventBus.publish("HIDE_TRANSPARENT_LOADER");
            return;
        }
        if (BackendProxy.loginMode != 2 && !reopen) {
            return;
        }
        if (loaderCallback != null) {
            loaderCallback = null;
        }
        // Retries the login mode switch up to 10 times before reporting the error.
        loaderCallback = new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                // The count goes up before the check. After confirm resets it to 0, results one to
                // nine retry and the tenth reports failure, so there are ten switchLoginMode calls
                // at most.
                retryCount++;
                if (result == null) {
                    if (retryCount < 10) {
                        BackendProxy.getInstance().switchLoginMode(loaderCallback);
                        return;
                    }
                    if (callback != null) {
                        callback.onResult(result);
                    }
                    if (listener != null) {
                        listener.onResult(false);
                    }
                    EventBus.publish("HIDE_TRANSPARENT_LOADER");
                    // A null result has no retcode, so the placeholder becomes empty; the default
                    // branch below inserts the code, for example retcode 12 turns $errorCode into
                    // "12".
                    String errorMessage = Theme.getString("switch_login_error").replace("$errorCode", "");
                    showMessageOnUiThread(errorMessage, false);
                    return;
                }
                int retCode = result.optInt("retcode");
                switch (retCode) {
                    // Either listed code counts as success. The counter resets, loginMode becomes
                    // 1, the callback and listener are told, the loader hides and player mode 1 is
                    // set before the success message.
                    case 0:
                    case 85983861:
                        retryCount = 0;
                        BackendProxy.loginMode = 1;
                        if (callback != null) {
                            callback.onResult(result);
                        }
                        if (listener != null) {
                            listener.onResult(true);
                        }
                        EventBus.publish("HIDE_TRANSPARENT_LOADER");
                        BackendProxy.getInstance().setPlayerMode(1, false);
                        String successMsg = Theme.getString("successful_switch_mode");
                        showMessageOnUiThread(successMsg, false);
                        break;
                    default:
                        if (retryCount < 10) {
                            BackendProxy.getInstance().switchLoginMode(loaderCallback);
                            return;
                        }
                        if (callback != null) {
                            callback.onResult(result);
                        }
                        if (listener != null) {
                            listener.onResult(false);
                        }
                        EventBus.publish("HIDE_TRANSPARENT_LOADER");
                        String errorMessage = Theme.getString("switch_login_error").replace("$errorCode", String.valueOf(retCode));
                        showMessageOnUiThread(errorMessage, false);
                        break;
                }
            }
        };
        // The popup is built only when none is open. A call made while one is open still replaces
        // loaderCallback, so a later confirm uses the newest callback and listener.
        if (switchModePopup == null) {
            switchModePopup = PopupFactory.createDualButtonPopup(mainActivity)
                    .setTextsWithCancel(getLocalizedString("change_to_player_mode"), getLocalizedString("ok"), getLocalizedString("cancel"))
                    .setListener(new PopupFactory.PopupListener() {
                @Override
                public void onConfirm(PopupFactory.BasePopup popup) {
                    // Confirm shows the loader, restarts the retry counter and makes the first
                    // switch attempt.
                    EventBus.publish("SHOW_TRANSPARENT_LOADER");
                    retryCount = 0;
                    BackendProxy.getInstance().switchLoginMode(loaderCallback);
                    instance.switchModePopup = null;
                }

                @Override
                public void onCancel(PopupFactory.BasePopup popup) {
                    instance.switchModePopup = null;
                }
            });
            PopupManager.getInstance().show(instance.switchModePopup);
        }

    }

    /**
     * reopen true skips the loginMode 2 requirement but still needs kids mode. Outside kids mode
     * the callback is never called; otherwise it gets true on success and false after the final
     * failure.
     */
    public void switchToPlayerModeAsync(BooleanCallback callback) {
        switchPlayerModeInternal(null, true, callback);
    }

    /**
     * Confirming opens the activity's admin PIN dialog, and declining does nothing.
     */
    protected void showCreateProfilePopup() {
        String okText = getLocalizedString("yes");
        String cancelText = getLocalizedString("no_thanks");
        String text = getLocalizedString("create_profile_message");
        PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(mainActivity)
                .setTextsWithCancel(text, okText, cancelText)
                .setListener(new PopupFactory.PopupListener() {
            @Override
            public void onConfirm(PopupFactory.BasePopup popup) {
                mainActivity.showAdminPinDialog();
            }

            @Override
            public void onCancel(PopupFactory.BasePopup popup) {

            }
        }).showAnimated());
    }

    public void showMessagePopup(String msgId) {
        PopupManager.getInstance().show(PopupFactory.createBasePopup(mainActivity)
                .setTexts(getLocalizedString(msgId), getLocalizedString("ok"))
                .setListener(new PopupFactory.PopupListener() {
            @Override
            public void onConfirm(PopupFactory.BasePopup popup) {

            }

            @Override
            public void onCancel(PopupFactory.BasePopup popup) {

            }
        }).showAnimated());
    }

    /**
     * Only confirm reports, with SUBSCRIBE_ONLINE and the bundled package object; cancel reports
     * nothing.
     */
    private void showSubscribePopup(String msgId, final JSONObject obj, final AuthorizationCallback callback) {
        String text = getLocalizedString(msgId);
        String okText = getLocalizedString("subscribe");
        PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(mainActivity)
                .setTexts(text, okText)
                .setListener(new PopupFactory.PopupListener() {
            @Override
            public void onConfirm(PopupFactory.BasePopup popup) {
                if (callback != null) {
                    callback.onAuthorization(AuthorizationType.SUBSCRIBE_ONLINE, obj);
                }
            }

            @Override
            public void onCancel(PopupFactory.BasePopup popup) {

            }
        }).showAnimated());
    }

    /**
     * Checks the entered PIN with the profile list manager. A correct PIN on a previewable channel
     * continues into handleWatchAndBuy, and any other correct PIN authorizes. A wrong PIN reports
     * UNAUTHORIZED and then shows the PIN error popup, and cancel reports UNAUTHORIZED as well.
     */
    public void showPinPopup(final JSONObject obj, String message, final AuthorizationCallback callback) {
        final AuthorizationType[] resultHolder = new AuthorizationType[1];
        PopupManager.getInstance().show(PopupFactory.createInputPopup(mainActivity)
                .setTextsWithCancel(message, Theme.getString("ok"), Theme.getString("cancel"))
                .setListener(new PopupFactory.PopupListener() {
            @Override
            public void onConfirm(PopupFactory.BasePopup popup) {
                String inputText = popup.getInputText();
                boolean isVerified = BackendProxy.getInstance().profileListManager.verifyPin(inputText);
                if (isVerified) {
                    ContentModel model = new ContentModel();
                    model.content = obj;
                    if (model.isChannel() && model.isPreviewable()) {
                        resultHolder[0] = AuthorizationType.WATCH_AND_BUY_SUPPORT;
                        handleWatchAndBuy(obj, callback);
                    } else {
                        resultHolder[0] = AuthorizationType.AUTHORIZED;
                        if (callback != null) {
                            callback.onAuthorization(AuthorizationType.AUTHORIZED, null);
                        }
                    }
                } else {
                    resultHolder[0] = AuthorizationType.UNAUTHORIZED;
                    if (callback != null) {
                        callback.onAuthorization(AuthorizationType.UNAUTHORIZED, null);
                    }
                    PopupManager.getInstance().show(PopupFactory.createBasePopup(mainActivity)
                            .setTexts(Theme.getString("pincode_error"), getLocalizedString("ok"))
                            .showAnimated());
                }
            }

            @Override
            public void onCancel(PopupFactory.BasePopup popup) {
                resultHolder[0] = AuthorizationType.UNAUTHORIZED;
                if (callback != null) {
                    callback.onAuthorization(AuthorizationType.UNAUTHORIZED, null);
                }
            }
        }).showAnimated());
    }

    /**
     * Runs the channel restriction flow with its own callback, which reacts only to
     * SUBSCRIBE_ONLINE: it calls playWatchlistItem on any open details view and publishes
     * OPEN_SUBSCRIBE_VIEW with the package bundle. Every other result is ignored.
     */
    public void checkSubscriptionOnline(final JSONObject obj, final String msgId, final String popupId) {
        AuthorizationCallback callback = new AuthorizationCallback() {
            @Override
            public void onAuthorization(AuthorizationType type, JSONObject obj1) {
                switch (type) {
                    case SUBSCRIBE_ONLINE: {
                        if (PlaybackView.getInstance().contentDetailsView != null) {
                            PlaybackView.getInstance().contentDetailsView.playWatchlistItem();
                        }
                        EventBus.publishWithData("OPEN_SUBSCRIBE_VIEW", obj1);
                    }
                    break;
                }
            }
        };
        checkChannelRestriction(obj, msgId, popupId, callback);
    }
}
