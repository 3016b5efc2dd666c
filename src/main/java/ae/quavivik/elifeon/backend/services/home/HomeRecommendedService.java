/*
 * Loads recommended videos for the home screen in pages and reports to the delegate after each
 * page. The scenario is kids trending for parent-role accounts and home recommended otherwise, or
 * when there is no account. supportLoadMore returns true, so loadContent always takes
 * loadWithPagination, which reuses cached data or calls fetchNextBatch. Pages are appended to
 * dataArray and filtered after each one, with no current-programme lookup. mIsLoading and
 * urlLoader keep page requests from overlapping.
 */
package ae.quavivik.elifeon.backend.services.home;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import util.JsonUtils;
import menu.ProfileModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeRecommendedService extends AbstractService {

    @Override
    protected boolean supportLoadMore() {
        return true;
    }

    @Override
    protected void fetchNextBatch() {
        // A call made while a page request is outstanding returns at once. The flag is cleared
        // when the response arrives.
        if (mIsLoading) return;

        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }

        mIsLoading = true;

        int requestLength = mRequestLength;
        int startIndex = mStartIndex;

        ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
        // A missing account falls back to the home scenario instead of failing.
        String scenario  = accountInfo != null && accountInfo.isParentRole() ? "KIDS_HOME_TRENDING" : "HOME_RECOMMENDED";
        JSONObject config = new JSONObject();
        JsonUtils.setField(config, "scenario", scenario);
        JsonUtils.setField(config, "contentType", "VIDEO_VOD");

        urlLoader = BackendProxy.getInstance().contentQueryService.fetchRecommendationsPage(config, requestLength, startIndex, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                urlLoader = null;
                mIsLoading = false;
                if (result != null) {
                    if (result.has("counttotal"))
                        mCountTotal = result.optInt("counttotal");
                    if (result.has("contentlist")) {
                        JSONArray tempArray = JsonUtils.getJsonArray(result, "contentlist");
                        if (tempArray != null && tempArray.length() > 0)
                            mOriginalCount += tempArray.length();
                        // The null check sits in the loop condition, so a missing array adds
                        // nothing. Entries that are not objects are skipped.
                        for (int i = 0; tempArray != null && i < tempArray.length(); i++) {
                            JSONObject item = JsonUtils.getJsonObject(tempArray, i);
                            if (item != null)
                                dataArray.put(item);
                        }
                    }
                }
                // Filtering and notification run after every response, including a null one, so
                // the delegate is told even when nothing new was added.
                dataArray = filterData(dataArray);
                if (delegate != null)
                    delegate.onPrimaryAction();
            }
        });
    }

    @Override
    public void loadContent() {
        // Always true in this class, so the single-request code below runs only if a subclass
        // overrides supportLoadMore.
        if (supportLoadMore()) {
            loadWithPagination();
            return;
        }

        // Any non-null cached array, even an empty one, counts as loaded.
        if (dataArray != null) {
            dataArray = filterData(dataArray);
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }

        if (delegate != null)
            delegate.onCancel();

        BackendProxy backend = BackendProxy.getInstance();
        ProfileModel accountInfo = backend.accountInfo;
        String scenario  = accountInfo != null && accountInfo.isParentRole() ? "KIDS_HOME_TRENDING" : "HOME_RECOMMENDED";
        JSONObject config = new JSONObject();
        try {
            config.put("scenario", scenario);
            config.put("contentType", "VIDEO_VOD");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        urlLoader = backend.contentQueryService.fetchRecommendations(config, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                // A null result notifies no one. The delegate keeps the onCancel it was sent
                // earlier.
                if (result != null) {
                    dataArray = filterData(JsonUtils.getJsonArray(result, "contentlist"));
                    if (delegate != null)
                        delegate.onPrimaryAction();
                }
            }
        });
    }

    @Override
    protected void loadWithPagination() {
        // The length is checked before filtering, so cached data that filters down to nothing is
        // still reported instead of refetched.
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
