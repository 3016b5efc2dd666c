/*
 * Holds menu, city, resource and highlight-ad JSON in one eagerly created shared instance, and
 * builds menus from it according to the account in BackendProxy.getInstance().accountInfo. Data
 * arrives through setConfig, setResourceMap, setProfileMenu, parseHighlights and loadCities;
 * before those run, the getters and builders give null, empty arrays or an empty string. Built
 * menus are cached in fields: standardMenu is reused while kidsMode is false, and resourceMenu is
 * reused until resetResourceMenu clears it. Many methods write into the JSON objects they hold
 * (menu nodes, account data, resource entries, cities), so every holder of those objects sees the
 * changes.
 */
package menu;

import ae.quavivik.elifeon.App;

import app.backend.BackendProxy;
import app.util.FileUtils;

import config.Theme;

import util.JsonUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuManager {
    /**
     * Created when the class loads, so getInstance never returns null and all state below is one
     * shared copy.
     */
    private static MenuManager instance = new MenuManager();
    private JSONObject userData;
    public boolean loaded = false;
    /**
     * Read by both menu builders for its "menu", "kids_menu" and "standard_menu" arrays.
     */
    private JSONObject config;
    private JSONArray standardMenu;
    private JSONArray sideMenu;
    private JSONArray highlightAds;
    private JSONArray kidsHighlightAds;
    private JSONArray cities;
    /**
     * Maps each city's "value" to the same city object held in cities; filled by loadCities and
     * localizeCities.
     */
    private JSONObject citiesByValue;
    /**
     * Maps an alias to a resource entry; entries with a "resource" field get a live "value"
     * written in by getResource and buildResourceMenu.
     */
    private JSONObject resourceMap;
    private JSONArray resourceMenu;
    private JSONArray profileMenu;
    /**
     * Makes every highlight tile reachable under both its "id_ott" and its "id"; rebuilt on each
     * parseHighlights call.
     */
    private JSONObject highlightsById;
    /**
     * When true, buildStandardMenu ignores its cached standardMenu and rebuilds; buildSideMenu
     * assigns this flag and buildStandardMenu clears it.
     */
    private boolean kidsMode;

    public static MenuManager getInstance() {
        return instance;
    }

    public JSONArray getHighlightAds() {
        // Accounts with the parent role get the kids list; all others, including the case with no
        // signed-in account, get the standard list.
        if (BackendProxy.getInstance().accountInfo != null && BackendProxy.getInstance().accountInfo.isParentRole()) {
            return kidsHighlightAds;
        }
        return highlightAds;
    }

    public JSONObject getUserData() {
        return userData;
    }

    public JSONArray getCities() {
        return cities;
    }

    public JSONArray getSideMenu() {
        // Kids mode without a kids profile can only come from hasSettings, and that case gets a
        // freshly built side menu; everyone else gets the cached standard menu.
        if (isKidsMode() && !isKidsProfile()) {
            return this.buildSideMenu();
        }
        return this.buildStandardMenu();
    }

    public String getLocalizedName(String cityId) {
        if (this.citiesByValue != null && this.citiesByValue.optJSONObject(cityId) != null) {
            JSONObject localizedName = this.citiesByValue.optJSONObject(cityId).optJSONObject("localizedName");
            // Arabic is chosen only in kids mode for an Arabic account; otherwise "en" is used.
            boolean arabic = this.isKidsMode() && BackendProxy.getInstance().accountInfo != null && BackendProxy.getInstance().accountInfo.isArabic();
            if (localizedName != null) {
                String lang = arabic ? "ar" : "en";
                if (localizedName.has(lang)) {
                    return localizedName.optString(lang);
                }
            }
            // Falls back to "name" when localizedName is absent or lacks the chosen key; for
            // example, an entry whose localizedName holds only "en" returns "name" in Arabic kids
            // mode. Unknown ids and an unloaded index give "".
            return this.citiesByValue.optJSONObject(cityId).optString("name");
        }
        return "";
    }

    /**
     * Rebuilt on every call, unlike the standard menu; without a signed-in account and a config it
     * returns an empty array.
     */
    public JSONArray buildSideMenu() {
        JSONArray sideMenu = new JSONArray();
        try {
            if (BackendProxy.getInstance().accountInfo != null && config != null) {
                this.kidsMode = BackendProxy.getInstance().accountInfo.isArabic();
                // getJSONArray throws JSONException when the key is missing, so "menu" must exist
                // even for parent-role accounts that then switch to "kids_menu".
                JSONArray menu = config.getJSONArray("menu");
                if (BackendProxy.getInstance().accountInfo.isParentRole()) {
                    menu = config.getJSONArray("kids_menu");
                }

                // The account's own data object gets pictureUrl written into it and becomes
                // element 0, ahead of the menu entries.
                JSONObject profile = BackendProxy.getInstance().accountInfo.accountData;
                profile.put("pictureUrl", BackendProxy.getInstance().accountInfo.getResolvedLogoUrl());
                sideMenu.put(profile);

                for (int i = 0; i < menu.length(); i++) {
                    JSONObject menuNode = menu.getJSONObject(i);
                    String nodeId = menuNode.getString("id");

                    // help and series_menu are always dropped. watchlist is dropped only while
                    // the EPG service has it disabled.
                    if (nodeId.equalsIgnoreCase("help")) {
                        continue;
                    } else if (nodeId.equalsIgnoreCase("series_menu")) {
                        continue;
                    } else if (nodeId.equalsIgnoreCase("watchlist") && !BackendProxy.getInstance().watchListManager.isWatchlistEnabled()) {
                        continue;
                    }
                    // Writes the localized name into the config's own node, so the config keeps
                    // the localized text afterwards.
                    menuNode.put("name", Theme.localize(nodeId));
                    sideMenu.put(menuNode);
                }
            }
        } catch (JSONException e) {
            // On a JSON error, the entries added so far are still stored and returned.
            e.printStackTrace();
        }
        this.sideMenu = sideMenu;
        return sideMenu;
    }

    /**
     * Returns the shared entry after refreshing its "value" from BackendProxy; returns null when
     * the alias is absent or no map was set.
     */
    public JSONObject getResource(String alias) {
        if (this.resourceMap != null && this.resourceMap.has(alias)) {
            JSONObject res = this.resourceMap.optJSONObject(alias);
            if (res.has("resource")) {
                String field = res.optString("resource");
                String value = BackendProxy.getInstance().getResourceValue(field);
                JsonUtils.put(res, "value", value);
            }
            return res;
        }
        return null;
    }

    public JSONArray buildResourceMenu() {
        // Built at most once until resetResourceMenu sets resourceMenu back to null; without a
        // resourceMap it returns whatever is cached, possibly null.
        if (this.resourceMap != null && this.resourceMenu == null) {
            this.resourceMenu = new JSONArray();
            Iterator<String> keyIt = this.resourceMap.keys();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                JSONObject menuNode = this.resourceMap.optJSONObject(key);
                // Only entries with a "resource" field enter the menu; the rest are still visited
                // for localization.
                if (menuNode.has("resource")) {
                    String field = menuNode.optString("resource");
                    String value = BackendProxy.getInstance().getResourceValue(field);
                    JsonUtils.put(menuNode, "value", value);
                    this.resourceMenu.put(menuNode);
                }
                // The name is localized after the node was added, and the menu still shows it
                // because the array holds the same object.
                if (menuNode.has("name")) {
                    JsonUtils.put(menuNode, "name", Theme.localize(menuNode.optString("name")));
                }
            }
        }
        return this.resourceMenu;
    }

    public JSONArray getProfileMenu() {
        // accountInfo is dereferenced directly, so a signed-in account is required. Non-main
        // profiles get a filtered copy; the main profile gets the stored array itself.
        if (!BackendProxy.getInstance().accountInfo.isMainProfile()) {
            JSONArray array = new JSONArray();
            if (this.profileMenu != null && this.profileMenu.length() > 0) {
                for (int i = 0; i < this.profileMenu.length(); i++) {
                    JSONObject node = this.profileMenu.optJSONObject(i);
                    if (node != null) {
                        // Nodes without a "value" field are left out, and so is the reset_password
                        // node; for example [{value:"edit"},{name:"x"},{value:"reset_password"}]
                        // becomes [{value:"edit"}].
                        if (node.has("value")) {
                            String val = node.optString("value");
                            if (val.equals("reset_password")) {
                                continue;
                            }
                            array.put(node);
                        }
                    }
                }
            }
            return array;
        }
        return this.profileMenu;
    }

    public JSONArray buildStandardMenu() {
        // The cache is reused only while kidsMode is false, so once kidsMode is set true this
        // method rebuilds once and clears the flag again.
        if (this.standardMenu != null && !this.kidsMode) {
            return this.standardMenu;
        }
        JSONArray array = new JSONArray();

        try {
            if (config != null) {
                this.kidsMode = false;
                JSONArray menu = this.config.getJSONArray("menu");
                JSONArray standard = this.config.getJSONArray("standard_menu");
                // A synthetic login_signup entry comes first whenever a config is set, ahead of
                // all config entries.
                JSONObject loginSignupNode = new JSONObject();
                loginSignupNode.put("name", Theme.localize("login_signup"));
                loginSignupNode.put("id", "login_signup");
                array.put(loginSignupNode);
                if (menu != null) {
                    // Keep the order given by "standard_menu"
                    for (int i = 0; i < standard.length(); i++) {
                        String id = standard.getString(i);

                        // Every menu node whose id matches is added, so duplicate ids appear more
                        // than once and ids absent from "menu" add nothing; for example, standard
                        // ["home","live"] with menu [{id:"live"},{id:"home"}] yields
                        // [login_signup, home, live].
                        for (int j = 0; j < menu.length(); j++) {
                            JSONObject menuNode = menu.getJSONObject(j);
                            if (menuNode.getString("id").equals(id)) {
                                menuNode.put("name", Theme.localize(menuNode.getString("id")));
                                array.put(menuNode);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Whatever was built before the error, possibly only login_signup, is still cached
            // below.
            e.printStackTrace();
        }

        this.standardMenu = array;
        return array;
    }

    public boolean isCurrentUser(String childId) {
        ProfileModel profile = BackendProxy.getInstance().accountInfo;
        // isKidsMode is true only with a non-null accountInfo, so profile is non-null inside this
        // branch; outside kids mode the result is false.
        if (this.isKidsMode()) {
            String id = profile.getId();
            if (id != null && childId != null) {
                return id.equals(childId);
            }
        }
        return false;
    }

    /**
     * True when an account is signed in.
     */
    public boolean hasCurrentUser() {
        return BackendProxy.getInstance().accountInfo != null;
    }

    public boolean isKidsProfile() {
        ProfileModel profile = BackendProxy.getInstance().accountInfo;
        // A kids profile is recognised by the account's pendingSave flag.
        if (profile != null && profile.pendingSave) {
            return true;
        }
        return false;
    }

    public Boolean isKidsMode() {
        // Kids mode covers both kids profiles and accounts whose hasSettings is true, and is false
        // without an account. The result is a boxed Boolean that callers unbox in conditions.
        if (this.isKidsProfile()) {
            return true;
        }
        ProfileModel profile = BackendProxy.getInstance().accountInfo;
        if (profile != null && profile.hasSettings()) {
            return true;
        }
        return false;
    }

    /**
     * The asset is parsed only once. On every call each city's "name" is overwritten for the
     * current language when it has a localizedName, and the city is indexed by "value".
     */
    public void loadCities() {
        if (this.cities == null) {
            // A null parse result leaves cities null, so the next call reads the asset again.
            this.cities = JsonUtils.parseArray(FileUtils.readAsset(App.instance, "cities.json"));
        }
        if (this.citiesByValue == null) {
            this.citiesByValue = new JSONObject();
        }
        if (this.cities != null && this.cities.length() > 0) {
            JSONObject city;
            int len = this.cities.length();
            // Unlike getLocalizedName, the language here follows the account alone and does not
            // require kids mode.
            boolean arabic = BackendProxy.getInstance().accountInfo != null && BackendProxy.getInstance().accountInfo.isArabic();
            for (int i = 0; i < len; i++) {
                city = this.cities.optJSONObject(i);
                if (city != null) {
                    JSONObject localizedName = city.optJSONObject("localizedName");
                    if (localizedName != null) {
                        JsonUtils.put(city, "name", localizedName.optString(arabic ? "ar" : "en"));
                    }
                    JsonUtils.putInto(this.citiesByValue, city.optString("value"), city);
                }
            }
        }
    }


    /**
     * Makes the next buildResourceMenu rebuild and re-read every resource value.
     */
    public void resetResourceMenu() {
        this.resourceMenu = null;
    }


    public void setUserData(JSONObject userData) {
        this.userData = userData;
    }


    public void setConfig(JSONObject config) {
        this.config = config;
    }


    public void setResourceMap(JSONObject resourceMap) {
        this.resourceMap = resourceMap;
    }

    public void setProfileMenu(JSONArray profileMenu) {
        this.profileMenu = profileMenu;
    }


    /**
     * optJSONArray yields null for a missing key, so either list may be null; the index is
     * replaced on every call, which drops ids from earlier data.
     */
    public void parseHighlights(JSONObject root) {
        this.highlightAds = root.optJSONArray("highlight_ads");
        this.kidsHighlightAds = root.optJSONArray("kids_highlight_ads");
        this.highlightsById = new JSONObject();
        if (this.highlightAds != null && this.highlightAds.length() > 0) {
            for (int i = 0; i < this.highlightAds.length(); i++) {
                JSONObject tile = this.highlightAds.optJSONObject(i);
                JsonUtils.putInto(this.highlightsById, tile.optString("id_ott"), tile);
                JsonUtils.putInto(this.highlightsById, tile.optString("id"), tile);
            }
        }

        if (this.kidsHighlightAds != null && this.kidsHighlightAds.length() > 0) {
            for (int i = 0; i < this.kidsHighlightAds.length(); i++) {
                JSONObject tile = this.kidsHighlightAds.optJSONObject(i);
                JsonUtils.putInto(this.highlightsById, tile.optString("id_ott"), tile);
                JsonUtils.putInto(this.highlightsById, tile.optString("id"), tile);
            }
        }
    }

    public void updateHighlight(String idOtt, String response) {
        if (idOtt == null || response == null) {
            return;
        }
        // Unknown ids are ignored, so only tiles indexed by parseHighlights can be updated; the
        // tile is changed in place, which makes the change visible in the lists from
        // getHighlightAds.
        if (this.highlightsById == null || !this.highlightsById.has(idOtt)) {
            return;
        }
        JSONObject highlightAd = this.highlightsById.optJSONObject(idOtt);
        // The response is "|"-separated: the second part is the type code, an optional third part the content id
        String[] parts = response.split("\\|");
        // For example, "a|1|c42" sets type SVOD and contentId "c42"; "a|3|" splits into two parts
        // because String.split drops trailing empty strings, so only type CHANNEL is set.
        if (parts != null && parts.length >= 2) {
            // A non-numeric second part makes Integer.parseInt throw NumberFormatException before
            // expected_response is stored; codes outside 0 to 3 leave type unchanged.
            switch (Integer.parseInt(parts[1])) {
                case 0:
                    JsonUtils.put(highlightAd, "type", "TVOD");
                    break;
                case 1:
                    JsonUtils.put(highlightAd, "type", "SVOD");
                    break;
                case 2:
                    JsonUtils.put(highlightAd, "type", "ADVT");
                    break;
                case 3:
                    JsonUtils.put(highlightAd, "type", "CHANNEL");
                    break;
                default:
                    break;
            }
            // A response with four or more parts sets no contentId.
            if (parts.length == 3) {
                JsonUtils.put(highlightAd, "contentId", parts[2]);
            }
        }
        // These two fields are written even when the response has fewer than two parts.
        JsonUtils.put(highlightAd, "expected_response", response);
        JsonUtils.put(highlightAd, "updated", "yes");
    }

    public void localizeCities() {
        if (this.cities != null && this.cities.length() > 0) {
            int len = this.cities.length();
            boolean arabic = BackendProxy.getInstance().accountInfo != null && BackendProxy.getInstance().accountInfo.isArabic();

            // Only the first city is checked, so if it lacks localizedName or the wanted key, no
            // city is renamed. cities is assigned only in loadCities, which also creates
            // citiesByValue, so the index exists here.
            JSONObject first = this.cities.optJSONObject(0);
            JSONObject localizedName = first.optJSONObject("localizedName");

            // Only rename when the first city's name is not already in the wanted language
            boolean localize = localizedName != null && localizedName.has(arabic ? "ar" : "en") && !(first.optString("name").equals(localizedName.optString(arabic ? "ar" : "en")));

            if (localize) {
                JSONObject city;
                for (int i = 0; i < len; i++) {
                    city = this.cities.optJSONObject(i);
                    if (city != null) {
                        localizedName = city.optJSONObject("localizedName");
                        if (localizedName != null) {
                            JsonUtils.put(city, "name", arabic ? localizedName.optString("ar") : localizedName.optString("en"));
                        }
                        JsonUtils.putInto(this.citiesByValue, city.optString("value"), city);
                    }
                }
            }
        }
    }
}
