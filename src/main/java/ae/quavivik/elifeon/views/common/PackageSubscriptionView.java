/*
 * Shows a subscription form for one package, asks for the admin PIN and sends the subscribe
 * request. setData must run first. It filters allPackages by productManager availability, picks
 * the current package and calls setPackage, which fills contentId, the price-object fields and the
 * payment options that requestPinAndSubscribe and sendSubscribeRequest read later. Tapping
 * subscribe checks admin rights, prompts for the PIN and verifies it on the backend. It then
 * either detours through a PIN change or calls sendSubscribeRequest, whose response
 * SubscribeResultHandler handles. On success finishSubscription marks the models subscribed and
 * closes the screen, and the purchased flag decides whether leaving clears the details view's
 * pendingAction.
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
import ae.quavivik.elifeon.player.PlaybackView;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import config.Theme;
import app.util.Logger;
import app.api.ApiClient;
import ui.loading.ProcessingSpinner;
import ui.snackbar.SnackbarFactory;
import ui.snackbar.SnackbarQueue;
import util.JsonUtils;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageSubscriptionView extends UIComponent implements PickerComponent.PickerListener {

	private FormLabel subscribeLabel;
	private SelectorButton packageButton, payUsingButton, priceButton;
	private ETButton subscribeButton;
	/**
	 * allPackages holds only packages that passed the availability filter in setData.
	 * selectedPackages holds just the current package, set by setPackage, and seeds the picker's
	 * selection.
	 */
	protected JSONArray allPackages, selectedPackages;
	private LinearLayout contentLayout;
	private PickerComponent packagePicker;
	private String contentId;
	private FrameLayout loadingOverlay;
	/**
	 * The price-object id and type and continueable are copied from the current package by
	 * setPackage and sent by sendSubscribeRequest. continueable can be forced to 0 there first.
	 */
	private String priceObjectId;
	private String priceObjectType;
	private int continueable;
	/**
	 * paymentOptions is rebuilt for each package with the bill option first and the points option
	 * second. selectedPayment holds the user's pick from onDone and is only defaulted to the first
	 * option while still null.
	 */
	private JSONArray paymentOptions, selectedPayment;

	/**
	 * When true, a successful subscribe first refreshes productManager through RefreshCallback
	 * before finishSubscription runs. The flag is also passed to subscriptionManager.subscribe.
	 */
	public boolean requiresConfirm;
	/**
	 * Optional "currentData" object from setData. When present, sendSubscribeRequest builds the
	 * model for the request and result handler from it instead of packageModel.
	 */
	protected JSONObject currentData;
	/**
	 * Both in-flight requests are kept so cancelLoading can cancel them.
	 */
	private ApiClient subscribeRequest;
    private ApiClient pinRequest;
    /**
     * Set true only by markPackagesSubscribed and reset by every message popup. While it is false,
     * onNavBarClick and viewWillDisappear clear the details view's pendingAction.
     */
    protected boolean purchased;
	private String title = "";

    public interface SubscriptionCallback {
        public void onSuccess();
        public void onFailure();
    }
    /**
     * Optional. onSuccess fires on each completed subscription just before the screen pops.
     * onFailure fires only when the subscribe response carries an error retcode.
     */
    public SubscriptionCallback callback;
    /**
     * Taken from isVideoChannelPackage on the setData input. It makes finishSubscription end
     * through markPackagesSubscribed and is cleared on disappear.
     */
    protected boolean hasCurrentPackage;
	/**
	 * Replaced by setPackage with the package, then overwritten by setData with the whole data
	 * object. After setData it therefore wraps the input, and after a picker change it wraps the
	 * picked package.
	 */
	protected ContentModel contentModel;
	ContentModel packageModel;
    private ProcessingSpinner loadingIndicator;
	/**
	 * -1 unless the selected option's name equals the localized points label (2) or bill label
	 * (1).
	 */
	private int paymentType;
	private final boolean initialized = false;

	/**
	 * Appends a {name, value} object to pm. A JSONException is only printed and leaves pm
	 * unchanged.
	 */
	private void addPaymentOption(JSONArray pm, String name, String value) {

		JSONObject obj = new JSONObject();
		try {
			obj.put("name", name);
			obj.put("value", value);
			pm.put(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public PackageSubscriptionView(@NonNull Context context) {
		super(context);
		purchased = false;
	}

    /**
     * Runs after PIN "1111" verifies on a non-kid profile. It hides the loading overlay left from
     * verification, and confirming pushes ChangePinView. Only a true result restarts the flow
     * through requestPinAndSubscribe, which prompts for the PIN again. Cancelling leaves the
     * screen as it was.
     */
    private void showChangePinDialog() {

        hideLoading();

        PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(getContext())
            .setTextsWithCancel(localize("change_default_pin_code"), localize("ok"), localize("cancel"))
            .setListener(new PopupFactory.PopupListener() {
                @Override
                public void onConfirm(PopupFactory.BasePopup popup) {
                    ChangePinView changePinView = new ChangePinView(getContext());
                    changePinView.resultListener = new ChangePinView.ResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if(result) {
                                requestPinAndSubscribe();
                            }
                        }
                    };

                    pushComponent(changePinView, true);
                }

                @Override
                public void onCancel(PopupFactory.BasePopup popup) {
                }
            }).showAnimated());
    }

	/**
	 * Same as showMessagePopup with animated false.
	 */
	final void showMessage(String message, boolean popOnConfirm) {
		showMessagePopup(message, popOnConfirm, false);
	}

	/**
	 * Every message path ends loading and resets purchased, so an error never leaves the purchase
	 * marked done. popOnConfirm closes this screen once the user acknowledges the message, and
	 * clears the details view's pending action; otherwise the screen stays for another try.
	 */
	final void showMessagePopup(String message, boolean popOnConfirm, boolean animated) {


		hideLoading();

		if(popOnConfirm && PlaybackView.getInstance().contentDetailsView != null) {
			PlaybackView.getInstance().contentDetailsView.pendingAction = null;
		}

		PopupManager.getInstance().show(PopupFactory.createBasePopup(getContext())
			.setTexts(message, localize("ok"))
			.setListener(new PopupFactory.PopupListener() {
				@Override
				public void onConfirm(PopupFactory.BasePopup popup) {
					// popComponent receives popOnConfirm, which is true whenever this line runs.
					if(popOnConfirm) popComponent(popOnConfirm);
				}

				@Override
				public void onCancel(PopupFactory.BasePopup popup) {
				}
			}).showAnimated(), animated);
		purchased = false;
	}

	/**
	 * Entry point from the subscribe button and again after a PIN change. The checks run in order:
	 * admin account, the blocked display name, then a selected payment option. The PIN prompt
	 * appears only if all pass. With an empty selectedPayment the method ends silently.
	 */
	private void requestPinAndSubscribe() {

		String noPermissionMessage = localize("only_admin_can_subscribe");

		// A missing account or a non-admin account gets a message, and the screen stays open.
		if (BackendProxy.getInstance().accountInfo == null || !BackendProxy.getInstance().accountInfo.isAdmin()) {
			showMessage(noPermissionMessage, false);
			return;
		}

		String enterPinMessage = localize("enter_admin_pin_code");

		// A package whose display name equals this fixed string is refused with the
		// package_0_price message before any PIN prompt.
		if(packageModel.getDisplayName() != null && packageModel.getDisplayName().equals("Starz Play - Arabic")) {
			showMessage(localize("package_0_price"), false);
			return;
		}

		// Reset on every run so an earlier choice cannot leak into the request. For example, the
		// localized points name gives 2, the bill name gives 1, and any other name keeps -1.
		paymentType = -1;
        try {
            if(selectedPayment != null && selectedPayment.length() > 0) {
                JSONObject paymentOption = selectedPayment.getJSONObject(0);

                if(paymentOption.getString("name").equals(localize("elife_points"))) {
                    paymentType = 2;
                } else if(paymentOption.getString("name").equals(localize("elife_bill"))) {
                    paymentType = 1;
                }

                PopupManager.getInstance().show(PopupFactory.createInputPopup(getContext())
                    .setTextsWithCancel(enterPinMessage, localize("ok"), localize("cancel"))
                    .setListener(new PopupFactory.PopupListener() {
                        @Override
                        public void onConfirm(PopupFactory.BasePopup popup) {

                            final String pin = popup.getInputText();
                            // An empty or missing PIN shows the error without calling the backend,
                            // and the prompt is not reopened.
                            if (pin == null || pin.isEmpty()) {
                                showMessage(localize("pincode_error"), false);
                                return;
                            }

                            // show progress
                            showLoading();

                            // verify the pin code
                            pinRequest = BackendProxy.getInstance().contentService.verifyPin(pin, false, new JsonObjectCallback() {

                                @Override
                                public void onResult(final JSONObject response) {
                                    // The callback's handling is posted to the UI thread because
                                    // it touches views and popups.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // A null response, a missing retcode or any nonzero
                                            // retcode all count as a wrong PIN. showMessage also
                                            // hides the overlay.
                                            if (response == null || !response.has("retcode") || response.optInt("retcode") != 0) {
                                                showMessage(localize("pincode_error"), false);
                                                return;
                                            }

                                            // The verified PIN is stored on the account unless it
                                            // is already stored.
                                            if (!BackendProxy.getInstance().accountInfo.isPinStored(pin)) {
                                                BackendProxy.getInstance().accountInfo.storePin(pin);
                                            }

                                            // A verified "1111" never subscribes directly. Kid
                                            // profiles get an app-level popup and stop, and other
                                            // profiles are sent to change the PIN first.
                                            if (pin.equals("1111")) {

                                                if (BackendProxy.getInstance().accountInfo.isKidProfile()) {
                                                    hideLoading();
                                                    App.instance.showPopup(localize("kid_profile_rent_1111"), true);
                                                } else {
                                                    showChangePinDialog();
                                                }
                                            } else {
                                                sendSubscribeRequest();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onCancel(PopupFactory.BasePopup popup) {
                        }
                    }).showAnimated());
            }
        } catch (JSONException e) {
            // A JSONException from reading the payment option is only printed, so no prompt
            // appears.
            e.printStackTrace();
        }
	}

	/**
	 * Makes pkg the current package: rebuilds the label, selectedPackages, request fields and
	 * payment options, and relabels the buttons. It needs packageModel set and the views from
	 * init. A missing key throws inside the try, so the fields after that key keep their previous
	 * values.
	 */
	private void setPackage(JSONObject pkg) {

		if(pkg == null) return;

		contentModel = new ContentModel();
		contentModel.content = pkg;
		// packageModel is shared with setData and the result runnables, which read its display
		// name for messages.
		packageModel.content = pkg;

		selectedPackages = new JSONArray();
		JsonUtils.appendObject(selectedPackages, pkg);

		String price = packageModel.getPackagePriceText();
		String priceTitle = localize("subscribe_price_title");
		// For example, a title text "Pay $price" with price text "10" becomes "Pay 10".
		priceTitle = priceTitle.replace("$price", price);
		subscribeLabel.setText(priceTitle);

		try {

            contentId = pkg.getString("id");
            priceObjectId = pkg.getString("priceobjectid");
            priceObjectType = pkg.getString("priceobjecttype");
            // getInt throws if continueable is missing or not numeric, so the payment options
            // below are then not rebuilt.
            continueable = pkg.getInt("continueable");

            paymentOptions = new JSONArray();
            addPaymentOption(paymentOptions, localize("elife_bill"), pkg.getString("price"));
            addPaymentOption(paymentOptions, localize("elife_points"), pkg.getString("points"));

            // selectedPayment survives package changes, so a pick made earlier stays in effect for
            // paymentType.
            if(selectedPayment == null) {
                selectedPayment = new JSONArray();
                // select default payment option
                selectedPayment.put(paymentOptions.optJSONObject(0));
            }

            packageButton.setLabel("package_name", packageModel.getDisplayName());

            // With nothing to pick, the arrow is hidden; showPackagePicker also returns early in
            // that case.
            if(allPackages == null || allPackages.length() == 0){
                packageButton.hideArrow();
            }
            payUsingButton.setLabel("pay_using", paymentOptions.getJSONObject(0).getString("name"));
            priceButton.setLabel("pay_price", price + " " + localize("exclud_vat"));
            priceButton.hideArrow();
            priceButton.setClickable(false);
            priceButton.setDividers(false, true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	private void showLoading() {
        // Posted with runOnUiThread so PIN and subscribe callbacks can call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingOverlay.setVisibility(VISIBLE);
                loadingIndicator.startSpinning();
            }
        });
	}

    final void hideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingOverlay.setVisibility(INVISIBLE);
				loadingIndicator.stopSpinning();
			}
		});
	}

	/**
	 * Called by SubscribeResultRunnable when requiresConfirm is false, always with the success
	 * notification.
	 */
	final void onSubscribeSuccess(ContentModel contentModel) {
		finishSubscription(contentModel, true);
	}

	/**
	 * Marks packageModel, this view's contentModel and the passed model as subscribed, then
	 * updates productManager with contentModel.content. The passed model is the one chosen in
	 * sendSubscribeRequest. With hasCurrentPackage, markPackagesSubscribed ends the flow and sets
	 * purchased. Otherwise the screen pops here and purchased stays as it was.
	 */
	final void finishSubscription(ContentModel contentModel, boolean showSuccess) {
		packageModel.setSubscribed(1);
		this.contentModel.setSubscribed(1);
		contentModel.setSubscribed(1);

		// trigger channelSettings refresh
		BackendProxy.getInstance().productManager.invalidate();
		BackendProxy.getInstance().productManager.updateSubscription(this.contentModel.content, 1);

		if (hasCurrentPackage){
			markPackagesSubscribed(this.contentModel.content, showSuccess);
		} else {
            hideLoading();
            // The callback fires before the pop, and the snackbar is queued after it.
            if(callback != null){
				callback.onSuccess();
			}
			popComponent(true);

			if(showSuccess) {
				showNotification(localize("package_subscription_success"));
			}
		}
	}

    @Override
    public void onCancel() {
    }

    /**
     * Stores the picked payment as-is, even when it is null or empty. The label changes only when
     * at least one item was picked.
     */
    @Override
    public void onDone(JSONArray selectedItems) {
        selectedPayment = selectedItems;
        if(selectedPayment != null && selectedPayment.length() > 0) {
            try {
                JSONObject paymentOption = selectedPayment.getJSONObject(0);
                String selectedLabel = paymentOption.getString("name");
                payUsingButton.setLabel("pay_using", selectedLabel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels and forgets both backend requests after the base cancel. viewWillAppear calls this
     * to stop any leftover spinner.
     */
    @Override
    public void cancelLoading() {
	    super.cancelLoading();
	    if(subscribeRequest != null) {
	        subscribeRequest.cancel();
	        subscribeRequest = null;
        }
        if(pinRequest != null) {
	        pinRequest.cancel();
	        pinRequest = null;
        }
    }

    /**
     * Sends what setPackage and requestPinAndSubscribe prepared. selectedContent is packageModel
     * unless currentData was given. It goes both to subscriptionManager and to
     * SubscribeResultHandler, which later passes it to finishSubscription.
     */
    protected void sendSubscribeRequest() {
        showLoading();
        ContentModel selectedContent = this.packageModel;
        if(this.currentData != null) {
            selectedContent = new ContentModel();
            selectedContent.content = currentData;
        }
		JSONObject channelSettings = BackendProxy.getInstance().productManager.getSettings(contentId);
		// If the settings for contentId have a deviceId and issubscribed 1, continueable is sent
		// as 0. For example, a package with continueable 1 is sent with 0. The field keeps 0 until
		// setPackage runs again.
		if(channelSettings != null && channelSettings.has("deviceId") && channelSettings.optInt("issubscribed") == 1) {
			continueable = 0;
		}
		subscribeRequest = BackendProxy.getInstance().subscriptionManager.subscribe(contentId, priceObjectId, priceObjectType, continueable, paymentType, new SubscribeResultHandler(this, selectedContent), selectedContent, requiresConfirm);
    }


	@Override
	protected void init(Context context) {

		super.init(context);

		subscribeLabel = new FormLabel(context);
		packageButton = new SelectorButton(context);
		payUsingButton = new SelectorButton(context);
		priceButton = new SelectorButton(context);
		subscribeButton = new ETButton(context);
		packagePicker = new PickerComponent(context);
		loadingOverlay = new FrameLayout(context);
		loadingIndicator = ProcessingSpinner.create(context);

		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);

		FrameLayout.LayoutParams params;

		// Tablets get a centered 320dp column, and phones get full width with 15dp side margins;
		// both sit 50dp from the top.
		if(isTablet()) {
			params = new FrameLayout.LayoutParams(dpToPx(320), ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			params.setMargins(0, dpToPx(50), 0,0);
		} else {
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			params.setMargins(dpToPx(15), dpToPx(50), dpToPx(15),0);
		}

		contentLayout.setLayoutParams(params);

		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentParams.setMargins(0, dpToPx(25), 0, dpToPx(25));
		contentParams.gravity = Gravity.CENTER_HORIZONTAL;
		subscribeLabel.setLayoutParams(contentParams);
		subscribeLabel.setText("subscribe ...");

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
		buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
		packageButton.setLayoutParams(buttonParams);
		payUsingButton.setLayoutParams(buttonParams);
		priceButton.setLayoutParams(buttonParams);

		packageButton.setDividers(true, false);
		// The pay-using row is display only: no arrow, not clickable, and its tap listener is
		// cleared below.
		payUsingButton.hideArrow();
		payUsingButton.setClickable(false);

		packageButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
			@Override
			public void onTap(UIComponent item) {
				showPackagePicker();
			}
		});

		packagePicker.setMarginTop(50);

		LinearLayout.LayoutParams packageButtonParams = new LinearLayout.LayoutParams(dpToPx(140), dpToPx(50));
		packageButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
		packageButtonParams.setMargins(0, dpToPx(50), 0, 0);

        subscribeButton.setLayoutParams(packageButtonParams);
		subscribeButton.setText(localize("subscribe"));

        // The overlay fills the view except a 50dp top strip and starts hidden until showLoading.
        ViewGroup.LayoutParams overlayParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		((FrameLayout.LayoutParams)overlayParams).setMargins(0, dpToPx(50), 0, 0);
        loadingOverlay.setLayoutParams(overlayParams);
		loadingOverlay.setBackgroundColor(Theme.palette.overlayColor);
		loadingOverlay.setVisibility(INVISIBLE);

		FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(dpToPx(44), dpToPx(44));
		spinnerParams.gravity = Gravity.CENTER;
		loadingIndicator.setLayoutParams(spinnerParams);

        subscribeButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent item) {
                requestPinAndSubscribe();
            }
        });

        payUsingButton.setOnTapListener(null);

		contentLayout.addView(subscribeLabel);
		contentLayout.addView(packageButton);
		contentLayout.addView(payUsingButton);
		contentLayout.addView(priceButton);
		contentLayout.addView(subscribeButton);

		addView(contentLayout);

		loadingOverlay.addView(loadingIndicator);
		addView(loadingOverlay);
	}

	/**
	 * Does nothing without available packages. The listener is replaced on each open, and only a
	 * non-empty pick reaches setPackage. The selection is reapplied after the push.
	 */
	public void showPackagePicker() {

		if(allPackages == null || allPackages.length() == 0) {
			return;
		}

		if(packagePicker == null){
			packagePicker = new PickerComponent(getContext());
		}

		packagePicker.setPickerTitle(localize("packages"));

		packagePicker.setItems(allPackages, selectedPackages, false, false);

		packagePicker.listener = new PickerComponent.PickerListener() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onDone(JSONArray selectedItems) {
				if(selectedItems != null && selectedItems.length() > 0) {
                    JSONObject pkg = selectedItems.optJSONObject(0);
                    setPackage(pkg);
				}
			}
		};

		pushComponent(packagePicker, true);

		packagePicker.setSelectedItems(selectedPackages);
	}

	/**
	 * Accepts a package or a wrapper holding "currentPackage"; setData stores the wrapper in
	 * contentModel. Each entry of package.priceobjects has issubscribed set to 1 on the channel
	 * from findChannel(contentid). Malformed data only logs, and the flow still ends the same way.
	 */
	protected void markPackagesSubscribed(JSONObject newPackage, boolean showSuccess) {

		if(newPackage != null && newPackage.has("currentPackage")){
			newPackage = newPackage.optJSONObject("currentPackage");
		}

		if(newPackage == null || !newPackage.has("package") ||
				!newPackage.optJSONObject("package").has("priceobjects")){
			Logger.error(PackageSubscriptionView.class.getSimpleName(), ":reloadChannels:package data is wrongs");
		}
		else {
			JSONArray packages = newPackage.optJSONObject("package").optJSONArray("priceobjects");
			if(packages.length() > 0){
				for(int i=0, n = packages.length(); i<n; i++){
					JSONObject pkg = packages.optJSONObject(i);
					String pkgId = pkg.optString("contentid");
					if (pkgId != null){
						JSONObject channelSettings = BackendProxy.getInstance().channelService.findChannel(pkgId);
						if(channelSettings != null) {
							JsonUtils.putInt(channelSettings, "issubscribed", 1);
						}
					}
				}
			}
		}
		hideLoading();
		// With purchased true, the later onNavBarClick and viewWillDisappear checks leave the
		// details view's pendingAction in place.
		purchased = true;
		if(callback != null){
			callback.onSuccess();
		}
		popComponent(true);

		if(showSuccess) {
			showNotification(localize("package_subscription_success"));
		}
	}

	@Override
	public void onNavBarClick(int button, JSONObject item) {
		super.onNavBarClick(button, item);

		if(button == 0) {
			if(!purchased) {
				if(PlaybackView.getInstance().contentDetailsView != null) {
					PlaybackView.getInstance().contentDetailsView.pendingAction = null;
				}
			}
			popComponent(true);
		}
	}

	/**
	 * Enqueues the snackbar directly on the main thread and posts it otherwise, so callers on any
	 * thread can use it.
	 */
	protected void showNotification(final String message){
		if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
			SnackbarQueue.getInstance().enqueue(SnackbarFactory.create(getContext()).withMessage(message));
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SnackbarQueue.getInstance().enqueue(SnackbarFactory.create(getContext()).withMessage(message));
				}
			});
		}
	}

	/**
	 * data is either a single package or a wrapper holding "currentPackage" and "allPackages".
	 * allPackages is filtered to the packages productManager reports as available. If the
	 * current package is unavailable, the first available one replaces it, or null when none
	 * remain.
	 */
	@Override
	public void setData(JSONObject data) {

		super.setData(data);

		if (data == null)
			return;

		JSONObject jsonPackage = data;

		// Only input with both keys counts as a wrapper. Otherwise data itself is the package, and
		// allPackages keeps its previous value before filtering.
		if(data.has("currentPackage") && data.has("allPackages")) {
			allPackages = data.optJSONArray("allPackages");
			jsonPackage = data.optJSONObject("currentPackage");
		}

		JSONArray tempPackages = new JSONArray();
		if(allPackages != null && allPackages.length() > 0) {
			// For example, three packages with the second one unavailable leave two in
			// allPackages.
			for(int i = 0; i < allPackages.length(); i++) {
				JSONObject pkg = allPackages.optJSONObject(i);
				if (BackendProxy.getInstance().productManager.isAvailable(pkg)){
					tempPackages.put(pkg);
				}
			}
		}
		// allPackages is always replaced, so a null or empty list becomes an empty array.
		allPackages = tempPackages;

		if(!BackendProxy.getInstance().productManager.isAvailable(jsonPackage)){
			if(allPackages != null && allPackages.length() > 0) {
				jsonPackage = (allPackages.optJSONObject(0));
			} else {
				jsonPackage = null;
			}
		}

		this.packageModel = ContentModel.getInstance();
		packageModel.content = jsonPackage;

		// setPackage ignores null, so when no package is available the form keeps its earlier
		// values.
		setPackage(jsonPackage);

		if (data.has("title")) {
			this.title = data.optString("title");
		}
		else {
			this.title = localize("subscribe");
		}

		// Absent "currentData" gives null, and then sendSubscribeRequest uses packageModel.
		currentData = data.optJSONObject("currentData");

		contentModel = new ContentModel();
		contentModel.content = data;
		hasCurrentPackage = contentModel.isVideoChannelPackage();

	}

	@Override
	public void viewWillAppear(Boolean animated) {

		// Phones are locked to portrait and tablets to landscape, and the nav bar shows only a
		// back button and the title from setData.
		super.viewWillAppear(animated);

		mNavigationView.titleBar.reset();

		if(!isTablet()) {
			requestPortraitOnly();
		} else {
			requestLandscapeOnly();
		}

		mNavigationView.showBackButton();
		mNavigationView.hideActionButtons();
		mNavigationView.setTitle(title);

		// Make sure that we force stop the spinner
		cancelLoading();
	}

	@Override
	public void viewWillDisappear(Boolean animated) {

		// pendingAction is cleared only for an unpurchased channel-package flow. hasCurrentPackage
		// must then be set again by setData before finishSubscription takes the
		// markPackagesSubscribed path.
		super.viewWillDisappear(animated);

		if(!purchased && hasCurrentPackage && PlaybackView.getInstance().contentDetailsView != null) {
			PlaybackView.getInstance().contentDetailsView.pendingAction = null;
		}

		hasCurrentPackage = false;
	}
}
