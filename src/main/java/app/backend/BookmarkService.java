/*
 * Keeps an in-memory cache of bookmarks keyed by content id and sends bookmark requests through
 * LoaderFactory. fetchBookmarks rebuilds the whole cache from the server. In EDS mode it posts
 * /QueryBookmark and reads "bookmarkList"; otherwise fetchBookmarkList posts /GetBookmark and
 * reads "bklist". Both pass the list through cacheBookmarks before calling back. addBookmark
 * stores the position locally before posting ADD, and a DELETE removes the local entry before
 * posting, so getBookmarkTime shows either change before the server replies. A later fetch
 * replaces those local entries with whatever the server returns.
 */
package app.backend;

import ae.quavivik.elifeon.model.ContentModel;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.JsonObjectCallback;
import app.util2.DateUtils;
import app.api.ApiClient;
import app.api.LoaderFactory;
import util.JsonUtils;

public class BookmarkService {

    /**
     * Maps content id to a bookmark object; it is null until the first saveTime or fetch, and read
     * as "no bookmarks" while null.
     */
    private JSONObject bookmarks;

    /**
     * Replaces any cached entry for contentId with one that holds only time in seconds, id and
     * updateTime, so server fields of the old entry are dropped; no request is sent.
     */
    public void saveTime(String contentId, int timeSec) {

        JSONObject jsonBookmark = new JSONObject();

        JsonUtils.putInt(jsonBookmark, "time", timeSec);
        JsonUtils.putString(jsonBookmark, "id", contentId);
        JsonUtils.putString(jsonBookmark, "updateTime", DateUtils.formatCompact(new Date()));

        if (bookmarks == null) {
            bookmarks = new JSONObject();
        }

        JsonUtils.putJson(bookmarks, contentId, jsonBookmark);
    }

    public ApiClient addBookmark(String contentId, int timeMills, int bookmarkType, JsonObjectCallback callback) {

        // Integer division truncates: 90500 ms becomes 90 s, and both the cache and the server get
        // seconds.
        final int timeSec = timeMills / 1000;
        saveTime(contentId, timeSec);
        return manageBookmark("ADD", contentId, String.valueOf(timeSec), bookmarkType, callback);
    }

    /**
     * Prefers "time", then "rangeTime". It returns 0 when there is no cache, no entry or neither
     * key, so 0 cannot be told apart from a bookmark at the start.
     */
    public int getBookmarkTime(String contentId) {

        if (bookmarks != null) {
            JSONObject bookmark = bookmarks.optJSONObject(contentId);
            if (bookmark != null && bookmark.has("time")) {
                return bookmark.optInt("time");
            } else if (bookmark != null && bookmark.has("rangeTime")) {
                return bookmark.optInt("rangeTime");
            }
        }

        return 0;
    }

    /**
     * Checks run in order and the first match wins. Expired and not ended gives 3; ended gives 2
     * even when also expired; on air gives 4; null or anything else gives 0.
     */
    public int getBookmarkType(ContentModel model) {
        if (model == null) {
            return 0;
        }
        if (model.isExpired() && !model.isRecordingEnded()) {
            return 3;
        }
        if (model.isRecordingEnded()) {
            return 2;
        }
        if (model.isNowOnAir()) {
            return 4;
        }
        return 0;
    }

    /**
     * Returns the cached object itself, or null when there is no cache or no entry.
     */
    public JSONObject getBookmark(String contentId) {

        if (bookmarks != null && bookmarks.has(contentId)) {
            return bookmarks.optJSONObject(contentId);
        }
        return null;
    }

    /**
     * Always starts from a new empty object, so entries added by saveTime but absent from the list
     * are lost; a later entry with the same key overwrites an earlier one.
     */
    void cacheBookmarks(JSONArray jsonList) throws JSONException {

        if (jsonList == null || jsonList.length() == 0) {
            bookmarks = new JSONObject();
            return;
        }

        int count = jsonList.length();
        bookmarks = new JSONObject();

        for (int i = 0; i < count; i++) {

            // getJSONObject throws JSONException for an element that is not an object, leaving the
            // cache with only the entries read so far.
            JSONObject jOneJson = jsonList.getJSONObject(i);

            String key = null;
            // In EDS mode contentId wins even when pvrId is present. pvrId must be non-empty,
            // while id only needs to exist, and an entry with none of them is skipped.
            if (BackendProxy.isEdsMode() && jOneJson.has("contentId")) {
                key = "contentId";
            } else if (jOneJson.has("pvrId") && !jOneJson.optString("pvrId").isEmpty()) {
                key = "pvrId";
            } else if (jOneJson.has("id")) {
                key = "id";
            } else {
                continue;
            }

            // The value under the chosen key becomes the map key, e.g. an entry {"pvrId":"p7"} is
            // stored under "p7".
            bookmarks.put(jOneJson.getString(key), jOneJson);
        }
    }

    public ApiClient fetchBookmarks(JsonObjectCallback callback) {

        if (!BackendProxy.isEdsMode()) {
            return fetchBookmarkList(callback);
        }

        String path = "/QueryBookmark";
        String url = BackendProxy.buildServiceUrl(path);
        JSONObject argsJson = new JSONObject();
        JsonUtils.putInt(argsJson, "count", -1);
        return LoaderFactory.createWithJson(url, argsJson, new ApiClient.ResultCallback() {

            @Override
            public void onResult(String json) {

                // A null response leaves the cache untouched.
                if (json == null) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    return;
                }

                try {

                    JSONObject jsonObj = JsonUtils.toJsonObject(json);
                    if (jsonObj != null && jsonObj.has("bookmarkList")) {
                        JSONArray jsonList = jsonObj.optJSONArray("bookmarkList");
                        cacheBookmarks(jsonList);
                    } else {
                        // A response without the list key clears the cache.
                        cacheBookmarks(new JSONArray());
                    }

                    if (callback != null) {
                        // The callback gets the whole response object, not just the list.
                        callback.onResult(jsonObj);
                    }
                    return;

                } catch (JSONException jsonEx) {
                    jsonEx.printStackTrace();
                }

                // Reached only after a JSONException, when the cache may be partly filled.
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Same flow as the EDS branch of fetchBookmarks, with a different path, request argument and
     * list key.
     */
    public ApiClient fetchBookmarkList(JsonObjectCallback callback) {
        String path = "/GetBookmark";
        String url = BackendProxy.buildServiceUrl(path);

        JSONObject argsJson = new JSONObject();
        JsonUtils.putInt(argsJson, "bookMarkType", -1);
        return LoaderFactory.createWithJson(url, argsJson, new ApiClient.ResultCallback() {

            @Override
            public void onResult(String json) {

                if (json == null) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    return;
                }

                try {
                    JSONObject jsonObj = JsonUtils.toJsonObject(json);
                    if (jsonObj != null && jsonObj.has("bklist")) {
                        JSONArray jsonList = jsonObj.optJSONArray("bklist");
                        cacheBookmarks(jsonList);
                    } else {
                        cacheBookmarks(new JSONArray());
                    }

                    if (callback != null) {
                        callback.onResult(jsonObj);
                    }

                    return;

                } catch (JSONException jsonEx) {
                    jsonEx.printStackTrace();
                }

                if (callback != null) {
                    callback.onResult(null);
                }
            }
        });
    }

    public ApiClient manageBookmark(String action, String contentId, String time, int bookmarkType, JsonObjectCallback callback) {

        JSONObject argsJson = new JSONObject();
        JsonUtils.putString(argsJson, "action", action);
        JsonUtils.putString(argsJson, "contentid", contentId);
        // String.valueOf turns a null time into the text "null".
        JsonUtils.putString(argsJson, "time", String.valueOf(time));
        JsonUtils.putInt(argsJson, "bookMarkType", bookmarkType);

        String path = "/BookmarkManagement";
        String url = BackendProxy.buildServiceUrl(path);
        // DELETE, in any letter case, drops the local entry at once, before the server answers and
        // whatever it answers; ADD leaves the cache to addBookmark.
        if (action != null && action.equalsIgnoreCase("DELETE")) {
            if (bookmarks != null && bookmarks.has(contentId)) {
                bookmarks.remove(contentId);
            }
        }
        return LoaderFactory.createWithJson(url, argsJson, new ApiClient.ResultCallback() {

            @Override
            public void onResult(String json) {

                if (json == null) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else {
                    // An unparseable body also gives the callback null.
                    JSONObject jsonObj = JsonUtils.toJsonObject(json);
                    if (jsonObj != null) {
                        if (callback != null) {
                            callback.onResult(jsonObj);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                }
            }
        });
    }

    public int getPosition(String contentId) {
        // Returns seconds, as stored by getBookmarkTime.
        return getBookmarkTime(contentId);
    }
}
