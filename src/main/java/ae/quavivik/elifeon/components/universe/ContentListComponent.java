/*
 * Shows one horizontal row of content cells fed by a single ServiceEntry's service, and decides
 * what a tap on a cell does. setSource binds the service: it picks the adapter's cell type,
 * registers this component as delegate and no-data delegate, starts loading and sets up the filter
 * buttons and title; setSource uses views that init builds. The service's results come back
 * through the overridden callbacks, which redraw the list or show loading on the UI thread. Taps
 * go through onItemTapped: downloads get state-specific popups, recordings get playback checks,
 * and everything else goes to an authorization check. In EDS mode, channels and programs instead
 * go to requestPlayback, which chains ContentRequestCallback and ContentAuthorizationCallback.
 * Filter pickers write the user's choice into the service's current*Filter fields and call
 * resetAndReload.
 */
package ae.quavivik.elifeon.components.universe;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.backend.managers.AuthorizationManager;
import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.backend.services.movies.MoviesGenreAndMoodsService;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaActiveService;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaDownloadsService;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaRecordedPVRService;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaScheduledPVRService;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaVideoPacksService;
import ae.quavivik.elifeon.backend.services.mymedia.StorePackagesService;
import ae.quavivik.elifeon.backend.services.series.SeriesGenreAndMoodsService;
import ae.quavivik.elifeon.backend.services.watchlist.MyWatchlistRecordingsService;
import ae.quavivik.elifeon.components.ETArrowButton;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.components.universe.cells.NoDataCell;
import ae.quavivik.elifeon.middleware.playerServices.AbstractDownloader;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.views.common.PackageSubscriptionView;
import ae.quavivik.elifeon.views.common.PickerComponent;

import app.backend.BackendProxy;
import app.callbacks.ActionListener;
import app.callbacks.AuthorizationCallback;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import app.util.Logger;
import config.Theme;
import app.api.NetworkMonitor;
import ui.snackbar.SnackbarFactory;
import ui.snackbar.SnackbarQueue;
import util.JsonUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sub component which contains the horizontal recyclerView for data arranged in a single row.
 * <p/>
 * It needs to be configured via {@link #setSource} before being used.
 * <p/>
 */
public class ContentListComponent extends UIComponent implements ActionListener, AbstractService.RefreshServiceDelegate {

    /**
     * Receives no-data notifications of the service and requests to open another section.
     */
    public interface ContentEventListener {
        /**
         * Called on the UI thread, through this component's serviceHasNoData, with the service
         * that reported no data.
         */
        void serviceHasNoData(AbstractService service);

        /**
         * This component passes the simple class name of MyMediaDownloadsService as the key.
         */
        void onComponentRequested(String key);
    }

    /**
     * Simple interface which allows managers to add extra functionality to the click events.
     */
    public interface ItemClickListener {
        /**
         * Called only when an item in the RecyclerView has been clicked.
         *
         * @param item The cell which was clicked.
         * @param data The data object associated to this particular cell.
         */
        void onItemClicked(ContentCell item, JSONObject data);
    }

    /**
     * Shows sourceItem.normalizedKey, set in setSource; it is placed top-left, or top-right for
     * Arabic.
     */
    public TextView titleView;

    /**
     * The data source entry shown by this component.
     */
    public ServiceEntry sourceItem;
    /**
     * Filled with the localized choose text in init.
     */
    public String chooseLabel;
    /**
     * Substituted by updateView when the service's dataArray is null, so the adapter is handed an
     * empty array rather than null.
     */
    protected final JSONArray emptyData = new JSONArray();
    /**
     * Shows the loading or no_content text in the list area and is toggled opposite to the list's
     * visibility.
     */
    public TextView messageView;
    /**
     * Per-category picker button, shown by setSource on tablets or when the combined filter button
     * is not used.
     */
    public ETArrowButton categoryButton;
    public LinearLayout filterBar;
    public LinearLayout footerLayout;
    public ETArrowButton seeAllButton;
    /**
     * Receives no-data notices and section requests; it may be null, and each use checks for that.
     */
    public ContentEventListener contentEventListener;

    protected RecyclerView recyclerView;
    /**
     * Created once by the first setSource call and reused after that; its cellType is reassigned
     * on each setSource call.
     */
    protected UniverseScreen.CellAdapter adapter;
    protected LinearLayoutManager layoutManager;
    /**
     * The array last given to the adapter: either the service's dataArray or emptyData.
     */
    protected JSONArray displayedItems;
    private NoDataCell placeholderCell;
    /**
     * Combined filter button, used on phones when categories are supported together with language
     * or date filters; its text reads choose or filtered.
     */
    private ETArrowButton filterButton;

    private ETArrowButton languageButton;
    private ETArrowButton dateButton;

    /**
     * The three picker listeners are created in init, one per filter kind; the matching one is
     * assigned to the shared picker just before it is shown.
     */
    private PickerComponent.PickerListener datePickerListener;
    private PickerComponent.PickerListener languagePickerListener;
    private PickerComponent.PickerListener categoryPickerListener;
    /**
     * Kept so setSource can create the adapter.
     */
    private Context context;

    /**
     * Notified when an item in the RecyclerView has been tapped.
     */
    public ItemClickListener itemClickListener;

    public ContentListComponent(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Maps a backend return code to a localized message, and ContentRequestCallback shows that
     * message in its error popup. Any code without a case, 0 included, gives an empty string.
     * Example: 85983372 and 85983859 both give the content_geo_restricton text.
     */
    final String getErrorMessage(int errorCode) {
        switch (errorCode) {
            default:
                return "";

            case 33619970:
            case 67174404:
                return localize("invalid_subscriber_for_content");
            case 67242120:
                return localize("content_not_exist");
            case 85983859:
            case 85983372:
                return localize("content_geo_restricton");
            case 85983382:
                return localize("content_device_restriction");
            case 85983858:
                return localize("content_geo_restricton_ISP");
            case 117440517:
                return localize("failed_to_authorize");
            case 85983525:
                return localize("error_85983525");
            case 85983527:
                return  localize("error_85983527");
            case 85983383:
            case 117571585:
                return localize("no_available_content_devices");
        }
    }

    /**
     * Builds the data source for FilterPanel: one entry per supported filter kind, in the order
     * date, language, category. Each entry has name, value (the first selected option's name, or
     * choose), dataSource (all options) and selectedItems. It also sets filterButton to filtered
     * or choose, and the last supported kind decides the final text. When date filters are
     * supported, the category entry is named select_channel instead of category. A null sourceItem
     * gives an empty array.
     */
    private JSONArray buildFilterItems(final ServiceEntry sourceItem) {
        String key = "category";
        JSONArray dataSource = new JSONArray();
        if (sourceItem != null) {
            if (sourceItem.service.supportDateFilters()) {
                key = "select_channel";
                JSONObject filter = new JSONObject();
                JsonUtils.putString(filter, "name", "select_date");
                JSONArray items = sourceItem.service.currentDateFilter;
                if (items != null && items.length() > 0) {
                    // Only the first selected option's name is shown as the value.
                    JsonUtils.putString(filter, "value", items.optJSONObject(0).optString("name"));
                    filterButton.setText(localize("filtered"));
                } else {
                    JsonUtils.putString(filter, "value", localize("choose"));
                    filterButton.setText(localize("choose"));
                }

                JSONArray filters = sourceItem.service.getAllDatesFilters();
                JsonUtils.putArray(filter, "dataSource", filters);
                JsonUtils.putArray(filter, "selectedItems", items);
                JsonUtils.appendObject(dataSource, filter);
            }
            if (sourceItem.service.supportLanguageFilters()) {
                JSONObject filter = new JSONObject();
                JsonUtils.putString(filter, "name", "language");
                JSONArray items = sourceItem.service.currentLanguageFilter;
                if (items != null && items.length() > 0) {
                    JsonUtils.putString(filter, "value", items.optJSONObject(0).optString("name"));
                    filterButton.setText(localize("filtered"));
                } else {
                    JsonUtils.putString(filter, "value", localize("choose"));
                    filterButton.setText(localize("choose"));
                }

                JSONArray filters = sourceItem.service.getAllLanguageFilters();
                JsonUtils.putArray(filter, "dataSource", filters);
                JsonUtils.putArray(filter, "selectedItems", items);
                JsonUtils.appendObject(dataSource, filter);
            }
            if (sourceItem.service.supportFilters()) {
                JSONObject filter = new JSONObject();
                JsonUtils.putString(filter, "name", key);
                JSONArray items = sourceItem.service.currentCategoryFilter;
                if (items != null && items.length() > 0) {
                    JsonUtils.putString(filter, "value", items.optJSONObject(0).optString("name"));
                    filterButton.setText(localize("filtered"));
                } else {
                    JsonUtils.putString(filter, "value", localize("choose"));
                    filterButton.setText(localize("choose"));
                }
                JSONArray categories = sourceItem.service.getAllCategoriesFilters();
                JsonUtils.putArray(filter, "dataSource", categories);
                JsonUtils.putArray(filter, "selectedItems", items);
                JsonUtils.appendObject(dataSource, filter);
            }
        }

        return dataSource;
    }

    /**
     * Refreshes the displayed data from the service.
     */
    @Override
    public void onPrimaryAction() {
        updateView();
    }

    /**
     * Same effect as onPrimaryAction: both redraw from the service's current data.
     */
    @Override
    public void onSecondaryAction() {
        updateView();
    }

    /**
     * Asks for confirmation and deletes the download of the item.
     *
     * @param item The data which was clicked.
     */
    protected void confirmDeleteDownload(JSONObject item) {
        // The download id is resolved once, when the popup is built, and the confirm handler uses
        // that id.
        String downLoadId = DownloadManager.getInstance().getOwnedDownloadId(item.optString("id"));
        PopupManager.getInstance().show(
                PopupFactory.createDualButtonPopup(getContext()).setTextsWithCancel(localize("delete_download_question_1"), localize("confirm_cap"), localize("cancel")).setListener( new PopupFactory.PopupListener() {
                    @Override
                    public void onConfirm(PopupFactory.BasePopup popup) {
                        DownloadManager.getInstance().deleteDownload(downLoadId);
                        if (sourceItem != null) {
                            if (sourceItem.service != null) {
                                // After the delete, the service reloads from scratch so the row
                                // reflects the removal; nothing reloads if there is no source or
                                // service.
                                sourceItem.service.resetAndReload();
                            }
                        }
                    }

                    // Cancel only closes the popup.
                    @Override
                    public void onDismiss(PopupFactory.BasePopup popup) {

                    }
                }));
    }


    /**
     * Shows the loading message and hides the list while content is loading.
     */
    @Override
    public void onCancel() {
        // Touches views, so it is posted to the UI thread; it also scrolls to the first position,
        // so the next data starts at the first cell.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageView.setText(localize("loading"));
                recyclerView.setVisibility(INVISIBLE);
                messageView.setVisibility(VISIBLE);
                recyclerView.scrollToPosition(0);
            }
        });
    }

    /**
     * Handles a tap on an item of the list.
     * <p/>
     * First we check if we even have content, then we handle downloads and recordings,
     * and otherwise we check the authorization of the content.
     */
    protected void onItemTapped(View view) {
        // The cast assumes that every child the touch detector reports is a ContentCell.
        final ContentCell cell = (ContentCell) view;
        final JSONObject item = cell.getData();

        // The singleton model is pointed at the tapped item before the empty check, so even an
        // ignored tap changes it; the inline authorization callback below reads it for its channel
        // checks.
        final ContentModel model = ContentModel.getInstance();
        model.content = item;

        // Cells with null or empty data are ignored, and itemClickListener is not told about them.
        if (item == null || item.length() == 0) {
            return;
        }

        // The external listener is told first, but the normal handling below still runs.
        if (itemClickListener != null) {
            itemClickListener.onItemClicked(cell, item);
        }

        // Offline items are handled by their download state; if no download entry exists for the
        // owned id, nothing happens.
        if (model.isOfflineContent()) {

            final String downloadId = DownloadManager.getInstance().getOwnedDownloadId(item.optString("id"));
            DownloadManager.DownloadEntry entry = DownloadManager.getInstance().getDownloadEntry(downloadId);
            if (entry == null) {
                return;
            }

            final AbstractDownloader.DownloadState state = entry.getState();
            // Only a finished download can be handled without a network. Example: a PAUSED
            // download with no network shows missing_network and stops before any popup.
            if (state != AbstractDownloader.DownloadState.COMPLETED && !MainController.getInstance().isNetworkAvailable()) {
                App.instance.showErrorPopup(localize("missing_network"));
                return;
            }

            PopupFactory.BasePopup popup = null;
            PopupFactory.PopupListener listener = null;

            // COMPLETED and ERROR are handled and return at once. ONGOING and PAUSED build a
            // two-button popup whose second button leads to confirmDeleteDownload. Any other state
            // is ignored.
            switch (state) {

                case COMPLETED:
                    playDownloaded(item);
                    return;

                case ERROR:
                    App.instance.showErrorPopup(localize("failed_to_download"));
                    return;

                case ONGOING:
                    // Confirm pauses the download; the second button, labelled delete, fires
                    // onDismiss, which asks before deleting.
                    popup = PopupFactory.createDualButtonPopup(getContext()).setTextsWithCancel(localize("pause_download_question_1"), localize("pause"), localize("delete_cap"));
                    listener = new PopupFactory.PopupListener() {
                        @Override
                        public void onConfirm(PopupFactory.BasePopup popup) {
                            DownloadManager.getInstance().pauseDownload(downloadId);
                        }

                        @Override
                        public void onDismiss(PopupFactory.BasePopup popup) {
                            confirmDeleteDownload(item);
                        }
                    };
                    break;

                case PAUSED:
                    // Confirm resumes the download; the delete button asks before deleting, as in
                    // the ONGOING case.
                    popup = PopupFactory.createDualButtonPopup(getContext()).setTextsWithCancel(localize("resume_download_question_1"), localize("resume"), localize("delete_cap"));
                    listener = new PopupFactory.PopupListener() {
                        @Override
                        public void onConfirm(PopupFactory.BasePopup popup) {
                            // When online over a mobile network, resuming asks a second
                            // yes/no question first. Otherwise it resumes at once.
                            if (NetworkMonitor.isOnline() && NetworkMonitor.isOnMobileData()) {
                                PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(getContext()).setTextsWithCancel(localize("connected_to_3g"), localize("yes"), localize("no")).setListener(new PopupFactory.PopupListener() {
                                    @Override
                                    public void onDismiss(PopupFactory.BasePopup popup) {

                                    }

                                    @Override
                                    public void onConfirm(PopupFactory.BasePopup popup) {
                                        DownloadManager.getInstance().resumeDownload(downloadId);
                                    }
                                }));
                            } else {
                                DownloadManager.getInstance().resumeDownload(downloadId);
                            }
                        }

                        @Override
                        public void onDismiss(PopupFactory.BasePopup popup) {
                            confirmDeleteDownload(item);
                        }
                    };
                    break;

                default:
                    return;
            }
            // Only the ONGOING and PAUSED cases reach this line, and both have set popup and
            // listener.
            PopupManager.getInstance().show(popup.setListener(listener));
            return;

        } else if (model.isRecording()) {

            // A recording must have play enabled and must pass canPlayRecording; each failure
            // shows its own message and stops.
            if (!model.isPlayEnabled()) {
                showMessagePopup("record_play_disabled");
                return;
            }

            if (!model.canPlayRecording()) {

                PopupFactory.PopupListener dummyListener = new PopupFactory.PopupListener() {
                    @Override
                    public void onDismiss(PopupFactory.BasePopup popup) {

                    }

                    @Override
                    public void onConfirm(PopupFactory.BasePopup popup) {

                    }
                };
                // Open popups are closed first, so this message is the only one showing.
                PopupManager.getInstance().dismissAll();
                PopupManager.getInstance().show(
                        PopupFactory.createBasePopup(getContext()).setTexts(localize("recording_too_short_for_playback"), localize("ok")).setListener(dummyListener), true);
                return;
            }
        }
        Logger.debug("sender", "Broadcasting message");
        // A separate model wraps the item, so the EDS type checks read this item rather than the
        // shared singleton.
        final ContentModel sharedModel = new ContentModel();
        sharedModel.content = item;

        // In EDS mode, channels and programs go to the backend request in requestPlayback. Every
        // other item, and every item outside EDS mode, uses the client-side check below.
        if (BackendProxy.isEdsMode()) {
            if (sharedModel.isChannel() || sharedModel.isProgram()) {
                requestPlayback(item);
                return;
            }
        }

        // The cases match ContentAuthorizationCallback, but this callback reads this component's
        // own fields and the singleton model captured above.
        App.instance.checkAuthorizationOnUi(item, new AuthorizationCallback() {
            @Override
            public void onAuthorization(AuthorizationManager.AuthorizationType type, JSONObject data) {
                switch (type) {
                    case AUTHORIZED:
                    case WATCH_AND_BUY_SUPPORT:
                    case IGNORE:
                        // Authorized outcomes publish CONTENT_DETAILS through trackContentDetails
                        // rather than starting playback here.
                        trackContentDetails(item);
                        return;

                    case SUBSCRIBED_NPVRPACKAGE:
                        showMessagePopup("already_subscribed");
                        return;

                    case UNSUBSCRIBED_NPVRPACKAGE: {
                        // A fresh model wraps the item, so subscribePvr reads this item's price
                        // and channel fields.
                        final ContentModel subscriptionModel = new ContentModel();
                        subscriptionModel.content = item;
                        subscribePvr("subscribe_npvr", subscriptionModel);
                        return;
                    }

                    case SUBSCRIBE_ONLINE: {

                        // The authorization data goes to the subscription screen, which is pushed
                        // as a new component.
                        PackageSubscriptionView subView = new PackageSubscriptionView(getContext());
                        subView.setData(data);
                        pushComponent(subView, true);
                        return;

                    }

                    case DEVICE_RESTRICTION:
                        App.instance.showPopup(localize("content_device_restriction"), false);
                        return;

                    case ISP_RESTRICTION: {
                        String message;
                        // The message depends on whether the singleton model's item is a channel.
                        if (model.isChannel()) {
                            message = localize("channel_isp_restriction");
                        } else {
                            message = localize("content_geo_restricton_ISP");
                        }
                        App.instance.showPopup(message, false);
                    }
                    return;

                    case GEO_RESTRICTION: {
                        String message;
                        if (model.isChannel()) {
                            message = localize("channel_geo_restriction");
                        } else {
                            message = localize("content_geo_restricton");
                        }
                        App.instance.showPopup(message, false);
                        return;
                    }

                    case CONTENT_DOWNLOAD:
                        if (contentEventListener != null) {
                            contentEventListener.onComponentRequested(MyMediaDownloadsService.class.getSimpleName());
                        }
                        return;
                }
            }
        });
    }

    /**
     * Requests the authorization of the item and handles the result in {@link ContentRequestCallback}.
     *
     * @param item The data which was clicked.
     */
    protected void requestPlayback(final JSONObject item) {
        // A null item is ignored and no request is sent.
        if (item == null) {
            return;
        }

        // The singleton is updated so that ContentAuthorizationCallback's channel checks see this
        // item, while a fresh model supplies the id, type and business type for the request.
        final ContentModel shared = ContentModel.getInstance();
        shared.content = item;

        final ContentModel model = new ContentModel();
        model.content = item;

        final String contentId = model.getContentIdString();
        final String contentType = model.getContentTypeName();
        final int businessType = BackendProxy.getInstance().authorizationManager.getBusinessType(model);
        // The result arrives asynchronously in ContentRequestCallback, which keeps this component,
        // the item and both models for the follow-up check.
        BackendProxy.getInstance().authorizationManager.requestAuthorization(contentId, contentType, businessType, 1, new ContentRequestCallback(this, item, model, shared));
    }

    /**
     * Creates and shows a basic popup with a solitary OK button.
     * <p/>
     * This popup is used for multiple scenarios where required.
     *
     * @param key The localization to display as the message string.
     */
    protected void showMessagePopup(String key) {
        // Both handlers are empty: the popup only informs and closes.
        PopupFactory.PopupListener listener = new PopupFactory.PopupListener() {
            @Override
            public void onDismiss(PopupFactory.BasePopup popup) {

            }

            @Override
            public void onConfirm(PopupFactory.BasePopup popup) {

            }
        };

        PopupManager.getInstance().show(
                PopupFactory.createBasePopup(getContext()).setTexts(localize(key), localize("ok")).setListener(listener).showAnimated());
    }

    /**
     * Obtains the total height that the RecyclerView will occupy based on the Theme top and
     * bottom insets and the screen dimensions.
     *
     * @return The total allowed height of the RecyclerView.
     */
    public int getRecyclerHeight() {
        // Example: if getScreenHeight(false) is 1000 px, screenHeight is 900. If the theme insets
        // convert to 100 px, 800 px go to ContentCell.computeCachedSize. The result is that call's
        // y plus 30 dp.
        final int screenHeight = (int) (getScreenHeight(false) * 0.90);
        final int excluded = dpToPx(Theme.topInset + Theme.bottomInset);
        final int availableHeight = screenHeight - excluded;
        final int contentHeight = ContentCell.computeCachedSize(availableHeight, isTablet(), dpToPx(ContentCell.aspectWidth), dpToPx(ContentCell.aspectHeight)).y;

        return contentHeight + dpToPx(30);
    }

    /**
     * Asks for the PIN code and subscribes to the nPVR package of the content.
     *
     * @param title The localization key of the popup message.
     */
    protected void subscribePvr(String title, final ContentModel contentModel) {

        // The request is refused only when account info exists and the user is not VIP; with no
        // account info, the PIN popup still appears.
        if (BackendProxy.getInstance().accountInfo != null && !BackendProxy.getInstance().accountInfo.isVipUser()) {
            showMessagePopup("only_admin_subscribe_pvr");
            return;
        }

        PopupFactory.PopupListener listener = new PopupFactory.PopupListener() {

            @Override
            public void onDismiss(PopupFactory.BasePopup popup) {

            }

            @Override
            public void onConfirm(PopupFactory.BasePopup popup) {
                // The typed PIN is checked locally through profileListManager before any
                // subscription request is sent.
                String pinCode = popup.getInputText();

                if (BackendProxy.getInstance().profileListManager.verifyPin(pinCode)) {

                    String linearChannelId = contentModel.getId();
                    String priceId = contentModel.getPriceObjectId();
                    String priceType = contentModel.getPriceObjectType();
                    // remoteSaving stays -1 when the continue flag is null or not an integer; the
                    // parse error is only printed.
                    int remoteSaving = -1;

                    try {

                        if (contentModel.getContinueFlag() != null) {
                            remoteSaving = Integer.valueOf(contentModel.getContinueFlag());
                        }

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    int nPVRId = 1;

                    // The model's channel id, price id and price type go to the request, and the
                    // model itself is passed as the last argument.
                    BackendProxy.getInstance().subscriptionManager.subscribeNpvr(linearChannelId, priceId, priceType, remoteSaving, nPVRId, new JsonObjectCallback() {

                        @Override
                        public void onResult(final JSONObject response) {
                            // The result is shown through runOnUiThread, because it updates the
                            // model and shows snackbars.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Return codes 0 and 85983540 both count as success: the model
                                    // is marked subscribed, a snackbar confirms, and
                                    // UPDATE_SECTION events refresh the active and video-pack My
                                    // Media sections.
                                    if (response != null && response.has("retcode")
                                            && ((response.optInt("retcode") == 0) || (response.optInt("retcode") == 85983540))) {
                                        contentModel.setSubscribed(1);
                                        SnackbarQueue.getInstance().enqueue(SnackbarFactory.create(getContext()).setMessage(localize("package_subscription_success")));
                                        EventBus.publishWithData("UPDATE_SECTION", MyMediaActiveService.class.getSimpleName());
                                        EventBus.publishWithData("UPDATE_SECTION", MyMediaVideoPacksService.class.getSimpleName());
                                    } else if (response != null && response.optInt("retcode") == 155020086) {
                                        String displayName = (contentModel != null) ? contentModel.getDisplayName() : null;
                                        String errorText;
                                        if (displayName == null) {
                                            errorText = localize("error_155020086").replace("$name", "");
                                        } else {
                                            errorText = localize("error_155020086").replace("$name", displayName);
                                        }
                                        SnackbarQueue.getInstance().enqueue(SnackbarFactory.create(getContext()).setMessage(errorText));
                                    } else {
                                        SnackbarQueue.getInstance().enqueue(SnackbarFactory.create(getContext()).setMessage(localize("subscription_failed")));
                                    }
                                }
                            });
                        }
                    }, contentModel);

                } else {
                    // A wrong PIN sends no request.
                    showMessagePopup("pincode_error");
                }
            }
        };
        // title is a localization key, so the same input popup serves different prompts.
        PopupManager.getInstance().show(
                PopupFactory.createInputPopup(getContext()).setTextsWithCancel(localize(title), localize("ok"), localize("cancel")).setListener(listener).showAnimated());
    }

    /**
     * The core of the component creation.
     * <p/>
     * Here we set the contents inside to occupy most of the parent.
     */
    @Override
    protected void init(Context context) {
        // Builds the children in this order: title, list with its touch and scroll handling,
        // message, filter bar with four buttons, and one picker shared by the three single-filter
        // buttons.
        super.init(context);
        // Arabic mirrors the layout: the title and side margin move right, the list is reversed
        // and the filter bar moves left.
        boolean isArabic = isArabic();
        FrameLayout.LayoutParams params;

        messageView = new TextView(context);
        messageView.setVisibility(INVISIBLE);
        messageView.setText(localize("loading"));
        applyFont(messageView, Typeface.NORMAL, 16, Theme.colors.messageFont);

        titleView = new TextView(context);
        applyFont(titleView, Typeface.NORMAL, 20, Theme.colors.titleFont);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = isArabic ? Gravity.RIGHT | Gravity.TOP : Gravity.LEFT | Gravity.TOP;

        // The placeholder cell is created hidden.
        placeholderCell = new NoDataCell(context);
        placeholderCell.hide();
        titleView.setLayoutParams(params);
        addView(titleView);

        // SETTING UP THE RECYCLERVIEW
        recyclerView = new RecyclerView(context);
        // Fixed size means adapter changes do not resize the list; up to 20 off-screen cells are
        // kept for reuse.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);

        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The list height comes from getRecyclerHeight, and the list sits 30 dp below the top,
        // leaving room for the title and filter bar.
        final int dataHeight = getRecyclerHeight();
        final int recyclerOffset = dpToPx(30);

        FrameLayout.LayoutParams recyclerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dataHeight);
        recyclerParams.setMargins(0, recyclerOffset, 0, 0);

        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        // Reversed layout starts the row at the right edge for Arabic.
        if (isArabic) {
            layoutManager.setReverseLayout(true);
        } else {
            layoutManager.setReverseLayout(false);
        }

        recyclerView.setLayoutManager(layoutManager);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The message sits 10 dp below the list's top edge, in the same area the list occupies.
        params.setMargins(0, recyclerOffset + dpToPx(10), 0, 0);
        messageView.setLayoutParams(params);

        addView(recyclerView, recyclerParams);
        addView(messageView);

        // Taps come from ItemTouchDetector rather than from per-cell click listeners; long presses
        // do nothing.
        RecyclerView.OnItemTouchListener listener = new ItemTouchDetector(context, recyclerView, new ItemTouchDetector.ItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                onItemTapped(view);
            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        });

        recyclerView.addOnItemTouchListener(listener);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Paging check, run on each scroll event: when the first visible position plus the
                // visible count reaches the item count, the service is asked for more. Example: 3
                // cells visible from position 7 with 10 items gives 10 >= 10, so loadMore is
                // called.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                boolean atEnd = firstVisible + visibleItemCount >= totalItemCount;

                if (atEnd && sourceItem != null) {
                    if (sourceItem.service != null) {
                        sourceItem.service.loadMore();
                    }
                }
            }
        });

        filterBar = new LinearLayout(context);
        filterBar.setOrientation(LinearLayout.HORIZONTAL);

        // The filter bar is 30 dp tall, the same height as the list's top offset, so it shares the
        // row with the title.
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(30));
        if (isArabic) {
            params.gravity = Gravity.LEFT;
        } else {
            params.gravity = Gravity.RIGHT;
        }
        filterBar.setLayoutParams(params);
        addView(filterBar);

        chooseLabel = localize("choose");

        filterButton = new ETArrowButton(context);

        categoryButton = new ETArrowButton(context);

        dateButton = new ETArrowButton(context);
        languageButton = new ETArrowButton(context);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(30));
        buttonParams.gravity = Gravity.CENTER_VERTICAL;

        filterButton.setText(localize("choose"));
        filterButton.setLayoutParams(buttonParams);
        // The combined and category buttons start hidden, and the date and language buttons are
        // hidden below; setSource decides which to show.
        filterButton.setVisibility(GONE);

        dateButton.setText(localize("select_date"));

        categoryButton.setLayoutParams(buttonParams);
        categoryButton.setVisibility(GONE);

        // Language and Date Button.

        LinearLayout.LayoutParams dateAndLangParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(30));
        dateAndLangParams.gravity = Gravity.CENTER_VERTICAL;

        dateButton.setLayoutParams(dateAndLangParams);
        languageButton.setLayoutParams(dateAndLangParams);

        languageButton.setText(localize("language"));

        dateButton.setVisibility(GONE);
        languageButton.setVisibility(GONE);

        // Button order in the bar: date, language, category, combined filter.
        filterBar.addView(dateButton);
        filterBar.addView(languageButton);
        filterBar.addView(categoryButton);
        filterBar.addView(filterButton);

        // Picker Component
        final PickerComponent picker = new PickerComponent(context);

        // The picker fills the parent, inset 10 dp at the sides and below the theme's top inset.
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(dpToPx(10), dpToPx(Theme.topInset + 5), dpToPx(10), 0);
        picker.setLayoutParams(params);

        // Only the first returned item counts: it becomes the category filter and the button text,
        // then the service reloads. A null or empty result clears the filter, restores choose and
        // reloads.
        categoryPickerListener = new PickerComponent.PickerListener() {

            @Override
            public void onDone(JSONArray items) {
                JSONArray selected = new JSONArray();
                if (items != null && items.length() > 0) {
                    try {
                        JSONObject selectedItem = items.getJSONObject(0);
                        categoryButton.setText(selectedItem.getString("name"));
                        selected.put(selectedItem);
                        // The filter is stored on the service, so setSource shows it again when it
                        // binds the same service.
                        sourceItem.service.currentCategoryFilter = selected;
                        sourceItem.service.resetAndReload();
                    } catch (JSONException e) {
                        // A missing name throws before anything is changed; the exception is only
                        // printed.
                        e.printStackTrace();
                    }
                } else {
                    categoryButton.setText(localize("choose"));
                    sourceItem.service.currentCategoryFilter = null;
                    sourceItem.service.resetAndReload();
                }
            }

            @Override
            public void onCancel() {
            }
        };

        categoryButton.setOnTapListener(new ETSimpleButton.OnTapListener() {

            @Override
            public void onTap(UIComponent sender) {

                // Needs setSource to have run, since sourceItem and its service are used directly.
                if (sourceItem.service.supportFilters()) {
                    JSONArray categories = sourceItem.service.getAllCategoriesFilters();
                    if (categories != null) {
                        picker.setItems(categories, sourceItem.service.currentCategoryFilter, false, true);
                        picker.listener = categoryPickerListener;

                        // Tablets show the picker in a 250 dp wide pop-over anchored to the
                        // button; phones push it full screen, titled with the localized section
                        // key.
                        if (isTablet()) {
                            PopupFactory.PopOverView po = PopupFactory.createPopOverView(getContext());
                            picker.layoutDoneButton();
                            po.setAnchor(isArabic ? categoryButton : categoryButton, isArabic ? PopupFactory.PopOverView.PathType.LEFT : PopupFactory.PopOverView.PathType.RIGHT);
                            po.showContent(picker, dpToPx(250), picker.getPickerHeight(), picker.getPickerHeight());
                            PopupManager.getInstance().show(po);

                        } else {
                            picker.setPickerTitle(localize(sourceItem.key));
                            pushComponent(picker, true);
                        }
                    }
                }
            }
        });

        datePickerListener = new PickerComponent.PickerListener() {

            @Override
            public void onDone(JSONArray items) {
                JSONArray selected = new JSONArray();
                if (items != null && items.length() > 0) {
                    try {
                        JSONObject selectedItem = items.getJSONObject(0);
                        // A date option must carry endDate, startDate and name; getString throws
                        // when any is missing, and the exception is only printed.
                        sourceItem.service.currentEndDateFilter = selectedItem.getString("endDate");
                        sourceItem.service.currentStartDateFilter = selectedItem.getString("startDate");
                        dateButton.setText(selectedItem.getString("name"));
                        selected.put(selectedItem);
                        sourceItem.service.currentDateFilter = selected;
                        sourceItem.service.resetAndReload();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Clearing resets the start, end and selected date together, then reloads.
                    dateButton.setText(localize("select_date"));
                    sourceItem.service.currentEndDateFilter = null;
                    sourceItem.service.currentStartDateFilter = null;
                    sourceItem.service.currentDateFilter = null;
                    sourceItem.service.resetAndReload();
                }
            }

            @Override
            public void onCancel() {
            }
        };

        dateButton.setOnTapListener(new ETSimpleButton.OnTapListener() {

            @Override
            public void onTap(UIComponent sender) {

                if (sourceItem.service.supportDateFilters()) {
                    JSONArray filters = sourceItem.service.getAllDatesFilters();

                    if (filters != null) {
                        picker.setItems(filters, sourceItem.service.currentDateFilter, false, true);
                        picker.listener = datePickerListener;

                        if (isTablet()) {
                            PopupFactory.PopOverView po = PopupFactory.createPopOverView(getContext());
                            picker.layoutDoneButton();
                            po.setAnchor(isArabic ? dateButton : dateButton, isArabic ? PopupFactory.PopOverView.PathType.LEFT : PopupFactory.PopOverView.PathType.RIGHT);
                            po.showContent(picker, dpToPx(250), picker.getPickerHeight(), picker.getPickerHeight());
                            PopupManager.getInstance().show(po);

                        } else {
                            picker.setPickerTitle(localize(sourceItem.key));
                            pushComponent(picker, true);
                        }
                    }
                }
            }
        });

        languagePickerListener = new PickerComponent.PickerListener() {

            @Override
            public void onDone(JSONArray items) {
                JSONArray selected = new JSONArray();
                if (items != null && items.length() > 0) {
                    try {
                        JSONObject selectedItem = items.getJSONObject(0);
                        // As with categories, only the first result is kept, stored as the
                        // service's language filter.
                        languageButton.setText(selectedItem.getString("name"));
                        selected.put(selectedItem);
                        sourceItem.service.currentLanguageFilter = selected;
                        sourceItem.service.resetAndReload();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Clearing restores the language label and removes the filter before
                    // reloading.
                    languageButton.setText(localize("language"));
                    sourceItem.service.currentLanguageFilter = null;
                    sourceItem.service.resetAndReload();
                }
            }

            @Override
            public void onCancel() {
            }
        };

        languageButton.setOnTapListener(new ETSimpleButton.OnTapListener() {

            @Override
            public void onTap(UIComponent sender) {

                if (sourceItem.service.supportLanguageFilters()) {
                    JSONArray filters = sourceItem.service.getAllLanguageFilters();

                    if (filters != null) {

                        picker.setItems(filters, sourceItem.service.currentLanguageFilter, false, true);
                        picker.listener = languagePickerListener;

                        if (isTablet()) {
                            PopupFactory.PopOverView po = PopupFactory.createPopOverView(getContext());
                            picker.layoutDoneButton();
                            po.setAnchor(isArabic ? languageButton : languageButton, isArabic ? PopupFactory.PopOverView.PathType.LEFT : PopupFactory.PopOverView.PathType.RIGHT);
                            po.showContent(picker, dpToPx(250), picker.getPickerHeight(), picker.getPickerHeight());
                            PopupManager.getInstance().show(po);

                        } else {
                            picker.setPickerTitle(localize(sourceItem.key));
                            pushComponent(picker, true);
                        }
                    }
                }
            }
        });

        // The component's own params: full width, wrap height, with a 20 dp margin on the leading
        // side.
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        final int padding = dpToPx(20);
        if (isArabic) {
            params.rightMargin = padding;
        } else {
            params.leftMargin = padding;
        }
        setLayoutParams(params);

    }

    protected void openContent(JSONObject item) {
        // Delegates directly to requestPlayback.
        requestPlayback(item);
    }

    protected void trackContentDetails(JSONObject item) {
        // Both authorization callbacks end here for authorized items.
        EventBus.publishWithData("CONTENT_DETAILS", item);
    }

    /**
     * Offers play or delete for a finished download. Play shows the offline message and opens
     * content details at once, unless the model is rating-blocked. In that case it first asks for
     * a PIN and continues only on AUTHORIZED. The delete button leads to confirmDeleteDownload.
     */
    protected void playDownloaded(final JSONObject item) {

        final ContentModel model = new ContentModel();
        model.content = item;

        DownloadManager.getInstance().getOwnedDownloadId(item.optString("id"));

        PopupFactory.PopupListener listener = new PopupFactory.PopupListener() {
            @Override
            public void onDismiss(PopupFactory.BasePopup popup) {
                confirmDeleteDownload(item);
            }

            @Override
            public void onConfirm(PopupFactory.BasePopup popup) {
                if (!model.isRatingBlocked()) {
                    App.instance.showErrorPopup(Theme.getStringValue("play_offline_msg"));
                    MainController.getInstance().showContentDetails(item);
                    return;
                }

                App.instance.showPinPopup(item, Theme.getStringValue("rating_too_low_for_this_content"), new AuthorizationCallback() {
                    @Override
                    public void onAuthorization(AuthorizationManager.AuthorizationType type, JSONObject data) {
                        if (type.equals(AuthorizationManager.AuthorizationType.AUTHORIZED)) {
                            App.instance.showErrorPopup(Theme.getStringValue("play_offline_msg"));
                            MainController.getInstance().showContentDetails(item);
                        }
                    }
                });
            }
        };
        PopupManager.getInstance().show(
                PopupFactory.createDualButtonPopup(getContext()).setTextsWithCancel(localize("open_download_question"), localize("play"), localize("delete_cap")).setListener(listener));
    }

    /**
     * The standard method to initiate updating data on the main thread, this is to be called when the
     * service completes a data update operation.
     * <p/>
     * It takes the data of the source service and tells the adapter to redraw with it.
     */
    protected void updateView() {

        // Needs setSource to have run, since sourceItem and the adapter are read. The adapter gets
        // the array and is fully redrawn whether or not data exists.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                JSONArray emptySource = sourceItem.service.dataArray;
                // A null dataArray falls back to emptyData, so displayedItems is not null after
                // this line.
                displayedItems = (emptySource == null ? emptyData : emptySource);
                boolean validData = (displayedItems != null && displayedItems.length() != 0);

                if (!validData) {
                    messageView.setVisibility(VISIBLE);
                    messageView.setText(localize("no_content"));
                    recyclerView.setVisibility(INVISIBLE);
                } else {
                    messageView.setVisibility(INVISIBLE);
                    recyclerView.setVisibility(VISIBLE);
                }

                adapter.setData(displayedItems);
                adapter.notifyDataSetChanged();

                // Subclasses that return true jump back to the first cell on every refresh.
                if (shouldScrollOnReload()) {
                    recyclerView.scrollToPosition(0);
                }
            }
        });

    }

    public void scrollToTop(){
        recyclerView.scrollToPosition(0);
    }

    /**
     * Standard component input data source.
     * <p/>
     * This needs to be set before the instance can be used.
     *
     * @param sourceItem The data source for the component.
     */

    public void setSource(final ServiceEntry sourceItem, int position) {

        // Can be called again with another entry: the adapter is created only on the first call,
        // and each call rebinds the service and reapplies the cell type, filters and title.
        this.sourceItem = sourceItem;
        boolean created = false;

        if (adapter == null) {
            adapter = new UniverseScreen.CellAdapter(context);
            created = true;
        }

        AbstractService service = sourceItem.service;
        // The cell type rules run in order, and later rules override earlier ones. A
        // program_list_cell display name (any case) wins over all. Example: a recorded PVR service
        // whose displayName is program_list_cell ends with program_list_cell, not
        // PVR_CONTENT_CELL.
        if (service instanceof MyMediaRecordedPVRService || service instanceof MyMediaScheduledPVRService || service instanceof MyWatchlistRecordingsService) {
            adapter.cellType = "PVR_CONTENT_CELL";
        } else {
            adapter.cellType = null;
        }

        if (service instanceof StorePackagesService) {
            adapter.cellType = "UNLIMITED_CONTENT_CELL";
        }

        if (service instanceof SeriesGenreAndMoodsService || service instanceof MoviesGenreAndMoodsService) {
            adapter.cellType = "unlimited_list_cell";
        }

        if (sourceItem.displayName != null && sourceItem.displayName.equalsIgnoreCase("program_list_cell")) {
            adapter.cellType = "program_list_cell";
        }

        // The adapter is attached only when newly created; later calls change its cellType in
        // place.
        if (created) {
            recyclerView.setAdapter(adapter);
        }

        // The delegates are set before loadContent, so the results of this load reach this
        // component.
        sourceItem.service.delegate = this;
        sourceItem.service.mNoDataDelegate = this;
        sourceItem.service.loadContent();

        // The combined button is used only on phones, when categories are supported together with
        // language or date filters. Example: categories plus dates shows one filter button on a
        // phone, but separate date and category buttons on a tablet.
        boolean hasFilters = ((sourceItem.service.supportFilters() && sourceItem.service.supportLanguageFilters()) || (sourceItem.service.supportFilters() && sourceItem.service.supportDateFilters()));

        filterButton.hide();

        if (!hasFilters || isTablet()) {

            filterButton.hide();

            if (sourceItem.service.supportFilters()) {
                categoryButton.setVisibility(View.VISIBLE);
                JSONArray currentFilters = sourceItem.service.currentCategoryFilter;
                categoryButton.setText(localize("choose"));

                // The category button shows the first selected option's name, otherwise choose.
                if (currentFilters != null && currentFilters.length() != 0) {

                    JSONObject first = currentFilters.optJSONObject(0);

                    if (first != null) {
                        String name = first.optString("name");

                        if (name != null) {
                            categoryButton.setText(name);
                        }
                    }
                }
            } else {
                categoryButton.setVisibility(View.GONE);
            }

            if (sourceItem.service.supportDateFilters()) {
                dateButton.setVisibility(View.VISIBLE);
                JSONArray currentDateFilters = sourceItem.service.currentDateFilter;
                dateButton.setText(localize("select_date"));

                // Same rule for dates: the first selected name, otherwise select_date.
                if (currentDateFilters != null && currentDateFilters.length() != 0) {
                    JSONObject first = currentDateFilters.optJSONObject(0);
                    if (first != null) {
                        String name = first.optString("name");
                        if (name != null) {
                            dateButton.setText(name);
                        }
                    }
                }
            } else {
                dateButton.setVisibility(View.GONE);
            }

            // The language button's text is not set here; it keeps whatever init or its picker
            // last set.
            if (sourceItem.service.supportLanguageFilters()) {
                languageButton.setVisibility(View.VISIBLE);
            } else {
                languageButton.setVisibility(View.GONE);
            }

        } else {
            filterButton.show();
            languageButton.hide();
            dateButton.hide();
            categoryButton.hide();

            // Called here to set the filter button text from the current filters; the panel gets a
            // freshly built list when the button is tapped.
            buildFilterItems(sourceItem);
            filterButton.setOnTapListener(new ETSimpleButton.OnTapListener() {

                @Override
                public void onTap(UIComponent sender) {

                    final FilterPanel panel = new FilterPanel(getContext());
                    panel.setDataSource(buildFilterItems(sourceItem));

                    panel.listener = new FilterPanel.FilterListener() {

                        @Override
                        public void onFilterApplied(JSONArray date, JSONArray category) {
                            // category is stored even when null, which clears the category filter.
                            // The first array becomes the language filter when language filters
                            // are supported. It also becomes the date filter, with its start and
                            // end dates, when date filters are supported and it is non-empty.
                            sourceItem.service.currentCategoryFilter = category;
                            if (sourceItem.service.supportLanguageFilters()) {
                                sourceItem.service.currentLanguageFilter = date;
                            }

                            if (sourceItem.service.supportDateFilters() && date != null && date.length() > 0) {
                                JSONObject selectedItem = date.optJSONObject(0);
                                sourceItem.service.currentEndDateFilter = selectedItem.optString("endDate");
                                sourceItem.service.currentStartDateFilter = selectedItem.optString("startDate");
                                sourceItem.service.currentDateFilter = date;
                            }

                            // The text becomes filtered when either array is non-null, even if
                            // empty; this listener does not set it back to choose.
                            if (date != null || category != null) {
                                filterButton.setText(localize("filtered"));
                            }

                            sourceItem.service.resetAndReload();
                        }
                    };
                    pushComponent(panel, true);
                }
            });
        }

        // The title is set last, after the filters are configured.
        titleView.setText(sourceItem.normalizedKey);

    }

    protected boolean shouldScrollOnReload() {
        // By default, refreshes keep the current scroll position.
        return false;
    }

    @Override
    public void serviceHasNoData(final AbstractService service) {
        // Forwarded on the UI thread; with no listener set, the notice is dropped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (contentEventListener != null) {
                    contentEventListener.serviceHasNoData(service);
                }
            }
        });
    }
}
