/*
 * Runs on the UI thread to cache the fetched season list under its parent id, then shows the
 * content with both the first-level list and the seasons.
 */
package ae.quavivik.elifeon.views.contentdetails;

import app.backend.BackendProxy;

import org.json.JSONArray;

class ContentIdRunnable implements Runnable {
    final ContentIdCallback parent;
    final JSONArray childList;

    ContentIdRunnable(ContentIdCallback parent, JSONArray childList) {
        this.parent = parent;
        this.childList = childList;
    }

    @Override
    public void run() {
        BackendProxy.getInstance().contentService.cacheList(parent.parentId, childList);
        // Clearing the pending request marks the load as finished. ContentListRunnable clears it
        // the same way on its other branches.
        parent.parent.parent.screen.authorizationRequest = null;
        // parent.list is the first-level list and childList is the season list.
        parent.parent.parent.screen.showLoadedContent(parent.parent.parent.contentJson,
                                                      parent.list, childList);
    }
}
