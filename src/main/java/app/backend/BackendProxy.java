/*
 * Holds one lazily created instance that owns every backend service object, works out the portal
 * addresses, and runs login, the location and VIP gate, and the heartbeat. A login goes from
 * loginInternal (the Login request, which sets epgUrl and httpsEpgUrl) to authenticate, whose body
 * comes from createJsonAuthenticate. It then passes through checkLocation or checkVipUserGroup
 * when the app asks for a location check, and on to completeLogin, fetchIsoCodes and
 * applyLoginResponse. The caller's callback fires once the profiles load. The static loginResponse
 * and authResponse keep the last Login and Authenticate replies; isEdsMode reads the first of
 * these, so the URL helpers can answer differently before and after Login replies. The heartbeat
 * reposts itself on a main-looper Handler using each reply's nextcallinterval, and it compares
 * version fields with the previous reply to reload stale caches.
 */
package app.backend;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.backend.managers.AuthorizationManager;
import ae.quavivik.elifeon.backend.managers.RecorderManager;
import ae.quavivik.elifeon.backend.services.ServiceFactory;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.middleware.AbstractPlayer;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;
import ae.quavivik.elifeon.multiRoom.DeviceRegistry;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.views.offline.OfflineView;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.api.ApiClient;
import app.api.LoaderFactory;
import app.callbacks.JsonObjectCallback;
import device.DeviceIdUtils;
import app.reminder.EventBus;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util2.DesEncryptor;
import app.util2.Md5Codes;
import config.Theme;
import menu.MenuManager;
import menu.ProfileModel;
import util.JsonUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built only through getInstance; its private constructor runs initServices, which assigns every
 * service field declared below when the instance is created.
 */
public class BackendProxy {

    // --- static fields ---
    private static BackendProxy instance;
    /**
     * Parsed reply of the last Login request. isEdsMode reads its version field and
     * createJsonAuthenticate puts its enctytoken into the authenticator. Being static, it is
     * cleared only by clearSession, reset or the next Login reply.
     */
    private static JSONObject loginResponse;
    /**
     * Parsed reply of the last Authenticate call, stored even when it reports failure.
     * checkLocation and checkVipUserGroup read areaid and usergroup from it, and
     * applyLoginResponse passes it as text to the login callback.
     */
    private static JSONObject authResponse;

    /**
     * Set by each createJsonAuthenticate call. sendHeartbeat sends userId, and updatePassword
     * hashes password to send it as the old password.
     */
    public static String userId;
    public static String password;
    /**
     * Overwritten by applyLoginResponse and by heartbeat replies whenever they carry a loginMode
     * field.
     */
    public static int loginMode = 1;

    // --- sub-services ---
    public BillService billService;
    public ChannelLockManager lockManager;
    public PlayRecordReporter playRecordReporter;
    public PushTokenRegistrar pushTokenRegistrar;
    public WatchListManager watchListManager;
    public PlaylistApi playlistApi;

    // --- services ---
    public SearchService searchService;
    public CategoryRepository categoryRepository;
    public ContentQueryService contentQueryService;
    public VodRepository vodRepository;
    public ProfileListManager profileListManager;
    public ContentManager contentService;
    public ChannelListManager channelService;
    public FavoritesManager favoritesService;
    public PlayBillLoader playBillLoader;
    public BookmarkService bookmarkService;
    public AuthorizationManager authorizationManager;
    public SimilarContentService similarContentService;
    public RecorderManager recorderManager;
    /**
     * Lists the user's devices and replaces one during the device-selection branch of
     * authenticate.
     */
    public DeviceManager deviceRegistry;
    public SubscriptionManager subscriptionManager;
    public PlaylistManager playlistManager;
    public ReminderManager reminderManager;
    public ChannelNumberManager channelNumberManager;
    public ProductManager productManager;

    // --- config & state fields ---
    public int playerMode = -1;
    private int sessionCounter = 0;
    /**
     * Set by onResume so that the next heartbeat reply does not call onUiGroupChanged. Every
     * parsed heartbeat reply and every checkLocation call clear it again.
     */
    private boolean resumed;
    /**
     * Set when a user gets past the location gate by the allowed-area, geo-VIP or VIP-group route.
     * A location of AE does not set it. clearSession clears it, as does a subscriber check that
     * finds no geo-VIP mark.
     */
    private boolean vipFlag;
    /**
     * Delay in milliseconds before a heartbeat that got no reply is sent again. 900000 ms is
     * fifteen minutes, and getTimeoutMs restores that value whenever the field is zero or
     * negative.
     */
    private int timeoutMs = 900000;

    /**
     * Main portal base for the JSON helpers. loginInternal first sets a provisional value, then
     * replaces it with the Login reply's epgurl plus /EPG. Outside EDS mode, buildEdsUrl also
     * writes it.
     */
    private String epgUrl;
    /**
     * HTTPS counterpart of epgUrl, taken from epghttpsurl in the Login reply with /EPG appended.
     * getEpgUrl and getBaseUrl return it when USE_HTTPS is set.
     */
    private String httpsEpgUrl;
    /**
     * Returned instead of epgUrl by getEpgUrl and getBaseUrl when staging is enabled and EDS mode
     * is off.
     */
    private String stagingEpgUrl = "http://203.0.113.10:33200/EPG";
    private String productionEpgUrl = "http://tv-portal.example:33600/EPG";
    /**
     * Base for the Login request when USE_EDS_MGW is on but no EDS_MWG_BACKEND_URL is stored.
     */
    private String edsServerUrl = "http://10.203.62.245:8082/EDS";

    // --- user account data ---
    public ProfileModel accountInfo;
    /**
     * Previous heartbeat reply. checkVersions compares each version field of a new reply with this
     * one before sendHeartbeat overwrites it, so it stays null until the first reply arrives.
     */
    public JSONObject authData;

    /**
     * Filled by storeCountryCodes from the ISO batch, keyed by the code as the server sends it.
     * The plain map and object take replies 0 and 2 (English tables); the Alt ones take replies 1
     * and 3 (Arabic tables).
     */
    private JSONObject countryJson;
    private JSONObject countryJsonAlt;
    protected HashMap<String, JSONObject> countryByCode;
    protected HashMap<String, JSONObject> countryByCodeAlt;
    /**
     * Maps names to codes, fed only from batch reply 0. resolveCountryCode uses it to turn a
     * longer code into the reply-0 code that has the same English name.
     */
    protected HashMap<String, String> countryCodeByName;

    /**
     * Last deviceId from a reply passed to applyLoginResponse; it is also saved to preferences
     * under deviceId.
     */
    private String deviceId;
    /**
     * Sorted list built by loadCountryCodes with at most one entry per name; each entry gains a
     * value field that copies its name.
     */
    private JSONArray isoCodes;
    protected HashMap<String, String> countryNames;

    // --- device info ---
    private String macAddress;
    private String localIp;
    private String deviceSerial;

    /**
     * areaId, userIdValue, defaultProfile and uiGroupId are copied from the Authenticate reply in
     * applyLoginResponse. location and isp come from QueryLocation, and heartbeat replies with
     * retcode 0 also refresh uiGroupId.
     */
    private String areaId;
    private String userIdValue;
    private String isp;
    private String location;
    private String defaultProfile;
    private String uiGroupId;

    /**
     * When set, it replaces epgUrl in loginInternal and is the base buildEdsUrl uses for the Login
     * address. It is set only after a Login request gets no reply, and cleared when a Login
     * request gets no reply while it is already set.
     */
    private String overrideEpgUrl = null;

    /**
     * Runs heartbeatTask on the main thread after a delay; cancelHeartbeat removes any pending run
     * from it.
     */
    private Handler handler;
    private Runnable heartbeatTask;

    /**
     * Handles of requests in flight. batchCall is for the ISO batch, deviceCall for the device
     * list and replacement steps, and heartbeatCall for the current heartbeat. Each is nulled when
     * its reply arrives, and cancelHeartbeat cancels heartbeatCall.
     */
    public ApiClient batchCall;
    public ApiClient deviceCall;
    public ApiClient heartbeatCall;

    private BackendProxy() {
        initServices();
    }

    /**
     * buildJsonUrl starts from getBaseUrl, which can prefer the stored BACKEND_URL, while
     * buildServiceUrl starts from getEpgUrl. Both add /JSON and then the path, so /ExecuteBatch
     * gives the base plus /JSON/ExecuteBatch.
     */
    public static String buildJsonUrl(String path) {
        return getJsonBaseUrl() + path;
    }

    public static String buildServiceUrl(String path) {
        return getJsonUrl() + path;
    }

    public static String buildUrl(String path) {
        return buildServiceUrl(path);
    }

    /**
     * Compares each version field of a heartbeat reply with the same field in authData, the
     * previous reply, and reloads the matching cache when they differ. A field missing from the
     * new reply skips its check, and nothing runs while authData is null. For example,
     * channelversion 12 against a stored 11 reloads the channel list and resets the playbill
     * caches.
     */
    private void checkVersions(JSONObject response) {
        if (response == null) return;
        String authVer;
        String respVer;
        boolean needRefresh;

        // 1. channelversion
        if (response.has("channelversion") && authData != null) {
            // optString yields an empty string for a missing field, so a version that is new in
            // the reply but absent from authData compares unequal and causes a reload.
            respVer = response.optString("channelversion");
            authVer = authData.optString("channelversion");
            if (authVer == null || !respVer.equals(authVer)) {
                BackendProxy.getInstance().channelService.loadChannels(null);
                BackendProxy.getInstance().playBillLoader.resetCaches();
            }
        }

        // 2. reminderversion
        if (response.has("reminderversion") && authData != null) {
            respVer = response.optString("reminderversion");
            authVer = authData.optString("reminderversion");
            if (authVer == null || !respVer.equals(authVer)) {
                BackendProxy.getInstance().reminderManager.queryReminders(null);
            }
        }

        // 3. profileversion
        if (response.has("profileversion") && authData != null) {
            respVer = response.optString("profileversion");
            authVer = authData.optString("profileversion");
            if (authVer == null || !respVer.equals(authVer)) {
                BackendProxy.getInstance().profileListManager.queryProfiles(null);
            }
        }

        // 4. bookmarkversion
        if (response.has("bookmarkversion") && authData != null) {
            respVer = response.optString("bookmarkversion");
            authVer = authData.optString("bookmarkversion");
            if (authVer == null || !respVer.equals(authVer)) {
                BackendProxy.getInstance().bookmarkService.fetchBookmarks(null);
            }
        }

        // 5. favoversion
        if (response.has("favoversion") && authData != null) {
            respVer = response.optString("favoversion");
            authVer = authData.optString("favoversion");
            if (authVer == null || !respVer.equals(authVer)) {
                BackendProxy.getInstance().favoritesService.loadFavorites();
            }
        }

        // 6. lockversion
        if (response.has("lockversion") && authData != null) {
            respVer = response.optString("lockversion");
            authVer = authData.optString("lockversion");
            if (authVer == null || !respVer.equals(authVer)) {
                // fetchLocks needs an account id, so when accountInfo is null (guest) a
                // lockversion change reloads nothing.
                ProfileModel profile = BackendProxy.getInstance().accountInfo;
                if (profile != null) {
                    String accountId = profile.getId();
                    BackendProxy.getInstance().lockManager.fetchLocks(accountId);
                }
            }
        }

        // 7. personalChannelNoVersion (if Theme.isPersonalChannelEnabled())
        if (Theme.isPersonalChannelEnabled() && response.has("personalChannelNoVersion") && authData != null) {
            respVer = response.optString("personalChannelNoVersion");
            authVer = authData.optString("personalChannelNoVersion");
            if (authVer == null || !respVer.equals(authVer)) {
                BackendProxy.getInstance().channelNumberManager.loadChannelNumbers(null);
            }
        }

        // 8. personalDataVersions NPVR
        needRefresh = false;
        if (response.has("personalDataVersions") && authData != null) {
            // Takes the value of the first entry whose key is NPVR; entries with other keys and
            // null items are passed over.
            JSONArray dataVersions;
            String newNpvr = null;
            dataVersions = response.optJSONArray("personalDataVersions");
            if (dataVersions != null) {
                for (int i = 0; i < dataVersions.length(); i++) {
                    JSONObject item = dataVersions.optJSONObject(i);
                    if (item != null && item.has("key") && item.optString("key").equals("NPVR")) {
                        newNpvr = item.optString("value");
                        break;
                    }
                }
            }
            String oldNpvr = null;
            if (authData.has("personalDataVersions")) {
                dataVersions = authData.optJSONArray("personalDataVersions");
                if (dataVersions != null) {
                    for (int i = 0; i < dataVersions.length(); i++) {
                        JSONObject item = dataVersions.optJSONObject(i);
                        if (item != null && item.has("key") && item.optString("key").equals("NPVR")) {
                            oldNpvr = item.optString("value");
                            break;
                        }
                    }
                }
            }
            // Refreshes when the previous reply had no NPVR entry, or when both replies have one
            // and the values differ. Old 5 against new 6 refreshes; old 5 with no NPVR entry in
            // the new reply does not.
            if (oldNpvr == null || newNpvr != null && !newNpvr.equals(oldNpvr)) {
                needRefresh = true;
                BackendProxy.getInstance().recorderManager.queryRecordings(null);
            }
        }

        // 9. pvrversion
        if (response.has("pvrversion") && authData != null && !needRefresh) {
            respVer = response.optString("pvrversion");
            authVer = authData.optString("pvrversion");
            if (authVer == null || !respVer.equals(authVer)) {
                BackendProxy.getInstance().recorderManager.queryRecordings(null);
            }
        }
    }

    /**
     * Removes the cached AuthData (area, group, subnet, template, package) when the stored user
     * name differs from the one logging in. createJsonAuthenticate reads that cache, so this keeps
     * one user's values out of another's request. If no name is stored, nothing is removed.
     */
    public static void clearAuthDataIfUserChanged(String userId) {
        String storedName = PrefsHelper.getSecureStringLegacy("username");
        if (storedName != null && !userId.equals(storedName)) {
            PrefsHelper.removeSecurePref("AuthData");
        }
    }

    /**
     * Sends the ISO code batch first and applies the Authenticate reply only after the batch
     * answers, whatever its result, so the code maps are filled before profiles load. Outside EDS
     * mode, fetchIsoCodes calls back at once with null.
     */
    private void completeLogin(JSONObject response, ApiClient.ResultCallback callback) {
        fetchIsoCodes(new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                applyLoginResponse(response, callback);
            }
        });
    }

    /**
     * Ends a rejected login on the UI side through three events. None of its callers invoke the
     * login callback afterwards.
     */
    private void notifyNotAuthorized() {
        EventBus.publish("SHOW_NOT_AUTHORIZED");
        EventBus.publish("HIDE_LOADER");
        EventBus.publish("CLOSE_KEYBOARD");
    }

    /**
     * Copies login mode, session id, device id, default profile, user id, per-profile passwords,
     * CA server, UI group and area from the reply into static fields, instance fields and
     * preferences. It then starts the profile query. The caller's callback fires only when
     * profiles return, and it receives the stored authResponse as text rather than the response
     * argument.
     */
    private void applyLoginResponse(JSONObject response, ApiClient.ResultCallback callback) {
        JSONObject user;
        ApiClient.verbose = true;

        if (response.has("loginMode")) {
            loginMode = response.optInt("loginMode");
        }
        if (response.has("sessionid")) {
            // Stored statically on ApiClient before the profile query and the other requests below
            // are started.
            ApiClient.sessionId = response.optString("sessionid");
        }
        if (response.has("deviceId")) {
            deviceId = response.optString("deviceId");
            PrefsHelper.putString("deviceId", deviceId);
        }
        if (response.has("defaultProfile")) {
            defaultProfile = response.optString("defaultProfile");
        }
        if (response.has("userID")) {
            PrefsHelper.putString("userID", response.optString("userID"));
            userIdValue = response.optString("userID");
        }
        if (response.has("users")) {
            JSONArray users = JsonUtils.getArray(response, "users");
            // profileKeys is replaced rather than merged, so keys from an earlier login are
            // dropped. Users lacking identityid or password are skipped.
            profileListManager.profileKeys = new HashMap<>();
            for (int i = 0; i < users.length(); i++) {
                user = JsonUtils.getObjectAt(users, i);
                if (user != null && user.has("identityid") && user.has("password")) {
                    String identityId = JsonUtils.getString(user, "identityid");
                    String pw = JsonUtils.getString(user, "password");
                    profileListManager.profileKeys.put(identityId, pw);
                }
            }
        }
        // Inside the CA block, csmip and csmport set the CA server and company sets the CA
        // company; each value is kept in DeviceIdUtils and in preferences.
        if (response.has("ca") && response.optJSONObject("ca") != null) {
            JSONObject ca = response.optJSONObject("ca");
            if (ca != null && ca.has("verimatrix")) {
                JSONObject ver = ca.optJSONObject("verimatrix");
                if (ver != null) {
                    if (ver.has("csmip")) {
                        String csmip = ver.optString("csmip");
                        if (ver.has("csmport")) {
                            String csmport = ver.optString("csmport");
                            // The server string is csmip, a colon, then csmport, so csmip csm and
                            // csmport 80 give csm:80. Without csmport the stored server is left
                            // unchanged.
                            DeviceIdUtils.verimatrixServer = csmip.concat(":").concat(csmport);
                            PrefsHelper.putString("VERIMATRIX_SERVER", DeviceIdUtils.verimatrixServer);
                        }
                    }
                    if (ver.has("company")) {
                        DeviceIdUtils.verimatrixCompany = ver.optString("company");
                        PrefsHelper.putString("VERIMATRIX_COMPANY", DeviceIdUtils.verimatrixCompany);
                    }
                }
            }
        }
        if (response.has("uiGroupID")) {
            uiGroupId = response.optString("uiGroupID");
        }
        if (response.has("areaid")) {
            areaId = response.optString("areaid");
            PrefsHelper.putString("AREA_ID", areaId);
        }
        // loadCountryCodes and loadRatingList start right after this call and do not wait for the
        // profile reply.
        profileListManager.queryProfiles(new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject profileResponse) {
                if (callback != null) {
                    callback.onResult(BackendProxy.authResponse.toString());
                }
            }
        });
        loadCountryCodes();
        authorizationManager.loadRatingList();
    }

    /**
     * Sends one ExecuteBatch holding four GetISOCodeTable requests. The reply's responseList is
     * read by position, so the order below (639-1 English, 639-1 Arabic, 639-2 English, 639-2
     * Arabic) decides which maps storeCountryCodes fills. Outside EDS mode no request is sent and
     * the callback gets null.
     */
    private void fetchIsoCodes(final ApiClient.ResultCallback callback) {
        JSONObject getParamEng;
        JSONObject getParamAr;
        JSONArray requestList;

        if (!isEdsMode()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        requestList = new JSONArray();
        String url = buildServiceUrl("/ExecuteBatch");

        // ISO 639-1 English
        getParamEng = new JSONObject();
        JsonUtils.putString(getParamEng, "standard", "ISO 639-1");
        JsonUtils.putString(getParamEng, "language", "English");
        JsonUtils.append(requestList, buildBatchRequest("GetISOCodeTable", getParamEng));

        // ISO 639-1 Arabic
        getParamAr = new JSONObject();
        JsonUtils.putString(getParamAr, "standard", "ISO 639-1");
        JsonUtils.putString(getParamAr, "language", "Arabic");
        JsonUtils.append(requestList, buildBatchRequest("GetISOCodeTable", getParamAr));

        // ISO 639-2 English
        getParamEng = new JSONObject();
        JsonUtils.putString(getParamEng, "standard", "ISO 639-2");
        JsonUtils.putString(getParamEng, "language", "English");
        JsonUtils.append(requestList, buildBatchRequest("GetISOCodeTable", getParamEng));

        // ISO 639-2 Arabic
        getParamAr = new JSONObject();
        JsonUtils.putString(getParamAr, "standard", "ISO 639-2");
        JsonUtils.putString(getParamAr, "language", "Arabic");
        JsonUtils.append(requestList, buildBatchRequest("GetISOCodeTable", getParamAr));

        // batchCall is cleared as soon as the reply arrives. The callback still runs when the
        // reply has no responseList or no lists, so login goes on without code tables.
        batchCall = LoaderFactory.create(url, JsonUtils.toJsonString(requestList), new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                batchCall = null;
                JSONObject batchResponse = JsonUtils.parseObject(result);
                if (batchResponse != null && batchResponse.has("responseList")) {
                    JSONArray respList = batchResponse.optJSONArray("responseList");
                    if (respList != null && respList.length() > 0) {
                        int count = respList.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject respItem = respList.optJSONObject(i);
                            if (respItem != null && respItem.has("msg")) {
                                JSONObject msg = respItem.optJSONObject("msg");
                                if (msg != null && msg.has("list")) {
                                    JSONArray list = msg.optJSONArray("list");
                                    // i is the position in responseList and matches the request
                                    // order built above, which is what storeCountryCodes expects
                                    // as its index.
                                    storeCountryCodes(list, i);
                                }
                            }
                        }
                    }
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * In EDS mode it returns the HTTPS or HTTP address learned from Login, falling back to a fixed
     * portal address when none is known. Otherwise it returns the staging address if staging is
     * on, else epgUrl, which stays null until loginInternal or buildEdsUrl has set it.
     */
    public static String getEpgUrl() {
        if (isEdsMode()) {
            PrefsHelper.getStringPref("BACKEND_URL");
            if (PrefsHelper.getBooleanPref("USE_HTTPS")) {
                if (getInstance().httpsEpgUrl != null) {
                    return getInstance().httpsEpgUrl;
                }
                return "https://10.203.62.236:33207/EPG";
            }
            if (getInstance().epgUrl != null) {
                return getInstance().epgUrl;
            }
            return "http://10.203.62.236:33200/EPG";
        } else if (isStagingEnabled()) {
            return getInstance().stagingEpgUrl;
        } else {
            return getInstance().epgUrl;
        }
    }

    /**
     * Creates the instance on first use. reset sets it back to null, so the next call builds every
     * service again.
     */
    public static BackendProxy getInstance() {
        if (instance == null)
            instance = new BackendProxy();
        return instance;
    }

    public static String getJsonBaseUrl() {
        return getBaseUrl() + "/JSON";
    }

    /**
     * Unlike getEpgUrl, in EDS mode over HTTP this prefers the stored BACKEND_URL: an empty value
     * gives a fixed address, and a value containing EDS is swapped for the Login-provided epgUrl.
     * A stored address ending in /EPG is returned unchanged. Outside EDS and staging it returns
     * httpsEpgUrl when USE_HTTPS is set, else epgUrl.
     */
    public static String getBaseUrl() {
        if (isEdsMode()) {
            if (!PrefsHelper.getBooleanPref("USE_HTTPS")) {
                String stored = PrefsHelper.getStringPref("BACKEND_URL");
                if (stored == null || stored.isEmpty()) {
                    return "http://10.203.62.236:33200/EPG";
                } else if (stored.contains("EDS")) {
                    return getInstance().epgUrl;
                } else {
                    return stored;
                }
            } else if (getInstance().httpsEpgUrl != null) {
                return getInstance().httpsEpgUrl;
            }
            return "https://10.203.62.236:33207/EPG";
        } else if (isStagingEnabled()) {
            return getInstance().stagingEpgUrl;
        } else {
            String useHttps = getInstance().httpsEpgUrl;
            if (!PrefsHelper.getBooleanPref("USE_HTTPS")) {
                return getInstance().epgUrl;
            }
            return useHttps;
        }
    }

    public static String getJsonUrl() {
        return getEpgUrl() + "/JSON";
    }

    /**
     * Returns null both before any Login reply and when that reply has no version, so isEdsMode
     * then falls back to the USE_V6 preference.
     */
    private static String getLoginVersion() {
        return (loginResponse == null || loginResponse.optString("version").isEmpty()) ?
                null : loginResponse.optString("version");
    }

    /**
     * Fetches the VIPUserGroupList setting and lets login go on only if the Authenticate reply's
     * usergroup is one of the pipe-separated groups. With value A|B|C and usergroup B, login
     * completes and vipFlag is set. Mismatches, empty usergroups and empty lists end in
     * notifyNotAuthorized without calling back.
     */
    private void checkVipUserGroup(final ApiClient.ResultCallback callback) {
        String url = buildServiceUrl("/GetCustomizeConfig");
        JSONObject params = new JSONObject();
        try {
            params.put("queryType", 0);
            params.put("key", "VIPUserGroupList");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                JSONObject response = JsonUtils.parseObject(result);
                if (response != null && response.has("extensionInfo")) {
                    try {
                        JSONArray extInfo = response.getJSONArray("extensionInfo");
                        if (extInfo.length() > 0) {
                            JSONObject info = extInfo.getJSONObject(0);
                            if (info != null && info.has("value")) {
                                String usergroup = authResponse.optString("usergroup");
                                String value = info.getString("value");
                                if (value != null && !value.isEmpty() && value.contains("|")) {
                                    String[] groups = value.split("\\|");
                                    if (usergroup != null && !usergroup.isEmpty()) {
                                        for (String group : groups) {
                                            if (group.equals(usergroup)) {
                                                // Clears MenuManager's loaded flag before completing
                                                // login, as the VIP routes in checkLocation also do.
                                                MenuManager.getInstance().loaded = false;
                                                vipFlag = true;
                                                BackendProxy.this.completeLogin(authResponse, callback);
                                                return;
                                            }
                                        }
                                        BackendProxy.this.notifyNotAuthorized();
                                        return;
                                    }
                                    BackendProxy.this.notifyNotAuthorized();
                                    return;
                                }
                                BackendProxy.this.notifyNotAuthorized();
                                return;
                            }
                            BackendProxy.this.notifyNotAuthorized();
                        } else {
                            BackendProxy.this.notifyNotAuthorized();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (callback != null) {
                    callback.onResult("{retcode:33620483}");
                }
            }
        });
    }

    private void initServices() {
        profileListManager = new ProfileListManager();
        contentService = new ContentManager();
        searchService = new SearchService();
        categoryRepository = new CategoryRepository();
        favoritesService = new FavoritesManager();
        channelService = new ChannelListManager();
        contentQueryService = new ContentQueryService();
        playBillLoader = new PlayBillLoader();
        playlistManager = new PlaylistManager();
        bookmarkService = new BookmarkService();
        vodRepository = new VodRepository();
        authorizationManager = new AuthorizationManager();
        reminderManager = new ReminderManager();
        subscriptionManager = new SubscriptionManager();
        similarContentService = new SimilarContentService();
        recorderManager = new RecorderManager();
        deviceRegistry = new DeviceManager();
        channelNumberManager = new ChannelNumberManager();
        productManager = new ProductManager();
        playRecordReporter = new PlayRecordReporter();
        pushTokenRegistrar = new PushTokenRegistrar();
        watchListManager = new WatchListManager();
        playlistApi = new PlaylistApi();
        billService = new BillService();
        lockManager = new ChannelLockManager();
        heartbeatCall = null;
        handler = new Handler(Looper.getMainLooper());
        // The Runnable is created once, so removeCallbacks in cancelHeartbeat matches exactly the
        // object that sendHeartbeat posts.
        heartbeatTask = new Runnable() {
            @Override
            public void run() {
                BackendProxy.this.sendHeartbeat();
            }
        };
        // Runs on every construction, so an instance rebuilt after reset reads the MAC again.
        initDeviceIds();
    }

    /**
     * Production builds never use staging, whatever the ENABLE_STAGING preference holds.
     */
    public static boolean isStagingEnabled() {
        if (App.instance.isProductionBuild()) {
            return false;
        }
        return PrefsHelper.getBooleanPref("ENABLE_STAGING");
    }

    /**
     * With USE_EDS_MGW on and a Login version known, EDS mode holds unless the version contains
     * MEM, so V6R1 gives true and V6R1MEM gives false. Otherwise USE_V6 decides when present, else
     * the answer is false. Because it reads the static loginResponse, the answer can change when
     * Login replies.
     */
    public static boolean isEdsMode() {
        boolean useEds = PrefsHelper.getBooleanPref("USE_EDS_MGW");
        String version = getLoginVersion();
        if (useEds && version != null) {
            return !version.contains("MEM");
        } else if (PrefsHelper.hasPref("USE_V6")) {
            return PrefsHelper.getBooleanPref("USE_V6");
        } else {
            return false;
        }
    }

    /**
     * Picks the base for the Login request. With USE_EDS_MGW on it uses the MWG address or
     * edsServerUrl. In EDS mode it uses the stored BACKEND_URL or a default. Otherwise it uses
     * V2_BACKEND_URL or a default, which is also written to epgUrl. overrideEpgUrl, when set,
     * takes precedence over all of these.
     */
    private static String buildEdsUrl(String path) {
        String baseUrl;

        boolean useMwg = PrefsHelper.getBooleanPref("USE_EDS_MGW");

        if (useMwg) {
            String mwgUrl = PrefsHelper.getStringPref("EDS_MWG_BACKEND_URL");
            if (mwgUrl != null && !mwgUrl.isEmpty()) {
                baseUrl = mwgUrl;
            } else {
                baseUrl = getInstance().edsServerUrl;
            }
        } else if (isEdsMode()) {
            String backendUrl = PrefsHelper.getStringPref("BACKEND_URL");
            if (backendUrl == null || backendUrl.isEmpty()) {
                baseUrl = "https://eds.tv-portal.example:33428/EDS";
            } else {
                baseUrl = backendUrl;
            }
        } else {
            String v2Url = PrefsHelper.getStringPref("V2_BACKEND_URL");
            if (v2Url == null || v2Url.isEmpty()) {
                v2Url = "http://tv-portal.example/EDS";
            }
            baseUrl = v2Url;
            getInstance().epgUrl = baseUrl;
            baseUrl = getInstance().epgUrl;
        }

        String override = getInstance().overrideEpgUrl;
        String base = override != null ? override : baseUrl;
        // Gives the base, then /JSON, then the path; loginInternal passes /Login with the
        // URI-encoded user id as the path.
        return base + "/JSON" + path;
    }

    /**
     * index is the reply's position in the ISO batch: 0 and 2 fill the main map and object, 1 and
     * 3 the Alt ones. Names are cut at the first semicolon and then at the first comma, so
     * Spanish; Castilian or Spanish, Castilian both store Spanish. A code that appears again
     * overwrites its earlier entry.
     */
    private void storeCountryCodes(JSONArray list, int index) {
        // A null or empty list returns before any map is created, so the maps can stay null for
        // getCountryName and resolveCountryCode to check.
        if (list == null || list.length() == 0) return;

        if (countryByCode == null) {
            countryByCode = new HashMap<>();
        }
        if (countryJson == null) {
            countryJson = new JSONObject();
        }
        if (countryByCodeAlt == null) {
            countryByCodeAlt = new HashMap<>();
        }
        if (countryJsonAlt == null) {
            countryJsonAlt = new JSONObject();
        }
        if (countryCodeByName == null) {
            countryCodeByName = new HashMap<>();
        }

        HashMap<String, JSONObject> countries = index == 0 || index == 2 ? countryByCode : countryByCodeAlt;
        JSONObject data = index == 2 || index == 0 ? countryJson : countryJsonAlt;

        int count = list.length();
        for (int i = 0; i < count; i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && item.has("code")) {
                String code = item.optString("code");
                String name = item.optString("name");
                if (name != null) {
                    String[] nameParts = name.split(";");
                    if (nameParts != null && nameParts.length > 0) {
                        name = nameParts[0];
                        String[] commaParts = name.split(",");
                        if (commaParts != null && commaParts.length > 0) {
                            name = commaParts[0];
                        }
                    }
                }
                JSONObject entry = new JSONObject();
                JsonUtils.putString(entry, "code", code);
                JsonUtils.putString(entry, "name", name);
                countries.put(code, entry);
                JsonUtils.putObject(data, code, entry);
                // Only reply 0 feeds the name-to-code map, so each name maps to the code it has in
                // the first table.
                if (index == 0) {
                    countryCodeByName.put(name, code);
                }
            }
        }
    }

    /**
     * Location gate after Authenticate. A location of AE completes login directly. Otherwise the
     * Authenticate areaid must be in the app's allowed list. Failing that, the subscriber's
     * isGEOVIPUser must be 1 in EDS mode, or outside EDS mode the usergroup must be in the VIP
     * list. A non-zero retcode or a failed check ends in notifyNotAuthorized; a reply with no
     * retcode goes back as a fixed retcode response.
     */
    private void checkLocation(final ApiClient.ResultCallback callback) {
        resumed = false;
        String url = buildServiceUrl("/QueryLocation");
        JSONObject emptyObj = new JSONObject();
        LoaderFactory.createWithJson(url, emptyObj, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                JSONObject response = JsonUtils.parseObject(result);
                if (response != null && response.has("retcode")) {
                    int retcode = response.optInt("retcode");
                    if (retcode == 0) {
                        String locationVal = response.optString("location");
                        // location and isp are stored whatever the later decision, so getLocation
                        // and getIsp reflect even a rejected login.
                        location = locationVal;
                        isp = response.optString("ISP");

                        if (!locationVal.isEmpty() && locationVal.equals("AE")) {
                            completeLogin(authResponse, callback);
                        } else {
                            try {
                                if (authResponse != null && authResponse.has("areaid")) {
                                    String areaId = authResponse.getString("areaid");
                                    if (areaId != null && !areaId.isEmpty()) {
                                        // The area id must equal one of the app's allowed ids as
                                        // an exact string; the first match stops the search.
                                        JSONArray allowedAreas = App.instance.getAllowedAreaIds();
                                        boolean matched = false;

                                        int count = allowedAreas.length();
                                        for (int i = 0; i < count; i++) {
                                            if (allowedAreas.getString(i).equals(areaId)) {
                                                matched = true;
                                                break;
                                            }
                                        }

                                        if (matched) {
                                            vipFlag = true;
                                            MenuManager.getInstance().loaded = false;
                                            completeLogin(authResponse, callback);
                                        } else if (isEdsMode()) {
                                            // EDS mode asks the subscriber record instead of the
                                            // VIP group list. Only isGEOVIPUser 1 lets the user
                                            // in; any other value or a missing subscriber ends in
                                            // notifyNotAuthorized.
                                            profileListManager.querySubscriber(new JsonObjectCallback() {
                                                @Override
                                                public void onResult(JSONObject profileResponse) {
                                                    if (profileResponse != null) {
                                                        JSONObject subscriber = JsonUtils.getObject(profileResponse, "subscriber");
                                                        if (subscriber != null) {
                                                            String geoVip = JsonUtils.getString(subscriber, "isGEOVIPUser");
                                                            if (geoVip != null && geoVip.equals("1")) {
                                                                MenuManager.getInstance().loaded = false;
                                                                vipFlag = true;
                                                                completeLogin(authResponse, callback);
                                                                return;
                                                            }
                                                            vipFlag = false;
                                                        }
                                                    }
                                                    notifyNotAuthorized();
                                                }
                                            });
                                        } else {
                                            checkVipUserGroup(callback);
                                        }
                                    } else {
                                        notifyNotAuthorized();
                                    }
                                } else {
                                    notifyNotAuthorized();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        notifyNotAuthorized();
                    }
                } else if (callback != null) {
                    callback.onResult("{retcode:33620483}");
                }
            }
        });
    }

    /**
     * Called when Authenticate returns retcode 33619984. It requests the device list for the
     * reply's userID and hands the result to DeviceListCallback, which may replace a device and
     * then log in again. The request handle is kept in deviceCall.
     */
    private void handleDeviceSelection(final String response, final String username, final String password,
                                       final ApiClient.ResultCallback callback, final String macAddress) {
        JSONObject responseJson = JsonUtils.parseObject(response);
        if (responseJson != null && responseJson.has("userID")) {
            String userId = responseJson.optString("userID");
            deviceCall = deviceRegistry.requestDeviceList(userId, true, true,
                    new DeviceListCallback(this, macAddress, userId, username, password, callback, response));
        }
    }

    /**
     * A null path returns the bare JSON base from getJsonBaseUrl.
     */
    public String getJsonUrlInstance(String path) {
        String base = getJsonBaseUrl();
        return path != null ? base.concat(path) : base;
    }

    /**
     * Sends the device token with deviceType ANDROID. The caller gets the parsed reply through the
     * callback, and the returned ApiClient handle for the request.
     */
    public ApiClient submitDeviceInfo(String deviceToken, final JsonObjectCallback callback) {
        String url = buildServiceUrl("/SubmitDeviceInfo");
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "deviceType", "ANDROID");
        JsonUtils.putString(params, "deviceToken", deviceToken);

        return LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                JSONObject response = JsonUtils.parseObject(result);
                if (callback != null) {
                    callback.onResult(response);
                }
            }
        });
    }

    /**
     * Sends Authenticate and branches on retcode. 0 sets the CA certificate path and watch-list
     * limit and, in EDS mode with loginOccasion 0, caches AuthData, then continues. 33619984 goes
     * to device selection, and 85983240 restarts login. Any other code returns the raw reply, and
     * so does a successful isRetry call. A reply without retcode counts as success.
     * skipDeviceCheck is passed on as createJsonAuthenticate's md5Encrypted and as login's
     * hashedPassword.
     */
    public void authenticate(final String username, final String password, final boolean skipDeviceCheck,
                             final boolean isRetry, final ApiClient.ResultCallback callback) {
        String baseUrl = getJsonBaseUrl();
        String authUrl = baseUrl + "/Authenticate";
        JSONObject params = createJsonAuthenticate(username, password, skipDeviceCheck);

        ApiClient.verbose = true;
        LoaderFactory.createWithJson(authUrl, params, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                // Overwritten by every reply, successful or not; checkLocation, checkVipUserGroup
                // and applyLoginResponse read it afterwards.
                authResponse = JsonUtils.parseObject(result);
                JSONObject authData = authResponse;

                if (authData == null) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    return;
                }

                if (authData.has("retcode")) {
                    int retcode = authData.optInt("retcode");

                    if (retcode == 0) {
                        AbstractPlayer.setCaCertPath(App.instance.getCertPath());

                        // Only favoCatalogLimit is read from parameters. It becomes the watch-list
                        // limit, and a later entry with the same key overrides an earlier one.
                        if (authData.optJSONArray("parameters") != null) {
                            JSONArray params = authData.optJSONArray("parameters");
                            int count = params.length();
                            for (int i = 0; i < count; i++) {
                                JSONObject param = params.optJSONObject(i);
                                if (param != null && param.optString("key").equals("favoCatalogLimit")) {
                                    watchListManager.setLimit(param.optInt("value"));
                                }
                            }
                        }

                        // Only EDS-mode replies with loginOccasion 0 refresh the cached AuthData,
                        // which createJsonAuthenticate copies into later requests.
                        if (isEdsMode() && authData.optString("loginOccasion") != null &&
                                authData.optString("loginOccasion").equalsIgnoreCase("0")) {
                            JSONObject cached = new JSONObject();
                            JsonUtils.putString(cached, "areaid", authData.optString("areaid"));
                            JsonUtils.putString(cached, "usergroup", authData.optString("usergroup"));
                            JsonUtils.putString(cached, "subnetId", authData.optString("subnetId"));
                            JsonUtils.putString(cached, "templatename", authData.optString("templatename"));
                            JsonUtils.putString(cached, "packageid", authData.optString("packageid"));
                            PrefsHelper.putSecureStringLegacy("AuthData", cached.toString());
                        }
                    }

                    if (retcode == 33619984) {
                        handleDeviceSelection(result, username, password, callback, macAddress);
                        return;
                    }
                    if (retcode == 85983240) {
                        // Restarts the whole Login and Authenticate sequence with the same
                        // credentials, as a fresh attempt with isRetry false.
                        login(username, password, skipDeviceCheck, callback);
                        return;
                    }
                    if (retcode != 0) {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                        return;
                    }
                }

                // A successful isRetry call returns the reply directly, skipping the location gate
                // and completeLogin.
                if (isRetry && callback != null) {
                    callback.onResult(result);
                    return;
                }

                if (App.instance.isLocationCheckEnabled()) {
                    checkLocation(callback);
                } else {
                    completeLogin(authData, callback);
                }
            }
        });
    }

    public void setDefaultProfile(String profileId) {
        defaultProfile = profileId;
    }

    /**
     * Uses the same base as buildServiceUrl (getEpgUrl plus /JSON); a null name returns the base
     * alone.
     */
    public String getServiceUrl(String serviceName) {
        String base = getJsonEndpoint();
        return serviceName != null ? base.concat(serviceName) : base;
    }

    /**
     * A value of zero or less is not rejected here; getTimeoutMs replaces it with 900000 the next
     * time it is read.
     */
    public void setHeartbeatInterval(int ms) {
        timeoutMs = ms;
    }

    /**
     * The first call only records the mode. A later call with a different mode switches it and
     * shows a message: mode 2 uses the access-mode text and closes any open content details.
     * Repeating the current mode does nothing, and no message appears for a guest or when
     * showToast is false.
     */
    public void setPlayerMode(int newMode, boolean showToast) {
        if (playerMode == -1) {
            playerMode = newMode;
        } else if (playerMode != newMode) {
            playerMode = newMode;
            String message = Theme.getString("device_in_player_mode");
            if (playerMode == 2) {
                message = Theme.getString("device_in_access_mode");
                if (PlaybackView.getInstance().contentDetailsView != null) {
                    PlaybackView.getInstance().contentDetailsView.dismiss();
                }
            }
            if (accountInfo != null && showToast) {
                App.instance.showMessage(message, false);
            }
        }
    }

    /**
     * Strips colons from the raw MAC, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF. It registers the
     * result with DeviceIdUtils and reads back the device id, which also becomes the serial. The
     * local IP is a fixed value.
     */
    public void initDeviceIds() {
        String cid = DeviceIdUtils.getRawMacAddress()
                .replace(":", "");
        DeviceIdUtils.setDeviceId(cid);
        macAddress = DeviceIdUtils.getDeviceId();
        deviceSerial = macAddress;
        localIp = "192.168.2.1";
    }

    /**
     * Cancels any scheduled or in-flight heartbeat before sending a fresh one, so only one
     * heartbeat chain is left running. The resumed flag makes that reply skip onUiGroupChanged.
     */
    public void onResume() {
        resumed = true;
        cancelHeartbeat();
        sendHeartbeat();
    }

    /**
     * Produces a name and param pair, the element format fetchIsoCodes puts into the ExecuteBatch
     * list.
     */
    public JSONObject buildBatchRequest(String methodName, JSONObject params) {
        JSONObject req = new JSONObject();
        try {
            req.put("name", methodName);
            req.put("param", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return req;
    }

    /**
     * Stops both the pending request and any delayed rerun. Once heartbeatCall is cleared, an
     * empty late reply from the cancelled request no longer schedules a retry.
     */
    public void cancelHeartbeat() {
        if (heartbeatCall != null) {
            heartbeatCall.cancel();
            heartbeatCall = null;
        }
        if (handler != null) {
            handler.removeCallbacks(heartbeatTask);
        }
    }

    /**
     * Builds the Authenticate body. The authenticator joins eight fields with $ and DES-encrypts
     * them to hex. The key is the password as given when md5Encrypted is true, else its
     * Md5Codes.shortCode, padded with 0. EDS mode adds OS, software and model details plus the
     * cached AuthData values; other modes send fixed template, group, package and subnet values.
     * An exception is logged and the partly filled object is still returned.
     */
    public JSONObject createJsonAuthenticate(String userId, String password, boolean md5Encrypted) {
        JSONObject result = new JSONObject();
        Logger.debug("BackendProxy", "createJsonAuthenticate");

        String token;
        try {
            token = loginResponse != null ? loginResponse.getString("enctytoken") : null;
        } catch (JSONException e) {
            e.printStackTrace();
            token = null;
        }

        String macStr = macAddress;
        String ipStr = localIp;
        String terminalType = App.instance.isTablet() ? "AndroidPad" : "AndroidPhone";
        // The first authenticator field is a random integer from 0 to 9,999,999, not the clock.
        String timestamp = String.valueOf(new SecureRandom().nextInt(10000000));

        // Kept statically for sendHeartbeat and updatePassword, which run later without the
        // caller's credentials.
        BackendProxy.userId = userId;
        BackendProxy.password = password;

        String sbOriginal = timestamp + "$" + token + "$" + userId + "$" +
                macStr + "$" + ipStr + "$" + macStr + "$" + "Reserved" + "$" + "CTC";

        String pwd;
        if (md5Encrypted) {
            pwd = password;
        } else {
            pwd = Md5Codes.shortCode(password);
        }

        // pad the key to 24 characters
        while (pwd.length() < 24) {
            pwd = pwd + "0";
        }

        DesEncryptor encryptor = new DesEncryptor();
        try {
            String authenticator = encryptor.encryptHex(sbOriginal, pwd);
            Date now = new Date();
            TimeZone tz = TimeZone.getDefault();
            long offset = tz.getOffset(now.getTime());
            // Whole hours only, truncated toward zero: +5:30 gives GMT+5, -3:30 gives GMT-3 and
            // UTC gives GMT0. The plus sign is added by hand because negative numbers already
            // carry their minus.
            int offsetHours = (int)((offset / 1000) / 3600);
            String gmtString = "";
            if (offsetHours > 0) {
                gmtString = gmtString + "+";
            }
            gmtString = gmtString + offsetHours;

            result.put("mac", macStr);
            result.put("userid", userId);
            result.put("timezone", "GMT" + gmtString);
            result.put("userType", 2);

            // userType was put as 2 above; put replaces it with 1 in EDS mode.
            if (isEdsMode()) {
                result.put("userType", 1);
            } else {
                result.put("templatename", "default");
                result.put("usergroup", "-1");
                result.put("packageid", "");
                result.put("subnetId", "97101");
            }

            result.put("terminalid", macStr);
            result.put("terminaltype", terminalType);
            result.put("authenticator", authenticator);

            if (isEdsMode()) {
                result.put("osversion", "Android;" + Build.VERSION.RELEASE);
                result.put("softwareVersion", "3.11(116)");
                result.put("terminalvendor", Build.BRAND);
                result.put("stbversion", Build.MODEL);

                // Values cached from an earlier EDS login are added only when non-empty. If the
                // cached text is not valid JSON, the outer catch takes over and caDeviceInfo is
                // left out.
                String cached = PrefsHelper.getSecureStringLegacy("AuthData");
                if (cached != null && !cached.isEmpty()) {
                    JSONObject authData = new JSONObject(cached);
                    String val = authData.optString("locale");
                    if (val != null && val.length() > 0) {
                        result.put("locale", val);
                    }
                    val = authData.optString("areaid");
                    if (val != null && val.length() > 0) {
                        result.put("areaid", val);
                    }
                    val = authData.optString("usergroup");
                    if (val != null && val.length() > 0) {
                        result.put("usergroup", val);
                    }
                    val = authData.optString("subnetId");
                    if (val != null && val.length() > 0) {
                        result.put("subnetId", val);
                    }
                    val = authData.optString("packageid");
                    if (val != null && val.length() > 0) {
                        result.put("packageid", val);
                    }
                    val = authData.optString("templatename");
                    if (val != null && val.length() > 0) {
                        result.put("templatename", val);
                    }
                }
            }

            // EDS mode wraps the CA device in an array, while other modes send a single object. An
            // empty mac leaves caDeviceInfo out.
            if (!macStr.isEmpty()) {
                if (isEdsMode()) {
                    JSONObject device = new JSONObject();
                    device.put("caDeviceType", "5");
                    device.put("caDeviceId", macStr);
                    JSONArray deviceList = new JSONArray();
                    deviceList.put(device);
                    result.put("caDeviceInfo", deviceList);
                } else {
                    JSONObject device = new JSONObject();
                    device.put("caDeviceType", "5");
                    device.put("caDeviceId", macStr);
                    result.put("caDeviceInfo", device);
                }
            }

            // the authenticator is derived from the password and stays out of the log
            JSONObject loggedRequest = new JSONObject(result.toString());
            loggedRequest.remove("authenticator");
            Logger.debug("BackendProxy", "AuthRequest= " + loggedRequest.toString());
        } catch (Exception e) {
            Logger.debug("BackendProxy", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    public void switchLoginMode(final JsonObjectCallback callback) {
        String url = buildServiceUrl("/SwitchLoginMode");
        JSONObject params = new JSONObject();

        LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                JSONObject response = JsonUtils.parseObject(result);
                if (callback != null) {
                    callback.onResult(response);
                }
            }
        });
    }

    /**
     * Wraps the list as a requestList field. When the reply is null the callback is not called at
     * all; the returned handle lets the caller cancel.
     */
    public ApiClient executeBatchGson(JsonArray requestList, final JsonObjectCallback callback) {
        String url = buildServiceUrl("/ExecuteBatch");
        JsonObject params = new JsonObject();
        params.add("requestList", requestList);

        return LoaderFactory.create(url, params.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                if (result != null && callback != null) {
                    JSONObject response = JsonUtils.parseObject(result);
                    callback.onResult(response);
                }
            }
        });
    }

    /**
     * All three passwords go through Md5Codes.shortCode, with the old one taken from the static
     * password of the last createJsonAuthenticate call. type is 0 in EDS mode and 6 otherwise. A
     * reply that fails to parse as JSON reaches the callback as null.
     */
    public void updatePassword(String newPassword, String confirmPassword, final JsonObjectCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("oldpwd", Md5Codes.shortCode(password));
            params.put("newpwd", Md5Codes.shortCode(newPassword));
            params.put("confirmpwd", Md5Codes.shortCode(confirmPassword));

            if (isEdsMode()) {
                params.put("type", 0);
            } else {
                params.put("type", 6);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = getJsonUrlInstance("/UpdatePassword");
        LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                Logger.debug("UpdatePassword", result);
                JSONObject response = null;
                try {
                    response = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onResult(response);
                }
            }
        });
    }

    /**
     * Same as executeBatchGson but with org.json types; it returns null without sending if the
     * body cannot be built.
     */
    public ApiClient executeBatchJson(JSONArray requestList, final JsonObjectCallback callback) {
        try {
            String url = buildServiceUrl("/ExecuteBatch");
            JSONObject params = new JSONObject();
            params.put("requestList", requestList);

            return LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String result) {
                    if (result != null && callback != null) {
                        JSONObject response = JsonUtils.parseObject(result);
                        callback.onResult(response);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Requests the ISO 3166-1 alpha-2 English table and appends six fixed entries (FR, EG, GB, PK,
     * IN, AE). It sorts by name and keeps the first entry for each name, so a fixed entry that the
     * server also returns appears only once. The result replaces isoCodes and countryNames; a null
     * reply leaves both unchanged.
     */
    public void loadCountryCodes() {
        String url = getServiceUrl("/GetISOCodeTable");
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "standard", "ISO 3166-1 alpha-2");
        JsonUtils.putString(params, "language", "English");

        LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    JSONObject response = JsonUtils.parseObject(result);
                    countryNames = new HashMap<>();
                    JSONArray list = JsonUtils.getArray(response, "list");
                    String listStr = list.toString();
                    JSONArray countries = JsonUtils.parseArray(listStr);

                    JSONObject france = new JSONObject();
                    JSONObject egypt = new JSONObject();
                    JSONObject uk = new JSONObject();
                    JSONObject pakistan = new JSONObject();
                    JSONObject india = new JSONObject();
                    JSONObject uae = new JSONObject();

                    JsonUtils.putString(france, "code", "FR");
                    JsonUtils.putString(france, "name", "France");
                    JsonUtils.putString(egypt, "code", "EG");
                    JsonUtils.putString(egypt, "name", "Egypt");
                    JsonUtils.putString(uk, "code", "GB");
                    JsonUtils.putString(uk, "name", "United Kingdom");
                    JsonUtils.putString(pakistan, "code", "PK");
                    JsonUtils.putString(pakistan, "name", "Pakistan");
                    JsonUtils.putString(india, "code", "IN");
                    JsonUtils.putString(india, "name", "India");
                    JsonUtils.putString(uae, "code", "AE");
                    JsonUtils.putString(uae, "name", "United Arab Emirates");

                    JsonUtils.append(countries, france);
                    JsonUtils.append(countries, egypt);
                    JsonUtils.append(countries, uk);
                    JsonUtils.append(countries, pakistan);
                    JsonUtils.append(countries, india);
                    JsonUtils.append(countries, uae);

                    JSONArray sorted = JsonUtils.sortByKey(countries, "name");
                    int count = sorted.length();
                    isoCodes = new JSONArray();
                    HashMap<String, String> seen = new HashMap<>();

                    for (int i = 0; i < count; i++) {
                        JSONObject country = sorted.optJSONObject(i);
                        if (country != null && country.has("code") && country.has("name")) {
                            String name = country.optString("name");
                            String code = country.optString("code");
                            // Deduplicates by name, not by code: when two codes share a name, only
                            // the first after sorting is kept, and countryNames gets no entry for
                            // the other code.
                            if (!seen.containsKey(name)) {
                                JsonUtils.putString(country, "value", country.optString("name"));
                                isoCodes.put(country);
                                countryNames.put(code, name);
                                seen.put(name, code);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * userID from the Authenticate reply, which can differ from the static userId used to log in.
     */
    public String getUserId() {
        return userIdValue;
    }

    /** The device's default profile (Authenticate, SetDefaultProfile): ProfileModel.isCurrentProfile. */
    public String getCurrentProfileId() {
        return getDefaultProfile();
    }

    /**
     * True whenever accountInfo is null, including after clearSession or reset.
     */
    public static boolean isGuest() {
        return getInstance().accountInfo == null;
    }

    public String getSkinImageUrl(String imageName) {
        return getEpgUrl()
                .concat("/jsp/webtv/hybrid/resources/images/skins/ott/")
                .concat(imageName);
    }

    public String getImageUrl(String imageName) {
        return getSkinImageUrl(imageName);
    }

    public String getDefaultProfile() {
        return defaultProfile;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public JSONArray getIsoCodes() {
        return isoCodes;
    }

    /**
     * Looks up the lower-cased code in the Arabic maps when the account's isArabicLanguage is
     * true, otherwise in the English ones. Guests, missing maps and unknown codes fall back to
     * Theme.getCountryName, so EN is looked up as en.
     */
    public String getCountryName(String code) {
        if (code == null) return code;
        String lowerCode = code.toLowerCase();
        String name = null;

        if (accountInfo != null) {
            if (accountInfo.isArabicLanguage()) {
                if (countryByCodeAlt != null && countryByCodeAlt.containsKey(lowerCode) &&
                        countryByCodeAlt.get(lowerCode) != null) {
                    name = countryByCodeAlt.get(lowerCode).optString("name");
                }
            } else if (countryByCode != null && countryByCode.containsKey(lowerCode) &&
                    countryByCode.get(lowerCode) != null) {
                name = countryByCode.get(lowerCode).optString("name");
            }
        }

        if (name == null) {
            name = Theme.getCountryName(lowerCode);
        }
        return name;
    }

    public String getPackageImageUrl(String imageName) {
        return getEpgUrl()
                .concat("/jsp/webtv/hybrid/resources/images/package/")
                .concat(imageName);
    }

    /**
     * This is where a zero or negative interval is repaired, so setHeartbeatInterval can store any
     * value.
     */
    public int getTimeoutMs() {
        if (timeoutMs > 0) {
            return timeoutMs;
        }
        timeoutMs = 900000;
        return 900000;
    }

    /**
     * getHybridUrl and the three helpers below all return the EPG base, then /jsp/webtv/hybrid/,
     * then the path.
     */
    public String getHybridUrl(String path) {
        isEdsMode();
        return getEpgUrl().concat("/jsp/webtv/hybrid/").concat(path);
    }

    public String resolvePath(String path) {
        return getHybridUrl(path);
    }

    public String getResourceUrl(String path) {
        return getHybridUrl(path);
    }

    public String getResourceValue(String path) {
        return getHybridUrl(path);
    }

    public String getJsonEndpoint() {
        return getEpgUrl().concat("/JSON");
    }

    /**
     * Any two-letter input is returned lower-cased without a lookup. A longer code goes through
     * its English name in countryByCode to the reply-0 code with that name, else null. If
     * countryByCode maps eng to English and reply 0 mapped English to en, then ENG gives en.
     */
    public String resolveCountryCode(String code) {
        if (code == null) return null;
        String lowerCode = code.toLowerCase();

        if (lowerCode.length() == 2) {
            return lowerCode;
        }

        String alpha2Code = null;
        if (countryByCode != null && countryByCode.get(lowerCode) != null) {
            JSONObject countryObj = countryByCode.get(lowerCode);
            String name = countryObj.optString("name");
            if (name != null && countryCodeByName != null && countryCodeByName.get(name) != null) {
                alpha2Code = countryCodeByName.get(name);
            }
        }
        return alpha2Code;
    }

    public String getIsp() {
        return isp;
    }

    public String getLocation() {
        return location;
    }

    /**
     * True only in kids mode with the single UI group id checked here; uiGroupId comes from login
     * and heartbeat replies.
     */
    public boolean isVipUser() {
        if (MenuManager.getInstance().isKidsMode()) {
            if (uiGroupId != null && uiGroupId.equals("0101001100")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInstantSearchEnabled() {
        return true;
    }

    public boolean isVipFlagSet() {
        return vipFlag;
    }

    /**
     * This accessor and the five after it all return vipFlag, so they change together whenever the
     * location gate or clearSession sets it.
     */
    public boolean isLocationCheckDisabled() {
        return isVipFlagSet();
    }

    public boolean hasAuthResponse() {
        return isVipFlagSet();
    }

    public boolean isLenientAuthorization() {
        return isVipFlagSet();
    }

    public boolean isPaymentEnabled() {
        return isVipFlagSet();
    }

    public boolean isPlaybackOverrideEnabled() {
        return isVipFlagSet();
    }

    public boolean isRestrictedMode() {
        return isVipFlagSet();
    }

    public boolean isStreamLimitIgnored() {
        return isVipFlagSet();
    }

    /**
     * Resets per-user state across the services, stops the heartbeat, clears the ApiClient
     * session, loginResponse, vipFlag and accountInfo, and records a logged-out state with
     * keep-me-logged-in off. The refresh manager is kept while the offline view is showing.
     * authResponse, the static credentials and the instance itself survive; reset clears the
     * credentials and the instance.
     */
    public void clearSession() {
        sessionCounter = 0;
        if (profileListManager != null) {
            profileListManager.clear();
        }

        UIComponent currentView = MainController.getInstance().getCurrentView();
        boolean isOfflineView = currentView != null && currentView instanceof OfflineView;
        if (!isOfflineView) {
            RefreshManager.getInstance().destroy();
        }

        DeviceRegistry.getInstance().reset();
        if (getInstance().subscriptionManager != null) {
            getInstance().subscriptionManager.clear();
        }
        DownloadManager.getInstance().clear();

        cancelHeartbeat();
        ApiClient.clearSession();
        loginResponse = null;
        vipFlag = false;
        accountInfo = null;
        PrefsHelper.putString("user_logged_out", "1");
        PrefsHelper.putBoolean("keep_me_logged_in", Boolean.FALSE);
        ServiceFactory.clearServicesMap();
    }

    /**
     * Logs in treating the password as plain text; DeviceRegisterCallback calls it after a device
     * has been replaced.
     */
    public void loginWithRetry(String username, String password, final ApiClient.ResultCallback callback) {
        login(username, password, false, callback);
    }

    /**
     * Starts a fresh attempt, always with isRetry false.
     */
    public void login(String username, String password, boolean hashedPassword, final ApiClient.ResultCallback callback) {
        loginInternal(username, password, hashedPassword, false, callback);
    }

    /**
     * First login step. It picks a provisional epgUrl and sends Login to the address from
     * buildEdsUrl. On a reply with retcode 0 or none, it takes epgUrl and httpsEpgUrl from the
     * reply, saves the HTTP address for later retries and calls authenticate. A non-zero retcode
     * goes straight to the callback. Null credentials only log and return, without calling back.
     */
    public void loginInternal(final String username, final String password, final boolean hashedPassword,
                             final boolean isRetry, final ApiClient.ResultCallback callback) {
        if (username == null || password == null) {
            Logger.debug("Login", "null username or pass");
            return;
        }

        // Done before the request, so the body createJsonAuthenticate builds later never carries
        // the previous user's cached AuthData.
        if (isEdsMode()) {
            clearAuthDataIfUserChanged(username);
        }

        epgUrl = "http://pop1.tv-portal.example:33609/EPG";
        if (isEdsMode()) {
            String backendUrl = PrefsHelper.getStringPref("BACKEND_URL");
            epgUrl = backendUrl == null || backendUrl.isEmpty() ?
                    "https://eds.tv-portal.example:33428/EDS" : backendUrl;
        } else {
            String v2Url = PrefsHelper.getStringPref("V2_BACKEND_URL");
            if (v2Url != null && !v2Url.isEmpty()) {
                epgUrl = v2Url;
            }
        }

        // The retry address replaces whatever was chosen above, just as it becomes the base
        // buildEdsUrl uses for this Login request.
        String overrideEpg = overrideEpgUrl;
        if (overrideEpg != null) {
            epgUrl = overrideEpg;
        }

        String loginUrlClient = buildEdsUrl("/Login?UserID=" + Uri.encode(username));
        JSONObject loginParams = null;
        // Only EDS mode sends a JSON body; otherwise the user id travels only in the query string.
        if (isEdsMode()) {
            loginParams = new JSONObject();
            JsonUtils.putString(loginParams, "UserID", username);
        }

        LoaderFactory.createWithJson(loginUrlClient, loginParams, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String respStr) {
                if (respStr != null) {
                    loginResponse = JsonUtils.parseObject(respStr);
                    JSONObject resp = loginResponse;
                    if (resp != null && resp.has("retcode") && resp.optInt("retcode") != 0) {
                        if (callback != null) {
                            callback.onResult(respStr);
                        }
                        return;
                    }
                    if (resp != null) {
                        // Both Login values get /EPG appended, so an epgurl of base becomes
                        // base/EPG, replacing the provisional address set above.
                        epgUrl = resp.optString("epgurl") + "/EPG";
                        httpsEpgUrl = resp.optString("epghttpsurl") + "/EPG";
                        PrefsHelper.putSecureStringLegacy("LAST_HTTP_EPG_URL", epgUrl);
                    }
                    authenticate(username, password, hashedPassword, isRetry, callback);
                } else {
                    // retry once with the last known EPG address
                    if (overrideEpgUrl == null && PrefsHelper.getSecureStringLegacy("LAST_HTTP_EPG_URL") != null) {
                        overrideEpgUrl = PrefsHelper.getSecureStringLegacy("LAST_HTTP_EPG_URL");
                        loginInternal(username, password, hashedPassword, isRetry, callback);
                    } else {
                        overrideEpgUrl = null;
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * The URL is built before clearSession, because getEpgUrl depends on isEdsMode, which reads
     * the loginResponse that clearSession nulls. Local state is cleared whatever the Logout reply
     * says.
     */
    public void logout(final ApiClient.ResultCallback callback) {
        String url = getServiceUrl("/Logout");
        clearSession();
        JsonUtils.sessionCache = null;
        JSONObject params = new JSONObject();
        JsonUtils.putInt(params, "type", 1);

        final ApiClient client = new ApiClient();
        client.post(url, params.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Posts HeartBit with the static userId and the MAC. A reply is compared for versions in EDS
     * mode, stored as authData, and used to update loginMode, the player mode and uiGroupId. The
     * next beat is scheduled after nextcallinterval seconds, so 300 gives 300000 ms. No reply
     * retries after getTimeoutMs; a non-zero retcode stops the chain and publishes
     * SESSION_EXPIRED.
     */
    public void sendHeartbeat() {
        String url = getInstance().getServiceUrl("/HeartBit");
        JSONObject params = new JSONObject();

        try {
            params.put("userid", userId);
            params.put("mac", macAddress);

            // The one-element array lets the callback compare heartbeatCall with the very request
            // that created it, since the anonymous class cannot refer to the result of the
            // assignment it is part of.
            final ApiClient[] sent = new ApiClient[1];
            heartbeatCall = sent[0] = LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String result) {
                    // A call cancelled and replaced by a newer one leaves that one alone.
                    boolean active = heartbeatCall != null && heartbeatCall == sent[0];
                    if (active) heartbeatCall = null;
                    if (result == null && active) {
                        handler.postDelayed(heartbeatTask, getTimeoutMs());
                    }
                    if (result != null) {
                        try {
                            JSONObject data = new JSONObject(result);

                            if (isEdsMode()) {
                                checkVersions(data);
                            }

                            boolean sessionExpired = false;
                            // Replaced only after checkVersions, so that method compared against
                            // the previous reply.
                            authData = data;
                            int retcode = 0;
                            // A reply without retcode counts as 0.
                            if (data.has("retcode")) {
                                retcode = authData.getInt("retcode");
                            }

                            if (retcode == 0 && authData.has("loginMode")) {
                                loginMode = authData.optInt("loginMode");
                                setPlayerMode(authData.optInt("loginMode"), true);
                            }

                            if (retcode == 0 && authData.has("uiGroupID")) {
                                uiGroupId = authData.optString("uiGroupID");
                            }

                            if (isVipUser() && !resumed) {
                                App.instance.onUiGroupChanged();
                            }
                            resumed = false;

                            // A reply with retcode 0 but no nextcallinterval also falls to the
                            // else branch and ends the session.
                            if (retcode == 0 && data.has("nextcallinterval")) {
                                int intervalMs = data.optInt("nextcallinterval") * 1000;
                                try {
                                    handler.postDelayed(heartbeatTask, intervalMs);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                PlaybackView.getInstance().onHeartbeat();
                            } else {
                                sessionExpired = true;
                            }

                            if (sessionExpired) {
                                cancelHeartbeat();
                                EventBus.publishWithData("SESSION_EXPIRED", null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the static login state and credentials and the profile list, and nulls the instance,
     * so the next getInstance call builds fresh services and reads the device ids again.
     */
    public void reset() {
        loginResponse = null;
        accountInfo = null;
        profileListManager.profileList = null;
        isoCodes = null;
        userId = null;
        password = null;
        instance = null;
    }
}
