/*
 * Last step after the watch list loads. It ignores its own data and hands the channel-number
 * result held by ProfileLoadResultStep to the boot-content callback, reached through the chain of
 * step fields.
 */
package app.backend;

import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class ProfileLoadForwardStep implements JsonObjectCallback {
    final ProfileLoadResultStep resultStep;

    ProfileLoadForwardStep(ProfileLoadResultStep resultStep) {
        this.resultStep = resultStep;
    }

    public void onResult(JSONObject data) {
        ProfileLoadResultStep step = this.resultStep;
        JsonObjectCallback callback = step.fetchStep.playlistStep.queryStep.loadStep.handler.callback;
        if (callback != null) {
            callback.onResult(step.response);
        }
    }
}
