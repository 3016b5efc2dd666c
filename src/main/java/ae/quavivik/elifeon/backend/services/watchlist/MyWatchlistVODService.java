/*
 * Resolves the VOD watchlist to detailed content through the content service, and stores the array
 * from the callback as dataArray. Any non-null cache, even an empty one, is returned without
 * loading again. shouldUpdate asks for a reload when nothing is cached or the cached count differs
 * from the watchlist size.
 */
package ae.quavivik.elifeon.backend.services.watchlist;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;

import app.callbacks.JsonArrayCallback;

import org.json.JSONArray;

public class MyWatchlistVODService extends AbstractService {

    JSONArray mLastRequestList;

    @Override
    public void loadContent() {
        if (dataArray != null) {
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }
        JSONArray items = BackendProxy.getInstance().watchListManager.getWatchlistVod();
        // The loader is kept in urlLoader. The response is stored as it is, so a null response
        // leaves the cache empty and the next call loads again.
        urlLoader = BackendProxy.getInstance().contentService.loadDetails(items, new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray response) {
                dataArray = response;
                if (delegate != null)
                    delegate.onPrimaryAction();
            }
        });
    }

    @Override
    public boolean shouldUpdate() {
        JSONArray items = BackendProxy.getInstance().watchListManager.getWatchlistVod();
        return dataArray == null || (items != null && dataArray.length() != items.length());
    }

}
