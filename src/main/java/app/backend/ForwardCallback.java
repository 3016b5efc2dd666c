/*
 * Serves as the completion callback for a lock update. Whatever result it receives, it passes the
 * stored profile query response to the original caller instead.
 */
package app.backend;

import org.json.JSONObject;

import app.callbacks.JsonObjectCallback;

class ForwardCallback implements JsonObjectCallback {
    final QueryRefreshCallback refresh;
    final JSONObject response;

    ForwardCallback(QueryRefreshCallback refresh, JSONObject response) {
        this.refresh = refresh;
        this.response = response;
    }

    @Override
    public void onResult(JSONObject json) {
        // The caller's callback is optional, so a null one is skipped.
        if (this.refresh.parent.callback != null) {
            this.refresh.parent.callback.onResult(this.response);
        }
    }
}
