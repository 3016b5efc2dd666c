/*
 * Requests recommended content related to one item from the backend endpoint
 * /QueryDynamicRecmFilm, one page at a time. getSimilarContents stores the query parameters in
 * fields and starts a fresh request. fetchNextBatch builds the JSON body from those fields plus
 * the paging state inherited from AbstractService, then sends it. The response handler keeps only
 * items with no channel or a channel the channel service knows, tags them as similar results with
 * a behaviour object, and appends them to the shared dataArray. An empty result starts up to three
 * further loads, and the delegate's onSecondaryAction is called after each response.
 */
package ae.quavivik.elifeon.backend.services.contentdetails;

import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.model.ContentModel;

import app.api.ApiClient;
import app.api.LoaderFactory;
import app.backend.BackendProxy;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentSimilarService extends AbstractService {

    /**
     * Query parameters are kept between calls so that later pages reuse the same query.
     */
    private String mContentId, mContentType, mScenario;
    private int mType;

    public void getSimilarContents (String contentId, String contentType, String scenario, int type) {

        mContentId = contentId;
        mContentType = contentType;
        mScenario = scenario;
        mType = type;

        // Restarting the retry counter gives each new query its own budget of three retries on
        // empty results.
        mNumberOfTrials = 0;
        cancelFetching();
        fetchNextBatch();
    }

    @Override
    protected boolean supportLoadMore () {
        return true;
    }

    @Override
    protected void fetchNextBatch () {
        // Only one request runs at a time; a call made while loading is ignored rather than
        // queued.
        if (mIsLoading) return;

        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }

        mIsLoading = true;
        // Page size and offset are read once, so the body reflects the paging state at the moment
        // of sending.
        final int cnt = mRequestLength;
        final int offset = mStartIndex;

        try {
            JSONObject data = new JSONObject();
            data.put("count", cnt);
            data.put("offset", offset);
            data.put("type", mType);
            data.put("scenario", mScenario);
            data.put("network", 1);
            data.put("contentType", mContentType);
            // vodid is sent only when a content id was given.
            if (mContentId != null)
                data.put("vodid", mContentId);

            if (mType != 0) {
                data.put("type", mType);
            }

            urlLoader = LoaderFactory.createWithJson(
                    BackendProxy.buildServiceUrl("/QueryDynamicRecmFilm"),
                    data,
                    new ApiClient.ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            // The loader and the loading flag are cleared before the body is
                            // handled, so a new fetch started from this handler is not turned away
                            // by the mIsLoading guard.
                            urlLoader = null;
                            mIsLoading = false;
                            JSONObject responseData = JsonUtils.parseObject(result);
                            if (responseData != null) {

                                if (responseData.has("counttotal")) {
                                    mCountTotal = responseData.optInt("counttotal");
                                }

                                if (responseData.has("contentlist")) {
                                    JSONArray contents = JsonUtils.getArray(responseData, "contentlist");
                                    if (contents != null && contents.length() > 0) {
                                        // mOriginalCount counts items as the server returned them,
                                        // before the channel filter below drops any.
                                        mOriginalCount += contents.length();
                                    }
                                    JSONArray filteredArr = new JSONArray();
                                    // One helper model is reused for every item, with only its
                                    // content swapped, to read each item's channel id.
                                    ContentModel helper = new ContentModel();
                                    for (int ii = 0; contents != null && ii < contents.length(); ii++) {
                                        JSONObject item = JsonUtils.getObject(contents, ii);
                                        helper.content = item;
                                        String channelId = helper.getChannelId();
                                        // Keep items without a channel or whose channel is known
                                        if (item != null && (channelId == null || channelId.isEmpty() || BackendProxy.getInstance().channelService.getChannelById(channelId) != null)) {
                                            // Each kept item is marked with isSimilar = 1 and a
                                            // behaviour object whose source is "3" and whose
                                            // entrance is this query's scenario.
                                            JsonUtils.setInt(item, "isSimilar", 1);
                                            JSONObject behaviour = new JSONObject();
                                            JsonUtils.putString(behaviour, "source", "3");
                                            JsonUtils.putString(behaviour, "entrance", mScenario);
                                            JsonUtils.putObject(item, "behaviour", behaviour);
                                            filteredArr.put(item);
                                            dataArray.put(item);
                                        }
                                    }
                                }
                            }
                            // While dataArray is still empty, up to three more loads are started.
                            // For example, three empty replies in a row raise mNumberOfTrials
                            // 0→1→2→3, and a fourth empty reply starts nothing. dataArray
                            // accumulates, so once any page adds an item there are no more
                            // retries.
                            if ((dataArray == null || dataArray.length() == 0) && mNumberOfTrials < 3) {
                                mNumberOfTrials++;
                                loadMore();
                            }
                            // The delegate is notified even when a retry was just started, so it
                            // may see an empty result before the retry answers.
                            if (delegate != null) {
                                delegate.onSecondaryAction();
                            }
                        }
                    });
        } catch (JSONException e) {
            // A failure while building the body still notifies the delegate, so the caller is not
            // left waiting.
            e.printStackTrace();
            if (delegate != null) {
                delegate.onSecondaryAction();
            }
        }
    }

    /**
     * Nothing happens here; this service loads only through getSimilarContents and the load-more
     * path.
     */
    @Override
    public void loadContent () {

    }
}
