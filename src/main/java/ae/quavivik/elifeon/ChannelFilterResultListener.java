/*
 * Ignores the loaded channel array and repeats App.checkAuthorizationOnUi for the owner's content
 * object and callback, which closes the channel-filter loop.
 */
package ae.quavivik.elifeon;

import app.callbacks.JsonArrayCallback;

import org.json.JSONArray;

class ChannelFilterResultListener implements JsonArrayCallback {
    final ChannelFilterListener owner;

    ChannelFilterResultListener(ChannelFilterListener owner) {
        this.owner = owner;

    }

    @Override
    public void onResult(JSONArray array) {
        owner.app.checkAuthorizationOnUi(owner.object, owner.callback);
    }
}
