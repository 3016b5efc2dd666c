/*
 * On confirm, disables the screen's active download button and pauses the download in the
 * background through PlaybackConfirmTask, which enables the button again afterwards. Cancel takes
 * no action.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;

import android.os.AsyncTask;

class PlaybackConfirmListener implements PopupFactory.PopupListener {
    final ContentDetailsScreen screen;
    final String downloadId;
    final DownloadManager.DownloadEntry entry;

    PlaybackConfirmListener(ContentDetailsScreen screen,
            String downloadId, DownloadManager.DownloadEntry entry) {
        this.screen = screen;
        this.downloadId = downloadId;
        this.entry = entry;
    }

    @Override
    public void onConfirm(PopupFactory.BasePopup popup) {
        // The button is disabled first so it cannot be pressed again while the pause runs off the
        // UI thread.
        screen.activeDownloadButton.disable();
        AsyncTask.execute(new PlaybackConfirmTask(this));
    }

    @Override
    public void onCancel(PopupFactory.BasePopup popup) {
    }
}
