/*
 * Keeps, per profile id, the array of content objects the backend reports as locked, and keeps the
 * backend in step with it. fetchLocks fills the cache from /GetLock. updateLocks sends one batch
 * of ADD and DELETE jobs to /ExecuteBatch and replaces the cache only when the batch succeeds.
 * unlockAll sends a single DELETE for every cached id. Ids are resolved through getNoneCircularId,
 * so a program is locked and unlocked by its channel id rather than its own, and every lock
 * request uses the content type VIDEO_CHANNEL.
 */
package app.backend;

import ae.quavivik.elifeon.model.ContentModel;

import android.text.TextUtils;

import menu.ProfileModel;
import app.api.ApiClient;
import app.api.LoaderFactory;
import app.callbacks.JsonObjectCallback;
import util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelLockManager {

    // locked contents per profile id
    private HashMap<String, JSONArray> lockedChannels;

    /**
     * Returns the id a lock is keyed by: the entry's own "id", or the channel id for content that
     * resolves to a program with a non-null channel id. Null content gives null, and so does an
     * entry without "id" that is not such a program.
     */
    private String getNoneCircularId(final JSONObject content) {
        String contentId = null;
        if (content == null) return null;
        if (content.has("id")) contentId = content.optString("id");
        // programs are locked through their channel id
        ContentModel contentModel = new ContentModel();
        contentModel.content = content;

        if (contentModel.getResolvedType().equals(ContentModel.ContentType.KProgram)) {
            String id = contentModel.getChannelId();
            if (id != null) {
                contentId = id;
            }
        }
        return contentId;
    }

    /**
     * Builds a new list of resolved ids for the profile, skipping entries that are not objects or
     * that resolve to no id. Null means nothing is cached for the profile. updateLocks removes
     * items from the returned list, which is a fresh list, so the cache is untouched.
     */
    private ArrayList<String> getLockedIds(String profileId) {
        if (lockedChannels == null) return null;
        if (profileId == null) return null;
        if (!lockedChannels.containsKey(profileId)) return null;


        ArrayList<String> ret = new ArrayList<>(); // id's of locked channels
        JSONArray array = lockedChannels.get(profileId);
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            String id = getNoneCircularId(jo);
            if (id != null) {
                ret.add(id);
            }
        }
        return ret;
    }

    /**
     * Returns the cached array itself, not a copy, or null under the same conditions as
     * getLockedIds.
     */
    private JSONArray getLockedArray(String profileId) {
        if (lockedChannels == null) return null;
        if (profileId == null) return null;
        if (!lockedChannels.containsKey(profileId)) return null;
        return lockedChannels.get(profileId);
    }

    /**
     * Stores locks for the profile at the given position in the profile list. An index past the
     * end of the list, or a profile without an id, stores nothing, although the map has already
     * been created.
     */
    public void setLockAt(JSONArray jsonArray, int profileIndex) {
        if (lockedChannels == null) {
            lockedChannels = new HashMap<>();
        }


        ArrayList<ProfileModel> list = BackendProxy.getInstance().profileListManager.getProfiles();
        if (list == null || list.size() == 0 || list.size() <= profileIndex) return;
        String profileId = list.get(profileIndex).getId();
        if (profileId == null) return;

        JSONArray lockedChannelArray = jsonArray;
        // Null or empty input is stored as a fresh empty array, so the profile still counts as
        // loaded.
        if (lockedChannelArray != null && lockedChannelArray.length() > 0) {
            lockedChannels.put(profileId, lockedChannelArray);
        } else {
            lockedChannels.put(profileId, new JSONArray());
        }

    }


    public void setLock(JSONArray jsonArray, String profileId) {
        if (profileId == null) return;
        if (lockedChannels == null) lockedChannels = new HashMap<>();


        // As in setLockAt, a non-empty array is kept by reference, so later changes the caller
        // makes to it show in the cache.
        if (jsonArray != null && jsonArray.length() > 0) {
            lockedChannels.put(profileId, jsonArray);
        } else {
            lockedChannels.put(profileId, new JSONArray());
        }

    }


    /**
     * Returns the loader's ApiClient when a request was sent. It returns null when the profile has
     * no cached lock ids, and in that case the callback gets null before this method returns. The
     * cache itself is not changed here.
     */
    public ApiClient unlockAll(String profileId, final JsonObjectCallback callback) {


        JSONArray ja = new JSONArray();
        ArrayList<String> values = new ArrayList<>();
        JSONArray contentTypes = new JSONArray();

        JSONArray lockedArray = getLockedArray(profileId); // old
        if (lockedArray != null) {
            for (int i = 0; i < lockedArray.length(); i++) {
                JSONObject content = lockedArray.optJSONObject(i);
                String id = getNoneCircularId(content);
                if (id == null) break;
                values.add(id);
                ja.put(id);

                contentTypes.put("VIDEO_CHANNEL");
            }
        }

        if (values.size() > 0) {

            // All ids go in one DELETE request as a comma-joined list; for example, ids 12 and 40
            // give contentid "12,40".
            String allValues = TextUtils.join(",", values);
            JSONObject input = new JSONObject();
            JsonUtils.putString(input, "action", "DELETE");
            if (allValues != null)
                JsonUtils.putString(input, "contentid", allValues);
            JsonUtils.putString(input, "contenttype", "VIDEO_CHANNEL");
            if (profileId != null) JsonUtils.putString(input, "profileId", profileId);

            String _url = BackendProxy.getInstance().getServiceUrl("/LockManagement");
            return LoaderFactory.createWithJson(_url, input, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String result) {
                    // The callback gets null for no reply or one that does not parse; otherwise it
                    // gets the parsed reply, whatever its retcode.
                    if (result == null) {
                        if (callback != null) callback.onResult(null);

                        return;
                    }
                    JSONObject response = JsonUtils.parseObject(result);
                    if (response == null) {
                        if (callback != null) callback.onResult(null);
                        return;
                    }

                    if (callback != null) {
                        callback.onResult(response);
                    }
                }
            });

        } else if (callback != null) {
            callback.onResult(null);
        }

        return null;
    }


    /**
     * Requests the profile's locks and caches them on reply. Nothing is passed back, so callers
     * read the result through the getters afterwards. A null profile id sends the request without
     * profileId.
     */
    public ApiClient fetchLocks(final String profileId) {

        String url = BackendProxy.getInstance().getServiceUrl("/GetLock");
        JSONObject input = new JSONObject();
        if (profileId != null) {
            JsonUtils.putString(input, "profileId", profileId);
        }
        JsonUtils.putInt(input, "count", -1);
        JsonUtils.putInt(input, "queryType", 0);

        return LoaderFactory.createWithJson(url, input, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result)  {
                // With no reply the cache is left as it was. A reply that does not parse, or that
                // lacks "locklist", caches an empty array for the profile.
                if (result == null) return;
                JSONObject jsonObject = JsonUtils.parseObject(result);
                if (jsonObject == null || (!jsonObject.has("locklist")) ) {
                    setLock(new JSONArray(), profileId);
                }
                else {
                    JSONArray array = JsonUtils.getJsonArray(jsonObject, "locklist");
                    setLock(array, profileId);
                }
            }
        });
    }


    /**
     * Returns the own "id" of each locked entry as a JSONArray, for callers that need JSON.
     */
    public JSONArray getLockedIdArray(String profileId) {
        if (lockedChannels == null) return null;
        if (profileId == null) return null;
        if (!lockedChannels.containsKey(profileId)) return null;


        // Unlike getLockedIds, this reads the raw "id" of each entry, so a locked program
        // contributes its own id and not its channel's.
        JSONArray retArray = new JSONArray();

        JSONArray array = lockedChannels.get(profileId);
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            if (jo != null && jo.has("id")) {
                retArray.put(jo.optString("id"));
            }
        }
        return retArray;
    }


    /**
     * Resets to an empty map rather than null, so every profile reads as never loaded until
     * fetchLocks or a setter runs.
     */
    public void clear() {
        lockedChannels = new HashMap<>();
    }


    /**
     * Makes the server's locks for the profile match contentArray and, on success, caches
     * contentArray as the new lock list. Returns the batch ApiClient, or whatever unlockAll
     * returns when contentArray is null or empty.
     */
    public ApiClient updateLocks(final JSONArray contentArray, final String profileId, final JsonObjectCallback callback) {
        if (contentArray == null || contentArray.length() == 0) {
            // When the unlock reply arrives, null included, the profile's cache is set to empty
            // before the callback gets that reply.
            return unlockAll(profileId, new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject jsonObject) {
                    setLock(new JSONArray(), profileId);
                    if (callback != null) callback.onResult(jsonObject);
                }
            });
        }
        final JSONArray lockedChanells = new JSONArray();


        // oldIds is a copy, so removing the ids matched below leaves only those the new list
        // dropped. Example: with A and B cached and B and C new, ADD jobs go out for B and C, and
        // A is left to be unlocked.
        final ArrayList<String> oldIds = getLockedIds(profileId); // ids locked before this update
        JSONArray jobArray = new JSONArray();
        for (int i = 0; i < contentArray.length(); i++) { // new ones
            JSONObject content = contentArray.optJSONObject(i);

            String id = getNoneCircularId(content);
            if (id == null) break;

            if (oldIds != null && oldIds.contains(id)) {
                oldIds.remove(id); // removes  old id if found
            }
            JSONObject single = new JSONObject();
            JsonUtils.putString(single, "action", "ADD");
            JsonUtils.putString(single, "contentid", id);
            JsonUtils.putString(single, "contenttype", "VIDEO_CHANNEL");
            if (profileId != null) JsonUtils.putString(single, "profileId", profileId);

            JSONObject job = BackendProxy.getInstance().buildBatchRequest("LockManagement", single);
            jobArray.put(job);
            // The original content objects are kept, not their resolved ids, so that on success
            // they become the new cache.
            lockedChanells.put(content);
        }


        // unlocking remaining (ie unlock all that user removed),
        // since oldIds still contains ids that are not in the current contentArray

        ArrayList<String> ids = new ArrayList<>();
        JSONArray contentTypes = new JSONArray();
        // Collects the cached ids still left in oldIds, in cache order, for a single DELETE job.
        JSONArray lockedArray = getLockedArray(profileId); // old
        if (lockedArray != null) {
            for (int i = 0; i < lockedArray.length(); i++) {
                JSONObject content = lockedArray.optJSONObject(i);
                String id = getNoneCircularId(content);
                if (id == null) break;
                if (oldIds != null && oldIds.contains(id)) {
                    ids.add(id);
                    contentTypes.put("VIDEO_CHANNEL");
                }
            }
        }

        if (ids.size() > 0) {

            String allValues = TextUtils.join(",", ids);
            JSONObject single = new JSONObject();
            JsonUtils.putString(single, "action", "DELETE");
            if (allValues != null)
                JsonUtils.putString(single, "contentid", allValues);
            JsonUtils.putString(single, "contenttype", "VIDEO_CHANNEL");
            if (profileId != null) JsonUtils.putString(single, "profileId", profileId);

            JSONObject job = BackendProxy.getInstance().buildBatchRequest("LockManagement", single);
            jobArray.put(job);

        }

        JSONObject input = new JSONObject();
        JsonUtils.putJsonArray(input, "requestList", jobArray);


        // Built with the static buildServiceUrl, unlike the other requests here, which use the
        // instance's getServiceUrl.
        String _url = BackendProxy.buildServiceUrl("/ExecuteBatch");

        return LoaderFactory.createWithJson(_url, input, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {


                if (result == null) {
                    if (callback != null) callback.onResult(null);

                    return;
                }
                JSONObject response = JsonUtils.parseObject(result);
                // No reply, one that does not parse, or one without "responseList" leaves the
                // cache unchanged and gives the callback null.
                if (response == null || !response.has("responseList")) {
                    if (callback != null) callback.onResult(null);
                    return;
                }

                // The batch counts as failed only if some item has a "msg" object with a non-zero
                // "retcode". Items without these, and an empty list, count as success.
                boolean isValidResponseItem = true;

                JSONArray responseList = response.optJSONArray("responseList");

                if (responseList != null && responseList.length() > 0) {
                    for (int i = 0; i < responseList.length(); i++) {
                        JSONObject responseItem = responseList.optJSONObject(i);
                        if (responseItem == null) continue;

                        if (responseItem.has("msg")) {
                            JSONObject msg = responseItem.optJSONObject("msg");

                            if (msg != null && msg.has("retcode")) {
                                int retCode = msg.optInt("retcode");
                                if (retCode != 0) {
                                    isValidResponseItem = false;
                                    break;
                                }
                            }
                        }


                    }
                }

                // Only a successful batch replaces the cache with the new content objects. On
                // failure the old cache stays and the callback gets null.
                if (isValidResponseItem) {
                    setLock(lockedChanells, profileId);
                    if (callback != null) callback.onResult(response);
                } else {
                    if (callback != null) callback.onResult(null);
                }


            }
        });


    }


}
