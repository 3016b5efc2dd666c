/*
 * Pages VOD content for the MOVIES_NEW_RELEASES scenario from contentQueryService. fetchNextBatch
 * appends each page to dataArray and refilters it. If the filtered array is shorter than the
 * requested length and the total is larger, it widens mRequestLength to mCountTotal and calls
 * loadMore. loadContent goes through loadWithPagination, which refilters a non-empty cache or
 * cancels and fetches.
 */
package ae.quavivik.elifeon.backend.services.movies;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoviesNewReleasesService extends AbstractService {

    @Override
    protected boolean supportLoadMore() {
        return true;
    }

    @Override
    protected void fetchNextBatch() {
        // The re-entry guard and loader cancel keep a single request in flight.
        if (mIsLoading) return;
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }
        mIsLoading = true;
        int length = mRequestLength;
        int from = mStartIndex;
        JSONObject constraints = new JSONObject();
        JsonUtils.putString(constraints, "scenario", "MOVIES_NEW_RELEASES");
        JsonUtils.putString(constraints, "contentType", "VIDEO_VOD");
        urlLoader = BackendProxy.getInstance().contentQueryService.loadPage(constraints, length, from, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject object) {
                // The flag is cleared before processing, so the loadMore call further down is not
                // blocked by the guard.
                urlLoader = null;
                mIsLoading = false;
                if (object != null) {
                    if (object.has("counttotal"))
                        mCountTotal = object.optInt("counttotal");
                    if (object.has("contentlist")) {
                        JSONArray vodlist = JsonUtils.getJsonArray(object, "contentlist");
                        // mOriginalCount sums raw page sizes before filtering and is compared with
                        // mCountTotal below.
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
                dataArray = filterData(dataArray);
                // && binds tighter than ||, so the delegate is notified when the filtered array
                // has at least mRequestLength items or the request already covers the total. For
                // example, with a request of 20, a total of 50 and 12 items left after filtering,
                // neither holds, so mRequestLength becomes 50.
                if (dataArray != null && dataArray.length() >= mRequestLength || mRequestLength >= mCountTotal) {
                    if (delegate != null) delegate.onPrimaryAction();
                    return;
                }
                // The next request asks for the full total; loadMore runs only while the server
                // reports more items than have been received, for example 50 against 20.
                mRequestLength = mCountTotal;
                if (mCountTotal > mOriginalCount) {
                    loadMore();
                } else if (delegate != null) delegate.onPrimaryAction();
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
            final BackendProxy backend = BackendProxy.getInstance();
            JSONObject constraints = new JSONObject();
            try {
                constraints.put("scenario", "MOVIES_NEW_RELEASES");
                constraints.put("contentType", "VIDEO_VOD");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            backend.contentQueryService.loadList(constraints, new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject object) {
                    // On this non-paged path a null response leaves dataArray unchanged and does
                    // not notify the delegate.
                    if (object != null) {
                        dataArray = filterData(JsonUtils.getJsonArray(object, "contentlist"));
                        if (delegate != null) delegate.onPrimaryAction();
                    }
                }
            });
        }
    }

    @Override
    protected void loadWithPagination() {
        // A non-empty cache is reused; otherwise the row is cancelled and the first batch is
        // fetched.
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
