/*
 * Receives the channel service's answer to fetchChannels and passes it, with the profile and the
 * local filter value that was sent, to ChannelsResultRunnable on the selector's UI thread.
 */
package ae.quavivik.elifeon.player;

import app.callbacks.JsonArrayCallback;

import org.json.JSONArray;

import menu.ProfileModel;

class ChannelsResultCallback implements JsonArrayCallback {
    final ChannelSelectorView selector;
    final ProfileModel profile;
    final String selectedFilterId;

    ChannelsResultCallback(ChannelSelectorView selector, ProfileModel profile, String selectedFilterId) {
        this.selector = selector;
        this.profile = profile;
        this.selectedFilterId = selectedFilterId;
    }

    @Override
    public void onResult(JSONArray channels) {
        this.selector.runOnUiThread(new ChannelsResultRunnable(this, channels));
    }
}
