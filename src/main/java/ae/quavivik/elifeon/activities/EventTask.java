/*
 * Carries out one bus event on the main activity. MainController.postEvent builds an EventTask
 * holding the event name, the tag of the screen current at post time and a payload, then posts it
 * to the UI thread, where run picks a branch by event name. Each branch casts the payload to the
 * type its event expects (JSONObject, String, Boolean or a TV device) and works through the
 * controller's activity, changing screens, popups and window flags. Across events it reads and
 * writes the controller's connectingShown, logoutInProgress, navigating and scrollToMyActive
 * flags. An event name that matches no case does nothing.
 */
package ae.quavivik.elifeon.activities;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.middleware.playerServices.AbstractDownloader;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.multiRoom.BaseDevice;
import ae.quavivik.elifeon.multiRoom.DeviceRegistry;
import ae.quavivik.elifeon.multiRoom.HttpTvDevice;
import ae.quavivik.elifeon.multiRoom.LgDevice;
import ae.quavivik.elifeon.multiRoom.WebSocketTvDevice;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.views.common.PackageSubscriptionView;
import ae.quavivik.elifeon.views.common.VideoPackDetailView;
import ae.quavivik.elifeon.views.common.SubscriptionGridView;
import ae.quavivik.elifeon.views.contentdetails.ContentDetailsGridView;
import ae.quavivik.elifeon.views.contentdetails.ContentDetailsScreen;
import ae.quavivik.elifeon.views.universe.UniverseView;
import ae.quavivik.elifeon.views.universe.search.SearchPhoneView;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;

import app.backend.BackendProxy;
import app.backend.PageTracker;
import app.backend.RollMessageService;
import app.util.PrefsHelper;
import app.util2.DateUtils;
import app.reminder.EventBus;
import cast.controls.CastControlView;
import config.Theme;
import menu.MenuManager;
import message.FileMessageDatabase;
import ui.snackbar.SnackbarFactory;
import ui.snackbar.SnackbarQueue;
import util.JsonUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs on the UI thread because postEvent hands it to runOnUiThread; every field is fixed when the
 * task is built.
 */
class EventTask implements Runnable {
    final String event;
    /**
     * Tag of the screen that was current when the event was posted, or null. Most branches record
     * a page switch from it only when it is non-null, but CONTENT_RESTRICTION, SHOW_NOT_AUTHORIZED
     * and OPEN_MY_ACTIVE pass it on even when it is null.
     */
    final String universeTag;
    /**
     * Event payload, whose type depends on the event; most branches cast it without checking, so a
     * payload of the wrong type throws a ClassCastException inside run.
     */
    final Object data;

    /**
     * Source of the activity and of the flags shared between events; ContentUrlCallback also uses
     * it to get back onto the UI thread.
     */
    final MainController controller;

    EventTask(MainController controller, String event, String universeTag, Object data) {
        this.controller = controller;
        this.event = event;
        this.universeTag = universeTag;
        this.data = data;
    }

    @Override
    public void run() {
        // Each case ends run with either break or return, and nothing follows the switch, so both
        // have the same effect.
        switch (event) {
            case "SHOW_LOADER":
                // These two loader cases use the activity's own popup, while the transparent
                // loader cases further down go through PopupManager.
                controller.activity.popup.showLoader();
                break;
            case "HIDE_LOADER":
                controller.activity.popup.hideLoader();
                break;
            case "LOGOUT":
                // LOGOUT passes its payload straight to resetSession. There a String "finish" also
                // closes the activity one second after the reset, and any other payload only
                // resets.
                if (universeTag != null)
                    PageTracker.recordSwitchPage(universeTag, "LOGIN_VIEW");
                controller.resetSession(data);
                break;
            case "SESSION_EXPIRED":
                if (universeTag != null)
                    PageTracker.recordSwitchPage(universeTag, "LOGIN_VIEW");
                // Only records the page switch and tells the activity; unlike LOGOUT, this case
                // does not call resetSession itself.
                controller.activity.onSessionExpired();
                break;
            // The braces keep intent local, so FORGOT_PASSWORD can declare its own variable with
            // the same name; the page opens outside the app through ACTION_VIEW.
            case "REGISTER": {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tvportal.example/signup"));
                PageTracker.recordSwitchPage("LOGIN_VIEW", "REGISTER_VIEW");
                controller.activity.startActivity(intent);
            }
            break;

            case "SEARCH": {
                if (universeTag != null)
                    PageTracker.recordSwitchPage(universeTag, "SEARCH_VIEW");
                // Selecting the "search" drawer item lets the drawer handle the switch, instead of
                // this case pushing a view.
                controller.activity.frontLayout.setSelectedItemWithId("search");
            }
            break;
            case "SEARCH_RESULT":
                if (universeTag != null)
                    PageTracker.recordSwitchPage(universeTag, "SEARCH_RESULT_VIEW");
                // When the search screen is already current, the page switch is still recorded but
                // no second search view is pushed.
                if (controller.activity.currentScreen == controller.activity.searchView)
                    break;
                controller.activity.createSearchView(false);
                controller.activity.searchView.setPriority(SearchPhoneView.SearchPriority.SEARCH_RESULTS);
                controller.activity.screenManager.pushView(controller.activity.searchView, true);
                break;
            case "OPEN_UNIVERSE":
                controller.activity.frontLayout.setSelectedItemWithId((String) data);
                break;
            case "CONTENT_DETAILS": {

                JSONObject content = (JSONObject) data;
                ContentModel contentModel = new ContentModel();
                contentModel.content = content;
                // optInt returns 0 for a missing key, so has() is checked first and a missing
                // resultCode becomes -1; only an explicit resultCode of 0 skips the preview
                // handling.
                int resultCode = content.has("resultCode") ? content.optInt("resultCode") : -1;
                if (resultCode == 0) {
                    if (universeTag != null)
                        PageTracker.recordSwitchPage(universeTag, "CONTENT_DETAILS_VIEW");
                    controller.activity.showContent((JSONObject) data, false);
                    break;
                }

                // Content that is not previewable skips all preview handling and falls through to
                // the details screen below.
                if (contentModel.isPreviewable()) {
                    // Per-channel preview limits are kept as a JSON array string in preferences
                    // under Theme's default key; when it is null or cannot be parsed, the preview
                    // starts with no limit.
                    final String daysSchedule = PrefsHelper.getStringPref(Theme.getDefaultKey());
                    // Without account info no preview starts, but the details screen still opens.
                    if (BackendProxy.getInstance().accountInfo != null) {
                        BackendProxy.getInstance().accountInfo.refresh();
                        ContentModel contentModel1 = new ContentModel();
                        contentModel1.content = content;
                        // Expired or recording content runs the online subscription check and ends
                        // run before any page switch or details screen.
                        if (contentModel1.isExpired() || contentModel1.isRecording()) {
                            App.instance.checkSubscriptionOnline(content, "not_subscribed_popup_preview", "unsubscribed_channel");
                            break;
                        }
                        if (daysSchedule != null) {
                            JSONArray scheduleArray = JsonUtils.parseArray(daysSchedule);
                            if (scheduleArray != null) {
                                int length = scheduleArray.length();
                                Date currentDate = new Date();
                                boolean previewAllowed = false;
                                for (int i = 0; i < length; i++) {
                                    JSONObject dayData = scheduleArray.optJSONObject(i);
                                    // Several entries can match one channel. The loop continues
                                    // after a match, so each matching entry is handled in turn,
                                    // and any one of them can end run.
                                    if (dayData != null && dayData.has("id") && contentModel1.getChannelId().equals(dayData.optString("id"))) {
                                        Date schedule = DateUtils.parseCompact(dayData.optString("endDate"));
                                        // An entry whose endDate has already passed no longer
                                        // limits anything, so the preview starts at once.
                                        if (schedule != null && schedule.before(currentDate)) {
                                            PlaybackView.getInstance().startPreview(contentModel1);
                                        } else {
                                            // With a non-zero previewLength, the entry allows a
                                            // preview only while its previewCount is at most the
                                            // model's count minus one. An entry count of 2 against
                                            // a model count of 3 gives 2 <= 2, so the entry
                                            // becomes previewState and startPreview is not called
                                            // here. Against a model count of 2, 2 <= 1 fails.
                                            if (dayData.optInt("previewLength") != 0 && dayData.optInt("previewCount") <= contentModel1.getPreviewCount() - 1) {
                                                PlaybackView.getInstance().previewState = dayData;
                                            } else {
                                                App.instance.checkSubscriptionOnline(content, "not_subscribed_popup_preview", "preview_channels_online_subscription");
                                                // return ends run with no page switch and no details
                                                // screen, just like the break after the expiry
                                                // check.
                                                return;
                                            }
                                        }
                                        // Marks that the channel had at least one entry in the
                                        // schedule; only a channel with none gets the unlimited
                                        // preview below.
                                        previewAllowed = true;
                                    }
                                }
                                if (!previewAllowed) {
                                    PlaybackView.getInstance().startPreview(contentModel1);
                                }
                            } else
                                PlaybackView.getInstance().startPreview(contentModel1);
                        } else
                            PlaybackView.getInstance().startPreview(contentModel1);
                    }
                }
                if (universeTag != null)
                    PageTracker.recordSwitchPage(universeTag, "CONTENT_DETAILS_VIEW");
                controller.activity.showContent((JSONObject) data, false);
                break;
            }
            case "OPEN_LIVE_TV":
                if (universeTag != null)
                    PageTracker.recordSwitchPage(universeTag, "LIVE_TV_VIEW");
                controller.activity.playChannel((JSONObject) data);
                break;
            case "OPEN_LIVE":
                if (universeTag != null)
                    PageTracker.recordSwitchPage(universeTag, "LIVE_TV_VIEW");
                controller.activity.contentDetailsView.setChannelDataAndPlay((JSONObject) data);
                break;
            case "UPDATE_LANGUAGE":
                // Rebuilds everything that holds translated text. The old universe view is exited,
                // favorites and the playbill loader are reloaded, new universe and detail views
                // are built for tablet or phone, and cached screens are dropped. Finally the
                // drawer item named by the String payload is selected.
                if (controller.activity.universeView != null)
                    controller.activity.universeView.exit();
                BackendProxy.getInstance().favoritesService.clear();
                BackendProxy.getInstance().favoritesService.loadFavorites();
                BackendProxy.getInstance().playBillLoader.reset();
                controller.activity.universeView = new UniverseView(controller.activity);
                // Clearing currentScreen means the next navigateTo neither exits the discarded
                // screen nor records a page switch from its tag.
                controller.activity.currentScreen = null;
                // The old detail views are destroyed before their fields are replaced; after
                // replacement they can no longer be reached here.
                if (controller.activity.contentDetailsView != null)
                    controller.activity.contentDetailsView.destroy();
                if (controller.activity.packageDetailsView != null)
                    controller.activity.packageDetailsView.destroy();
                if (controller.activity.screenManager.isTablet()) {
                    controller.activity.contentDetailsView = new ContentDetailsGridView(controller.activity);
                    controller.activity.packageDetailsView = new SubscriptionGridView(controller.activity);
                } else {
                    controller.activity.contentDetailsView = new ContentDetailsScreen(controller.activity);
                    controller.activity.packageDetailsView = new VideoPackDetailView(controller.activity);
                }
                // Language-dependent screens are rebuilt on next use
                controller.activity.searchView = null;
                controller.activity.epgView = null;
                controller.activity.settingsView = null;
                controller.activity.messagesView = null;
                controller.activity.mediaView = null;
                // The old tv view is taken off EventBus before the reference is dropped.
                EventBus.unsubscribe(controller.activity.tvView);
                controller.activity.tvView = null;
                MenuManager.getInstance().resetResourceMenu();
                controller.activity.loadProfiles();
                controller.activity.frontLayout.setSelectedItemWithId((String) data);
                break;
            case "UPDATE_SECTION":
                // Favorites are marked changed even when no universe view exists yet to refresh.
                BackendProxy.getInstance().favoritesService.changed = true;
                if (controller.activity.universeView != null) {
                    if (data instanceof String) {
                        // A section name containing "mymedia" in any case, such as
                        // "MyMedia_Recent", goes to mediaView when it exists; any other name goes
                        // to universeView.
                        UniverseView universeView = (controller.activity.mediaView != null && ((String) data).toLowerCase().contains("mymedia")) ? controller.activity.mediaView : controller.activity.universeView;
                        universeView.notifyListSection((String) data);
                    }
                    // A null payload reloads every section, while a String refreshes one; a
                    // payload of any other type refreshes nothing.
                    if (data == null)
                        controller.activity.universeView.reloadSections();
                }
                break;
            case "OPEN_SHORT_CUT_LIVE":
                if (universeTag != null)
                    PageTracker.recordSwitchPage(universeTag, "LIVE_TV_VIEW");
                controller.activity.openChannel((JSONObject) data, true);
                break;
            case "SHARE_ON_FB":
                controller.shareOnFacebook((JSONObject) data);
                break;
            case "SHARE_ON_TWITTER":
                controller.shareOnTwitter((JSONObject) data);
                break;
            case "TOGGLE_DRAWER":
                controller.activity.frontLayout.toggleMenu();
                break;
            case "SHOW_KEYBOARD":
                controller.activity.toggleKeyboard();
                break;
            case "CLOSE_KEYBOARD":
                controller.activity.hideKeyboard();
                break;
            case "CONNECTING_TO_TV":
                // Payload false shows a connecting progress popup; true hides it. connectingShown
                // stops a repeated false from showing a second popup until true, or a
                // TV_CONNECTION_CHANGE, hides it and clears the flag. The payload is unboxed, so
                // it must be a non-null Boolean.
                if (!((Boolean) data)) {
                    if (controller.connectingShown)
                        return;
                    controller.connectingShown = true;
                    PopupManager.getInstance().showProgress(Theme.getText("connecting"));
                } else {
                    controller.connectingShown = false;
                    PopupManager.getInstance().hide();
                }
                break;
            case "TV_CONNECTION_CHANGE":
                // The change ends a connecting progress (CONNECTING_TO_TV false).
                controller.connectingShown = false;
                PopupManager.getInstance().hide();
                // Every branch ends with a BaseDevice reference. A null payload falls through to
                // the last cast and stays null, while any other type that is not a BaseDevice
                // makes that cast throw.
                BaseDevice device;
                if (data instanceof HttpTvDevice)
                    device = ((HttpTvDevice) data);
                else if (data instanceof LgDevice)
                    device = ((LgDevice) data);
                else if (data instanceof WebSocketTvDevice)
                    device = ((WebSocketTvDevice) data);
                else
                    device = ((BaseDevice) data);
                // A disconnect with no casting, no connected activity, no logout in progress and
                // no error text switches the app to player mode. During a logout, resetSession has
                // already set logoutInProgress, so this switch is skipped.
                if (device != null && !device.castingActive && !device.isConnected() && !controller.activity.deviceConnected && !controller.logoutInProgress) {
                    if (device.errorMessage == null || device.errorMessage.isEmpty()) {
                        controller.logoutInProgress = false;
                        App.instance.switchToPlayerMode();
                    }
                }
                if (device == null)
                    break;
                device.castingActive = false;
                PopupManager.getInstance().setCastView(CastControlView.getInstance());
                // The nav bar is visible only while the device reports a connection, and the
                // player skin follows the same state.
                controller.activity.screenManager.setNavBarVisible(device.isConnected() ? true : false);
                PlaybackView.getInstance().updateSkin(device.isConnected());
                if (!device.isConnected() && !controller.activity.deviceConnected) {
                    // In the "lost_connection_with" text, "$id" is replaced by the device name, or
                    // by an empty string when the name is null. The offline cast data is cleared
                    // afterwards.
                    final String errorMessage = Theme.getText("lost_connection_with").replace("$id", device.getName() != null ? device.getName() : "");
                    SnackbarQueue.getInstance().enqueue(SnackbarFactory.create(controller.activity)
                            .withText(errorMessage)
                    );
                    CastControlView.getInstance().setOfflineData(null);
                    // The device's error text, when present, also appears in a blocking popup, in
                    // addition to the snackbar.
                    if (device.errorMessage != null && !device.errorMessage.isEmpty()) {
                        PopupManager.getInstance().show(PopupFactory.createBasePopup(controller.activity).setTexts(device.errorMessage, Theme.getText("ok")));
                    }
                }
                break;
            case "CONNECT_TV_ERROR":
                // Only a String payload produces a snackbar; anything else is ignored.
                if (data != null && (data instanceof String)) {
                    String msg = (String) data;
                    SnackbarQueue.getInstance().enqueue(SnackbarFactory.create(controller.activity)
                            .withText(msg)
                    );
                }
                break;
            case "CONNECT_TO_TV":
                ContentModel offlineContent = new ContentModel();
                offlineContent.content = CastControlView.getInstance().getOfflineData();

                // With no known devices, upcoming or missing offline content, or a details view
                // that is not yet ready, the device popup opens instead, and only when a screen is
                // current. Otherwise the stored offline content is set up directly.
                if (!DeviceRegistry.getInstance().hasDevices() || offlineContent.isUpcoming() || offlineContent.content == null || (controller.activity.contentDetailsView != null && controller.activity.contentDetailsView.ready == false)) {
                    if (controller.activity.currentScreen != null) {
                        controller.activity.showDevicePopupDelayed(controller.activity.screenManager.viewStack);
                    }
                } else {
                    controller.activity.setupOfflineContent(CastControlView.getInstance().getOfflineData());
                }
                break;
            case "DEVICE_CHANGE_DETECTION":
                PlaybackView.getInstance().refreshDeviceState();
                // The flag passed is true only in kids mode while the registry has an active
                // device.
                controller.activity.screenManager.updateCastButton(MenuManager.getInstance().isKidsMode() && DeviceRegistry.getInstance().hasActiveDevice());
                break;
            case "OPEN_SUBSCRIBE_VIEW":
                PageTracker.recordSwitchPage("CONTENT_DETAILS_VIEW", "SUBSCRIBE_VIEW");
                // A new subscription view is built on each event and pushed over the current
                // screen.
                PackageSubscriptionView subscriptionView = new PackageSubscriptionView(controller.activity);
                subscriptionView.setData((JSONObject) data);
                controller.activity.screenManager.pushView(subscriptionView, true);
                break;
            case "ENTER_FULLSCREEN":
                PageTracker.recordSwitchPage("CONTENT_DETAILS_VIEW", "FULL_SCREEN_VIEW");
                // FLAG_FORCE_NOT_FULLSCREEN is cleared before FLAG_FULLSCREEN is added, so the two
                // are never set together. Sticky immersive mode hides the status and navigation
                // bars until the user swipes.
                controller.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                controller.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                controller.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                break;
            case "EXIT_FULLSCREEN":
                PageTracker.recordSwitchPage("FULL_SCREEN_VIEW", "CONTENT_DETAILS_VIEW");
                // Mirrors the enter case in reverse order, and a visibility of 0 restores the
                // default system bars.
                controller.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                controller.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                controller.activity.getWindow().getDecorView().setSystemUiVisibility(0);
                break;
            case "OPEN_MINI_PLAYER":
                JSONObject channel = (JSONObject) data;
                // A set navigating flag makes exactly one mini-player event skip setup. The flag
                // is cleared on every such event, whether or not setup ran.
                if (!controller.navigating) {
                    controller.activity.setupOfflineContent(channel);
                }
                controller.navigating = false;

                break;
            case "CONTENT_RESTRICTION":
                PageTracker.recordSwitchPage(universeTag, "CONTENT_RESTRICTION_VIEW");
                // The popup gets a listener holding this task; showAnimated is called while the
                // popup is built, before PopupManager.show receives it.
                PopupManager.getInstance().show(PopupFactory.createBasePopup(controller.activity).setTexts(Theme.getText("content_restriction"), Theme.getText("ok")).setListener(new ContentRestrictionPopupListener(this)).showAnimated());
                break;
            case "SHOW_NOT_AUTHORIZED":
                PageTracker.recordSwitchPage(universeTag, "NOT_AUTHORIZED_VIEW");
                PopupManager.getInstance().show(PopupFactory.createBasePopup(controller.activity).setTexts(Theme.getText("not_authorized"), Theme.getText("ok")).setListener(new NotAuthorizedPopupListener(this)).showAnimated());
                break;
            case "SHOW_TRANSPARENT_LOADER":
                PopupManager.getInstance().showTransparentLoader();
                break;
            case "HIDE_TRANSPARENT_LOADER":
                PopupManager.getInstance().hide();
                break;

            case "FORGOT_PASSWORD": {
                // Same pattern as REGISTER: the reset page opens outside the app and the switch is
                // recorded from LOGIN_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tvportal.example/resetpassword"));
                PageTracker.recordSwitchPage("LOGIN_VIEW", "FORGOT_PASSWORD_VIEW");
                controller.activity.startActivity(intent);
            }
            break;

            case "UPDATE_DRAWER":
                controller.activity.loadProfiles();
                break;

            case "NETWORK_CHANGE":
                // A false payload means the network was lost. Outside kids mode the loader is
                // hidden, the backend session is cleared and resetSession runs with no reason, so
                // the activity stays open. In kids mode only the activity cleans up. The
                // missing-network message shows in both cases.
                if (!((Boolean) data)) {
                    if (!MenuManager.getInstance().isKidsMode()) {
                        controller.activity.popup.hideLoader();
                        BackendProxy.getInstance().clearSession();
                        controller.resetSession(null);
                    } else {
                        controller.activity.onSessionCleanup();
                    }
                    App.instance.showMessageOnUiThread(Theme.getText("missing_network"), false);
                } else {
                    // When the network returns, only kids mode re-registers the remote receiver
                    // and shows the rolling message; otherwise nothing happens.
                    if (MenuManager.getInstance().isKidsMode()) {
                        controller.activity.registerRemoteReceiver();
                        RollMessageService.getInstance().showRollMessage();
                    }
                }
                break;
            case "OPEN_MY_ACTIVE":
                PageTracker.recordSwitchPage(universeTag, "MY_ACTIVE_VIEW");
                // The flag is set before the drawer switches to "movies". navigateTo clears it on
                // the next screen it sets and scrolls to "movies_my_active" only when that screen
                // is a UniverseView.
                controller.scrollToMyActive = true;
                controller.activity.frontLayout.setSelectedItemWithId("movies");
                break;
            case "DOWNLOAD_EVENT":
                if (data instanceof JSONObject) {
                    JSONObject downloadEvent = (JSONObject) data;
                    if (downloadEvent.has("eventCode")) {
                        // All three keys must be present; the entry is then looked up by taskID,
                        // and its state and status, not the payload, decide what is shown.
                        if (downloadEvent.has("taskID") && downloadEvent.has("vodID")) {
                            int eventCode = downloadEvent.optInt("eventCode");
                            String taskId = downloadEvent.optString("taskID");
                            String vodId = downloadEvent.optString("vodID");

                            DownloadManager.DownloadEntry downloadEntry = DownloadManager.getInstance().getDownloadEntry(taskId);
                            String name = downloadEntry.getName();
                            String id = downloadEntry.getId();
                            AbstractDownloader.DownloadState state = downloadEntry.getState();
                            AbstractDownloader.DownloadStatus status = downloadEntry.getStatus();
                            String errorMsg = "";

                            switch (state) {
                                case COMPLETED:
                                    // "$contentName" in the text is replaced by the entry's name,
                                    // or removed when the name is null or empty.
                                    String downloadMessage = Theme.getText("content_downloaded");
                                    if (name == null || name.isEmpty())
                                        downloadMessage = downloadMessage.replace("$contentName", "");
                                    else
                                        downloadMessage = downloadMessage.replace("$contentName", name);
                                    // The completed download is reported against the entry's id,
                                    // not the payload's vodID.
                                    BackendProxy.getInstance().playRecordReporter.recordChannelEvent(id, null, 9);
                                    App.instance.showMessageOnUiThread(downloadMessage, false);
                                    break;
                                case ERROR:
                                    switch (status) {
                                        // Only an error with no free space is handled. When the
                                        // details view is ready, an error popup shows; otherwise
                                        // the record popup for vodID is removed and no message
                                        // appears.
                                        case NO_FREE_SPACE:
                                            if (controller.activity != null) {
                                                if (controller.activity.contentDetailsView.ready) {
                                                    errorMsg = Theme.getText("no_free_space");
                                                } else {
                                                    controller.activity.contentDetailsView.removeRecordPopup(vodId);
                                                }
                                            }
                                            break;
                                    }
                                    break;
                            }
                            // errorMsg stays empty on every other path, so a popup appears only in
                            // the no-free-space case described above.
                            if (!errorMsg.isEmpty()) {
                                App.instance.showErrorPopup(errorMsg);
                            }
                        }
                    }
                }
                break;
            case "SHOW_SCROLLING_MESSAGE":
                if (MenuManager.getInstance().isKidsMode() && (data instanceof JSONObject)) {
                    String contentUrl = ((JSONObject) data).optString("content");
                    // A URL as content is resolved first; the message is shown from the callback
                    if (URLUtil.isValidUrl(contentUrl)) {
                        RollMessageService.getInstance().queryRollMessage(((JSONObject) data).optString("id"), contentUrl, new ContentUrlCallback(this));
                    } else {
                        // With no activity or screen manager, the message appears only in remote
                        // mode, the same rule ContentUrlCallback follows.
                        if (controller.activity != null && controller.activity.screenManager != null) {
                            if (!PlaybackView.getInstance().remoteMode) {
                                controller.activity.screenManager.updateNavBarData(((JSONObject) data));
                            } else {
                                PlaybackView.getInstance().showSeekPreview(((JSONObject) data));
                            }
                        } else {
                            if (PlaybackView.getInstance().remoteMode)
                                PlaybackView.getInstance().showSeekPreview(((JSONObject) data));
                        }
                        // Plain-text messages are marked here straight away; URL messages are
                        // marked only when the callback runs.
                        FileMessageDatabase.getInstance().setMessageStatus(((JSONObject) data).optString("id"), 1);
                    }
                }
                break;
            case "DOWNLOAD_COMPLETED":
                if (data instanceof JSONObject) {
                    // Looked up by downloadId; "$name" in the text is replaced by the entry's
                    // name, or removed when the name is null or empty.
                    String downloadId = ((JSONObject) data).optString("downloadId");
                    DownloadManager.DownloadEntry downloadEntry = DownloadManager.getInstance().getDownloadEntry(downloadId);
                    String name = downloadEntry.getName();
                    String downloadMsg = Theme.getText("download_complete");
                    if (name == null || name.isEmpty())
                        downloadMsg = downloadMsg.replace("$name", "");
                    else
                        downloadMsg = downloadMsg.replace("$name", name);
                    App.instance.showMessageOnUiThread(downloadMsg, false);
                }
                break;
        }
    }
}
