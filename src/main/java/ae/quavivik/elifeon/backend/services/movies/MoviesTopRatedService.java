/*
 * Supplies a top-rated movie row from the fixed MOVIES_TOP_RATED scenario, with no kids variant
 * and no profile lookup. loadContent goes through loadWithPagination, which either reuses rows
 * already held or clears pending work and calls fetchNextBatch. Each page reply appends to
 * dataArray, updates mCountTotal and mOriginalCount, re-filters the array and notifies the
 * delegate.
 */
package ae.quavivik.elifeon.backend.services.movies;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtils;

public class MoviesTopRatedService extends AbstractService {
    @Override
    protected boolean supportLoadMore() {
        return true;
    }

    @Override
    protected void fetchNextBatch() {
        // Only one page request may be pending, and this guard keeps a second reply from appending
        // to dataArray alongside the first.
        if (mIsLoading) return;
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }
        mIsLoading = true;
        // Captured before the call so the request uses the paging window as it stands now.
        final int requestLength = mRequestLength;
        final int startIndex = mStartIndex;

        String scenario = "MOVIES_TOP_RATED";

        JSONObject parameters = new JSONObject();
        JsonUtils.put(parameters, "scenario", scenario );
        JsonUtils.put(parameters, "contentType", "VIDEO_VOD");

        urlLoader = BackendProxy.getInstance().contentQueryService.fetchPage(parameters, requestLength, startIndex, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                urlLoader = null;
                // Reset before the delegate runs, so onPrimaryAction may start the next page.
                mIsLoading = false;
                if (result != null) {
                    // A reply without counttotal leaves the previous total in place.
                    if (result.has("counttotal"))
                        mCountTotal = result.optInt("counttotal");
                    if (result.has("contentlist")) {
                        JSONArray jsonArray = JsonUtils.getJsonArray(result, "contentlist");
                        // Counts raw items, including any that getJsonObject yields null for and
                        // any that filterData later drops. A 15-item page adds 15 here even if
                        // only 12 survive filtering.
                        if (jsonArray != null && jsonArray.length() > 0)
                            mOriginalCount += jsonArray.length();
                        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                            JSONObject jsonObject = JsonUtils.getJsonObject(jsonArray, i);
                            if (jsonObject != null) {
                                dataArray.put(jsonObject);
                            }
                        }
                    }
                }
                // Filters the whole accumulated array and notifies the delegate even for a null
                // reply, so the delegate learns that this request ended.
                dataArray = filterData(dataArray);
                if (delegate != null)
                    delegate.onPrimaryAction();
            }
        });
    }

    @Override
    public void loadContent() {
        if (supportLoadMore()) {
            loadWithPagination();
        } else {
            if (dataArray != null) {
                dataArray = filterData(dataArray);
                if (delegate != null)
                    delegate.onPrimaryAction();
                return;
            }

            if (delegate != null)
                delegate.onCancel();

            final String scenario = "MOVIES_TOP_RATED";
            final String contentType = "VIDEO_VOD";

            final JSONObject parameters = new JSONObject();
            JsonUtils.put(parameters, "scenario", scenario);
            JsonUtils.put(parameters, "contentType", contentType);
            BackendProxy.getInstance().contentQueryService.fetchAll(parameters, new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject jsonObject) {
                    if (jsonObject != null) {
                        dataArray = filterData(JsonUtils.getJsonArray(jsonObject, "contentlist"));
                        if (delegate != null)
                            delegate.onPrimaryAction();
                    }
                }
            });
        }
    }

    @Override
    protected void loadWithPagination() {
        // A non-empty array is reused without a request. An empty or null one leads to onCancel,
        // cancelFetching and a fresh fetchNextBatch.
        if (dataArray != null && dataArray.length() > 0) {
            dataArray = filterData(dataArray);
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }
        if (delegate != null)
            delegate.onCancel();
        cancelFetching();
        fetchNextBatch();
    }
}
