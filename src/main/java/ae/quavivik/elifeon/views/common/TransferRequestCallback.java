/*
 * Receives the raw transfer response and passes it to TransferResultHandler on the UI thread,
 * together with the target and current device ids.
 */
package ae.quavivik.elifeon.views.common;

import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;

import org.json.JSONObject;

class TransferRequestCallback implements JsonObjectCallback {

    final TransferView transferView;
    final String deviceId;
    final String currentDeviceId;

    TransferRequestCallback(TransferView transferView, String deviceId, String currentDeviceId) {
        this.transferView = transferView;
        this.deviceId = deviceId;
        this.currentDeviceId = currentDeviceId;
    }

    @Override
    public void onResult(JSONObject result) {
        // Pairs with the SHOW_LOADER that requestTransfer publishes when the target is this
        // device, so the app-wide loader is cleared before the result is handled.
        if (deviceId.equals(currentDeviceId)) {
            EventBus.publish("HIDE_LOADER");
        }
        transferView.runOnUiThread(new TransferResultHandler(this, result));
    }
}
