/*
 * Runs after product settings are fetched and decides how the load ends. A null result reports
 * null. Themed EDS mode clears the channel list and continues through ProfileLoadFetchStep. Themed
 * non-EDS mode hands channel numbers straight to the boot-content callback. Without the theme, the
 * playlist fetch delivers to that callback.
 */
package app.backend;

import app.callbacks.JsonObjectCallback;
import config.Theme;

import org.json.JSONObject;

class ProfileLoadPlaylistStep implements JsonObjectCallback {
    final ProfileLoadQueryStep queryStep;

    ProfileLoadPlaylistStep(ProfileLoadQueryStep queryStep) {
        this.queryStep = queryStep;
    }

    public void onResult(JSONObject data) {
        if (data != null) {
            if (Theme.isEnabled()) {
                if (BackendProxy.isEdsMode()) {
                    BackendProxy.getInstance().channelNumberManager.clearChannelList();
                    BackendProxy.getInstance().channelNumberManager.loadChannelNumbers(new ProfileLoadFetchStep(this));
                } else {
                    // This path skips the playlist and watch-list steps entirely.
                    BackendProxy.getInstance().channelNumberManager.loadChannelNumbers(queryStep.loadStep.handler.callback);
                }
            } else if (BackendProxy.isEdsMode() || !Theme.isEnabled()) {
                BackendProxy.getInstance().playlistManager.fetchPlaylists(queryStep.loadStep.handler.callback);
            }
        } else {
            JsonObjectCallback callback = queryStep.loadStep.handler.callback;
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }
}
