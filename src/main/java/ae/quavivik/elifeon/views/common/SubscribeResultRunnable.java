/*
 * Reads the subscribe response on the UI thread. An error becomes a popup that closes the screen
 * on OK. Success runs finishSubscription directly, or after a productManager refresh when
 * requiresConfirm is set.
 */
package ae.quavivik.elifeon.views.common;

import app.backend.BackendProxy;

import org.json.JSONObject;

class SubscribeResultRunnable implements Runnable {

   final SubscribeResultHandler handler;
   final JSONObject result;

    SubscribeResultRunnable(SubscribeResultHandler handler, JSONObject result) {
        this.handler = handler;
        this.result = result;
    }

    @Override
    public void run() {
        // A null response shows the generic failure and pops on OK, without calling onFailure.
        if (result == null) {
            handler.view.showMessage(handler.view.localize("subscription_failed"), true);
            return;
        }

        // Only retcode 0 and 85983540 pass, and a missing retcode fails. The failure text is the
        // generic message with retmsg in parentheses unless one of two codes supplies its own
        // localized text.
        if (!result.has("retcode") || (result.optInt("retcode") != 0 && result.optInt("retcode") != 85983540)) {

            handler.view.hideLoading();

            String errorMessage = handler.view.localize("subscription_failed");

            if (result.has("retmsg")) {
                errorMessage = errorMessage + "( " + result.optString("retmsg") + " )";
            }

            if (result.optInt("retcode") == 155020086) {

                String pkgName = null;
                if(handler.view.packageModel != null) {
                    pkgName = handler.view.packageModel.getDisplayName();
                }

                // A missing package name becomes empty text, so "$name" is still replaced.
                if(pkgName == null) pkgName = "";

                errorMessage = handler.view.localize("error_155020086");
                errorMessage = errorMessage.replace("$name", pkgName);
            } else if(result.optInt("retcode") == 85983479) {
                errorMessage = handler.view.localize("sub_unsub_general_error");
            }

            handler.view.showMessagePopup(errorMessage, true, true);

            if (handler.view.callback != null) {
                handler.view.callback.onFailure();
            }
            return;
        }

        // 85983540 also takes this path, and SubscriptionCompleteRunnable gives it the special
        // handling after the refresh.
        if(handler.view.requiresConfirm) {
            BackendProxy.getInstance().productManager.refresh(new RefreshCallback(this));
        } else {
            handler.view.onSubscribeSuccess(handler.model);
        }
    }
}
