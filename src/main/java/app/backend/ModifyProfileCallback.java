/*
 * Handles the server reply to a profile change. A parsed reply with no retcode, or with retcode 0,
 * starts a profile query. That query's QueryRefreshCallback reads this object's fields. Any other
 * reply, including a null parse result, goes straight to the caller.
 */
package app.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import menu.ProfileModel;
import app.callbacks.JsonObjectCallback;
import app.api.ApiClient;
import util.JsonUtils;

class ModifyProfileCallback implements ApiClient.ResultCallback {
    final ProfileListManager profileManager;
    final JsonObjectCallback callback;
    final ProfileModel profile;
    final JSONArray settings;

    ModifyProfileCallback(ProfileListManager profileManager, JsonObjectCallback callback, ProfileModel profile,
            JSONArray settings) {
        this.profileManager = profileManager;
        this.callback = callback;
        this.profile = profile;
        this.settings = settings;
    }

    @Override
    public void onResult(String jsonStr) {
        JSONObject json = JsonUtils.parseObject(jsonStr);

        // A missing retcode counts as success, so {} triggers a refresh while {"retcode":1} is
        // returned to the caller.
        if (json != null && (!json.has("retcode") || json.optInt("retcode") == 0)) {
            // Update profiles
            this.profileManager.queryProfiles(new QueryRefreshCallback(this));
            return;
        }

        if (this.callback != null) {
            this.callback.onResult(json);
        }
    }
}
