/*
 * Runs on the UI thread when ValidityCheckCallback gets an isValid value other than empty or
 * "true". It hides the loading state and shows the localized play_interrupted popup.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.model.ContentModel;

class PlayInterruptedRunnable implements Runnable {
    final ValidityCheckCallback parent;
    PlayInterruptedRunnable(ValidityCheckCallback parent){ this.parent = parent; }
    @Override
    public void run() {
        parent.playbackView.hideLoading();
        ContentModel cm = parent.playbackView.content;
        // Only movie, episode, catchup and recording content get their controls shown here.
        if (cm.isMovie() || cm.isEpisode() || cm.isCatchup() || cm.isRecording()) {
            parent.playbackView.controls.show();
        }
        String message = parent.playbackView.localize("play_interrupted");
        App.instance.showErrorPopup(message);
    }
}
