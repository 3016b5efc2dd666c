/*
 * Supplies a movie row from the recommended scenario, switching to the kids scenario when the
 * current profile reports a parent role. Because supportLoadMore returns true, loadContent always
 * hands off to loadWithPagination. That method either re-filters rows already held or fires
 * onCancel, clears pending work and calls fetchNextBatch. Each page reply appends its items to
 * dataArray, records counttotal and the raw item count, re-filters the whole array and notifies
 * the delegate. The mIsLoading flag and urlLoader, shared between calls, keep page requests from
 * overlapping.
 */
package ae.quavivik.elifeon.backend.services.movies;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtils;

import menu.ProfileModel;

/**
 * Movie row driven by the recommended scenario on contentQueryService, loaded page by page through
 * fetchNextBatch.
 */
public class MoviesRecommendedService extends AbstractService {
    @Override
    protected boolean supportLoadMore() {
        return true;
    }

    @Override
    protected void fetchNextBatch() {
        // A page request is already pending, and returning here keeps a second reply from
        // appending to dataArray alongside it.
        if (mIsLoading) return;
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }
        mIsLoading = true;
        // Paging values are copied before the asynchronous call so the request uses the window as
        // it stands at this moment.
        final int requestLength = mRequestLength;
        final int startIndex = mStartIndex;

        ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
        String scenario = "MOVIES_RECOMMENDED";
        // With no account info the adult scenario is used rather than failing.
        if (accountInfo != null && accountInfo.isParentRole()) {
            scenario = "KIDS_MOVIES_RECOMMENDED";
        }

        JSONObject parameters = new JSONObject();
        JsonUtils.put(parameters, "scenario", scenario);
        JsonUtils.put(parameters, "contentType", "VIDEO_VOD");

        urlLoader = BackendProxy.getInstance().contentQueryService.fetchPage(parameters, requestLength, startIndex, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                // Both are cleared before the delegate is notified, so onPrimaryAction can request
                // the next page without hitting the guard at the top.
                urlLoader = null;
                mIsLoading = false;
                if (result != null) {
                    if (result.has("counttotal"))
                        mCountTotal = result.optInt("counttotal");
                    if (result.has("contentlist")) {
                        JSONArray jsonArray = JsonUtils.getJsonArray(result, "contentlist");
                        // mOriginalCount grows by the raw page size, before any entry is skipped
                        // and before filterData. For example, a 20-item page with 2 entries that
                        // getJsonObject returns null for adds 20 here but only 18 to dataArray.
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
                // This runs even when result is null, so the delegate hears that the request
                // ended. The whole accumulated array, not just the new page, is filtered again.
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

            BackendProxy backend = BackendProxy.getInstance();
            final String scenario = BackendProxy.getInstance().accountInfo.isParentRole() ? "KIDS_MOVIES_RECOMMENDED" : "MOVIES_RECOMMENDED";
            final String contentType = "VIDEO_VOD";
            final JSONObject parameters = new JSONObject();
            JsonUtils.put(parameters, "scenario", scenario);
            JsonUtils.put(parameters, "contentType", contentType);

            if (delegate != null)
                delegate.onCancel();

            backend.contentQueryService.fetchAll(parameters, new JsonObjectCallback() {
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
        // Rows already held are re-filtered and shown without a request. An empty array counts as
        // nothing held and leads to a fresh fetch.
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
