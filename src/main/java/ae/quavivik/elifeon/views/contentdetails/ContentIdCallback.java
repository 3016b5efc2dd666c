/*
 * Receives the season list fetched for a parent id and hands it to the UI thread as a
 * ContentIdRunnable, together with that parent id and the earlier content list.
 */
package ae.quavivik.elifeon.views.contentdetails;

import app.callbacks.JsonArrayCallback;

import org.json.JSONArray;

class ContentIdCallback implements JsonArrayCallback {
    final ContentListRunnable parent;
    final String parentId;
    final JSONArray list;

    ContentIdCallback(ContentListRunnable parent, String parentId, JSONArray list) {
        this.parent = parent;
        this.parentId = parentId;
        this.list = list;
    }

    @Override
    public void onResult(JSONArray seasonList) {
        // parent.parent is the ContentListCallback that holds the screen.
        parent.parent.screen.runOnUiThread(new ContentIdRunnable(this, seasonList));
    }
}
