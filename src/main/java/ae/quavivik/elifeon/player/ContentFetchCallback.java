/*
 * Handles the JSON reply to a content fetch for a PlaybackView and chooses one of three outcomes:
 * start playback, only hide the loading state, or, on retcode 85983812, close the details view or
 * switch to player mode and repeat the fetch through LoginResultCallback.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.App;

import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class ContentFetchCallback implements JsonObjectCallback {
    final PlaybackView playbackView;
    final boolean fromDetails;
    final String url;
    ContentFetchCallback(PlaybackView playbackView, boolean fromDetails, String url){ this.playbackView = playbackView; this.fromDetails = fromDetails; this.url = url; }
    @Override
    public void onResult(JSONObject json) {
        if (json == null) return;
        // From the details view the view is closed instead of retried; otherwise
        // LoginResultCallback reuses this callback's url once the switch ends.
        if (json.has("retcode") && json.optInt("retcode") == 85983812) {
            if (fromDetails) { if (playbackView.contentDetailsView != null) playbackView.contentDetailsView.close(); }
            else App.instance.switchToPlayerModeAsync(new LoginResultCallback(this));
            return;
        }
        // Live content skips the retcode check, and playback starts only while the details view is
        // active.
        if (playbackView.content != null && playbackView.content.isLive()) {
            if (playbackView.contentDetailsView != null && playbackView.contentDetailsView.isActive()) {
                playbackView.startPlayback();
            } else {
                playbackView.hideLoading();
            }
            return;
        }
        // A false answer from handleRetcode ends here; otherwise a url key or retcode 0 starts
        // playback, and the url value itself is not read.
        if (json.has("retcode") && !playbackView.handleRetcode(json.optInt("retcode"))) return;
        if (json.has("url") || (json.has("retcode") && json.optInt("retcode") == 0)) playbackView.startPlayback();
    }
}
