/*
 * First link of the load chain: after recordings are queried, it ignores their result and loads
 * channels through ProfileManager.loadConfig.
 */
package app.backend;

import app.callbacks.JsonArrayCallback;

import org.json.JSONArray;

class ProfileLoadStep implements JsonArrayCallback {
    final BootContentHandler handler;

    ProfileLoadStep(BootContentHandler handler) {
        this.handler = handler;
    }

    public void onResult(JSONArray result) {
        handler.manager.loadConfig(new ProfileLoadQueryStep(this));
    }
}
