/*
 * Switches the active profile and reloads everything that depends on it. switchProfileWithOptions
 * posts SwitchProfile and, on retcode 0, stores the profile in BackendProxy.accountInfo. It then
 * calls requestBootContent, which sends one ExecuteBatch whose commands depend on kids mode and
 * EDS mode. BootContentHandler and the ProfileLoad* steps apply the reply and call back here.
 * Non-kids profiles then refetch the profile list, sync reminders and start page tracking. State
 * is shared through the BackendProxy singleton and the static currentProfileJson.
 */
package app.backend;

import menu.MenuManager;
import menu.ProfileModel;
import app.callbacks.JsonObjectCallback;
import app.util.Logger;
import app.util2.Md5Codes;
import config.Theme;
import app.api.ApiClient;
import app.api.LoaderFactory;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileManager {
    static final String logTag = "q";
    /**
     * Static, so it holds the latest SwitchProfile reply across all instances; a full successful
     * switch returns it to the caller.
     */
    private static JSONObject currentProfileJson;
    /**
     * Holds the most recent boot batch request; each call replaces it.
     */
    private ApiClient pendingRequest;

    /**
     * ProfileLoadStep uses this as the step that loads the channel list.
     */
    final void loadConfig(JsonObjectCallback callback) {
        BackendProxy.getInstance().channelService.loadChannels(callback);
    }

    /**
     * Builds the genre menu as a JSON array headed by an "All" entry and stores it in
     * CategoryRepository. languageFilter 0 replaces allCategories; any other value replaces
     * filteredCategories.
     */
    final void buildGenreMenu(String genreString, int languageFilter) {
        if (genreString == null) return;

        String[] genres = genreString.split(",");
        JSONArray result = new JSONArray();

        final List<String> allowedGenres = Arrays.asList("kids", "animated", "animation", "cartoon", "funny");
        // Reads accountInfo, so accountInfo must be set before this runs; switchProfileWithOptions
        // sets it before requesting boot content. When isParentRole is true, only the five listed
        // genres are kept.
        boolean isKidsProfile = BackendProxy.getInstance().accountInfo.isParentRole();

        try {
            JSONObject allItem = new JSONObject();
            String englishLabel = Theme.localize("all_english");
            // Filter 1 uses the all_arabic label; every other filter uses all_english.
            String allLabel = languageFilter == 1 ? Theme.localize("all_arabic") : englishLabel;
            allItem.put("name", allLabel);
            // Under the role restriction, the All entry's value lists the allowed genres and its
            // id is -100. Otherwise the value is empty and the id is -1.
            allItem.put("value", isKidsProfile ? "Kids,Animated,Animation,Cartoon,Funny" : "");
            allItem.put("id", isKidsProfile ? -100 : -1);
            result.put(allItem);

            for (String genre : genres) {
                // Matching lower-cases the genre but does not trim it. Under the restriction,
                // "Kids,Drama, Funny" keeps only Kids, because " funny" has a leading space.
                if (isKidsProfile && !allowedGenres.contains(genre.toLowerCase())) continue;

                JSONObject item = new JSONObject();
                item.put("name", genre);
                item.put("value", genre);
                // The genre text serves as name, value and id alike.
                item.put("id", genre);
                result.put(item);
            }
        } catch (JSONException e) {
            // On a JSON error, the entries built so far are still stored below.
            e.printStackTrace();
        }

        CategoryRepository categoryRepository = BackendProxy.getInstance().categoryRepository;
        if (languageFilter == 0) {
            categoryRepository.allCategories = result;
        } else {
            categoryRepository.filteredCategories = result;
        }
    }

    /**
     * Asks the server to verify a password. Unless isPlainText is true, the password is first
     * reduced with Md5Codes.shortCode, the same form buildProfileSwitchRequest sends.
     */
    public ApiClient checkPassword(String password, boolean isPlainText, final JsonObjectCallback callback) {
        JSONObject request = new JSONObject();
        if (!isPlainText) {
            password = Md5Codes.shortCode(password);
        }
        JsonUtils.putString(request, "password", password);
        JsonUtils.putInt(request, "type", 0);

        return LoaderFactory.createWithJson(BackendProxy.buildJsonUrl("/CheckPassword"), request, new ApiClient.ResultCallback() {
            private boolean responded;

            public void onResult(String response) {
                JSONObject json = JsonUtils.parseObject(response);
                // The responded flag makes the callback fire at most once per request, even if the
                // loader reports more than once; the reply is parsed before this check either way.
                if (responded) {
                    return;
                }
                responded = true;
                if (callback != null) {
                    callback.onResult(json);
                }
            }
        });
    }

    public JSONObject buildProfileSwitchRequest(ProfileModel profile, String password, boolean isHashed) {
        // An empty or null password is only logged; the request is still built.
        if (password == null || password.isEmpty()) {
            Logger.error("ProfilesManager", "Switching to profile with no valid password!!");
        }

        JSONObject request = new JSONObject();
        String profileId = profile.getId();

        // When isHashed is false the password is plain text, so it is reduced with
        // Md5Codes.shortCode before sending.
        if (!isHashed) {
            password = Md5Codes.shortCode(password);
        }

        JsonUtils.putString(request, "id", profileId);
        JsonUtils.putString(request, "password", password);
        return request;
    }

    /**
     * Builds and sends the ExecuteBatch request that BootContentHandler parses; each command name
     * added here has a matching branch there.
     */
    public JSONArray requestBootContent(final JsonObjectCallback callback) {
        JSONArray commandArray = new JSONArray();
        JSONObject requestBody = new JSONObject();
        // Kids mode leaves bookmarks, favorites, reminders and orders out of the batch.
        boolean isKidsMode = MenuManager.getInstance().isKidsProfile();

        String endpoint = BackendProxy.buildServiceUrl("/ExecuteBatch");
        JSONArray commands = new JSONArray();

        try {
            JSONObject categoryParams = new JSONObject();
            categoryParams.put("type", "CHANNEL");
            categoryParams.put("count", -1);
            categoryParams.put("offset", 0);
            categoryParams.put("categoryid", "20121005002");

            BackendProxy backend = BackendProxy.getInstance();
            commandArray.put(backend.buildBatchRequest("CategoryList", categoryParams));

            if (!isKidsMode) {
                JSONObject bookmarkRequest;
                // EDS mode uses QueryBookmark with count and other modes use GetBookmark with
                // bookMarkType. BootContentHandler reads bookmarkList or bklist to match.
                if (BackendProxy.isEdsMode()) {
                    JSONObject params = new JSONObject();
                    params.put("count", "-1");
                    bookmarkRequest = backend.buildBatchRequest("QueryBookmark", params);
                } else {
                    JSONObject params = new JSONObject();
                    params.put("bookMarkType", "-1");
                    bookmarkRequest = backend.buildBatchRequest("GetBookmark", params);
                }
                commandArray.put(bookmarkRequest);
            }

            if (!isKidsMode) {
                commandArray.put(backend.buildBatchRequest("GetFavorite", new JSONObject()));
            }

            JSONObject configParams = new JSONObject();
            configParams.put("queryType", 0);
            // BootContentHandler also passes any key returned with a value to
            // MenuManager.updateHighlight, so keys without a branch of their own there still reach
            // MenuManager.
            configParams.put("key",
                    "BAN_OTT_06,BANKids_OTT_6,OTT_Languages,OTT_Genre,BAN_OTT_01,BAN_OTT_02,BAN_OTT_03,BAN_OTT_04,BAN_OTT_05,BANkids_OTT_1,BANkids_OTT_2,BANkids_OTT_3,BANkids_OTT_4,BANkids_OTT_5,"
                            + "FACEBOOK_SHARE_LINK,NPVR_record_short_length,LOGSERVER_SFTP_USERNAME,LOGSERVER_SFTP_IP,LOGSERVER_SFTP_PORT,LOGSERVER_SFTP_PASSWORD,LOGSERVER_SFTP_PATH");
            commandArray.put(backend.buildBatchRequest("GetCustomizeConfig", configParams));

            JSONObject sqmParams = new JSONObject();
            sqmParams.put("queryType", 0);
            sqmParams.put("key", "appId,appPwd,isSupportedUserLogCollect,pageTrackerServerUrl,sqm_key");
            // The page-tracker keys, and MYLIST_UPPER_LIMIT below, are requested only in EDS mode.
            JSONObject sqmRequest = backend.buildBatchRequest("GetCustomizeConfig", sqmParams);
            if (BackendProxy.isEdsMode()) {
                commandArray.put(sqmRequest);
            }

            JSONObject heartbeatParams = new JSONObject();
            // This request uses queryType 2; the other GetCustomizeConfig requests use 0.
            heartbeatParams.put("queryType", 2);
            heartbeatParams.put("key", "playHeartBitInterval");
            heartbeatParams.put("value", "xxx");
            commandArray.put(backend.buildBatchRequest("GetCustomizeConfig", heartbeatParams));

            new JSONObject();

            if (!isKidsMode) {
                commandArray.put(backend.buildBatchRequest("ReminderQuery", new JSONObject()));
            }

            JSONObject orderParams = new JSONObject();
            if (!isKidsMode) {
                JsonUtils.putInt(orderParams, "queryType", 1);
                JsonUtils.putString(orderParams, "profileId", "-1");
                commandArray.put(backend.buildBatchRequest("QueryOrder", orderParams));
            }

            JSONObject mylistParams = new JSONObject();
            mylistParams.put("queryType", 0);
            mylistParams.put("key", "MYLIST_UPPER_LIMIT");
            JSONObject mylistRequest = backend.buildBatchRequest("GetCustomizeConfig", mylistParams);
            if (BackendProxy.isEdsMode()) {
                commandArray.put(mylistRequest);
            }

            // Adds one GetLock per profile with a non-null id, in profile-list order;
            // BootContentHandler stores the n-th GetLock reply in lock slot n.
            if (BackendProxy.isEdsMode()) {
                ArrayList<ProfileModel> profiles = BackendProxy.getInstance().profileListManager.getProfiles();
                if (profiles != null && profiles.size() > 0) {
                    for (int i = 0; i < profiles.size(); i++) {
                        String profileId = profiles.get(i).getId();
                        if (profileId != null) {
                            JSONObject lock = new JSONObject();
                            lock.put("profileId", profileId);
                            lock.put("count", -1);
                            lock.put("queryType", 0);
                            commandArray.put(backend.buildBatchRequest("GetLock", lock));
                        }
                    }
                }
            }

            requestBody.put("requestList", commandArray);

        } catch (JSONException e) {
            // A JSON error is only printed, and the batch is still sent with whatever requestBody
            // holds.
            e.printStackTrace();
        }

        // The reply goes to BootContentHandler, which starts the ProfileLoad* chain that finally
        // calls callback.
        pendingRequest = LoaderFactory.create(endpoint, requestBody.toString(), new BootContentHandler(this, callback));
        return commands;
    }

    /**
     * Normal switch: runs the full boot load instead of returning the raw SwitchProfile reply.
     */
    public void switchProfile(ProfileModel profile, String password, boolean isHashed, final JsonObjectCallback callback) {
        switchProfileWithOptions(profile, password, isHashed, false, callback);
    }

    /**
     * With isSwitchRequest true and a callback, the parsed SwitchProfile reply is returned at once
     * and nothing else loads. Without a callback the flag has no effect, and the full load runs.
     */
    public void switchProfileWithOptions(final ProfileModel profile, String password, boolean isHashed, final boolean isSwitchRequest, final JsonObjectCallback callback) {
        JSONObject request = buildProfileSwitchRequest(profile, password, isHashed);

        LoaderFactory.createWithJson(BackendProxy.buildJsonUrl("/SwitchProfile"), request, new ApiClient.ResultCallback() {
            public void onResult(String response) {
                if (response == null) {
                    if (callback != null) callback.onResult(null);
                    return;
                }

                currentProfileJson = JsonUtils.parseObject(response);
                if (isSwitchRequest && callback != null) {
                    callback.onResult(currentProfileJson);
                    return;
                }

                // A null reply and a missing retcode both report null. A non-zero retcode reports
                // the reply itself, so the caller can read the code.
                if (currentProfileJson == null) {
                    if (callback != null) callback.onResult(null);
                    return;
                }

                if (!currentProfileJson.has("retcode")) {
                    if (callback != null) callback.onResult(null);
                    return;
                }

                if (JsonUtils.getInt(currentProfileJson, "retcode") != 0) {
                    if (callback != null) callback.onResult(currentProfileJson);
                    return;
                }

                BackendProxy.isEdsMode();
                BackendProxy backend = BackendProxy.getInstance();
                // accountInfo must be set before requestBootContent, because buildGenreMenu reads
                // it while parsing. Outside EDS mode onResume runs now; in EDS mode it waits until
                // the profile list is refetched.
                backend.accountInfo = profile;
                if (!BackendProxy.isEdsMode()) {
                    backend.onResume();
                }

                requestBootContent(new JsonObjectCallback() {
                    public void onResult(JSONObject bootResponse) {
                        // A failed boot load clears accountInfo, but only when a callback is
                        // present.
                        if (bootResponse == null || (bootResponse.has("retcode") && bootResponse.optInt("retcode") != 0)) {
                            if (callback != null) {
                                BackendProxy.getInstance().accountInfo = null;
                                callback.onResult(bootResponse);
                            }
                            return;
                        }

                        // Kids profiles stop here: the channel list is cleared and the boot
                        // response returned. No profile refetch, reminder sync, tracker start or
                        // EDS onResume follows.
                        if (MenuManager.getInstance().isKidsProfile()) {
                            BackendProxy.getInstance().channelService.clearChannels();
                            if (callback != null) {
                                callback.onResult(bootResponse);
                            }
                            return;
                        }

                        ProfileModel account = BackendProxy.getInstance().accountInfo;
                        if (account != null) {
                            // Resets the newly active profile's settings to an empty object.
                            account.settingsData = new JSONObject();
                        }

                        BackendProxy.getInstance().profileListManager.fetchProfiles(new JsonObjectCallback() {
                            public void onResult(JSONObject profilesResponse) {
                                // A reply without retcode counts as success, just like retcode 0.
                                if (profilesResponse != null && (!profilesResponse.has("retcode") || profilesResponse.optInt("retcode") == 0)) {
                                    BackendProxy.getInstance().reminderManager.syncReminders();
                                    if (callback != null) {
                                        // Success returns currentProfileJson, the SwitchProfile
                                        // reply, not the boot or profile-list reply.
                                        callback.onResult(currentProfileJson);
                                    }

                                    // Runs after the callback and uses the page-tracker values
                                    // stored while boot content was parsed.
                                    PageTracker.initTrackerFromConfig();
                                    if (BackendProxy.isEdsMode()) {
                                        BackendProxy.getInstance().onResume();
                                    }
                                } else if (callback != null) {
                                    // As with a failed boot load, accountInfo is cleared only when
                                    // a callback is present.
                                    BackendProxy.getInstance().accountInfo = null;
                                    callback.onResult(null);
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
