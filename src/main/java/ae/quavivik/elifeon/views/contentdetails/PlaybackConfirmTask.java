/*
 * Pauses the download on a background thread, then returns to the UI thread to enable the button
 * again and redraw its state from the stored entry.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;

class PlaybackConfirmTask implements Runnable {
    final PlaybackConfirmListener parent;

    PlaybackConfirmTask(PlaybackConfirmListener parent) {
        this.parent = parent;
    }

    private void resetAndPlay(DownloadManager.DownloadEntry entry) {
        parent.screen.activeDownloadButton.enable();
        parent.screen.updateDownloadState(entry, parent.screen.activeDownloadButton);
    }

    @Override
    public void run() {
        DownloadManager.getInstance().pauseDownload(parent.downloadId);

        // The button is changed through a post to the UI thread, not from the background thread.
        parent.screen.runOnUiThread(() -> resetAndPlay(parent.entry));
    }
}
