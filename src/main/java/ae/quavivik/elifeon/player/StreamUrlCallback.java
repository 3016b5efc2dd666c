/*
 * Handles the reply to a stream url request. It clears the pending request and counts the attempt.
 * It then does one of three things: sends retcode 85983812 into a player-mode switch through
 * ReloginCallback, shows the controls through ShowControlsRunnable when a retcode is rejected, or
 * stores the new url and resumes playback on the UI thread.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.App;

import app.callbacks.JsonObjectCallback;

import org.json.JSONException;
import org.json.JSONObject;

class StreamUrlCallback implements JsonObjectCallback {
    final PlaybackView playbackView;
    final boolean fromDetails;
    final String contentId, channelId; final int code;
    StreamUrlCallback(PlaybackView pv, boolean fromDetails, String contentId, String channelId, int code){ this.playbackView=pv;this.fromDetails=fromDetails;this.contentId=contentId;this.channelId=channelId;this.code=code; }
    @Override
    public void onResult(JSONObject json) {
        playbackView.pendingRequest = null;
        // retryCount rises on every reply, null included, and returns to 0 only when a url
        // arrives, so it counts replies in a row without a url.
        playbackView.retryCount++;
        // A null reply changes nothing further, though the request slot is already cleared.
        if (json == null) return;
        if (json.has("retcode") && json.optInt("retcode") == 85983812) {
            if (fromDetails) { if (playbackView.contentDetailsView != null) playbackView.contentDetailsView.close(); }
            else App.instance.switchToPlayerModeAsync(new ReloginCallback(this));
            return;
        }
        if (json.has("retcode") && !playbackView.handleRetcode(json.optInt("retcode"))) {
            playbackView.runOnUiThread(new ShowControlsRunnable(this));
            return;
        }
        if (json.has("url")) {
            try {
                playbackView.retryCount = 0;
                String url = json.getString("url");
                playbackView.content.playUrl = url;
                // The player is marked not prepared, since its prepared state belonged to the
                // previous url.
                playbackView.player.prepared = false;
                playbackView.runOnUiThread(new ResumePlaybackRunnable(this));
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }
}
