/*
 * Builds JSON request bodies for the play, content-detail, heartbeat and rating services and sends
 * them through LoaderFactory, using service URLs taken from BackendProxy. Parsed replies go to the
 * JSON callback passed in, and the request methods return the ApiClient, or null when nothing is
 * sent. Alongside, it keeps four lazily created maps: a father content id to its child array and
 * its father object, each child id back to its father id, and ids to cached lists. cacheContent
 * and cacheList fill these maps, findFatherId and the getters read them, and removeContent clears
 * related entries. Profile login and PIN checks are forwarded to a private ProfileManager. A run
 * of alternative method names forward unchanged to the detail and cache calls.
 */
package app.backend;

import ae.quavivik.elifeon.model.ContentModel;

import java.util.HashMap;
import java.util.TreeMap;

import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.util.Logger;
import menu.ProfileModel;
import app.api.ApiClient;
import app.api.LoaderFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import util.JsonUtils;

/**
 * ContentManager.java - Content Operations Manager
 *
 * Handles content detail fetching, playback requests, heartbeat tracking,
 * and content ID caching helpers.
 *
 * @see BackendProxy
 */
public class ContentManager {

    // ==========================================
    // Cache Fields (Content ID helpers)
    // ==========================================

    private HashMap<String, JSONArray> listsById;
    /**
     * Father id to the children array given to cacheContent; like listsById above, it stays null
     * until first written.
     */
    private HashMap<String, JSONArray> childrenByFather;
    /**
     * Father id to the father JSON object, stored only when cacheContent received a non-null
     * father.
     */
    private HashMap<String, JSONObject> fathersById;
    /**
     * Child content id to the father id it was last cached under; a child cached under a second
     * father is reassigned to it.
     */
    private HashMap<String, String> parentIds;

    /**
     * Switches profiles and checks PINs for the profile screens, which reach it through this
     * service.
     */
    private final ProfileManager profileManager = new ProfileManager();

    // ==========================================
    // Content Play
    // ==========================================

    /**
     * 请求播放地址
     */
    public ApiClient requestPlay(JSONObject jsonObject, final JsonObjectCallback callback) {
        // The caller's jsonObject is itself the request body, so profileId (only when account info
        // is present) and deviceId are put into it directly, not into a copy.
        BackendProxy backendProxy = BackendProxy.getInstance();
        // add profile id
        if (BackendProxy.getInstance().accountInfo != null) {
            JsonUtils.putString(jsonObject, "profileId", BackendProxy.getInstance().accountInfo.getProfileId());
        }

        // add device id
        JsonUtils.putString(jsonObject, "deviceId", BackendProxy.getInstance().getDeviceId());

        String playUrl = backendProxy.getServiceUrl("/Play");
        ApiClient apiClient = LoaderFactory.createWithJson(playUrl, jsonObject, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                // A null reply or one that does not parse is reported to the callback as null.
                if (result == null) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    return;
                }
                // A non-null reply is parsed here and whatever parseObject yields is passed on.
                JSONObject playObject = JsonUtils.parseObject(result);
                if (callback != null) {
                    callback.onResult(playObject);
                }
            }
        });
        return apiClient;

    }

    // ==========================================
    // Content Cache Helpers
    // ==========================================

    private boolean removeCached(String id) {
        // Drops a father entry: each child's id is removed from listsById, then the father's
        // children array and father object are removed. Returns true whenever id is a father key,
        // even when its stored array is null or empty, in which case nothing is removed and the
        // key stays. parentIds entries for the children are left in place.
        if (childrenByFather != null && childrenByFather.containsKey(id)) {
            JSONArray array = childrenByFather.get(id);
            if (array != null && array.length() > 0) {
                int count = array.length();
                for (int i = 0; i < count; i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object == null)
                        continue;

                    String videoId = object.optString("id");
                    if (listsById != null) {
                        listsById.remove(videoId);
                    }

                }
                childrenByFather.remove(id);
                if (fathersById != null) {
                    fathersById.remove(id);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * listsById is created before validation, so even a rejected call leaves an empty map behind.
     */
    public void cacheList(String id, JSONArray array) {
        if (listsById == null) {
            listsById = new HashMap<>();
        }

        // A null or empty id or a null or empty array is ignored; a repeated id replaces the
        // earlier list.
        if (id == null || id.isEmpty() || array == null || array.length() == 0)
            return;

        listsById.put(id, array);
    }

    /**
     * Invalid input is rejected before any map is created. Example: cacheContent("S1", season,
     * [{id:"E1"},{id:"E2"},"x"]) stores parentIds E1→S1 and E2→S1, skips the non-object "x", and
     * keeps the whole three-element array under S1.
     */
    public void cacheContent(String id, JSONObject father, JSONArray array) {
        if (id == null || id.isEmpty() || array == null || array.length() == 0)
            return;

        if (childrenByFather == null) {
            childrenByFather = new HashMap<>();
        }

        if (fathersById == null) {
            fathersById = new HashMap<>();
        }

        if (father != null) {
            fathersById.put(id, father);
        }

        int count = array.length();
        if (parentIds == null) {
            parentIds = new HashMap<>();
        }
        for (int i = 0; i < count; i++) {
            JSONObject object = array.optJSONObject(i);
            // Children without an "id" field get no parentIds entry but remain in the stored
            // array.
            if (object == null || !object.has("id"))
                continue;
            String videoId = object.optString("id");
            parentIds.put(videoId, id);
        }
        childrenByFather.put(id, array);
    }

    /**
     * Checks run in order and the first hit wins: the video's own id when it is itself a cached
     * father, then its parentIds entry, then each fathervodlist vodid. Example: with S1 cached as
     * a father, a video {id:"E9", fathervodlist:[{vodid:"S1"}]} misses the first two checks and
     * returns S1. A null video or no match gives null.
     */
    public String findFatherId(JSONObject video) {
        if (video == null)
            return null;
        String id = video.optString("id");
        JSONArray vodIdList = video.optJSONArray("fathervodlist");

        if (childrenByFather != null && childrenByFather.containsKey(id)) {
            return id;
        }

        // The parent lookup counts only when the id was also cached as a list through cacheList.
        if ((listsById != null && listsById.containsKey(id)) && parentIds != null && parentIds.containsKey(id)) {
            return parentIds.get(id);
        }

        if (vodIdList != null && vodIdList.length() > 0) {
            int count = vodIdList.length();
            for (int i = 0; i < count; i++) {
                JSONObject object = vodIdList.optJSONObject(i);
                if (object != null) {
                    String vodId = object.optString("vodid");
                    if (childrenByFather != null && childrenByFather.containsKey(vodId)) {
                        return vodId;
                    }

                    // A vodid that is not a father but is a known child resolves to its own
                    // father, one level up.
                    if (parentIds != null && parentIds.containsKey(vodId)) {
                        return parentIds.get(vodId);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null when the map was never created or the id is absent.
     */
    public JSONArray getListById(String id) {
        if (listsById != null && listsById.containsKey(id)) {
            return listsById.get(id);
        }

        return null;
    }

    /**
     * Skips containsKey; a missing id still yields null from the map.
     */
    public JSONObject getContentById(String id) {
        if (fathersById != null) {
            return fathersById.get(id);
        }

        return null;
    }

    /**
     * Returns the stored array reference itself, so changes by the caller affect the cache.
     */
    public JSONArray getChildren(String id) {
        if (childrenByFather != null && childrenByFather.containsKey(id)) {
            return childrenByFather.get(id);
        }

        return null;
    }

    /**
     * Clears cache entries tied to a model; a null model or null content does nothing.
     */
    public void removeContent(ContentModel model) {
        if (model == null || model.content == null) {
            return;
        }
        JSONArray vodIdList = model.getFatherVodArray();
        String id = model.getId();
        // When id is a father key, removeCached drops it and its children, and the fathervodlist
        // loop below still runs. When id is not a father but is a cached list, that list and the
        // father recorded for it are dropped and the method returns without the loop.
        if (!this.removeCached(id)) {
            if (this.listsById != null && this.listsById.containsKey(id)) {
                this.listsById.remove(id);
                if (this.parentIds != null && this.parentIds.containsKey(id)) {
                    this.removeCached(this.parentIds.get(id));
                }
                return;
            }
        }
        // Each fathervodlist vodid that is a cached list is removed together with the father
        // recorded for it; vodids that are not cached lists are left alone.
        if (vodIdList != null && vodIdList.length() > 0) {
            int count = vodIdList.length();
            for (int i = 0; i < count; i++) {
                JSONObject object = vodIdList.optJSONObject(i);
                if (object != null) {
                    String vodId = object.optString("vodid");
                    if (this.listsById != null && this.listsById.containsKey(vodId)) {
                        this.listsById.remove(vodId);
                        if (this.parentIds != null && this.parentIds.containsKey(vodId)) {
                            this.removeCached(this.parentIds.get(vodId));
                        }
                    }
                }
            }
        }
    }

    // ==========================================
    // Content Detail APIs
    // ==========================================

    /**
     * 获取内容详情
     */
    public ApiClient fetchDetails(JSONArray contents, final JsonArrayCallback callback) {
        // Null or empty input reports an empty array and sends nothing, unlike the cases below
        // that report null.
        JSONArray array = new JSONArray();
        if (contents == null || contents.length() == 0) {
            if (callback != null) {
                callback.onResult(array);
            }
            return null;
        }

        // positions maps each content id to its input index so replies from three separate lists
        // can be put back in request order.
        final JSONObject positions = new JSONObject();
        int count = contents.length();
        String vodIds = "";
        String liveIds = "";
        String catchupIds = "";

        // Keyed by input index, so iterating keySet gives ascending request order; indexes with no
        // returned view are absent, so the result can be shorter than the input.
        final TreeMap<Integer, JSONObject> viewMap = new TreeMap<>();
        for (int index = 0; index < count; index++) {
            JSONObject object = contents.optJSONObject(index);
            String contentId = object.optString("id");
            // Either "id" or "ID" is accepted as the content id.
            if (contentId.isEmpty()) {
                contentId = object.optString("ID");
            }

            String type = object.optString("type");
            if (type.isEmpty())
                type = object.optString("contentType");

            // Every entry gets a position, including one whose type is not requested below.
            JsonUtils.putInt(positions, contentId, index);

            // Ids of each kind are joined with commas, e.g. [A VOD, B TV, C SVOD] gives vod "A,C"
            // and channel "B". Types not listed here, including an empty type, are not requested.
            switch (type) {
                case "PROGRAM":
                case "CATCHUP":
                    if (catchupIds.isEmpty()) {
                        catchupIds = catchupIds.concat(contentId);
                    } else {
                        catchupIds = catchupIds.concat("," + contentId);
                    }
                    break;
                case "TV":
                case "VIDEO_CHANNEL":
                    if (liveIds.isEmpty()) {
                        liveIds = liveIds.concat(contentId);
                    } else {
                        liveIds = liveIds.concat("," + contentId);
                    }
                    break;
                case "SVOD":
                case "TVOD":
                case "VIDEO_VOD":
                case "VOD":
                    if (vodIds.isEmpty()) {
                        vodIds = vodIds.concat(contentId);
                    } else {
                        vodIds = vodIds.concat("," + contentId);
                    }
                    break;
            }
        }

        String url = BackendProxy.buildServiceUrl("/ContentDetail");
        JSONObject postData = new JSONObject();
        if (!vodIds.isEmpty()) {
            JsonUtils.putString(postData, "vod", vodIds);
        }

        if (!liveIds.isEmpty()) {
            JsonUtils.putString(postData, "channel", liveIds);
        }

        if (!catchupIds.isEmpty()) {
            JsonUtils.putString(postData, "playbill", catchupIds);
        }

        ApiClient apiClient = null;
        // When no content had a listed type the body is empty, no request is made and the callback
        // gets null rather than an empty array.
        if (postData.length() != 0) {
            apiClient = LoaderFactory.createWithJson(url, postData, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String result) {
                    JSONObject object = JsonUtils.parseObject(result);
                    JSONArray array = new JSONArray();
                    if (object != null) {
                        JSONArray playArray = object.optJSONArray("playbilllist");
                        JSONArray liveArray = object.optJSONArray("channellist");
                        JSONArray vodArray = object.optJSONArray("vodlist");
                        // Returned views whose id was not requested are dropped. The playbill,
                        // channel and vod lists are read in that order, so a later list overwrites
                        // an earlier view with the same id at its slot.
                        if (playArray != null && playArray.length() > 0) {
                            int count = playArray.length();
                            for (int index = 0; index < count; index++) {
                                JSONObject view = playArray.optJSONObject(index);
                                String id = view.optString("id");
                                if (positions.has(id)) {
                                    int pos = positions.optInt(id);
                                    viewMap.put(pos, view);
                                }
                            }
                        }

                        if (liveArray != null && liveArray.length() > 0) {
                            int count = liveArray.length();
                            for (int index = 0; index < count; index++) {
                                JSONObject view = liveArray.optJSONObject(index);
                                String id = view.optString("id");
                                if (positions.has(id)) {
                                    int pos = positions.optInt(id);
                                    viewMap.put(pos, view);
                                }
                            }
                        }

                        if (vodArray != null && vodArray.length() > 0) {
                            int count = vodArray.length();
                            for (int index = 0; index < count; index++) {
                                JSONObject view = vodArray.optJSONObject(index);
                                String id = view.optString("id");
                                if (positions.has(id)) {
                                    int pos = positions.optInt(id);
                                    viewMap.put(pos, view);
                                }
                            }
                        }

                        // results in the order of the requested contents
                        for (int index : viewMap.keySet()) {
                            // Example: input [A VOD, B TV] with a reply of channellist [B] and
                            // vodlist [A] fills viewMap {0:A, 1:B}, giving [A, B].
                            array.put(viewMap.get(index));
                        }
                    } else {
                        // A reply that did not parse yields null, which callers can tell apart
                        // from an empty match list.
                        array = null;
                    }
                    if (callback != null) {
                        callback.onResult(array);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onResult(null);
            }
        }
        return apiClient;
    }

    /**
     * 获取内容详情
     */
    public ApiClient fetchDetail(JSONObject content, final JsonObjectCallback callback) {
        // Reports null without sending when content is null, has neither id nor ID, has no type or
        // contentType, or has a type not listed in the switch.
        if (content == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        }

        String contentId = content.optString("id");
        if (contentId.isEmpty())
            contentId = content.optString("ID");


        String type = content.optString("type");
        if (type.isEmpty())
            type = content.optString("contentType");
        if (contentId.isEmpty() || type.isEmpty()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        }

        String vodIds = "";
        String liveIds = "";
        String catchupIds = "";

        // Unlike fetchDetails, "CHANNEL" is accepted here as a live type.
        switch (type) {
            case "VOD":
            case "SVOD":
            case "TVOD":
            case "VIDEO_VOD":
                vodIds = vodIds.concat(contentId);
                break;
            case "TV":
            case "CHANNEL":
            case "VIDEO_CHANNEL":
                liveIds = liveIds.concat(contentId);
                break;
            case "PROGRAM":
            case "CATCHUP":
                catchupIds = catchupIds.concat(contentId);
                break;

        }

        String url = BackendProxy.buildServiceUrl("/ContentDetail");
        JSONObject postData = new JSONObject();
        if (!vodIds.isEmpty()) {
            JsonUtils.putString(postData, "vod", vodIds);
        }

        if (!liveIds.isEmpty()) {
            JsonUtils.putString(postData, "channel", liveIds);
        }

        if (!catchupIds.isEmpty()) {
            JsonUtils.putString(postData, "playbill", catchupIds);

        }

        ApiClient apiClient = null;
        if (postData.length() != 0) {
            apiClient = LoaderFactory.createWithJson(url, postData, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String result) {
                    JSONObject object = JsonUtils.parseObject(result);
                    if (object != null) {
                        JSONArray playArray = object.optJSONArray("playbilllist");
                        JSONArray liveArray = object.optJSONArray("channellist");
                        JSONArray vodArray = object.optJSONArray("vodlist");

                        JSONObject view = null;

                        // Only the first element of the first non-empty list is reported, checked
                        // as playbill, then channel, then vod.
                        if (playArray != null && playArray.length() > 0) {
                            view = playArray.optJSONObject(0);
                            if (callback != null) {
                                callback.onResult(view);
                            }
                            return;
                        }

                        if (liveArray != null && liveArray.length() > 0) {
                            view = liveArray.optJSONObject(0);
                            if (callback != null) {
                                callback.onResult(view);
                            }
                            return;
                        }

                        if (vodArray != null && vodArray.length() > 0) {
                            view = vodArray.optJSONObject(0);
                            if (callback != null) {
                                callback.onResult(view);
                            }
                            return;
                        }
                    }

                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onResult(null);
            }
        }
        return apiClient;
    }

    /**
     * 播放心跳
     */
    public ApiClient sendHeartbeat(ContentModel content, String id, final JsonObjectCallback callback) {
        // A null content reports null without sending a heartbeat.
        if (content == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        }
        String contentId = content.getId();
        String contentType = content.getContentTypeName();
        // A program whose id is "-1" or empty is reported under its channel: the channel object is
        // wrapped in a temporary ContentModel to read the channel id and type name. A null id
        // skips this substitution.
        if (content.isProgram() && contentId != null && (contentId.equals("-1") || contentId.isEmpty())) {
            ContentModel channelModel = new ContentModel();
            channelModel.content = content.getChannel();
            contentId = channelModel.getChannelId();
            contentType = channelModel.getContentTypeName();
        }

        if (content.isRecorderContent()) {
            content.getRecorderContent();
        }

        String url = BackendProxy.buildServiceUrl("/PlayHeartbit");
        JSONObject postData = new JSONObject();
        JsonUtils.putString(postData, "contentId", contentId);
        JsonUtils.putString(postData, "contentType", contentType);
        // An explicit id argument is used as mediaId; null falls back to the content's playable
        // media id.
        JsonUtils.putString(postData, "mediaId", id == null ? content.getPlayableMediaId() : id);

        ApiClient apiClient = LoaderFactory.createWithJson(url, postData, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                JSONObject object = JsonUtils.parseObject(result);
                if (callback != null) {
                    callback.onResult(object);
                }
            }
        });
        return apiClient;

    }

    /**
     * 评分
     */
    public ApiClient rateContent(String contentid, String contenttype, int grade, final JsonObjectCallback callback) {
        // The grade is sent as "score".
        JSONObject params = new JSONObject();
        // A null id or type returns null without calling the callback.
        if (contentid == null || contenttype == null) {
            return null;
        }
        JsonUtils.putString(params, "contentid", contentid);
        JsonUtils.putString(params, "contenttype", contenttype);
        JsonUtils.putInt(params, "score", grade);

        ApiClient apiClient = LoaderFactory.createWithJson(BackendProxy.buildServiceUrl(
                "/ScoreContent"), params, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        // The callback fires only for a parsed reply with retcode 0; a null or
                        // unparsed reply, a missing retcode, or a non-zero retcode (only logged)
                        // leaves it silent.
                        if (result == null)
                            return;
                        JSONObject jsonObject = JsonUtils.parseObject(result);
                        if (jsonObject != null && jsonObject.has("retcode")) {
                            int res = jsonObject.optInt("retcode");
                            if (res == 0) {
                                Logger.debug("DEBUG:", "Success" + jsonObject.optInt("retcode"));
                                if (callback != null) {
                                    callback.onResult(jsonObject);
                                }
                            } else {
                                Logger.debug("DEBUG:", "rateContent:" + jsonObject.optInt("retcode"));
                            }
                        }
                    }
                });
        return apiClient;
    }

    // ==========================================
    // Profile login and PIN check
    // ==========================================

    public void login(ProfileModel profile, String password, boolean isHashed, JsonObjectCallback callback) {
        // Passes all arguments through unchanged; unlike verifyPin, no ApiClient is returned.
        profileManager.switchProfile(profile, password, isHashed, callback);
    }

    public ApiClient verifyPin(String password, boolean isPlainText, JsonObjectCallback callback) {
        // Returns the ApiClient from checkPassword with the arguments unchanged.
        return profileManager.checkPassword(password, isPlainText, callback);
    }

    // ==========================================
    // Other names of the detail and cache calls
    // ==========================================

    public ApiClient getContentDetails(JSONObject content, JsonObjectCallback callback) {
        // Each method from here on forwards unchanged to fetchDetail, fetchDetails, getChildren or
        // getListById, so it shares that method's handling of null, empty and unlisted-type input.
        return fetchDetail(content, callback);
    }

    public ApiClient fetchContent(JSONObject content, JsonObjectCallback callback) {
        return fetchDetail(content, callback);
    }

    public ApiClient fetchContentDetails(JSONArray contents, JsonArrayCallback callback) {
        return fetchDetails(contents, callback);
    }

    public ApiClient fetchContentInfo(JSONArray contents, JsonArrayCallback callback) {
        return fetchDetails(contents, callback);
    }

    public ApiClient fetchContents(JSONArray contents, JsonArrayCallback callback) {
        return fetchDetails(contents, callback);
    }

    public ApiClient fetchItems(JSONArray contents, JsonArrayCallback callback) {
        return fetchDetails(contents, callback);
    }

    public ApiClient fetchLastViewed(JSONArray contents, JsonArrayCallback callback) {
        return fetchDetails(contents, callback);
    }

    public ApiClient fetchPrograms(JSONArray contents, JsonArrayCallback callback) {
        return fetchDetails(contents, callback);
    }

    public ApiClient loadContents(JSONArray contents, JsonArrayCallback callback) {
        return fetchDetails(contents, callback);
    }

    public ApiClient loadDetails(JSONArray contents, JsonArrayCallback callback) {
        return fetchDetails(contents, callback);
    }

    public ApiClient loadUrls(JSONArray contents, JsonArrayCallback callback) {
        return fetchDetails(contents, callback);
    }

    public ApiClient resolveContents(JSONArray contents, JsonArrayCallback callback) {
        return fetchDetails(contents, callback);
    }

    public ApiClient purchase(JSONArray contents, JsonArrayCallback callback) {
        return fetchDetails(contents, callback);
    }

    /**
     * Reads the children array stored by cacheContent.
     */
    public JSONArray getCachedSeasons(String id) {
        return getChildren(id);
    }

    /**
     * Reads listsById, which cacheList fills.
     */
    public JSONArray getCachedSeasonsFallback(String id) {
        return getListById(id);
    }

    /**
     * Overload for a single object; it goes to fetchDetail and yields one view, not an array.
     */
    public ApiClient fetchDetails(JSONObject content, JsonObjectCallback callback) {
        return fetchDetail(content, callback);
    }
}
