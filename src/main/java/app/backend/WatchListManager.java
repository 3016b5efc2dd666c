/*
 * Keeps a local copy of the signed-in user's WatchList playlist and keeps it in step with the
 * playlist API. fetchPlaylists must run first: it fills playlistsByName and creates the WatchList
 * playlist if it is missing. loadWatchList, addToWatchList and removeFromPlaylist all look up the
 * first playlist ID under that name. Loaded contents go into itemsById plus the vods, programs and
 * allItems arrays; successful adds and removes update those same structures without reloading. All
 * results reach callers through callbacks as objects with "retcode" and "retmsg", or as null when
 * nothing could be sent.
 */
package app.backend;

import ae.quavivik.elifeon.model.ContentModel;

import app.api.ApiClient;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.content.ContentMetadata;
import app.util2.DateUtils;
import app.util.Logger;
import util.JsonUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class holds information about the current user's WatchList.
 * The WatchList is stored as a playlist named "WatchList_" followed by the user's id.
 * When more than one playlistID has that name, only the first one is used.
 */
public class WatchListManager {

    /**
     * Log tag, used only when more than one playlist ID shares the WatchList name.
     */
    private static final String TAG = "g0";

    // This object stores the contents of a loaded WatchList as a dictionary
    private JSONObject itemsById;

    /**
     * Maps each playlist name to a JSONArray of its playlist IDs, kept in the order the server
     * listed them; loadPlaylists rebuilds it and a successful createPlaylist extends it.
     */
    private JSONObject playlistsByName;

    /**
     * Movie-like items (VOD, video VOD, episode, series) shown as the VOD part of the WatchList.
     */
    private JSONArray vods;

    /**
     * Programs and channels, returned by getPrograms and getWatchlistItems.
     */
    private JSONArray programs;

    /**
     * Every loaded item in list order; the source for sortByType, getSortedItems and the count
     * checks.
     */
    private JSONArray allItems;

    /**
     * Set from outside; only isWatchlistEnabled reads it.
     */
    private int limit;

    /**
     * Threshold for reachedMinCount, where zero means the threshold is never reached.
     */
    private int minCount;

    public WatchListManager() {

    }

    /**
     * Replaces all four caches with fresh ones and fills them from raw playlist entries, so any
     * earlier state is dropped. Each entry needs "contentType"; entries with another type, or
     * without the nested object, are skipped. An entry is indexed only when it yields a non-empty
     * ID. A repeated ID overwrites the earlier itemsById entry, but both copies stay in the
     * arrays.
     */
    private void splitContents(JSONArray items) {
        itemsById = new JSONObject();
        vods = new JSONArray();
        programs = new JSONArray();
        allItems = new JSONArray();
        if (items != null && items.length() > 0) {
            int size = items.length();
            for (int i = 0; i < size; i++) {
                JSONObject object = items.optJSONObject(i);
                if (object != null && object.has("contentType")) {
                    JSONObject content = null;
                    String contentType = object.optString("contentType");
                    String id = null;
                    // For VOD/VIDEO_VOD objects, the vod itself is stored
                    if (contentType.equals("VOD") || contentType.equals("VIDEO_VOD")) {
                        JSONObject vod = object.optJSONObject("VOD");
                        if (vod != null) {
                            ContentMetadata.getInstance().parseVod(vod);
                            vods.put(vod);
                            allItems.put(vod);
                            id = vod.optString("ID");
                            content = vod;
                        }
                    } else if (contentType.equals("PROGRAM")) {
                        JSONObject program = object.optJSONObject("playbill");
                        if (program != null) {
                            ContentMetadata.getInstance().parseProgram(program);
                            programs.put(program);
                            allItems.put(program);
                            id = program.optString("ID");
                            content = program;
                        }
                    } else if (contentType.equals("CHANNEL")
                            || contentType.equals("VIDEO_CHANNEL")) {
                        // Channels are not stored as sent: the full channel record is fetched from
                        // the channel service by ID, and a channel it does not know is skipped.
                        // Found channels go into programs, not a separate channel list.
                        JSONObject channelObject = object.optJSONObject("channel");
                        if (channelObject != null && channelObject.has("ID")) {
                            String channelId = channelObject.optString("ID");
                            content = BackendProxy.getInstance().channelService.getChannel(channelId);
                            if (content != null) {
                                programs.put(content);
                                allItems.put(content);
                                id = channelId;
                            }
                        }
                    }

                    // A VOD or program whose "ID" is missing gives an empty string from optString,
                    // so it is listed in the arrays but not indexed.
                    if (id != null && !id.isEmpty()) {
                        JsonUtils.putObject(itemsById, id, content);

                    }
                }
            }
        }
    }

    /**
     * Regroups items into new vods and programs arrays, leaving allItems and itemsById unchanged.
     * One ContentModel is reused by pointing it at each item in turn. An item that matches no
     * listed type stays only in allItems.
     */
    private void sortByType(JSONArray items) {
        vods = new JSONArray();
        programs = new JSONArray();
        if (items != null && items.length() > 0) {
            int size = items.length();
            ContentModel model = new ContentModel();
            for (int i = 0; i < size; i++) {
                JSONObject content = items.optJSONObject(i);
                model.content = content;
                if (model.isVod() || model.isEpisode() || model.isSeries() || model.isVideoVod()) {
                    vods.put(content);
                } else if (model.isProgram() || model.isChannel()) {
                    programs.put(content);
                }
            }
        }
    }

    /**
     * Undoes cacheModel for one model after the server confirmed the removal. It picks the key the
     * same way cacheKey does: channel ID for channels, series ID for episodes that have one, and
     * getId otherwise. It removes that key from the matching group array, from allItems and from
     * itemsById. Nothing happens when getContentId is null, even if getId has a value.
     */
    private void removeModel(ContentModel model) {
        if (model != null && model.content != null) {
            String contentID = model.getContentId();
            if (contentID != null) {
                String progID = model.getId();
                if (model.isChannel() || model.isProgram()) {
                    if (model.isChannel()) {
                        progID = model.getChannelId();
                    }
                    if (programs == null) {
                        programs = new JSONArray();
                    }
                    programs = JsonUtils.removeById(programs, progID);
                } else if (model.getContentType() == ContentModel.ContentType.KMovie) {
                    if (model.isEpisode()) {
                        String seriesID = model.getSeriesId();
                        if (seriesID != null && !seriesID.isEmpty()) {
                            progID = seriesID;
                        }
                    }
                    if (vods == null) {
                        vods = new JSONArray();
                    }
                    vods = JsonUtils.removeById(vods, progID);
                }
                // allItems is never null-checked here, so it must have been set by an earlier load
                // or cache call.
                allItems = JsonUtils.removeById(allItems, progID);
                if (itemsById != null) {
                    if (itemsById.has(progID)) {
                        itemsById.remove(progID);
                    }
                }
            }
        }
    }

    /**
     * Groups playlist IDs by name, e.g.
     * [{playlistID:"7",name:"WatchList_42"},{playlistID:"9",name:"WatchList_42"}] gives
     * {"WatchList_42":["7","9"]}. Callers then use "7", the first ID. Entries without "playlistID"
     * are ignored.
     */
    private void loadPlaylists(JSONArray items) {
        playlistsByName = new JSONObject();
        if (items != null && items.length() > 0) {
            int size = items.length();
            for (int i = 0; i < size; i++) {
                JSONObject object = items.optJSONObject(i);
                if (object != null && object.has("playlistID")) {
                    String id = object.optString("playlistID");
                    String name = object.optString("name");
                    // A missing "name" groups the ID under the empty string.
                    JSONArray playlists = playlistsByName.optJSONArray(name);
                    if (playlists == null) {
                        playlists = new JSONArray();
                    }
                    playlists.put(id);
                    JsonUtils.put(playlistsByName, name, playlists);
                }
            }
        }
    }

    /**
     * Returns the key cacheModel stores under: the channel ID for channels, the series ID for
     * episodes that have one, and getId otherwise.
     */
    private String cacheKey(ContentModel model) {
        if (model.isChannel()) {
            return model.getChannelId();
        }
        if (!model.isProgram() && model.getContentType() == ContentModel.ContentType.KMovie && model.isEpisode()) {
            String seriesID = model.getSeriesId();
            if (seriesID != null && !seriesID.isEmpty()) {
                return seriesID;
            }
        }
        return model.getId();
    }

    /**
     * Does nothing when the model's key is already indexed, so adding the same content
     * twice does not duplicate it in the lists.
     */
    private void cacheModel(ContentModel model) {
        // The duplicate check uses cacheKey so it matches the key written at the end. If itemsById
        // is still null, nothing has been indexed, so the model is always added.
        if (model != null && model.content != null && (itemsById == null || !itemsById.has(cacheKey(model)))) {
            JSONObject content = model.content;
            String contentID = model.getId();
            // For a channel, the stored object is the channel service's record, matching what
            // splitContents stores, not the content the caller passed.
            if (model.isChannel() || model.isProgram()) {
                if (model.isChannel()) {
                    contentID = model.getChannelId();
                    content = BackendProxy.getInstance().channelService.getChannel(contentID);
                }
                if (programs == null) {
                    programs = new JSONArray();
                }
                programs = JsonUtils.append(programs, content);
            } else if (model.getContentType() == ContentModel.ContentType.KMovie) {
                if (model.isEpisode()) {
                    String seriesID = model.getSeriesId();
                    if (seriesID != null && !seriesID.isEmpty()) {
                        contentID = seriesID;
                    }
                }
                if (vods == null) {
                    vods = new JSONArray();
                }
                vods = JsonUtils.append(vods, content);
            }

            // Every accepted model reaches allItems and itemsById, even one that fits neither
            // group.
            allItems = JsonUtils.append(allItems, content);

            if (itemsById == null) {
                itemsById = new JSONObject();
            }
            // contentID here follows the same rules as cacheKey, so a later isCached(key) or
            // removeModel finds this entry.
            JsonUtils.putObject(itemsById, contentID, content);
        }
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * The WatchList is offered only when the account has a catalogue limit above zero.
     */
    public boolean isWatchlistEnabled() {
        return limit > 0;
    }

    /**
     * Rebuilds the vods and programs groups from the loaded items.
     */
    public void clearCache() {
        // itemsById and allItems are left as they are; only the two group arrays are rebuilt.
        sortByType(allItems);
    }

    /**
     * Alias kept alongside loadWatchList; both run the same request.
     */
    public ApiClient loadWatchlist(JsonObjectCallback callback) {
        return loadWatchList(callback);
    }

    /**
     * Returns the programs group, or null before any load.
     */
    public JSONArray getWatchlistItems() {
        return getPrograms();
    }

    public JSONArray getWatchlistVod() {
        return getVods();
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    /**
     * True for null, zero or one item; for example, after removing the last of two items this
     * turns true.
     */
    public boolean isSingleOrEmpty() {
        return allItems == null || allItems.length() == 0 || (allItems != null && allItems.length() == 1);
    }

    public boolean hasItems() {
        return allItems != null && allItems.length() > 0;
    }

    /**
     * Sends the add request to the first playlist ID registered under the WatchList name. The
     * local cache is updated by addItemToPlaylist only when the server returns retCode 0. When
     * playlists have not been fetched or the name is unknown, the callback gets null at once and
     * the return value is null.
     */
    public ApiClient addToWatchList(final ContentModel model, final JsonObjectCallback callback) {
        String playlistName = getPlaylistName();
        if (playlistName != null && !playlistName.isEmpty()) {
            if (playlistsByName != null && playlistsByName.has(playlistName)) {
                JSONArray playlists = playlistsByName.optJSONArray(playlistName);
                if (playlists != null && playlists.length() > 0) {
                    String playlistID = playlists.optString(0);
                    return addItemToPlaylist(playlistID, model, new JsonObjectCallback() {
                        @Override
                        public void onResult(JSONObject object) {
                            if (callback != null) {
                                callback.onResult(object);
                            }
                        }
                    });
                }
            }
        }
        if (callback != null) {
            callback.onResult(null);
        }
        return null;
    }

    /**
     * Only allItems is counted. For example, with minCount 3, three loaded items give true and two
     * give false. A minCount of 0 always gives false.
     */
    public Boolean reachedMinCount() {
        if (allItems != null) {
            int currentCount = allItems.length();
            if (minCount != 0 && currentCount >= minCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the contents of the first WatchList playlist and rebuilds every cache from them. It
     * needs playlistsByName from fetchPlaylists, or it returns null and calls back with null. The
     * server's result is turned into "retcode"/"retmsg". If items came back, the content service
     * reloads them before sortByType regroups them, so the callback fires only after that second
     * request completes.
     */
    public ApiClient loadWatchList( final JsonObjectCallback callback) {
        final String playlistName = getPlaylistName();
        if (playlistName != null && playlistsByName != null && playlistsByName.has(playlistName)) {
            JSONArray playlists = playlistsByName.optJSONArray(playlistName);
            if (playlists != null && playlists.length() != 0) {
                if (playlists.length() > 1) {
                    Logger.log(TAG, "There's more than one PlaylistID with the name: " + playlistName);
                }
                String playlistId = playlists.optString(0);
                if (!playlistId.isEmpty()) {
                    return BackendProxy.getInstance().playlistApi.queryPlaylistContents(playlistId, new JsonObjectCallback() {
                        @Override
                        public void onResult(JSONObject object) {
                            // A response with "result" but no "retCode" falls through to the final
                            // callback and is passed on unchanged.
                            if (object != null && object.optJSONObject("result") != null) {
                                JSONObject result = object.optJSONObject("result");
                                if (result != null && result.has("retCode")) {
                                    int retCode = result.optInt("retCode");
                                    String returnCode = result.optString("retMsg");
                                    JSONObject resultObject = new JSONObject();
                                    JsonUtils.putInt(resultObject, "retcode", retCode);
                                    JsonUtils.putString(resultObject, "retmsg", returnCode);
                                    JSONArray arrayContents = object.optJSONArray("contents");
                                    // Runs before the emptiness check, so an empty playlist still
                                    // clears the old caches.
                                    splitContents(arrayContents);
                                    if (allItems == null || allItems.length() <= 0) {
                                        if (callback != null) {
                                            callback.onResult(resultObject);
                                        }
                                    } else {
                                        // reload the contents, then sort them by type
                                        BackendProxy.getInstance().contentService.loadContents(allItems, new JsonArrayCallback() {
                                            @Override
                                            public void onResult(JSONArray array) {
                                                // allItems is replaced by the content service's
                                                // array, while itemsById keeps the objects that
                                                // splitContents indexed.
                                                allItems = array;
                                                sortByType(allItems);
                                                if (callback != null) {
                                                    callback.onResult(resultObject);
                                                }
                                            }
                                        });
                                    }
                                    // Stops here so the raw-object callback at the end does not
                                    // fire a second time for this response.
                                    return;
                                }
                            } else {
                                if (callback == null) {
                                    return;
                                }
                                // With no "result" block, a fixed retcode 1441 is reported instead
                                // of the raw response.
                                object = new JSONObject();
                                JsonUtils.putInt(object, "retcode", 1441);
                            }
                            if (callback != null) {
                                callback.onResult(object);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    return null;
                }
            } else {
                if (callback != null) {
                    callback.onResult(null);
                }
                return null;
            }
        } else {
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        }
    }

    public JSONArray getPrograms() {
        return programs;
    }

    public JSONArray getVods() {
        return vods;
    }

    /**
     * Builds the name from the account ID, e.g. ID "42" gives "WatchList_42". Returns null when
     * there is no account or its ID is null, and every caller then treats the WatchList as
     * unavailable.
     */
    public String getPlaylistName() {
        return BackendProxy.getInstance().accountInfo != null && BackendProxy.getInstance().accountInfo.getId() != null ? "WatchList_" + BackendProxy.getInstance().accountInfo.getId() : null;
    }

    /**
     * Orders WatchList items for display. First comes the item whose bookmark was updated most
     * recently, then all other items in their original list order. Only items with an "id" and
     * type VIDEO_VOD, VOD or PROGRAM are included. A bookmark counts only when "issubscribed" is 1
     * and its update time parses. For example, items at positions 0 (bookmark at 100), 1 (no
     * bookmark) and 2 (bookmark at 200) come out as 2, 0, 1.
     */
    public JSONArray getSortedItems() {
        BookmarkService bookmarkService = BackendProxy.getInstance().bookmarkService;
        JSONArray sortedItems = new JSONArray();
        JSONArray unhandledBitems = new JSONArray();
        // Reverse key order makes firstEntry the newest timestamp.
        TreeMap<Long, JSONObject> sortedMap = new TreeMap<Long, JSONObject>(Collections.<Long>reverseOrder());
        TreeMap<Integer, JSONObject> unhandledItemsMap = new TreeMap<Integer, JSONObject>();
        if (allItems != null && allItems.length() > 0) {
            int size = allItems.length();
            for (int i = 0; i < size; i++) {
                JSONObject object = allItems.optJSONObject(i);
                String type = "";
                if (object != null) {
                    type = object.optString("type");
                }
                if (object != null && object.has("id")) {
                    if (type.equals("VIDEO_VOD")
                            || type.equals("VOD")
                            || type.equals("PROGRAM")) {
                        String id = object.optString("id");
                        // Marks whether the object also has an upper-case "ID" key; the flag is
                        // stored on the shared item itself, not on a copy.
                        JsonUtils.put(object, "shouldLoadContent", object.has("ID"));
                        JSONObject bookmark = bookmarkService.getBookmark(id);
                        // Bookmarks are keyed by the lower-case "id"; both spellings of the
                        // update-time key are accepted.
                        if (bookmark != null && object.optInt("issubscribed") == 1) {
                            String updateTime = null;
                            if (bookmark.has("updateTime")) {
                                updateTime = bookmark.optString("updateTime");
                            } else if (bookmark.has("updatetime")) {
                                updateTime = bookmark.optString("updatetime");
                            }
                            Date date = DateUtils.parseDate(updateTime);
                            JsonUtils.putInt(object, "customPosition", i);
                            // A second item with the same timestamp cannot share the map key, so
                            // it falls back to its list position instead.
                            if (date != null && !sortedMap.containsKey(date.getTime())) {
                                sortedMap.put(date.getTime(), object);
                            } else {
                                unhandledBitems.put(object);
                                unhandledItemsMap.put(i, object);
                            }
                        } else {
                            unhandledBitems.put(object);
                            unhandledItemsMap.put(i, object);
                        }
                    }
                }
            }
        }

        // Only the newest bookmarked item is moved to the front. The others go back into the
        // position map via their "customPosition", so they merge with unbookmarked items in list
        // order.
        if (sortedMap.size() > 0) {
            JSONObject mostRecentItem = sortedMap.firstEntry().getValue();
            sortedItems.put(mostRecentItem);
            if (sortedMap.size() > 1) {
                Set<Long> keys = sortedMap.keySet();
                for (Long timestamp : keys) {
                    JSONObject bookmarkObject = sortedMap.get(timestamp);
                    // Entries are compared by "id", so any entry with the same id as the newest
                    // item is left out too.
                    if (bookmarkObject != null && !bookmarkObject.optString("id").equals(mostRecentItem.optString("id"))) {
                        unhandledItemsMap.put(bookmarkObject.optInt("customPosition"), bookmarkObject);
                    }
                }
            }
        }

        if (unhandledItemsMap.size() > 0) {
            Set<Integer> positions = unhandledItemsMap.keySet();
            for (Integer position : positions) {
                sortedItems.put(unhandledItemsMap.get(position));
            }
        }

        return sortedItems;
    }


    /**
     * True once the fetched playlists include the current account's WatchList name, whether from
     * the server list or from a createPlaylist reply.
     */
    public boolean hasWatchList() {
        return BackendProxy.getInstance().accountInfo != null && BackendProxy.getInstance().accountInfo.getId() != null && playlistsByName != null && playlistsByName.has("WatchList_" + BackendProxy.getInstance().accountInfo.getId());
    }

    /**
     * Checks the key scheme used by cacheKey, so callers must pass a channel ID for channels and a
     * series ID for episodes that have one.
     */
    public boolean isCached(String id) {
        return itemsById != null && itemsById.has(id);
    }

    /**
     * Loads the account's playlists into playlistsByName and, when no WatchList playlist exists,
     * creates one and records the IDs it returns. The callback gets the result of the last request
     * made: the query, or the create if one was sent. The returned ApiClient belongs only to the
     * query request, not to the create request.
     */
    public ApiClient fetchPlaylists(final JsonObjectCallback callback) {
        String watchListId = "WatchList_" + (BackendProxy.getInstance().accountInfo != null ? BackendProxy.getInstance().accountInfo.getId() : "");
        final String watchListName =  watchListId;
        final PlaylistApi playlistApi = BackendProxy.getInstance().playlistApi;
        return playlistApi.queryPlaylists(new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject object) {
                if (object != null && object.optJSONObject("result") != null) {
                    JSONObject result = object.optJSONObject("result");
                    int retCode = result.optInt("retCode");
                    String returnCode = result.optString("retMsg");
                    JSONObject resultObject = new JSONObject();
                    JsonUtils.putInt(resultObject, "retcode", retCode);
                    JsonUtils.putString(resultObject, "retmsg", returnCode);
                    // A retCode of 0 with no "playlists" array gives an empty map, which leads to
                    // creating the WatchList.
                    if (object.optJSONArray("playlists") != null || retCode == 0) {
                        JSONArray playlists = object.optJSONArray("playlists");
                        loadPlaylists(playlists);
                        if (playlistsByName == null || !playlistsByName.has(watchListName)) {
                            // The name is fixed when fetchPlaylists is called, so a later account
                            // change does not alter which playlist is created.
                            playlistApi.createPlaylist(watchListName, new JsonObjectCallback() {
                                @Override
                                public void onResult(JSONObject object) {

                                    if (object != null && object.optJSONObject("result") != null) {
                                        JSONObject result = object.optJSONObject("result");
                                        int retCode = result.optInt("retCode");
                                        String returnCode = result.optString("retMsg");
                                        JSONObject resultObject = new JSONObject();
                                        JsonUtils.putInt(resultObject, "retcode", retCode);
                                        JsonUtils.putString(resultObject, "retmsg", returnCode);
                                        if (retCode == 0) {
                                            if (playlistsByName == null) {
                                                playlistsByName = new JSONObject();
                                            }
                                            // New IDs are added after any already recorded under
                                            // the name, so the first recorded ID stays the one
                                            // used.
                                            JSONArray playlistIds = object.optJSONArray("playlistIDs");
                                            if (playlistIds != null && playlistIds.length() > 0) {
                                                int size = playlistIds.length();
                                                for (int i = 0; i < size; i++) {
                                                    String id = playlistIds.optString(i);
                                                    JSONArray playlists = playlistsByName.optJSONArray(watchListName);
                                                    if (playlists == null) {
                                                        playlists = new JSONArray();
                                                    }
                                                    playlists.put(id);
                                                    JsonUtils.put(playlistsByName, watchListName, playlists);
                                                }
                                            }
                                        }
                                        if (callback != null) {
                                            callback.onResult(resultObject);
                                        }
                                    } else {
                                        // A create reply without "result" is reported with the
                                        // fixed retcode 2019.
                                        JSONObject errorObject = new JSONObject();
                                        JsonUtils.putInt(errorObject, "retcode", 2019);
                                        if (callback != null) {
                                            callback.onResult(errorObject);
                                        }
                                    }
                                }
                            });
                        } else {
                            if (callback != null) {
                                callback.onResult(resultObject);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(resultObject);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        });
    }

    /**
     * Sends the model's content to the given playlist and reports the server's retCode/retMsg. The
     * model is cached locally only on retCode 0, and cacheModel skips it if its key is already
     * indexed. A null model or content gets a null callback and a null return.
     */
    private ApiClient addItemToPlaylist(String playlistId, final ContentModel model, final JsonObjectCallback callback) {
        if (model == null || model.content == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        }
        model.isSeries();
        return BackendProxy.getInstance().playlistApi.addContent(playlistId, model.content, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject object) {
                JSONObject result = new JSONObject();
                if (object != null && object.optJSONObject("result") != null) {
                    JSONObject resultObject = object.optJSONObject("result");
                    if (resultObject != null) {
                        int retCode = resultObject.optInt("retCode");
                        String returnCode = resultObject.optString("retMsg");
                        JsonUtils.putInt(result, "retcode", retCode);
                        JsonUtils.putString(result, "retmsg", returnCode);
                        // A failure leaves the local lists unchanged, so the cache shows only what
                        // the server accepted.
                        if (retCode == 0) {
                            cacheModel(model);
                        }
                    }
                    if (callback != null) {
                        callback.onResult(result);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        });
    }

    /**
     * General method to remove a given content from the playlist.
     */
    public ApiClient removeFromPlaylist(final ContentModel model, final JsonObjectCallback callback) {
        String playlistName = getPlaylistName();
        if (model == null || model.content == null || playlistName == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        }

        // Uses the first playlist ID stored for the name; an empty ID list reports null without
        // any request.
        if (playlistsByName != null && playlistsByName.optJSONArray(playlistName) != null) {
            JSONArray playlistIDs = playlistsByName.optJSONArray(playlistName);
            if (playlistIDs.length() == 0) {
                if (callback != null) {
                    callback.onResult(null);
                }
                return null;
            }
            String playlistId = playlistIDs.optString(0);
            // The whole model is passed here, while the add request sends only model.content.
            return BackendProxy.getInstance().playlistApi.removeContent(playlistId, model, new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject object) {
                    JSONObject result = new JSONObject();
                    if (object != null && object.optJSONObject("result") != null) {
                        JSONObject resultObject = object.optJSONObject("result");
                        if (resultObject != null) {
                            int retCode = resultObject.optInt("retCode");
                            String returnCode = resultObject.optString("retMsg");
                            JsonUtils.putInt(result, "retcode", retCode);
                            JsonUtils.putString(result, "retmsg", returnCode);
                            // Local entries are dropped only after the server confirms the removal
                            // with retCode 0.
                            if (retCode == 0) {
                                removeModel(model);
                            }
                        }
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                }
            });
        }
        // Reached when playlists were not fetched or the WatchList name is unknown.
        if (callback != null) {
            callback.onResult(null);
        }
        return null;
    }

}
