/*
 * Holds the screen and the button that started the request, and posts the download URL response to
 * the UI thread as a DownloadUrlRunnable.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.components.ETIconLabelButton;

import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

class DownloadUrlCallback implements JsonObjectCallback {
    final ContentDetailsScreen screen;
    final ETIconLabelButton button;

    DownloadUrlCallback(ContentDetailsScreen screen, ETIconLabelButton button) {
        this.screen = screen;
        this.button = button;
    }

    @Override
    public void onResult(final JSONObject response) {
        screen.runOnUiThread(new DownloadUrlRunnable(this, response));
    }
}
