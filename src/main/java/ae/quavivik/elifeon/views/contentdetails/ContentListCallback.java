/*
 * Carries the content name and content JSON from the screen's request into the result. It then
 * moves the returned list to the UI thread, where ContentListRunnable caches and shows it.
 */
package ae.quavivik.elifeon.views.contentdetails;

import app.callbacks.JsonArrayCallback;

import org.json.JSONArray;
import org.json.JSONObject;

class ContentListCallback implements JsonArrayCallback {
    final ContentDetailsScreen screen;
    final String contentName;
    final JSONObject contentJson;

    ContentListCallback(ContentDetailsScreen screen, String contentName, JSONObject contentJson) {
        this.screen = screen;
        this.contentName = contentName;
        this.contentJson = contentJson;
    }

    @Override
    public void onResult(final JSONArray list) {
        screen.runOnUiThread(new ContentListRunnable(this, list));
    }
}
