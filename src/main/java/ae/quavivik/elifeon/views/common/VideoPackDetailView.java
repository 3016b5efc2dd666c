/*
 * Shows one subscription package: a header with a category picker, a row of buy, transfer and
 * cancel buttons, and a list of VOD items or channels. loadPackageData first reloads the
 * subscription cache, then hands setData either the cached subscription or the raw package.
 * setData reads the package's price objects. A non-channel first entry starts a chain of category
 * load, first category selected, then that category's VOD list; a video-channel entry builds the
 * list from cached channels. setSubscriptionButtons decides which buttons appear and how they
 * share the row, and purchase, cancel and transfer outcomes all end by calling it again. Backend
 * replies reach the views through runOnUiThread, and they share contentModel, packageData,
 * selectedFilter, channelMode and the adapter's items.
 */
package ae.quavivik.elifeon.views.common;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.backend.managers.AuthorizationManager;
import ae.quavivik.elifeon.components.ETIconLabelButton;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.NavigationBar;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.views.universe.UniverseBaseView;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.backend.BackendProxy;
import app.backend.PageTracker;
import app.callbacks.AuthorizationCallback;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import config.Theme;
import app.reminder.EventBus;
import ui.loading.ProcessingSpinner;
import app.util.Logger;
import ui.snackbar.SnackbarFactory;
import ui.snackbar.SnackbarQueue;
import util.JsonUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own picker listener (onDone, onCancel), navigation bar listener (onLeftTap,
 * onRightTap, onLabelTap) and event bus listener (onEvent).
 */
public class VideoPackDetailView extends UniverseBaseView
        implements PickerComponent.PickerListener, NavigationBar.NavigationListener, EventBus.Listener {

    /**
     * Optional observer, null-checked before each use. Cancel success calls onSubscribe, purchase
     * success (through RefreshRunnable) calls onUnsubscribe, and a completed transfer calls
     * onDeviceChanged.
     */
    public SubscriptionListener detailListener;

    // Header area
    protected NavigationBar header;
    /**
     * All three buttons are children of the same buttonContainer FrameLayout. They start at full
     * width, and setSubscriptionButtons later places them side by side by setting leftMargin.
     */
    protected ETIconLabelButton buyButton;
    protected ETIconLabelButton transferButton;
    protected ETIconLabelButton cancelButton;
    protected RecyclerView recyclerView;
    /**
     * Its items array is swapped out whole by setDataSource. updateSubscribedFlags and the
     * transfer listener change the entries in place and then call notifyDataSetChanged.
     */
    protected ChannelAdapter adapter;
    protected LinearLayoutManager layoutManager;

    // Containers
    protected LinearLayout headerContainer;
    /**
     * On phones the hide and show helpers change its height: 0 collapses the button row and
     * WRAP_CONTENT shows it. They cast its params to LinearLayout.LayoutParams, which matches what
     * setLayout assigns.
     */
    protected FrameLayout buttonContainer;
    /**
     * Overlays the list and holds both the spinner and the empty label. showLoader shows the
     * spinner, showEmptyState shows the label, and each hides the other.
     */
    protected FrameLayout loaderContainer;
    protected ProcessingSpinner loader;
    protected FormLabel emptyLabel;

    // Picker Data
    protected JSONArray packageCategories;
    /**
     * The category whose VOD list is shown. getInitialMovies reads its id, showPackagePicker
     * preselects it, and both setData and onDone replace it.
     */
    protected JSONObject selectedFilter;
    /**
     * Wraps the package JSON for subscription queries. setData and the transfer event replace its
     * content, and most button decisions read from it.
     */
    protected ContentModel contentModel;
    protected PickerComponent packagePicker;
    protected JSONArray pickerItems;

    // Server request variables
    protected ApiClient vodRequest;
    /**
     * Category id chosen in the picker by onDone, used by loadPackageVods.
     */
    protected String packageId;
    /**
     * Kept so cancelLoading can cancel a category or cancel request that is still pending.
     */
    protected ApiClient categoriesRequest;
    protected ApiClient cancelRequest;

    /**
     * Language at the last layout pass; viewWillAppear runs setLayout again when it changes.
     */
    protected boolean wasArabic;

    /**
     * Handed to each ContentItemView when the adapter creates it, so a later change only affects
     * holders created afterwards.
     */
    protected boolean subscriptionPage = false;
    /**
     * True when setData built the list from channels. onCancelResult then clears the channels'
     * subscribed flags as well.
     */
    protected boolean channelMode = false;
    protected boolean showButtons = true;
    /**
     * When false, loadPackageVods and viewWillAppear record a browse through PageTracker.
     */
    public boolean autoLoad = true;
    /**
     * Set by loadPackageData. In Eds mode, setSubscriptionButtons checks the cached subscription
     * only once this is true.
     */
    public boolean dataLoaded = false;

    /**
     * The object last passed to setData; after loadPackageData it may be the cached subscription
     * rather than the raw package. The cancel-state check and the transfer event match against its
     * id.
     */
    protected JSONObject packageData;

    public VideoPackDetailView(@NonNull Context context) {
        super(context);
    }

    /**
     * Returns the id of the first price object under content.package.priceobjects, and only in Eds
     * mode. It returns null outside Eds mode or when any level is missing; viewWillAppear uses it
     * for browse tracking.
     */
    private String getPackID() {
        if (BackendProxy.isEdsMode()) {
            if (contentModel.content != null && contentModel.content.has("package")) {
                JSONObject packageObj = contentModel.content.optJSONObject("package");
                if (packageObj != null && packageObj.has("priceobjects")) {
                    JSONArray priceObjects = packageObj.optJSONArray("priceobjects");
                    if (priceObjects != null && priceObjects.length() > 0) {
                        JSONObject priceObject = priceObjects.optJSONObject(0);
                        if (priceObject.has("id")) {
                            return priceObject.optString("id");
                        }
                    }
                }

            }
        }
        return null;
    }

    /**
     * Assigns layout params to every child and sets the starting visibility: buy visible, transfer
     * invisible, cancel hidden, loader and empty label invisible. init calls it only after every
     * child exists, because it dereferences them all; viewWillAppear calls it again after a
     * language change.
     */
    private void setLayout(boolean isArabic) {
        int navbarHeight = dpToPx(50);
        int actionBarHeight = dpToPx(50);
        int margin = dpToPx(15);

        // The whole view sits 50dp below the navigation bar.
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, navbarHeight, 0, 0);
        setLayoutParams(params);

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, 0, margin, 0);
        headerContainer.setLayoutParams(params);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                actionBarHeight);
        header.setLayoutParams(layoutParams);
        header.hideLeftArrow();
        header.setVisibility(View.VISIBLE);

        // LinearLayout params because buttonContainer is a child of the vertical headerContainer.
        // The button helpers rely on this type when they cast.
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, margin, 0, 0);
        buttonContainer.setLayoutParams(params);

        // Each button starts full width and 60dp tall, stacked in the same frame;
        // setSubscriptionButtons resizes and offsets them later.
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(60));
        buyButton.setLayoutParams(params);
        buyButton.setCenterGravity();

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(60));
        transferButton.setLayoutParams(params);
        transferButton.setCenterGravity();
        transferButton.setVisibility(INVISIBLE);
        buyButton.setVisibility(View.VISIBLE);

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(60));
        cancelButton.setLayoutParams(params);
        cancelButton.setCenterGravity();
        cancelButton.hide();

        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, margin, 0, 0);
        recyclerView.setLayoutParams(params);
        recyclerView.setAdapter(adapter);

        // Matches the view's own offset; showLoader later replaces these params with its own top
        // margin.
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, navbarHeight, 0, 0);
        loaderContainer.setLayoutParams(params);
        loaderContainer.setVisibility(INVISIBLE);

        FrameLayout.LayoutParams loaderParams = new FrameLayout.LayoutParams(dpToPx(44), dpToPx(44));
        loaderParams.gravity = Gravity.CENTER;
        loader.setLayoutParams(loaderParams);

        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER;
        emptyLabel.setLayoutParams(labelParams);
        emptyLabel.setVisibility(INVISIBLE);
        emptyLabel.setText(localize("no_package_content"));

        // Item taps are handled here only on phones. A tap passes the adapter item at that
        // position to onContentTapped, which may receive null if getItem fails.
        if (isTablet() == false) {
            recyclerView.addOnItemTouchListener(new ItemTouchDetector(getContext(), recyclerView, new ItemTouchDetector.ItemListener() {

                @Override
                public void onItemClick(View view, int position) {
                    onContentTapped(adapter.getItem(position));
                }

                @Override
                public void onItemLongPress(View view, int position) {
                    // no-op
                }
            }));
        }
    }

    /**
     * Two-stage check for a tapped item. A server authorization request runs first and its retcode
     * is stored into the content as resultCode; then checkAuthorizationOnUi picks the navigation.
     * If the server returns null, the first stage is skipped. The local contentModel hides the
     * field so the view's own package model stays untouched.
     */
    protected void openContentDetails(JSONObject content) {
        ContentModel contentModel = new ContentModel();
        contentModel.content = content;

        String id = contentModel.getContentIdString();
        String type = contentModel.getContentTypeName();
        int businessType = BackendProxy.getInstance().authorizationManager.getBusinessType(contentModel);

        BackendProxy.getInstance().authorizationManager.requestAuthorization(id, type, businessType, 1, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                if (result != null) {
                    // -1 stands for a reply without a retcode, and it goes on to the error branch
                    // below.
                    int code = -1;
                    if (result.has("retcode")) {
                        code = result.optInt("retcode");
                    }
                    JsonUtils.putInt(content, "resultCode", code);

                    // A few non-zero codes may still proceed. The preview code counts only while
                    // the content is on air and previewable, the rental code always counts, and
                    // the three payment codes count only while payments are enabled. For example,
                    // 117571585 on content that is not on air shows an error popup and stops.
                    boolean isPreview = code == 117571585 && contentModel.isNowOnAir() && contentModel.isPreviewable();
                    boolean isRental = code == 117571586;
                    boolean isPayment = BackendProxy.getInstance().isPaymentEnabled() && (code == 85983372 || code == 85983859 || code == 85983858);
                    if (code != 0 && !isPreview && !isRental && !isPayment) {
                        String error = MainController.getInstance().getErrorMessage(code);
                        App.instance.showErrorPopup(error);
                        return;
                    }
                }

                // Maps the authorization type. Playable types publish CONTENT_DETAILS with the
                // content, SUBSCRIBE_ONLINE publishes the returned data to open the subscribe
                // view, and restrictions show popups.
                App.instance.checkAuthorizationOnUi(content, new AuthorizationCallback() {
                    @Override
                    public void onAuthorization(AuthorizationManager.AuthorizationType type, JSONObject data) {
                        switch (type) {
                        case AUTHORIZED:
                        case IGNORE:
                        case WATCH_AND_BUY_SUPPORT:
                            EventBus.publishWithData("CONTENT_DETAILS", content);
                            break;

                        case SUBSCRIBE_ONLINE:
                            EventBus.publishWithData("OPEN_SUBSCRIBE_VIEW", data);
                            break;

                        case GEO_RESTRICTION:
                            // Content counts as a channel if it has channelid or if its type is
                            // VIDEO_CHANNEL or CHANNEL (case-insensitive); this picks between the
                            // channel and content message keys.
                            if (content != null && (content.has("channelid") || (content.has("type") && (content.optString("type")
                                    .equalsIgnoreCase("VIDEO_CHANNEL") || content.optString("type").equalsIgnoreCase("CHANNEL"))))) {
                                App.instance.showPopup(localize("channel_geo_restriction"), false);
                            } else {
                                App.instance.showPopup(localize("content_geo_restricton"), false);
                            }
                            break;

                        case DEVICE_RESTRICTION:
                            App.instance.showPopup(localize("content_device_restriction"), false);
                            break;

                        case ISP_RESTRICTION:
                            if (content != null && (content.has("channelid") || (content.has("type") && (content.optString("type")
                                    .equalsIgnoreCase("VIDEO_CHANNEL") || content.optString("type").equalsIgnoreCase("CHANNEL"))))) {
                                App.instance.showPopup(localize("channel_isp_restriction"), false);
                            } else {
                                App.instance.showPopup(localize("content_geo_restricton_ISP"), false);
                            }
                            break;

                        default:
                            break;
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks for confirmation, then shows the shared loader and sends the cancel request for
     * contentModel's id. cancelRequest is stored so cancelLoading can abort it. The reply is
     * handled only after the subscription cache has reloaded.
     */
    public void cancelSubscription() {
        String confirmMessage = localize("cancel_subscription");
        PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(getContext())
                .setTextsWithCancel(confirmMessage, localize("ok"), localize("cancel")).setListener(new PopupFactory.PopupListener() {
                    @Override
                    public void onConfirm(PopupFactory.BasePopup popup) {
                        EventBus.publish("SHOW_LOADER");
                        cancelRequest = BackendProxy.getInstance().subscriptionManager.cancelSubscription(contentModel.getId(), 0, new JsonObjectCallback() {
                            @Override
                            public void onResult(JSONObject result) {
                                int retCode = -1;
                                if (result != null && result.has("retcode")) {
                                    retCode = result.optInt("retcode");
                                }

                                // Refresh subscriptions cache and UI
                                final int finalCode = retCode;
                                BackendProxy.getInstance().productManager.loadSubscriptions(new JsonArrayCallback() {
                                    @Override
                                    public void onResult(JSONArray items) {
                                        // Runs after loadSubscriptions so that getSubscriptionById
                                        // in handleCancelResult sees the refreshed cache. Any
                                        // non-zero code then also refreshes the session.
                                        handleCancelResult(result);

                                        if (finalCode != 0) {
                                            BackendProxy.getInstance().subscriptionManager.refreshSession();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onDismiss(PopupFactory.BasePopup popup) {
                    }
                }).showAnimated());

    }

    /**
     * Decides on the UI thread. Code 0 and three in-progress codes count as accepted; anything
     * else is a failure. An accepted cancel marks the model unsubscribed, redraws the buttons,
     * clears item flags for non-channel packages, notifies the listener, runs onCancelResult and,
     * on phones, pops this view before the message appears.
     */
    protected void handleCancelResult(JSONObject result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pairs with SHOW_LOADER published in cancelSubscription.
                EventBus.publish("HIDE_LOADER");

                int code = -1;
                if (result != null && result.has("retcode")) {
                    code = result.optInt("retcode");
                }

                // Requires the retcode key itself, so a reply without one always takes the failure
                // branch with code -1.
                if (result != null && result.has("retcode") &&
                        (code == 0 || code == 85983540 || code == 85983429 || code == 85983479)) {

                    int retCode = result.optInt("retcode");

                    contentModel.setSubscribed(0);
                    refreshButtons();

                    // Reset subscription state on cached items and refresh UI
                    if (contentModel.isVideoChannelPackage() == false) {
                        updateSubscribedFlags(0);
                    }

                    if (VideoPackDetailView.this.detailListener != null) {
                        detailListener.onSubscribe(contentModel.content);
                    }

                    onCancelResult(retCode);

                    if (isTablet() == false) {
                        popComponent(true);
                    }

                    String message = localize("cancel_subscription_success");
                    JSONObject data = getData();
                    // An empty resultMessage means the generic success message goes to the
                    // snackbar queue instead of a popup.
                    String resultMessage = "";
                    String packageName = "";
                    if (data != null) {
                        packageName = data.optString("name");
                    }
                    // For code 0 the message depends on the refreshed cache. No subscription left
                    // gives the immediate-cancel popup, subscriptionState 1 gives the
                    // cancel_sub_success popup, and any other state falls back to the snackbar.
                    if (retCode == 0) {
                        JSONObject subscription = BackendProxy.getInstance().productManager.getSubscriptionById(data.optString("id"));
                        if (subscription == null) {
                            // $packageName is replaced with the package name, or with an empty
                            // string when getData returned null.
                            resultMessage = localize("immediate_cancel_sub_success").replace("$packageName", packageName);
                        } else {
                            int subscriptionState = subscription.optInt("subscriptionState");
                            if (subscriptionState == 1) {
                                resultMessage = localize("cancel_sub_success").replace("$packageName", packageName);
                            }
                        }


                        if (!resultMessage.isEmpty()) {
                            App.instance.showPopup(resultMessage, true);
                        } else {
                            SnackbarQueue.getInstance().enqueue(SnackbarFactory.create(getContext()).setMessage(message));
                        }
                    } else {
                        // Accepted but non-zero codes are the in-progress ones, so they get the
                        // in-progress text, which is shown as a non-modal dialog.
                        if (retCode == 85983429 || retCode == 85983479 || retCode == 85983540) {
                            message = localize("cancel_sub_in_progress").replace("$packageName", packageName);
                        }
                        showDialog(message, false, true);
                    }


                } else {
                    // -1 means there was no reply or no retcode. The localized key cancel_failed
                    // is used for that case and a general error for any other code.
                    if (code == -1) {
                        showMessage("cancel_failed");
                    } else {
                        String message = localize("sub_unsub_general_error");
                        showDialog(message, false, false);
                    }
                }
            }
        });
    }

    /**
     * Hides this view's spinner and shows the localized message. Confirming also hides the shared
     * loader and pops this view off the navigation stack when there is one.
     */
    protected void showErrorAndExit(String key) {
        hideLoader();
        PopupManager.getInstance().show(PopupFactory.createBasePopup(getContext())
                .setTexts(localize(key), localize("ok")).setListener(new PopupFactory.PopupListener() {
                    @Override
                    public void onConfirm(PopupFactory.BasePopup popup) {
                        EventBus.publish("HIDE_LOADER");
                        if (mNavigationView != null) {
                            mNavigationView.popView(true);
                        }
                    }

                    @Override
                    public void onDismiss(PopupFactory.BasePopup popup) {
                    }
                }).showAnimated());
    }

    /**
     * Cancel is disabled when the cached subscription for packageData's id is missing or has
     * subscriptionState 1. Otherwise it is enabled only if the package is neither owned nor
     * rented, its channel is not subscribed, and the model reports subscribed; a null contentModel
     * passes both model checks. With packageData null, the cache lookup is skipped.
     */
    public void refreshSubscriptionState() {
        if (packageData != null) {
            String id = packageData.optString("id");
            JSONObject sub = BackendProxy.getInstance().productManager.getSubscriptionById(id);

            if (sub == null || sub.optInt("subscriptionState") == 1) {
                cancelButton.disable();
                return;
            }
        }
        if (!BackendProxy.getInstance().subscriptionManager.isPackageOwned(packageData) && !BackendProxy.getInstance().subscriptionManager.isPackageRented(packageData)
                && (contentModel == null || !contentModel.isChannelSubscribed()) && (contentModel == null || contentModel.isSubscribed())) {
            cancelButton.enable();
        } else {
            cancelButton.disable();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the overlay leaves the layout entirely.
     */
    protected void showList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loaderContainer.setVisibility(GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Closing the picker without a choice keeps the current category and list.
     */
    @Override
    public void onCancel() {

    }

    /**
     * On phones the button row collapses to height 0, unless in Eds mode with a subscribed package
     * that allows online purchase. In that case cancel is shown through showCancelButton and the
     * row wraps its content instead.
     */
    protected void hideBuyButton() {
        buyButton.hide();

        int height = 0;
        if (BackendProxy.isEdsMode() && contentModel.isSubscribed() && contentModel.isOnlinePurchaseEnabled()) {

            showCancelButton();
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (isTablet() == false) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonContainer.getLayoutParams();
            layoutParams.height = height;
        }
    }

    /**
     * Picker result: only the first selected item is used. A missing name or id throws before any
     * field changes, so the previous category stays in place.
     */
    @Override
    public void onDone(JSONArray items) {
        try {
            if (items != null && items.length() > 0) {

                JSONObject filter = items.getJSONObject(0);
                String filterName = filter.getString("name");
                packageId = filter.getString("id");
                selectedFilter = filter;

                header.setLabelTitle(filterName);
                loadPackageVods();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rule as hideBuyButton: the row collapses on phones unless the cancel button qualifies
     * to be shown.
     */
    protected void hideTransferButton() {
        transferButton.hide();

        int height = 0;
        if (BackendProxy.isEdsMode() && contentModel.isSubscribed() && contentModel.isOnlinePurchaseEnabled()) {

            showCancelButton();
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (isTablet() == false) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonContainer.getLayoutParams();
            layoutParams.height = height;
        }
    }

    /**
     * Loads the VOD list for packageId, with the loader pushed down 100 pixels (not dp) so the
     * header stays visible. A reply without vodlist only hides the loader, which leaves the list
     * invisible from showLoader.
     */
    protected void loadPackageVods() {
        showLoader(100);

        if (autoLoad == false) {
            PageTracker.trackBrowse(packageId, null);
        }
        vodRequest = BackendProxy.getInstance().vodRepository.loadVodList(packageId, null, -1, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                hideLoader();

                if (result != null && result.has("vodlist")) {
                    try {
                        JSONArray array = result.getJSONArray("vodlist");
                        if (array.length() > 0) {
                            setDataSource(array);
                        } else {
                            showEmptyState();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * setData calls this first, cancelling any category or cancel request still pending for
     * earlier data.
     */
    @Override
    public void cancelLoading() {
        super.cancelLoading();
        if (categoriesRequest != null) {
            categoriesRequest.cancel();
            categoriesRequest = null;
        }
        if (cancelRequest != null) {
            cancelRequest.cancel();
            cancelRequest = null;
        }
    }

    /**
     * Empty hook, called by setData after a channel list or an empty price object list is shown.
     */
    protected void onChannelListLoaded() {

    }

    /**
     * Empty hook, called by setData for null data and right after the category request starts,
     * before its reply.
     */
    protected void onNoPackageData() {

    }

    /**
     * Eds mode goes through the server check in openContentDetails. Otherwise only the local
     * authorization check runs, with the same mapping of types to events and popups.
     */
    protected void onContentTapped(JSONObject content) {
        if (BackendProxy.isEdsMode()) {
            openContentDetails(content);
        } else {
            App.instance.checkAuthorizationOnUi(content, new AuthorizationCallback() {
                @Override
                public void onAuthorization(AuthorizationManager.AuthorizationType type, JSONObject data) {
                    switch (type) {
                    case AUTHORIZED:
                    case IGNORE:
                    case WATCH_AND_BUY_SUPPORT:
                        EventBus.publishWithData("CONTENT_DETAILS", content);
                        break;

                    case SUBSCRIBE_ONLINE:
                        EventBus.publishWithData("OPEN_SUBSCRIBE_VIEW", data);
                        break;

                    case GEO_RESTRICTION:
                        if (content != null && (content.has("channelid") || (content.has("type") && (content.optString("type")
                                .equalsIgnoreCase("VIDEO_CHANNEL") || content.optString("type").equalsIgnoreCase("CHANNEL"))))) {
                            App.instance.showPopup(localize("channel_geo_restriction"), false);
                        } else {
                            App.instance.showPopup(localize("content_geo_restricton"), false);
                        }
                        break;

                    case DEVICE_RESTRICTION:
                        App.instance.showPopup(localize("content_device_restriction"), false);
                        break;
                    case ISP_RESTRICTION:
                        if (content != null && (content.has("channelid") || (content.has("type") && (content.optString("type")
                                .equalsIgnoreCase("VIDEO_CHANNEL") || content.optString("type").equalsIgnoreCase("CHANNEL"))))) {
                            App.instance.showPopup(localize("channel_isp_restriction"), false);
                        } else {
                            App.instance.showPopup(localize("content_geo_restricton_ISP"), false);
                        }
                        break;

                    default:
                        break;
                    }
                }
            });
        }

    }

    @Override
    public void onLeftTap() {

    }

    /**
     * Preselects the current category after pushing the picker, so it opens on the category
     * already shown.
     */
    protected void showPackagePicker() {
        pushComponent(packagePicker, true);
        if (selectedFilter != null) {
            packagePicker.setSelectedItems(new JSONArray().put(selectedFilter));
        }
    }

    /**
     * Loads the VOD list for selectedFilter. A null reply leaves the view through
     * showErrorAndExit. A failed vodlist parse passes an empty array, which shows the empty state,
     * while a reply without vodlist only hides the loader. With no usable filter, only the loader
     * is hidden.
     */
    protected void getInitialMovies() {
        if (selectedFilter != null && selectedFilter.has("id")) {
            try {
                BackendProxy.getInstance().vodRepository.loadVodList(selectedFilter.getString("id"), null, -1,
                        new JsonObjectCallback() {
                            @Override
                            public void onResult(JSONObject result) {
                                hideLoader();
                                JSONArray resultArray = new JSONArray();
                                if (result != null) {
                                    if (result.has("vodlist")) {
                                        try {
                                            resultArray = result.getJSONArray("vodlist");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        setDataSource(resultArray);
                                    }
                                } else {
                                    showErrorAndExit("request_failed");
                                }

                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            hideLoader();
        }
    }

    /**
     * Returns the package content's id, or null when no content is set; a missing id key yields an
     * empty string from optString.
     */
    public String getProductId() {
        if (contentModel != null && contentModel.content != null) {
            return contentModel.content.optString("id");
        } else {
            return null;
        }
    }

    /**
     * Treats the argument as a key to localize and shows it as a modal dialog.
     */
    protected void showMessage(String key) {
        showDialog(key, true, false);
    }

    /**
     * Shows text as a toast-style dialog; callers in this class pass already-localized text with
     * isKey false.
     */
    protected void showPopupMessage(String message, boolean isKey) {
        showDialog(message, isKey, true);
    }

    /**
     * Every child is built before setLayout, which dereferences them all. loaderContainer is added
     * after headerContainer, so the FrameLayout draws it on top of the list. In buttonContainer,
     * cancel is added last and sits above buy and transfer.
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        headerContainer = new LinearLayout(context);
        header = new NavigationBar(context);
        packagePicker = new PickerComponent(context);
        buyButton = new ETIconLabelButton(context);
        transferButton = new ETIconLabelButton(context);
        cancelButton = new ETIconLabelButton(context);
        buttonContainer = new FrameLayout(context);
        loaderContainer = new FrameLayout(context);
        loader = ProcessingSpinner.create(context);
        emptyLabel = new FormLabel(context);
        recyclerView = new RecyclerView(context);
        adapter = new ChannelAdapter();
        contentModel = new ContentModel();
        pickerItems = new JSONArray();

        headerContainer.setOrientation(LinearLayout.VERTICAL);
        setLayout(isArabic());
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        header.listener = this;
        packagePicker.listener = this;

        buyButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent component) {
                onBuyClicked();
            }
        });

        cancelButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent component) {
                // Turns the cancel button red and allows cancelling only for the main profile. It
                // asks for the admin PIN; a wrong PIN shows an error popup, and a non-main profile
                // gets a message.
                cancelButton.setColors(Color.RED, Color.RED);
                if (BackendProxy.getInstance().accountInfo != null && BackendProxy.getInstance().accountInfo.isMainProfile()) {

                    PopupManager.getInstance().show(PopupFactory.createInputPopup(getContext())
                            .setTextsWithCancel(localize("enter_admin_pin_code"), localize("ok"), localize("cancel"))
                            .setListener(new PopupFactory.PopupListener() {
                                @Override
                                public void onConfirm(PopupFactory.BasePopup popup) {
                                    String pinCode = popup.getInputText();
                                    if (BackendProxy.getInstance().profileListManager.verifyPin(pinCode)) {
                                        cancelSubscription();
                                    } else {
                                        showErrorPopup("pincode_error");
                                    }
                                }

                                @Override
                                public void onDismiss(PopupFactory.BasePopup popup) {
                                    //no-op
                                }
                            }).showAnimated());
                } else {
                    String message = localize("only_admin_can_cancel");
                    showPopupMessage(message, false);
                }
            }
        });

        transferButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent component) {
                onTransferClicked();
            }
        });

        buttonContainer.addView(transferButton);
        buttonContainer.addView(buyButton);
        buttonContainer.addView(cancelButton);
        loaderContainer.addView(emptyLabel);
        loaderContainer.addView(loader);
        headerContainer.addView(header);
        headerContainer.addView(buttonContainer);
        headerContainer.addView(recyclerView);
        addView(headerContainer);
        addView(loaderContainer);

        applyFont(emptyLabel.getLabel(), 3, 16, Color.WHITE);

        // Captured after the first layout so viewWillAppear can detect a language change.
        wasArabic = isArabic();

        // Transfers made elsewhere reach this view through onEvent.
        EventBus.subscribe("TRANSFER_OCCURED", this);
    }

    /**
     * Reacts on the UI thread to TRANSFER_OCCURED only. A JSONObject whose id matches
     * packageData's id (case-insensitive) replaces contentModel's content, marks every list item
     * subscribed and redraws the buttons. packageData itself is left unchanged.
     */
    @Override
    public void onEvent(String key, Object data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (key != null && key.equalsIgnoreCase("TRANSFER_OCCURED")) {

                    if (data instanceof JSONObject) {
                        if (packageData != null) {
                            if (packageData != null && ((JSONObject) data).optString("id").equalsIgnoreCase(packageData.optString("id"))) {
                                if (contentModel == null) {
                                    contentModel = new ContentModel();
                                }
                                contentModel.content = (JSONObject) data;
                                updateSubscribedFlags(1);
                                refreshButtons();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Localizes the message first when isKey is set. The toast flag is inverted and passed as the
     * second argument of PopupManager.show, and confirming hides the shared loader.
     */
    protected void showDialog(String message, boolean isKey, boolean toast) {
        if (isKey) {
            message = localize(message);
        }

        PopupManager.getInstance().show(PopupFactory.createBasePopup(getContext()).setTexts(message,
                localize("ok")).setListener(new PopupFactory.PopupListener() {
            @Override
            public void onConfirm(PopupFactory.BasePopup popup) {
                EventBus.publish("HIDE_LOADER");
            }

            @Override
            public void onDismiss(PopupFactory.BasePopup popup) {
                // no-op
            }
        }).showAnimated(), !toast);
    }

    /**
     * Hides the shared loader before showing the localized error, since this can interrupt a flow
     * that published SHOW_LOADER.
     */
    protected void showErrorPopup(String key) {
        EventBus.publish("HIDE_LOADER");
        PopupManager.getInstance().show(PopupFactory.createBasePopup(getContext()).setTexts(localize(key), localize("ok")).setListener(new PopupFactory.PopupListener() {
            @Override
            public void onConfirm(PopupFactory.BasePopup popup) {
            }

            @Override
            public void onDismiss(PopupFactory.BasePopup popup) {
            }
        }).showAnimated());
    }

    /**
     * The header label and the right tap both open the category picker.
     */
    @Override
    public void onLabelTap() {
        showPackagePicker();
    }

    /**
     * Entry point for a package. It marks data as loaded, hides every button and the header, and
     * shows the loader until the subscription cache reloads. Then, on the UI thread, setData
     * receives the cached subscription for this package if one exists and the raw data otherwise;
     * the reloaded items array itself is not read.
     */
    public void loadPackageData(final JSONObject data) {
        dataLoaded = true;

        mData = data;
        transferButton.hide();
        buyButton.hide();
        cancelButton.hide();
        header.hide();

        showLoader(0);
        BackendProxy.getInstance().productManager.loadSubscriptions(new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray items) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject subscription = BackendProxy.getInstance().productManager.getSubscription(data);
                        JSONObject usedData = subscription != null ? subscription : data;
                        hideLoader();
                        setData(usedData);
                    }
                });
            }
        });
    }

    /**
     * Unwraps a nested currentPackage if there is one. Then, for each price object, it sets
     * issubscribed to 0 on the cached channel with that contentid; channels missing from the
     * channel cache are skipped.
     */
    protected void markChannelsSubscribed(JSONObject content) {
        if (content != null && content.has("currentPackage")) {
            content = content.optJSONObject("currentPackage");
        }
        if (content != null && content.has("package") && content.optJSONObject("package").has("priceobjects")) {
            JSONArray priceObjects = content.optJSONObject("package").optJSONArray("priceobjects");
            if (priceObjects.length() > 0) {
                for (int j = 0, total = priceObjects.length(); j < total; j++) {
                    JSONObject priceObject = priceObjects.optJSONObject(j);
                    String channelId = priceObject.optString("contentid");
                    if (channelId != null) {
                        JSONObject channel = BackendProxy.getInstance().channelService.getChannelById(channelId);
                        if (channel != null) {
                            JsonUtils.putInt(channel, "issubscribed", 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes onServerReply false, so the device check depends on productManager reporting the
     * package as subscribed.
     */
    protected void refreshButtons() {
        setSubscriptionButtons(false);
    }

    /**
     * Recomputes the enabled state before showing, so the button never appears with a stale state.
     */
    protected void showCancelButton() {
        refreshSubscriptionState();
        cancelButton.show();
    }

    /**
     * Index 0 pops this view after the base class has handled the click.
     */
    @Override
    public void onNavBarClick(int index, JSONObject data) {
        super.onNavBarClick(index, data);

        if (index == 0) {
            popComponent(true);
        }
    }

    /**
     * Shows the empty label in place of the spinner inside the overlay, and removes the list from
     * the layout.
     */
    protected void showEmptyState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerView.setVisibility(GONE);
                emptyLabel.setVisibility(VISIBLE);
                loader.setVisibility(INVISIBLE);
                loaderContainer.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Transfer is left as it is; setSubscriptionButtons may show both buy and transfer.
     */
    protected void showSubscribeButton() {
        buyButton.show();
        cancelButton.hide();

        if (isTablet() == false) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonContainer.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Adds the cancel button under the same Eds, subscribed and online-purchase condition used by
     * the hide helpers.
     */
    protected void showUnsubscribeButton() {
        transferButton.show();
        if (BackendProxy.isEdsMode() && contentModel.isSubscribed() && contentModel.isOnlinePurchaseEnabled()) {

            showCancelButton();
        }

        if (isTablet() == false) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonContainer.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * topMargin is in pixels and replaces the overlay's params: setData and loadPackageData pass
     * 0, and loadPackageVods passes 100. The list and empty label are hidden while the spinner
     * runs.
     */
    protected void showLoader(final int topMargin) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loaderContainer.setVisibility(View.VISIBLE);
                ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                params.setMargins(0, topMargin, 0, 0);
                loaderContainer.setLayoutParams(params);
                loader.startSpinning();
                recyclerView.setVisibility(INVISIBLE);
                emptyLabel.setVisibility(INVISIBLE);
                loader.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Stores the data and cancels older requests, then acts only when package.priceobjects exists.
     * The first price object's contenttype chooses the branch. Anything other than VIDEO_CHANNEL
     * loads categories for its contentid; VIDEO_CHANNEL lists the cached channel of every price
     * object. Both branches, and the empty-array case, end in refreshButtons. A missing contentid
     * or contenttype throws, and the catch skips the rest, including the button refresh.
     */
    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        this.packageData = data;
        cancelLoading();

        if (data == null) {
            showEmptyState();
            onNoPackageData();
            return;
        }

        contentModel.content = data;
        // Stays hidden until the first category arrives and its title is set.
        header.setVisibility(View.GONE);

        try {
            if (data.has("package")) {
                if (data.getJSONObject("package").has("priceobjects")) {
                    final JSONArray priceObjects = data.getJSONObject("package").getJSONArray("priceobjects");
                    Logger.debug("DEBUG", "VideoPackDetailFragment:data" + priceObjects.length() + "--" + priceObjects);

                    if (priceObjects.length() > 0) {
                        String packageId = priceObjects.getJSONObject(0).getString("contentid");
                        if (!priceObjects.getJSONObject(0).getString("contenttype").equals("VIDEO_CHANNEL")) {
                            // Packages that are not channel packages never offer transfer.
                            hideTransferButton();

                            showLoader(0);
                            // Load categories
                            categoriesRequest = BackendProxy.getInstance().categoryRepository.loadPackageCategories(packageId, new JsonArrayCallback() {
                                @Override
                                public void onResult(JSONArray list) {
                                    Logger.debug("DEBUG", "VideoPackDetailFragment:PackageCategories  :" + list);
                                    try {
                                        if (list != null) {
                                            // With a category restriction, only categories whose
                                            // id is in Theme.allowedCategoryIds are kept; for
                                            // example, a list of three where one id is allowed
                                            // becomes a one-item picker.
                                            boolean restricted = BackendProxy.getInstance().accountInfo.hasCategoryRestriction();
                                            JSONArray data = new JSONArray();
                                            if (restricted) {
                                                for (int i = 0, sz = list.length(); i < sz; i++) {
                                                    JSONObject item = list.optJSONObject(i);
                                                    List<String> listCategory = Arrays.asList(Theme.allowedCategoryIds);
                                                    if (listCategory.contains(item.optString("id"))) {
                                                        JsonUtils.addObject(data, item);
                                                    }
                                                }
                                                list = data;
                                            }
                                            packageCategories = list;
                                            packagePicker.setItems(packageCategories, pickerItems, false, false);

                                            // The first remaining category becomes the selection;
                                            // the header title, picker title and picker selection
                                            // are updated on the UI thread.
                                            if (packageCategories.length() > 0) {
                                                selectedFilter = packageCategories.getJSONObject(0);
                                                Logger.debug("DEBUG", "VideoPackDetailFragment:packageFilter  :" + selectedFilter);
                                                final String filterName = selectedFilter.getString("name");

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        header.setLabelTitle(filterName);
                                                        packagePicker.setPickerTitle(filterName);
                                                        packagePicker.setSelectedItems(new JSONArray().put(selectedFilter));
                                                        header.setVisibility(View.VISIBLE);
                                                    }
                                                });
                                            }

                                            // Loads the VOD list for selectedFilter, and it runs
                                            // even when no category was selected in this reply.
                                            getInitialMovies();
                                        } else {
                                            showErrorAndExit("request_failed");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                            // These run right after the request is sent, not after its reply.
                            channelMode = false;
                            onNoPackageData();
                        } else {
                            JSONArray items = new JSONArray();
                            // A shared ContentModel is reused only to compute posters; its content
                            // is overwritten for each channel, and this local hides the field.
                            ContentModel contentModel = ContentModel.getInstance();
                            for (int i = 0; i < priceObjects.length(); i++) {
                                String id = priceObjects.getJSONObject(i).getString("contentid");
                                JSONObject channel = BackendProxy.getInstance().channelService.getChannelById(id);

                                // Outside Eds mode, a price object whose channel is not cached is
                                // skipped; in Eds mode such entries are also left out of the list.
                                if (channel == null && BackendProxy.isEdsMode() == false) {
                                    continue;
                                }
                                if (channel != null) {
                                    contentModel.content = channel;
                                    contentModel.loadPosters();
                                    // Each listed channel object gets its poster stored under
                                    // channelLogo before the cards bind it.
                                    channel.put("channelLogo", contentModel.posterVm);
                                    items.put(channel);
                                } else if (BackendProxy.isEdsMode() == false) {
                                }
                            }
                            setDataSource(items);

                            channelMode = true;
                            onChannelListLoaded();
                        }
                    } else {
                        Logger.debug("DEBUG", "VideoPackDetailFragment:priceObjects :NO :" + priceObjects);
                        hideTransferButton();
                        channelMode = false;
                        // An empty array leads setDataSource to show the empty state.
                        setDataSource(new JSONArray());
                        onChannelListLoaded();
                    }
                    refreshButtons();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread. Null or empty input shows the empty state and keeps the old items;
     * otherwise the adapter's array is replaced and the list is shown.
     */
    public void setDataSource(final JSONArray dataSource) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dataSource == null || dataSource.length() == 0) {
                    showEmptyState();
                } else {
                    adapter.items = dataSource;
                    adapter.notifyDataSetChanged();
                    showList();
                }
            }
        });
    }

    public void setIsSubscriptionPage(boolean value) {
        subscriptionPage = value;
    }

    /**
     * Starts from contentModel.isSubscribed. In Eds mode after loadPackageData, that flag is
     * turned false when neither a cached subscription object nor productManager.hasSubscriptionFor
     * exists for the id. Subscribed packages hide buy and then check the device: when
     * onServerReply is set or the package is subscribed, the current device id is looked up in
     * getSubscribedChannels. Unsubscribed packages show only a full-width buy button.
     */
    protected void setSubscriptionButtons(boolean onServerReply) {
        boolean subscribed = contentModel.isSubscribed();
        if (BackendProxy.isEdsMode() && dataLoaded) {
            // Check if we do have the subscription info in the cached object
            if (subscribed && contentModel != null && contentModel.content != null) {
                JSONObject usedData = BackendProxy.getInstance().productManager.getSubscription(contentModel.content);
                if (usedData == null) {
                    String id = contentModel.content.optString("id");
                    // No cached subscription
                    if (BackendProxy.getInstance().productManager.hasSubscriptionFor(id) == false) {
                        subscribed = false;
                    }
                }
            }
        }

        if (subscribed) {
            transferButton.setTexts(localize("transfer"), localize("subscription"));
            cancelButton.setTexts(localize("cancel_option"), localize("subscription"));
            cancelButton.setColors(Color.RED, Color.RED);
            hideBuyButton();

            boolean subscribedUI = false;

            String deviceId = BackendProxy.getInstance().getDeviceId();

            // Without that condition, or with an empty device list, transfer stays hidden even
            // though the package is subscribed.
            if (onServerReply || BackendProxy.getInstance().productManager.isSubscribedPackage(contentModel.content)) {
                JSONArray devices = BackendProxy.getInstance().productManager.getSubscribedChannels(contentModel.getId());

                if (devices != null && devices.length() > 0) {
                    for (int i = 0, sz = devices.length(); i < sz; i++) {
                        String currentDeviceId = devices.optString(i);
                        if (currentDeviceId.equals(deviceId)) {
                            subscribedUI = true;
                            break;
                        }
                    }
                    // When the current device is not in the list, Eds mode still offers transfer
                    // (to pull the package back) and buy is shown next to it. Outside Eds mode,
                    // only buy is shown.
                    if (subscribedUI) {
                        showUnsubscribeButton();
                    } else {
                        if (BackendProxy.isEdsMode()) {
                            showUnsubscribeButton();
                        } else {
                            hideTransferButton();
                        }

                        // The second label line is the package price text followed by " / month".
                        buyButton.setTexts(localize("subscribe"), contentModel.getPackagePriceText() + " / month");
                        showSubscribeButton();
                    }
                } else {
                    hideTransferButton();
                }
            } else {
                hideTransferButton();
            }
        } else {
            buyButton.setTexts(localize("subscribe"), contentModel.getPackagePriceText() + " / month");
            hideTransferButton();
            showSubscribeButton();
        }

        // Adjust button layout
        int h = dpToPx(60);
        int margin = dpToPx(15);

        if (buyButton.isHidden() == false && transferButton.isHidden() == false) {
            // Two buttons share the row equally with three margins: on a 1080px screen with margin
            // 45px, w = (1080 - 135) / 2 = 472 after integer division, and the right button starts
            // at 472 + 45 = 517. Tablets use a fixed 180dp instead.
            int w = (getScreenWidth() - 3 * margin) / 2;
            if (isTablet()) {
                w = dpToPx(180);
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
            layoutParams.leftMargin = 0;
            buyButton.setLayoutParams(layoutParams);

            layoutParams = new FrameLayout.LayoutParams(w, h);
            layoutParams.leftMargin = w + (0) + margin;
            transferButton.setLayoutParams(layoutParams);
        } else if (buyButton.isHidden() == true || transferButton.isHidden() == true) {
            // With buy hidden: transfer alone goes full width, transfer with cancel puts cancel
            // left and transfer right, and cancel alone goes full width.
            if (buyButton.isHidden() == true) {
                if (cancelButton.isHidden()) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                    transferButton.setLayoutParams(layoutParams);
                }
                if (transferButton.isHidden() == false) {
                    int w = (getScreenWidth() - 3 * margin) / 2;
                    if (isTablet()) {
                        w = dpToPx(180);
                    }

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
                    layoutParams.leftMargin = 0;
                    cancelButton.setLayoutParams(layoutParams);

                    layoutParams = new FrameLayout.LayoutParams(w, h);
                    layoutParams.leftMargin = w + (0) + margin;
                    transferButton.setLayoutParams(layoutParams);
                } else {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                    cancelButton.setLayoutParams(layoutParams);
                }
            } else if (transferButton.isHidden() == true) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                buyButton.setLayoutParams(layoutParams);
            }
        }

        // Last pass so that transfer alone always ends up full width, whichever branch ran above.
        if (transferButton.isHidden() == false) {
            if (cancelButton.isHidden() && buyButton.isHidden()) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                transferButton.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Hides only the overlay and stops the spinner; the list becomes visible only through
     * showList.
     */
    protected void hideLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loaderContainer.setVisibility(INVISIBLE);
                loader.stopSpinning();
            }
        });
    }

    /**
     * Only the main profile may subscribe, and only packages with online purchase enabled open the
     * purchase screen. That screen gets getData(), requires confirmation, and on success runs
     * PurchaseResultHandler, which refreshes this view. Otherwise a message names the package
     * through the $name placeholder.
     */
    protected void onBuyClicked() {

        if (BackendProxy.getInstance().accountInfo == null || !BackendProxy.getInstance().accountInfo.isMainProfile()) {
            showPopupMessage(localize("only_admin_can_subscribe"), false);

        } else if (contentModel.isOnlinePurchaseEnabled()) {

            // A package with one specific display name gets a fixed message instead of the
            // purchase screen.
            if (contentModel.getDisplayName() != null && contentModel.getDisplayName().equals("STARZ Play Arabic")) {

                showMessage("package_0_price");

            } else {
                PackageSubscriptionView packageSubscriptionFragment = new PackageSubscriptionView(getContext());
                JSONObject data = getData();
                packageSubscriptionFragment.setData(data);
                packageSubscriptionFragment.requiresConfirm = true;
                packageSubscriptionFragment.callback = new PurchaseResultHandler(VideoPackDetailView.this, data);
                pushComponent(packageSubscriptionFragment, true);
            }
        } else {
            showPopupMessage(localize("online_purchase_not_available").replace("$name", contentModel.getDisplayName()), false);
        }
    }

    /**
     * Only the main profile may transfer. If the current device is not among the package's
     * subscribed devices, or the list is null, a yes/no popup asks to pull the package back and
     * then requests the transfer to this device without opening the transfer screen. Otherwise the
     * transfer screen opens so a device can be chosen.
     */
    protected void onTransferClicked() {

        if (BackendProxy.getInstance().accountInfo == null || !BackendProxy.getInstance().accountInfo.isMainProfile()) {
            showPopupMessage(localize("only_admin_can_transfer"), false);
        } else {
            final TransferView transferView = new TransferView(getContext());
            final JSONObject data = getData();
            transferView.setData(data);

            transferView.listener = new TransferView.TransferListener() {
                @Override
                public void onTransferSucceeded(final String newDeviceId) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Writes the new device id into the same object returned by getData,
                            // then redraws the buttons and list, notifies the listener and
                            // confirms with a popup.
                            JsonUtils.putString(data, "deviceId", newDeviceId);
                            refreshButtons();
                            adapter.notifyDataSetChanged();
                            if (detailListener != null) {
                                detailListener.onDeviceChanged(newDeviceId);
                            }
                            App.instance.showPopup(localize("service_has_been_transferred"), true);
                        }
                    });
                }

                @Override
                public void onTransferFailed() {
                    // no-op
                }
            };

            JSONArray devices = BackendProxy.getInstance().productManager.getSubscribedChannels(contentModel.getId());
            String deviceId = BackendProxy.getInstance().getDeviceId();
            boolean subscribedUI = false;

            if (devices != null) {
                for (int i = 0; i < devices.length(); i++) {
                    String currentDeviceId = devices.optString(i);
                    if (currentDeviceId.equals(deviceId)) {
                        subscribedUI = true;
                        break;
                    }
                }
            }

            if (subscribedUI == false) {
                PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(getContext())
                        .setTextsWithCancel(localize("pull_back_package"), localize("yes"), localize("no")).setListener(new PopupFactory.PopupListener() {
                            @Override
                            public void onConfirm(PopupFactory.BasePopup popup) {
                                transferView.requestTransfer(deviceId);
                            }

                            @Override
                            public void onDismiss(PopupFactory.BasePopup popup) {
                                // no-op
                            }
                        }).showAnimated());
            } else {
                pushComponent(transferView, true);
            }
        }
    }

    /**
     * Resets and hides the navigation bar and sets the title from the data's name. The layout is
     * rebuilt if the language changed since the last pass. An animated appearance refreshes the
     * list and buttons; a non-animated one with autoLoad off records a browse for the package id,
     * if there is one.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        this.mNavigationView.resetLayout();
        this.mNavigationView.hideNavBar();
        try {
            if (getData() != null && getData().has("name")) {
                if (mNavigationView != null) {
                    mNavigationView.setTitle(getData().getString("name"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isArabic = isArabic();
        if (wasArabic != isArabic) {
            setLayout(isArabic);
            wasArabic = isArabic;
        }

        if (animated) {
            adapter.notifyDataSetChanged();
            refreshButtons();
        } else if (autoLoad == false) {
            String packageId = getPackID();
            if (packageId != null) {
                PageTracker.trackBrowse(packageId, null);
            }
        }
    }

    /**
     * Code 0 marks the model unsubscribed with processing 0, and the three in-progress codes give
     * processing 1 while leaving the subscribed flag alone. Then it reloads productManager, stores
     * the processing state on the package, clears channel flags in channel mode and recomputes the
     * cancel button's enabled state.
     */
    protected void onCancelResult(int code) {
        int processing = 0;

        if (code == 0) {
            contentModel.setSubscribed(0);
        } else if (code == 85983479 || code == 85983540 || code == 85983429) {
            processing = 1;
        }

        BackendProxy.getInstance().productManager.reload();
        BackendProxy.getInstance().productManager.updateSubscription(contentModel.content, processing);

        if (channelMode) {
            markChannelsSubscribed(contentModel.content);
        }

        refreshSubscriptionState();
    }

    /**
     * Writes the same issubscribed value into every list item and redraws them: 1 after a purchase
     * or transfer, 0 after a cancel. An empty list does nothing.
     */
    protected void updateSubscribedFlags(int value) {
        JSONArray items = adapter.items;
        if (items != null && items.length() > 0) {
            for (int i = 0, sz = items.length(); i < sz; i++) {
                JSONObject item = items.optJSONObject(i);
                JsonUtils.putInt(item, "issubscribed", value);
            }
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onRightTap() {
        showPackagePicker();
    }

    /**
     * Binds each JSON item to a ContentItemView card; getItem returns null when the position does
     * not hold a JSON object.
     */
    public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder> {

        public JSONArray items = new JSONArray();

        public JSONObject getItem(int position) {
            try {
                return items.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onBindViewHolder(ChannelHolder holder, int position) {
            try {
                JSONObject item = items.getJSONObject(position);
                holder.card.setData(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Every holder gets the subscriptionPage value current at creation time; holders that
         * RecyclerView reuses keep their original setting.
         */
        @Override
        public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ContentItemView view = new ContentItemView(getContext());
            view.setIsSubscribeView(subscriptionPage);
            return new ChannelHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        /**
         * The cast works because onCreateViewHolder only ever creates ContentItemView instances.
         */
        public class ChannelHolder extends RecyclerView.ViewHolder {
            ContentItemView card;

            public ChannelHolder(View itemView) {
                super(itemView);
                card = (ContentItemView) itemView;
            }
        }
    }

    /**
     * Implemented by the owner of this view to follow subscription and device changes; see
     * detailListener for which action calls which method.
     */
    public interface SubscriptionListener {
        void onSubscribe(JSONObject data);

        void onUnsubscribe(JSONObject data);

        void onDeviceChanged(String newDeviceId);
    }

}
