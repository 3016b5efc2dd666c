/*
 * Supplies a trending movie row from contentQueryService, using the kids scenario when the current
 * profile reports a parent role. It requests nothing while no account info exists. loadContent
 * goes through loadWithPagination, which either reuses rows already held or sends onCancel, clears
 * pending work and calls fetchNextBatch. Each page reply appends to dataArray, updates the
 * counters, re-filters the array and notifies the delegate. The mIsLoading flag and urlLoader are
 * the shared state that keeps page requests from overlapping.
 */
package ae.quavivik.elifeon.backend.services.movies;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtils;

import menu.ProfileModel;

public class MoviesTrendingService extends AbstractService {

    @Override
    protected boolean supportLoadMore() {
        return true;
    }

    @Override
    protected void fetchNextBatch() {
        // Skips while a page is pending. mIsLoading is cleared either in the reply or on the
        // no-account exit below.
        if (mIsLoading) return;
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }
        mIsLoading = true;
        final int requestLength = mRequestLength;
        final int startIndex = mStartIndex;
        String scenario = "MOVIES_TRENDING";

        ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
        // Without account info no request is made, and the flag is reset so a later call is not
        // blocked. The previous urlLoader is already cancelled and the delegate gets no
        // onPrimaryAction, so after loadWithPagination it has only seen onCancel.
        if (accountInfo == null) {
            mIsLoading = false;
            return;
        }

        if (accountInfo != null && accountInfo.isParentRole()) {
            scenario = "KIDS_MOVIES_TRENDING";
        }

        JSONObject parameters = new JSONObject();
        JsonUtils.put(parameters, "scenario", scenario );
        JsonUtils.put(parameters, "contentType", "VIDEO_VOD");
        urlLoader = BackendProxy.getInstance().contentQueryService.fetchPage(parameters, requestLength, startIndex, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                urlLoader = null;
                // Cleared before notifying, so the delegate can request the next page from
                // onPrimaryAction.
                mIsLoading = false;
                if (result != null) {
                    if (result.has("counttotal"))
                        mCountTotal = result.optInt("counttotal");
                    if (result.has("contentlist")) {
                        JSONArray jsonArray = JsonUtils.getJsonArray(result, "contentlist");
                        // Adds the raw page length: a 25-item page adds 25 even if some entries
                        // are skipped below or removed by filterData.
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
                // The full accumulated array is filtered again, and the delegate is notified even
                // when the reply was null.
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

            BackendProxy backend = BackendProxy.getInstance();

            if (BackendProxy.getInstance().accountInfo == null)
                return;

            final String scenario = BackendProxy.getInstance().accountInfo.isParentRole() ? "KIDS_MOVIES_TRENDING" : "MOVIES_TRENDING";
            final String contentType = "VIDEO_VOD";
            final JSONObject parameters = new JSONObject();
            JsonUtils.put(parameters, "scenario", scenario );
            JsonUtils.put(parameters, "contentType", contentType );
            backend.contentQueryService.fetchAll(parameters, new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject jsonObject) {
                    if (jsonObject != null) {
                        dataArray = filterData(JsonUtils.getJsonArray(jsonObject, "contentlist"));
                        if (delegate != null) {
                            delegate.onPrimaryAction();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void loadWithPagination() {
        // Held rows are re-filtered and shown with no request, so only a null or empty array
        // reaches the fetch.
        if (dataArray != null && dataArray.length() > 0) {
            dataArray = filterData(dataArray);
            if (delegate != null) {
                delegate.onPrimaryAction();
            }
            return;
        }
        if (delegate != null)
            delegate.onCancel();
        cancelFetching();
        fetchNextBatch();
    }
}
