/*
 * Receives the channel reload that starts after a successful transfer. It tells the view's
 * listener the transfer succeeded, hides the loader and hands the reload result to
 * TransferCompleteRunnable on the UI thread.
 */
package ae.quavivik.elifeon.views.common;

import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class TransferConfirmCallback implements JsonObjectCallback {

    final TransferResultHandler resultHandler;

    TransferConfirmCallback(TransferResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void onResult(JSONObject object) {
        // The listener hears of success before the reload result is checked; the id it gets is the
        // request's target device.
        if (resultHandler.requestCallback.transferView.listener != null) {
            resultHandler.requestCallback.transferView.listener.onTransferSucceeded(resultHandler.requestCallback.deviceId);
        }
        resultHandler.requestCallback.transferView.hideLoader();
        resultHandler.requestCallback.transferView.runOnUiThread(new TransferCompleteRunnable(this, object));
    }
}
