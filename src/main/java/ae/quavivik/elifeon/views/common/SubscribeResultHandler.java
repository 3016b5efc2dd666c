/*
 * Takes the subscribe response and posts it, with the view and chosen model, to a
 * SubscribeResultRunnable on the UI thread.
 */
package ae.quavivik.elifeon.views.common;

import ae.quavivik.elifeon.model.ContentModel;

import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class SubscribeResultHandler implements JsonObjectCallback {

   final PackageSubscriptionView view;
   final ContentModel model;

    SubscribeResultHandler(PackageSubscriptionView view, ContentModel model) {
        this.view = view;
        this.model = model;
    }

    @Override
    public void onResult(final JSONObject response) {
        view.runOnUiThread(new SubscribeResultRunnable(this, response));
    }
}
