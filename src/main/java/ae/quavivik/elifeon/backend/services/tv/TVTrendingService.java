/*
 * Loads trending video channels ("TV_TRENDING", type "VIDEO_CHANNEL") into the inherited dataArray
 * and then asks for the live programs on those channels. supportLoadMore returns true, so
 * loadContent goes through loadWithPagination. That method reuses a non-empty cache or sends
 * onCancel and starts fetchNextBatch. Each page callback clears the loading state, merges the page
 * into dataArray, filters it, notifies the delegate and calls getLiveProgramsOnChannels.
 * mIsLoading and urlLoader keep at most one page request running at a time.
 */
package ae.quavivik.elifeon.backend.services.tv;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TVTrendingService extends AbstractService {
    @Override
    protected boolean supportLoadMore() {
        return true;
    }

    @Override
    protected void fetchNextBatch() {
        // A call made while a page is loading is dropped, not queued.
        if (mIsLoading)
            return;

        // Any loader still held is cancelled so only one response writes into dataArray.
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }

        mIsLoading = true;

        final int requestLength = mRequestLength;
        final int requestIndex = mStartIndex;

        JSONObject postData = new JSONObject();
        JsonUtils.put(postData, "scenario", "TV_TRENDING");
        JsonUtils.put(postData, "contentType", "VIDEO_CHANNEL");

        urlLoader = BackendProxy.getInstance().contentQueryService.fetchContentPage(postData, requestLength, requestIndex, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject object) {
                // The loading state is reset first, so a load-more started from the delegate
                // passes the guard.
                urlLoader = null;
                mIsLoading = false;

                if (object != null) {
                    if (object.has("counttotal"))
                        mCountTotal = object.optInt("counttotal");

                    if (object.has("contentlist")) {
                        JSONArray parsedArray = JsonUtils.optArray(object, "contentlist");

                        // mOriginalCount grows by the raw page size before filtering; a page of 10
                        // items with 2 later filtered out still adds 10.
                        if (parsedArray != null && parsedArray.length() > 0)
                            mOriginalCount += parsedArray.length();

                        for (int i = 0; parsedArray != null && i < parsedArray.length(); i++) {
                            JSONObject programObj = JsonUtils.optObject(parsedArray, i);

                            if (programObj != null) {
                                dataArray.put(programObj);
                            }
                        }
                    }
                }

                // The whole accumulated array is re-filtered, and this also runs when the response
                // was null.
                dataArray = filterData(dataArray);

                // The delegate is notified before the live-program lookup starts; this class never
                // calls the no-data delegate.
                if (delegate != null)
                    delegate.onPrimaryAction();

                //--
                // Get current onair now & next programs of all channels
                //--
                getLiveProgramsOnChannels();
            }
        });
    }

    @Override
    public void loadContent() {
        if (supportLoadMore())
            loadWithPagination();
        else {
            // A cached array, even an empty one, is re-filtered and shown without a request.
            if (dataArray != null) {
                dataArray = filterData(dataArray);

                if (delegate != null)
                    delegate.onPrimaryAction();
            } else {
                if (delegate != null)
                    delegate.onCancel();

                JSONObject postData = new JSONObject();
                JsonUtils.put(postData, "scenario", "TV_TRENDING");
                JsonUtils.put(postData, "contentType", "VIDEO_CHANNEL");

                BackendProxy.getInstance().contentQueryService.fetchContentList(postData, new JsonObjectCallback() {
                    @Override
                    public void onResult(JSONObject object) {
                        // A null response ends without notifying the delegate or looking up live
                        // programs.
                        if (object != null) {
                            dataArray = filterData(JsonUtils.optArray(object, "contentlist"));

                            if (delegate != null)
                                delegate.onPrimaryAction();

                            //--
                            // Get current onair now & next programs of all channels
                            //--
                            getLiveProgramsOnChannels();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void loadWithPagination() {
        // Non-empty cached data is reused; otherwise onCancel is sent and the first batch is
        // requested.
        if (dataArray != null && dataArray.length() > 0) {
            dataArray = filterData(dataArray);

            if (delegate != null)
                delegate.onPrimaryAction();
        } else {
            if (delegate != null)
                delegate.onCancel();

            cancelFetching();
            fetchNextBatch();
        }
    }


}
