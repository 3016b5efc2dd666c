/*
 * Sends search-related requests: keyword suggestions (recent and top), hot-key completion, and
 * full search. Full search is a chain of steps. The /Search result is cleared of channels the
 * channel service does not know. The rest is sent to contentService.fetchContents for details,
 * then removed channels and entries above the profile's rating level are dropped. pendingRequest
 * holds the ApiClient of whichever step is in flight, so a new search or cancelPending cancels the
 * earlier chain at its current step. The remaining public methods forward to these under other
 * names.
 */
package app.backend;

import ae.quavivik.elifeon.model.ContentModel;

import menu.MenuManager;
import menu.ProfileModel;

import android.text.TextUtils;

import app.callbacks.JsonArrayCallback;

import app.api.ApiClient;
import app.api.LoaderFactory;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchService
{
    /**
     * Overwritten at each step of a search chain and set to null as each step's response arrives.
     */
    ApiClient pendingRequest;

    private ApiClient fetchKeywords(JSONObject params, final JsonArrayCallback callback){
        // Keyword requests are sent only when MenuManager reports kids mode. Otherwise the
        // callback gets null at once and no client is returned.
        if(!MenuManager.getInstance().isKidsMode())
        {
            if(callback != null)
                callback.onResult(null);
            return null;

        }
        ApiClient client =  LoaderFactory.createWithJson(BackendProxy.buildServiceUrl("/RecmKeyword"), params, new ApiClient.ResultCallback(){
            @Override
            public void onResult(String result) {
                JSONObject data = JsonUtils.parse(result);
                if (data == null) {
                    if (callback != null)
                        callback.onResult(null);
                } else {
                    // A response without a "keywords" array, or an unparseable one, gives the
                    // callback null.
                    if(data.has("keywords") && data.optJSONArray("keywords") != null){
                        JSONArray array = data.optJSONArray("keywords");
                        if (callback != null)
                            callback.onResult(array);
                    } else {
                        if (callback != null)
                            callback.onResult(null);
                    }
                }

            }
        });
        return client;
    }

    public void cancelPending() {
        if(pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    public ApiClient getRecentSearches(final JsonArrayCallback callback){
        try{
            JSONObject params = new JSONObject();
            params.put("count", 10);
            params.put("offset", 0);
            params.put("scenario", "SEARCH_RECENT");
            return fetchKeywords(params, callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    public ApiClient getTopSearches(final JsonArrayCallback callback){
        try{
            JSONObject params = new JSONObject();
            params.put("count", 10);
            params.put("offset", 0);
            params.put("scenario", "SEARCH_TOP");
            return fetchKeywords(params, callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    public ApiClient getHotKeys(String key, final JsonArrayCallback callback){
        String url = BackendProxy.buildServiceUrl("/QueryHotKey");
        JSONObject params = new JSONObject();
        // A JSONException here is only logged, and the request is still sent with whatever
        // parameters were set.
        try {
            params.put("count", 15);
            params.put("key", key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient client =  LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                if (result == null || result.isEmpty())
                {
                    if (callback != null)
                        callback.onResult(null);
                    return;
                }

                JSONObject data = JsonUtils.parse(result);
                if (data == null) {
                    if (callback != null)
                        callback.onResult(null);
                }
                else if (data.has("results") && data.optJSONArray("results") != null) {
                    JSONArray results = data.optJSONArray("results");
                    if (callback != null)
                        callback.onResult(results);
                } else if (data.has("result") && data.optString("result") != null) {
                    String results = data.optString("result");
                    if (results == null || results.isEmpty()) {
                        if (callback != null)
                            callback.onResult(null);
                        return;
                    }
                    // String.split drops trailing empty pieces but keeps inner ones. For example,
                    // "news,sports," gives ["news","sports"], and "a,,b" gives ["a","","b"].
                    String[] arr = results.split(",");
                    int size = arr.length;
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < size; i++) {
                        JsonUtils.addString(array, arr[i]);
                    }

                    if (callback != null)
                        callback.onResult(array);
                } else {
                    if (callback != null)
                        callback.onResult(null);
                }
            }
        });
        return client;
    }

    public ApiClient search(String[] contentTypes, String searchKeyword, int type,
                            int offset, int count, String detailedVODType, String order,
                            String genre,
                            final JsonArrayCallback callback){
        // Cancels any earlier search chain before starting this one.
        cancelPending();

        String url = BackendProxy.buildServiceUrl("/Search");
        String typeString = TextUtils.join(",", contentTypes);
        JSONObject params = new JSONObject();

        // detailedVODType and order must not be null, since isEmpty is called on both. An empty
        // detailedVODType leaves that key out of the request.
        boolean vtypeString = detailedVODType.isEmpty();


        JsonUtils.putString(params, "key", searchKeyword);
        JsonUtils.putString(params, "contenttype", typeString);
        JsonUtils.putInt(params, "type", type);
        JsonUtils.putInt(params, "count", count);
        JsonUtils.putInt(params, "offset", offset);
        if(!vtypeString) JsonUtils.putString(params, "detailedVODType", detailedVODType);

        // order defaults to "1" and is replaced only when the caller passes a non-empty value.
        JsonUtils.putString(params, "order", "1");
        if(!order.isEmpty()) JsonUtils.putString(params, "order", order);

        // The genre filter is added whenever genre is not null, including an empty string.
        if(null != genre){
            JSONObject genreObject = new JSONObject();
            JsonUtils.putString(genreObject, "key", "Genre");
            JsonUtils.putString(genreObject, "value", genre);
            JSONArray filterList = new JSONArray();
            JsonUtils.addToArray(filterList, genreObject);
            JsonUtils.putArray(params, "filterlist", filterList);
        }

        pendingRequest = LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                // Cleared first, so that cancelPending after this point does not cancel a client
                // that has already answered.
                pendingRequest = null;

                JSONObject data = JsonUtils.parse(result);
                // A missing or non-array "contentlist" gives null. A present but empty list is
                // passed through as an empty array.
                if (data == null || data.optJSONArray("contentlist") == null) {
                    if (callback != null)
                        callback.onResult(null);
                    return;
                }

                JSONArray results = data.optJSONArray("contentlist");
                if (results == null || results.length() == 0) {
                    if (callback != null)
                        callback.onResult(results);
                    return;
                }

                JSONArray filteredResults = new JSONArray();
                int size = results.length();
                for (int i = 0; i < size; i++) {
                    JSONObject match = results.optJSONObject(i);
                    if (match != null) {
                        // Only VIDEO_CHANNEL entries with an id the channel service does not know
                        // are removed. Other content types, and channels without an id, are kept.
                        if (match.has("type") && match.optString("type").equals("VIDEO_CHANNEL")
                                && match.has("id") &&
                                BackendProxy.getInstance().channelService.getChannelById(match.optString("id")) == null) {
                            // skip channels that are not in the channel list
                            continue;
                        }


                    }
                    filteredResults.put(match);
                }

                // Replaces pendingRequest with the details request, so a cancel now stops this
                // second step.
                pendingRequest = BackendProxy.getInstance().contentService.fetchContents(filteredResults, new JsonArrayCallback() {
                    @Override
                    public void onResult(JSONArray contents) {
                        pendingRequest = null;

                        ProfileModel profile = BackendProxy.getInstance().accountInfo;
                        ContentModel item = new ContentModel();
                        // The rating filter applies only when details came back and a profile
                        // exists. Otherwise the callback gets the contents after removed channels
                        // alone are excluded.
                        if (contents != null && contents.length() > 0 && profile != null) {
                            JSONArray channels = BackendProxy.getInstance().channelService.excludeRemovedChannels(contents);
                            int count = channels.length();
                            JSONArray filteredChannels = new JSONArray();
                            for (int i = 0; i < count; i++) {
                                // One ContentModel is reused, with its content swapped for each
                                // channel.
                                JSONObject channel = item.content = channels.optJSONObject(i);
                                item.getChannel();
                                item.getChannelId();
                                String levels = profile.getLevels();
                                // Levels that are null or not numeric count as 0, so only items
                                // with rating id 0 or below pass. With levels "12", an item rated
                                // 12 is kept and one rated 15 is dropped.
                                int intLevels = (levels != null && JsonUtils.isNumeric(levels)) ? Integer.valueOf(levels) : 0;

                                if (item.getRatingId() <= intLevels)
                                    filteredChannels.put(channel);
                            }

                            if (callback != null) {
                                callback.onResult(filteredChannels);
                            }
                        } else {
                            JSONArray channels = BackendProxy.getInstance().channelService.excludeRemovedChannels(contents);
                            if (callback != null)
                                callback.onResult(channels);
                        }
                    }
                });
            }
        });
        return pendingRequest;
    }

    public void cancelRequests() {
        cancelPending();
    }

    public ApiClient getNewSearches(JsonArrayCallback callback) {
        return getRecentSearches(callback);
    }

    public ApiClient getTrendingSearches(JsonArrayCallback callback) {
        return getTopSearches(callback);
    }

    public ApiClient search(String key, JsonArrayCallback callback) {
        return getHotKeys(key, callback);
    }

    public ApiClient requestCurrentPrograms(JSONArray channelIds, JsonArrayCallback callback) {
        // Delegates to the shared playBillLoader.
        return BackendProxy.getInstance().playBillLoader.queryCurrentContext(channelIds, callback);
    }
}
