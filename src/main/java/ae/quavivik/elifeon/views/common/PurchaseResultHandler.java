/*
 * Receives the outcome of the purchase screen. On success it posts a RefreshRunnable, carrying the
 * package data, to the detail view's UI thread; on failure it does nothing.
 */
package ae.quavivik.elifeon.views.common;

import org.json.JSONObject;

class PurchaseResultHandler implements PackageSubscriptionView.SubscriptionCallback {
    final VideoPackDetailView view;
    final JSONObject data;

    PurchaseResultHandler(VideoPackDetailView view, final JSONObject data) {
        this.view = view;
        this.data = data;
    }

    @Override
    public void onSuccess() {
        view.runOnUiThread(new RefreshRunnable(this));
    }

    @Override
    public void onFailure() {

    }
}
