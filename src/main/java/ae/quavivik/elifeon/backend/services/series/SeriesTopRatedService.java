/*
 * Loads the top-rated series list of video-on-demand items in pages from the backend content query
 * service for a delegate. Since supportLoadMore returns true, loadContent delegates to
 * loadWithPagination. That method reuses a non-empty dataArray or else begins fetchNextBatch. Each
 * page's items are appended to dataArray, the whole array is refiltered, and the delegate is told
 * through onPrimaryAction. mIsLoading and urlLoader track the request, and a new page is refused
 * while one is marked as loading.
 */
package ae.quavivik.elifeon.backend.services.series;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtils;

public class SeriesTopRatedService extends AbstractService {

    @Override
    protected void fetchNextBatch() {
        // Returns without doing anything while a page request is still marked as loading.
        if (mIsLoading)
            return;

        // A leftover loader is cancelled before its handle is replaced.
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }

        // Cleared only when the callback below runs.
        mIsLoading = true;

        int count = mRequestLength;
        int srcId = mStartIndex;
        JSONObject args = new JSONObject();
        JsonUtils.put(args, "scenario", "SERIES_TOP_RATED");
        JsonUtils.put(args, "contentType", "VIDEO_VOD");

        // Kept in urlLoader so that the next fetchNextBatch can cancel it.
        urlLoader = BackendProxy.getInstance().contentQueryService.getContentListPage(args, count, srcId, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject json) {
                // Cleared before inspecting json, so a null response does not block later fetches.
                urlLoader = null;
                mIsLoading = false;

                if (json != null) {
                    // counttotal overwrites the total only when the server sends it.
                    if (json.has("counttotal")) {
                        mCountTotal = json.optInt("counttotal");
                    }
                    if (json.has("contentlist")) {
                        JSONArray contentlist = JsonUtils.getArray(json, "contentlist");

                        // Tallies entries as received, before the null check and filtering. For
                        // example, 10 entries with 2 null objects add 10 here and append 8.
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

                // Filters the full accumulated array rather than only the new page, and runs even
                // for a null response.
                dataArray = filterData(dataArray);

                // onPrimaryAction fires whether or not new items arrived.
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
        JsonUtils.put(args, "scenario", "SERIES_TOP_RATED");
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
     * Forces loadContent onto the paginated path every time.
     */
    @Override
    protected boolean supportLoadMore() {
        return true;
    }

    @Override
    protected void loadWithPagination() {
        // A non-empty dataArray is refiltered and shown without a network call.
        if(dataArray != null && dataArray.length() > 0){
            dataArray = filterData(dataArray);
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }

        // onCancel reaches the delegate before the first page is fetched.
        if (delegate != null)
            delegate.onCancel();

        // fetchNextBatch returns immediately while mIsLoading is set, and it is called here after
        // cancelFetching.
        cancelFetching();
        fetchNextBatch();

    }
}
