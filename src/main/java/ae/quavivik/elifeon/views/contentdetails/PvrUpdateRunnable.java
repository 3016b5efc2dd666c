/*
 * Finishes a recording update on the UI thread. It resets the action buttons and the header, and
 * on success notifies the recorded section and applies the new end time.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.backend.services.mymedia.MyMediaRecordedPVRService;

import app.reminder.EventBus;

import org.json.JSONObject;

class PvrUpdateRunnable implements Runnable {
    final PvrUpdateCallback parent;
    final JSONObject response;

    PvrUpdateRunnable(PvrUpdateCallback parent, JSONObject response) {
        this.parent = parent;
        this.response = response;
    }

    @Override
    public void run() {
        parent.screen.actionButtons.resetIcon();
        parent.screen.actionButtons.recordButton.hideBadge();
        parent.screen.headerView.refresh();

        // The failure text is the default and is replaced only when retcode is present and equal
        // to 0.
        String message = "updating_pvr_failed";

        if (response != null && response.has("retcode") &&
                response.optInt("retcode") == 0) {
            message = "successfully_pvr_updated";
            EventBus.publishWithData("UPDATE_SECTION", MyMediaRecordedPVRService.class.getSimpleName());

            // Only a recording in progress takes the new end time, after which the screen is
            // popped.
            if (parent.screen.contentModel.isRecording()) {
                parent.screen.contentModel.setEndTime(parent.endTime);
                parent.screen.headerView.refresh();
                parent.screen.popComponent(true);
            }
        }

        // The message is shown and the record button refreshed in both outcomes.
        parent.screen.showMessage(parent.screen.localize(message));
        parent.screen.refreshRecordButton();
    }
}
