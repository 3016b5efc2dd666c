/*
 * Classifies content into an AuthorizationType for playback and sends Authorization requests to
 * the backend. getAuthorizationType(JSONObject) runs quick local checks and hands channels and
 * programs to the private ContentModel overload, which checks device, channel filter, preview,
 * subscription, lock and rating in turn. authorizeContentOptions derives a content id, type and
 * business type, then sends one Authorization request, or a batch with one request per media file,
 * and tags each response with its mediaId. getTimeOrMonthList uses the same request in EDS mode to
 * fetch time or month lists. loadRatingList fills idNameMap and ratingArray, which stay null until
 * storeRatingList first runs.
 */
package ae.quavivik.elifeon.backend.managers;

import ae.quavivik.elifeon.model.ContentModel;

import menu.MenuManager;
import menu.ProfileModel;

import app.api.ApiClient;
import app.api.LoaderFactory;
import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;

import util.JsonUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationManager {

    /**
     * Name/value rating entries, kept in the order the server listed them.
     */
    private JSONArray ratingArray;
    /**
     * Rating id to rating name, rebuilt on every storeRatingList call.
     */
    private HashMap<String, String> idNameMap;
    
    /**
     * IGNORE is the default when no check applies, so callers must treat it as a non-restricting
     * result.
     */
    public enum AuthorizationType {
        AUTHORIZED,
        UNAUTHORIZED,
        LOCKED,
        LOW_RATED,
        OUTSIDE_FILTER,
        WATCH_AND_BUY_SUPPORT,
        SUBSCRIBED_NPVRPACKAGE,
        UNSUBSCRIBED_NPVRPACKAGE,
        
        SUBSCRIBE_ONLINE,
        ISP_RESTRICTION,
        GEO_RESTRICTION,
        DEVICE_RESTRICTION,
        TRANSFERRED_CONTENT,
        CONTENT_DOWNLOAD,
        CATCHUP_NOT_SUPPORTED,
        
        IGNORE
    }

    /**
     * The first matching branch wins. Content is rated low when the profile's numeric level is
     * below the content's rating id, e.g. level "12" with rating 18 gives LOW_RATED. profileModel
     * must be non-null for the previewable EDS and subscribed branches.
     */
    private AuthorizationType getAuthorizationType(ContentModel contentObject, ProfileModel profileModel) {
        String channelId = "";
        AuthorizationType type = AuthorizationType.IGNORE;
        if (contentObject == null) {
            type = AuthorizationType.UNAUTHORIZED;
        } else if (!contentObject.isDeviceAllowed() || !BackendProxy.getInstance().channelService.isChannelSupported(contentObject.getChannelId())) {
            type = AuthorizationType.DEVICE_RESTRICTION;
        } else if (!BackendProxy.getInstance().channelService.isInChannelFilter(contentObject.getChannelId())) {
            type = AuthorizationType.OUTSIDE_FILTER;
        } else if (contentObject.isPreviewable()) {
            // Outside EDS mode, previewable content skips the lock and rating checks entirely.
            if (BackendProxy.isEdsMode()) {
                if (profileModel.isChannelLocked(contentObject.getChannelId())) {
                    type = AuthorizationType.LOCKED;
                } else {
                    try {
                        if (Integer.parseInt(profileModel.getLevels()) < contentObject.getRatingId()) {
                            type = AuthorizationType.LOW_RATED;
                        } else {
                            type = AuthorizationType.WATCH_AND_BUY_SUPPORT;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        type = AuthorizationType.WATCH_AND_BUY_SUPPORT;
                    }
                }
            } else {
                type = AuthorizationType.WATCH_AND_BUY_SUPPORT;
            }
        } else if (contentObject.isSubscribed()) {
            if (profileModel.isChannelLocked(contentObject.getChannelId())) {
                type = AuthorizationType.LOCKED;
            } else {
                try {
                    if (Integer.parseInt(profileModel.getLevels()) < contentObject.getRatingId()) {
                        type = AuthorizationType.LOW_RATED;
                    } else {
                        type = AuthorizationType.AUTHORIZED;
                    }
                } catch (NumberFormatException e) {
                    // As in the preview branch, an unparsable level lets subscribed content
                    // through as AUTHORIZED.
                    e.printStackTrace();
                    type = AuthorizationType.AUTHORIZED;
                }
            }
        } else {
            // Unsubscribed, non-previewable content is only playable as transferred content; a
            // null productManager means UNAUTHORIZED.
            channelId = contentObject.getChannelId();
            if (BackendProxy.getInstance().productManager != null && BackendProxy.getInstance().productManager.isTransferredContent(channelId)) {
                type = AuthorizationType.TRANSFERRED_CONTENT;
            } else {
                type = AuthorizationType.UNAUTHORIZED;
            }
        }
        return type;
    } // end getAuthorizationtype(content) function

    /**
     * Posts the four fields to the /Authorization URL and returns the loader's client, or null if
     * building the body throws. The callback runs later from the loader. It is never called when
     * the response string is null, gets null when the body does not parse, and is skipped for the
     * filtered retcodes, so callers must not wait on it unconditionally.
     */
    public ApiClient requestAuthorization(final String contentId, final String contentType, final int businessType, final int isReturnProduct, final JsonObjectCallback callback) {
        JSONObject param = null;
        String url = null;
        try {

            param = new JSONObject();
            param.put("contentid", contentId);
            param.put("contenttype", contentType);
            param.put("businesstype", businessType);
            param.put("isReturnProduct", isReturnProduct);
            url = BackendProxy.getInstance().getJsonUrlInstance("/Authorization");

            return LoaderFactory.createWithJson(url, param, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String s) {
                    if (s != null) {
                        JSONObject obj = JsonUtils.parseObject(s);
                        // retcodes -2 and -3 are not passed on to the caller
                        if (obj == null || !obj.has("retcode") || ( obj.optInt("retcode") != -2 && obj.optInt("retcode") != -3)) {
                            if (callback != null) {
                                callback.onResult(obj);
                            }
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With null content the callback gets null immediately and no request is made. Outside EDS
     * mode the product manager supplies the time list; in EDS mode an Authorization request with
     * isReturnProduct 1 carries the list.
     */
    public ApiClient getTimeOrMonthList(JSONObject content, final JsonArrayCallback callback) {
        if (content == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        } else {
            // A fresh ContentModel wraps the JSON so the content id, type and business type are
            // read from it.
            final ContentModel model = new ContentModel();
            model.content = content;

            if (!BackendProxy.isEdsMode()) {
                return BackendProxy.getInstance().productManager.getTimeList(model, new JsonArrayCallback() {
                    @Override
                    public void onResult(JSONArray array) {
                        if (callback != null) {
                            callback.onResult(array);
                        }
                    } // end onResult(result) function
                });
            } else {
                final String contentId = model.getContentIdString();
                final String contentType = model.getContentTypeName();
                final int businessType = getBusinessType(model);

                return BackendProxy.getInstance().authorizationManager.requestAuthorization(contentId, contentType, businessType, 1, new JsonObjectCallback() {
                    @Override
                    public void onResult(JSONObject obj) {
                        if (obj != null) {
                            // The condition below decides between error and list. Retcode 0,
                            // 117571586, 117571585 for previewable content now on air, and the
                            // three stream-limit codes when limits are ignored fall through to
                            // list extraction; any other code becomes the error array. A null
                            // callback also falls through, and the later branches check it again.
                            int retCode = obj.optInt("retcode");
                            // any other retcode is handed to the caller as a one-element array
                            if (retCode != 0
                                    && (retCode != 117571585 || !model.isNowOnAir() || !model.isPreviewable())
                                    && retCode != 117571586
                                    && (!BackendProxy.getInstance().isStreamLimitIgnored() || retCode != 85983372
                                        && retCode != 85983859 && retCode != 85983858)
                                    && callback != null) {
                                JSONArray array = new JSONArray();
                                JsonUtils.addToArray(array, obj);
                                callback.onResult(array);
                            } else if (obj.has("timelist") && obj.optJSONArray("timelist").length() > 0) {
                                if (callback != null) {
                                    callback.onResult(obj.optJSONArray("timelist"));
                                }
                            } else if (obj.has("monthlist") && obj.optJSONArray("monthlist").length() > 0) {
                                if (callback != null) {
                                    callback.onResult(obj.optJSONArray("monthlist"));
                                }
                            } else {
                                if (callback != null) {
                                    callback.onResult(null);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onResult(null);
                            }
                        }
                    }
                });
            } // end else of edsmode checking
        }
    }

    /**
     * Maps playback state to the numeric business type sent in Authorization requests. On air
     * gives 2, or 4 with pause-live; expired before recording ends gives 5; recording ended gives
     * 8; anything else gives 0. authorizeContentOptions repeats this mapping inline and adds 7 for
     * VAS.
     */
    public int getBusinessType(ContentModel model) {
        int bt = 0;
        if (model.isNowOnAir()) {
            bt = 2;
            if (model.isPauseLiveTv()) {
                bt = 4;
            }
        } else if (model.isExpired() && !model.isRecordingEnded()) {
            bt = 5;
        } else if (model.isRecordingEnded()) {
            bt = 8;
        }
        return bt;
    }

    /**
     * Uses both options off, so media files are authorized individually and expired content is not
     * redirected to its channel.
     */
    public ApiClient authorizeContent(final ContentModel model, final JsonObjectCallback callback) {
        return authorizeContentOptions(model, callback, false, false);
    }

    /**
     * Null models, offline content outside kids mode, and packages or NPVR packages get a
     * synchronous null callback and a null return. All other content is authorized through the
     * request model m, which may hold the channel in place of the content.
     */
    public ApiClient authorizeContentOptions(final ContentModel model, final JsonObjectCallback callback, boolean doNotLoadMediaList, boolean useLiveChannelForExpired) {
        ApiClient client = null;
        final ContentModel m = new ContentModel();
        String contentId = "";
        String contentType = "";
        int businessType = 0;
        if (model == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return client;
        }
        if (model.isOfflineContent() && !MenuManager.getInstance().isKidsMode()) {
            if (callback != null) {
               callback.onResult(null);
            }
            return null;
        }

        if (model.isPackage() || model.isNpvrPackage()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        }

        // Upcoming content has nothing to play yet, so its channel is authorized instead.
        if (model.isUpcoming()) {
            m.content = model.getChannel();
        } else {
            m.content = model.content;
        }
        // placeholder programs in EDS mode are authorized through their channel
        if(BackendProxy.isEdsMode() && model.isPlaceholderProgram()){
            m.content = model.getChannel();
        }
        contentId = m.getContentIdString();
        contentType = m.getContentTypeName();

        // Business type is derived from m, so for upcoming or placeholder content it reflects the
        // channel's state.
        if (m.isNowOnAir()) {
            businessType = m.isPauseLiveTv() ? 4 : 2;
        } else if (m.isExpired() && !m.isRecordingEnded()) {
            businessType = 5;
        } else if (m.isRecordingEnded()) {
            businessType = 8;
        } else if (contentType != null && contentType.equals("VAS")) {
            businessType = 7;
        }

        // Expired content is authorized as the live channel with business type 2, whatever was
        // derived above.
        if (useLiveChannelForExpired && m.isExpired()) {
            m.content = model.getChannel();
            contentId = m.getContentIdString();
            contentType = m.getContentTypeName();
            businessType = 2;
        }

        // Media files come from the original model, not m, even when m now holds the channel.
        JSONArray mediaFiles = model.getMediaFiles();
        // Without media files, or when told not to load them, the single response is passed on
        // unchanged.
        if (doNotLoadMediaList || mediaFiles == null || mediaFiles.length() < 1) {
            client = BackendProxy.getInstance().authorizationManager.requestAuthorization(contentId, contentType, businessType, 1, new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject result) {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                } // end onResult(result) function
            });

        } else {

            final int len = mediaFiles.length();

            // One media file still uses a single request, but the result is wrapped as
            // {responseList:[{name:"Authorization", msg:result}]} with mediaId added, matching the
            // batch shape. A null result leaves the callback uncalled.
            if (len == 1) {
                final String mediaId = mediaFiles.optJSONObject(0).optString("id");
                client = BackendProxy.getInstance().authorizationManager.requestAuthorization(contentId, contentType, businessType, 1, new JsonObjectCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        if (result != null) {
                            JsonUtils.putString(result, "mediaId", mediaId);
                            JSONObject resp = new JSONObject();
                            JsonUtils.putString(resp, "name", "Authorization");
                            JsonUtils.putObject(resp, "msg", result);
                            JSONArray respList = new JSONArray();
                            respList.put(resp);

                            JSONObject obj = new JSONObject();
                            JsonUtils.putArray(obj, "responseList", respList);

                            if (callback != null) {
                                callback.onResult(obj);
                            }
                        }
                    } // end onResult(result) function
                });
            } else {
                // Each media file gets its own batch entry carrying the same content fields plus
                // its mediaId.
                final JSONArray requests = new JSONArray();
                for (int i = 0; i < len; i++) {
                    final String mediaId = mediaFiles.optJSONObject(i).optString("id");
                    JSONObject param = new JSONObject();
                    JsonUtils.putString(param, "contentid", contentId);
                    JsonUtils.putString(param, "contenttype", contentType);
                    JsonUtils.putInt(param, "businesstype", businessType);
                    JsonUtils.putInt(param, "isReturnProduct", 1);
                    JsonUtils.putString(param, "mediaId", mediaId);
                    requests.put(BackendProxy.getInstance().buildBatchRequest("Authorization", param));
                }

                client = BackendProxy.getInstance().executeBatchJson(requests, new JsonObjectCallback() {
                    @Override
                    public void onResult(JSONObject obj) {
                        if (obj != null && obj.optJSONArray("responseList") != null) {
                            JSONArray respList = obj.optJSONArray("responseList");
                            // mediaIds are copied back by position, the i-th response taking the
                            // i-th request's id, and only when the counts match. Otherwise obj
                            // goes to the callback untouched, including when it is null.
                            if (respList != null && respList.length() > 0 && respList.length() == requests.length()) {
                                int len = respList.length();
                                for (int i =0; i < len; i++) {
                                    // The mediaId is read back from the "param" object of the
                                    // matching batch request.
                                    JsonUtils.putString(respList.optJSONObject(i).optJSONObject("msg"),
                                            "mediaId", requests.optJSONObject(i).optJSONObject("param").optString("mediaId"));
                                }
                            }
                        }

                        if (callback != null) {
                            callback.onResult(obj);
                        }
                    } // end onResult(obj) function
                });

            }
        }

        return client;
    }


    /**
     * The server sends ids and names as parallel comma-separated strings, e.g. idlist "1,2" and
     * namelist "x,y" become entries 1→x and 2→y. A missing list passes null, which empties both
     * stored structures. A null response or unparsable body leaves them as they were.
     */
    public void loadRatingList() {
        LoaderFactory.createWithJson(BackendProxy.buildServiceUrl("/RatingList"), null, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String s) {
                if (s != null) {
                    JSONObject obj = JsonUtils.parseObject(s);
                    if (obj != null) {
                        String idList = JsonUtils.getString(obj, "idlist");
                        String nameList = JsonUtils.getString(obj, "namelist");
                        String id[] = null;
                        String names[] = null;
                        if(idList != null) {
                            id = idList.split(",");
                        }
                        if(nameList != null) {
                            names = nameList.split(",");
                        }
                        storeRatingList(id, names);
                    }
                }
            }
        });
    }

    /**
     * Both structures are replaced on each call. names must have at least as many entries as ids,
     * and extra names are ignored. A repeated id keeps its last name in the map but appears twice
     * in the array.
     */
    public void storeRatingList(String[] ids, String[] names) {
        idNameMap = new HashMap<String, String>();
        ratingArray = new JSONArray();
        if (ids != null && names != null) {
            for (int i = 0, size = ids.length; i < size; i++) {
                idNameMap.put(ids[i], names[i]);
                JSONObject obj = new JSONObject();
                JsonUtils.putString(obj, "name", names[i]);
                JsonUtils.putString(obj, "value", ids[i]);
                JsonUtils.addToArray(ratingArray, obj);
            }
        }
    }

    public JSONArray getRatingArray() {
        return ratingArray;
    }

    /**
     * Returns an empty string both before the list is loaded and for an unknown id.
     */
    public String getRatingName(String id) {
        if (idNameMap != null) {
            if (idNameMap.containsKey(id)) {
                return idNameMap.get(id);
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Null JSON gives UNAUTHORIZED. Expired non-TVOD content is rejected before any other check,
     * channels and programs go to the profile-based overload, and other content falls through to
     * the package, device and rating checks.
     */
    public AuthorizationType getAuthorizationType(JSONObject jsonObject) {
        if (jsonObject == null) {
            return AuthorizationType.UNAUTHORIZED;
        }
        // All checks below read from the object returned by ContentModel.getInstance(), whose
        // content is replaced here.
        ContentModel contentObject = ContentModel.getInstance();
        contentObject.content = jsonObject;
        AuthorizationType type = AuthorizationType.IGNORE;

        ProfileModel profileModel = BackendProxy.getInstance().accountInfo;

        if (contentObject.isExpired() && !contentObject.isTvodContent()) {
            return AuthorizationType.CATCHUP_NOT_SUPPORTED;
        }
        if (contentObject.isChannel()) {
            // Without an account profile a channel is not classified and returns IGNORE.
            return profileModel != null ? getAuthorizationType(contentObject, profileModel) : type;
        }
        // A program is judged by its channel's content object.
        if (contentObject.isProgramOnly()) {
            String channelId = contentObject.getChannelId();
            JSONObject obj = BackendProxy.getInstance().channelService.getContentObject(channelId);
            // When the channel cannot be found, the recursive call with null returns UNAUTHORIZED.
            if (obj == null) {
                return getAuthorizationType(obj);
            }
            contentObject.content = obj;
            if (profileModel != null) {
                return getAuthorizationType(contentObject, profileModel);
            }
            // no profile: restore the original content and continue with the generic checks
            contentObject.content = jsonObject;
        }
        if (contentObject.isNpvrPackage()) {
            if (contentObject.isSubscribed()) {
                return AuthorizationType.SUBSCRIBED_NPVRPACKAGE;
            }
            return AuthorizationType.UNSUBSCRIBED_NPVRPACKAGE;
        }
        if (!contentObject.isDeviceAllowed()) {
            return AuthorizationType.DEVICE_RESTRICTION;
        }
        if (profileModel == null) {
            return type;
        }
        try {
            // For example, level "18" with rating id 12 returns IGNORE, and with rating id 21
            // returns LOW_RATED. An unparsable level also returns IGNORE.
            if (Integer.parseInt(profileModel.getLevels()) >= contentObject.getRatingId()) {
                return type;
            }
            return AuthorizationType.LOW_RATED;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return AuthorizationType.IGNORE;
        }
    }


    /**
     * Without a callback the result is reachable only through the returned client.
     */
    public ApiClient authorize(ContentModel model) {
        return authorizeContent(model, null);
    }

    /**
     * Forwards every argument, so both options apply to the request.
     */
    public ApiClient checkPlayback(ContentModel model, JsonObjectCallback callback, boolean doNotLoadMediaList, boolean useLiveChannelForExpired) {
        return authorizeContentOptions(model, callback, doNotLoadMediaList, useLiveChannelForExpired);
    }

    /**
     * Returns the same array as getRatingArray, which is null before any rating list is stored.
     */
    public JSONArray getRatingOptions() {
        return getRatingArray();
    }
}
