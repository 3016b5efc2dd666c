package ae.quavivik.elifeon.player;

import listeners.BooleanCallback;

/**
 * Finishes the player-mode switch that UrlFetchCallback starts. On success it repeats fetchPlayUrl
 * with the same media id, channel id and quality and the flag set to true; on failure it closes
 * any open details view.
 */
class RetryLoginCallback implements BooleanCallback {
    final UrlFetchCallback parent;
    RetryLoginCallback(UrlFetchCallback parent){ this.parent = parent; }
    @Override
    public void onResult(boolean result) {
        if (result) {
            parent.playbackView.fetchPlayUrl(parent.mediaId, parent.channelId, parent.quality, true);
        } else {
            if (parent.playbackView.contentDetailsView != null) parent.playbackView.contentDetailsView.close();
        }
    }
}
