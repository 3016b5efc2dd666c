/*
 * Finishes the player-mode switch that ContentFetchCallback starts. On success it fetches the same
 * url again with the flag set to true; on failure it closes any open details view.
 */
package ae.quavivik.elifeon.player;

import listeners.BooleanCallback;

class LoginResultCallback implements BooleanCallback {
    final ContentFetchCallback parent;
    LoginResultCallback(ContentFetchCallback parent){ this.parent = parent; }
    @Override
    public void onResult(boolean result) {
        if (result) {
            parent.playbackView.fetchContent(parent.url, true);
        } else {
            if (parent.playbackView.contentDetailsView != null) parent.playbackView.contentDetailsView.close();
        }
    }
}
