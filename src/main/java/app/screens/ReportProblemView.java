/*
 * Lets the user switch issue logging off or on and upload the collected logs. loadOptions builds
 * the off and on options and marks the one matching Logger.enabled. A pick from the toggle reaches
 * onDone, which applies it at once when MainController.canShowUi() is true. Otherwise a storage
 * popup is shown, and PermissionRequestCallback and PermissionResultListener apply the pick only
 * after access is granted. sendReport needs hasStoragePermission, which viewWillAppear and
 * permission results with code 1991 set. It then turns logging off and runs LogUploadTask,
 * reporting each outcome with a toast.
 */
package app.screens;

import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.SelectorButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.views.common.PickerComponent;

import app.backend.LogUploadTask;
import ui.snackbar.SnackbarFactory;
import ui.snackbar.SnackbarQueue;
import util.JsonUtils;
import app.util.Logger;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A view for allowing the user to opt-in for issue reporting logging and also
 * to be able to submit those logs.
 */
public class ReportProblemView extends UIComponent implements PickerComponent.PickerListener {
    private ETButton sendButton;
    private SelectorButton loggingToggle;
    private JSONArray options;
    private JSONArray currentOptions;

    /**
     * Package-private so PermissionResultListener can write it. While it is false, sendReport
     * shows the permission toast and uploads nothing.
     */
    boolean hasStoragePermission;

    public ReportProblemView(@NonNull Context context) {
        super(context);
    }

    /**
     * Uses only the first picked option, and does nothing for a null or empty selection or before
     * loadOptions has run. The send button follows the picked value on each accepted call, with
     * off disabling it. Logger and the toggle change only when the value differs from the current
     * one. Picking on while off enables logging, writes a Session Starts entry and shows the
     * logs_enabled toast. Picking off while on just disables logging.
     */
    final void applyLoggingState(JSONArray selection) {
        if (selection == null || selection.length() <= 0 || this.currentOptions == null
                || this.currentOptions.length() <= 0) {
            return;
        }

        JSONObject selected = selection.optJSONObject(0);
        String newState = selected.optString("value");

        if (newState != null && newState.equals("off")) {
            this.sendButton.setEnabled(false);
        } else {
            this.sendButton.setEnabled(true);
        }

        JSONObject current = this.currentOptions.optJSONObject(0);
        String oldState = current.optString("value");

        if (newState != null && !newState.equals(oldState)) {
            if (newState.equals("on")) {
                Logger.setEnabled(true);
                Logger.log("", "Session Starts");
                showToast(localize("logs_enabled"));
            } else {
                Logger.setEnabled(false);
            }

            this.loggingToggle.setValue(this.localize(newState));
            this.loggingToggle.selectedItems = selection;
            // currentOptions now holds the picker's own array, so the next pick is compared
            // against this choice.
            this.currentOptions = selection;
        }
    }

    public void layoutControls() {
        FrameLayout.LayoutParams constraints;

        // Tablets get a 320 dp wide, centred toggle. Phones get a full-width toggle with 15 dp
        // margins.
        if (this.isTablet()) {
            constraints = new FrameLayout.LayoutParams(dpToPx(320), dpToPx(50));
            constraints.gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            constraints = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
            constraints.setMargins(dpToPx(15), dpToPx(15), dpToPx(15), 0);
        }

        this.loggingToggle.setLayoutParams(constraints);

        // The 150 dp send button is centred 80 dp from the top, below the 50 dp toggle.
        constraints = new FrameLayout.LayoutParams(dpToPx(150), dpToPx(50));
        constraints.gravity = Gravity.CENTER_HORIZONTAL;
        constraints.setMargins(0, dpToPx(80), 0, 0);

        this.sendButton.setLayoutParams(constraints);
        // The toggle starts with the off label. loadOptions, which init runs next, then binds the
        // option that matches Logger.enabled.
        this.loggingToggle.setLabel("report", this.localize("off"));
        this.sendButton.setText(this.localize("send"));

        constraints = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        constraints.setMargins(0, dpToPx(50), 0, 0);
        this.setLayoutParams(constraints);
    }

    public void sendReport() {
        if (!this.hasStoragePermission) {
            this.showToast(this.localize("external_permission"));
            return;
        }
        
        // Logging is switched off before the upload starts, and nothing here switches it back on.
        Logger.setEnabled(false);
         // fire up the log uploader.
        LogUploadTask logUpload = new LogUploadTask(new LogUploadTask.UploadCallback() {
            @Override
            public void onUploadStart() {
                // The screen pops as soon as the upload starts, so the success, failure and empty
                // toasts appear after the screen has gone.
                ReportProblemView.this.popComponent(true);
                showToast(localize("start_report_problem"));
            }
            @Override
            public void onUploadSuccess() {
                showToast(localize("report_sent_success"));
            }
            @Override
            public void onUploadFailure() {                
                showToast(localize("report_sent_failed"));
            }

            @Override
            public void onUploadEmpty() {
                showToast(localize("logs_already_sent"));
            }
        });
        logUpload.execute();
    }

    public void loadOptions() {
        this.options = new JSONArray();
        JSONObject obj = new JSONObject();
        JsonUtils.put(obj, "name", this.localize("off"));
        JsonUtils.put(obj, "value", "off");
        JsonUtils.add(this.options, obj);

        obj = new JSONObject();
        JsonUtils.put(obj, "name", this.localize("on"));
        JsonUtils.put(obj, "value", "on");

        JsonUtils.add(this.options, obj);

        this.currentOptions = new JSONArray();
        // Options index 0 is off and 1 is on, so Logger.enabled picks the matching entry. Send is
        // enabled only while logging is on.
        int selectedIndex = Logger.enabled ? 1 : 0;

        this.sendButton.setEnabled(selectedIndex != 0);
        obj = this.options.optJSONObject(selectedIndex);
        JsonUtils.add(this.currentOptions, obj);

        this.loggingToggle.bindData(this.options, this.currentOptions);
    }

    public void showToast(final String message) {
        // Posted to the UI thread because upload callbacks and permission listeners call it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SnackbarQueue.getInstance().enqueue(SnackbarFactory.create(getContext()).withMessage(message));
            }
        });
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onDone(JSONArray array) {
        // Without canShowUi, the selection is parked in PermissionRequestCallback and applied only
        // after a granted result with code 1991. A null array reaches applyLoggingState, which
        // ignores it.
        if (!MainController.getInstance().canShowUi()) {
            PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(this.getContext())
                    .setListener(new PermissionRequestCallback(this, array))
                    .setTextsWithCancel(this.localize("need_access_to_storage"),
                            this.localize("ok"), this.localize("cancel")), true);
            return;
        }
        this.applyLoggingState(array);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        this.loggingToggle = new SelectorButton(context);
        this.sendButton = new ETButton(context);
        // The toggle reports picks back through onDone.
        this.loggingToggle.pickerListener = this;
        this.sendButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent source) {
                sendReport();
            }
        });
        this.addView(this.loggingToggle);
        this.addView(this.sendButton);
        // layoutControls and loadOptions need the toggle and button created above. loadOptions
        // runs second, so its binding replaces the default off label.
        this.layoutControls();
        this.loadOptions();
    }

    @Override
    public void onNavBarClick(int index, JSONObject data) {
        // handle normal ones and then pop back the view.
        super.onNavBarClick(index, data);
        // After the base handling, index 0 (the back arrow) pops this screen.
        if (index == 0) {
            this.popComponent(true);
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // The toggle is given this screen's navigation view.
        this.loggingToggle.mNavigationView = this.mNavigationView;
        this.mNavigationView.showBackArrow();
        this.mNavigationView.hideRightItems();
        this.mNavigationView.setTitle(this.localize("report_problem"));

        // On a non-animated appearance without canShowUi, a storage popup is shown after 250 ms. A
        // result with code 1991 only records the permission and applies no selection. With
        // canShowUi true, permission is assumed. On an animated appearance, hasStoragePermission
        // simply copies canShowUi.
        if (!animated) {
            if (!MainController.getInstance().canShowUi()) {
                this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(getContext())
                                .setListener(new PopupFactory.PopupListener() {
                            @Override
                            public void onPositive(PopupFactory.BasePopup popup) {
                                MainController.getInstance().setResultListener(new MainController.ActionCallback() {
                                @Override
                                    public void onChanged(boolean state, int permissionCode) {
                                        // 1991 is the storage permission request code
                                        if (permissionCode != 1991) return;
                                        hasStoragePermission = state;
                                    }
                                });
                            }
                            @Override
                            public void onNegative(PopupFactory.BasePopup popup) {}
                        }).setTextsWithCancel(localize("need_access_to_storage"), localize("ok"),localize("cancel"))
                                .showAnimated(), true);
                    }
                }, 250);
            } else {
                this.hasStoragePermission = true;
            }
        } else {
            this.hasStoragePermission =  MainController.getInstance().canShowUi();
        }
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }

}
