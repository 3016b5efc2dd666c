/*
 * Receives the playback check reply started by ValidityCheckCallback and passes it, even when
 * null, to PlaybackErrorRunnable on the UI thread, which handles all of it.
 */
package ae.quavivik.elifeon.player;

import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class PlaybackCheckCallback implements JsonObjectCallback {
    final ValidityCheckCallback parent;
    PlaybackCheckCallback(ValidityCheckCallback parent){ this.parent = parent; }
    @Override
    public void onResult(JSONObject json) {
        parent.playbackView.runOnUiThread(new PlaybackErrorRunnable(this, json));
    }
}
