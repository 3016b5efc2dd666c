/*
 * Runs after channels load; it ignores that result, fetches product settings and continues in
 * ProfileLoadPlaylistStep.
 */
package app.backend;

import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class ProfileLoadQueryStep implements JsonObjectCallback {
    final ProfileLoadStep loadStep;

    ProfileLoadQueryStep(ProfileLoadStep loadStep) {
        this.loadStep = loadStep;
    }

    public void onResult(JSONObject result) {
        BackendProxy.getInstance().productManager.fetchSettings(new ProfileLoadPlaylistStep(this));
    }
}
