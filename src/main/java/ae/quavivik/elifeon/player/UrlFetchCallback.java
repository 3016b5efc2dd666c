/*
 * Handles the reply to a play url request in the same order as StreamUrlCallback. It clears the
 * pending request and counts the attempt, then retries retcode 85983812 through RetryLoginCallback
 * or stores the new url. A retcode that handleRetcode rejects only ends handling here, and a
 * stored url also sets urlRefreshed before UrlReadyRunnable runs.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.App;

import app.callbacks.JsonObjectCallback;

import org.json.JSONException;
import org.json.JSONObject;

class UrlFetchCallback implements JsonObjectCallback {
    final PlaybackView playbackView;
    final boolean fromDetails;
    final String mediaId, channelId; final int quality;
    UrlFetchCallback(PlaybackView playbackView, boolean fromDetails, String mediaId, String channelId, int quality){ this.playbackView=playbackView;this.fromDetails=fromDetails;this.mediaId=mediaId;this.channelId=channelId;this.quality=quality; }
    @Override
    public void onResult(JSONObject json) {
        playbackView.pendingRequest = null;
        // The count rises for every reply and is reset only when a url arrives.
        playbackView.retryCount++;
        if (json == null) return;
        if (json.has("retcode") && json.optInt("retcode") == 85983812) {
            if (fromDetails) { if (playbackView.contentDetailsView != null) playbackView.contentDetailsView.close(); }
            else App.instance.switchToPlayerModeAsync(new RetryLoginCallback(this));
            return;
        }
        if (json.has("retcode") && !playbackView.handleRetcode(json.optInt("retcode"))) return;
        if (json.has("url")) {
            try {
                playbackView.retryCount = 0;
                String url = json.getString("url");
                playbackView.content.playUrl = url;
                playbackView.player.prepared = false;
                // urlRefreshed records that content.playUrl has just been replaced.
                playbackView.urlRefreshed = true;
                playbackView.runOnUiThread(new UrlReadyRunnable(this));
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }
}
