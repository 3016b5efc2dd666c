/*
 * Receives the verifyPin response and forwards it to PinVerifyRunnable on the UI thread, together
 * with the stored password, the hash and the raw input.
 */
package app.ui.rows;

import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class PinVerifyCallback implements JsonObjectCallback {
    final PinConfirmListener listener;
    final String storedPin;
    final String hashedPin;
    final String inputText;

    PinVerifyCallback(PinConfirmListener listener, String storedPin, String hashedPin, String inputText) {
        this.listener = listener;
        this.storedPin = storedPin;
        this.hashedPin = hashedPin;
        this.inputText = inputText;
    }

    @Override
    public void onResult(final JSONObject response) {

        // A null pinRequest means this request was already handled, and clearing it before posting
        // makes a repeated callback a no-op.
        if (listener.owner.pinRequest == null)
            return;

        listener.owner.pinRequest = null;
        listener.owner.runOnUiThread(new PinVerifyRunnable(this, response));

    }
}
