/*
 * Loads a paged list of VOD items for the MOVIES_SPECIALS scenario from contentQueryService and
 * passes it to a delegate. Because supportLoadMore returns true, loadContent goes to
 * loadWithPagination. That method refilters a non-empty cached dataArray, or signals onCancel,
 * cancels any fetch and calls fetchNextBatch. fetchNextBatch requests mRequestLength items
 * starting at mStartIndex and appends each returned object to dataArray. It then updates
 * mCountTotal and mOriginalCount, refilters, and notifies onPrimaryAction. The fields involved
 * (urlLoader, mIsLoading, dataArray and the counters) belong to AbstractService and are shared by
 * every path here.
 */
package ae.quavivik.elifeon.backend.services.movies;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Editor's choices row: pages VOD content for the MOVIES_SPECIALS scenario through
 * contentQueryService.
 */
public class MoviesEditorChoicesService extends AbstractService {

    /**
     * Returning true sends loadContent down the paged path through loadWithPagination.
     */
    @Override
    protected boolean supportLoadMore() {
        return true;
    }

    @Override
    protected void fetchNextBatch() {
        // A call made while a page is still in flight is dropped, so only one request at a time
        // appends to dataArray.
        if (mIsLoading) return;
        // A leftover loader is cancelled and cleared before the new one is stored in the same
        // field.
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }
        mIsLoading = true;
        int length = mRequestLength;
        int from = mStartIndex;

        JSONObject constraints = new JSONObject();
        JsonUtils.putString(constraints, "scenario", "MOVIES_SPECIALS");
        JsonUtils.putString(constraints, "contentType", "VIDEO_VOD");
        urlLoader = BackendProxy.getInstance().contentQueryService.loadPage(constraints, length, from, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject object) {
                // The loader and the loading flag are cleared before anything else, so a later
                // fetch is allowed even when the response is null.
                urlLoader = null;
                mIsLoading = false;
                if (object != null) {
                    // counttotal is the server total, while mOriginalCount adds raw page sizes
                    // before filtering; for example, pages of 20 and 15 give 35 even if filterData
                    // later drops some.
                    if (object.has("counttotal"))
                        mCountTotal = object.optInt("counttotal");
                    if (object.has("contentlist")) {
                        JSONArray vodlist = JsonUtils.getJsonArray(object, "contentlist");
                        if (vodlist != null && vodlist.length() > 0)
                            mOriginalCount += vodlist.length();
                        for (int index = 0; vodlist != null && index < vodlist.length(); index++) {
                            JSONObject channel = JsonUtils.getJsonObject(vodlist, index);
                            if (channel != null) {
                                // Items are appended, so dataArray must already exist when a batch
                                // arrives.
                                dataArray.put(channel);
                            }
                        }
                    }
                }
                // Filtering covers the whole accumulated array, including earlier pages, and runs
                // even after a null response; the delegate is notified in every case.
                dataArray = filterData(dataArray);
                if (delegate != null) delegate.onPrimaryAction();
            }
        });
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
            JSONObject constraints = new JSONObject();
            JsonUtils.putString(constraints, "scenario", "MOVIES_SPECIALS");
            JsonUtils.putString(constraints, "contentType", "VIDEO_VOD");
            BackendProxy.getInstance().contentQueryService.loadList(constraints, new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject object) {
                    if (object == null) {
                        if (delegate != null) delegate.onPrimaryAction();
                        return;
                    }
                    dataArray = filterData(JsonUtils.getJsonArray(object, "contentlist"));
                    if (delegate != null) delegate.onPrimaryAction();
                }
            });
        }
    }

    @Override
    protected void loadWithPagination() {
        // Only an empty or null array triggers a request; a cached non-empty one is refiltered and
        // reported straight away.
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
