/*
 * Interprets the transfer response on the UI thread. A zero retcode starts a channel reload whose
 * result goes to TransferConfirmCallback; every other outcome ends in a message popup. When the
 * view's listener is set, it gets onTransferFailed for a null response, for the
 * device_have_package code and for any response carrying retmsg.
 */
package ae.quavivik.elifeon.views.common;

import app.backend.BackendProxy;

import org.json.JSONObject;

class TransferResultHandler implements Runnable {

    final TransferRequestCallback requestCallback;
    final JSONObject result;

    TransferResultHandler(TransferRequestCallback requestCallback, JSONObject result) {
        this.requestCallback = requestCallback;
        this.result = result;
    }

    @Override
    public void run() {
        requestCallback.transferView.hideLoader();
        // A null result means the request itself failed, not that the server rejected it.
        if (result == null) {
            requestCallback.transferView.hideLoader();
            if (requestCallback.transferView.listener != null) {
                requestCallback.transferView.listener.onTransferFailed();
            }
            requestCallback.transferView.showErrorMessage("request_failed");
        } else {
            if (result.has("retcode") && result.optInt("retcode") == 0) {
                BackendProxy.getInstance().channelService.loadChannels(new TransferConfirmCallback(this));
            } else if (result.optInt("retcode") == 87031811) {
                if (requestCallback.transferView.listener != null) {
                    requestCallback.transferView.listener.onTransferFailed();
                }
                requestCallback.transferView.showMessage(requestCallback.transferView.localize("device_have_package"), false);
            } else if (result.has("retmsg")) {
                if (requestCallback.transferView.listener != null) {
                    requestCallback.transferView.listener.onTransferFailed();
                }
                requestCallback.transferView.showMessage(result.optString("retmsg"), false);
            } else if (result.has("retcode") && result.optInt("retcode") == 87031808) {
                requestCallback.transferView.showErrorMessage("error_87031808");
            } else {
                requestCallback.transferView.showErrorMessage("transfer_failed");
            }
        }
    }
}
