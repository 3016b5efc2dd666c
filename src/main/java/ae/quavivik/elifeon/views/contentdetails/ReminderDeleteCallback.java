/*
 * Receives the reminder deletion response, clears the screen's pending reminder request, logs the
 * response, and finishes on the UI thread through ReminderDeleteRunnable.
 */
package ae.quavivik.elifeon.views.contentdetails;

import app.callbacks.JsonObjectCallback;

import app.util.Logger;

import org.json.JSONObject;

class ReminderDeleteCallback implements JsonObjectCallback {
    final ContentDetailsScreen screen;
    /**
     * silent suppresses the removal message. callback, when given, receives the raw response
     * afterwards.
     */
    final boolean silent;
    final JsonObjectCallback callback;

    ReminderDeleteCallback(ContentDetailsScreen screen,
            boolean silent, JsonObjectCallback callback) {
        this.screen = screen;
        this.silent = silent;
        this.callback = callback;
    }

    @Override
    public void onResult(final JSONObject response) {
        screen.reminderRequest = null;
        Logger.debug("deleteReminder", String.valueOf(response));
        screen.runOnUiThread(new ReminderDeleteRunnable(this, response));
    }
}
