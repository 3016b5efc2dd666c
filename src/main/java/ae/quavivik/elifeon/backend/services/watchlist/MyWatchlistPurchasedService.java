/*
 * Builds the list of purchased products: the subscription manager's purchased items go through the
 * inherited filterData, and only objects with an id that the product manager reports as visible
 * are kept. hasData repeats the same filtering into a local array without touching dataArray, so
 * it reflects the current purchase state. shouldUpdate always returns true, but loadContent still
 * returns a non-empty cache unchanged.
 */
package ae.quavivik.elifeon.backend.services.watchlist;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyWatchlistPurchasedService extends AbstractService {

    @Override
    public void loadContent() {
        if (dataArray != null && dataArray.length() > 0) {
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }
        JSONArray items = filterData(BackendProxy.getInstance().subscriptionManager.getPurchasedItems());
        // A fresh array replaces the cache before filtering, so an earlier empty result is
        // discarded.
        dataArray = new JSONArray();
        if (items != null && items.length() > 0) {
            JSONObject obj;
            for (int i = 0; i < items.length(); i++) {
                obj = items.optJSONObject(i);
                // Null entries and entries without an id are skipped; visibility is checked by the
                // id's string form.
                if (obj != null && obj.has("id")) {
                    if (BackendProxy.getInstance().productManager.isVisible(obj.optString("id"))) {
                        dataArray.put(obj);
                    }
                }
            }
        }
        // When nothing survives, only the no-data delegate is called, the primary delegate is not,
        // and dataArray stays an empty array.
        if (dataArray == null || dataArray.length() == 0) {
            if (mNoDataDelegate != null) {
                mNoDataDelegate.serviceHasNoData(this);
            }
            return;
        }
        if (delegate != null) {
            delegate.onPrimaryAction();
        }
    }

    @Override
    public boolean shouldUpdate() {
        return true;
    }

    @Override
    public boolean hasData() {
        // The purchased items are read and filtered again on each call, rather than taken from
        // dataArray.
        JSONArray lastRequest = BackendProxy.getInstance().subscriptionManager.getPurchasedItems();
        JSONArray filter = filterData(lastRequest);
        JSONArray output = new JSONArray();
        if (filter != null && filter.length() > 0) {
            JSONObject obj;
            for (int i = 0; i < filter.length(); i++) {
                obj = filter.optJSONObject(i);
                if (obj != null && obj.has("id")) {
                    if (BackendProxy.getInstance().productManager.isVisible(obj.optString("id"))) {
                        output.put(obj);
                    }
                }
            }
        }
        // True only when at least one purchased item has an id and is visible.
        if (output != null && output.length() > 0) return true;
        return false;
    }
}
