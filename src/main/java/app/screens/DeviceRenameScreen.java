package app.screens;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.ETEditText;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import app.api.ApiClient;
import ui.loading.ProcessingSpinner;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceRenameScreen extends UIComponent {


    private ApiClient pendingRequest;
    private ApiClient renameRequest;

    private ProcessingSpinner loadingView;
    private ScrollView scrollView;
    private LinearLayout deviceList;

    private JSONArray devices;
    private JSONObject selectedDevice;
    private String editedName;

    private ETEditText focusedInput;

// The DeviceRenameScreen class represents the screen for renaming a device.
// It provides methods for loading the list of devices, displaying the device rows, and renaming a device.


    public DeviceRenameScreen(@NonNull Context context) {
        super(context);
    }

// The populateDeviceRows() method populates the device list with device rows.
// It iterates over the devices array and creates a DeviceRow for each device.
// It also sets up listeners for focus changes and text changes in the name input.

    private void populateDeviceRows() {

        if (devices == null || devices.length() == 0)
            return;

        int il = devices.length();

        for (int ix = 0; ix < il; ++ix) {

            JSONObject device = devices.optJSONObject(ix);
            if (!device.has("deviceId")) {
                continue;
            }

            final DeviceRow row = new DeviceRow(getContext());
            row.bindDevice(device.optString("deviceId"), device.optString("deviceName"));


            // Rows are not meant to take focus on their own when added; the focus listener only
            // reacts to a touch on the input.
            row.nameInput.setFocusable(false);
            row.nameInput.setFocusableInTouchMode(true);

            row.getInputText().setOnFocusChangeListener(new View.OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    final ETEditText nameInput = row.nameInput;
                    if (hasFocus) {
                        // The focused input turns white and the others return to grey, matching
                        // setInactiveColors.
                        nameInput.setTextColor(Color.WHITE);

                        if (mNavigationView != null) {
                            mNavigationView.setNavBarSubtitle(localize("done"));
                            // Selection is recorded only while a navigation view is attached.
                            // selectedDevice is this row's JSON object, and editedName starts from
                            // the text the input holds when it gains focus.
                            selectedDevice = device;
                            editedName = row.nameInput.getText();
                            focusedInput = row.nameInput;
                        }
                    } else {
                        nameInput.setTextColor(Color.GRAY);
                    }
                }
            });

            row.getInputText().addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every row's watcher writes the same field, so editedName holds the last text
                    // typed in any row, while selectedDevice is the last row focused.
                    editedName = row.nameInput.getText();
                }
            });

            row.nameInput.setTextColor(Color.GRAY);

            deviceList.addView(row);
        }

        // The keyboard Done handler is attached to every row's input once the rows are built.
        for (int cx = 0; cx < deviceList.getChildCount(); ++cx) {

            ((DeviceRow) deviceList.getChildAt(cx)).getInputText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Done on the keyboard only hides it and consumes the event; the rename itself
                    // is triggered from the navigation bar.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        EventBus.publish("CLOSE_KEYBOARD");
                        return true;
                    }
                    return false;
                }

            });

        }


    }

// The showDeviceList() method hides the loading view and shows the device list.

    protected void showDeviceList() {
        loadingView.setVisibility(GONE);
        loadingView.stopSpinning();

        deviceList.setVisibility(View.VISIBLE);

    }

// The loadDevices() method loads the list of devices from the backend.
// It shows the loading view, makes a request to the backend to get the devices, and then populates the device rows.
// If there are no devices found, it shows a popup indicating that.

    protected void loadDevices() {

        showLoading();

        // Drops any device request still in flight, so only the request started next can write
        // pendingRequest and fill the list.
        cancelLoading();

        final BackendProxy backend = BackendProxy.getInstance();
        String accountKey = backend.accountInfo.getAccountKey();

        pendingRequest = backend.deviceRegistry.getDevices(accountKey, false, new JsonArrayCallback() {

            public void onResult(JSONArray result) {
                // The callback clears its own handle first, then moves to the UI thread, because
                // every step after this one changes views.
                pendingRequest =  null;

                runOnUiThread(new Runnable() {

                    public void run() {
                        // Only a null result counts as a failure and shows the popup. An empty
                        // array shows an empty list, since populateDeviceRows returns early when
                        // there are no devices.
                        if (result != null) {
                            devices = result;
                            populateDeviceRows();


                            showDeviceList();

                        } else {

                            showDeviceList();

                            PopupManager.getInstance().show(
                                    PopupFactory.createBasePopup(getContext())
                                            .setTexts(localize("no_devices_found"), localize("ok"))
                                            .setListener(new PopupFactory.PopupListener() {

                                                public void onConfirm(PopupFactory.BasePopup popup) {
                                                    if (mNavigationView != null) {
                                                        popComponent(true);
                                                    }
                                                }

                                                public void onCancel(PopupFactory.BasePopup popup) {
                                                }
                                            }));
                        }
                    }
                });

            }
        });

    }

// The renameDevice() method renames a device.
// It does nothing if the name is unchanged, otherwise it sends a request to the backend to update the device name.

    protected void renameDevice() {

        // init seeds selectedDevice with an empty object, so this check also covers the case where
        // no row was ever focused.
        if (selectedDevice == null || !selectedDevice.has("deviceId")) {
            return;
        }

        String deviceId = selectedDevice.optString("deviceId");
        String oldName = selectedDevice.optString("deviceName");
        String newName = editedName;

        if (mNavigationView != null) {
            mNavigationView.hideHeader();
        }

        // An unchanged name does not call the backend; onNavBarClick closes the screen either way.
        if (oldName != null && oldName.equals(newName)) {
        } else {
            // The handle is kept so that viewWillAppear can cancel a rename that is still pending.
            renameRequest = BackendProxy.getInstance().deviceRegistry.renameDevice(deviceId, newName, new JsonObjectCallback() {

                public void onResult(JSONObject result) {
                    renameRequest = null;

                    // The screen has closed already, so a refused or failed rename is told in a popup.
                    if (result == null || result.optInt("retcode") != 0) {
                        runOnUiThread(new Runnable() {

                            public void run() {
                                App.instance.showErrorPopup(localize("edit_failed"));
                            }
                        });
                    }

                }
            });
        }
    }

// The showLoading() method shows the loading view and hides the device list.

    protected void showLoading() {

        loadingView.startSpinning();
        loadingView.setVisibility(View.VISIBLE);

        deviceList.setVisibility(GONE);

    }

// The cancelLoading() method cancels the pending device list request.

    public void cancelLoading() {
        // The base class cancels its own work before the device request is cancelled.
        super.cancelLoading();
        ApiClient request = pendingRequest;
        if (request != null) {
            request.cancel();
            pendingRequest = null;
        }
    }

// The init() method is called when the screen is initialized.
// It initializes the loading view, scroll view, device list, and other UI elements.
// It also loads the devices.

    public void init(Context context) {
        super.init(context);

        loadingView = ProcessingSpinner.create(context);

        scrollView = new ScrollView(context);
        deviceList = new LinearLayout(context);

        FrameLayout.LayoutParams llparams;

        // On tablets the list is a fixed 320dp column centred horizontally; on phones it fills the
        // width. Both keep a 50dp bottom margin.
        if (isTablet()) {
            llparams = new FrameLayout.LayoutParams(dpToPx(320), ViewGroup.LayoutParams.MATCH_PARENT);
            llparams.gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            llparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        llparams.setMargins(0, 0, 0, dpToPx(50));

        deviceList.setOrientation(LinearLayout.VERTICAL);

        deviceList.setLayoutParams(llparams);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(dpToPx(20), dpToPx(75), dpToPx(20), 0);

        scrollView.setLayoutParams(layoutParams);


        // Empty defaults let the guards in populateDeviceRows and renameDevice run before the
        // first load returns.
        devices = new JSONArray();
        selectedDevice = new JSONObject();

        BackendProxy.getInstance();

        scrollView.addView(deviceList);
        addView(scrollView);
        addView(loadingView);

        // The device list loads as soon as the views exist, with the spinner showing in place of
        // the list.
        loadDevices();

    }

    /**
     * Types 0 and 1 close the keyboard and then leave the screen, and type 1 also submits the
     * rename first. Any other type returns before popComponent, so the screen stays.
     */
    public void onNavBarClick(int type, JSONObject data) {
        super.onNavBarClick(type, data);

        switch (type) {
            case 0:
                EventBus.publish("CLOSE_KEYBOARD");
                break;
            case 1:
                EventBus.publish("CLOSE_KEYBOARD");
                renameDevice();
                break;
            default:
                return;
        }

        popComponent(true);
    }

// The viewWillAppear() method is called when the screen will appear.
// It shows the navbar, closes its search, sets the title and cancels any pending rename request.

    public void viewWillAppear(Boolean reset) {
        super.viewWillAppear(reset);

        mNavigationView.navBar.show();
        mNavigationView.navBar.closeSearch();
        mNavigationView.navBar.setTitle(localize("device_rename"));

        // A rename still pending when the screen reappears is cancelled and its handle cleared.
        ApiClient request = renameRequest;
        if (request != null) {
            request.cancel();
        }

        renameRequest = null;

    }

// The viewWillDisappear() method is called when the screen will disappear.
// It cancels loading.

    public void viewWillDisappear(Boolean reset) {
        super.viewWillDisappear(reset);
        // Only the device list request is cancelled here; a pending rename is handled in
        // viewWillAppear.
        cancelLoading();
    }

// The DeviceRow class represents a row in the device list.
// It contains UI elements for displaying the device name and serial number, as well as an input field for editing the name.

    protected class DeviceRow extends UIComponent {

        private LinearLayout rowLayout;
        private LinearLayout fieldsLayout;
        public ETEditText nameInput;
        private View divider;
        private ImageView iconView;
        private FormLabel serialLabel;
        private FormLabel valueLabel;
        private FormLabel nameLabel;
        private GradientDrawable iconBackground;

        public DeviceRow(@NonNull Context context) {
            super(context);
        }

// The layoutRow() method sets the layout parameters for the row elements.
// Margins and gravities are mirrored for Arabic.

        protected void layoutRow() {

            final boolean isArabic = isArabic();

            final int rowHeight = dpToPx(50), w = dpToPx(1);


            FrameLayout.LayoutParams llparams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);

            rowLayout.setLayoutParams(llparams);


            llparams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, w);
            llparams.setMargins(dpToPx(5), rowHeight, dpToPx(5), 0);

            divider.setLayoutParams(llparams);


            llparams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
            // The fields sit below the row and the divider. With rowHeight 50dp and w 1dp, the
            // divider starts 50dp down and the fields 51dp down.
            llparams.setMargins(0, rowHeight + w, 0, 0);

            fieldsLayout.setLayoutParams(llparams);

            // This params object is shared by serialLabel and valueLabel, so a change to it
            // affects both.
            LinearLayout.LayoutParams lparams =
                    new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT);

            lparams.weight = 1.0f;

            if (isArabic) {
                lparams.setMargins(0, 0, dpToPx(5), 0);
            } else {
                lparams.setMargins(dpToPx(5), 0, 0, 0);
            }

            // Labels align to the reading start side and the input to the end side, so both sides
            // mirror for Arabic.
            lparams.gravity = Gravity.CENTER_VERTICAL | (isArabic ? Gravity.RIGHT : Gravity.LEFT);

            serialLabel.setLayoutParams(lparams);
            serialLabel.setTextGravity(lparams.gravity);

            valueLabel.setLayoutParams(lparams);
            valueLabel.setTextGravity(lparams.gravity);


            // A second params object is shared by nameInput and nameLabel, each taking half the
            // row through weight 1.
            lparams =
                    new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT);

            if (isArabic) {
                lparams.setMargins(dpToPx(5), 0, 0, 0);
            } else {
                lparams.setMargins(0, 0, dpToPx(5), 0);
            }

            lparams.weight = 1.0f;

            lparams.gravity = Gravity.CENTER_VERTICAL | (isArabic ? Gravity.LEFT : Gravity.RIGHT);

            nameInput.setLayoutParams(lparams);
            nameInput.getInputText().setGravity(lparams.gravity);

            nameInput.setInputMargins(0, 0, 0, 0);


            // Zero padding keeps the input text aligned with nameLabel, which uses the same
            // params.
            nameInput.getInputText().setPadding(0, 0, 0, 0);

            nameLabel.setLayoutParams(lparams);
            nameLabel.setTextGravity(lparams.gravity);

            llparams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

            iconView.setLayoutParams(llparams);

            LinearLayout.LayoutParams vlparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            vlparams.setMargins(0, 0, 0, dpToPx(15));

            setLayoutParams(vlparams);

        }

// The bindDevice() method sets the serial number label and the device name input.

        protected void bindDevice(String serial, String name) {
            // The serial passed in, a deviceId from populateDeviceRows, is shown in nameLabel,
            // beside the serial_number caption.
            nameLabel.setText(serial);
            nameInput.setText(name);
        }

// The setInactiveColors() method sets the text colors for inactive row elements.

        protected void setInactiveColors() {
            serialLabel.setTextColor(Color.GRAY);
            valueLabel.setTextColor(Color.GRAY);
            nameLabel.setTextColor(Color.GRAY);
            nameInput.setTextColor(Color.GRAY);
            divider.setBackgroundColor(Color.WHITE);
        }

        public EditText getInputText() {
            return nameInput.getInputText();
        }

// The init() method is called when the row is initialized.
// It initializes the UI elements for the row and sets up their layout.

        public void init(Context context) {
            super.init(context);

            rowLayout = new LinearLayout(context);
            fieldsLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            fieldsLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLabel = new FormLabel(context);
            serialLabel = new FormLabel(context);
            nameLabel = new FormLabel(context);
            nameInput = new ETEditText(context);
            divider = new View(context);
            iconView = new ImageView(context);

            iconBackground = new GradientDrawable();
            iconBackground.setStroke(dpToPx(1), Color.GRAY);
            iconBackground.setCornerRadius(dpToPx(4));
            // The icon shows a grey rounded outline that fills the row as a frame behind the
            // fields.
            iconView.setImageDrawable(iconBackground);

            addView(iconView);

            // The children are added in reverse order for Arabic, so the horizontal layouts run
            // right to left together with the mirrored gravities.
            if (isArabic()) {
                rowLayout.addView(nameLabel);
                rowLayout.addView(serialLabel);
                fieldsLayout.addView(nameInput);
                fieldsLayout.addView(valueLabel);
            } else {
                rowLayout.addView(serialLabel);
                rowLayout.addView(nameLabel);
                fieldsLayout.addView(valueLabel);
                fieldsLayout.addView(nameInput);
            }

            nameInput.setPlaceHolder(localize("enter_device_name"));
            valueLabel.setText(localize("name"));
            serialLabel.setText(localize("serial_number"));

            addView(rowLayout);
            addView(divider);
            addView(fieldsLayout);

            layoutRow();
            // Rows start in the inactive grey, and focus later switches only the input to white.
            setInactiveColors();
        }
    }


}
