/*
 * Holds one user profile as two JSON objects, account fields in accountData and profile settings
 * in settingsData. Getters turn raw values into defaults or labels translated through
 * Theme.translate, and setters write back into these objects. Locked, disabled and last-viewed
 * channel lists are kept as strings inside settingsData and are parsed again on each read. In EDS
 * mode, channel filters use a different settings key, and locked channels come from the backend's
 * lock manager. Changes reach the backend through BackendProxy's profileListManager: saveProfile
 * pushes settingsData, recordLastViewed saves the lastViewed setting, and setSavedChannel starts a
 * delayed settings save through a Timer.
 */
package menu;

import ae.quavivik.elifeon.backend.managers.AuthorizationManager;
import ae.quavivik.elifeon.model.ContentModel;

import app.api.ApiClient;
import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util2.DateUtils;
import app.util2.Md5Codes;

import config.Theme;

import util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileModel {
    /**
     * Used only by the error log in setLocation.
     */
    private static final String LOG_TAG = "b";
    /**
     * Account fields such as id, lang, gender, familyRole, levels, password and location. It stays
     * null until it is assigned directly or by initDefaults, and many getters here dereference it
     * without a null check, so one of these must happen before those getters are called.
     */
    public JSONObject accountData;
    /**
     * Per-profile settings such as channel filters, lastViewed, savedChannel, infobar, audio and
     * subtitle choices. The constructor sets it to an empty object, so it is non-null unless
     * replaced.
     */
    public JSONObject settingsData;
    /**
     * While true, saveProfile sends nothing and returns null. isGuest reports this same flag.
     */
    public boolean pendingSave;
    /**
     * facebookToken and twitterToken are filled from the FACEBOOK and TWITTER_oauth_token entries
     * by setExtendedInfo, which resets all three token fields to null before each read.
     */
    private String facebookToken;
    private String extraSocialToken;
    private String twitterToken;
    /**
     * Pending delayed save started by setSavedChannel. It is read and replaced only while holding
     * this object's monitor, in setSavedChannel and flushSavedChannel.
     */
    private Timer savedChannelTimer;

    /**
     * Starts with empty settings and a null accountData.
     */
    public ProfileModel() {
        this.initSettings();
    }

    /**
     * Returns the raw lang value, with "1" when the key is absent. getLanguageCode and isArabic
     * treat "2" as Arabic and anything else as English.
     */
    public String getLanguage() {
        String language = "1";

        try {
            if (this.accountData.has("lang")) {
                language = this.accountData.getString("lang");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return language;
    }

    /**
     * Keeps only the numeric ids of the given channel objects. For example, [{"id":5},{"id":0},{}]
     * stores the text "[5]", because id 0 and a missing id are both dropped. A null argument
     * leaves the stored value unchanged.
     */
    public void setDisabledChannels(JSONArray disabledChannels) {
        if (disabledChannels != null) {
            JSONArray ids = new JSONArray();
            int c = disabledChannels.length();

            // Reads at most the first 300 entries of the input, so a longer list is cut short
            // silently.
            for (int i = 0; i < c && i < 300; ++i) {
                JSONObject channelObj = disabledChannels.optJSONObject(i);
                if (channelObj != null && channelObj.has("id")) {
                    int id = channelObj.optInt("id");
                    if (id != 0) {
                        ids.put(id);
                    }
                }
            }

            // Stored as JSON text rather than as an array; getDisabledChannels parses it back.
            JsonUtils.putString(this.settingsData, "disabledChannels", ids.toString());
        }
    }

    /**
     * Parses the lastViewed setting into objects with type and id fields, keeping the stored
     * order. For example, "VOD|7.TV|12" yields the VOD entry, and yields the TV entry only if
     * channel 12 is found by the channel service. An empty or missing setting gives an empty
     * array.
     */
    public JSONArray getLastViewedList() {
        JSONArray retObj = new JSONArray();
        if (this.settingsData != null && this.settingsData.has("lastViewed")) {
            String lastViewed = this.settingsData.optString("lastViewed");
            if (lastViewed.isEmpty()) {
                return retObj;
            }

            // Entries are separated by '.', each entry is "TYPE|id"
            String[] items = lastViewed.split("\\.");

            for (int i = 0; i < items.length; ++i) {
                // An entry without a '|' separator, or with an empty side, is dropped.
                String[] parts = items[i].split("\\|");
                if (parts.length >= 2) {
                    String type = parts[0];
                    String id = parts[1];
                    if (!id.isEmpty() && !type.isEmpty()) {
                        JSONObject itemObj = new JSONObject();
                        boolean isIpTv;
                        isIpTv = type.equals("TV") || type.equals("CHANNEL");
                        isIpTv = isIpTv || type.equals("VIDEO_CHANNEL");
                        // Channel entries are skipped when the channel is no longer known
                        isIpTv = isIpTv && BackendProxy.getInstance().channelService.getChannel(id) == null;
                        if (!isIpTv) {
                            JsonUtils.putString(itemObj, "type", type);
                            JsonUtils.putString(itemObj, "id", id);
                            retObj.put(itemObj);
                        }
                    }
                }
            }

            return retObj;
        } else {
            return retObj;
        }
    }

    /**
     * Reads the extensionInfo array of a backend response. Social tokens are taken from their
     * keys, and every key starting with HTML5_ is copied into settingsData without that prefix;
     * for example, HTML5_infobar becomes the infobar setting. A response without extensionInfo
     * leaves all fields untouched.
     */
    public void setExtendedInfo(JSONObject res) {
        try {
            if (res != null && res.has("extensionInfo")) {
                JSONArray extensionInfo = res.getJSONArray("extensionInfo");
                int count = extensionInfo.length();
                // The tokens are cleared before the loop, so a response that lacks a token key
                // removes the token held from an earlier call.
                this.facebookToken = null;
                this.extraSocialToken = null;
                this.twitterToken = null;

                for (int i = 0; i < count; ++i) {
                    JSONObject obj = extensionInfo.getJSONObject(i);
                    if (obj != null) {
                        // getString throws when key or value is missing. The catch below then ends
                        // the whole loop, so later entries are not read, while the tokens stay as
                        // cleared or as set so far.
                        String key = obj.getString("key");
                        String value = obj.getString("value");
                        if (key.equals("FACEBOOK")) {
                            this.facebookToken = value.toString();
                        }

                        if (key.equals("TWITTER_oauth_token")) {
                            this.twitterToken = value.toString();
                        }

                        // In EDS mode, HTML5_lockedChannels is not copied, because locks there are
                        // read from the lock manager (see getLockedChannels).
                        if (key.indexOf("HTML5_") == 0 && (!BackendProxy.isEdsMode() || !key.equals("HTML5_lockedChannels"))) {
                            key = key.replace("HTML5_", "");
                            // The stored value is what JsonUtils.parseValue makes of the text, so
                            // it may be a number or a JSON structure instead of the raw string.
                            this.settingsData.put(key, JsonUtils.parseValue(value));
                        }
                    }
                }

                Logger.debug("DEBUG", "ProfileModel:setExtendedInfo:" + this.settingsData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps the special filter ids -100 to -104 to translation keys. Any other id, including a
     * user-defined one, is labelled with the all_channels translation.
     */
    public String getChannelFilterName(String filterId) {
        String nameKey;
        switch (filterId) {
            case "-100":
                nameKey = "all_channels_filter";
                break;
            case "-101":
                nameKey = "favorites_filter";
                break;
            case "-102":
                nameKey = "subscriptions_filter";
                break;
            case "-103":
                nameKey = "catchup_filter";
                break;
            case "-104":
                nameKey = "my_channels_list";
                break;
            default:
                nameKey = "all_channels";
        }

        return Theme.translate(nameKey);
    }

    public void setGender(String gender) {
        try {
            this.accountData.put("gender", gender);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns at most one id: the first stored filter that is one of the special ids accepted by
     * isFilterId. When nothing is stored, the result is ["-100"]. The key depends on EDS mode, as
     * in the other filter methods.
     */
    public ArrayList<String> getChannelFilters() {
        String key = "channelsFilters";
        if (BackendProxy.isEdsMode()) {
            key = "OTT_channelsFilters";
        }

        ArrayList returnList;
        if (this.settingsData != null && this.settingsData.has(key) && this.settingsData.optJSONArray(key).length() > 0) {
            JSONArray filterArray = JsonUtils.parseArray(this.settingsData.optString(key));
            returnList = new ArrayList();

            for(int i = 0; i < filterArray.length(); ++i) {
                // The break stops at the first accepted id. If no stored entry is accepted, the
                // list comes back empty rather than with the default.
                if (this.isFilterId(filterArray.optString(i))) {
                    returnList.add(filterArray.optString(i));
                    break;
                }
            }
        } else {
            returnList = new ArrayList();
            returnList.add("-100");
        }

        return returnList;
    }

    /**
     * Ignores null, empty or non-numeric input, so getInfobarText can rely on a numeric value. The
     * value is stored as a string.
     */
    public void setInfobar(String nroSeconds) {
        if (nroSeconds != null && !nroSeconds.isEmpty() && JsonUtils.isNumeric(nroSeconds) && this.settingsData != null) {
            JsonUtils.putString(this.settingsData, "infobar", nroSeconds);
        }
    }

    /**
     * Builds a one-element array of {name, value} for the first stored special filter the profile
     * may use. If there is none, it falls back to the all-channels entry.
     */
    public JSONArray getDefaultChannelFilter() {
        JSONArray retObj;
        boolean enableRestricted;
        String defaultFilter;
        retObj = new JSONArray();


        String key;

        if (BackendProxy.isEdsMode()) {
            key = "OTT_channelsFilters";
        } else {
            key = "channelsFilters";
        }

        if (this.settingsData != null && this.settingsData.has(key)) {
            JSONArray filterArray = JsonUtils.parseArray(this.settingsData.optString(key));
            // Selected channels from the channel service decide whether the "my channels" filter
            // (-104) is offered.
            JSONArray deviceData = BackendProxy.getInstance().channelService.getSelectedChannels();
            // The role check uses the proxy's accountInfo profile, which need not be this
            // instance.
            ProfileModel pi = BackendProxy.getInstance().accountInfo;

            for (int i = 0; i < filterArray.length(); ++i) {
                JSONObject filterObj = new JSONObject();
                defaultFilter = filterArray.optString(i);

                // "My channels" is only offered when allowed for the current profile and there is data for it
                enableRestricted = !Theme.isMyChannelsRestricted() || defaultFilter == null || !defaultFilter.equals("-104") || !pi.isParentRole() && deviceData != null && deviceData.length() != 0;
                // For example, with the theme restricting "my channels" and a child-role profile,
                // a stored ["-104","-101"] skips -104 and returns the favorites filter.
                if (enableRestricted && defaultFilter != null && this.isFilterId(defaultFilter)) {
                    JsonUtils.putString(filterObj, "name", this.getChannelFilterName(defaultFilter));
                    JsonUtils.putString(filterObj, "value", defaultFilter);
                    JsonUtils.append(retObj, filterObj);
                    break;
                }
            }
        }



        // The fallback has an untranslated name and an integer value of -100, whereas entries
        // built in the loop hold a translated name and a string value.
        if (retObj.length() == 0) {
            JSONObject filterObj = new JSONObject();
            JsonUtils.putString(filterObj, "name", "all_channels");
            JsonUtils.putInt(filterObj, "value", -100);
            JsonUtils.append(retObj, filterObj);
        }

        return retObj;
    }

    /**
     * Stores the numeric ids of the given channel objects as JSON text, keeping at most 300
     * entries and skipping id 0 or a missing id, just like setDisabledChannels. In EDS mode it
     * stores nothing.
     */
    public void setLockedChannels(JSONArray lockedChannels) {
        if (BackendProxy.isEdsMode()) {
            ;
        } else {
            if (lockedChannels != null) {
                JSONArray ids = new JSONArray();
                int c = lockedChannels.length();

                for (int i = 0; i < c && i < 300; ++i) {
                    JSONObject channelObj = lockedChannels.optJSONObject(i);
                    if (channelObj != null && channelObj.has("id")) {
                        int id = channelObj.optInt("id");
                        if (id != 0) {
                            ids.put(id);
                        }
                    }
                }

                JsonUtils.putString(this.settingsData, "lockedChannels", ids.toString());
            }

        }
    }

    /**
     * In EDS mode, locked ids come from the lock manager for this profile's id. Otherwise they are
     * parsed from the lockedChannels text, and the result is null when that key is absent or does
     * not parse.
     */
    public JSONArray getLockedChannels() {
        if (BackendProxy.isEdsMode()) {
            return BackendProxy.getInstance().lockManager.getLockedIdArray(this.getId());
        } else {
            JSONArray lockedChannels = null;
            if (this.settingsData.has("lockedChannels")) {
                try {
                    lockedChannels = new JSONArray(this.settingsData.getString("lockedChannels"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return lockedChannels;
        }
    }

    public void setProfilePinEnable(String value) {
        if (value != null) {
            try {
                this.accountData.put("profilePINEnable", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public String getLoginName() {
        return this.accountData != null && this.accountData.has("loginName") ? this.accountData.optString("loginName") : null;
    }

    public void setName(String name) {
        try {
            this.accountData.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Gives the translated "yes" only for the exact string "1", "no" for any other stored flag,
     * and "choose" when the flag is missing or unreadable.
     */
    public String getProfilePinText() {
        if (this.accountData != null && this.accountData.has("profilePINEnable")) {
            try {
                String pinFlag = this.accountData.getString("profilePINEnable");
                if (pinFlag.equals("1")) {
                    return Theme.translate("yes");
                }

                return Theme.translate("no");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return Theme.translate("choose");
    }

    public void setNationality(String value) {
        if (value != null) {
            try {
                this.accountData.put("nationality", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the raw flag when present. Otherwise it returns the translated "choose" text, so
     * callers get either a flag value or a label.
     */
    public String getProfilePinEnable() {
        try {
            if (this.accountData.has("profilePINEnable")) {
                return this.accountData.getString("profilePINEnable");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return Theme.translate("choose");
    }

    public void setNeedSubscriberConfirmFlag(String value) {
        if (value != null) {
            JsonUtils.putString(this.accountData, "needSubscriberCnfmFlag", value);
        }

    }

    public String getLogoUrl() {
        return this.accountData != null && this.accountData.has("logourl") ? this.accountData.optString("logourl") : "";
    }

    /**
     * Stores the Md5Codes.shortCode form of the given text, never the text itself. checkPassword
     * compares against this form.
     */
    public void setPassword(String pssw) {
        try {
            this.accountData.put("password", Md5Codes.shortCode(pssw));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getName() {
        try {
            if (this.accountData != null && this.accountData.has("name")) {
                return this.accountData.getString("name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Use isAlrEncrypted = true for a value that is already in shortCode form, such as one read
     * back from the backend, so that it is not coded twice.
     */
    public void setPasswordWithFlag(String passw, boolean isAlrEncrypted) {
        try {
            if (isAlrEncrypted) {
                this.accountData.put("password", passw);
            } else {
                this.accountData.put("password", Md5Codes.shortCode(passw));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Falls back to the translated "choose" text when the nationality is missing or unreadable;
     * getNationalityOrNull returns null in that case instead.
     */
    public String getNationality() {
        String npty = Theme.translate("choose");
        if (this.accountData.has("nationality")) {
            try {
                npty = this.accountData.getString("nationality");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (npty == null) {
            npty = Theme.translate("choose");
        }

        return npty;
    }

    public void setLogoUrl(String url) {
        try {
            this.accountData.put("logourl", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getNationalityOrNull() {
        if (this.accountData != null && this.accountData.has("nationality")) {
            try {
                return this.accountData.getString("nationality");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void setQuota(String value) {
        if (value != null) {
            try {
                this.accountData.put("quota", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Translates "yes" for flag "1", "no" for any other present flag, and "choose" when the flag
     * is absent.
     */
    public String getSubscriberConfirmText() {
        String flg = this.getNeedSubscriberConfirmFlag();
        String retStr = "choose";
        if (flg != null) {
            retStr = flg.equals("1") ? "yes" : "no";
        }

        return Theme.translate(retStr);
    }

    public void setLevels(String value) {
        if (value != null) {
            try {
                this.accountData.put("levels", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public String getNeedSubscriberConfirmFlag() {
        try {
            if (this.accountData.has("needSubscriberCnfmFlag")) {
                return this.accountData.getString("needSubscriberCnfmFlag");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saves the bookmarked channel in three places: a per-profile preference, the savedChannel
     * setting, and, 5 seconds later, the backend. Nothing happens for null or empty input, or when
     * settingsData is null.
     */
    public synchronized void setSavedChannel(String bookmarkValue) {
        if (bookmarkValue != null && !bookmarkValue.isEmpty() && this.settingsData != null) {
            boolean allowed = true;

            // A value that the channel service does not resolve as a channel is still saved,
            // because allowed stays true.
            JSONObject channel = BackendProxy.getInstance().channelService.getChannel(bookmarkValue);
            if (channel != null) {
                ContentModel contentModel = ContentModel.getInstance();
                // This replaces the content of the object returned by ContentModel.getInstance(),
                // which stays set to this channel after the call.
                contentModel.content = channel;
                // Previewable channels are only remembered when subscribed
                allowed = !contentModel.isPreviewable() || contentModel.isSubscribed();
            }

            if (allowed) {
                if (this.getId() != null && !this.getId().isEmpty()) {
                    // The preference key is the profile id plus "_saved_channel". It is written
                    // only when the profile has an id, and getSavedChannel reads it back under the
                    // same key.
                    PrefsHelper.putString(this.getId() + "_saved_channel", bookmarkValue);
                }
                JsonUtils.putString(this.settingsData, "savedChannel", bookmarkValue);
                // Cancelling the previous timer is what makes repeated calls within 5 seconds
                // result in a single backend save.
                if (this.savedChannelTimer != null) {
                    this.savedChannelTimer.cancel();
                    this.savedChannelTimer.purge();
                    this.savedChannelTimer = null;
                }

                // Debounce: the saved channel is pushed to the backend 5 seconds after the last change
                this.savedChannelTimer = new Timer();
                final ProfileModel selfP = this;
                // The task runs on the Timer's own thread and calls flushSavedChannel, which takes
                // this object's monitor again before it clears the timer.
                this.savedChannelTimer.schedule(new TimerTask() {
                    public void run() {
                        selfP.flushSavedChannel();
                    }
                }, 5000L);
            }
        }
    }

    public String getPassword() {
        try {
            if (this.accountData.has("password")) {
                return this.accountData.getString("password");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public void setSendEmailToAdmin(int sendEmailToAdmin) {
        if (this.accountData != null) {
            JsonUtils.putInt(this.accountData, "sendEmail2Admin", sendEmailToAdmin);
        }

    }

    /**
     * Turns the stored logo path into a full address through the backend's getResourceUrl.
     * getLogoUrl returns the stored value without this step.
     */
    public String getResolvedLogoUrl() {
        if (this.accountData != null && this.accountData.has("logourl")) {
            String urlPart = this.accountData.optString("logourl");
            String fullUrl = BackendProxy.getInstance().getResourceUrl(urlPart);
            return fullUrl;
        }

        return "";
    }

    public void setSendSmsToAdmin(int sendSmsToAdmin) {
        if (this.accountData != null) {
            JsonUtils.putInt(this.accountData, "sendSMS2Admin", sendSmsToAdmin);
        }

    }

    /**
     * A stored quota of -1 reads as unlimited. Any other value is divided by 100 with integer
     * division and shown with the translated currency label, number first for Arabic. For example,
     * a quota of 2550 gives 25.
     */
    public String getQuotaText() {
        if (this.accountData.has("quota")) {
            int temp_quota = this.accountData.optInt("quota");
            if (temp_quota == -1) {
                return Theme.translate("unlimited");
            } else {
                temp_quota /= 100;
                String fAED = Theme.translate("aed");
                return this.isArabic() ? temp_quota + " " + fAED : fAED + " " + temp_quota;
            }
        } else {
            return Theme.translate("unlimited");
        }
    }

    /**
     * Audio and subtitle codes are stored in upper case. The label getters lower-case them again
     * to use them as translation keys.
     */
    public void setSubtitles1(String value) {
        if (value != null) {
            try {
                this.settingsData.put("subtitles1", value.toUpperCase());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The missing-quota default of "-1" is the same value that getQuotaText shows as unlimited.
     */
    public String getQuota() {
        if (this.accountData.has("quota")) {
            try {
                return this.accountData.getString("quota");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "-1";
    }

    public void setSubtitles2(String value) {
        BackendProxy.isEdsMode();
        if (value != null) {
            try {
                this.settingsData.put("subtitles2", value.toUpperCase());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the rating name for the stored levels id through the authorization manager. It
     * falls back to the translated "choose" text when the id is missing or has no name.
     */
    public String getLevelsName() {
        try {
            if (this.accountData.has("levels")) {
                String levelsId = this.accountData.getString("levels");
                AuthorizationManager amn = BackendProxy.getInstance().authorizationManager;
                if (levelsId != null && amn.getRatingName(levelsId) != null) {
                    return amn.getRatingName(levelsId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return Theme.translate("choose");
    }

    public void setFamilyRole(String value) {
        if (value != null) {
            try {
                this.accountData.put("familyRole", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public String getLevels() {
        try {
            if (this.accountData.has("levels")) {
                return this.accountData.getString("levels");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setLanguageCode(String value) {
        try {
            this.accountData.put("lang", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the stored filter entries that are not special ids, which are the user-defined
     * filters, leaving out any entry whose text is "[]". A missing key or an empty parsed array
     * gives an empty result.
     */
    public String[] getChannelFilterIds() {
        String key = "channelsFilters";
        if (BackendProxy.isEdsMode()) {
            key = "OTT_channelsFilters";
        }

        List returnList = new ArrayList();
        if (this.settingsData != null && this.settingsData.has(key)) {
            JSONArray filterArray = JsonUtils.parseArray(this.settingsData.optString(key));
            if (filterArray == null || filterArray.length() == 0) {
                return new String[0];
            }

            for (int i = 0; i < filterArray.length(); ++i) {
                String filterId = filterArray.optString(i);
                if (filterId != null && !this.isFilterId(filterId) && !filterId.equals("[]")) {
                    returnList.add(filterId);
                }
            }
        }

        return (String[]) returnList.toArray(new String[returnList.size()]);
    }

    /**
     * Replaces accountData with a fresh default profile and drops any id or password held before.
     * settingsData is not changed.
     */
    public void initDefaults() {
        this.accountData = new JSONObject();

        try {
            this.accountData.put("lang", 1);
            if (BackendProxy.isEdsMode()) {
                // In EDS mode the default gender is 1 and otherwise 0. getGenderText reads both of
                // these as male.
                this.accountData.put("gender", 1);
            } else {
                this.accountData.put("gender", 0);
            }

            this.accountData.put("quota", -1);
            this.accountData.put("sendSMSForReminder", 0);
            this.accountData.put("reviceSMS", 0);
            this.accountData.put("birthday", "19700101");
            this.accountData.put("familyRole", 1);
            this.accountData.put("levels", 0);
            this.accountData.put("logourl", "resources/images/profile/ProfilePic_01.png");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Like getChannelFilterIds, but wraps each non-special filter id as {name, value}. Because the
     * id is not special, getChannelFilterName always gives these the all_channels label.
     */
    public JSONArray getChannelFiltersArray() {
        String key = "channelsFilters";
        if (BackendProxy.isEdsMode()) {
            key = "OTT_channelsFilters";
        }

        JSONArray retObj = new JSONArray();
        if (this.settingsData != null && this.settingsData.has(key)) {
            JSONArray filterArray = JsonUtils.parseArray(this.settingsData.optString(key));

            for (int i = 0; i < filterArray.length(); ++i) {
                JSONObject filterObj = new JSONObject();
                String filterId = filterArray.optString(i);
                if (filterId != null && !this.isFilterId(filterId)) {
                    JsonUtils.putString(filterObj, "name", this.getChannelFilterName(filterId));
                    JsonUtils.putString(filterObj, "value", filterId);
                    JsonUtils.append(retObj, filterObj);
                }
            }
        }

        return retObj;
    }

    /**
     * optInt accepts either the string "1" or the number 1, so both forms of the flag count as
     * enabled.
     */
    public boolean isProfilePinEnabled() {
        return this.accountData.has("profilePINEnable") && this.accountData.optInt("profilePINEnable") == 1;
    }

    /**
     * Reads savedChannel from the settings, then lets the per-profile preference override it.
     */
    public String getSavedChannel() {
        String result = "";
        if (this.settingsData != null && this.settingsData.has("savedChannel")) {
            result = this.settingsData.optString("savedChannel");
        }

        // The locally stored value wins over the one from the profile settings
        if (this.getId() != null && !this.getId().isEmpty()) {
            String pbValue = PrefsHelper.getStringPref(this.getId() + "_saved_channel");
            if (pbValue != null && result != null && !pbValue.equals(result)) {
                result = pbValue;
                // The preference value is also written back into settingsData, so the next
                // settings save sends it to the backend.
                JsonUtils.putString(this.settingsData, "savedChannel", pbValue);
            }
        }

        return result;
    }

    public boolean isNeedSubscriberConfirm() {
        return "1".equals(this.getNeedSubscriberConfirmFlag());
    }

    public JSONObject getSettingsJson() {
        return this.settingsData;
    }

    public boolean isSendEmailToAdmin() {
        return this.accountData != null && this.accountData.optInt("sendEmail2Admin") == 1;
    }

    public String getSubscriberId() {
        return this.accountData.has("subscriberId") ? this.accountData.optString("subscriberId") : null;
    }

    public boolean isSendSmsToAdmin() {
        return this.accountData != null && this.accountData.optInt("sendSMS2Admin") == 1;
    }

    /**
     * Puts an entry for the content at the front of the lastViewed setting, then saves that
     * setting to the backend. Watchlist channels and null content are ignored.
     */
    public void recordLastViewed(final ContentModel contentModel, final JsonObjectCallback callback) {
        if (contentModel != null && !contentModel.isWatchlistChannel()) {
            String break_s = "";
            if (!contentModel.isSeriesEntryContent() && !contentModel.isFreeContent() && !contentModel.isSeries()) {
                // A live program or channel is recorded by its channel id as TV, expired content
                // by its own id as CATCHUP, and series, series entries and free content as VOD.
                // Any other case leaves break_s empty, and nothing is recorded.
                if ((contentModel.isProgram() || contentModel.isChannel()) && contentModel.isNowOnAir()) {
                    break_s = "TV" + "|" + contentModel.getChannelId();
                } else if (contentModel.isExpired()) {
                    break_s = "CATCHUP" + "|" + contentModel.getId();
                }
            } else {
                break_s = "VOD" + "|" + contentModel.getId();
            }

            // For example, if the stored value is "TV|5.VOD|9" and the new entry is "VOD|9", the
            // result is "VOD|9.TV|5". The old VOD|9 entry still counts toward the 30 entries
            // scanned.
            if (!break_s.isEmpty() && this.hasLastViewed()) {
                String curValue = this.settingsData.optString("lastViewed");
                String[] bits = curValue.split("\\.");
                // The new entry goes first, followed by up to 30 older entries other than itself
                String joined = break_s;

                for (int i = 0; i < bits.length && i < 30; ++i) {
                    String spl = bits[i];
                    if (!break_s.equals(spl)) {
                        joined = joined + ".";
                        joined = joined + bits[i];
                    }
                }
                break_s = joined;
            }

            // Nothing is saved when the joined value equals the stored one, as happens when the
            // same item is recorded again while it is already first and alone in the list.
            if (!break_s.isEmpty() && !break_s.equals(this.settingsData.optString("lastViewed"))) {
                JsonUtils.putString(this.settingsData, "lastViewed", JsonUtils.sanitize(break_s));
                BackendProxy.getInstance().profileListManager.saveSetting("lastViewed", new JsonObjectCallback() {
                    public void onResult(JSONObject data) {
                        // The profile list is refreshed only when a callback was given, and only
                        // after the caller's callback has run.
                        if (callback != null) {
                            callback.onResult(data);
                            BackendProxy.getInstance().profileListManager.refreshProfiles(new JsonObjectCallback() {
                                public void onResult(JSONObject data) {
                                }
                            });
                        }
                    }
                });

            }
        }
    }

    public String getSubtitles1Value() {
        String temp = "NONE";

        try {
            if (this.settingsData.has("subtitles1")) {
                temp = this.settingsData.getString("subtitles1");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return temp;
    }

    /**
     * Deep-copies both JSON objects by writing them out as text and parsing them again, so edits
     * to the clone do not reach this profile. The pending flag, the tokens and the timer are not
     * copied.
     */
    @Override
    public ProfileModel clone() {
        ProfileModel clonedModel = new ProfileModel();

        try {
            clonedModel.accountData = new JSONObject(this.accountData.toString());
            clonedModel.settingsData = new JSONObject(this.settingsData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return clonedModel;
    }

    /**
     * The label is the translation of the lower-cased code, so the default "NONE" is looked up as
     * "none".
     */
    public String getSubtitles1Label() {
        String val = this.getSubtitles1Value();
        return val != null ? Theme.translate(val.toLowerCase()) : null;
    }

    public String getAudio1() {
        String temp = "NONE";

        try {
            if (this.settingsData.has("audio1")) {
                temp = this.settingsData.getString("audio1");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return temp;
    }

    /**
     * Strips every '/' and '"' from the stored value before returning it; for example, the stored
     * text "\"EN/\"" becomes EN. getSubtitles1Value returns its value without this step.
     */
    public String getSubtitles2Value() {
        String temp = "NONE";

        try {
            if (this.settingsData.has("subtitles2")) {
                temp = this.settingsData.getString("subtitles2");
                temp = temp.replaceAll("\\/", "");
                temp = temp.replaceAll("\"", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return temp;
    }

    public String getAudio1Label() {
        String val = this.getAudio1();
        return val != null ? Theme.translate(val.toLowerCase()) : null;
    }

    public String getSubtitles2Label() {
        String val = this.getSubtitles2Value();
        return val != null ? Theme.translate(val.toLowerCase()) : null;
    }

    public String getAudio2() {
        String temp = "NONE";

        try {
            if (this.settingsData.has("audio2")) {
                temp = this.settingsData.getString("audio2");
                temp = temp.replaceAll("\\/", "");
                temp = temp.replaceAll("\"", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return temp;
    }

    /**
     * Profiles with family role 3 or 4 are labelled as child, and all others as adult.
     */
    public String getAgeGroupLabel() {
        String ageGroup = Theme.translate("adult");
        if (this.isParentRole()) {
            ageGroup = Theme.translate("child");
        }

        return ageGroup;
    }

    public String getAudio2Label() {
        String val = this.getAudio2();
        return val != null ? Theme.translate(val.toLowerCase()) : null;
    }

    /**
     * Returns "1" when familyRole is missing, and this is also the default that initDefaults sets.
     */
    public String getFamilyRole() {
        try {
            return this.accountData.getString("familyRole");
        } catch (JSONException e) {
            e.printStackTrace();
            return "1";
        }
    }

    public String getFormattedBirthday() {
        return DateUtils.formatBirthDate(this.getBirthday());
    }

    /**
     * Only "2" maps to "ar". Any other value, including the "1" default, maps to "en".
     */
    public String getLanguageCode() {
        String lang = this.getLanguage();

        if (!lang.equals("2")) {
            return "en";
        }
        return "ar";
    }

    public String getBirthday() {
        return this.getBirthdayOrDefault(false);
    }

    /**
     * In EDS mode, an empty birthday or one of the three listed dates, one of them the
     * initDefaults default, shows as "None". Outside EDS mode, the birthday is always formatted.
     */
    public String getBirthdayDisplay() {
        if (!BackendProxy.isEdsMode()) {
            return DateUtils.formatBirthDate(this.getBirthday());
        } else {
            String bday = this.getBirthday();
            return bday != null && !bday.isEmpty() && !bday.equals("19200101") && !bday.equals("19600101") && !bday.equals("19700101") ? DateUtils.formatBirthDate(bday) : "None";
        }
    }

    /**
     * With nullIfMissing false, a missing birthday reads as "19700101". With true, it reads as
     * null.
     */
    public String getBirthdayOrDefault(boolean nullIfMissing) {
        String birthDate = null;
        if (!nullIfMissing) {
            birthDate = "19700101";
        }

        if (this.accountData.has("birthday")) {
            try {
                birthDate = this.accountData.getString("birthday");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return birthDate;
    }

    /**
     * True only when lastViewed is present and not empty. recordLastViewed uses this to decide
     * whether to merge old entries.
     */
    public boolean hasLastViewed() {
        String lastViewedValue = null;

        try {
            if (this.settingsData != null && this.settingsData.has("lastViewed")) {
                lastViewedValue = this.settingsData.getString("lastViewed");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lastViewedValue != null && lastViewedValue.length() > 0;
    }

    public int getFallbackIndex(String jsonKeyName) {
        int ret = 0;

        return ret;
    }

    public boolean hasSettings() {
        return this.getSettingsJson() != null;
    }

    /**
     * Prefers the localized city name from MenuManager, then the raw city code. It returns an
     * empty string when accountData is null or has no location.
     */
    public String getLocationName() {
        if (this.accountData != null && this.accountData.has("location")) {
            String cityCode = this.accountData.optString("location");
            if (!cityCode.isEmpty()) {
                String cityName = MenuManager.getInstance().getLocalizedName(cityCode);
                if (cityName != null && !cityName.isEmpty()) {
                    return cityName;
                }
            }

            return this.accountData.optString("location");
        } else {
            return "";
        }
    }

    public void initSettings() {
        this.settingsData = new JSONObject();
    }

    public String getLocation() {
        return this.accountData != null && this.accountData.has("location") ? this.accountData.optString("location") : null;
    }

    /**
     * Only an explicit profiletype of 0 marks the main profile. A missing key means not main.
     */
    public boolean isMainProfile() {
        return this.accountData.has("profiletype") && this.accountData.optInt("profiletype") == 0;
    }

    public String getSendEmailText() {
        return Theme.translate(this.isSendEmailToAdmin() ? "yes" : "no");
    }

    /**
     * Compares the requested id with the stored ids as text; for example, a stored 42 matches the
     * id "42". A missing or empty disabled list means the channel is not disabled.
     */
    public boolean isChannelDisabled(String id) {
        JSONArray channelsArray = this.getDisabledChannels();
        if (channelsArray != null && channelsArray.length() != 0) {
            if (this.settingsData.has("disabledChannels")) {
                int c = channelsArray.length();

                for (int x = 0; x < c; ++x) {
                    String val = channelsArray.optString(x);
                    if (val != null && val.equals(id)) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public String getSendEmailFlag() {
        return this.accountData != null && this.accountData.has("sendEmail2Admin") ? this.accountData.optString("sendEmail2Admin") : "0";
    }

    /**
     * Same text comparison as isChannelDisabled, over the list from getLockedChannels. A null or
     * empty list means not locked, and the boxed result is never null.
     */
    public Boolean isChannelLocked(String id) {
        JSONArray channelsArray = this.getLockedChannels();
        if (channelsArray != null && channelsArray.length() != 0) {
            int c;
            String val;
            if (BackendProxy.isEdsMode()) {
                c = channelsArray.length();

                for (int i = 0; i < c; ++i) {
                    val = channelsArray.optString(i);
                    if (val != null && val.equals(id)) {
                        return true;
                    }
                }

                return false;
            } else {
                if (this.settingsData.has("lockedChannels")) {
                    c = channelsArray.length();

                    for (int i = 0; i < c; ++i) {
                        val = channelsArray.optString(i);
                        if (val != null && val.equals(id)) {
                            return true;
                        }
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    public String getSendSmsFlag() {
        return this.accountData != null && this.accountData.has("sendSMS2Admin") ? this.accountData.optString("sendSMS2Admin") : "0";
    }

    /**
     * Compares with the backend's current profile id, and is false whenever that id is null.
     */
    public boolean isCurrentProfile() {
        String curUserId = BackendProxy.getInstance().getCurrentProfileId();
        return curUserId != null ? curUserId.equals(this.getId()) : false;
    }

    public String getSendSmsText() {
        return Theme.translate(this.isSendSmsToAdmin() ? "yes" : "no");
    }

    /**
     * True for family role 3 or 4. It is false when the role is missing or unreadable, or when
     * accountData is null.
     */
    public boolean isParentRole() {
        try {
            return this.accountData != null && this.accountData.has("familyRole") && (this.accountData.getInt("familyRole") == 4 || this.accountData.getInt("familyRole") == 3);
        } catch (JSONException e) {
            return false;
        }
    }

    public String getCurrentProfileText() {
        return Theme.translate(this.isCurrentProfile() ? "yes" : "no");
    }

    /**
     * The accepted special ids are -100, -101, -102 and -104. -103 has a name in
     * getChannelFilterName but is not accepted here.
     */
    public boolean isFilterId(String filterId) {
        ArrayList idArray = new ArrayList(Arrays.asList(new String[]{"-100", "-101", "-102", "-104"}));
        return idArray.contains(filterId);
    }

    public String getCurrentProfileFlag() {
        return this.isCurrentProfile() ? "1" : "0";
    }

    public boolean checkPassword(String candidateString) {
        return this.getPassword().equals(Md5Codes.shortCode(candidateString));
    }

    public JSONArray getDisabledChannels() {
        if (this.settingsData.has("disabledChannels")) {
            try {
                JSONArray disabledChannels = new JSONArray(this.settingsData.getString("disabledChannels"));
                return disabledChannels;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public boolean isArabic() {
        return this.getLanguage().equals("2");
    }

    /**
     * Reads the number in gender with a mode-dependent meaning: in EDS mode any nonzero value is
     * male, otherwise only 0 is male. A missing or unreadable value gives male.
     */
    public String getGenderText() {
        String genderText = Theme.translate("male");

        try {
            if (this.accountData.has("gender")) {
                // The gender encoding differs between EDS mode and the default mode
                boolean isMaleEds;
                if (BackendProxy.isEdsMode()) {
                    isMaleEds = this.accountData.getInt("gender") != 0;
                } else {
                    isMaleEds = this.accountData.getInt("gender") == 0;
                }

                return !isMaleEds ? Theme.translate("female") : Theme.translate("male");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return genderText;
    }

    /**
     * The timer is cleared under the lock, but the save runs outside it, so a new setSavedChannel
     * call is not blocked by the request. The returned ApiClient is what saveSettings returns.
     */
    public ApiClient flushSavedChannel() {
        synchronized (this) {
            if (this.savedChannelTimer != null) {
                this.savedChannelTimer.cancel();
                this.savedChannelTimer = null;
            }
        }
        return BackendProxy.getInstance().profileListManager.saveSettings(new JsonObjectCallback() {
            public void onResult(JSONObject data) {
            }
        });
    }

    public String getGender() {
        return this.getGenderOrDefault(false);
    }

    /**
     * Sends this profile's id and settingsData to the backend with an empty callback, and returns
     * the request handle, or null while pendingSave is set.
     */
    public ApiClient saveProfile() {
        if (this.pendingSave) {
            return null;
        } else {
            return BackendProxy.getInstance().profileListManager.saveProfileSettings(this.getId(), this.settingsData, new JsonObjectCallback() {
                public void onResult(JSONObject data) {
                }
            }, Boolean.valueOf(false));
        }
    }

    /**
     * With nullIfMissing false, a missing gender reads as "0". With true, it reads as null.
     * optString also turns a stored number into text.
     */
    public String getGenderOrDefault(boolean nullIfMissing) {
        String gender = null;
        if (!nullIfMissing) {
            gender = "0";
        }

        if (this.accountData.has("gender")) {
            gender = this.accountData.optString("gender");
        }

        return gender;
    }

    public void setAudio1(String value) {
        if (value != null) {
            try {
                this.settingsData.put("audio1", value.toUpperCase());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * optString gives an empty string when the profile has no id. Callers such as setSavedChannel
     * check for both null and empty.
     */
    public String getId() {
        return this.accountData != null ? this.accountData.optString("id") : "";
    }

    public void setAudio2(String value) {
        BackendProxy.isEdsMode();
        if (value != null) {
            try {
                this.settingsData.put("audio2", value.toUpperCase());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a translation key from the stored seconds, such as "15s" for a stored "15". A missing
     * value gives "10s", and a non-numeric value would give "0s", because optInt returns 0.
     */
    public String getInfobarText() {
        String infobar = "10s";
        if (this.settingsData != null && this.settingsData.has("infobar")) {
            infobar = String.valueOf(this.settingsData.optInt("infobar")) + "s";
        }

        return Theme.translate(infobar);
    }

    public void setBirthday(String value) {
        try {
            this.accountData.put("birthday", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Raw form of the same setting, with "10" when absent.
     */
    public String getInfobar() {
        String infobar = "10";
        if (this.settingsData != null && this.settingsData.has("infobar")) {
            try {
                infobar = this.settingsData.getString("infobar");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return infobar;
    }

    /**
     * Stores the filters as an array under the mode-specific key, then saves the whole profile.
     * Null entries are skipped. A null or empty array, or a null settingsData, stores and saves
     * nothing.
     */
    public void setChannelFilters(String[] filters) {
        String key = "channelsFilters";
        if (BackendProxy.isEdsMode()) {
            key = "OTT_channelsFilters";
        }

        if (filters != null) {
            JSONArray retObj = new JSONArray();
            if (this.settingsData != null && filters.length > 0) {
                int c = filters.length;

                for (int i = 0; i < c; ++i) {
                    String filter = filters[i];
                    if (filter != null) {
                        // Numeric filter ids are stored as numbers, others as strings
                        if (JsonUtils.isNumeric(filter)) {
                            retObj.put(Integer.valueOf(filters[i]));
                        } else {
                            retObj.put(filters[i]);
                        }
                    }
                }

                JsonUtils.putArray(this.settingsData, key, retObj);
                this.saveProfile();
            }

        }
    }

    /**
     * Only a lang value of exactly 2 gives the Arabic label. Anything else, including a missing
     * value, gives the English one.
     */
    public String getLanguageLabel() {
        String languageLabel = Theme.translate("english_ui");

        try {
            if (this.accountData.has("lang") && this.accountData.getInt("lang") == 2) {
                languageLabel = Theme.translate("arabic_ui");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return languageLabel;
    }

    /**
     * Null or empty codes are logged and ignored, so an existing location is kept.
     */
    public void setLocation(String cityCode) {
        if (cityCode != null && !cityCode.isEmpty()) {
            JsonUtils.putString(this.accountData, "location", cityCode);
        } else {
            Logger.error(LOG_TAG, "trying to set a null cityValue!!");
        }

    }

    /**
     * This and the short methods below are aliases that return what the named method returns.
     */
    public String getProfileId() {
        return this.getId();
    }

    public String getAccountKey() {
        return this.getSubscriberId();
    }

    public String getAccountNo() {
        return this.getSubscriberId();
    }

    // The device list (/GetDeviceList) is asked for by the subscriber's id
    public String getDeviceListUrl() {
        return this.getSubscriberId();
    }

    public boolean isAdmin() {
        return this.isMainProfile();
    }

    public boolean isMasterProfile() {
        return this.isMainProfile();
    }

    public boolean isArabicLanguage() {
        return this.isArabic();
    }

    public boolean isPinEnabled() {
        return this.isProfilePinEnabled();
    }

    // Family roles 3 and 4 are the child roles (see getAgeGroupLabel)
    public boolean isKidProfile() {
        return this.isParentRole();
    }

    public boolean isKidsProfile() {
        return this.isParentRole();
    }

    // Child profiles see only the theme's allowed categories
    public boolean hasCategoryRestriction() {
        return this.isParentRole();
    }

    /**
     * Reflects the backend's VIP state, not any field of this profile.
     */
    public boolean isVipUser() {
        return BackendProxy.getInstance().isVipUser();
    }

    public boolean isVipAccount() {
        return BackendProxy.getInstance().isVipUser();
    }

    // A guest profile is never saved to the backend (see saveProfile)
    public boolean isGuest() {
        return this.pendingSave;
    }

    // The PIN is kept hashed as the profile's password
    public String getStoredPinHash() {
        return this.getPassword();
    }

    public boolean isPinStored(String pin) {
        return this.checkPassword(pin);
    }

    /**
     * Like savePin and setPassword, this stores the shortCode form, which isPinStored checks
     * against.
     */
    public void storePin(String pin) {
        this.setPassword(pin);
    }

    public void savePin(String pin) {
        this.setPassword(pin);
    }

    // No PIN is asked for a channel that is not locked
    public boolean isPinCleared(String channelId) {
        return !this.isChannelLocked(channelId);
    }

    // Reloads the profiles from the backend
    public void refresh() {
        BackendProxy.getInstance().profileListManager.refreshProfiles(new JsonObjectCallback() {
            public void onResult(JSONObject data) {
            }
        });
    }
}
