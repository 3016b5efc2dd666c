/*
 * Shows a screen for renting, buying or prebooking one content item. The user sees a price label,
 * a fixed payment choice, a quality picker, a price line and an action button. Callers set content
 * with setContent and, in EDS mode, product lists with setAllAvailableProducts; viewWillAppear
 * then calls refreshPricing. refreshPricing fills priceObjectId, priceObjectType and continueable
 * from productJson; outside EDS mode it fetches them first. Tapping the button leads to
 * showRentConfirm, then an optional PIN popup checked by verifyPin, then requestRent, which calls
 * rentProduct and then purchase; handleRentResult notifies the delegate and pops the view. The
 * in-flight calls are held in pendingCall and pinCheckRequest so cancelLoading can stop them.
 */
package ae.quavivik.elifeon.views.common;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.SelectorButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import app.util.Logger;
import app.util2.Md5Codes;
import config.Theme;
import app.api.ApiClient;
import ui.loading.ProcessingSpinner;
import util.JsonUtils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PickerListener so the quality picker reports back through onDone and onCancel;
 * setAllAvailableProducts registers this view as the picker's listener.
 */
public class RentView extends UIComponent implements PickerComponent.PickerListener {

    /**
     * Product descriptor that supplies the price object fields for the rent call. It is replaced
     * by the chosen quality option in refreshPricing or by the product fetch outside EDS mode, and
     * is saved to productManager after a successful rent.
     */
    public JSONObject productJson;
    /**
     * Switches between rent and buy (EST) filtering and wording. It is reset to false whenever the
     * view disappears without pausing, so callers must set it again before each showing.
     */
    public boolean buyMode;
    private LinearLayout contentLayout;
    private ProcessingSpinner loadingSpinner;

    /**
     * These three values are passed unchanged to rentProduct, so refreshPricing must have filled
     * them before requestRent runs.
     */
    private String priceObjectId;
    private String priceObjectType;
    private int continueable;
    private FormLabel rentLabel;
    private SelectorButton paymentSelector;
    private SelectorButton qualitySelector;
    private SelectorButton priceSelector;

    private ETButton rentButton;
    private ContentModel contentModel;

    /**
     * Starts empty and is used as the navigation title until refreshPricing copies the content's
     * display name into it.
     */
    private String displayName = "";
    private String productId;
    /**
     * A positive index prices the label through contentModel.formatPrice; zero or a negative value
     * falls back to the default price text.
     */
    private int priceIndex;
    /**
     * Built anew by setAllAvailableProducts when it gets a non-empty list; buildProductOption
     * appends every option it fills to this array.
     */
    private JSONArray qualityOptions;
    private JSONArray allProducts;
    /**
     * Non-null only while a PIN verification is pending. PinCheckCallback drops any result that
     * arrives after cancelLoading has cleared it.
     */
    ApiClient pinCheckRequest;

    private RentDelegate delegate;
    /**
     * Holds whichever backend call is in flight: the product fetch, rentProduct, or the purchase
     * that follows it. cancelLoading cancels it.
     */
    private ApiClient pendingCall;

    private final boolean rentEnabled;
    private JSONArray rentedMediaIds;
    /**
     * Lowest price among timelist products in EDS mode; 0 means no price was found. Whenever it is
     * positive, it overrides the label price in refreshPricing.
     */
    private double startingPrice;
    private PopupFactory.BasePopup pinPopup;
    /**
     * Options from the productId-shaped products that match the current mode. The rent button
     * compares its size with qualityOptions to pick which toast to show.
     */
    private JSONArray estOptions;

    /**
     * First entry of the purchase response; it is handed to the delegate on success and stays null
     * if purchase returned nothing.
     */
    private JSONObject rentedProduct;

    public RentView(@NonNull Context context) {
        super(context);
        rentEnabled = false;
    }

    /**
     * Resets the quality label, then shows the content's own quality text when there is at most
     * one product. If the picker has a selection, the price selector is shown and the label takes
     * the option's name; otherwise the price selector is hidden.
     */
    private void updateQualityLabel() {
        String label;

        qualitySelector.setLabel("video_quality", localize("choose_cap"));

        if (contentModel != null) {
            // Zero or one product means nothing to choose, so the content's quality text stands in
            // for the "choose" prompt.
            if (allProducts == null || allProducts.length() == 0 || allProducts.length() == 1) {
                label = contentModel.getQualityText();
                qualitySelector.setLabel("video_quality", label);
            }
        }

        JSONArray selectedArray = qualitySelector.getSelectedItems();

        if (selectedArray != null && selectedArray.length() != 0) {
            priceSelector.setVisibility(VISIBLE);
            JSONObject firstProduct = selectedArray.optJSONObject(0);
            if (firstProduct != null) {
                String productName = firstProduct.optString("name");
                if (!productName.isEmpty()) {
                    qualitySelector.setLabel("video_quality", productName);
                }
            }
        } else {
            priceSelector.setVisibility(INVISIBLE);
            // Restores the prompt only when there is a real choice; with a single product the
            // quality text from above stays.
            if (allProducts != null && allProducts.length() > 1)
                qualitySelector.setLabel("video_quality", localize("choose_cap"));
        }
    }

    /**
     * True only when the first selected option's productId differs from the productId last priced.
     * For example, a stored "A" and a selected "B" returns true, and viewWillAppear reprices. No
     * selection counts as unchanged.
     */
    private boolean hasSelectionChanged() {
        JSONArray selected = qualitySelector.getSelectedItems();
        if (selected == null || selected.length() <= 0) return false;
        JSONObject sel = selected.optJSONObject(0);
        if (sel == null) return false;
        String selProd = sel.optString("productId");
        return !selProd.equals(productId);
    }

    /**
     * Turns one product into a picker option {name, value, productId, price, product} and appends
     * it to qualityOptions. The product can come in two shapes: one with a restrictionList and one
     * linked to a media entry by mediaId. Null input returns null. A non-null product that matches
     * neither shape, or is filtered out, returns an empty object that is not added.
     */
    private JSONObject buildProductOption(JSONObject prod) {
        JSONObject option = null;

        if (prod != null) {
            option = new JSONObject();
            String prodName;
            String prodId;
            JSONArray rList = prod.optJSONArray("restrictionList");

            // The resolution code is the first value of the first restriction's "v" array: 0 gives
            // hd, 1 sd, 2 3d, 3 4k.
            if (rList != null && rList.length() > 0) {
                JSONObject rValueItem = rList.optJSONObject(0);
                JSONArray resArray = rValueItem.optJSONArray("v");
                if (resArray != null && resArray.length() > 0) {
                    int resolutionValue = resArray.optInt(0);
                    // Any code outside 0..3 keeps the hd name while its raw value is stored.
                    prodName = localize("hd_quality");
                    switch (resolutionValue) {
                        case 0:
                            prodName = localize("hd_quality");
                            break;
                        case 1:
                            prodName = localize("sd_quality");
                            break;
                        case 2:
                            prodName = localize("3d_quality");
                            break;
                        case 3:
                            prodName = localize("4k_quality");
                            break;
                    }

                    // The EST flag is accepted under either key spelling; a value of 1 marks the
                    // product as EST.
                    boolean isEST = false;
                    if (prod.has("isEST") && prod.optInt("isEST") == 1) {
                        isEST = true;
                    } else if (prod.has("isEst") && prod.optInt("isEst") == 1) {
                        isEST = true;
                    }

                    // In rent mode every product here becomes an option; in buy mode only EST
                    // products do, and only while Theme.estDisabled is false.
                    if (!buyMode || (isEST && !Theme.estDisabled)) {
                        JsonUtils.putString(option, "name", prodName);
                        JsonUtils.putInt(option, "value", resolutionValue);
                        // This shape carries its identifier in "id", while the mediaId shape below
                        // reads "productId".
                        prodId = prod.optString("id");
                        JsonUtils.putString(option, "productId", prodId);
                        String prodPrice = prod.optString("price");
                        JsonUtils.putString(option, "price", prodPrice);
                        JsonUtils.putObject(option, "product", prod);
                        JsonUtils.addObject(qualityOptions, option);
                    }
                }
            } else if (prod.has("mediaId")) {
                // Finds the media entry whose id equals the product's mediaId and maps its
                // nDefinition onto the same codes as the restriction path. For example,
                // nDefinition 2 becomes value 3 with the 4k name. Unlisted definitions keep their
                // raw value and an empty name.
                JSONArray mediaArray = contentModel.getMediaList();

                if (mediaArray != null && mediaArray.length() > 0) {
                    int size = mediaArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject mediaItem = mediaArray.optJSONObject(i);

                        if (mediaItem != null && mediaItem.optString("id").equals(prod.optString("mediaId"))) {
                            // A matching media entry without nDefinition adds no option, but the
                            // search still stops at the first match.
                            if (mediaItem.has("nDefinition")) {
                                int mediaDefinition = mediaItem.optInt("nDefinition");
                                prodName = "";
                                int resolutionVal = mediaDefinition;
                                switch (mediaDefinition) {
                                    case 1:
                                        prodName = localize("hd_quality");
                                        resolutionVal = 0;
                                        break;
                                    case 2:
                                        resolutionVal = 3;
                                        prodName = localize("4k_quality");
                                        break;
                                    case 0:
                                        resolutionVal = 1;
                                        prodName = localize("sd_quality");
                                        break;
                                }

                                JsonUtils.putString(option, "name", prodName);
                                JsonUtils.putInt(option, "value", resolutionVal);
                                prodId = prod.optString("productId");
                                JsonUtils.putString(option, "productId", prodId);
                                String prodPrice = prod.optString("price");
                                JsonUtils.putString(option, "price", prodPrice);
                                JsonUtils.putObject(option, "product", prod);
                                JsonUtils.addObject(qualityOptions, option);
                            }
                            break;
                        }
                    }
                }
            }
        }

        return option;
    }

    /**
     * Runs requestRent directly when already on the main thread, otherwise posts it. It is reached
     * both from the UI thread and from PinCheckResult.
     */
    final void startRentRequest() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            requestRent();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestRent();
                }
            });
        }
    }

    /**
     * Runs on the UI thread. Retcode 0 notifies the delegate with rentedProduct and closes the
     * view; other codes show a popup. A result without "retcode" makes getInt throw, so only a
     * stack trace is printed, after the spinner is already hidden.
     */
    private void handleRentResult(final JSONObject result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();

                try {
                    if (result.getInt("retcode") == 0) {
                        if (delegate != null) delegate.onRentComplete(rentedProduct);
                        popComponent(true);
                    } else {
                        String message;
                        if (result.optInt("retcode") == 155020086) {
                            String contentName = null;
                            if (contentModel != null) {
                                contentName = contentModel.getDisplayName();
                            }
                            if (contentName == null) {
                                contentName = "";
                            }
                            // The localized template's $name is replaced with the content's
                            // display name, or with an empty string when there is none.
                            message = localize("error_155020086").replace("$name", contentName);
                            showPopupMessage(message, false, true);
                        } else if (result.getInt("retcode") == 85983264) {
                            // Passes a key, so localizeMsg is true here.
                            showPopupMessage("quota_error", true, true);
                        } else {
                            // Built text is shown as is, without localization.
                            message = "Unable to Rent / Error Code " + result.getInt("retcode");
                            showPopupMessage(message, false, true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Offers to change the default PIN. A successful change in ChangePinView returns to
     * showRentConfirm, which asks for the new PIN before renting; cancelling leaves the rent
     * unstarted.
     */
    final void showSetPinPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                PopupManager.getInstance().show(PopupFactory.createConfirmPopup(RentView.this.getContext())
                        .withButtons(localize("change_default_pin_code"), localize("ok"), localize("cancel"))
                        .withListener(new PopupFactory.PopupListener() {
                            @Override
                            public void onOk(PopupFactory.BasePopup popup) {
                                ChangePinView changePinView = new ChangePinView(RentView.this.getContext());
                                changePinView.resultListener = new ChangePinView.ResultListener() {
                                    @Override
                                    public void onResult(boolean passed) {
                                        if (passed) {
                                            showRentConfirm();
                                        }
                                    }
                                };
                                RentView.this.pushComponent(changePinView, true);
                            }

                            @Override
                            public void onCancel(PopupFactory.BasePopup popup) {
                            }
                        }).build());
            }
        });
    }

    /**
     * The message is a localization key.
     */
    final void showPinError(String message) {
        showErrorMessage(message, true);
    }

    /**
     * Error popups pass asFlag false, while rent result messages pass true.
     */
    private void showErrorMessage(String msg, boolean localizeMsg) {
        showPopupMessage(msg, localizeMsg, false);
    }

    /**
     * localizeMsg decides whether msg is a key or final text; asFlag is passed through to
     * PopupManager.show.
     */
    private void showPopupMessage(String msg, boolean localizeMsg, boolean asFlag) {
        // Localization happens on the calling thread; only the popup itself is posted to the UI
        // thread.
        final String s;
        if (localizeMsg) s = localize(msg);
        else s = msg;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the spinner first so the popup is not shown over a loading state.
                hideLoading();

                PopupManager.getInstance().show(PopupFactory.createMessagePopup(RentView.this.getContext())
                        .withMessage(s, localize("ok"))
                        .withListener(new PopupFactory.PopupListener() {
                            @Override
                            public void onOk(PopupFactory.BasePopup popup) {
                            }

                            @Override
                            public void onCancel(PopupFactory.BasePopup popup) {
                            }
                        }).build(), asFlag);
            }
        });
    }

    /**
     * The title prefers prebook, then buy, then rent. With a PIN enabled on the account, the rent
     * starts only after PinEntryCallback and PinCheckResult accept the PIN; otherwise it starts at
     * once.
     */
    private void showRentConfirm() {
        String title = localize("rent");
        if (contentModel != null && contentModel.isPrebook()) {
            title = localize("prebook");
        } else if (buyMode) {
            title = localize("buy");
        }

        if (BackendProxy.getInstance().accountInfo.isPinEnabled()) {
            PopupManager.getInstance().show(pinPopup = PopupFactory.createPinPopup(getContext())
                    .withButtons(title, localize("ok"), localize("cancel"))
                    .withListener(new PinEntryCallback(this)).build());
        } else {
            startRentRequest();
        }
    }

    /**
     * Shows the spinner and sends rentProduct with the price object fields from refreshPricing. On
     * success it saves productJson and calls purchase for the content, and the outcome ends in
     * handleRentResult.
     */
    private void requestRent() {
        showLoading();
        // The payment value must parse as an integer. refreshPricing preselects the bill option
        // with value 1, which maps to -1 below; only value 2 is sent unchanged.
        int payType = Integer.parseInt(paymentSelector.getFirstSelectedValue());
        if (payType == 2) payType = 2;
        else payType = -1;
        pendingCall = BackendProxy.getInstance().subscriptionManager.rentProduct(productId, priceObjectId, priceObjectType, continueable, payType,
                new JsonObjectCallback() {

                    @Override
                    public void onResult(final JSONObject result) {
                        // Cleared first so a later cancelLoading does not cancel a call that has
                        // already answered.
                        pendingCall = null;
                        Logger.debug("DEBUG", "RentVODFragmnet" + "--," + "getRentSubscribe" + "--" + priceObjectId + "--" + result);
                        if (result != null) {
                            if (result.has("retcode")) {
                                int retCode = result.optInt("retcode");
                                // Success is decided by the rentProduct retcode: handleRentResult
                                // receives this result, not the purchase response, which only
                                // supplies rentedProduct.
                                if (retCode == 0) {

                                    JSONArray array = new JSONArray();
                                    JSONObject rentObj = new JSONObject();
                                    JsonUtils.putString(rentObj, "type", contentModel.getRawType());
                                    JsonUtils.putString(rentObj, "id", contentModel.getContentIdString());

                                    array.put(rentObj);

                                    BackendProxy.getInstance().productManager.save(
                                            contentModel.getId(), productJson);
                                    // Reusing pendingCall lets cancelLoading also stop the
                                    // purchase step.
                                    pendingCall = BackendProxy.getInstance().contentService.purchase(array, new JsonArrayCallback() {
                                        @Override
                                        public void onResult(JSONArray array) {
                                            if (array != null && array.length() > 0) {
                                                rentedProduct = array.optJSONObject(0);
                                            }
                                            handleRentResult(result);
                                        }
                                    });

                                } else {
                                    handleRentResult(result);
                                }
                            } else {
                                handleRentResult(result);
                            }

                        } else {
                            // The text is already localized, so it is passed with localizeMsg
                            // false.
                            showErrorMessage(localize("rent_failed"), false);
                        }
                    }
                }, contentModel);

    }

    /**
     * Must be called before the view appears, since viewWillAppear reads contentModel. The product
     * given here may later be replaced by the chosen quality option in refreshPricing.
     */
    public void setContent(ContentModel content, String product, int index) {
        productId = product;
        contentModel = content;
        priceIndex = index;
    }

    /**
     * The content stays hidden while the spinner runs; hideLoading reverses both steps.
     */
    protected void showLoading() {
        loadingSpinner.show();
        contentLayout.setVisibility(INVISIBLE);
    }

    @Override
    public void onCancel() {}

    /**
     * Only toggles the price line and label. It does not reprice; repricing waits for
     * viewWillAppear, whose hasSelectionChanged check notices a new product.
     */
    @Override
    public void onDone(JSONArray dataArray) {
        if (dataArray != null && dataArray.length() > 0) {
            priceSelector.setVisibility(VISIBLE);
        } else {
            priceSelector.setVisibility(INVISIBLE);
            qualitySelector.setLabel("video_quality", localize("choose_cap"));
        }
    }

    /**
     * Both pending calls are cancelled and cleared. Clearing pinCheckRequest also makes a late
     * PinCheckCallback return without acting.
     */
    @Override
    public void cancelLoading() {
        super.cancelLoading();
        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }

        if (pinCheckRequest != null) {
            pinCheckRequest.cancel();
            pinCheckRequest = null;
        }
    }

    public JSONArray getRentedMediaIds() {
        return rentedMediaIds;
    }

    /**
     * Applies a PIN check result on the UI thread. Retcode 0 stores the raw PIN when its code
     * differs from the stored one. PIN "1111" is then diverted, either to a kid-profile message or
     * to the set-PIN prompt; any other PIN starts the rent. A null result or a non-zero code shows
     * pincode_error.
     */
    class PinCheckResult implements Runnable {

        final PinCheckCallback cb;
        final JSONObject result;

        PinCheckResult(PinCheckCallback cb, JSONObject result) {
            this.cb = cb;
            this.result = result;
        }

        @Override
        public void run() {
            if (result != null && result.has("retcode") && result.optInt("retcode") == 0) {
                if (!cb.storedHash.equals(cb.newHash)) {
                    BackendProxy.getInstance().accountInfo.savePin(cb.rawPin);
                }
                // In a kid profile this PIN only hides the spinner and shows a message, so no rent
                // is started.
                if (cb.rawPin.equals("1111")) {
                    boolean isKidProfile = BackendProxy.getInstance().accountInfo.isKidProfile();
                    if (isKidProfile) {
                        cb.entryCallback.rentView.hideLoading();
                        App.instance.showPopup(cb.entryCallback.rentView.localize("kid_profile_rent_1111"), true);
                    } else {
                        cb.entryCallback.rentView.showSetPinPopup();
                    }
                } else {
                    cb.entryCallback.rentView.startRentRequest();
                }
            } else {
                cb.entryCallback.rentView.showPinError("pincode_error");
            }
        }
    }

    /**
     * Carries the entered PIN and both codes from PinEntryCallback to PinCheckResult. Results may
     * arrive on any thread, so handling is posted to the UI thread.
     */
    class PinCheckCallback implements JsonObjectCallback {

        final PinEntryCallback entryCallback;
        final String storedHash;
        final String newHash;
        final String rawPin;

        PinCheckCallback(PinEntryCallback callback, String storedv, String newv, String rawpin) {
            entryCallback = callback;
            storedHash = storedv;
            newHash = newv;
            rawPin = rawpin;
        }

        @Override
        public void onResult(final JSONObject result) {
            // A cleared request means it was cancelled or already handled. Clearing it here makes
            // a second delivery a no-op.
            if (entryCallback.rentView.pinCheckRequest == null) return;

            entryCallback.rentView.pinCheckRequest = null;

            entryCallback.rentView.runOnUiThread(new PinCheckResult(this, result));
        }

    }


    /**
     * Validates PIN popup input. Empty input shows an error at once. Otherwise it computes
     * Md5Codes.shortCode of the PIN, reads the stored code and starts verifyPin, keeping the
     * returned call in pinCheckRequest, which PinCheckCallback requires to be non-null.
     */
    class PinEntryCallback implements PopupFactory.PopupListener {

        final RentView rentView;

        PinEntryCallback(RentView v) {
            rentView = v;
        }

        @Override
        public void onOk(PopupFactory.BasePopup popup) {
            String pincode = popup.getInputText();
            if (pincode == null || pincode.isEmpty()) {
                rentView.showPinError("pincode_error");
            } else {
                String newHash = Md5Codes.shortCode(pincode);
                String storedHash = BackendProxy.getInstance().accountInfo.getStoredPinHash();
                rentView.showLoading();

                rentView.pinCheckRequest = BackendProxy.getInstance().contentService.verifyPin(newHash, true,
                        new PinCheckCallback(this, storedHash, newHash, pincode));
            }
        }

        @Override
        public void onCancel(PopupFactory.BasePopup popup) {
        }
    }


    // INIT
    @Override
    protected void init(Context context) {
        // Builds the spinner and the vertical content column of label, three selectors and button.
        // The column starts invisible and becomes visible only through hideLoading.
        super.init(context);
        buyMode = false;

        rentLabel = new FormLabel(context);
        paymentSelector = new SelectorButton(context);
        qualitySelector = new SelectorButton(context);
        priceSelector = new SelectorButton(context);

        rentButton = new ETButton(context);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        loadingSpinner = ProcessingSpinner.create(context);
        addView(loadingSpinner);

        FrameLayout.LayoutParams flp;
        // Tablets get a centred 320dp column; phones span the width with 15dp side margins. Both
        // have a 50dp top margin.
        if (isTablet()) {
            flp = new FrameLayout.LayoutParams(dpToPx(320), FrameLayout.LayoutParams.WRAP_CONTENT);
            flp.gravity = Gravity.CENTER_HORIZONTAL;
            flp.setMargins(0, dpToPx(50), 0, 0);
        } else {
            flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            flp.gravity = Gravity.CENTER_HORIZONTAL;
            flp.setMargins(dpToPx(15), dpToPx(50), dpToPx(15), 0);
        }
        contentLayout.setLayoutParams(flp);

        LinearLayout.LayoutParams rentLabelParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rentLabelParams.setMargins(0, dpToPx(25), 0, dpToPx(25));
        rentLabelParams.gravity = Gravity.CENTER_HORIZONTAL;

        rentLabel.setLayoutParams(rentLabelParams);
        // Placeholder text that refreshPricing replaces.
        rentLabel.setText("Rent for 24h from ...");

        // One params object sizes all three selectors to full width and 50dp high.
        LinearLayout.LayoutParams ib = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        ib.gravity = Gravity.CENTER_HORIZONTAL;
        paymentSelector.setLayoutParams(ib);
        paymentSelector.setDividers(true, false);

        qualitySelector.setLayoutParams(ib);
        priceSelector.setLayoutParams(ib);

        // The payment selector only displays the choice; it has no arrow and takes no taps.
        paymentSelector.hideArrow();
        paymentSelector.setClickable(false);

        LinearLayout.LayoutParams rentButtonParams = new LinearLayout.LayoutParams(dpToPx(140), dpToPx(50));
        rentButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        rentButtonParams.setMargins(0, dpToPx(50), 0, 0);
        rentButton.setLayoutParams(rentButtonParams);
        rentButton.setText(localize("rent"));

        // In EDS mode a single option proceeds without a selection. Several options with none
        // chosen show a toast: no_product_for_rent when estOptions is non-empty and as long as
        // qualityOptions, otherwise please_choose_media_content. Outside EDS mode every tap goes
        // to confirmation.
        rentButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent uiComponent) {
                if (BackendProxy.isEdsMode()) {
                    JSONArray selectedProducts = qualitySelector.getSelectedItems();
                    JSONArray dataArray = qualitySelector.getDataArray();
                    if (dataArray != null && dataArray.length() == 1) {
                        showRentConfirm();
                    } else if (selectedProducts == null || selectedProducts.length() == 0) {
                        if (estOptions != null && qualitySelector != null && estOptions.length() > 0 && estOptions.length() == qualityOptions.length())
                            App.instance.showToast(localize("no_product_for_rent"));
                        else
                            App.instance.showToast(localize("please_choose_media_content"));
                    } else {
                        showRentConfirm();
                    }
                } else {
                    showRentConfirm();
                }
            }
        });

        contentLayout.addView(rentLabel);
        contentLayout.addView(paymentSelector);
        contentLayout.addView(qualitySelector);
        contentLayout.addView(priceSelector);
        contentLayout.addView(rentButton);

        addView(contentLayout);

        contentLayout.setVisibility(INVISIBLE);
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        Logger.debug("RentView", "onConfigurationChanged");
    }

    /**
     * Action 0 publishes CLOSE_KEYBOARD and pops this view; other actions go only to the
     * superclass.
     */
    @Override
    public void onNavBarClick(int action, JSONObject fragDesc) {
        super.onNavBarClick(action, fragDesc);
        if (action == 0) {
            EventBus.publish("CLOSE_KEYBOARD");
            this.popComponent(true);
        }
    }

    /**
     * Called on the UI thread once the price object fields are set; here it just reveals the
     * content.
     */
    protected void onPricesLoaded() {
        hideLoading();
    }

    /**
     * Shows the spinner and rebuilds the label, payment options and price line. The template key
     * depends on prebook, buy or rent, with starting-price variants in EDS mode. $price is filled
     * from the selected option, else from priceIndex or the default text, and a positive
     * startingPrice then overrides it.
     */
    protected void refreshPricing() {

        showLoading();
        updateQualityLabel();

        if (contentModel != null) {

            String priceText;
            if (priceIndex > 0) {
                priceText = contentModel.formatPrice(priceIndex);
            } else {
                priceText = contentModel.getDefaultPriceText();
            }

            String template;
            boolean isEds = BackendProxy.isEdsMode();

            if (!contentModel.isPrebook()) {
                if (buyMode)
                    template = localize(isEds ? "buy_for_starting_price" : "buy_for_price");
                else
                    template = localize(isEds ? "rent_for_starting_price" : "rent_for_price");
            } else {
                template = localize(isEds ? "prebook_for_starting_price" : "prebook_for_price");
            }

            displayName = contentModel.getDisplayName();

            JSONArray selectedArray = qualitySelector.getSelectedItems();

            String priceValue = "";
            String labelText;
            if (selectedArray != null && selectedArray.length() > 0) {
                JSONObject selectedObj = selectedArray.optJSONObject(0);
                if (selectedObj != null && selectedObj.has("price")) {
                    int price = selectedObj.optInt("price");
                    // The option price is divided as an integer, so a price of 1999 shows as 19
                    // inside the package_price text.
                    priceValue = localize("package_price").replace("$price", String.valueOf(price / 100));
                    qualitySelector.setLabel("video_quality", selectedObj.optString("name"));
                    String dynamicString = template.replace("$price", priceValue);
                    // productId and productJson follow the chosen option, so hasSelectionChanged
                    // compares against the product that was last priced.
                    productId = selectedObj.optString("productId");
                    productJson = selectedObj.optJSONObject("product");
                    labelText = dynamicString;
                } else {
                    labelText = template.replace("$price", priceText);
                }
            } else {
                labelText = template.replace("$price", priceText);
                if (qualityOptions == null || qualityOptions.length() == 0) {
                    qualitySelector.hideArrow();
                    qualitySelector.setOnTapListener(null);
                }
            }

            // Any positive startingPrice replaces the text chosen above; it is cast to int first,
            // so 12.5 is formatted as 12.
            if ((startingPrice > 0 && buyMode) || (startingPrice > 0)) {
                String s = contentModel.formatPrice((int) startingPrice);
                labelText = template.replace("$price", s);
            }


            rentLabel.setText(labelText);
            paymentSelector.setLabel("pay_using", localize("elife_bill"));

            // The options are rebuilt on every call with the bill option preselected. Their values
            // 1 and 2 are what requestRent parses.
            JSONArray paymentOptions = new JSONArray();
            JSONArray preSelectedItems = new JSONArray();

            JSONObject option1 = new JSONObject();
            JSONObject option2 = new JSONObject();

            JsonUtils.putString(option1, "name", localize("elife_bill"));
            JsonUtils.putInt(option1, "value", 1);
            JsonUtils.putString(option2, "name", localize("elife_points"));
            JsonUtils.putInt(option2, "value", 2);
            JsonUtils.addObject(paymentOptions, option1);
            JsonUtils.addObject(paymentOptions, option2);
            JsonUtils.addObject(preSelectedItems, option1);

            paymentSelector.dataArray = paymentOptions;
            paymentSelector.selectedItems = preSelectedItems;
            paymentSelector.setOnTapListener(null);

            // Outside EDS mode the price object fields come from a product fetch; in EDS mode they
            // are read from productJson: the chosen option's, else the one the caller set.
            if (!BackendProxy.isEdsMode()) {

                // Fetches productId and takes the price object fields from the first productlist
                // entry. A missing field throws, leaving the remaining fields unchanged.
                // onPricesLoaded is posted even for a null or empty result.
                JSONArray productIds = new JSONArray();
                productIds.put(productId);
                pendingCall = BackendProxy.getInstance().productManager.fetchProducts(productIds,
                        new JsonObjectCallback() {
                            @Override
                            public void onResult(JSONObject result) {
                                pendingCall = null;

                                if (result != null) {
                                    try {
                                        if (result.has("productlist")) {
                                            JSONArray productArray = result.getJSONArray("productlist");
                                            if (productArray.length() > 0) {
                                                productJson = productArray.getJSONObject(0);
                                                priceObjectId = productJson.getString("priceobjectid");
                                                priceObjectType = productJson.getString("priceobjecttype");
                                                continueable = productJson.getInt("continueable");
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onPricesLoaded();
                                    }
                                });
                            }
                        });
            }
            // Only with a productJson does this branch post onPricesLoaded; without one the
            // loading state set at the top stays as it is.
            if (BackendProxy.isEdsMode()) {
                if (productJson != null) {
                    try {
                        priceObjectId = productJson.getString("priceobjectid");
                        priceObjectType = productJson.getString("priceobjecttype");
                        continueable = productJson.getInt("continueable");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPricesLoaded();
                        }
                    });
                }
            }


            // A selected option's price is shown with the VAT note. Otherwise, in EDS mode the
            // line shows only when there is at most one option, and outside EDS mode it is hidden.
            if (!priceValue.isEmpty()) {
                priceSelector.setVisibility(VISIBLE);
                priceSelector.setLabel("pay_price", priceValue + " " + localize("exclud_vat"));
            } else {
                String finalLabel;
                if (BackendProxy.isEdsMode()) {
                    if (qualityOptions == null || qualitySelector.getDataArray() == null || qualitySelector.getDataArray().length() <= 1) {
                        priceSelector.setVisibility(VISIBLE);
                    } else {
                        priceSelector.setVisibility(INVISIBLE);
                    }
                } else {
                    priceSelector.setVisibility(INVISIBLE);
                }
                finalLabel = priceText + " " + localize("exclud_vat");
                priceSelector.setLabel("pay_price", finalLabel);
            }

            priceSelector.hideArrow();
            priceSelector.setClickable(false);
            priceSelector.setDividers(false, true);
        }
    }

    /**
     * Builds the quality options from available products in EDS mode only; outside it nothing
     * changes, not even the picker listener. Products with a timelist add one option per timelist
     * entry and track the lowest price. Products with a productId add one option and fill
     * eligibleProducts and estOptions by their EST flag. The selector is then configured by the
     * number of options.
     */
    public void setAllAvailableProducts(JSONArray avblProds) {

        if (!BackendProxy.isEdsMode()) {
            return;
        }

        startingPrice = 0;
        allProducts = avblProds;
        JSONArray eligibleProducts = new JSONArray();
        estOptions = new JSONArray();

        if (allProducts != null && allProducts.length() > 0) {
            int allProductsLength = allProducts.length();
            // qualityOptions is recreated only for a non-empty list, so an empty or null list
            // keeps the options from a previous call.
            qualityOptions = new JSONArray();

            for (int i = 0; i < allProductsLength; i++) {
                JSONObject reqObj = allProducts.optJSONObject(i);

                if (reqObj != null && reqObj.optJSONArray("timelist") != null && reqObj.optJSONArray("timelist").length() > 0) {
                    JSONArray timeList = reqObj.optJSONArray("timelist");
                    if (timeList != null && timeList.length() > 0) {
                        int len = timeList.length();
                        for (int j = 0; j < len; j++) {
                            JSONObject prod = timeList.optJSONObject(j);
                            double priceValue = prod.optDouble("price");
                            // Copies the parent's mediaId onto each timelist entry, so
                            // buildProductOption can use the media path when the entry has no
                            // restrictionList.
                            if (reqObj.has("mediaId"))
                                JsonUtils.putString(prod, "mediaId", reqObj.optString("mediaId"));
                            // Traces: rent mode with isEST 0 or missing (optInt gives 0) adds the
                            // entry. Buy mode with an EST entry and EST enabled goes to the else
                            // branch and adds it. Buy mode with a non-EST entry enters the first
                            // branch but fails the inner check, so it is skipped.
                            if (Theme.estDisabled || !buyMode || !(prod.optInt("isEST") == 1 || prod.optInt("isEst") == 1)) {
                                if (!buyMode && prod.optInt("isEST") == 0) {
                                    if (startingPrice == 0 || startingPrice > priceValue)
                                        startingPrice = priceValue;
                                    buildProductOption(prod);
                                }
                            } else {
                                if (startingPrice == 0 || startingPrice > priceValue)
                                    startingPrice = priceValue;
                                buildProductOption(prod);
                            }
                        }
                    }
                } else if (reqObj != null && reqObj.has("productId")) {
                    // buildProductOption already applies its own buy-mode filter when adding to
                    // qualityOptions. The eligible lists below additionally require the flag key
                    // to be present, so in rent mode a product without any flag becomes an option
                    // but is not eligible.
                    JSONObject productOption = buildProductOption(reqObj);

                    if (buyMode) {
                        if ((reqObj.has("isEST") && reqObj.optInt("isEST") == 1) || (reqObj.has("isEst") && reqObj.optInt("isEst") == 1)) {
                            if (!Theme.estDisabled) {
                                eligibleProducts.put(productOption);
                                estOptions.put(productOption);
                            }
                        }
                    } else if ((reqObj.has("isEST") && reqObj.optInt("isEST") == 0) || (reqObj.has("isEst") && reqObj.optInt("isEst") == 0)) {
                        eligibleProducts.put(productOption);
                        estOptions.put(productOption);
                    }
                }
            }
            qualitySelector.setEligibleSelectedItems(eligibleProducts);
            if (qualityOptions.length() == 0) {
                qualitySelector.hideArrow();
                qualitySelector.setOnTapListener(null);
                // This method returns early outside EDS mode, so this always picks hd_quality.
                String choice = BackendProxy.isEdsMode() ? localize("hd_quality") : localize("choose_cap");
                qualitySelector.setLabel("video_quality", choice);
            } else {
                // A single option can be neither changed nor opened, so its arrow and tap handler
                // are removed; two or more show the arrow.
                if (qualityOptions.length() == 1) {
                    qualitySelector.hideArrow();
                    qualitySelector.setOnTapListener(null);
                } else {
                    qualitySelector.showArrow();
                }
                qualitySelector.setLabel("video_quality", localize("choose_cap"));
                qualitySelector.pickerMode = true;
                qualitySelector.allowEmpty = true;
                qualitySelector.bindData(qualityOptions, null);
            }
        } else {
            qualitySelector.hideArrow();
            qualitySelector.setOnTapListener(null);
        }
        qualitySelector.pickerListener = this;
    }

    /**
     * Also stores the data in the shared ContentModel instance's content field.
     */
    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        ContentModel.getInstance().content = data;
    }

    public void setDelegate(RentDelegate del) {
        delegate = del;
    }

    public void setRentedMediaIds(JSONArray rentedMediaIds) {
        this.rentedMediaIds = rentedMediaIds;
    }

    protected void hideLoading() {
        loadingSpinner.hide();
        contentLayout.setVisibility(VISIBLE);
    }

    /**
     * Sets orientation and navigation, updates the quality label, and reprices on first
     * appearance, or on resume only when the selection now names a different product. The button
     * text follows the same prebook, buy, rent order as the confirm title.
     */
    @Override
    public void viewWillAppear(Boolean viewResumed) {
        super.viewWillAppear(viewResumed);
        if (isTablet())
            requestLandscapeOnly();
        else
            requestPortraitOnly();
        mNavigationView.resetButtons();
        mNavigationView.showBackButton();
        mNavigationView.setTitle(displayName);

        paymentSelector.mNavigationView = mNavigationView;
        qualitySelector.mNavigationView = mNavigationView;

        updateQualityLabel();

        if (viewResumed) {
            boolean qRequestHasChanged = hasSelectionChanged();
            if (qRequestHasChanged) {
                refreshPricing();
            }
        } else {
            refreshPricing();
        }

        // Overwrites the displayName title set above with the content's title.
        mNavigationView.setTitle(contentModel.getTitle());
        if (contentModel != null && contentModel.isPrebook()) {
            rentButton.setText(localize("prebook"));
        } else if (buyMode) {
            rentButton.setText(localize("buy"));
        } else {
            rentButton.setText(localize("rent"));
        }
    }

    /**
     * Stops the spinner and cancels pending calls on every disappearance. buyMode survives a pause
     * but is cleared when the view fully goes away.
     */
    @Override
    public void viewWillDisappear(Boolean viewPaused) {
        super.viewWillDisappear(viewPaused);
        loadingSpinner.stopSpinning();
        cancelLoading();

        if (!viewPaused) {
            buyMode = false;
        }
    }

    /**
     * Receives the first purchase response entry, or null when purchase returned none.
     */
    public interface RentDelegate {
        void onRentComplete(JSONObject rentedProduct);
    }
}
