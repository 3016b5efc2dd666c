/*
 * Builds backend requests for content lists: a popular-channels lookup, and a paged
 * recommended-films query. Each popular-channel entry in the response is matched against the
 * shared BackendProxy channel service. Every public method returns the ApiClient made by
 * LoaderFactory.createWithJson and passes parsed results to the caller's callback when the
 * response arrives. The other fetch, load and get methods only forward their arguments. The paged
 * ones call queryRecommendedFilms with the caller's count and offset. The unpaged ones go through
 * queryFirstRecommendedFilms, which uses count 100 and offset 0.
 */
package app.backend;

import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;

import app.api.ApiClient;
import app.api.LoaderFactory;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentQueryService
{
    /**
     * The request body is an empty JSON object, and the URL is built from the EPG base URL rather
     * than from buildServiceUrl like the other queries.
     */
    public ApiClient getPopularChannels(final JsonArrayCallback callback){
        final BackendProxy parent = BackendProxy.getInstance();
        return LoaderFactory.createWithJson(BackendProxy.getEpgUrl().concat("/jsp/webtv/hybrid/resources/popular_channels.json"), new JSONObject(),
                new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                JSONObject data = JsonUtils.parse(result);
                // An unparseable response or one without "list" gives the callback null, not an
                // empty array. Callers can therefore tell a failed load (null) from a list where
                // no channel matched (empty array).
                if (data == null || !data.has("list"))
                {
                    if (callback != null)
                        callback.onResult(null);
                    return;
                }

                JSONArray apiResults = data.optJSONArray("list");
                JSONArray results = new JSONArray();
                if (apiResults != null && apiResults.length() > 0)
                {
                    int size = apiResults.length();
                    for(int i = 0; i < size; i++)
                    {
                        JSONObject apiResult = apiResults.optJSONObject(i);
                        String id = apiResult.optString("contentId");
                        String name = apiResult.optString("name");

                        // Each entry is looked up by contentId first and by name only if that
                        // fails. Entries matching neither are dropped, so five entries with one
                        // unknown id and name give four channels, in response order.
                        JSONObject channel = parent.channelService.getChannelById(id);
                        if (channel == null)
                        {
                            channel = parent.channelService.getChannelByName(name);
                        }
                        if (channel != null)
                            JsonUtils.addToArray(results, channel);
                    }
                }

                if (callback != null)
                    callback.onResult(results);
            }
        });
    }

    /**
     * With a null filter both values fall back to empty strings. With a non-null filter,
     * org.json's getString throws JSONException when "scenario" or "contentType" is absent. The
     * catch then returns null without sending a request or calling the callback.
     */
    public ApiClient queryRecommendedFilms(JSONObject filter, int count, int offset, final JsonObjectCallback callback){
        String scenario = "";
        String movieGenreName = "";
        try {
            scenario = (filter != null && filter.getString("scenario") != null) ? filter.getString("scenario") : "";
            movieGenreName = ( filter != null && filter.getString("contentType") != null) ? filter.getString("contentType") : "";
            JSONObject params = new JSONObject();
            params.put("count", count);
            params.put("offset", offset);
            params.put("network", 1);
            params.put("type", 2);
            params.put("scenario", scenario);
            params.put("contentType", movieGenreName);
            ApiClient client =  LoaderFactory.createWithJson(BackendProxy.buildServiceUrl("/QueryDynamicRecmFilm"), params, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String result) {
                    // A null response never reaches the callback. A non-null but unparseable one
                    // passes whatever JsonUtils.parse returns, which the checks elsewhere in this
                    // code treat as possibly null.
                    if (result != null && callback != null) {
                        JSONObject data = JsonUtils.parse(result);
                        callback.onResult(data);
                    }
                }
            });
            return  client;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requests the first page, at most 100 films from offset 0, with the same filter rules as
     * queryRecommendedFilms.
     */
    public ApiClient queryFirstRecommendedFilms(JSONObject filter, final JsonObjectCallback callback){
        return queryRecommendedFilms (filter, 100, 0, callback);
    }

    public ApiClient fetchPopularChannels(JsonArrayCallback callback) {
        return getPopularChannels(callback);
    }

    public ApiClient fetchRecommendationsPage(JSONObject filter, int count, int offset, JsonObjectCallback callback) {
        return queryRecommendedFilms(filter, count, offset, callback);
    }

    public ApiClient fetchPage(JSONObject filter, int count, int offset, JsonObjectCallback callback) {
        return queryRecommendedFilms(filter, count, offset, callback);
    }

    public ApiClient loadPage(JSONObject filter, int count, int offset, JsonObjectCallback callback) {
        return queryRecommendedFilms(filter, count, offset, callback);
    }

    public ApiClient getContentListPage(JSONObject filter, int count, int offset, JsonObjectCallback callback) {
        return queryRecommendedFilms(filter, count, offset, callback);
    }

    public ApiClient fetchContentPage(JSONObject filter, int count, int offset, JsonObjectCallback callback) {
        return queryRecommendedFilms(filter, count, offset, callback);
    }

    public ApiClient fetchRecommendations(JSONObject filter, JsonObjectCallback callback) {
        return queryFirstRecommendedFilms(filter, callback);
    }

    public ApiClient fetchAll(JSONObject filter, JsonObjectCallback callback) {
        return queryFirstRecommendedFilms(filter, callback);
    }

    public ApiClient fetchList(JSONObject filter, JsonObjectCallback callback) {
        return queryFirstRecommendedFilms(filter, callback);
    }

    public ApiClient loadList(JSONObject filter, JsonObjectCallback callback) {
        return queryFirstRecommendedFilms(filter, callback);
    }

    public ApiClient getContentList(JSONObject filter, JsonObjectCallback callback) {
        return queryFirstRecommendedFilms(filter, callback);
    }

    public ApiClient fetchContentList(JSONObject filter, JsonObjectCallback callback) {
        return queryFirstRecommendedFilms(filter, callback);
    }
}
