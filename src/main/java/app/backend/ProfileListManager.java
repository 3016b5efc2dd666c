/*
 * Keeps the signed-in account's profiles in memory and wraps the backend calls that read and
 * change them. queryProfiles fetches the list, and loadProfiles indexes it by id, name, lowercased
 * login name and subscriber id. querySubscribers then fetches each profile's extended settings in
 * one batch and caches them in profileSettings, which later loads and the update methods read and
 * write. Setting writes go out as UpdateSubscriberEx extension entries whose keys are prefixed
 * with "HTML5_". The network methods report through a JsonObjectCallback, several of them with
 * null on failure. PIN checks compare a short code of the entered key with a profile's stored
 * password.
 */
package app.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import menu.MenuManager;
import menu.ProfileModel;
import app.callbacks.JsonObjectCallback;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util2.Md5Codes;
import app.api.ApiClient;
import app.api.LoaderFactory;
import util.JsonUtils;

public class ProfileListManager {

    /**
     * When set, this overrides the main profile as the result of findSelectedProfile.
     */
    public ProfileModel currentProfile = null;

    HashMap<String, ProfileModel> profilesById;
    /**
     * Keyed by subscriber id; profiles without one are left out.
     */
    public HashMap<String, ProfileModel> profilesByAlias;
    private HashMap<String, ProfileModel> profilesByName;
    /**
     * Keys are lowercased login names, so lookups must lowercase too, as findProfileByUsername
     * does.
     */
    public HashMap<String, ProfileModel> profilesByUsername;

    /**
     * The raw array last passed to loadProfiles; getProfileArray filters it and deleteProfile
     * prunes it.
     */
    private JSONArray profileJson;

    ArrayList<ProfileModel> profileList;

    /**
     * Maps a profile id to the password that loadProfiles assigns to that profile. clear() resets
     * it to null.
     */
    public HashMap<String, String> profileKeys;
    /**
     * Maps a profile id to its settings JSON. clear() leaves it in place, so loadProfiles can
     * still attach settings to the same ids after a reload.
     */
    public HashMap<String, JSONObject> profileSettings;


    public ProfileListManager() {
    }

    /**
     * Checks the PIN against the logged-in account or, when there is none, the first listed
     * profile. It is true only if that profile is the main one and its stored password equals the
     * short code of the key.
     */
    public boolean isActiveProfile(String secretKey) {

        ProfileModel activeProfile =  BackendProxy.getInstance().accountInfo;
        if(activeProfile == null && profileList != null && profileList.size() > 0){
            activeProfile = profileList.get(0);
        }

        return activeProfile != null && activeProfile.isMainProfile() && Md5Codes.shortCode(secretKey).equals(activeProfile.getPassword());
    }



    public boolean isSelectedProfile(String secretKey) {

        // Unlike isActiveProfile, this does not require the main profile: a set currentProfile is
        // checked as it is.
        ProfileModel activeProfile = findSelectedProfile();
        if(activeProfile != null){
            return Md5Codes.shortCode(secretKey).equals(activeProfile.getPassword());
        }

        return false;
    }

    public boolean isCurrentProfile(String secretKey){
        // Matches only the logged-in account, with no fallback and no main-profile rule.
        ProfileModel activeProfile = BackendProxy.getInstance().accountInfo;
        return activeProfile != null && Md5Codes.shortCode(secretKey).equals(activeProfile.getPassword());
    }

    /**
     * Its callers ask for the admin PIN (locked or low-rated content, nPVR and package cancels),
     * which is the main profile's whoever is watching.
     */
    public boolean verifyPin(String secretKey) {
        // The result depends on findSelectedProfile, so an explicitly set currentProfile is
        // checked in place of the main profile.
        return isSelectedProfile(secretKey);
    }

    public boolean checkCurrentPin(String secretKey) {
        return isCurrentProfile(secretKey);
    }

    public boolean checkAdminPin(String secretKey) {
        return isActiveProfile(secretKey);
    }


    /**
     * Returns currentProfile when it is set, otherwise the first main profile in list order. It
     * returns null when the list is null or empty or has no main profile.
     */
    public ProfileModel findSelectedProfile() {

        if(currentProfile != null){
            return currentProfile;
        }

        if (profileList != null && profileList.size()!=0){
            for(int i=0;i<profileList.size();i++){
                if (profileList.get(i).isMainProfile()){
                    return profileList.get(i);
                }
            }
        }
        return null;
    }

    public ProfileModel findProfileById(String profileId) {
        if (profilesById != null) {
            return profilesById.get(profileId);
        }
        return null;
    }

    public ProfileModel findProfileByName(String profileName) {
        if (profilesByName != null) {
            return profilesByName.get(profileName);
        }
        return null;
    }



    public ProfileModel findProfileByUsername( String username ) {
        if(username != null && !username.isEmpty()) {
            if (profilesByUsername != null) {
                // Lowercasing the key matches how loadProfiles stores login names, so "Alice" and
                // "alice" find the same profile.
                if(profilesByUsername.containsKey(username.toLowerCase())) {
                    return profilesByUsername.get(username.toLowerCase());
                }
            }
        }

        return null;
    }

    /**
     * In EDS mode a logged-in non-main account sees only its own entry, wrapped in a new
     * one-element array. The main account, and every account outside EDS mode, gets the whole
     * array.
     */
    public JSONArray getProfileArray() {
        if (BackendProxy.isEdsMode() && BackendProxy.getInstance().accountInfo != null) {
            if (BackendProxy.getInstance().accountInfo.isMainProfile()) {
                return profileJson;
            } else {
                // When no entry matches the account's id, the loop ends and the full array is
                // returned below.
                for (int i = 0; i < profileJson.length(); i++) {
                    if (JsonUtils.getObject(profileJson, i).optString("id").equals(BackendProxy.getInstance().accountInfo.getId())) {
                        JSONArray selectedProfile = new JSONArray();
                        JsonUtils.addObject(selectedProfile, JsonUtils.getObject(profileJson, i));
                        return selectedProfile;
                    }
                }
            }
        }
        return profileJson;
    }

    public ArrayList<ProfileModel> getProfileList() {
        return profileList;
    }

    public ArrayList<ProfileModel> getProfiles() {
        return getProfileList();
    }

    public ProfileModel getCurrentProfile() {
        return findSelectedProfile();
    }

    /** Forgets the profiles of the account that logged out. */
    public void clear() {
        currentProfile = null;
        profilesById = null;
        profilesByAlias = null;
        profilesByName = null;
        profilesByUsername = null;
        profileJson = null;
        profileList = null;
        profileKeys = null;
    }

    public boolean hasProfileId(String profileId) {
        if (profilesById != null) {
            return profilesById.containsKey(profileId);
        }
        return false;
    }

    /**
     * Unlike findProfileByName, the match ignores case, so "Kids" matches a stored "kids".
     */
    public boolean hasProfileName(String profileName) {
        if (profileName == null || profileName.isEmpty()) {
            return false;
        }
        if (profilesByName != null && profilesByName.size() > 0) {
            Set<String> keySet = profilesByName.keySet();
            for (String profile : keySet) {
                if (profileName.equalsIgnoreCase(profile)) {
                    return true;
                }

            }
        }
        return false;
    }



    /**
     * Rebuilds every lookup from a QueryProfile list. A null or empty input returns early and
     * keeps the previous profiles.
     */
    public void loadProfiles(JSONArray profiles) {
        if (profiles == null || profiles.length() == 0) {
            return;
        }

        int size = profiles.length();
        ArrayList<ProfileModel> profileArr = new ArrayList<>();
        // The maps are replaced before the loop, but profileList and profileJson are assigned only
        // after it, so both change together at the end.
        profilesByName = new HashMap<>();
        profilesById = new HashMap<>();
        profilesByUsername = new HashMap<>();
        profilesByAlias = new HashMap<>();
        String mainProfileUsername = null;

        for (int i = 0; i < size; i++) {

            JSONObject data = profiles.optJSONObject(i);

            if(data == null){
                continue;
            }

            ProfileModel profile = new ProfileModel();
            profile.accountData = data;

            // The password comes from profileKeys by id and may be null when the id has no entry.
            if(profileKeys != null){
                profile.setPasswordWithFlag(profileKeys.get(data.optString("id")), true);
            }

            //Set extended info
            if(profileSettings != null && profileSettings.containsKey(profile.getId())){
                profile.settingsData = profileSettings.get(profile.getId());
            }

            profileArr.add(profile);

            profilesById.put(profile.getId(), profile);
            // A later profile with a duplicate name replaces the earlier one in this map, while
            // both stay in the list.
            profilesByName.put(profile.getName(), profile);

            String subscriberId = profile.getSubscriberId();
            String username = profile.getLoginName();

            if(subscriberId != null) {
                profilesByAlias.put(subscriberId, profile);
            }

            if(username != null){
                // Only a non-empty login name of a main profile in EDS mode is remembered; if
                // several qualify, the last one wins.
                if (BackendProxy.isEdsMode() && !username.isEmpty() && profile.isMainProfile()) {
                    //Set username
                    mainProfileUsername = username;
                }
                profilesByUsername.put(username.toLowerCase(), profile);
            }

            //Selected profile
            if(profile.isMainProfile()){

            }
        }

        // That username is saved as the stored login name once the loop has finished.
        if(mainProfileUsername != null && !mainProfileUsername.isEmpty()) {
            PrefsHelper.putSecureStringLegacy("login_username", mainProfileUsername);
        }

        profileList = profileArr;
        profileJson = profiles;
    }



    /**
     * Posts type 1 to QueryProfile. A response with "profilelist" is loaded before the callback
     * runs, so the callback sees the updated maps.
     */
    public ApiClient queryProfiles(JsonObjectCallback callback) {


        String path = BackendProxy.buildJsonUrl("/QueryProfile");
        JSONObject input = new JSONObject();
        try {
            input.put("type", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return LoaderFactory.createWithJson(path, input, new ApiClient.ResultCallback() {

            @Override
            public void onResult(String jsonStr) {

                JSONObject json;

                if (jsonStr != null) {
                    Logger.debug("Profiles", jsonStr);
                    json = JsonUtils.parseObject(jsonStr);
                    if(json != null && json.has("profilelist")) {
                        JSONArray jsonProfiles = json.optJSONArray("profilelist");
                        loadProfiles(jsonProfiles);
                    }

                    // The callback gets the parsed object, which is null when the text is not
                    // valid JSON, even if no profiles were loaded.
                    if (callback != null) {
                        callback.onResult(json);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }

            }
        });
    }

    public ApiClient fetchProfiles(JsonObjectCallback callback) {
        return querySubscribers(callback);
    }

    public ApiClient refreshProfiles(JsonObjectCallback callback) {
        return queryProfiles(callback);
    }

    /**
     * Returns null without calling the callback when profiles have not been loaded yet.
     */
    public ApiClient querySubscribers(JsonObjectCallback callback){
        if(profileList == null) {
            return null;
        }

        //Build batch of requests
        JSONArray jsonArr = new JSONArray();
        int size = profileList.size();

        // The settings cache is reset here and refilled from the responses below.
        profileSettings = new HashMap<>();

        for(int i=0;i<size;i++){

            ProfileModel profile = profileList.get(i);
            if(profile == null){
                continue;
            }

            JSONObject input = new JSONObject();
            try {
                input.put("profileId", profile.getId());
                input.put("userType", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // One QuerySubscriberEx request per profile, batched into a single call.
            jsonArr.put(BackendProxy.getInstance().buildBatchRequest("QuerySubscriberEx", input));
        }

        return BackendProxy.getInstance().executeBatchJson(jsonArr, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {

                if (result != null) {

                    JSONArray responses = JsonUtils.getArray(result, "responseList");
                    if (responses != null) {

                        int size = responses.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject response = JsonUtils.getObject(responses, i);

                            String type = JsonUtils.getString(response, "name");
                            JSONObject msg = JsonUtils.getObject(response, "msg");

                            // Response i is applied to profileList entry i, so this relies on
                            // responses coming back in request order, one per profile.
                            if (type != null && type.equals("QuerySubscriberEx")) {
                                profileList.get(i).setExtendedInfo(msg);
                                profileSettings.put(profileList.get(i).getId(), profileList.get(i).settingsData);
                            }

                        }

                        // Channel lists are refreshed after settings change, because the settings
                        // hold locked and disabled channels.
                        BackendProxy.getInstance().channelService.refreshChannelList();
                    }
                }

                // Profile ids saved under "recentProfiles" get the default profile's channel lists
                // pushed to them before the caller is told.
                JSONArray recentDefaultProfileIds = JsonUtils.parseArray(PrefsHelper.getStringPref("recentProfiles"));
                if(recentDefaultProfileIds != null && recentDefaultProfileIds.length() > 0){
                    // When an update is actually sent, the caller's callback moves into this inner
                    // callback. A success clears the saved ids; a non-zero retcode or no response
                    // reports null.
                    if (updateRecentProfiles(recentDefaultProfileIds, new JsonObjectCallback() {
                        @Override
                        public void onResult(JSONObject json) {
                            if (json != null) {
                                if (!json.has("retcode") || json.optInt("retcode") == 0) {
                                    PrefsHelper.putString("recentProfiles", null);

                                    if (callback != null) {
                                        callback.onResult(json);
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
                    }) != null) {
                        // Return here so the callback is not called a second time with the batch
                        // result.
                        return;
                    }
                }

                if (callback != null) {
                    callback.onResult(result);
                }

            }
        });
    }



    /**
     * Posts an empty body to QuerySubscriber and passes the parsed reply, or null, to the
     * callback.
     */
    public ApiClient querySubscriber(JsonObjectCallback callback) {

        String url = BackendProxy.buildServiceUrl("/QuerySubscriber");
        JSONObject input = new JSONObject();

        return LoaderFactory.createWithJson(url, input, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                JSONObject payInfo = JsonUtils.parseObject(result);
                if (callback != null) {
                    callback.onResult(payInfo);
                }
            }
        });
    }

    //Add a new profile and copy settings to it
    public ApiClient addProfile(ProfileModel profile, JsonObjectCallback callback){

        String url = BackendProxy.buildServiceUrl("/AddProfile");

        // The profile's own account data is sent as the request body.
        JSONObject input = profile.accountData;

        return LoaderFactory.createWithJson(url, input, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                JSONObject response = JsonUtils.parseObject(result);

                // A reply with no retcode counts as success, the same as retcode 0.
                if (response != null && (!response.has("retcode") || response.optInt("retcode") == 0)) {

                    //Query all profiles
                    queryProfiles(new JsonObjectCallback() {
                        @Override
                        public void onResult(JSONObject result) {

                            //Add in settings for new profile
                            //Find new profile by name
                            ProfileModel next = profilesByName.get(profile.getName());
                            // The new profile is looked up by name in the maps that queryProfiles
                            // just rebuilt, because the id the server assigned is only known from
                            // that list.
                            if (next != null && !next.getId().isEmpty()) {

                                // For a kids profile the settings copy is skipped and the query
                                // result is reported straight away.
                                if (MenuManager.getInstance().isKidsProfile()) {
                                    if (callback != null) {
                                        callback.onResult(result);
                                    }
                                    return;
                                }

                                //Get current settings and apply
                                updateSubscriber(next.getId(), profile.settingsData, null, false);

                                //Update ext settings
                                next.settingsData = profile.getSettingsJson();

                                //Update password
                                next.setPasswordWithFlag(profile.getPassword(), true);

                                //Reset for resolving profile
                                profilesByName.put(profile.getName(), next);
                                // The name and id maps are pointed at the updated object again.
                                // The settings push above is not awaited.
                                profilesById.put(next.getId(), next);

                                if (profileKeys != null) {
                                    profileKeys.put(next.getId(), profile.getPassword());
                                }

                                if (profileSettings != null) {
                                    profileSettings.put(next.getId(), profile.settingsData);
                                }
                            }

                            if(callback != null){
                                callback.onResult(result);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onResult(response);
                    }
                }
            }
        });
    }

    /**
     * Returns without calling the callback when the id is unknown.
     */
    public void deleteProfile(String profileId, JsonObjectCallback callback) {
        String url = BackendProxy.buildServiceUrl("/DelProfile");
        JSONObject msg = new JSONObject();

        ProfileModel profile = findProfileById(profileId);
        if(profile == null){
            return;
        }

        //Remove from all lists
        profileList.remove(profile);
        // Local lists, maps and JSON are pruned before the server call and are not restored if it
        // fails.
        profilesByName.remove(profile.getName());
        profilesById.remove(profile.getId());

        String username = profile.getLoginName();
        String alias = profile.getSubscriberId();

        if(username != null && !username.isEmpty() && profilesByUsername != null) {
            profilesByUsername.remove(username.toLowerCase());
        }
        if(alias != null && !alias.isEmpty() && profilesByAlias != null) {
            profilesByAlias.remove(alias);
        }

        profileJson = JsonUtils.removeById(profileJson, profile.getId());

        try {
            msg.put("id", profileId);

            LoaderFactory.createWithJson(url, msg, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String jsonStr) {
                    if (jsonStr != null) {
                        JSONObject json = JsonUtils.parseObject(jsonStr);
                        // Success here needs retcode to be present and 0, which is stricter than
                        // addProfile's rule.
                        if (json != null && json.has("retcode") && JsonUtils.getInt(json, "retcode") == 0) {
                            if (callback != null) {
                                callback.onResult(json);
                            }
                            return;
                        }
                    }

                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            });
        } catch (JSONException err) {
            err.printStackTrace();
        }

    }


    //Modify profile name and PIN setting
    public ApiClient editProfile(ProfileModel profile, JsonObjectCallback callback){
        // A null profile, or one with an empty id or name, reports null and sends nothing.
        if(profile == null || profile.getId().isEmpty() || profile.getName().isEmpty()){
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        }

        String url = BackendProxy.buildJsonUrl("/ModifyProfile");
        JSONObject member = new JSONObject();

        JsonUtils.putString(member, "id", profile.getId());
        JsonUtils.putString(member, "name", profile.getName());
        // Only id, name and the PIN-enabled flag are sent; other profile fields stay as they are
        // on the server.
        JsonUtils.putString(member, "profilePINEnable", profile.getProfilePinEnable());

        return LoaderFactory.createWithJson(url, member, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String jsonStr) {
                JSONObject json = JsonUtils.parseObject(jsonStr);

                if (callback != null) {
                    callback.onResult(json);
                }
            }
        });
    }


    //Apply parental controls and update locked and disabled
    public ApiClient modifyProfileSettings(ProfileModel profile, JSONArray settings, JsonObjectCallback callback){
        String url = BackendProxy.buildJsonUrl("/ModifyProfile");
        JSONObject member = profile.accountData;

        ProfileModel currentProfile = BackendProxy.getInstance().accountInfo;

        // ModifyProfileCallback receives this manager, the callback, the profile and the settings
        // array, and handles the reply.
        return LoaderFactory.createWithJson(url, member, new ModifyProfileCallback(this, callback, profile, settings));
    }


    public ApiClient updateProfile(ProfileModel profile, JSONArray settings, JsonObjectCallback callback) {
        return modifyProfileSettings(profile, settings, callback);
    }

    //Update disabled and locked, visibility settings
    private ApiClient sendSubscriberUpdates(ArrayList<ProfileModel> profiles, JsonObjectCallback callback) {
        // Needs profileSettings to be non-null already, since each profile's settings are cached
        // before being checked.
        int size = profiles.size();

        JSONArray batchRequests = new JSONArray();

        for (int i = 0; i < size; i++) {

            ProfileModel profile = profiles.get(i);

            //Update cached profiles
            profileSettings.put(profile.getId(), profile.getSettingsJson());

            // A profile with no settings is still cached, as null, but gets no request.
            if(profile.getSettingsJson() == null){
                continue;
            }

            JSONArray jsonArr = new JSONArray();
            JSONObject payInfo = profile.getSettingsJson();

            // EDS mode sends only disabledChannels; otherwise both channel lists are written.
            String[] channelProps = new String[]{"lockedChannels", "disabledChannels"};
            if (BackendProxy.isEdsMode()) {
                channelProps = new String[]{"disabledChannels"};
            }

            for (int k = 0; k < channelProps.length; k++) {
                String keyId = "HTML5_" + channelProps[k];
                Object value = payInfo.opt(channelProps[k]);

                JSONObject data = new JSONObject();
                JsonUtils.putString(data, "key", keyId);
                // A missing list is sent as the empty array text "[]", so the server copy is
                // cleared and not left stale.
                if (value == null) {
                    value = "[]";
                }
                JsonUtils.putString(data, "value", value.toString());

                jsonArr.put(data);
            }


            // Each request ends with an empty HTML5_SETTINGS entry after the channel keys.
            JSONObject lastUpdate = new JSONObject();
            JsonUtils.putString(lastUpdate, "key", "HTML5_SETTINGS");
            JsonUtils.putString(lastUpdate, "value", "");
            jsonArr.put(lastUpdate);


            //Individual batch Request
            JSONObject member = new JSONObject();
            JsonUtils.putString(member, "profileId", profile.getId());
            JsonUtils.putInt(member, "userType", 0);
            JsonUtils.putArray(member, "extensionInfo", jsonArr);
            batchRequests.put(BackendProxy.getInstance().buildBatchRequest("UpdateSubscriberEx", member));
        }

        if (batchRequests.length() > 0) {
            return BackendProxy.getInstance().executeBatchJson(batchRequests, new JsonObjectCallback() {

                @Override
                public void onResult(JSONObject json) {
                    if (callback != null) {
                        callback.onResult(json);
                    }
                }
            });
        }

        // With no requests built, this returns null and the callback is never called.
        return null;
    }

    public ApiClient updateSubscriber(String profileId, JSONObject input, JsonObjectCallback callback, Boolean allowNull) {

        // A kids profile may not change settings: it reports null and sends nothing.
        if (MenuManager.getInstance().isKidsProfile()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        }


        String path = BackendProxy.buildServiceUrl("/UpdateSubscriberEx");

        JSONArray jsonArr = new JSONArray();

        Iterator<String> keys = input.keys();

        try {

            while (keys.hasNext()) {
                String name = keys.next();

                // In EDS mode lockedChannels is skipped and never sent.
                if (BackendProxy.isEdsMode() && name.equals("lockedChannels")) {
                    continue;
                }

                String keyId = "HTML5_" + name;
                Object value = input.opt(name);
                JSONObject data = new JSONObject();
                // With allowNull true, every key in the input is sent with a null value, which
                // clears all of them. For example, {"savedChannel":"5"} becomes key
                // "HTML5_savedChannel" with value null.
                if(allowNull || value == null) {
                    data.put("key", keyId);
                    data.put("value", (Object) null);
                } else {
                    data.put("key", keyId);
                    data.put("value", JsonUtils.encodeValue(value.toString()));
                }

                jsonArr.put(data);
            }

            // An empty HTML5_SETTINGS entry is appended after the input keys.
            JSONObject lastUpdate = new JSONObject();
            lastUpdate.put("key", "HTML5_SETTINGS");
            lastUpdate.put("value", "");
            jsonArr.put(lastUpdate);

            JSONObject payInfo = new JSONObject();

            payInfo.put("profileId", profileId);
            payInfo.put("userType", 0);
            payInfo.put("extensionInfo", jsonArr);

            return LoaderFactory.createWithJson(path, payInfo, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String jsonStr) {

                    JSONObject result;

                    if (jsonStr != null) {
                        Logger.debug("DEBUG:", "ProfilesManager:updateSubscriberEx:" + jsonStr);
                        // Any non-null reply is reported as an empty object, whatever its content;
                        // only a missing reply gives null.
                        result = new JSONObject();
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    } else if (callback != null) {
                        callback.onResult(null);
                    }
                }
            });
        } catch (JSONException err) {
            err.printStackTrace();
        }
        // Reached only after a JSONException while building the body, in which case the callback
        // is not called.
        return null;
    }


    public ApiClient saveProfileSettings(String profileId, JSONObject input, JsonObjectCallback callback, Boolean allowNull) {
        return updateSubscriber(profileId, input, callback, allowNull);
    }

    public ApiClient setDefaultProfile(ProfileModel profile, JsonObjectCallback callback) {
        return sendSetDefaultProfile(profile, callback, false);
    }

    public ApiClient sendSetDefaultProfile(ProfileModel profile, JsonObjectCallback callback, boolean exitProfile) {
        // A null profile, or one with an empty id or name, or a missing device id, reports null
        // before any request is sent.
        if(profile == null || profile.getId().isEmpty() || profile.getName().isEmpty()){
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        }

        String url = BackendProxy.buildServiceUrl("/SetDefaultProfile");
        String deviceId = BackendProxy.getInstance().getDeviceId();
        String profileId = profile.getId();

        if(profileId.isEmpty() || deviceId == null || deviceId.isEmpty()){
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        }

        JSONObject member = new JSONObject();

        JsonUtils.putString(member, "deviceid", deviceId);

        // Leaving out useridentityid asks the server to clear this device's default profile.
        if(!exitProfile){
            JsonUtils.putString(member, "useridentityid", profileId);
        }


        return LoaderFactory.createWithJson(url, member, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String response) {
                JSONObject json = JsonUtils.parseObject(response);

                // Any reply that has a retcode, whatever its value, updates the local default:
                // null on exit, the profile id otherwise.
                if(json != null && json.has("retcode")) {
                    //Set default
                    if (exitProfile) {
                        BackendProxy.getInstance().setDefaultProfile(null);
                    } else {
                        BackendProxy.getInstance().setDefaultProfile(profileId);
                    }
                }

                if (callback != null) {
                    callback.onResult(json);
                }
            }
        });
    }

    public ApiClient sendAllSubscriberUpdates(JsonObjectCallback callback) {
        return sendSubscriberUpdates(profileList, callback);
    }

    public ApiClient updateSetting(String name, JsonObjectCallback callback) {

        //For only sending disabledChannels
        if (BackendProxy.isEdsMode() && name != null && name.equals("lockedChannels")) {
            // In EDS mode lockedChannels is not sent, and the callback is not called either.
            return null;
        }

        ProfileModel profile = BackendProxy.getInstance().accountInfo;
        // Needs a logged-in account with an id and settings; otherwise it reports null.
        if (profile == null || profile.getId().isEmpty() || profile.getSettingsJson() == null) {
            if(callback != null) {
                callback.onResult(null);
            }
            return null;
        }

        // Writes to profileSettings, so querySubscribers must have created that map first.
        profileSettings.put(profile.getId(), profile.getSettingsJson());

        String url = BackendProxy.buildServiceUrl("/UpdateSubscriberEx");
        JSONArray jsonArr = new JSONArray();
        JSONObject payInfo = profile.getSettingsJson();

        String keyId = "HTML5_" + name;
        Object value = payInfo.opt(name);

        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "key", keyId);
        // Only this one key is sent, with no HTML5_SETTINGS entry, unlike updateSavedChannel
        // below.
        JsonUtils.putString(data, "value", value != null ? value.toString() : null);
        jsonArr.put(data);

        JSONObject subData = new JSONObject();
        JsonUtils.putString(subData, "profileId", profile.getId());
        JsonUtils.putInt(subData, "userType", 0);
        JsonUtils.putArray(subData, "extensionInfo", jsonArr);

        return LoaderFactory.createWithJson(url, subData, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String jsonStr) {

                JSONObject json = JsonUtils.parseObject(jsonStr);

                if (callback != null) {
                    callback.onResult(json);
                }

            }
        });
    }


    public ApiClient saveSetting(String name, JsonObjectCallback callback) {
        return updateSetting(name, callback);
    }

    public ApiClient saveSettings(JsonObjectCallback callback) {
        return updateSavedChannel(callback);
    }

    public ApiClient updateSavedChannel(JsonObjectCallback callback) {

        ProfileModel profile = BackendProxy.getInstance().accountInfo;
        if (profile == null || profile.getId().isEmpty() || profile.getSettingsJson() == null) {
            if(callback != null) {
                callback.onResult(null);
            }
            return null;
        }

        profileSettings.put(profile.getId(), profile.getSettingsJson());

        String url = BackendProxy.buildServiceUrl("/UpdateSubscriberEx");
        JSONArray jsonArr = new JSONArray();
        JSONObject payInfo = profile.getSettingsJson();
        String name = "savedChannel";
        String keyId = "HTML5_" + name;
        Object value = payInfo.opt(name);

        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "key", keyId);
        JsonUtils.putString(data, "value", value != null ? value.toString() : null);
        jsonArr.put(data);

        // The savedChannel write adds the HTML5_SETTINGS entry, as the batch updates do.
        JSONObject lastUpdate = new JSONObject();
        JsonUtils.putString(lastUpdate, "key", "HTML5_SETTINGS");
        JsonUtils.putString(lastUpdate, "value", "");
        jsonArr.put(lastUpdate);

        JSONObject subData = new JSONObject();
        JsonUtils.putString(subData, "profileId", profile.getId());
        JsonUtils.putInt(subData, "userType", 0);
        JsonUtils.putArray(subData, "extensionInfo", jsonArr);

        return LoaderFactory.createWithJson(url, subData, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String jsonStr) {

                JSONObject json = JsonUtils.parseObject(jsonStr);

                if (callback != null) {
                    callback.onResult(json);
                }
            }
        });
    }

    public ApiClient updateRecentProfiles(JSONArray profileIds, JsonObjectCallback callback) {

        // An empty or null id list returns null without calling the callback.
        if (profileIds == null || profileIds.length() == 0) {
            return null;
        }

        int size = profileIds.length();
        ArrayList<ProfileModel> recentProfiles = new ArrayList<>();

        // The default profile must exist here, since its locked and disabled channels are read at
        // once.
        ProfileModel defaultProfile = findSelectedProfile();

        JSONArray lockedChannels = defaultProfile.getLockedChannels();
        JSONArray disabledChannels = defaultProfile.getDisabledChannels();

        for (int i = 0; i < size; i++) {

            String next = profileIds.optString(i);
            ProfileModel profile = profilesById.get(next);

            // Unknown ids, and profiles with no settings, are skipped.
            if(profile == null || profile.getSettingsJson() == null){
                continue;
            }

            // Each listed profile gets the default profile's channel lists as they are, shared and
            // not copied.
            profile.setLockedChannels(lockedChannels);
            profile.setDisabledChannels(disabledChannels);
            recentProfiles.add(profile);
        }

        // Returns null, and never calls the callback, when every listed id was skipped.
        return sendSubscriberUpdates(recentProfiles, callback);
    }
}
