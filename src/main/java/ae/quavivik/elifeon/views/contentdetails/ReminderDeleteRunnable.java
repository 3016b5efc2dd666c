/*
 * Enables the reminder button again. When retcode is 0 it also clears the deleting flag and,
 * unless silent, shows a removal message.
 */
package ae.quavivik.elifeon.views.contentdetails;

import org.json.JSONObject;

class ReminderDeleteRunnable implements Runnable {
    final ReminderDeleteCallback parent;
    final JSONObject response;

    ReminderDeleteRunnable(ReminderDeleteCallback parent, JSONObject response) {
        this.parent = parent;
        this.response = response;
    }

    @Override
    public void run() {
        // The button is enabled whatever the outcome, including a failed delete.
        parent.screen.actionButtons.reminderButton.setEnabled(true);

        if (response != null && response.optInt("retcode") == 0) {
            parent.screen.reminderDeleting = false;

            if (!parent.silent) {
                parent.screen.showMessage(parent.screen.localize("reminder_removed"));
            }
        }

        // The chained callback also runs for failures and null responses.
        if (parent.callback != null) {
            parent.callback.onResult(response);
        }
    }
}
