/*
 * Lists new-release series from contentQueryService, using scenario SERIES_NEW_RELEASES and
 * content type VIDEO_VOD. supportLoadMore returns true, so loadContent always goes through
 * loadWithPagination. With no data, that path sends onCancel, cancels fetching and requests a page
 * through fetchNextBatch; otherwise it filters and republishes. fetchNextBatch appends each page's
 * items to dataArray and updates mCountTotal and mOriginalCount.
 */
package ae.quavivik.elifeon.backend.services.series;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesNewReleasesService extends AbstractService {


    @Override
    protected boolean supportLoadMore() {
        return true;
    }

    @Override
    protected void fetchNextBatch() {
        // A call made while a page is loading does nothing, so page requests never overlap.
        if(mIsLoading) return;
        if(this.urlLoader != null){
            this.urlLoader.cancel();
            this.urlLoader = null;
        }
        this.mIsLoading = true;
        // Page size and offset come from mRequestLength and mStartIndex. This method reads
        // mStartIndex but does not advance it.
        int size = this.mRequestLength;
        int from = this.mStartIndex;
        JSONObject filter = new JSONObject();
        JsonUtils.putString(filter, "scenario", "SERIES_NEW_RELEASES");
        JsonUtils.putString(filter, "contentType","VIDEO_VOD");
        this.urlLoader = BackendProxy.getInstance().contentQueryService.fetchPage(filter, size, from,new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject array) {
                // The loader and the loading flag are cleared first, so another batch can be
                // requested even after a null response.
                urlLoader = null;
                mIsLoading = false;

                if(array != null) {
                    // mCountTotal changes only when the response carries counttotal. Otherwise the
                    // previous total stays.
                    if(array.has("counttotal")) {
                        mCountTotal = array.optInt("counttotal");
                    }
                    if (array.has("contentlist")) {
                        JSONArray contentlist = JsonUtils.getArray(array, "contentlist");
                        if(contentlist != null && contentlist.length() > 0)
                            mOriginalCount += contentlist.length();
                        for(int i = 0; contentlist != null && i < contentlist.length(); i++){
                                JSONObject item = JsonUtils.getObject(contentlist, i);
                                if(item != null){
                                    dataArray.put(item);
                                }
                        }
                    }
                }

                // filterData runs over the whole list built up so far after each page. The
                // delegate is notified even when the response was null.
                dataArray = filterData(dataArray);
                if (delegate!=null) delegate.onPrimaryAction();
            }
        });
    }

    @Override
    public void loadContent() {
        if(supportLoadMore()){
            loadWithPagination();
            return;
        }
        // This branch and the fetchList request below run only if supportLoadMore returns false.
        if(dataArray != null){
            if(delegate!=null) delegate.onPrimaryAction();
            return;
        }

        if(delegate!=null) delegate.onCancel();
        JSONObject filter = new JSONObject();
        JsonUtils.putString(filter, "scenario", "SERIES_NEW_RELEASES");
        JsonUtils.putString(filter, "contentType","VIDEO_VOD");
        BackendProxy.getInstance().contentQueryService.fetchList(filter, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject object) {
                if(object != null){
                    dataArray = filterData(JsonUtils.getArray(object, "contentlist"));
                    if(delegate!=null) delegate.onPrimaryAction();
                }
            }
        });
    }

    @Override
    protected void loadWithPagination() {
        // An empty list counts as no data, so after an empty first page the next loadContent
        // fetches again.
        if( dataArray == null || dataArray.length() <= 0) {
            if (delegate != null) delegate.onCancel();
            cancelFetching();
            fetchNextBatch();
        } else {
            dataArray = filterData(dataArray);
            if(delegate!=null) delegate.onPrimaryAction();
        }
    }
}
