/*
 * Finishes a transfer on the UI thread once the channel list has been reloaded. It announces the
 * transfer on the event bus with the view's data, then either closes the view or offers a retry.
 */
package ae.quavivik.elifeon.views.common;

import app.reminder.EventBus;

import org.json.JSONObject;

class TransferCompleteRunnable implements Runnable {

    final TransferConfirmCallback confirmCallback;
    final JSONObject result;

    TransferCompleteRunnable(TransferConfirmCallback confirmCallback, JSONObject result) {
        this.confirmCallback = confirmCallback;
        this.result = result;
    }

    @Override
    public void run() {
        EventBus.publishWithData("TRANSFER_OCCURED", confirmCallback.resultHandler.requestCallback.transferView.getData());
        // A null result fails, but a result with no retcode counts as success here, so only a
        // present non-zero retcode leads to the retry dialog.
        if (result != null && (!result.has("retcode") || result.optInt("retcode") == 0)) {
            confirmCallback.resultHandler.requestCallback.transferView.popComponent(true);
        } else {
            confirmCallback.resultHandler.requestCallback.transferView.showRetryDialog();
        }
    }
}
