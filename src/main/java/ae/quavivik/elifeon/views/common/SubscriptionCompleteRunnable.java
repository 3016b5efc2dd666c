/*
 * Completes a confirmed subscription after productManager's refresh. It reads the retcode from the
 * original response through the callback chain and then calls finishSubscription with the model
 * chosen in sendSubscribeRequest.
 */
package ae.quavivik.elifeon.views.common;

import ae.quavivik.elifeon.App;

import app.backend.BackendProxy;

class SubscriptionCompleteRunnable implements Runnable {
   final RefreshCallback refreshCallback;

    SubscriptionCompleteRunnable(RefreshCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    public void run(){
        int errorCode = refreshCallback.runnable.result.optInt("retcode");

        boolean showNotification = true;

        // Retcode 85983540 shows an app-level popup with the package name filled in and refreshes
        // subscriptions. The success snackbar is suppressed, but the subscription is still marked
        // finished.
        if(errorCode == 85983540) {
            String msg = refreshCallback.runnable.handler.view.localize("sub_in_progress");
            String pkgName = null;
            if(refreshCallback.runnable.handler.view.packageModel != null) {
                pkgName = refreshCallback.runnable.handler.view.packageModel.getDisplayName();
            }
            if(pkgName == null) pkgName = "";
            msg = msg.replace("$packageName", pkgName);
            App.instance.showPopup(msg, false);
            BackendProxy.getInstance().subscriptionManager.refreshSubscriptions();
            showNotification = false;
        }

        refreshCallback.runnable.handler.view.finishSubscription(refreshCallback.runnable.handler.model, showNotification);
    }
}
