/*
 * Loads the trending series list of video-on-demand items in pages for a delegate. The scenario
 * sent to the backend depends on whether the account is a kids profile. Because supportLoadMore
 * returns true, loadContent calls loadWithPagination. That method either reuses a non-empty
 * dataArray or starts fetchNextBatch. Each page is requested with the inherited page size and
 * start index, its items are appended to dataArray, the array is refiltered, and the delegate is
 * notified. mIsLoading and urlLoader hold the request state, so a new page is not started while
 * one is marked as loading.
 */
package ae.quavivik.elifeon.backend.services.series;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtils;

public class SeriesTrendingService extends AbstractService {

    @Override
    protected void fetchNextBatch() {
        // Further calls are ignored until the pending page's callback clears mIsLoading.
        if (mIsLoading)
            return;

        // Cancels and drops any stale loader before a new one is assigned.
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }

        mIsLoading = true;

        int count = mRequestLength;
        int srcId = mStartIndex;
        // Chosen again for each page. A kids profile sends KIDS_SERIES_TRENDING and any other
        // profile sends SERIES_TRENDING, so a profile change between pages switches the scenario
        // partway through the list.
        String scenario = BackendProxy.getInstance().accountInfo.isKidsProfile() ?
                "KIDS_SERIES_TRENDING" : "SERIES_TRENDING";

        JSONObject args = new JSONObject();
        JsonUtils.put(args, "scenario", scenario);
        JsonUtils.put(args, "contentType", "VIDEO_VOD");
        // The handle is stored so a later fetchNextBatch can cancel it.
        urlLoader = BackendProxy.getInstance().contentQueryService.getContentListPage(args, count, srcId, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject json) {
                // Both are reset before json is checked, so a null response still lets the next
                // fetch go ahead.
                urlLoader = null;
                mIsLoading = false;

                if (json != null) {
                    // The previous total is kept when the response has no counttotal.
                    if (json.has("counttotal")) {
                        mCountTotal = json.optInt("counttotal");
                    }
                    if (json.has("contentlist")) {
                        JSONArray contentlist = JsonUtils.getArray(json, "contentlist");

                        // Adds the raw entry count before null entries are skipped and before
                        // filtering. For example, 15 entries with 1 null object add 15 here and
                        // append 14.
                        if (contentlist != null && contentlist.length() > 0) {
                            mOriginalCount += contentlist.length();
                        }

                        for (int i = 0; contentlist != null && i < contentlist.length(); i++) {
                            JSONObject item = JsonUtils.getObject(contentlist, i);

                            if (item != null) {
                                dataArray.put(item);
                            }
                        }
                    }

                }

                // Refilters the entire accumulated array on every callback, not only the new page.
                dataArray = filterData(dataArray);

                // The delegate is notified even when json was null.
                if (delegate != null)
                    delegate.onPrimaryAction();
            }

        });

    }

    @Override
    public void loadContent() {
        if (supportLoadMore()) {
            loadWithPagination();
            return;
        }
        if (dataArray != null) {
            dataArray = filterData(dataArray);
            if (delegate != null)
                delegate.onPrimaryAction();

            return;
        }

        if (delegate != null)
            delegate.onCancel();


        BackendProxy backendProxy = BackendProxy.getInstance();


        String scenario = BackendProxy.getInstance().accountInfo.isKidsProfile() ?
                "KIDS_SERIES_TRENDING" : "SERIES_TRENDING";

        JSONObject args = new JSONObject();
        JsonUtils.put(args, "scenario", scenario);
        JsonUtils.put(args, "contentType", "VIDEO_VOD");

        backendProxy.contentQueryService.getContentList(args, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject json) {
                if (json != null) {
                    dataArray = filterData(JsonUtils.getArray(json, "contentlist"));
                    if (delegate != null) {
                        delegate.onPrimaryAction();
                    }

                }
            }

        });
    }

    /**
     * Always true, so loadContent always goes through loadWithPagination.
     */
    @Override
    protected boolean supportLoadMore() {
        return true;
    }

    @Override
    protected void loadWithPagination() {
        // Existing items are refiltered and reused; only a null or empty dataArray triggers a
        // request.
        if (dataArray != null && dataArray.length() > 0) {
            dataArray = filterData(dataArray);
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }

        // The delegate receives onCancel before the first page is requested.
        if (delegate != null)
            delegate.onCancel();

        // fetchNextBatch does nothing while mIsLoading is set, and it is called here after
        // cancelFetching.
        cancelFetching();
        fetchNextBatch();

    }
}
