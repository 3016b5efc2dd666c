/*
 * Last step of device replacement: retcode 0 restarts login through loginWithRetry with the saved
 * credentials and callback, while a null, retcode-less or non-zero reply hands the original
 * Authenticate reply to the callback.
 */
package app.backend;

import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class DeviceRegisterCallback implements JsonObjectCallback {
    final DeviceListCallback deviceListCallback;

    DeviceRegisterCallback(DeviceListCallback deviceListCallback) {
        this.deviceListCallback = deviceListCallback;
    }

    @Override
    public void onResult(JSONObject response) {
        if (response == null || !response.has("retcode") || response.optInt("retcode") != 0) {
            if (this.deviceListCallback.callback != null) {
                this.deviceListCallback.callback.onResult(this.deviceListCallback.responseJson);
            }
        } else {
            this.deviceListCallback.backendProxy.loginWithRetry(this.deviceListCallback.username,
                    this.deviceListCallback.password, this.deviceListCallback.callback);
        }
    }
}
