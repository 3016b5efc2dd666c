/*
 * Runs after channel numbers load in themed EDS mode. It keeps that result and asks
 * WatchListManager to fetch playlists, passing both to ProfileLoadResultStep.
 */
package app.backend;

import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class ProfileLoadFetchStep implements JsonObjectCallback {
    final ProfileLoadPlaylistStep playlistStep;

    ProfileLoadFetchStep(ProfileLoadPlaylistStep playlistStep) {
        this.playlistStep = playlistStep;
    }

    public void onResult(JSONObject data) {
        WatchListManager watchListManager = BackendProxy.getInstance().watchListManager;
        watchListManager.fetchPlaylists(new ProfileLoadResultStep(this, watchListManager, data));
    }
}
