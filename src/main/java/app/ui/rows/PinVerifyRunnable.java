/*
 * Acts on a PIN check on the UI thread. A retcode of 0 is success; anything else, including a null
 * response or a missing retcode, shows pincode_error.
 */
package app.ui.rows;

import app.backend.BackendProxy;

import org.json.JSONObject;

class PinVerifyRunnable implements Runnable {
    final PinVerifyCallback callback;
    final JSONObject response;

    PinVerifyRunnable(PinVerifyCallback callback, JSONObject response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        if (response != null && response.has("retcode") && response.optInt("retcode") == 0) {
            // If the account's stored password is not the hash just verified, the account password
            // is replaced by the entered text.
            if (!callback.storedPin.equals(callback.hashedPin)) {
                BackendProxy.getInstance().accountInfo.setPassword(callback.inputText);
            }

            // An entered PIN of exactly "1111" goes to the change-default-PIN popup instead of
            // straight to the editor.
            if (callback.inputText.equals("1111")) {
                callback.listener.owner.showChangeDefaultPinDialog();
            } else {
                callback.listener.owner.openProfileEditor(callback.listener.owner.selectedProfile);
            }
        } else {
            callback.listener.owner.showAdminRestriction("pincode_error");
        }
    }
}
