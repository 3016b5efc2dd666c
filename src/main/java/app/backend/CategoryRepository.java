/*
 * Loads VOD category lists from the backend and builds the filter and genre lists the UI reads
 * from public fields. fetchCategoryList requests one category's children and drops entries whose
 * haschildren is -1 through keepParentCategories. It then passes the rest to fetchCategoryVods,
 * which sends one batched VodList probe per category and keeps only those that returned a VOD.
 * Both steps report through the same caller callback, and errors fall back to returning data
 * rather than skipping the callback, except when building the request fails.
 * fetchCategoryInfoBatch fills a per-id cache that persists across calls. initFilters rebuilds the
 * dropdown arrays and the value lookup map, which getCategories and its aliases do not touch.
 */
package app.backend;

import java.util.HashMap;

import app.api.ApiClient;
import app.api.LoaderFactory;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import config.Theme;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.JsonUtils;

/**
 * This does:
 *   - Fetches category lists and their VOD content from the backend
 *   - Drops categories whose haschildren is -1
 *   - Fetches VOD for each category and only keeps categories that contain VOD content
 *   - Uses a batch API call to fetch VOD for all categories at once
 *   - Initializes the filters for category dropdowns
 */
public class CategoryRepository {

    // category filters built in initFilters
    public JSONArray categoryFilters;

    // genre picker built from the OTT_Genre config, in English
    public JSONArray allCategories;

    // alternative list used for Arabic accounts when not empty
    public JSONArray filteredCategories;

    // filter lists shown in UI
    public JSONArray primaryFilters;

    // kids filter object
    public JSONObject kidsFilter;

    // quick lookup by value
    public HashMap<String, JSONObject> filtersByValue;

    // recent and top channels offered by the channel list
    public JSONArray recentChannels;
    public JSONArray topChannels;

    // batch results cache
    private JSONObject categoriesById;


    // keep only categories whose haschildren is not -1
    public static JSONArray keepParentCategories(JSONArray parents) {

        JSONArray filtered = new JSONArray();

        // A null or empty input gives an empty array, never null, so callers can take its length
        // without a check.
        if (parents != null && parents.length() > 0) {

            int len = parents.length();

            for (int i = 0; i < len; i++) {

                // Non-object entries are skipped. optInt returns 0 when haschildren is missing, so
                // categories without the key are kept.
                JSONObject cat = parents.optJSONObject(i);

                if (cat != null && cat.optInt("haschildren") != -1) {
                    filtered.put(cat);
                }

            }

        }

        return filtered;

    }


    // check each category for VOD and keep only those that have at least one
    public ApiClient fetchCategoryVods(
            final JSONArray categories,
            final JsonArrayCallback callback
    ) {

        // No request is made here. The callback gets the input unchanged, which may be null, and
        // the method returns null instead of a loader.
        if (categories == null || categories.length() == 0) {

            if (callback != null) {
                callback.onResult(categories);
            }

            return null;

        }

        // All categories are probed in one ExecuteBatch call rather than one request each.
        String URL = BackendProxy.buildServiceUrl("/ExecuteBatch");

        JSONArray requestList = new JSONArray();
        JSONObject counts = new JSONObject();

        int len = categories.length();

        for (int i = 0; i < len; i++) {

            JSONObject category = categories.optJSONObject(i);

            // Null entries get neither a request nor a count entry, and they cannot appear in the
            // result.
            if (category == null) continue;

            // A missing id becomes an empty string. That category is still probed, but the final
            // loop never keeps it.
            String id = category.optString("id");

            JSONObject params = new JSONObject();

            // A count of 1 is enough, because only whether a category has any VOD matters, not how
            // many.
            JsonUtils.putInt(params, "count", 1);
            JsonUtils.putInt(params, "offset", 0);
            JsonUtils.putString(params, "type", "VIDEO_VOD");
            JsonUtils.putString(params, "categoryid", id);

            // default VOD count is 0
            JsonUtils.putString(counts, id, "0");

            JSONObject request =
                    BackendProxy.getInstance()
                            .buildBatchRequest("VodList", params);

            requestList.put(request);

        }

        JSONObject payload = new JSONObject();
        JsonUtils.putObject(payload, "requestList", requestList);

        // The loader is returned at once, and the callback runs later when the batch response
        // arrives.
        return LoaderFactory.createWithJson(URL, payload,
                new ApiClient.ResultCallback() {

                    @Override
                    public void onResult(String result) {

                        // An empty or unparseable response hands back the unfiltered categories,
                        // so a failed probe never empties the list.
                        if (result == null || result.isEmpty()) {

                            if (callback != null) {
                                callback.onResult(categories);
                            }

                            return;

                        }

                        JSONObject json = JsonUtils.parseObject(result);

                        if (json == null) {

                            if (callback != null) {
                                callback.onResult(categories);
                            }

                            return;

                        }

                        JSONArray responseList =
                                json.optJSONArray("responseList");

                        if (responseList != null &&
                                responseList.length() > 0) {

                            int len = responseList.length();

                            for (int i = 0; i < len; i++) {

                                JSONObject item =
                                        responseList.optJSONObject(i);

                                if (item.optJSONObject("msg") == null) {
                                    continue;
                                }

                                JSONObject msg =
                                        item.optJSONObject("msg");

                                if (msg == null) continue;

                                JSONArray vodList =
                                        msg.optJSONArray("vodlist");

                                if (vodList == null ||
                                        vodList.length() <= 0) {
                                    continue;
                                }

                                // Only the first VOD of each response is read, matching the count
                                // of 1 requested per category.
                                JSONObject vod =
                                        vodList.optJSONObject(0);

                                if (vod == null) continue;

                                // A category is marked through the VOD's own categoryIds, not
                                // through the response's position. The response order therefore
                                // does not matter, and one VOD listed under several requested
                                // categories marks each of them.
                                JSONArray categoryIds =
                                        vod.optJSONArray("categoryIds");

                                if (categoryIds == null ||
                                        categoryIds.length() <= 0) {
                                    continue;
                                }

                                int ccount =
                                        categoryIds.length();

                                for (int c = 0; c < ccount; c++) {

                                    String catId =
                                            categoryIds.optString(c);

                                    // The has check ignores category ids that were not probed, so
                                    // the count map never gains new keys.
                                    if (counts.has(catId)) {
                                        JsonUtils.putInt(counts, catId, 1);
                                    }

                                }

                            }

                        }

                        JSONArray resultCats =
                                new JSONArray();

                        // keep only categories that have VOD
                        int clen = categories.length();

                        // The input order is kept, and each category is tested against its entry
                        // in the count map.
                        for (int i = 0; i < clen; i++) {

                            JSONObject cat =
                                    categories.optJSONObject(i);

                            if (cat != null &&
                                    !cat.optString("id").isEmpty()) {

                                String val =
                                        counts.optString(
                                                cat.optString("id")
                                        );

                                // A marked id holds the int 1, which optString renders as "1",
                                // while an unmarked one still holds "0". For example, with ids A
                                // and B where only A's probe found a VOD, A gives "1" and is kept,
                                // and B gives "0" and is dropped.
                                if (val.equalsIgnoreCase("1")) {
                                    resultCats.put(cat);
                                }

                            }

                        }

                        // The filtered array can be empty when no category had content. The
                        // callback still runs in that case.
                        if (callback != null) {
                            callback.onResult(resultCats);
                        }

                    }

                });

    }


    // main public method - fetches category list from API and filters it
    public ApiClient fetchCategoryList(
            String categoryId,
            final JsonArrayCallback callback
    ) {

        // Only the params.put calls can throw here. On that path the method returns null and the
        // callback never runs.
        try {

            String URL = BackendProxy.getInstance()
                    .getServiceUrl("/CategoryList");

            JSONObject params = new JSONObject();

            params.put("categoryid", categoryId);
            // A count of -1 asks for the whole child list starting at offset 0.
            params.put("count", -1);
            params.put("offset", 0);
            params.put("type", "VIDEO_VOD");

            return LoaderFactory.createWithJson(
                    URL,
                    params,
                    new ApiClient.ResultCallback() {

                        @Override
                        public void onResult(String result) {

                            // A null response, or one without categorylist, gives the callback
                            // an empty array.
                            JSONObject json = result == null ? null :
                                    JsonUtils.parseObject(result);

                            if (json == null ||
                                    !json.has("categorylist")) {
                                if (callback != null) {
                                    callback.onResult(new JSONArray());
                                }
                                return;
                            }

                            // categorylist is known to be present at this point because of the has
                            // check above.
                            JSONArray categories =
                                    JsonUtils.getArray(json, "categorylist");

                            JSONArray finalList =
                                    keepParentCategories(categories);

                            if (finalList != null &&
                                    finalList.length() > 0) {

                                // The same caller callback is passed on, so it fires once, after
                                // the VOD probe. The loader returned by fetchCategoryVods is
                                // discarded.
                                fetchCategoryVods(finalList, callback);

                            }

                            else {

                                // Reached when filtering removed every entry, so the callback gets
                                // an empty array.
                                if (callback != null) {
                                    callback.onResult(finalList);
                                }

                            }

                        }

                    });

        }

        catch (JSONException e) {

            e.printStackTrace();

        }

        return null;

    }


    // fetch the category lists of the given ids in one batch and cache their entries by id
    public ApiClient fetchCategoryInfoBatch(
            JSONArray categoryIds,
            final JsonObjectCallback callback
    ) {

        // An empty request list is answered with a null result, and no loader is returned.
        if (categoryIds == null ||
                categoryIds.length() == 0) {

            if (callback != null) {
                callback.onResult(null);
            }

            return null;

        }

        int len = categoryIds.length();

        JSONArray requestList = new JSONArray();

        // Each id gets its own CategoryList request with a count of -1, so every child of each
        // category is asked for.
        for (int i = 0; i < len; i++) {

            String id =
                    categoryIds.optString(i);

            JSONObject params = new JSONObject();

            JsonUtils.putString(params, "categoryid", id);
            JsonUtils.putInt(params, "count", -1);
            JsonUtils.putInt(params, "offset", 0);
            JsonUtils.putString(params, "type", "VIDEO_VOD");

            JSONObject req =
                    BackendProxy.getInstance()
                            .buildBatchRequest("CategoryList", params);

            requestList.put(req);

        }

        // executeBatchJson passes the parsed batch response to the callback below.
        return BackendProxy.getInstance()
                .executeBatchJson(
                        requestList,
                        new JsonObjectCallback() {

                            @Override
                            public void onResult(
                                    JSONObject result
                            ) {

                                int size =
                                        categoryIds.length();

                                if (result != null &&
                                        result.optJSONArray("responseList") != null) {

                                    JSONArray responses =
                                            result.optJSONArray("responseList");

                                    int rlen =
                                            responses.length();

                                    // The cache is created on first use and kept across calls.
                                    // Entries build up over time, and a category seen again
                                    // replaces its earlier entry under the same id.
                                    if (categoriesById == null) {
                                        categoriesById = new JSONObject();
                                    }

                                    for (int i = 0; i < rlen; i++) {

                                        JSONObject resp =
                                                responses.optJSONObject(i);

                                        // Responses without a msg object are skipped, so one
                                        // failed sub-request does not stop the others from
                                        // caching.
                                        if (resp.optJSONObject("msg") == null) {
                                            continue;
                                        }

                                        JSONArray categoryList =
                                                resp.optJSONObject("msg")
                                                        .optJSONArray("categorylist");

                                        if (categoryList == null) continue;

                                        int clen =
                                                categoryList.length();

                                        for (int c = 0; c < clen; c++) {

                                            JSONObject cat =
                                                    categoryList.optJSONObject(c);

                                            // Entries are keyed by their own id field, not by the
                                            // requested id, so children from every response share
                                            // one flat map.
                                            JsonUtils.putJson(
                                                    categoriesById,
                                                    cat.optString("id"),
                                                    cat
                                            );

                                        }

                                    }

                                }

                                // The callback gets the raw batch result, which may be null, not
                                // the cache. It runs whether or not anything was cached.
                                if (callback != null) {
                                    callback.onResult(result);
                                }

                            }

                        });

    }


    // the alternative list for Arabic accounts when it has entries, otherwise all categories
    public JSONArray getCategories() {

        // With no account info, or a non-Arabic account, allCategories is returned directly.
        if (BackendProxy.getInstance().accountInfo != null &&
                BackendProxy.getInstance()
                        .accountInfo.isArabic()) {

            if (filteredCategories != null &&
                    filteredCategories.length() > 0) {

                // The Arabic list is used only when it has at least one entry. Otherwise the code
                // falls through to allCategories.
                return filteredCategories;

            }

        }

        // This may be null if allCategories was never assigned.
        return allCategories;

    }


    // build the filter dropdowns (adds Catchup, Start Over, etc.)
    public void initFilters(JSONArray filters) {

        // Each call replaces all three collections. kidsFilter is not reset, so it keeps the
        // previous value unless a new kids entry is found.
        categoryFilters = new JSONArray();
        primaryFilters = new JSONArray();
        filtersByValue =
                new HashMap<String, JSONObject>();

        // The primary dropdown is built in this order: All (-100), My channels (-104, only when
        // enabled), Favorites (-101), then Subscriptions (-102).
        try {

            // first dropdown entries - All, My, Favorites, etc.
            JSONObject all = new JSONObject();
            all.put("name",
                    Theme.getString("all_channels_filter"));
            all.put("value", "-100");
            primaryFilters.put(all);

            JSONObject myList = new JSONObject();
            myList.put("name",
                    Theme.getString("my_channels_list"));
            myList.put("value", "-104");

            if (Theme.isMyChannelsEnabled()) {
                primaryFilters.put(myList);
            }

            JSONObject favs = new JSONObject();
            favs.put("name",
                    Theme.getString("favorites_filter"));
            favs.put("value", "-101");
            primaryFilters.put(favs);

            JSONObject subs = new JSONObject();
            subs.put("name",
                    Theme.getString("subscriptions_filter"));
            subs.put("value", "-102");
            primaryFilters.put(subs);

            JSONObject catchup = new JSONObject();
            catchup.put("name",
                    Theme.getString("catchup_filter"));
            catchup.put("value", "-103");

        } catch (JSONException e) {

            e.printStackTrace();

        }

        try {

            // With null filters, categoryFilters stays empty and the value map ends up empty too.
            if (filters != null) {

                // catchup in category list
                JSONObject catchup = new JSONObject();
                catchup.put("name",
                        Theme.getString("catchup_filter"));
                catchup.put("value", "-103");
                // Catchup and Start Over always take the first two places in the category
                // dropdown, ahead of the backend entries.
                categoryFilters.put(catchup);

                // start over
                JSONObject startOver = new JSONObject();
                startOver.put("name",
                        Theme.getString("start_over"));
                startOver.put("value", "StartOver");
                categoryFilters.put(startOver);

                // getJSONObject and getString throw on a missing entry or key. The catch below
                // then ends the loop and skips building the map, leaving only the entries already
                // added.
                for (int i = 0; i < filters.length(); i++) {

                    JSONObject source =
                            filters.getJSONObject(i);

                    String name =
                            source.getString("name");

                    // The lowercase copy is used only for the comparisons below. The stored name
                    // and localizedName keep the backend's original case.
                    if (name != null)
                        name = name.toLowerCase();

                    // skip pack and root categories
                    if (name.equalsIgnoreCase("www packs") ||
                            name.equalsIgnoreCase("moviepacks") ||
                            name.equalsIgnoreCase("svodroot") ||
                            name.equalsIgnoreCase("webtvroot")) {

                        continue;

                    }

                    JSONObject newItem =
                            new JSONObject();

                    // The category id becomes the filter value, which is also the key in
                    // filtersByValue.
                    newItem.put("value",
                            source.getString("id"));
                    newItem.put("name",
                            source.getString("name"));
                    newItem.put("localizedName",
                            source.getString("name"));

                    categoryFilters.put(newItem);

                    // When several entries are named kids, the last one wins.
                    if (name.equalsIgnoreCase("kids")) {
                        kidsFilter = newItem;
                    }

                }

            }

            // Only categoryFilters is indexed, not primaryFilters. A repeated value keeps the
            // later entry; for example, "-103" maps to the Catchup entry unless a backend category
            // has that id.
            long len = categoryFilters.length();

            for (int i = 0; i < len; i++) {

                JSONObject f =
                        categoryFilters.getJSONObject(i);

                filtersByValue.put(
                        f.getString("value"),
                        f
                );

            }

        } catch (JSONException e) {

            e.printStackTrace();

        }

    }


    /**
     * Same as initFilters and kept as a separate entry point.
     */
    public void initCategories(JSONArray filters) {
        initFilters(filters);
    }

    /**
     * Returns the same array as getCategories, including the Arabic choice.
     */
    public JSONArray getAllFilters() {
        return getCategories();
    }

    // the genre picker in the account's language
    public JSONArray getGenres() {
        return getCategories();
    }

    /**
     * Delegates straight to fetchCategoryInfoBatch, so it has the same caching and null-result
     * behaviour.
     */
    public ApiClient queryContentIds(JSONArray categoryIds, JsonObjectCallback callback) {
        return fetchCategoryInfoBatch(categoryIds, callback);
    }

    /**
     * Also delegates to fetchCategoryInfoBatch with the given category ids.
     */
    public ApiClient fetchDevices(JSONArray categoryIds, JsonObjectCallback callback) {
        return fetchCategoryInfoBatch(categoryIds, callback);
    }

    /**
     * Delegates to fetchCategoryList, so the callback gets the VOD-checked category list.
     */
    public ApiClient loadPackageCategories(String categoryId, JsonArrayCallback callback) {
        return fetchCategoryList(categoryId, callback);
    }
}
