/*
 * Filters the general watchlist synchronously down to entries for which ContentModel reports
 * isExpired, and caches them in dataArray. A non-empty cache short-circuits loadContent and only
 * notifies the delegate. shouldUpdate passes the same watchlist source to the inherited
 * keptCountChanged.
 */
package ae.quavivik.elifeon.backend.services.watchlist;

import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyWatchlistProgramsService extends AbstractService {
    private JSONArray mLastRequestList;

    @Override
    public void loadContent() {
        if (dataArray != null && dataArray.length() > 0) {
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }
        JSONArray items = BackendProxy.getInstance().watchListManager.getWatchlistItems();
        JSONArray mLastRequestList = new JSONArray();
        // A null or empty watchlist clears the cache, notifies the primary delegate, and then
        // notifies the no-data delegate.
        if (items == null || items.length() == 0) {
            dataArray = null;
            if (delegate != null)
                delegate.onPrimaryAction();
            if (mNoDataDelegate != null)
                mNoDataDelegate.serviceHasNoData(this);

            return;
        }
        final int len = items.length();
        JSONObject programObj;
        // One model is reused across the loop; only its content changes before each keeps check.
        ContentModel content = new ContentModel();
        for (int i = 0; i < len; i++) {
            programObj = items.optJSONObject(i);
            content.content = programObj;
            if (keeps(content)) {
                mLastRequestList.put(programObj);
            }
        }
        // The filtered list replaces the cache even when it is empty, so the next call rereads the
        // watchlist.
        dataArray = mLastRequestList;
        if (delegate != null)
            delegate.onPrimaryAction();
        // The no-data delegate fires after the primary delegate, only when every item was filtered
        // out.
        if ((dataArray == null || dataArray.length() == 0) && mNoDataDelegate != null) {
            mNoDataDelegate.serviceHasNoData(this);
        }
    }

    @Override
    protected boolean keeps(ContentModel content) {
        return content.isExpired();
    }

    @Override
    public boolean shouldUpdate() {
        return keptCountChanged(BackendProxy.getInstance().watchListManager.getWatchlistItems());
    }
}
