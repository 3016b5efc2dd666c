/*
 * Keeps the requested end time and posts the recording update response to the UI thread as a
 * PvrUpdateRunnable.
 */
package ae.quavivik.elifeon.views.contentdetails;

import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class PvrUpdateCallback implements JsonObjectCallback {
    final ContentDetailsScreen screen;
    final String endTime;

    PvrUpdateCallback(ContentDetailsScreen screen, String endTime) {
        this.screen = screen;
        this.endTime = endTime;
    }

    @Override
    public void onResult(JSONObject response) {
        screen.runOnUiThread(new PvrUpdateRunnable(this, response));
    }
}
