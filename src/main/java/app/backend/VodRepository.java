/*
 * Builds VodList and RecmVodList request bodies, sends them through LoaderFactory and passes the
 * parsed JSON to the caller's callback. buildVodRequest and buildVodParams create every body
 * except the one for fetchVodsByCategory, always with orderType 0. Profile data from BackendProxy
 * decides whether rated items are filtered out and whether the kids request carries a genre
 * filter. initLanguageFilters builds the private filterList from a comma-separated id string and
 * user data. getLanguageFilters later renames those entries for the account's language, so
 * initLanguageFilters has to run first.
 */
package app.backend;

import java.util.Iterator;

import app.api.ApiClient;
import app.api.LoaderFactory;
import app.callbacks.JsonObjectCallback;
import app.util.Logger;
import config.Theme;
import menu.MenuManager;
import menu.ProfileModel;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.JsonUtils;

/**
 * This does:
 *   - Fetches VOD lists by category, with optional filters
 *   - Fetches kids VODs, adding a genre filter depending on the profile
 *   - Filters out rated content depending on the profile
 *   - Fetches recommended VODs by action
 *   - Builds the language filter list
 */
public class VodRepository {

    /**
     * This stays null until initLanguageFilters runs with a non-empty string, and
     * getLanguageFilters returns it as is in that case.
     */
    private JSONArray filterList;


    // builds vod request params (count is always -1, offset 0)
    public JSONObject buildVodRequest(
            JSONArray filters,
            String categoryId,
            int fetchCount,
            int orderType
    ) {

        // Both branches end at -1. A fetchCount of 20 takes the first branch and becomes -1, and a
        // fetchCount of -1 takes the second and stays -1.
        int count;

        if (fetchCount != -1) {
            count = -1; // fetch all
        }

        else {
            count = fetchCount;
        }

        return buildVodParams(
                filters,
                categoryId,
                count,
                orderType,
                0
        );

    }


    // builds vod request params; orderType is always sent as 0
    public JSONObject buildVodParams(
            JSONArray filters,
            String categoryId,
            int fetchCount,
            int orderType,
            int offset
    ) {

        // Any order type the caller passes is replaced by 0 before it is written.
        if (orderType != 0)
            orderType = 0;

        JSONObject params =
                new JSONObject();

        // A JSONException is only printed, so the returned params may be missing the keys after
        // the failing put.
        try {

            params.put("count", fetchCount);
            params.put("offset", offset);
            params.put("orderType", orderType);

            // filterlist is left out entirely when filters is null, instead of being sent as an
            // empty array.
            if (filters != null)
                params.put("filterlist", filters);

            // A null or empty category id leaves the key out, so the request is not tied to a
            // category.
            if (categoryId != null &&
                    !categoryId.isEmpty()) {

                params.put("categoryid", categoryId);

            }

        } catch (JSONException e) {

            e.printStackTrace();

        }

        return params;

    }


    // filters vods by the logged in profile
    public JSONArray filterRatedContent(
            JSONArray vods
    ) {

        ProfileModel account =
                BackendProxy.getInstance()
                        .accountInfo;

        // an account without the parent role gets everything
        if (account != null &&
                !account.isParentRole()) {

            return vods;

        }

        // A null account also reaches this filtering path, not only a parent-role account.
        JSONArray filtered =
                new JSONArray();

        // When filtering applies, a null or empty input gives an empty array.
        if (vods != null &&
                vods.length() > 0) {

            int len = vods.length();

            for (int i = 0; i < len; i++) {

                JSONObject vod =
                        vods.optJSONObject(i);

                // debug log for downloadable content
                if (vod != null &&
                        vod.has("isdownload") &&
                        vod.optInt("isdownload") == 1) {

                    // This only logs downloadable items. It does not affect which ones are kept.
                    Logger.debug("YESS DOWNLOAAAAAAAAAD",
                            vod.optString("name"));

                }

                // only keep VODs with a rating of 0 or lower
                if (vod != null &&
                        vod.has("ratingid") &&
                        vod.optInt("ratingid") <= 0) {

                    // Entries with no ratingid key are dropped along with positively rated ones.
                    // For example, ratings 0 and -1 are kept and 3 is dropped.
                    filtered.put(vod);

                }

            }

        }

        return filtered;

    }


    // kids VOD list (adds a genre filter for the parent role)
    public ApiClient fetchKidsVods(
            final JsonObjectCallback callback
    ) {

        JSONArray filters =
                new JSONArray();

        ProfileModel account =
                BackendProxy.getInstance()
                        .accountInfo;

        // Without account info, no request is made, null is returned and the callback is never
        // called.
        if (account == null)
            return null;

        // parent role gets the genre filter
        if (account.isParentRole()) {

            JSONObject genre =
                    new JSONObject();

            try {

                genre.put("key", "Genre");
                // The genre value is one comma-separated string inside a single filter object.
                genre.put(
                        "value",
                        "Kids,Animated,Animation," +
                                "Cartoon,Funny"
                );

            } catch (JSONException e) {

                e.printStackTrace();

            }

            filters.put(genre);

        }

        // Passing -1 through buildVodRequest gives a count of -1 at offset 0 for the fixed
        // category id.
        JSONObject requestBody =
                buildVodRequest(
                        filters,
                        "100000000000002338437",
                        -1,
                        0
                );

        String URL =
                BackendProxy
                        .buildServiceUrl("/VodList");

        return LoaderFactory.createWithJson(
                URL,
                requestBody,
                new ApiClient.ResultCallback() {

                    @Override
                    public void onResult(String result) {

                        // A null response never reaches the callback. A response that does not
                        // parse reaches it as null.
                        if (callback != null &&
                                result != null) {

                            JSONObject jsonResult =
                                    JsonUtils.parseObject(result);

                            callback.onResult(jsonResult);

                        }

                    }

                });

    }


    // recommended VODs; the action defaults to 6
    public ApiClient fetchRecommendedVods(
            JSONObject filters,
            int count,
            int offset,
            final JsonObjectCallback callback,
            int recmType
    ) {

        String URL =
                BackendProxy.getInstance()
                        .getServiceUrl("/RecmVodList");

        // Null filters and a null category id leave filterlist and categoryid out, so the body
        // starts with only count, offset and orderType 0.
        JSONObject requestBody =
                buildVodParams(
                        null,
                        null,
                        count,
                        0,
                        offset
                );

        if (filters != null) {

            // Each top-level key of filters is copied into the body under the same name, after the
            // paging fields were set.
            Iterator<?> keys =
                    filters.keys();

            while (keys.hasNext()) {

                String name =
                        (String) keys.next();

                JsonUtils.putObject(
                        requestBody,
                        name,
                        filters.opt(name)
                );

            }

        }

        // Any value of 0 or above is sent as the action. Anything negative becomes 6, so -1 gives
        // 6 and 0 stays 0.
        if (recmType > -1)
            JsonUtils.putInt(
                    requestBody,
                    "action",
                    recmType
            );

        else
            JsonUtils.putInt(
                    requestBody,
                    "action",
                    6
            );

        return LoaderFactory.createWithJson(
                URL,
                requestBody,
                new ApiClient.ResultCallback() {

                    @Override
                    public void onResult(String result) {

                        JSONObject json =
                                JsonUtils.parseObject(result);

                        // Unlike the VodList fetches, this passes a parse result to the callback
                        // even when it is null.
                        if (callback != null)
                            callback.onResult(json);

                    }

                });

    }


    // same but uses the default action (-1)
    public ApiClient fetchRecommendedDefault(
            JSONObject filters,
            JsonObjectCallback callback
    ) {

        // An action of -1 falls through to the default of 6 in fetchRecommendedVods.
        return fetchRecommendedWithAction(
                filters,
                callback,
                -1
        );

    }


    // fetch recommended with a specific action type
    public ApiClient fetchRecommendedWithAction(
            JSONObject filters,
            JsonObjectCallback callback,
            int actionType
    ) {

        // The page is fixed at 100 items starting at offset 0.
        return fetchRecommendedVods(
                filters,
                100,
                0,
                callback,
                actionType
        );

    }


    // translates the filter names based on account language
    public JSONArray getLanguageFilters() {

        // Without account info, the list is returned untranslated.
        if (BackendProxy.getInstance()
                .accountInfo != null) {

            boolean isArabic =
                    BackendProxy.getInstance()
                            .accountInfo.isArabic();

            if (filterList != null &&
                    filterList.length() > 0) {

                JSONArray translated =
                        new JSONArray();

                // The loop runs over every entry in filterList, and each entry is renamed for the
                // account's language.
                for (int i = 0; i < filterList.length(); i++) {

                    JSONObject source =
                            filterList.optJSONObject(i);

                    String val =
                            source.optString("value");

                    String name =
                            source.optString("name");

                    String localized;

                    // The All entry is looked up by language. Every other entry is looked up by
                    // its value as a resource key.
                    if (val.equals("all")) {

                        if (isArabic) {

                            localized = Theme.getString(
                                    "all_arabic"
                            );

                        }

                        else {

                            localized = Theme.getString(
                                    "all_english"
                            );

                        }

                    }

                    else {

                        localized = Theme.getResource(val);

                    }

                    // keep the original name when there is no translation
                    if (localized != null)
                        name = localized;

                    // The name is written back into the entry held by filterList, not into a copy,
                    // so the returned array and filterList share the same entries.
                    JsonUtils.putString(
                            source,
                            "name",
                            name
                    );

                    translated.put(source);

                }

                return translated;

            }

        }

        // Reached when there is no account or the list is null or empty. In that case filterList
        // is returned unchanged.
        return filterList;

    }


    // fetches vods for a category by id
    public ApiClient fetchVodsByCategory(
            String categoryId,
            int offset,
            int count,
            final JsonObjectCallback callback
    ) {

        // This body is built by hand, with no filterlist, and count and offset are sent exactly as
        // given.
        JSONObject body =
                new JSONObject();

        BackendProxy backend =
                BackendProxy.getInstance();

        JsonUtils.putInt(body, "count", count);
        JsonUtils.putInt(body, "offset", offset);
        JsonUtils.putInt(body, "orderType", 0);

        JsonUtils.putString(
                body,
                "categoryid",
                categoryId
        );

        String URL =
                backend.getServiceUrl("/VodList");

        return LoaderFactory.createWithJson(
                URL,
                body,
                new ApiClient.ResultCallback() {

                    @Override
                    public void onResult(String result) {

                        // A missing callback or a null response ends here silently.
                        if (callback == null ||
                                result == null) {

                            return;

                        }

                        JSONObject json =
                                JsonUtils.parseObject(result);

                        callback.onResult(json);

                    }

                });

    }


    // fetches vods for a category by id using filters
    public ApiClient fetchVodsWithFilters(
            String categoryId,
            JSONArray filters,
            int fetchCount,
            final JsonObjectCallback callback
    ) {

        BackendProxy backend =
                BackendProxy.getInstance();

        // fetchCount goes through buildVodRequest, so the request asks for all items, count -1, at
        // offset 0, whatever value is passed.
        JSONObject body =
                buildVodRequest(
                        filters,
                        categoryId,
                        fetchCount,
                        0
                );

        String URL =
                backend.getServiceUrl("/VodList");

        return LoaderFactory.createWithJson(
                URL,
                body,
                new ApiClient.ResultCallback() {

                    @Override
                    public void onResult(String result) {

                        if (callback == null ||
                                result == null) {

                            return;

                        }

                        JSONObject json =
                                JsonUtils.parseObject(result);

                        callback.onResult(json);

                    }

                });

    }


    // builds the language filter list from a comma separated id list
    public void initLanguageFilters(
            String configString
    ) {

        // An empty or null string leaves any earlier filterList in place.
        if (configString == null ||
                configString.length() == 0) {

            return;

        }

        filterList = new JSONArray();

        // The parts are not trimmed, so "12, 34" looks up the key " 34" with its leading space.
        String[] parts =
                configString.split(",");

        int len = parts.length;

        // first add the "All" option
        JSONObject all =
                new JSONObject();

        JsonUtils.putString(
                all,
                "name",
                Theme.getString("all")
        );

        JsonUtils.putString(
                all,
                "value",
                "all"
        );

        JsonUtils.putObject(
                all,
                "isLanguage",
                Boolean.TRUE
        );

        JsonUtils.addObject(
                filterList,
                all
        );

        // entries looked up by id
        JSONObject userData =
                MenuManager.getInstance()
                        .getUserData();

        // Without user data, the list keeps only the All entry.
        if (userData == null)
            return;

        for (int i = 0; i < len; i++) {

            JSONObject tagInfo =
                    userData.optJSONObject(
                            parts[i]
                    );

            // Ids with no matching user-data object are skipped. The rest keep their order from
            // the string, after All; for example, "12,34" gives All, 12, 34 when both exist.
            if (tagInfo != null) {

                JSONObject item =
                        new JSONObject();

                JsonUtils.putString(
                        item,
                        "name",
                        tagInfo.optString("name")
                );

                JsonUtils.putString(
                        item,
                        "value",
                        tagInfo.optString("id")
                );

                JsonUtils.putObject(
                        item,
                        "isLanguage",
                        Boolean.TRUE
                );

                JsonUtils.addObject(
                        filterList,
                        item
                );

            }

        }

    }


    /**
     * Delegates to fetchRecommendedVods with the caller's paging and action.
     */
    public ApiClient loadPage(JSONObject filters, int count, int offset, JsonObjectCallback callback, int recmType) {
        return fetchRecommendedVods(filters, count, offset, callback, recmType);
    }

    /**
     * Uses the default recommendation page: 100 items with action 6.
     */
    public ApiClient loadAll(JSONObject filters, JsonObjectCallback callback) {
        return fetchRecommendedDefault(filters, callback);
    }

    /**
     * Delegates to fetchKidsVods, so it uses the same fixed category and profile-dependent genre
     * filter.
     */
    public ApiClient fetchPremiumVods(JsonObjectCallback callback) {
        return fetchKidsVods(callback);
    }

    /**
     * Also delegates to fetchKidsVods.
     */
    public ApiClient loadPremium(JsonObjectCallback callback) {
        return fetchKidsVods(callback);
    }

    /**
     * Delegates to fetchVodsWithFilters, so the request count is -1 whatever fetchCount is.
     */
    public ApiClient loadVodList(String categoryId, JSONArray filters, int fetchCount, JsonObjectCallback callback) {
        return fetchVodsWithFilters(categoryId, filters, fetchCount, callback);
    }

    /**
     * Also delegates to fetchVodsWithFilters.
     */
    public ApiClient fetchVodList(String categoryId, JSONArray filters, int fetchCount, JsonObjectCallback callback) {
        return fetchVodsWithFilters(categoryId, filters, fetchCount, callback);
    }

    /**
     * The only wrapper that honours the caller's count and offset, through fetchVodsByCategory.
     */
    public ApiClient fetchVodListPaged(String categoryId, int offset, int count, JsonObjectCallback callback) {
        return fetchVodsByCategory(categoryId, offset, count, callback);
    }

    /**
     * Delegates to filterRatedContent, so the result depends on the account's role.
     */
    public JSONArray filterVodList(JSONArray vods) {
        return filterRatedContent(vods);
    }

    /**
     * Also delegates to filterRatedContent.
     */
    public JSONArray parseVodList(JSONArray vods) {
        return filterRatedContent(vods);
    }

    /**
     * Returns the language-adjusted list from getLanguageFilters.
     */
    public JSONArray getLanguages() {
        return getLanguageFilters();
    }
}
