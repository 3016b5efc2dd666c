/*
 * Finishes the player-mode switch that StreamUrlCallback starts. On success it repeats
 * fetchStreamUrl with the same content id, channel id and code and the flag set to true; on
 * failure it closes any open details view.
 */
package ae.quavivik.elifeon.player;

import listeners.BooleanCallback;

class ReloginCallback implements BooleanCallback {
    final StreamUrlCallback parent;
    ReloginCallback(StreamUrlCallback parent){ this.parent = parent; }
    @Override
    public void onResult(boolean result) {
        if (result) {
            parent.playbackView.fetchStreamUrl(parent.contentId, parent.channelId, parent.code, true);
        } else {
            if (parent.playbackView.contentDetailsView != null) parent.playbackView.contentDetailsView.close();
        }
    }
}
