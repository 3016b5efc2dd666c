/*
 * Screen for transferring the current content's subscription to another device. setData stores the
 * content in the shared ContentModel, loads the account's device list, turns it into picker
 * entries and preselects one device. The picker reports a new selection through onDone, and the
 * confirm button sends the first selected device's id to requestTransfer. The response then runs
 * through TransferRequestCallback, TransferResultHandler, TransferConfirmCallback and
 * TransferCompleteRunnable, which call back into this view's loader, message and pop methods.
 * Loader and picker updates are posted with runOnUiThread, and viewWillDisappear cancels both
 * pending requests.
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

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.api.ApiClient;
import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import app.util.Logger;
import config.Theme;
import menu.ProfileModel;
import ui.loading.ProcessingSpinner;
import ui.snackbar.SnackbarFactory;
import ui.snackbar.SnackbarQueue;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferView extends UIComponent
implements PickerComponent.PickerListener {

	private static final String TAG = TransferView.class.getSimpleName();

	public TransferView(@NonNull Context context) {
		super(context);
	}

	private FormLabel planTitleLabel;
	private SelectorButton deviceSelector;
	private LinearLayout contentLayout;
	private PickerComponent devicePicker;
	private ETButton confirmButton;
	private ContentModel contentModel;
	/**
	 * Selected picker entries; only the entry at index 0 is read, and setData puts at most one
	 * here.
	 */
	private JSONArray deviceOptions;
	/**
	 * Every entry built from the device list; this is what the picker offers.
	 */
	private JSONArray allDevices;
	private FrameLayout loaderOverlay;
	private ProcessingSpinner loaderView;
	/**
	 * The transfer callback classes read this and check it for null, so it may stay unset.
	 */
	public TransferListener listener;
	/**
	 * Pending requests are kept so cancelLoading can cancel them.
	 */
	private ApiClient loadDevicesRequest;
	private ApiClient transferRequest;

	public interface TransferListener {
		void onTransferFailed();

		void onTransferSucceeded(String deviceId);
	}

	/**
	 * Stores key, which setData passes as the display label, under "name", and name, the device id
	 * there, under "value"; the entry is appended to list and returned. If a put throws, the entry
	 * is returned without being appended.
	 */
	private JSONObject addDeviceEntry(JSONArray list, String key, String name, String terminalVendor, String isonline) {

		JSONObject item = new JSONObject();

		try {

			item.put("name", key);
			item.put("value", name);
			item.put("isonline", isonline);
			list.put(item);
		}
		catch (JSONException e) {

			e.printStackTrace();
		}

		return item;
	}

	/**
	 * Sends the transfer for the first selected entry; with nothing selected, the tap does
	 * nothing.
	 */
	private void confirmTransfer() {

		BackendProxy backend = BackendProxy.getInstance();
		if (deviceOptions == null || deviceOptions.length() == 0) {

			return;
		}

		JSONObject dev = deviceOptions.optJSONObject(0);
		if (dev == null) {

			return;
		}

		// The "value" field holds the device id set through addDeviceEntry.
		String deviceId = deviceOptions.optJSONObject(0).optString("value");
		String currentId = backend.getDeviceId();
		if (deviceId.equals(currentId)) {

		}

		requestTransfer(deviceId);
	}

	/**
	 * Shown when the channel reload after a transfer fails. Confirm retries the reload and shows
	 * this dialog again on another failure; cancel leaves the view open. On success the view
	 * closes and a transfer_success snackbar is queued.
	 */
	final void showRetryDialog() {

		PopupManager.getInstance().show(PopupFactory.createBasePopup(getContext())
				.setTexts(localize("reload_data_failed"), localize("try_again"))
				.setListener(
						new PopupFactory.PopupListener() {
							@Override
							public void onConfirm(PopupFactory.BasePopup popup) {
								showLoader();
								BackendProxy.getInstance().channelService.loadChannels(
										new JsonObjectCallback() {
											@Override
											public void onResult(JSONObject result) {
												hideLoader();
												// As in TransferCompleteRunnable, a missing retcode
												// counts as success.
												if ((result == null)
														|| (result.has("retcode") && (result.optInt("retcode") != 0))) {
													showRetryDialog();
												}
												else {
													popComponent(true);
													SnackbarFactory.Snackbar f = SnackbarFactory.create(getContext());
													SnackbarQueue.getInstance().enqueue(f.withMessage(localize("transfer_success")));
												}
											}
										});
							}
							@Override
							public void onCancel(PopupFactory.BasePopup popup) {
								// nop
							}
						})
				.showAnimated());
	}

	/**
	 * Runs from the device-list callback and from onDone, so the work is posted to the UI thread;
	 * the selector label shows the first selection's name, or stays empty.
	 */
	private void updateDevicePicker() {

		runOnUiThread(
			new Runnable() {
				@Override
				public void run() {

					String name = "";
					if (deviceOptions != null && deviceOptions.length() > 0) {

						JSONObject selected = deviceOptions.optJSONObject(0);
						if (selected != null) {

							name = selected.optString("name");
						}

					}

					deviceSelector.setLabel("watch_on", name);
					devicePicker.setPickerTitle(localize("devices"));
					devicePicker.setItems(allDevices, deviceOptions, false, false);
				}
			});

	}

	private void showLoader() {

		runOnUiThread(
				new Runnable() {
					public void run() {
						loaderOverlay.setVisibility(View.VISIBLE);
						loaderView.startSpinning();
					}
				});
	}

	/**
	 * Package-private so the transfer callback classes can call it; the change is posted with
	 * runOnUiThread.
	 */
	final void hideLoader() {

		runOnUiThread(
				new Runnable() {
					public void run() {
						loaderOverlay.setVisibility(View.INVISIBLE);
						loaderView.stopSpinning();
					}
				});
	}

	@Override
	public void onCancel() {
		
	}

	@Override
	public void onDone(JSONArray items) {

		// Replaces the whole selection with what the picker returned, then refreshes the selector
		// label and the picker.
		deviceOptions = items;
		updateDevicePicker();
	}

	@Override
	public void cancelLoading() {

		super.cancelLoading();

		// Each request is nulled after being cancelled, so a second call skips it.
		if (loadDevicesRequest != null) {

			loadDevicesRequest.cancel();
			loadDevicesRequest = null;
		}

		if (transferRequest != null) {

			transferRequest.cancel();
			transferRequest = null;
		}

	}

	@Override
	protected void init(Context context) {

		super.init(context);

		planTitleLabel = new FormLabel(context);
		deviceSelector = new SelectorButton(context);
		contentLayout = new LinearLayout(context);
		devicePicker = new PickerComponent(context);
		confirmButton = new ETButton(context);
		loaderOverlay = new FrameLayout(context);
		loaderView = ProcessingSpinner.create(context);

		contentLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.setMargins(0, dpToPx(25), 0, 0);
		planTitleLabel.setLayoutParams(params);
		planTitleLabel.setText("eFirstNet Premium");

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.setMargins(0, dpToPx(25), 0, 0);
		deviceSelector.setLayoutParams(params);
		deviceSelector.setLabel("watch_on", "");

		params = new LinearLayout.LayoutParams(
				dpToPx(140),
				dpToPx(50)
		);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.setMargins(0, dpToPx(50), 0, 0);
		confirmButton.setLayoutParams(params);
		confirmButton.setText(localize("confirm"));

		FrameLayout.LayoutParams contentParams;
		// Tablets get a fixed 320dp column; phones use the full width with 15dp side margins.
		if (isTablet()) {

			contentParams = new FrameLayout.LayoutParams(dpToPx(320), LinearLayout.LayoutParams.WRAP_CONTENT);
			contentParams.gravity = Gravity.CENTER_HORIZONTAL;
			contentParams.setMargins(0, dpToPx(50), 0, 0);
		}
		else {

			contentParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			contentParams.gravity = Gravity.CENTER_HORIZONTAL;
			contentParams.setMargins(dpToPx(15), dpToPx(50), dpToPx(15), 0);
		}

		contentLayout.setLayoutParams(contentParams);
		devicePicker.setMarginTop(50);

		contentParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
		);
		contentParams.setMargins(0, dpToPx(50), 0, 0);
		loaderOverlay.setLayoutParams(contentParams);
		loaderOverlay.setBackgroundColor(Theme.colors.overlayBackground);
		loaderOverlay.setVisibility(INVISIBLE);

		contentParams = new FrameLayout.LayoutParams(
				dpToPx(44),
				dpToPx(44));
		contentParams.gravity = Gravity.CENTER;
		loaderView.setLayoutParams(contentParams);

		deviceSelector.setOnTapListener(
				new ETSimpleButton.OnTapListener() {
					@Override
					public void onTap(UIComponent button) {

						// The picker is never added to this view's hierarchy; it is pushed as its
						// own screen and reports back through onDone.
						pushComponent(devicePicker, true);
					}
				});

		confirmButton.setOnTapListener(
				new ETSimpleButton.OnTapListener() {
					@Override
					public void onTap(UIComponent button) {

						confirmTransfer();
					}
				});

		// listeners

		devicePicker.listener = this;

		// view hierarchy

		contentLayout.addView(planTitleLabel);
		contentLayout.addView(deviceSelector);
		contentLayout.addView(confirmButton);
		loaderOverlay.addView(loaderView);
		addView(contentLayout);
		// The overlay is added after contentLayout, so while visible it draws over the content
		// below its 50dp top offset.
		addView(loaderOverlay);
	}
	
	/**
	 * A null id is ignored. contentModel must already be set by setData, because the request sends
	 * its id and device id.
	 */
	public void requestTransfer(String subjDeviceId) {

		if (subjDeviceId == null) {

			return;
		}

		BackendProxy backend = BackendProxy.getInstance();
		showLoader();
		String currentDeviceId = BackendProxy.getInstance().getDeviceId();

		// When the target is this device, an app-wide loader is also shown;
		// TransferRequestCallback hides it once the response arrives.
		if (subjDeviceId.equals(currentDeviceId)) {

			EventBus.publish("SHOW_LOADER");
		}

		transferRequest = backend
				.subscriptionManager
				.transferSubscription(
						subjDeviceId,
						contentModel.getId(),
						contentModel.getDeviceId(),
						new TransferRequestCallback(this, subjDeviceId, currentDeviceId)
				);
	}

	@Override
	public void onNavBarClick(int button, JSONObject menuItem) {
		super.onNavBarClick(button, menuItem);
		// Button 0 closes the screen.
		if (button == 0) {
			popComponent(true);
		}
	}
	
	protected void showErrorMessage(String key) {

		showMessage(key, true);
	}

	/**
	 * Publishes HIDE_LOADER first so no app-wide loader stays over the popup. With localize false
	 * the text is shown as given, which is how server retmsg text arrives; both popup handlers do
	 * nothing.
	 */
	protected void showMessage(String key, boolean localize) {

		EventBus.publish("HIDE_LOADER");

		if (localize) {

			key = localize(key);
		}

		PopupManager.getInstance().show(PopupFactory.createBasePopup(getContext())
				.setTexts(key, localize("ok"))
				.setListener(
						new PopupFactory.PopupListener() {
							@Override
							public void onConfirm(PopupFactory.BasePopup popup) {
							}
							@Override
							public void onCancel(PopupFactory.BasePopup popup) {
								// nop
							}
						})
				.showAnimated());

	}

	/**
	 * Stores data in the shared ContentModel singleton, which requestTransfer reads later, then
	 * starts loading the account's devices behind the loader.
	 */
	@Override
	public void setData(JSONObject data) {

		super.setData(data);

		BackendProxy bp = BackendProxy.getInstance();
		String devListURL = bp.accountInfo.getDeviceListUrl();
		contentModel = ContentModel.getInstance();
		contentModel.content = data;
		planTitleLabel.setText(contentModel.getDisplayName());
		showLoader();

		loadDevicesRequest =
			bp
			.deviceRegistry
			.loadDevices(devListURL, true, new JsonArrayCallback() {
				@Override
				public void onResult(JSONArray devices) {
					runOnUiThread(
					new Runnable() {
						@Override
						public void run() {

							// A null or empty device list closes the screen and shows a message.
							if ((devices == null) || (devices.length() == 0)) {
								popComponent(true);
								App.instance.showMessageOnUiThread(localize("no_devices_to_select_from"), false);
								return;
							}

							JSONArray defaultDevices = new JSONArray();

							JSONObject registeredDevice = null;
							String currentId = BackendProxy.getInstance().getDeviceId();
							if (currentId != null) {
								Logger.debug(TAG, "Current DeviceID=" + currentId);
							}
							// Ids of devices that already hold this content are copied into a
							// JSONObject used as a set, so has() checks membership.
							JSONArray excludeIds = BackendProxy.getInstance().productManager.getDevicesForContent(contentModel.getId());
							JSONObject excludeDeviceIds = new JSONObject();
							if ((excludeIds == null) || (excludeIds.length() <= 0)) {
								// exclude nothing
							}
							else {
								int count = excludeIds.length();
								for (int i = 0; i < count; i++) {
									String Id = excludeIds.optString(i);
									JsonUtils.put(excludeDeviceIds, Id,Id);
								}
							}

							int numDevices = devices.length();

							for (int n = 0; n < numDevices; n++) {

								JSONObject device = devices.optJSONObject(n);
								// Entries without a deviceId are skipped and never offered.
								if (device.has("deviceId")) {

									String displayName = null;
									String deviceId = device.optString("deviceId");
									String termVendor = device.has("terminalVendor") ? device.optString("terminalVendor") : null;

									if (device.has("deviceName")) {
										displayName = device.optString("deviceName");
									}

									String isOnline = device.optString("isonline");
									String termType = device.has("terminalType") ? device.optString("terminalType") : null;
									// The later steps override this one, giving this precedence:
									// terminalType, else deviceName, else deviceId; then the
									// profile login name, with _terminalType appended when set;
									// then, for deviceType "0", the deviceId with any
									// _terminalType; and when isEdsMode is false, the bare
									// deviceId. Example: deviceId D1, terminalType STB, login
									// user1 and deviceType 1 with isEdsMode true give user1_STB.
									displayName = (termType != null) ? termType : ((displayName != null) ? displayName : deviceId);
									ProfileModel currentProfile = BackendProxy.getInstance().profileListManager.getCurrentProfile();
									if (currentProfile != null) {

										String temp = currentProfile.getLoginName();
										if (temp != null) {

											if (termType != null) {

												temp += "_" + termType;
											}

											displayName = temp;
										}

									}

									String devType = device.optString("deviceType");
									if (devType != null) {
										if (devType.equals("0")) {
											if (termType != null) {
												displayName = deviceId + "_" + termType;
											} else {
												displayName = deviceId;
											}
										}
									}
									if (!BackendProxy.isEdsMode()) {
										displayName = deviceId;
									}
									// registeredDevice tracks the one preselected entry. Trace
									// with A excluded, B, and C as the current device: A leaves it
									// null, B becomes the choice, then C replaces B. If C were not
									// current, B would stay.
									JSONObject previousDevice = registeredDevice;
									registeredDevice = addDeviceEntry(defaultDevices, displayName, deviceId, termVendor, isOnline);
									// the current device is preferred unless it is excluded
									if (deviceId.equalsIgnoreCase(currentId) && !excludeDeviceIds.has(currentId)) {
										previousDevice = registeredDevice;
									}
									// keep an earlier choice; an excluded device is never chosen
									if (previousDevice != null || excludeDeviceIds.has(deviceId)) {
										registeredDevice = previousDevice;
									}
								}
							}

							JSONArray deviceChoices = new JSONArray();
							// If every entry is excluded, nothing is preselected, and confirm does
							// nothing until the user picks a device.
							if (registeredDevice != null) {
								deviceChoices.put(registeredDevice);
							}
							deviceOptions = deviceChoices;
							allDevices = defaultDevices;

							hideLoader();

							// The list can still be empty when no entry had a deviceId; that case
							// closes the screen the same way as an empty device list.
							if (defaultDevices.length() == 0) {
								popComponent(true);
								App.instance.showMessageOnUiThread(localize("no_devices_to_select_from"), false);
							}
							else {

								updateDevicePicker();
							}

						}
					});
				}
			});
	}

	@Override
	public void viewWillAppear(Boolean animated) {

		super.viewWillAppear(animated);

		// Resets the navigation bar each time the screen appears, then sets its title.
		mNavigationView.clearNavigation();
		mNavigationView.showNavigation();
		mNavigationView.setTitle(localize("transfer_subscription"));
	}

	@Override
	public void viewWillDisappear(Boolean animated) {

		super.viewWillDisappear(animated);
		// Cancels the pending device-list and transfer requests when the screen goes away.
		cancelLoading();
	}

}
