/*
 * Loads TV programs for the "TV_NEXT_7_DAYS" scenario from the content query service and keeps
 * them in the inherited dataArray. Because supportLoadMore returns true, loadContent goes to
 * loadWithPagination, which either re-filters the cached array or sends onCancel and starts
 * fetchNextBatch. Each page callback appends its items to dataArray, updates mCountTotal and
 * mOriginalCount, filters the whole array and then notifies delegate and, when nothing remains,
 * mNoDataDelegate. The mIsLoading flag and the single urlLoader, both shared with the base class,
 * keep at most one page request running at a time.
 */
package ae.quavivik.elifeon.backend.services.tv;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVNextSevenDaysService extends AbstractService {
    @Override
    protected boolean supportLoadMore() {
        return true;
    }

    @Override
    protected void fetchNextBatch() {
        // A request already in flight wins: a second call returns at once instead of queuing, so
        // repeated triggers cannot send overlapping page requests.
        if (mIsLoading)
            return;

        // Only one loader is held, so any earlier request is cancelled before the new loader is
        // stored in urlLoader.
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }

        mIsLoading = true;

        // The page size and offset are read once from the base-class fields and passed to
        // fetchContentPage together with the scenario body built below.
        final int requestLength = mRequestLength;
        final int requestIndex = mStartIndex;

        JSONObject postData = new JSONObject();
        JsonUtils.put(postData, "scenario", "TV_NEXT_7_DAYS");
        JsonUtils.put(postData, "contentType", "PROGRAM");
        urlLoader = BackendProxy.getInstance().contentQueryService.fetchContentPage(postData, requestLength, requestIndex, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject object) {
                // The loader and the flag are cleared before the delegates run, so a follow-up
                // fetchNextBatch started from a delegate is not rejected by the mIsLoading guard.
                urlLoader = null;
                mIsLoading = false;

                if (object != null) {
                    // The total is only overwritten when the response carries it, so a page
                    // without "counttotal" keeps the earlier value.
                    if (object.has("counttotal"))
                        mCountTotal = object.optInt("counttotal");

                    if (object.has("contentlist")) {
                        JSONArray parsedArray = JsonUtils.optArray(object, "contentlist");

                        // mOriginalCount counts raw items before filtering; for example, two pages
                        // of 20 items give 40 even if filterData later leaves 35 in dataArray.
                        if (parsedArray != null && parsedArray.length() > 0)
                            mOriginalCount += parsedArray.length();

                        // Items are appended to the existing dataArray, so pages accumulate;
                        // entries that are not JSON objects are skipped.
                        for (int i = 0; parsedArray != null && i < parsedArray.length(); i++) {
                            JSONObject programObj = JsonUtils.optObject(parsedArray, i);

                            if (programObj != null)
                                dataArray.put(programObj);
                        }
                    }
                }

                // Filtering covers the whole accumulated array and also runs when the response was
                // null, so the delegates are still told after a failed request.
                dataArray = filterData(dataArray);

                if (delegate != null)
                    delegate.onPrimaryAction();

                if (dataArray == null || dataArray.length() == 0) {
                    if (mNoDataDelegate != null)
                        mNoDataDelegate.serviceHasNoData(TVNextSevenDaysService.this);
                }
            }
        });
    }

    @Override
    public void loadContent() {
        // supportLoadMore is always true in this class, so this takes the paginated path.
        if (supportLoadMore())
            loadWithPagination();
        else {
            if (dataArray != null) {
                dataArray = filterData(dataArray);

                if (delegate!= null)
                    delegate.onPrimaryAction();
            } else {
                // onCancel is sent before the one-shot request so the listener can reset its state
                // while the full list loads.
                if (delegate != null)
                    delegate.onCancel();

                JSONObject postData = new JSONObject();
                JsonUtils.put(postData, "scenario", "TV_NEXT_7_DAYS");
                JsonUtils.put(postData, "contentType", "PROGRAM");

                BackendProxy.getInstance().contentQueryService.fetchContentList(postData, new JsonObjectCallback() {
                    @Override
                    public void onResult(JSONObject response) {
                        try {
                            // A null or empty response counts as no data: both delegates are told
                            // and dataArray is left as it was.
                            if (response == null || response.length() == 0) {
                                if (delegate != null)
                                    delegate.onPrimaryAction();

                                if (mNoDataDelegate != null)
                                    mNoDataDelegate.serviceHasNoData(TVNextSevenDaysService.this);

                                return;
                            }

                            // getJSONArray throws when "contentlist" is missing or is not an
                            // array; the catch then ends the callback without notifying either
                            // delegate.
                            dataArray = filterData(response.getJSONArray("contentlist"));

                            if (delegate != null)
                                delegate.onPrimaryAction();

                            if (dataArray == null || dataArray.length() == 0) {
                                if (mNoDataDelegate != null)
                                    mNoDataDelegate.serviceHasNoData(TVNextSevenDaysService.this);
                            }
                        } catch (JSONException e) {}
                    }
                });
            }
        }
    }

    @Override
    protected void loadWithPagination() {
        // Cached data is re-filtered and shown without a request; a null or empty array instead
        // starts over with a fresh batch.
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
