/*
 * Serves as the confirm handler of a popup and keeps the screen, download id and entry, so
 * whichever branch is taken can resume that same download. The mobile-data branch passes this
 * object to ThreeGConfirmListener, which reads the same three fields once the user agrees.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;

import app.api.NetworkMonitor;

/**
 * Checks the connection before resuming a download. With no network an error is shown, on
 * mobile data the user is asked first, and otherwise the download resumes
 * directly.
 */
class ConnectionCheckListener implements PopupFactory.PopupListener {
    /**
     * These fields never change, so the direct path and the mobile-data path both resume the same
     * download.
     */
    final ContentDetailsScreen screen;
    final String downloadId;
    final DownloadManager.DownloadEntry entry;

    ConnectionCheckListener(ContentDetailsScreen screen,
            String downloadId, DownloadManager.DownloadEntry entry) {
        this.screen = screen;
        this.downloadId = downloadId;
        this.entry = entry;
    }

    @Override
    public void onConfirm(PopupFactory.BasePopup popup) {
        // The availability check comes first, so the mobile-data question only appears when some
        // connection exists.
        if (!MainController.getInstance().isNetworkAvailable()) {
            App.instance.showErrorPopup(screen.localize("resume_missing_connection"));
        } else if (NetworkMonitor.isOnMobileData()) {
            // The yes button goes through ThreeGConfirmListener, which calls the same
            // downloadInBackground with these fields. Its no button leaves the download as it is,
            // because that listener's cancel is empty.
            PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(screen.getContext())
                    .setTextsWithCancel(screen.localize("connected_to_3g"),
                            screen.localize("yes"), screen.localize("no"))
                    .setListener(new ThreeGConfirmListener(this)));
        } else {
            screen.downloadInBackground(downloadId, entry);
        }
    }

    @Override
    public void onCancel(PopupFactory.BasePopup popup) {
    }
}
