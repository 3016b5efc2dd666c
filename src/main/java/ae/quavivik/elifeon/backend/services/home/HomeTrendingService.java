/*
 * Loads trending videos for the home screen in pages and reports to the delegate after each page.
 * The scenario is kids trending for parent-role accounts and home trending otherwise.
 * supportLoadMore returns true, so loadContent always goes through loadWithPagination, which shows
 * cached data or requests the first page through fetchNextBatch. Each page is appended to
 * dataArray and the whole array is filtered again. Unlike the recommended service,
 * loadWithPagination filters before checking the length, so cached data that filters down to
 * nothing triggers a new request.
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

public class HomeTrendingService extends AbstractService {

    @Override
    protected boolean supportLoadMore() {
        return true;
    }

    @Override
    protected void fetchNextBatch() {
        // Returns while a page request is outstanding, so pages cannot overlap. The flag is
        // cleared in the response callback.
        if (mIsLoading) return;

        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }

        mIsLoading = true;
        int requestLength = mRequestLength;
        int startIndex = mStartIndex;


        ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
        // With no account the scenario falls back to home trending.
        String scenario = accountInfo != null && accountInfo.isParentRole() ? "KIDS_HOME_TRENDING" : "HOME_TRENDING";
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
                        // Entries that are not JSON objects are skipped. A missing array adds
                        // nothing.
                        for (int i = 0; tempArray != null && i < tempArray.length(); i++) {
                            JSONObject item = JsonUtils.getJsonObject(tempArray, i);
                            if (item != null)
                                dataArray.put(item);
                        }
                    }
                }
                // Runs after every response, null included, so the delegate always hears back once
                // a page request completes.
                dataArray = filterData(dataArray);
                if (delegate != null)
                    delegate.onPrimaryAction();
            }
        });
    }

    @Override
    public void loadContent() {
        // Always true here, so the single-request branch below runs only when a subclass overrides
        // supportLoadMore.
        if (supportLoadMore()) {
            loadWithPagination();
            return;
        }

        // Cached data, even an empty array, is reported without filtering on this branch.
        if (dataArray != null) {
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }

        if (delegate != null)
            delegate.onCancel();

        BackendProxy backend = BackendProxy.getInstance();
        ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
        String scenario = accountInfo != null && accountInfo.isParentRole() ? "KIDS_HOME_TRENDING" : "HOME_TRENDING";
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
                // A null result sends no notification. The delegate was already sent onCancel.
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
        // Filtering first means that, for example, five cached items that all filter out give an
        // empty array, which leads to onCancel and a fresh first page.
        dataArray = filterData(dataArray);
        if (dataArray != null && dataArray.length() > 0) {
            if (delegate != null) {
                delegate.onPrimaryAction();
            }
        } else {
            if (delegate != null) {
                delegate.onCancel();
            }
            cancelFetching();
            fetchNextBatch();
        }
    }
}
