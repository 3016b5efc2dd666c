/*
 * Loads recommended video channels into the inherited dataArray and then asks for the live
 * programs on those channels. The scenario depends on the account: a parent-role account gets
 * "KIDS_TV_RECOMMENDED" and no paging, while any other account, or no account info, gets
 * "TV_RECOMMENDED" with paging. The paged path runs through loadWithPagination and fetchNextBatch
 * and accumulates pages. The non-paged path fetches the whole list in one call. After data
 * arrives, both paths notify the delegate and then call getLiveProgramsOnChannels.
 */
package ae.quavivik.elifeon.backend.services.tv;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVRecommendedService extends AbstractService {
    @Override
    protected boolean supportLoadMore() {
        // Paging is on when there is no account info or the account is not a parent role, and off
        // only for a known parent-role account.
        return (BackendProxy.getInstance().accountInfo == null || !BackendProxy.getInstance().accountInfo.isParentRole());
    }

    @Override
    protected void fetchNextBatch() {
        if (mIsLoading)
            return;

        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }

        mIsLoading = true;

        // The offset, the page size and the scenario are fixed when the call starts, so a role
        // change during the request does not alter it.
        final int requestLength = mRequestLength;
        final int requestIndex = mStartIndex;
        // The role is checked again on every call; a null accountInfo falls through to
        // "TV_RECOMMENDED".
        String scenario = (BackendProxy.getInstance().accountInfo != null && BackendProxy.getInstance().accountInfo.isParentRole())
                ? "KIDS_TV_RECOMMENDED" : "TV_RECOMMENDED";

        JSONObject postData = new JSONObject();
        JsonUtils.put(postData, "scenario", scenario);
        JsonUtils.put(postData, "contentType", "VIDEO_CHANNEL");
        urlLoader = BackendProxy.getInstance().contentQueryService.fetchContentPage(postData, requestLength, requestIndex, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject object) {
                urlLoader = null;
                mIsLoading = false;

                if (object != null) {
                    if (object.has("counttotal"))
                        mCountTotal = object.optInt("counttotal");

                    if (object.has("contentlist")) {
                        JSONArray parsedArray = JsonUtils.optArray(object, "contentlist");

                        // The raw item count is added before filtering, so mOriginalCount tracks
                        // what the server sent, not what survives filterData.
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

                // Here the no-data delegate hears first and the primary delegate second, and
                // getLiveProgramsOnChannels runs after both, even when the list is empty.
                dataArray = filterData(dataArray);

                if (dataArray == null || dataArray.length() == 0) {
                    if (mNoDataDelegate != null)
                        mNoDataDelegate.serviceHasNoData(TVRecommendedService.this);
                }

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
            // The cached array is filtered before the emptiness test, so data that filtering
            // removes entirely triggers a refetch.
            dataArray = filterData(dataArray);

            // An array that is null or has no items after filtering starts the one-shot fetch;
            // otherwise the else branch below shows the cached data.
            if (dataArray == null || dataArray.length() <= 0) {
                if (delegate != null)
                    delegate.onCancel();

                BackendProxy backend = BackendProxy.getInstance();
                // The same parent-role check chooses the kids scenario; this branch is reached
                // only when supportLoadMore returned false.
                String scenario = (BackendProxy.getInstance().accountInfo.isParentRole())
                        ? "KIDS_TV_RECOMMENDED" : "TV_RECOMMENDED";

                JSONObject postData = new JSONObject();
                JsonUtils.put(postData, "scenario", scenario);
                JsonUtils.put(postData, "contentType", "VIDEO_CHANNEL");

                backend.contentQueryService.fetchContentList(postData, new JsonObjectCallback() {
                    @Override
                    public void onResult(JSONObject object) {
                        // A null response ends silently: neither delegate is told, so the listener
                        // stays in the state left by onCancel.
                        if (object != null) {
                            try {
                                // Without "contentlist", dataArray becomes null but the delegate
                                // is still notified and the live-program lookup still runs.
                                if (object.has("contentlist"))
                                    dataArray = filterData(object.getJSONArray("contentlist"));
                                else
                                    dataArray = null;

                                if (delegate != null)
                                    delegate.onPrimaryAction();

                                //--
                                // Get current onair now & next programs of all channels
                                //--
                                getLiveProgramsOnChannels();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                if (delegate != null)
                    delegate.onPrimaryAction();
            }
        }
    }

    @Override
    protected void loadWithPagination() {
        // Non-empty cached data is re-filtered and reused; otherwise onCancel is sent and the
        // first batch is requested.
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
