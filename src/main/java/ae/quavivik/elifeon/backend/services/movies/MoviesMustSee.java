/*
 * Pages VOD items at position Feature from vodRepository into dataArray for a must-see row.
 * loadContent goes through loadWithPagination. That method refilters a non-empty cache, or signals
 * onCancel, cancels any fetch and starts fetchNextBatch. Each batch appends the returned vodlist
 * objects, updates mCountTotal and mOriginalCount, then runs filterData and kidsFiltering before
 * notifying the delegate.
 */
package ae.quavivik.elifeon.backend.services.movies;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Must-see row: pages VOD entries at position "Feature" through vodRepository.
 */
public class MoviesMustSee extends AbstractService {

    /**
     * Returning true routes loadContent to loadWithPagination.
     */
    @Override
    protected boolean supportLoadMore() {
        return true;
    }

    @Override
    protected void fetchNextBatch() {
        // The loading flag stops a second concurrent batch; any old loader is cancelled before the
        // new one replaces it.
        if (mIsLoading) return;
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }
        mIsLoading = true;
        int length = mRequestLength;
        int from = mStartIndex;
        JSONObject constraints = new JSONObject();
        JsonUtils.putString(constraints, "position", "Feature");
        urlLoader = BackendProxy.getInstance().vodRepository.loadPage(constraints, length, from, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject object) {
                // The flag and loader are cleared first, so a later batch can start even if this
                // response is null.
                urlLoader = null;
                mIsLoading = false;
                if (object != null) {
                    // mOriginalCount counts raw items before filtering; for example, a page of 20
                    // from which filterData removes 3 still adds 20.
                    if (object.has("counttotal"))
                        mCountTotal = object.optInt("counttotal");
                    if (object.has("vodlist")) {
                        JSONArray vodlist = JsonUtils.getJsonArray(object, "vodlist");
                        if (vodlist != null && vodlist.length() > 0)
                            mOriginalCount += vodlist.length();
                        for (int index = 0; vodlist != null && index < vodlist.length(); index++) {
                            JSONObject channel = JsonUtils.getJsonObject(vodlist, index);
                            if (channel != null) {
                                dataArray.put(channel);
                            }
                        }
                    }
                }
                // Both filters run over the whole accumulated array after every batch, including
                // one with a null response, and the delegate is always notified.
                dataArray = filterData(dataArray);
                kidsFiltering();
                if (delegate != null) delegate.onPrimaryAction();
            }
        }, -1);
    }

    @Override
    public void loadContent() {
        if (this.supportLoadMore()) {
            loadWithPagination();
            return;
        }
        if (dataArray != null) {
            dataArray = filterData(dataArray);
            if (delegate != null) delegate.onPrimaryAction();
        } else {
            if (delegate != null) delegate.onCancel();
            BackendProxy backend = BackendProxy.getInstance();
            JSONObject constraints = new JSONObject();
            JsonUtils.putString(constraints, "position", "Feature");
            // This branch loads all Feature entries in a single call; a null or empty object
            // notifies the delegate without touching dataArray.
            urlLoader = backend.vodRepository.loadAll(constraints, new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject object) {
                    // Handle null or empty result
                    if (object == null || object.length() == 0) {
                        if (delegate != null) delegate.onPrimaryAction();
                        return;
                    }
                    dataArray = filterData(JsonUtils.getJsonArray(object, "vodlist"));
                    kidsFiltering();
                    if (delegate != null) delegate.onPrimaryAction();
                }
            });
        }
    }

    @Override
    protected void loadWithPagination() {
        // Only an empty or null array leads to a network fetch.
        if (dataArray != null && dataArray.length() > 0) {
            dataArray = filterData(dataArray);
            if (delegate != null) delegate.onPrimaryAction();
        } else {
            if (delegate != null) delegate.onCancel();
            cancelFetching();
            fetchNextBatch();
        }
    }
}
