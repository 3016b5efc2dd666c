/*
 * Changes the password of the ProfileModel held in the public profile field, using three
 * PinFields: current, new and confirm. The field must be set before the user types into the
 * current field or submits, because the validators and validatePins call its methods. Listeners on
 * each field check the text on every change, show a per-field status message and store the latest
 * verdict in errorMessage. submit runs the full check again through validatePins. On success it
 * stores the new password on the profile and in BackendProxy's profileKeys map, then pops the
 * screen; on failure it shows a popup. In EDS mode the new PIN must also be numeric and must not
 * be in Theme.defaultPins, and the placeholders use pass-code wording.
 */
package app.screens;

import ae.quavivik.elifeon.components.PinField;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.reminder.EventBus;
import app.util.AppUtils;

import menu.ProfileModel;

import config.Theme;

import org.json.JSONObject;

public class ChangePinScreen extends UIComponent {
    protected PinField currentPinField;
    protected PinField newPinField;
    protected PinField confirmPinField;
    /**
     * Set by the caller; checkPassword on it verifies the current PIN and setPassword receives the
     * new one.
     */
    public ProfileModel profile;
    /**
     * Written by the listeners: "" after a passing check and a localized message after a failing
     * one; it stays null until a field reports. submit relies on its own validatePins result
     * instead.
     */
    protected String errorMessage = null;

    public ChangePinScreen(@NonNull Context context) {
        super(context);
    }

    /**
     * The fields are placed by absolute top margins in a frame. Each is 50dp tall, so current
     * spans 65–115dp, a 50dp gap follows, then new spans 165–215dp and confirm starts right at
     * 215dp.
     */
    private void layoutFields() {
        FrameLayout.LayoutParams mainParams;

        // On tablets the screen itself is a 320dp column centered horizontally; on phones it fills
        // the parent.
        if (this.isTablet()) {
            mainParams = new FrameLayout.LayoutParams(dpToPx(320), FrameLayout.LayoutParams.MATCH_PARENT);
            mainParams.gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            mainParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        setLayoutParams(mainParams);

        LayoutParams requestCodeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        requestCodeParams.setMargins(dpToPx(15), dpToPx(65), dpToPx(15), 0);
        currentPinField.setLayoutParams(requestCodeParams);

        LayoutParams newPinFieldParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        newPinFieldParams.setMargins(dpToPx(15), dpToPx(165), dpToPx(15), 0);
        newPinField.setLayoutParams(newPinFieldParams);
        newPinField.setLineVisibility(true, true);

        LayoutParams confirmPinFieldParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        confirmPinFieldParams.setMargins(dpToPx(15), dpToPx(215), dpToPx(15), 0);
        confirmPinField.setLayoutParams(confirmPinFieldParams);
    }

    protected void submit() {
        // validatePins returns null only when every check passes; otherwise it returns the
        // localized message of the first check that failed.
        String errorMessage = validatePins();
        if (errorMessage == null) {
            // The password is set on profile before the profiles map entry is written, so
            // getPassword returns the new value. The entry is keyed by profile id.
            this.profile.setPassword(newPinField.getPinText());

            BackendProxy.getInstance().profileListManager.profileKeys.put(this.profile.getId(), this.profile.getPassword());

            // Reached only on success; on failure the screen stays open with all three inputs
            // intact.
            this.popComponent(true);
        } else {
            // The popup has a single OK button and both callbacks are empty, so dismissing it only
            // closes the popup.
            PopupManager.getInstance().show(PopupFactory.createBasePopup(getContext())
                    .setTexts(errorMessage, localize("ok"))
                    .setListener(new PopupFactory.PopupListener() {
                        @Override
                        public void onConfirm(PopupFactory.BasePopup popup) {

                        }

                        @Override
                        public void onCancel(PopupFactory.BasePopup popup) {

                        }
                    }).showAnimated());
        }
    }

    protected void setupValidators() {
        // The current PIN is checked against the profile on every change; an empty field just
        // clears its status.
        currentPinField.listener = new PinField.PinFieldListener() {
            @Override
            public void onTextChanged(String text) {
                if (text.length() == 0) {
                    currentPinField.resetStatus();
                    return;
                }

                boolean valid = profile.checkPassword(text);

                if (valid) {
                    currentPinField.setStatusMessage(localize("ok"));
                    errorMessage = "";
                } else {
                    currentPinField.setStatusMessage(localize("wrong_pass"));
                    errorMessage = localize("wrong_pass");
                }
            }

            @Override
            public void onFocusChanged(PinField pinField, boolean hasFocus) {
            }

            @Override
            public void onEditorDone(PinField pinField) {
            }
        };

        // EDS mode is read once while the listeners are built, whereas validatePins asks
        // BackendProxy again on every call.
        boolean isEds = BackendProxy.isEdsMode();

        newPinField.listener = new PinField.PinFieldListener() {
            @Override
            public void onTextChanged(String text) {
                // Any edit to the new PIN empties the confirm field, so a match made against the
                // old value cannot stay marked as passing.
                if (!confirmPinField.getPinText().isEmpty()) {
                    confirmPinField.clearInput();
                }

                if (text.length() == 0) {
                    newPinField.resetStatus();
                    return;
                }

                // Four characters is the minimum. For example, "123" is marked weak; "1111" is
                // marked as a default PIN in every mode; in EDS mode "12a4" gets a weak status
                // with the numeric-only error.
                if (newPinField.getPinText().length() >= 4) {
                    if (newPinField.getPinText().equals("1111") || (isEds && Theme.defaultPins.contains(text))) {
                        newPinField.setStatusMessage(localize("default_pin"));
                        errorMessage = localize("pin_code_not_default");
                        return;
                    }

                    if (isEds) {
                        // The flag starts true and is cleared by the numeric test below; a
                        // non-numeric entry stops the checks with a weak status.
                        boolean isAllowedChars = true;

                        if (!AppUtils.isNumericOnly(text)) {
                            isAllowedChars = false;
                            errorMessage = localize("numeric_pin_only");
                        }

                        if (!isAllowedChars) {
                            newPinField.setStatusMessage(localize("weak_pass"));
                            return;
                        }
                    }

                    // Reached only when the length, default-PIN and, in EDS mode, digit checks all
                    // pass.
                    newPinField.setStatusMessage(localize("ok"));
                    errorMessage = "";
                } else {
                    newPinField.setStatusMessage(localize("weak_pass"));
                    errorMessage = localize("weak_pass");
                }
            }

            @Override
            public void onFocusChanged(PinField pinField, boolean hasFocus) {
            }

            @Override
            public void onEditorDone(PinField pinField) {
            }
        };

        confirmPinField.listener = new PinField.PinFieldListener() {
            @Override
            public void onTextChanged(String text) {
                if (text.length() == 0) {
                    confirmPinField.resetStatus();
                    return;
                }

                // The confirm text is compared with the new field's current text on each change.
                if (confirmPinField.getPinText().equals(newPinField.getPinText())) {
                    confirmPinField.setStatusMessage(localize("ok"));
                    errorMessage = "";
                } else {
                    confirmPinField.setStatusMessage(localize("mismatch"));
                    errorMessage = localize("mismatch");
                }
            }

            @Override
            public void onFocusChanged(PinField pinField, boolean hasFocus) {
            }

            @Override
            public void onEditorDone(PinField pinField) {
            }
        };

        // The PIN-code placeholders are set first, and EDS mode then overwrites all three with
        // pass-code wording.
        currentPinField.setPlaceHolder(localize("current_pin_code"));
        newPinField.setPlaceHolder(localize("new_pin_code"));
        confirmPinField.setPlaceHolder(localize("confirm_new_pin_code"));

        if (BackendProxy.isEdsMode()) {
            currentPinField.setPlaceHolder(localize("current_pass_code"));
            newPinField.setPlaceHolder(localize("new_pass_code"));
            confirmPinField.setPlaceHolder(localize("confirm_new_pass_code"));
        }
    }

    /**
     * The checks run in a fixed order and the first failure wins. A wrong current PIN together
     * with a short new PIN reports only "wrong_pin". The default-PIN test comes last, so it
     * applies only to a new PIN that is already confirmed, such as "1111" typed twice.
     */
    protected String validatePins() {
        String error = null;

        if (!profile.checkPassword(currentPinField.getPinText())) {
            error = "wrong_pin";
        } else if (newPinField.getPinText().length() < 4) {
            error = "new_pin_error";
        } else if (BackendProxy.isEdsMode() && !AppUtils.isNumericOnly(newPinField.getPinText())) {
            error = "numeric_pin_only";
        } else if (!confirmPinField.getPinText().equals(newPinField.getPinText())) {
            error = "confirm_pin_error";
        } else {
            if (newPinField.getPinText().equals("1111") || (BackendProxy.isEdsMode() && Theme.defaultPins.contains(newPinField.getPinText()))) {
                error = "pin_code_not_default";
            }
        }

        // The error holds a localization key until here and is translated only on return.
        if (error != null) {
            return localize(error);
        } else {
            return null;
        }
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // The fields must exist before setupValidators and layoutFields run, since both use them
        // directly.
        currentPinField = new PinField(context);
        newPinField = new PinField(context);
        confirmPinField = new PinField(context);

        currentPinField.setIsRequired(true);
        newPinField.setIsRequired(true);
        confirmPinField.setIsRequired(true);

        setupValidators();
        layoutFields();

        addView(currentPinField);
        addView(newPinField);
        addView(confirmPinField);
    }

    @Override
    public void onNavBarClick(int idx, JSONObject data) {
        super.onNavBarClick(idx, data);
        // Index 1 is the right-hand "done" button added in viewWillAppear.
        switch (idx) {
            // Back Button
            case 0:
                // The keyboard is closed before leaving or submitting, so it does not stay open
                // over the next screen or the error popup.
                EventBus.publish("CLOSE_KEYBOARD");
                popComponent(true);
                break;
            case 1:
                EventBus.publish("CLOSE_KEYBOARD");
                submit();
                break;
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // Items left by earlier screens are removed before the single "done" button and the title
        // are set.
        mNavigationView.clearRightItems();
        mNavigationView.clearLeftItems();
        mNavigationView.setRightButtonText(localize("done"));
        mNavigationView.setTitle(localize("change_pin_code"));
    }
}
