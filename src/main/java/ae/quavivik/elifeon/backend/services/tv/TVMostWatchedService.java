/*
 * Loads the most-watched TV channels, or kids channels for a kids profile, through the content
 * query service. It passes them to a delegate and then requests the live programs on those
 * channels. loadContent uses supportLoadMore to pick a paged path (loadWithPagination and
 * fetchNextBatch) or a single-list path, which is taken for kids profiles. A list left empty after
 * filterData is reported to mNoDataDelegate.
 */
package ae.quavivik.elifeon.backend.services.tv;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVMostWatchedService extends AbstractService {

    private static final String TAG = TVMostWatchedService.class.getSimpleName();

    /**
     * Same rule as the catch-up service: paging is off only when a kids profile is active.
     */
    @Override
    protected boolean supportLoadMore() {
        return BackendProxy.getInstance().accountInfo == null || !BackendProxy.getInstance().accountInfo.isKidsProfile();
    }

    /**
     * Fetches mRequestLength items from mStartIndex and appends them to dataArray. It does nothing
     * while loading and cancels any earlier urlLoader first. Unlike the catch-up version,
     * mCountTotal changes only when the server sends counttotal.
     */
    @Override
    protected void fetchNextBatch() {
        if (mIsLoading) {
            return;
        }
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }


        mIsLoading = true;

        int requestLength = mRequestLength;
        int requestIndex = mStartIndex;
        // A kids profile swaps the scenario; the content type stays VIDEO_CHANNEL.
        String scenario = "TV_MY_MOST_WATCHED";
        if (BackendProxy.getInstance().accountInfo != null && BackendProxy.getInstance().accountInfo.isKidsProfile()) {
            scenario = "KIDS_TV_CHANNELS";
        }
        JSONObject params = new JSONObject();
        JsonUtils.put(params, "scenario", scenario);
        JsonUtils.put(params, "contentType", "VIDEO_CHANNEL");
        // Captured so the callback can pass the service itself, not the anonymous callback, to
        // mNoDataDelegate.
        final AbstractService self = this;
        urlLoader = BackendProxy.getInstance().contentQueryService.fetchContentPage(params, requestLength, requestIndex, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject response) {
                urlLoader = null;
                mIsLoading = false;
                int old_count = 0;
                JSONArray result = new JSONArray();
                if (response != null) {
                    if (response.has("counttotal")) {
                        mCountTotal = response.optInt("counttotal");
                    }
                    if (response.has("contentlist")) {
                        JSONArray items = response.optJSONArray("contentlist");
                        if (items != null && items.length() > 0) {
                            old_count = items.length();
                            mOriginalCount += old_count;
                            for (int i = 0; i < old_count; i++) {
                                JSONObject item = items.optJSONObject(i);
                                if (item != null) {
                                    dataArray.put(item);
                                    logContent(TAG, item, result);
                                }
                            }
                        }
                    }
                }


                dataArray = filterData(dataArray, true);

                // An empty list is reported to mNoDataDelegate, yet the delegate is still notified
                // and live programs are still requested.
                if (dataArray == null || dataArray.length() == 0) {
                    if (mNoDataDelegate != null) {
                        mNoDataDelegate.serviceHasNoData(self);
                    }
                }

                if (delegate != null) {
                    delegate.onPrimaryAction();
                }
                getLiveProgramsOnChannels();
            }
        });
    }

    /**
     * Single-list path: it returns early while a request is pending and serves filtered cached
     * data if any is left. Otherwise it fetches the whole list once.
     */
    @Override
    public void loadContent() {
        if (supportLoadMore()) {
            loadWithPagination();
            return;
        }
        // A non-null urlLoader means a request is already in flight, so a repeated call does not
        // start another.
        if (urlLoader != null)
            return;

        dataArray = filterData(dataArray, true);
        if (dataArray != null && dataArray.length() > 0) {
            if (delegate != null) {
                delegate.onPrimaryAction();
            }
        } else {
            if (delegate != null)
                delegate.onCancel();
            String scenario = "TV_MY_MOST_WATCHED";
            if (BackendProxy.getInstance().accountInfo != null && BackendProxy.getInstance().accountInfo.isKidsProfile()) {
                scenario = "KIDS_TV_CHANNELS";
            }
            JSONObject params = new JSONObject();
            JsonUtils.put(params, "scenario", scenario);
            JsonUtils.put(params, "contentType", "VIDEO_CHANNEL");
            final AbstractService self = this;
            urlLoader = BackendProxy.getInstance().contentQueryService.fetchContentList(params, new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject response) {
                    // If contentlist is missing, getJSONArray throws. urlLoader is already
                    // cleared, and the no-data delegate is notified.
                    try {
                        urlLoader = null;
                        if (response != null) {
                            dataArray = filterData(response.getJSONArray("contentlist"), true);
                            if (dataArray == null || dataArray.length() == 0) {
                                if (mNoDataDelegate != null) {
                                    mNoDataDelegate.serviceHasNoData(self);
                                }
                            } else {
                                if (delegate != null) {
                                    delegate.onPrimaryAction();
                                }
                                // Live programs are requested only when channels remain after
                                // filtering.
                                getLiveProgramsOnChannels();
                            }
                        } else {
                            if (mNoDataDelegate != null) {
                                mNoDataDelegate.serviceHasNoData(self);
                            }
                        }
                    } catch (JSONException e) {
                        if (mNoDataDelegate != null) {
                            mNoDataDelegate.serviceHasNoData(self);
                        }
                    }
                }
            });
        }
    }

    /**
     * Mirrors the catch-up version, but filters with filterData(..., true) as the rest of this
     * service does.
     */
    @Override
    protected void loadWithPagination() {
        dataArray = filterData(dataArray, true);
        if (dataArray != null && dataArray.length() > 0) {
            if (delegate != null) {
                delegate.onPrimaryAction();
            }
        } else {
            // Nothing cached, so fetch again from the server.
            if (delegate != null)
                delegate.onCancel();
            cancelFetching();
            // fetchNextBatch returns at once while mIsLoading is true.
            fetchNextBatch();
        }
    }
}
