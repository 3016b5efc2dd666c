/*
 * Loads the recommended-series list of video-on-demand items from the backend content query
 * service one page at a time and hands it to a delegate. Because supportLoadMore returns true,
 * loadContent goes to loadWithPagination. That method either reuses items already in dataArray or
 * starts fetchNextBatch. Each page response is appended to dataArray and the whole array is
 * refiltered. The mIsLoading flag and the urlLoader handle hold the request state, so a new page
 * cannot start while one is marked as loading.
 */
package ae.quavivik.elifeon.backend.services.series;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtils;

public class SeriesRecommendedService extends AbstractService {

    @Override
    protected void fetchNextBatch() {
        // Overlapping calls return here until the pending page's callback clears the flag.
        if (mIsLoading)
            return;

        // Any stale loader is cancelled and cleared before a new handle is stored.
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }

        // Set before the request is issued and cleared only in the callback below.
        mIsLoading = true;

        int count = mRequestLength;
        int srcId = mStartIndex;
        JSONObject args = new JSONObject();
        JsonUtils.put(args, "scenario", "SERIES_RECOMMENDED");
        JsonUtils.put(args, "contentType", "VIDEO_VOD");

        // The handle is kept so that a later fetchNextBatch can cancel it.
        urlLoader = BackendProxy.getInstance().contentQueryService.getContentListPage(args, count, srcId, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject json) {
                // Reset before the null check, so a failed or empty response still lets the next
                // fetch run.
                urlLoader = null;
                mIsLoading = false;

                if (json != null) {
                    // The server total is taken only when present; otherwise the previous value
                    // stays.
                    if (json.has("counttotal")) {
                        mCountTotal = json.optInt("counttotal");
                    }
                    if (json.has("contentlist")) {
                        JSONArray contentlist = JsonUtils.getArray(json, "contentlist");

                        // Counts raw entries before filtering. For example, a page of 20 where
                        // getObject returns null for 3 entries adds 20 here but appends only 17
                        // below.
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

                // The whole accumulated array is refiltered on every response, including a null
                // one, not just the new page.
                dataArray = filterData(dataArray);

                // The delegate is notified even when the response was null.
                if (delegate != null)
                    delegate.onPrimaryAction();
            }

        });

    }

    @Override
    public void loadContent() {
        if(supportLoadMore()){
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


        JSONObject args = new JSONObject();
        JsonUtils.put(args, "scenario", "SERIES_RECOMMENDED");
        JsonUtils.put(args, "contentType", "VIDEO_VOD");

        BackendProxy.getInstance().contentQueryService.getContentList(args, new JsonObjectCallback() {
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
     * Returning true makes loadContent always take the paginated path.
     */
    @Override
    protected boolean supportLoadMore() {
        return true;
    }

    @Override
    protected void loadWithPagination() {
        // Items already held are refiltered and reused without a request; only a null or empty
        // dataArray leads to a fetch.
        if(dataArray != null && dataArray.length() > 0){
            dataArray = filterData(dataArray);
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }

        // The delegate gets onCancel before the first page is requested.
        if (delegate != null)
            delegate.onCancel();

        // cancelFetching runs before fetchNextBatch, which returns at once while mIsLoading is
        // set.
        cancelFetching();
        fetchNextBatch();

    }
}
