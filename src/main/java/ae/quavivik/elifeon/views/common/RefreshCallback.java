/*
 * After productManager.refresh answers, posts SubscriptionCompleteRunnable to the view's UI
 * thread, ignoring the returned settings.
 */
package ae.quavivik.elifeon.views.common;

import app.callbacks.JsonArrayCallback;

import org.json.JSONArray;

class RefreshCallback implements JsonArrayCallback {

   final SubscribeResultRunnable runnable;

    RefreshCallback(SubscribeResultRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onResult(JSONArray settings) {
        runnable.handler.view.runOnUiThread(new SubscriptionCompleteRunnable(this));
    }
}
