/*
 * Filters the VOD watchlist synchronously, keeping only entries for which ContentModel reports
 * free content, and caches them in dataArray. A non-empty cache is returned without reading the
 * watchlist again. shouldUpdate passes the VOD watchlist to the inherited keptCountChanged.
 */
package ae.quavivik.elifeon.backend.services.watchlist;

import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyWatchlistMoviesService extends AbstractService {

    @Override
    public void loadContent() {
        if (dataArray != null && dataArray.length() > 0) {
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }
        JSONArray items = BackendProxy.getInstance().watchListManager.getWatchlistVod();
        JSONArray mLastRequestList = new JSONArray();
        // With no VOD items the cache is cleared, and the primary delegate is notified before the
        // no-data delegate.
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
        // A single model is reused, and each element is wrapped in turn before keeps decides on
        // it.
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
        // When every item is filtered out, dataArray is an empty array rather than null, and the
        // primary delegate has already fired before no-data is reported.
        if ((dataArray == null || dataArray.length() == 0) && mNoDataDelegate != null) {
            mNoDataDelegate.serviceHasNoData(this);
        }
    }

    @Override
    protected boolean keeps(ContentModel content) {
        return content.isFreeContent();
    }

    @Override
    public boolean shouldUpdate() {
        return keptCountChanged(BackendProxy.getInstance().watchListManager.getWatchlistVod());
    }

}
