/*
 * Filters the VOD watchlist synchronously, keeping entries that ContentModel classifies as
 * isVodTypeOne, as series entry content or as a series, and caches them in dataArray. A non-empty
 * cache short-circuits the load. shouldUpdate passes the VOD watchlist to the inherited
 * keptCountChanged.
 */
package ae.quavivik.elifeon.backend.services.watchlist;

import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyWatchlistSeriesService extends AbstractService {
    @Override
    public void loadContent() {
        if (dataArray != null && dataArray.length() > 0) {
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }
        JSONArray items = BackendProxy.getInstance().watchListManager.getWatchlistVod();
        JSONArray mLastRequestList = new JSONArray();
        // An empty or missing VOD watchlist clears the cache, and the primary delegate is notified
        // before the no-data delegate.
        if (items == null || items.length() == 0) {
            dataArray = null;
            if (delegate != null)
                delegate.onPrimaryAction();
            if (mNoDataDelegate != null)
                mNoDataDelegate.serviceHasNoData(this);

            return;
        }
        final int len = items.length();
        JSONObject vod;
        // The same model instance is reused; each element replaces its content before keeps runs.
        ContentModel content = new ContentModel();
        for (int i = 0; i < len; i++) {
            vod = items.optJSONObject(i);
            content.content = vod;
            if (keeps(content)) {
                mLastRequestList.put(vod);
            }
        }
        dataArray = mLastRequestList;
        if (delegate != null)
            delegate.onPrimaryAction();
        // An all-filtered result leaves an empty array, not null, and still notifies the primary
        // delegate first.
        if ((dataArray == null || dataArray.length() == 0) && mNoDataDelegate != null) {
            mNoDataDelegate.serviceHasNoData(this);
        }
    }

    @Override
    protected boolean keeps(ContentModel content) {
        // One test passing is enough for an entry to be kept.
        return content.isVodTypeOne() || content.isSeriesEntryContent() || content.isSeries();
    }

    @Override
    public boolean shouldUpdate() {
        return keptCountChanged(BackendProxy.getInstance().watchListManager.getWatchlistVod());
    }
}
