package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class ValidityCheckCallback implements JsonObjectCallback {
    final PlaybackView playbackView;
    final int delayMillis;
    ValidityCheckCallback(PlaybackView playbackView, int delayMillis){ this.playbackView = playbackView; this.delayMillis = delayMillis; }
    @Override
    public void onResult(JSONObject json) {
        // Cleared on every reply, null included.
        playbackView.validityRequest = null;
        if (json != null && json.has("isValid")) {
            String isValid = json.optString("isValid");
            // A missing, empty or "true" isValid (any case) counts as valid and goes on to
            // checkPlayback. Any other value interrupts playback.
            if (!isValid.isEmpty() && !isValid.equalsIgnoreCase("true")) {
                json.optString("interrupter");
                playbackView.runOnUiThread(new PlayInterruptedRunnable(this));
                return;
            }
        }
        // A reply that comes after the player let its content go (left, or another episode on the
        // way) checks nothing, as checkValidity sends nothing without content.
        ContentModel content = playbackView.content;
        if (content.content == null)
            return;
        BackendProxy.getInstance().authorizationManager.checkPlayback(content, new PlaybackCheckCallback(this), true, playbackView.authorizationOptions);
    }
}
