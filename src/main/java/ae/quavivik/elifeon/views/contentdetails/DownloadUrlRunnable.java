/*
 * Turns a download URL response into a queued download on the UI thread. On success it records the
 * task id on the screen and updates the button; otherwise it resets the button and shows an error
 * message.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.components.ETIconLabelButton;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;

import org.json.JSONObject;

class DownloadUrlRunnable implements Runnable {
    final DownloadUrlCallback parent;
    final JSONObject response;

    DownloadUrlRunnable(DownloadUrlCallback parent, JSONObject response) {
        this.parent = parent;
        this.response = response;
    }

    @Override
    public void run() {
        final ETIconLabelButton button = parent.button;

        // The button may be null. Its badge is cleared before either outcome.
        if (button != null) {
            button.hideBadge();
        }

        boolean success = false;

        // optInt returns 0 when retcode is missing, so a response without retcode counts as
        // success.
        if (response != null && response.optInt("retcode") == 0) {
            final String downloadUrl = response.optString("downloadUrl");
            final String productId = parent.screen.getProductId();
            parent.screen.taskId = DownloadManager.getInstance().enqueueDownload(parent.screen.contentModel,
                    downloadUrl, productId);

            // A null task id means no download was queued, and control falls through to the
            // failure path.
            if (parent.screen.taskId != null) {
                success = true;

                if (parent.screen.mNavigationView != null) {
                    parent.screen.mNavigationView.showNavBar();
                }

                parent.screen.showDownloadedPopup();

                // The fresh entry for the new task sets the state the button shows.
                DownloadManager.DownloadEntry entry = DownloadManager.getInstance().getDownloadEntry(parent.screen.taskId);
                parent.screen.updateDownloadState(entry, button);
            }
        }

        // This path covers a null response, a nonzero retcode and a null task id alike.
        if (!success) {
            parent.screen.resetDownloadButton(button);
            parent.screen.showMessage(parent.screen.localize(
                    "failed_to_download"));
        }
    }
}
