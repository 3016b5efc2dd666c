/*
 * Lets the user change the account password from an entry screen with three fields: the current
 * password, a new one and a confirmation. While the user types, listeners on each field show live
 * status hints. On submit, validatePins() runs the full set of rules. If every rule passes, the
 * new password is sent to the backend. On success, BackendProxy.password and the stored preference
 * are both updated. The showPopup flag then picks between a confirmation popup and a
 * close-and-snackbar flow, and ResultCallback reports the outcome to the caller.
 */
package app.screens;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.PinField;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;

import android.content.Context;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import config.Theme;
import app.util.AppUtils;
import app.util.PrefsHelper;
import ui.snackbar.SnackbarFactory;
import ui.snackbar.SnackbarQueue;

import org.json.JSONObject;

public class ResetPasswordComponent extends ChangePinScreen {

    /**
     * Selects the result flow. When true, results are shown in popups and the screen stays open
     * until the success popup is confirmed. When false, the screen closes at once and a snackbar
     * reports either outcome.
     */
    public boolean showPopup;

    /**
     * May be null, because every call site checks for null first. It gets true after a success. It
     * gets false after a failure only when showPopup is true.
     */
    public ResultCallback callback;

    public ResetPasswordComponent(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void submit() {
        // validatePins() returns null only when every rule passes; otherwise the text is shown in a
        // popup and nothing is sent.
        String errorMsg = validatePins();
        if (errorMsg == null) {
            EventBus.publish("SHOW_LOADER");
            // Sends both the new text and the confirmation text. The reply arrives on a callback
            // and is moved to the UI thread before any view or popup is touched.
            BackendProxy.getInstance().updatePassword(newPinField.getPinText(), confirmPinField.getPinText(), new JsonObjectCallback() {
                @Override
                public void onResult(final JSONObject response) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Starts as the failure text and is replaced only on success, so the
                            // snackbar below reports whichever outcome occurred.
                            String msg = localize("pass_change_failed");
                            EventBus.publish("HIDE_LOADER");
                            // Success needs a non-null response whose retcode reads as 0. Any
                            // other reply falls through to the failure branch.
                            if (response != null && response.optInt("retcode") == 0) {
                                msg = localize("pass_change_success");
                                // Updating the in-memory password is required, because both the
                                // current-field listener and validatePins() compare against it.
                                // Without this, a second change on the same screen would reject
                                // the new password as wrong.
                                BackendProxy.password = newPinField.getPinText();
                                PrefsHelper.putSecureStringLegacy("password", newPinField.getPinText());
                                if (showPopup) {
                                    PopupManager.getInstance().show(PopupFactory.createBasePopup(getContext())
                                            .setTexts(localize("change_default_password_success"), localize("ok"))
                                            .setListener(new PopupFactory.PopupListener() {
                                                @Override
                                                public void onConfirm(PopupFactory.BasePopup basePopup) {
                                                    EventBus.publish("SHOW_LOADER");
                                                    popComponent(false);
                                                    // In popup mode the caller hears of success only
                                                    // after the user confirms the popup, not when the
                                                    // reply arrives.
                                                    if (callback != null) callback.onResult(true);
                                                }

                                                @Override
                                                public void onCancel(PopupFactory.BasePopup basePopup) {
                                                }
                                            }));
                                } else {
                                    if (callback != null) callback.onResult(true);
                                }
                            } else {
                                // With showPopup false, nothing happens here: the failure is
                                // reported only by the snackbar below, and callback is not called.
                                if (showPopup) {
                                    App.instance.showPopup(localize("pass_change_failed"), false);
                                    if (callback != null) callback.onResult(false);
                                }
                            }

                            if (!showPopup) {
                                popComponent(true);
                                // Both callbacks are empty, so the snackbar only displays msg.
                                SnackbarFactory.Snackbar snackbar = SnackbarFactory.create(getContext());
                                SnackbarQueue.getInstance().enqueue(snackbar.withTextAndCallback(msg, new SnackbarFactory.SnackbarCallback() {
                                    @Override
                                    public void onShown() {
                                    }

                                    @Override
                                    public void onDismissed() {
                                    }
                                }));
                            }
                        }
                    });
                }
            });
        } else {
            // A failed rule sends no request. The popup shows the single message returned by
            // validatePins(), and both listener methods are empty, so it only informs the user.
            PopupManager.getInstance().show(PopupFactory.createBasePopup(getContext())
                    .setTexts(errorMsg, localize("ok"))
                    .setListener(new PopupFactory.PopupListener() {

                        @Override
                        public void onConfirm(PopupFactory.BasePopup basePopup) {

                        }

                        @Override
                        public void onCancel(PopupFactory.BasePopup basePopup) {

                        }
                    }).showAnimated());
        }
    }

    @Override
    protected void setupValidators() {

        currentPinField.listener = new PinField.PinFieldListener() {
            @Override
            public void onFocusChanged(PinField pinField, boolean hasFocus) {
            }

            @Override
            public void onTextChanged(String text) {
                // Checks against the in-memory password on every keystroke. An empty field clears
                // the status instead of showing "wrong".
                if (text.length() == 0) {
                    currentPinField.resetStatus();
                } else if (BackendProxy.password.equals(text)) {
                    currentPinField.setStatusMessage(localize("ok"));
                    errorMessage = "";
                } else {
                    currentPinField.setStatusMessage(localize("wrong_pass"));
                    errorMessage = localize("wrong_pass");
                }
            }

            @Override
            public void onEditorDone(PinField pinField) {
            }
        };

        newPinField.listener = new PinField.PinFieldListener() {
            @Override
            public void onFocusChanged(PinField pinField, boolean hasFocus) {
            }

            @Override
            public void onTextChanged(String text) {
                // This is only a live hint and never sets errorMessage. It always asks for a
                // letter and a digit, while validatePins() accepts digits alone in EDS mode.
                boolean containsUpperOrLower, containsNumber;
                String newPassword = newPinField.getPinText();
                containsNumber = newPassword.matches(".*[0-9].*");
                containsUpperOrLower = newPassword.matches(".*[a-z].*") || newPassword.matches(".*[A-Z].*");
                boolean isValidPassword = containsNumber && containsUpperOrLower;
                // Hint order: empty, then shorter than 4 characters, then a default password, then
                // missing a letter or a digit, then ok. For example "98765" passes the length
                // check but has no letter, so it shows weak_pass. "abc1" shows ok unless it is
                // listed in Theme.defaultPasswords.
                if (text.length() == 0) {
                    newPinField.resetStatus();
                } else if (newPassword.length() < 4) {
                    newPinField.setStatusMessage(localize("weak_pass"));
                } else if (Theme.defaultPasswords.contains(newPassword)) {
                    newPinField.setStatusMessage(localize("default_pass"));
                } else if (!isValidPassword) {
                    newPinField.setStatusMessage(localize("weak_pass"));
                } else {
                    newPinField.setStatusMessage(localize("ok"));
                }
            }

            @Override
            public void onEditorDone(PinField pinField) {
            }
        };

        confirmPinField.listener = new PinField.PinFieldListener() {
            @Override
            public void onFocusChanged(PinField pinField, boolean hasFocus) {
            }

            @Override
            public void onTextChanged(String text) {
                // Compares with the new field only when this field changes. Editing the new field
                // afterwards does not refresh this status, so the real check is the final
                // comparison in validatePins().
                if (text.length() == 0) {
                    confirmPinField.resetStatus();
                } else if (confirmPinField.getPinText().equals(newPinField.getPinText())) {
                    confirmPinField.setStatusMessage(localize("ok"));
                    errorMessage = "";
                } else {
                    confirmPinField.setStatusMessage(localize("mismatch"));
                    errorMessage = localize("mismatch");
                }
            }

            @Override
            public void onEditorDone(PinField pinField) {
            }
        };

        currentPinField.setPlaceHolder(localize("current_password"));
        newPinField.setPlaceHolder(localize("new_password"));
        confirmPinField.setPlaceHolder(localize("confirm_password"));

    }


    @Override
    protected String validatePins() {
        // Rules are checked in this order, and the first failure wins. The current password must
        // match the stored one. The new one must be at least 4 characters long and not a default.
        // It must be digits only in EDS mode, or contain a letter and a digit otherwise. Finally,
        // the confirmation must match. For example, "ab12" passes outside EDS mode but returns
        // numeric_pin_only in EDS mode.
        String newpass = newPinField.getPinText();
        if (!BackendProxy.password.equals(currentPinField.getPinText())) {
            return localize("wrong_user_pass");
        } else if (newPinField.getPinText().length() < 4) {
            return localize("new_user_pass_error");
        } else if (Theme.defaultPasswords.contains(newpass)) {
            // The localized text carries a $password placeholder, which is filled with the
            // rejected value.
            return localize("pass_code_not_default").replace("$password", newpass);
        } else if (BackendProxy.isEdsMode()) {
            if (!AppUtils.isNumericOnly(newpass)) {
                return localize("numeric_pin_only");
            }
        } else {
            boolean containsUpperOrLower, containsNumber;
            containsNumber = newpass.matches(".*[0-9].*");
            containsUpperOrLower = newpass.matches(".*[a-z].*") || newpass.matches(".*[A-Z].*");
            boolean isValidPassword = containsNumber && containsUpperOrLower;
            if (!isValidPassword) {
                return localize("new_password_desc");
            }
        }
        // Reached only after the mode-specific checks pass, because the EDS branch and the
        // letter-and-digit branch both fall through to this line when they succeed.
        if (!confirmPinField.getPinText().equals(newPinField.getPinText())) {
            return localize("confirm_user_pass_error");
        }
        // Null means valid, and submit() relies on exactly this value to proceed.
        return null;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
    }

    @Override
    public void onNavBarClick(int id, JSONObject button) {
        super.onNavBarClick(id, button);
    }

    @Override
    public void viewWillAppear(Boolean isPush) {
        super.viewWillAppear(isPush);
        // Resets the navigation bar on each appearance, so the title and the "done" right button
        // are set again every time the screen is shown.
        mNavigationView.reset();
        mNavigationView.showRightButton();
        mNavigationView.setRightButtonText(localize("done"));
        mNavigationView.setTitle(localize("reset_password"));
    }

    /**
     * Receives the outcome of a completed password change, with the timing controlled by showPopup
     * as described on the callback field.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }
}
