package app.backend;

import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class ProfileLoadFetchStep implements JsonObjectCallback {
    final ProfileLoadPlaylistStep playlistStep;

    ProfileLoadFetchStep(ProfileLoadPlaylistStep playlistStep) {
        this.playlistStep = playlistStep;
    }

    public void onResult(JSONObject data) {
        WatchListManager epgService = BackendProxy.getInstance().epgService;
        epgService.fetchPlaylists(new ProfileLoadResultStep(this, epgService, data));
    }
}
