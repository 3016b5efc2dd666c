/*
 * Caches a fetched content list on the UI thread and decides how loading ends. If the first item
 * is a series or type-two VOD that has a parent id, a season-list request goes out through
 * ContentIdCallback; otherwise the content is shown at once.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;

import org.json.JSONArray;

class ContentListRunnable implements Runnable {
    final ContentListCallback parent;
    final JSONArray list;

    ContentListRunnable(ContentListCallback parent, JSONArray list) {
        this.parent = parent;
        this.list = list;
    }

    @Override
    public void run() {
        // When the first item is a series or VOD, the list is cached together with the content
        // JSON under the content name. Otherwise only the list is cached.
        if (ContentModel.firstIsSeriesOrVod(list)) {
            BackendProxy.getInstance().contentService.cacheContent(parent.contentName, parent.contentJson, list);
        } else {
            BackendProxy.getInstance().contentService.cacheList(parent.contentName, list);
        }

        final ContentModel listModel = new ContentModel();
        boolean hasNext = false;

        // A null or empty list leaves hasNext false, so the else branch shows the content with
        // that list as it is.
        if (list != null && list.length() > 0) {
            listModel.content = list.optJSONObject(0);

            if (listModel.isSeries() || listModel.isVodTypeTwoContent()) {
                hasNext = true;
            }
        }

        if (hasNext) {
            final JSONArray listContent = list;
            String parentId = listModel.getParentId();

            // Without a parent id no seasons can be fetched, so the content is shown with no
            // lists.
            if (parentId == null || parentId.isEmpty()) {
                parent.screen.authorizationRequest = null;
                parent.screen.showLoadedContent(parent.contentJson, null, null);
            } else {
                // The returned request is kept on the screen until ContentIdRunnable clears it.
                parent.screen.authorizationRequest = BackendProxy.getInstance().similarContentService.getSeasonList(
                        parentId, new ContentIdCallback(this, parentId, listContent));
            }
        } else {
            parent.screen.authorizationRequest = null;
            parent.screen.showLoadedContent(parent.contentJson, null, list);
        }
    }
}
