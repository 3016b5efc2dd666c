/*
 * Posted by StreamUrlCallback when handleRetcode rejects a reply. Only for request code 9 does it
 * hide loading, show the controls and make the details play button visible again.
 */
package ae.quavivik.elifeon.player;

class ShowControlsRunnable implements Runnable {
    final StreamUrlCallback parent;
    ShowControlsRunnable(StreamUrlCallback parent){ this.parent = parent; }
    @Override
    public void run() {
        if (parent.code == 9) {
            parent.playbackView.hideLoading();
            parent.playbackView.controls.show();
            if (parent.playbackView.contentDetailsView != null) {
                parent.playbackView.contentDetailsView.setPlayButtonVisible(true);
            }
        }
    }
}
