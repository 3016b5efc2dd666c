/*
 * Runs after the watch-list playlists are fetched. A null result or a non-zero retcode is only
 * logged and never stops the load. If a watch list exists, it is loaded and ProfileLoadForwardStep
 * finishes; otherwise the held channel-number result goes straight to the boot-content callback.
 */
package app.backend;

import app.callbacks.JsonObjectCallback;
import app.util.Logger;
import util.JsonUtils;

import org.json.JSONObject;

class ProfileLoadResultStep implements JsonObjectCallback {
    final ProfileLoadFetchStep fetchStep;
    final WatchListManager watchListManager;
    /**
     * The channel-number result from ProfileLoadFetchStep; the callback receives this, not the
     * playlist result.
     */
    final JSONObject response;

    ProfileLoadResultStep(ProfileLoadFetchStep fetchStep, WatchListManager watchListManager, JSONObject response) {
        this.fetchStep = fetchStep;
        this.watchListManager = watchListManager;
        this.response = response;
    }

    public void onResult(JSONObject data) {
        if (data == null) {
            JsonUtils.putInt(new JSONObject(), "retcode", 10452);
            Logger.error(ProfileManager.logTag, "QueryPlaylist returns null!!!");
        }

        if (data != null && data.has("retcode") && data.optInt("retcode") != 0) {
            Logger.error(ProfileManager.logTag, "QueryPlaylist Failed returns retcode: " + data.optString("retcode"));
        }

        if (this.watchListManager.hasWatchList()) {
            this.watchListManager.loadWatchList(new ProfileLoadForwardStep(this));
        } else {
            JsonObjectCallback callback = this.fetchStep.playlistStep.queryStep.loadStep.handler.callback;
            if (callback != null) {
                callback.onResult(this.response);
            }

        }
    }
}
