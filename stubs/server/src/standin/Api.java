/* Stand-in for the TV middleware (not the real server): the JSON services MiddlewareServer routes
 * to after Authenticate. Every reply is computed from the catalogue (data.json) and from what the
 * app has written before (per user and per profile, kept in Catalog.User / Catalog.Profile). */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.Catalog.Prog;
import standin.Catalog.User;
import standin.MiddlewareServer.Session;

import static standin.Catalog.DAY;
import static standin.Catalog.fmt;
import static standin.Catalog.ids;
import static standin.Catalog.list;
import static standin.Catalog.o;
import static standin.Catalog.parse;

class Api {

    static final int NOT_SUBSCRIBED = 117571586, NO_CONTENT = 67242120, NAME_TAKEN = 85983401,
            TOO_MANY_PROFILES = 3, FAILED = 1;
    /** Category and genres the app itself uses for children's content. */
    static final String KIDS_CHANNELS = "00000100000000090000000000001116";
    static final String KIDS_GENRES = "Kids,Animated,Animation,Cartoon,Funny";
    static final String[] VERSIONS = {"channelversion", "reminderversion", "profileversion", "bookmarkversion",
            "favoversion", "lockversion", "personalChannelNoVersion", "pvrversion"};

    private final Catalog cat;

    Api(Catalog cat) {
        this.cat = cat;
    }

    /** Legacy JSON services (also the ExecuteBatch sub-requests); null for an unknown name. */
    JSONObject call(String name, JSONObject p, Session s) throws Exception {
        User u = s.user;
        Catalog.Profile ps = state(u, s.profileId);
        long now = System.currentTimeMillis();
        switch (name) {
            case "HeartBit": {
                JSONObject reply = o("retcode", 0, "nextcallinterval", cat.data.optInt("heartbeatSeconds", 900),
                        "loginMode", u.loginMode, "uiGroupID", u.data.optString("uiGroupID", area("uiGroupID")));
                for (String v : VERSIONS) reply.put(v, String.valueOf(u.versions.getOrDefault(v, 0)));
                return reply.put("personalDataVersions", new JSONArray().put(o("key", "NPVR",
                        "value", String.valueOf(u.versions.getOrDefault("pvrversion", 0)))));
            }
            case "QueryLocation": {
                JSONObject where = u.data.optJSONObject("location") != null ? u.data.optJSONObject("location")
                        : cat.data.optJSONObject("location");
                return o("retcode", 0, "location", where.optString("location"), "ISP", where.optString("ISP"));
            }
            case "GetCustomizeConfig":
                return customizeConfig(p);
            case "QuerySubscriber":
                return o("retcode", 0, "subscriber", o("userID", u.data.optString("userID"),
                        "loginName", u.data.optString("username"), "isGEOVIPUser", u.data.optString("isGEOVIPUser", "0"),
                        "areaid", area("areaid"), "usergroup", area("usergroup")));
            case "GetISOCodeTable": {
                JSONArray out = new JSONArray();
                String table = cat.data.optJSONObject("iso")
                        .optString(p.optString("standard") + "|" + p.optString("language"));
                for (String entry : table.split(",")) {
                    String[] kv = entry.split(":", 2);
                    if (kv.length == 2) out.put(o("code", kv[0], "name", kv[1]));
                }
                return o("retcode", 0, "list", out);
            }
            case "RatingList": {
                StringBuilder ids = new StringBuilder(), names = new StringBuilder();
                for (JSONObject r : list(cat.data.optJSONArray("ratings"))) {
                    ids.append(ids.length() > 0 ? "," : "").append(r.optString("id"));
                    names.append(names.length() > 0 ? "," : "").append(r.optString("name"));
                }
                return o("retcode", 0, "idlist", ids.toString(), "namelist", names.toString());
            }

            // ---- account, profiles, devices ----
            case "QueryProfile": {
                JSONArray out = new JSONArray();
                for (JSONObject profile : u.profiles) out.put(new JSONObject(profile.toString()));
                return o("retcode", 0, "profilelist", out);
            }
            case "AddProfile": {
                String profileName = p.optString("name").trim();
                if (profileName.isEmpty()) return fail("profile name missing");
                if (profileNamed(u, profileName, null) != null) return o("retcode", NAME_TAKEN, "retmsg", "name exists");
                if (u.profiles.size() >= cat.data.optInt("maxProfiles", 5)) {
                    return o("retcode", TOO_MANY_PROFILES, "retmsg", "too many profiles");
                }
                JSONObject profile = new JSONObject(p.toString());
                profile.put("id", u.data.optString("userID") + "-" + (u.nextId++)).put("profiletype", 1)
                        .put("loginName", "").put("subscriberId", u.data.optString("userID"))
                        .put("password", p.optString("password", Catalog.shortCode("")));
                u.profiles.add(profile);
                u.bump("profileversion");
                return o("retcode", 0, "id", profile.getString("id"), "profileId", profile.getString("id"));
            }
            case "ModifyProfile": {
                JSONObject profile = profile(u, p.optString("id"));
                if (profile == null) return fail("no such profile");
                if (p.has("name") && profileNamed(u, p.optString("name"), profile) != null) {
                    return o("retcode", NAME_TAKEN, "retmsg", "name exists");
                }
                for (String k : Catalog.keys(p)) {
                    if (!k.equals("id") && !k.equals("profiletype") && !k.equals("loginName") && !k.equals("subscriberId")) {
                        profile.put(k, p.get(k));
                    }
                }
                u.bump("profileversion");
                return o("retcode", 0);
            }
            case "DelProfile": {
                JSONObject profile = profile(u, p.optString("id"));
                if (profile == null || profile.optInt("profiletype") == 0) return fail("profile cannot be deleted");
                u.profiles.remove(profile);
                u.state.remove(profile.getString("id"));
                for (JSONObject d : u.devices) {
                    if (profile.getString("id").equals(d.optString("defaultProfile"))) d.remove("defaultProfile");
                }
                u.bump("profileversion");
                return o("retcode", 0);
            }
            case "SetDefaultProfile": {
                JSONObject device = device(u, p.optString("deviceid"));
                if (device == null) return fail("no such device");
                String profileId = p.optString("useridentityid");
                if (profileId.isEmpty()) device.remove("defaultProfile");
                else if (profile(u, profileId) != null) device.put("defaultProfile", profileId);
                else return fail("no such profile");
                return o("retcode", 0);
            }
            case "SwitchProfile": {
                JSONObject profile = profile(u, p.optString("id"));
                if (profile == null) return fail("no such profile");
                if (!profile.optString("password").equals(p.optString("password"))) {
                    return o("retcode", MiddlewareServer.WRONG_PASSWORD, "retmsg", "wrong PIN");
                }
                s.profileId = profile.getString("id");
                return o("retcode", 0, "profileId", s.profileId);
            }
            case "CheckPassword": {
                // type 0 checks the current profile's PIN, any other type the account password
                String expected = p.optInt("type") == 0 ? profile(u, s.profileId).optString("password") : u.key;
                return expected.equals(p.optString("password")) ? o("retcode", 0)
                        : o("retcode", MiddlewareServer.WRONG_PASSWORD, "retmsg", "wrong password");
            }
            case "UpdatePassword": {
                if (!u.key.equals(p.optString("oldpwd"))) {
                    return o("retcode", MiddlewareServer.WRONG_PASSWORD, "retmsg", "wrong password");
                }
                if (p.optString("newpwd").isEmpty() || !p.optString("newpwd").equals(p.optString("confirmpwd"))) {
                    return fail("passwords differ");
                }
                u.key = p.optString("newpwd");
                return o("retcode", 0);
            }
            case "UpdateSubscriberEx": {
                Catalog.Profile target = state(u, p.optString("profileId", s.profileId));
                for (JSONObject e : list(p.optJSONArray("extensionInfo"))) {
                    Object value = e.opt("value");
                    if (value == null || value == JSONObject.NULL) target.ext.remove(e.optString("key"));
                    else target.ext.put(e.optString("key"), value);
                }
                return o("retcode", 0);
            }
            case "QuerySubscriberEx": {
                JSONArray out = new JSONArray();
                for (Map.Entry<String, Object> e : state(u, p.optString("profileId", s.profileId)).ext.entrySet()) {
                    out.put(o("key", e.getKey(), "value", e.getValue()));
                }
                return o("retcode", 0, "extensionInfo", out);
            }
            case "SwitchLoginMode":
                u.loginMode = u.loginMode == 1 ? 2 : 1;
                return o("retcode", 0, "loginMode", u.loginMode);
            case "SubmitDeviceInfo": {
                JSONObject device = device(u, s.deviceId);
                if (device != null) device.put("deviceToken", p.optString("deviceToken"));
                return o("retcode", 0);
            }
            case "GetDeviceList":
                return o("retcode", 0, "deviceList", new JSONArray(u.devices));
            case "ModifyDeviceName": {
                JSONObject device = device(u, p.optString("deviceid"));
                if (device == null) return fail("no such device");
                device.put("deviceName", p.optString("deviceName"));
                return o("retcode", 0);
            }
            case "ReplaceDevice": {
                JSONObject old = device(u, p.optString("orgDeviceId"));
                if (old == null) return fail("no such device");
                u.devices.remove(old);
                String id = "D" + u.data.optString("userID") + "-" + (u.nextId++);
                u.devices.add(o("deviceId", id, "physicalDeviceId", p.optString("destDeviceId"),
                        "deviceName", old.optString("deviceName"), "deviceType", "2", "isonline", 0));
                for (JSONObject sub : u.subs.values()) {
                    if (old.optString("deviceId").equals(sub.optString("deviceId"))) sub.put("deviceId", id);
                }
                return o("retcode", 0, "deviceId", id);
            }

            // ---- channels and per-profile lists ----
            case "AllChannel":
            case "ChannelList": {
                String categoryId = name.equals("ChannelList") ? p.optString("categoryid") : "";
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject c : cat.channels.values()) {
                    // the app's "StartOver" category: the channels that offer start-over
                    if (categoryId.isEmpty() || cat.itemInCategory(c, categoryId)
                            || categoryId.equals("StartOver") && c.optInt("ispltv") == 1) {
                        out.add(cat.channel(c.getString("id"), s));
                    }
                }
                return paged(out, p, "channellist");
            }
            case "GetFavorite":
                // success carries no retcode: the app drops a GetFavorite reply that has one
                return o("favoritelist", new JSONArray(ps.favorites.values()));
            case "FavoriteManagement": {
                for (String id : ids(p.opt("contentid"))) {
                    if (p.optString("action").equalsIgnoreCase("ADD")) {
                        ps.favorites.put(id, o("id", id, "type", p.optString("contenttype", cat.contentType(id))));
                    } else {
                        ps.favorites.remove(id);
                    }
                }
                u.bump("favoversion");
                return o("retcode", 0);
            }
            case "GetLock": {
                JSONArray out = new JSONArray();
                for (String id : state(u, p.optString("profileId", s.profileId)).locks) {
                    out.put(o("id", id, "type", cat.contentType(id)));
                }
                return o("retcode", 0, "locklist", out);
            }
            case "LockManagement": {
                Set<String> locks = state(u, p.optString("profileId", s.profileId)).locks;
                for (String id : ids(p.opt("contentid"))) {
                    if (p.optString("action").equalsIgnoreCase("ADD")) locks.add(id);
                    else locks.remove(id);
                }
                u.bump("lockversion");
                return o("retcode", 0);
            }
            case "GetCustomChanNo": {
                JSONArray out = new JSONArray();
                for (Map.Entry<String, Integer> e : ps.chanNo.entrySet()) {
                    out.put(o("key", e.getKey(), "value", e.getValue()));
                }
                return o("retcode", 0, "customChanNo", out);
            }
            case "SetCustomChanNo": {
                ps.chanNo.clear();
                for (JSONObject e : list(p.optJSONArray("customChanNo"))) {
                    ps.chanNo.put(e.optString("key"), e.optInt("value"));
                }
                u.bump("personalChannelNoVersion");
                return o("retcode", 0);
            }
            case "ReminderQuery": {
                ps.reminders.values().removeIf(r -> {
                    Prog prog = cat.findProgram(r.optString("contentID"));
                    return prog != null && prog.end < now;
                });
                return o("retcode", 0, "reminderContents", new JSONArray(ps.reminders.values()));
            }
            case "ReminderManagement": {
                for (JSONObject r : list(p.optJSONArray("reminderContents"))) {
                    if (p.optString("action").equalsIgnoreCase("DELETE")) ps.reminders.remove(r.optString("contentID"));
                    else ps.reminders.put(r.optString("contentID"), new JSONObject(r.toString()));
                }
                u.bump("reminderversion");
                return o("retcode", 0);
            }
            case "QueryBookmark":
            case "GetBookmark": {
                JSONArray out = new JSONArray();
                for (JSONObject b : ps.bookmarks.values()) out.put(new JSONObject(b.toString()));
                return o("retcode", 0, name.equals("QueryBookmark") ? "bookmarkList" : "bklist", out);
            }
            case "BookmarkManagement": {
                String id = p.optString("contentid");
                if (p.optString("action").equalsIgnoreCase("DELETE")) {
                    ps.bookmarks.remove(id);
                } else {
                    ps.bookmarks.put(id, o("id", id, "contentId", id, "contentType", cat.contentType(id),
                            "time", p.optInt("time"), "bookMarkType", p.optInt("bookMarkType"), "updateTime", fmt(now)));
                }
                u.bump("bookmarkversion");
                return o("retcode", 0);
            }
            case "PlayListQuery": {
                JSONArray out = new JSONArray();
                for (JSONObject pl : ps.playlists) {
                    out.put(o("playlistId", pl.getString("id"), "playlistName", pl.getString("name")));
                }
                return o("retcode", 0, "playlists", out);
            }
            case "PlayListContentQuery": {
                JSONObject pl = playlist(ps, p.optString("playlistId"));
                JSONArray out = new JSONArray();
                for (JSONObject c : pl == null ? List.<JSONObject>of() : list(pl.getJSONArray("contents"))) {
                    out.put(o("id", c.getString("id"), "type", legacyType(c.getString("type"))));
                }
                return o("retcode", 0, "contents", out);
            }

            // ---- programme guide ----
            case "PlayBillList":
                return playBillList(p, s, now);
            case "PlayBillContextEx": {
                long at = parse(p.optString("date"), now);
                String channelId = p.optString("channelid");
                JSONObject reply = o("retcode", 0);
                JSONArray next = new JSONArray(), previous = new JSONArray();
                for (Prog prog : cat.programs(channelId, at - DAY, at + 2 * DAY)) {
                    if (prog.start <= at && prog.end > at) reply.put("current", cat.program(prog, s));
                    else if (prog.start > at && next.length() < p.optInt("nextNumber", 1)) next.put(cat.program(prog, s));
                    else if (prog.end <= at) previous.put(cat.program(prog, s));
                }
                JSONArray pre = new JSONArray();
                for (int i = Math.max(0, previous.length() - p.optInt("preNumber")); i < previous.length(); i++) {
                    pre.put(previous.get(i));
                }
                return reply.put("nextList", next).put("preList", pre);
            }

            // ---- content ----
            case "ContentDetail": {
                JSONArray vodList = new JSONArray(), channelList = new JSONArray(), playbillList = new JSONArray();
                for (String id : ids(p.opt("vod"))) if (cat.vods.containsKey(id)) vodList.put(cat.vod(id, s));
                for (String id : ids(p.opt("channel"))) {
                    if (cat.channels.containsKey(id)) channelList.put(cat.channel(id, s));
                }
                for (String id : ids(p.opt("playbill"))) {
                    Prog prog = cat.findProgram(id);
                    if (prog != null) playbillList.put(cat.program(prog, s));
                }
                return o("retcode", 0, "vodlist", vodList, "channellist", channelList, "playbilllist", playbillList);
            }
            case "VodList":
                return paged(vodsFor(p, s), p, "vodlist");
            case "RecmVodList": {
                List<JSONObject> vods = vodsFor(p, s);
                vods.sort(Comparator.comparingInt((JSONObject v) -> -cat.plays.getOrDefault(v.optString("id"), 0))
                        .thenComparingDouble(v -> -v.optDouble("averagescore", 0)));
                return paged(vods, p, "vodlist");
            }
            case "SitcomList": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject v : cat.vods.values()) {
                    if (p.optString("vodid").equals(v.optString("father"))) out.add(cat.vod(v.getString("id"), s));
                }
                return paged(out, p, "vodlist");
            }
            case "CategoryList": {
                String parent = p.optString("categoryid", "-1");
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject c : cat.categories.values()) {
                    if (parent.equals(c.optString("parent", "-1"))) out.add(cat.category(c));
                }
                return paged(out, p, "categorylist");
            }
            case "QueryDynamicRecmFilm":
                return paged(recommend(p, s, ps, now), p, "contentlist");
            case "Search":
                return paged(search(p, s, ps, now), p, "contentlist");
            case "QueryHotKey": {
                JSONArray out = new JSONArray();
                String key = p.optString("key").toLowerCase(Locale.ROOT);
                Set<String> names = new LinkedHashSet<>();
                for (JSONObject v : cat.vods.values()) if (!v.has("father")) names.add(v.getString("name"));
                for (JSONObject c : cat.channels.values()) names.add(c.getString("name"));
                for (String n : names) {
                    if (n.toLowerCase(Locale.ROOT).contains(key) && out.length() < p.optInt("count", 15)) out.put(n);
                }
                return o("retcode", 0, "results", out);
            }
            case "RecmKeyword": {
                List<String> words = new ArrayList<>(ps.searches);
                if (p.optString("scenario").equals("SEARCH_TOP")) {
                    words = byPlays(cat.searchCounts.keySet(), cat.searchCounts);
                }
                List<JSONObject> out = new ArrayList<>();
                for (String w : words) out.add(o("value", w, "count", cat.searchCounts.getOrDefault(w, 0)));
                return paged(out, p, "keywords");
            }
            case "ScoreContent": {
                cat.scores.computeIfAbsent(p.optString("contentid"), k -> new ArrayList<>()).add(p.optInt("score"));
                return o("retcode", 0, "averagescore", String.valueOf(cat.averageScore(p.optString("contentid"))));
            }

            // ---- playing ----
            case "Authorization":
                return authorization(p.optString("contentid"), p.optString("contenttype"),
                        p.optInt("isReturnProduct") == 1, s);
            case "Play":
            case "GetDownloadUrl": {
                String id = p.optString("contentId", p.optString("contentid"));
                // a series (or season) plays the episode whose media is asked (an episode's media is its id + "_m")
                String media = p.optString("mediaId").replaceFirst("_m$", "");
                if (cat.vods.containsKey(media) && cat.root(media).equals(cat.root(id))) id = media;
                String type = p.optString("contentType", cat.contentType(id));
                String url = playUrl(id, type);
                if (url == null) return o("retcode", NO_CONTENT, "retmsg", "content does not exist");
                if (!cat.entitled(s, type, id)) return o("retcode", NOT_SUBSCRIBED, "retmsg", "not subscribed");
                if (name.equals("GetDownloadUrl")) {
                    if (cat.vods.containsKey(id) && cat.vods.get(id).optInt("isdownload") == 1) {
                        return o("retcode", 0, "downloadUrl", url + (url.contains("?") ? "&" : "?") + "download=1");
                    }
                    return fail("not downloadable");
                }
                count(ps, type.contains("PROGRAM") ? cat.findProgram(id).channelId : cat.root(id));
                return o("retcode", 0, "url", url);
            }
            case "PlayHeartbit":
                s.playHeartbeats++;
                return o("retcode", 0);
            case "PlayRecord": {
                String channel = p.optString("channel");
                if (cat.channels.containsKey(channel)) count(ps, channel);
                // a download's report: 8 when it is queued, 9 when it is done
                if (p.optInt("recordtype") == 8 || p.optInt("recordtype") == 9) ps.downloads.put(channel, p.optInt("recordtype"));
                return o("retcode", 0);
            }
            case "QueryPVR": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject r : u.pvrs) {
                    // each profile keeps its own recordings
                    if (!r.optString("profileId").equals(s.profileId)) continue;
                    JSONObject copy = new JSONObject(r.toString());
                    long begin = parse(r.optString("beginTime"), now);
                    copy.put("status", begin > now ? 0 : 1);
                    out.add(copy);
                }
                return paged(out, p, "pvrlist");
            }
            case "AddPVR":
                return addPvr(p, u, s);
            case "UpdatePVR":
            case "DeletePVR": {
                JSONObject r = null;
                for (JSONObject pvr : u.pvrs) {
                    if (pvr.optString("pvrId").equals(p.optString("pvrId")) && pvr.optString("profileId").equals(s.profileId)) r = pvr;
                }
                if (r == null) return fail("no such recording");
                if (name.equals("DeletePVR")) u.pvrs.remove(r);
                else {
                    r.put("beginTime", p.optString("beginTime", r.optString("beginTime")))
                            .put("endTime", p.optString("endTime", r.optString("endTime")));
                }
                u.bump("pvrversion");
                return o("retcode", 0);
            }

            // ---- products and orders ----
            case "GetAllProducts":
            case "GetPackageProducts": {
                // productType (packageType) 0 asks for subscriptions ("month"), 1 for rentals ("time")
                int type = p.optInt("productType", p.optInt("packageType", -1));
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject product : cat.products.values()) {
                    int kind = "time".equals(product.optString("kind")) ? 1 : 0;
                    if (product.optInt("serviceType") == 0 && (type < 0 || type == kind)) out.add(cat.product(product, u, null));
                }
                return paged(out, p, "productlist");
            }
            case "GetServicesByType": {
                JSONArray services = new JSONArray();
                for (JSONObject product : cat.products.values()) {
                    int serviceType = product.optInt("serviceType");
                    if (serviceType > 0 && (!p.has("serviceType") || serviceType == p.optInt("serviceType"))) {
                        services.put(o("serviceid", "S_" + product.getString("id"), "serviceType", serviceType,
                                "productlist", new JSONArray().put(cat.product(product, u, null))));
                    }
                }
                return o("retcode", 0, "servicelist", services);
            }
            case "GetProductsByID": {
                JSONArray out = new JSONArray();
                for (String id : ids(p.opt("productIds"))) {
                    if (cat.products.containsKey(id)) out.put(cat.product(cat.products.get(id), u, null));
                }
                return o("retcode", 0, "productlist", out);
            }
            case "GetProductsByContent": {
                JSONObject offers = authorizationOffers(p.optString("contentID"), u);
                JSONArray all = new JSONArray();
                for (String kind : new String[]{"timelist", "monthlist"}) {
                    for (int i = 0; i < offers.getJSONArray(kind).length(); i++) all.put(offers.getJSONArray(kind).get(i));
                }
                return o("retcode", 0, "list", all, "productlist", all);
            }
            case "Subscribe":
                return subscribe(p, u, s, now);
            case "CancelSubscribe": {
                if (u.subs.remove(p.optString("productid")) == null) return fail("not subscribed");
                u.bump("channelversion");
                return o("retcode", 0);
            }
            case "ReplaceProdDevice": {
                // moves the product from the device it is on (productDeviceId) to deviceid
                JSONObject sub = u.subs.get(p.optString("productid")), target = device(u, p.optString("deviceid"));
                if (sub == null || target == null || !sub.optString("deviceId").equalsIgnoreCase(p.optString("productDeviceId"))) {
                    return fail("no such subscription or device");
                }
                sub.put("deviceId", target.optString("deviceId"));
                return o("retcode", 0);
            }
            case "QueryOrder":
                return queryOrder(p, u, now);
            default:
                return null;
        }
    }

    // ---- VSP V3 playlists (My List) ----

    JSONObject v3(String name, JSONObject p, Session s) throws Exception {
        Catalog.Profile ps = state(s.user, s.profileId);
        JSONObject ok = o("result", o("retCode", 0, "retMsg", "SUCCESS"));
        switch (name) {
            case "QueryPlaylist": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject pl : ps.playlists) {
                    out.add(o("playlistID", pl.getString("id"), "name", pl.getString("name")));
                }
                return ok.put("total", out.size()).put("playlists", new JSONArray(window(out, p)));
            }
            case "CreatePlaylist": {
                JSONArray created = new JSONArray();
                for (JSONObject pl : list(p.optJSONArray("playlists"))) {
                    String id = "PL" + s.user.data.optString("userID") + "-" + (s.user.nextId++);
                    ps.playlists.add(o("id", id, "name", pl.optString("name"), "contents", new JSONArray()));
                    created.put(id);
                }
                return ok.put("playlistIDs", created);
            }
            case "QueryPlaylistContent": {
                JSONObject pl = playlist(ps, p.optString("playlistID"));
                if (pl == null) return o("result", o("retCode", FAILED, "retMsg", "no such playlist"));
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject c : list(pl.getJSONArray("contents"))) {
                    JSONObject item = v3Content(c.getString("id"), c.getString("type"), s);
                    if (item != null) out.add(item);
                }
                return ok.put("total", out.size()).put("contents", new JSONArray(window(out, p)));
            }
            case "AddPlaylistContent": {
                for (JSONObject c : list(p.optJSONArray("contents"))) {
                    JSONObject pl = playlist(ps, c.optString("playlistID"));
                    if (pl == null) return o("result", o("retCode", FAILED, "retMsg", "no such playlist"));
                    removeContent(pl, c.optString("contentID"));
                    pl.getJSONArray("contents").put(o("id", c.optString("contentID"), "type", c.optString("contentType")));
                }
                return ok;
            }
            case "DeletePlaylistContent": {
                JSONObject pl = playlist(ps, p.optString("playlistID"));
                if (pl == null) return o("result", o("retCode", FAILED, "retMsg", "no such playlist"));
                for (String id : ids(p.opt("contentIDs"))) removeContent(pl, id);
                return ok;
            }
            default:
                return null;
        }
    }

    private JSONObject v3Content(String id, String type, Session s) throws Exception {
        if (type.equals("VOD") || type.equals("VIDEO_VOD")) {
            JSONObject v = cat.vod(id, s);
            if (v == null) return null;
            JSONArray genres = new JSONArray();
            for (String g : v.optString("genres").split(",")) if (!g.isEmpty()) genres.put(o("genreID", g, "genreName", g));
            JSONObject vod = o("ID", id, "name", v.getString("name"), "contentType", "VIDEO_VOD",
                    "VODType", v.getInt("vodtype"),
                    "episodeCount", v.optInt("sitcomnum"), "introduce", v.optString("introduce"),
                    "averageScore", v.optString("averagescore"), "produceDate", v.optString("producedate"),
                    "rating", o("ID", String.valueOf(v.optInt("ratingid"))), "genres", genres,
                    "isSubscribed", String.valueOf(v.optInt("issubscribed")),
                    "picture", o("posters", new JSONArray().put(v.getJSONObject("picture").optString("poster"))));
            if (v.has("mediafiles")) {
                vod.put("mediaFiles", new JSONArray().put(o("ID", id + "_m", "elapseTime", v.optInt("duration"),
                        "isDownload", v.optInt("isdownload"))));
            }
            return o("contentType", "VOD", "VOD", vod);
        }
        if (type.equals("PROGRAM")) {
            Prog prog = cat.findProgram(id);
            if (prog == null) return null;
            JSONObject c = cat.channels.get(prog.channelId);
            return o("contentType", "PROGRAM", "playbill", o("ID", id, "name", prog.tpl.optString(2),
                    "channelID", prog.channelId,
                    "startTime", prog.start, "endTime", prog.end, "rating", o("ID", String.valueOf(c.optInt("ratingid"))),
                    "isCUTV", c.optInt("istvod"),
                    "picture", o("posters", new JSONArray().put(cat.image("program", prog.lifetimeId)))));
        }
        if (!cat.channels.containsKey(id)) return null;
        return o("contentType", "CHANNEL", "channel", o("ID", id, "name", cat.channels.get(id).optString("name")));
    }

    // ---- bills (another host in production, the same server here; no session) ----

    JSONObject bill(String path, JSONObject p) throws Exception {
        if (path.equals("bills/query")) {
            for (JSONObject b : list(cat.data.optJSONArray("bills"))) {
                if (b.optString("account").equals(p.optString("username"))
                        && b.optString("type").equalsIgnoreCase(p.optString("type"))) {
                    return o("status", 0, "amountDue", b.optString("amountDue"), "userName", b.optString("userName"),
                            "type", b.optString("type"));
                }
            }
            return o("status", 1, "message", "no bill for this account");
        }
        User u = null;
        for (User candidate : cat.users.values()) {
            if (candidate.data.optString("userID").equals(p.optString("account_num"))) u = candidate;
        }
        if (u == null) return o("status", 1, "message", "unknown account");
        if (path.equals("ebill/update")) {
            for (String k : new String[]{"emailID", "ContactNo", "PreferLang"}) if (p.has(k)) u.ebill.put(k, p.optString(k));
            return o("status", 0);
        }
        if (!path.equals("ebill/query")) return null;
        JSONObject reply = o("status", 0);
        for (Map.Entry<String, String> e : u.ebill.entrySet()) reply.put(e.getKey(), e.getValue());
        return reply;
    }

    // ---- the larger services ----

    private JSONObject customizeConfig(JSONObject p) throws Exception {
        List<String> wanted = ids(p.opt("key"));
        boolean fuzzy = p.optInt("isFuzzyQuery") == 1;
        JSONArray out = new JSONArray();
        for (Map.Entry<String, String> e : cat.config.entrySet()) {
            boolean match = wanted.isEmpty();
            for (String w : wanted) match |= fuzzy ? e.getKey().startsWith(w) : e.getKey().equals(w);
            if (match) out.put(o("key", e.getKey(), "value", e.getValue()));
        }
        return o("retcode", 0, "extensionInfo", out);
    }

    private JSONObject playBillList(JSONObject p, Session s, long now) throws Exception {
        long begin = parse(p.optString("begintime"), now), end = parse(p.optString("endtime"), begin + DAY);
        String channelId = p.optString("channelid");
        boolean fill = p.optInt("isfillprogram", p.optInt("isFillProgram")) == 1;
        int type = p.optInt("type");
        List<JSONObject> filters = list(p.optJSONArray("filterlist"));
        String nameFilter = p.optJSONArray("filterlist") == null ? p.optString("filterlist") : "";
        List<String> channelIds = new ArrayList<>();
        for (JSONObject c : cat.channels.values()) {
            String id = c.getString("id");
            if (channelId.isEmpty() || channelId.equals(id) || cat.itemInCategory(c, channelId)) channelIds.add(id);
        }
        List<Prog> all = new ArrayList<>();
        for (String id : channelIds) {
            List<Prog> progs = new ArrayList<>();
            for (Prog prog : cat.programs(id, begin, end)) {
                // type 1 asks for catch-up: airings that have ended on a channel that keeps them
                if (type == 1 && (prog.end > now || cat.channels.get(id).optInt("istvod") != 1)) continue;
                if (!matches(prog, filters, nameFilter)) continue;
                progs.add(prog);
            }
            if (fill && begin == end && progs.isEmpty()) {
                // asked for the airing at one instant the schedule leaves empty: the whole gap
                long from = begin - DAY, to = begin + DAY;
                for (Prog prog : cat.programs(id, from, to)) {
                    if (prog.end <= begin) from = Math.max(from, prog.end);
                    else if (prog.start > begin) to = Math.min(to, prog.start);
                }
                all.addAll(Catalog.fill(id, progs, from, to));
                continue;
            }
            boolean gaps = fill && type != 1 && filters.isEmpty() && nameFilter.isEmpty();
            all.addAll(gaps ? Catalog.fill(id, progs, begin, end) : progs);
        }
        if (channelIds.size() > 1) all.sort(Comparator.comparingLong(prog -> prog.start));
        List<JSONObject> out = new ArrayList<>();
        for (Prog prog : all) out.add(cat.program(prog, s));
        return paged(out, p, "playbilllist");
    }

    private static boolean matches(Prog prog, List<JSONObject> filters, String name) {
        if (!name.isEmpty() && !prog.tpl.optString(2).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
            return false;
        }
        for (JSONObject f : filters) {
            String key = f.optString("key"), value = f.optString("value");
            if (key.equalsIgnoreCase("LifetimeId") && !value.equals(prog.lifetimeId)) return false;
            if (key.equalsIgnoreCase("Genre") && !value.equals("-1") && !Catalog.anyMatch(prog.tpl.optString(3), value)) {
                return false;
            }
        }
        return true;
    }

    /** VodList filters: categoryid (with sub-categories), Genre, Language (id), VodType (1 film, 2 series). */
    private List<JSONObject> vodsFor(JSONObject p, Session s) throws Exception {
        String categoryId = p.optString("categoryid");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject v : cat.vods.values()) {
            if (v.has("father") || !categoryId.isEmpty() && !cat.itemInCategory(v, categoryId)) continue;
            boolean keep = true;
            for (JSONObject f : list(p.optJSONArray("filterlist"))) {
                String key = f.optString("key").toLowerCase(Locale.ROOT), value = f.optString("value");
                if (value.isEmpty() || value.equals("-1") || value.equalsIgnoreCase("all")) continue;
                if (key.equals("genre")) {
                    boolean inCategory = false;
                    for (String id : ids(value)) inCategory |= cat.itemInCategory(v, id);
                    keep &= inCategory || Catalog.anyMatch(v.optString("genres"), value);
                } else if (key.equals("language")) {
                    // the app sends its own language ids (OTT_Languages); the catalogue keeps codes
                    JSONObject codes = cat.data.optJSONObject("languageIds");
                    keep &= Catalog.anyMatch(v.optString("languages"), codes == null ? value : codes.optString(value, value));
                } else if (key.equals("vodtype")) {
                    keep &= ids(value).contains(v.getInt("vodtype") == 0 ? "1" : "2");
                }
            }
            if (keep) out.add(cat.vod(v.getString("id"), s));
        }
        return out;
    }

    /**
     * QueryDynamicRecmFilm: the scenario picks the pool (MOVIES_/SERIES_/KIDS_ prefixes, the
     * content type) and the order: TOP_RATED by score, NEW_RELEASES by date, SPECIALS from the
     * specials category, SIMILAR and TV_SHOW_INFO by shared genre with vodid, TV_CATCHUP and
     * TV_NEXT_7_DAYS from the guide, MY_MOST_WATCHED by this profile's plays, the rest by all plays.
     * Channels carry their id as channelid too, which the popular-channels rows read.
     */
    private List<JSONObject> recommend(JSONObject p, Session s, Catalog.Profile ps, long now) throws Exception {
        String scenario = p.optString("scenario"), type = p.optString("contentType"), vodId = p.optString("vodid");
        boolean kids = scenario.startsWith("KIDS_");
        List<JSONObject> out = new ArrayList<>();
        if (type.isEmpty() && !vodId.isEmpty()) type = cat.contentType(vodId).isEmpty() ? "PROGRAM" : cat.contentType(vodId);
        if (type.equals("PROGRAM")) {
            boolean catchup = scenario.equals("TV_CATCHUP");
            List<Prog> progs = new ArrayList<>();
            String lifetime = vodId.isEmpty() || cat.findProgram(vodId) == null ? null : cat.findProgram(vodId).lifetimeId;
            for (String id : cat.channels.keySet()) {
                if (catchup && cat.channels.get(id).optInt("istvod") != 1) continue;
                for (Prog prog : cat.programs(id, catchup ? now - 7 * DAY : now, catchup ? now : now + 7 * DAY)) {
                    boolean inTime = catchup ? prog.end <= now : prog.start > now;
                    if (inTime && (lifetime == null || lifetime.equals(prog.lifetimeId))) {
                        progs.add(prog);
                    }
                }
            }
            progs.sort(Comparator.comparingLong(prog -> catchup ? -prog.start : prog.start));
            for (Prog prog : progs) out.add(cat.program(prog, s));
            return out;
        }
        if (type.equals("VIDEO_CHANNEL")) {
            Map<String, Integer> counts = scenario.contains("MY_MOST_WATCHED") ? ps.plays : cat.plays;
            for (String id : byPlays(cat.channels.keySet(), counts)) {
                if (kids && !cat.itemInCategory(cat.channels.get(id), KIDS_CHANNELS)) continue;
                if (scenario.contains("MY_MOST_WATCHED") && counts.getOrDefault(id, 0) == 0) continue;
                out.add(cat.channel(id, s).put("channelid", id));
            }
            return out;
        }
        JSONObject similarTo = cat.vods.get(cat.root(vodId));
        List<String> pool = new ArrayList<>();
        for (JSONObject v : cat.vods.values()) {
            int vodtype = v.getInt("vodtype");
            if (v.has("father") || scenario.startsWith("MOVIES_") && vodtype != 0
                    || scenario.startsWith("SERIES_") && vodtype == 0) {
                continue;
            }
            if (kids && (v.optInt("ratingid") > 0 || !Catalog.anyMatch(v.optString("genres"), KIDS_GENRES))) continue;
            if (scenario.endsWith("_SPECIALS") && !cat.itemInCategory(v, "00000100000000090000000000001420")) continue;
            if (similarTo != null) {
                if (v == similarTo || !Catalog.anyMatch(v.optString("genres"), similarTo.optString("genres"))) continue;
            }
            pool.add(v.getString("id"));
        }
        Comparator<String> order;
        if (scenario.endsWith("TOP_RATED") || similarTo != null) {
            order = Comparator.comparingDouble(id -> -cat.averageScore(id));
        } else if (scenario.endsWith("NEW_RELEASES")) {
            order = Comparator.comparing(id -> cat.vods.get(id).optString("producedate"), Comparator.reverseOrder());
        } else {
            order = Comparator.comparingInt(id -> -cat.plays.getOrDefault(id, 0));
        }
        pool.sort(order);
        for (String id : pool) out.add(cat.vod(id, s));
        return out;
    }

    /**
     * Search: names (and a film's cast) containing every comma-separated word of the key, of the
     * asked content types (VOD, CHANNEL, PROGRAM, also as VIDEO_*) and detailedVODType ("3" films,
     * "2" series), an optional Genre filter; order "1" or "2" sorts by name, "3" newest first,
     * "5" by type, "10" best rated first, any other value puts names starting with the key first.
     */
    private List<JSONObject> search(JSONObject p, Session s, Catalog.Profile ps, long now) throws Exception {
        String key = p.optString("key").trim().toLowerCase(Locale.ROOT);
        String types = p.optString("contenttype", "VOD,CHANNEL,PROGRAM").toUpperCase(Locale.ROOT);
        String genre = "";
        for (JSONObject f : list(p.optJSONArray("filterlist"))) {
            if (f.optString("key").equalsIgnoreCase("Genre")) genre = f.optString("value");
        }
        if (!key.isEmpty()) {
            ps.searches.remove(key);
            ps.searches.add(0, key);
            cat.searchCounts.merge(key, 1, Integer::sum);
        }
        List<Object[]> hits = new ArrayList<>();          // {name, date, json}
        String vodTypes = p.optString("detailedVODType", "2,3");
        if (types.contains("VOD")) {
            for (JSONObject v : cat.vods.values()) {
                if (v.has("father") || !genre.isEmpty() && !Catalog.anyMatch(v.optString("genres"), genre)) continue;
                if (!Catalog.anyMatch(vodTypes, v.getInt("vodtype") == 1 ? "2" : "3")) continue;
                if (containsAll(v.optString("name") + "\n" + v.optString("actor"), key)) {
                    hits.add(new Object[]{v.getString("name"), v.optString("producedate"), cat.vod(v.getString("id"), s)});
                }
            }
        }
        if (types.contains("CHANNEL") && genre.isEmpty()) {
            for (JSONObject c : cat.channels.values()) {
                if (containsAll(c.getString("name"), key)) {
                    hits.add(new Object[]{c.getString("name"), "", cat.channel(c.getString("id"), s)});
                }
            }
        }
        if (types.contains("PROGRAM")) {
            Set<String> seen = new LinkedHashSet<>();
            for (String id : cat.channels.keySet()) {
                for (Prog prog : cat.programs(id, now, now + 7 * DAY)) {
                    if (!genre.isEmpty() && !Catalog.anyMatch(prog.tpl.optString(3), genre)) continue;
                    if (containsAll(prog.tpl.optString(2), key) && seen.add(prog.lifetimeId)) {
                        hits.add(new Object[]{prog.tpl.optString(2), fmt(prog.start), cat.program(prog, s)});
                    }
                }
            }
        }
        String order = p.optString("order", "1");
        Comparator<Object[]> byName = Comparator.comparing(h -> ((String) h[0]).toLowerCase(Locale.ROOT));
        if (order.equals("3")) hits.sort(Comparator.comparing((Object[] h) -> (String) h[1], Comparator.reverseOrder()));
        else if (order.equals("1") || order.equals("2")) hits.sort(byName);
        else if (order.equals("5")) hits.sort(Comparator.comparing((Object[] h) -> ((JSONObject) h[2]).optString("type")).thenComparing(byName));
        else if (order.equals("10")) {
            hits.sort(Comparator.comparingDouble((Object[] h) -> -((JSONObject) h[2]).optDouble("averagescore", 0)).thenComparing(byName));
        } else {
            hits.sort(Comparator.comparing((Object[] h) -> ((String) h[0]).toLowerCase(Locale.ROOT).startsWith(key) ? 0 : 1)
                    .thenComparing(byName));
        }
        List<JSONObject> out = new ArrayList<>();
        for (Object[] h : hits) out.add((JSONObject) h[2]);
        return out;
    }

    /** True when the text contains every comma-separated word of the (lower-case) key. */
    private static boolean containsAll(String text, String key) {
        for (String word : key.split("\\s*,\\s*")) if (!text.toLowerCase(Locale.ROOT).contains(word)) return false;
        return true;
    }

    /** 0 when entitled (free or by a subscription); else 117571586 with the products that would do. */
    private JSONObject authorization(String id, String type, boolean returnProducts, Session s) throws Exception {
        if (cat.contentType(id).isEmpty() || type.contains("PROGRAM") && cat.findProgram(id) == null) {
            return o("retcode", NO_CONTENT, "retmsg", "content does not exist");
        }
        String product = cat.entitlement(s, type.isEmpty() ? cat.contentType(id) : type, id);
        if (product != null) return o("retcode", 0, "productId", product);
        JSONObject reply = o("retcode", NOT_SUBSCRIBED, "retmsg", "not subscribed");
        if (!returnProducts) return reply;
        JSONObject offers = authorizationOffers(id, s.user);
        // a package bound to another device is not subscribed here: its offer is to transfer or buy it
        JSONArray month = offers.getJSONArray("monthlist");
        for (int i = 0; i < month.length(); i++) month.getJSONObject(i).put("issubscribed", 0);
        return reply.put("timelist", offers.get("timelist")).put("monthlist", offers.get("monthlist"));
    }

    private JSONObject authorizationOffers(String id, User u) throws Exception {
        String target = cat.findProgram(id) != null ? cat.findProgram(id).channelId : id;
        JSONArray time = new JSONArray(), month = new JSONArray();
        for (JSONObject p : cat.offers(target, "time")) time.put(cat.product(p, u, target));
        for (JSONObject p : cat.offers(target, "month")) month.put(cat.product(p, u, null));
        return o("timelist", time, "monthlist", month);
    }

    private String playUrl(String id, String type) {
        if (type.contains("PROGRAM")) {
            Prog prog = cat.findProgram(id);
            if (prog == null) return null;
            String live = cat.channels.get(prog.channelId).optString("playurl").split("\\|")[0];
            return live + (live.contains("?") ? "&" : "?") + "playseek=" + fmt(prog.start) + "-" + fmt(prog.end);
        }
        if (cat.channels.containsKey(id)) return cat.channels.get(id).optString("playurl");
        JSONObject v = cat.vods.get(id);
        return v == null || v.optInt("vodtype") != 0 || v.optString("url").isEmpty() ? null : v.optString("url");
    }

    private JSONObject addPvr(JSONObject p, User u, Session s) throws Exception {
        String programId = p.optString("programId", "-1");
        Prog prog = programId.equals("-1") ? null : cat.findProgram(programId);
        String channelId = prog != null ? prog.channelId : p.optString("channelId");
        if (!cat.channels.containsKey(channelId)) {
            for (JSONObject c : cat.channels.values()) {
                if (c.optInt("channo") == p.optInt("channelNo", -1)) channelId = c.getString("id");
            }
        }
        if (!cat.channels.containsKey(channelId) || !programId.equals("-1") && prog == null) {
            return o("retcode", NO_CONTENT, "retmsg", "content does not exist");
        }
        for (JSONObject r : u.pvrs) {
            if (!programId.equals("-1") && programId.equals(r.optString("programId"))
                    && r.optString("profileId").equals(p.optString("profileId", s.profileId))) {
                return o("retcode", 0, "pvrId", r.optString("pvrId"));
            }
        }
        String pvrId = "PVR" + u.data.optString("userID") + "-" + (u.nextId++);
        u.pvrs.add(o("pvrId", pvrId, "programId", programId, "channelId", channelId,
                "channelNo", cat.channels.get(channelId).optInt("channo"),
                "beginTime", prog != null ? fmt(prog.start) : p.optString("beginTime"),
                "endTime", prog != null ? fmt(prog.end) : p.optString("endTime"),
                "type", p.optInt("type", 2), "profileId", p.optString("profileId", s.profileId),
                "pvrName", prog != null ? prog.tpl.optString(2) : cat.channels.get(channelId).optString("name"),
                "mediaId", p.optString("mediaId", channelId + "_live"), "deviceId", p.optString("deviceId", s.deviceId)));
        u.bump("pvrversion");
        return o("retcode", 0, "pvrId", pvrId);
    }

    /** A "month" product starts a subscription; a "time" product rents the content it is bought for. */
    private JSONObject subscribe(JSONObject p, User u, Session s, long now) throws Exception {
        JSONObject product = cat.products.get(p.optString("productid"));
        if (product == null) return fail("no such product");
        String contentId = p.optString("contentid");
        boolean rental = "time".equals(product.optString("kind"));
        if (rental && (!cat.vods.containsKey(contentId) || !cat.covers(product, contentId))) {
            return fail("product does not sell this content");
        }
        int est = product.optInt("isEST");
        // bought to own (EST): kept for good
        long end = est == 1 ? now + 3650 * DAY : rental ? now + product.optInt("rentperiod", 48) * 3600000L : now + 30 * DAY;
        String key = rental ? product.getString("id") + "/" + cat.root(contentId) : product.getString("id");
        u.subs.put(key, o("productId", product.getString("id"), "start", now, "end", end, "deviceId", s.deviceId,
                "contentId", rental ? cat.root(contentId) : null, "est", est));
        JSONObject vod = rental ? cat.vods.get(cat.root(contentId)) : null;
        u.orders.add(o("id", product.getString("id"), "name", product.getString("name"),
                "price", product.optInt("price"), "points", 0, "contentid", rental ? cat.root(contentId) : contentId,
                "contenttype", rental ? "VIDEO_VOD" : p.optString("contenttype"),
                "contentname", vod == null ? "" : vod.optString("name"), "starttime", fmt(now), "endtime", est == 1 ? null : fmt(end),
                "ordertime", fmt(now), "isEst", est, "profileId", s.profileId, "rental", rental && est == 0));
        u.bump("channelversion");
        return o("retcode", 0, "productid", product.getString("id"), "endtime", fmt(end));
    }

    /** queryType 1: the current subscriptions; otherwise the purchases in [fromDate, toDate]. */
    private JSONObject queryOrder(JSONObject p, User u, long now) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        if (p.optInt("queryType") == 1) {
            for (Map.Entry<String, JSONObject> e : u.subs.entrySet()) {
                JSONObject sub = e.getValue(), product = cat.products.get(sub.optString("productId"));
                if (product == null || sub.optLong("end") <= now) continue;
                JSONObject item = cat.product(product, u, sub.has("contentId") ? sub.optString("contentId") : null);
                item.put("issubscribed", 1).put("subscriptionState", 0).put("isEST", sub.optInt("est")).put("deviceId", sub.optString("deviceId"))
                        .put("starttime", fmt(sub.getLong("start"))).put("endtime", fmt(sub.getLong("end")));
                out.add(item);
            }
        } else {
            long from = parse(p.optString("fromDate"), 0), to = parse(p.optString("toDate"), Long.MAX_VALUE);
            String type = p.optString("contenttype"), profileId = p.optString("profileId", "-1");
            for (JSONObject order : u.orders) {
                long at = parse(order.optString("ordertime"), 0);
                if (at < from || at > to || !type.isEmpty() && !type.equals(order.optString("contenttype"))) continue;
                if (!profileId.equals("-1") && !profileId.equals(order.optString("profileId"))) continue;
                if (p.optInt("isEST") == 1 && order.optInt("isEst") != 1) continue;
                out.add(new JSONObject(order.toString()));
            }
        }
        return paged(out, p, "productlist");
    }

    // ---- helpers ----

    private Catalog.Profile state(User u, String profileId) {
        return u.state.computeIfAbsent(profileId == null ? "" : profileId, k -> new Catalog.Profile());
    }

    private JSONObject profile(User u, String id) {
        for (JSONObject p : u.profiles) if (p.optString("id").equals(id)) return p;
        return null;
    }

    private JSONObject profileNamed(User u, String name, JSONObject except) {
        for (JSONObject p : u.profiles) if (p != except && p.optString("name").equalsIgnoreCase(name.trim())) return p;
        return null;
    }

    private JSONObject device(User u, String id) {
        for (JSONObject d : u.devices) if (d.optString("deviceId").equals(id)) return d;
        return null;
    }

    private static JSONObject playlist(Catalog.Profile ps, String id) {
        for (JSONObject pl : ps.playlists) if (pl.optString("id").equals(id)) return pl;
        return null;
    }

    private static void removeContent(JSONObject playlist, String id) throws Exception {
        JSONArray contents = playlist.getJSONArray("contents");
        for (int i = contents.length() - 1; i >= 0; i--) {
            if (contents.getJSONObject(i).optString("id").equals(id)) contents.remove(i);
        }
    }

    private static String legacyType(String v3Type) {
        return v3Type.equals("VOD") ? "VIDEO_VOD" : v3Type.equals("CHANNEL") ? "VIDEO_CHANNEL" : v3Type;
    }

    private String area(String key) {
        JSONObject area = cat.data.optJSONObject("area");
        return area == null ? "" : area.optString(key);
    }

    private void count(Catalog.Profile ps, String id) {
        cat.plays.merge(id, 1, Integer::sum);
        ps.plays.merge(id, 1, Integer::sum);
    }

    /** Ids ordered by how often they were played (most first), otherwise kept in data order. */
    List<String> byPlays(Collection<String> ids, Map<String, Integer> counts) {
        List<String> out = new ArrayList<>(ids);
        out.sort(Comparator.comparingInt(id -> -counts.getOrDefault(id, 0)));
        return out;
    }

    private static JSONObject fail(String message) throws Exception {
        return o("retcode", FAILED, "retmsg", message);
    }

    private static List<JSONObject> window(List<JSONObject> all, JSONObject p) {
        int offset = Math.max(0, p.optInt("offset")), count = p.optInt("count", -1);
        int end = count < 0 ? all.size() : Math.min(all.size(), offset + count);
        return offset >= end ? new ArrayList<>() : all.subList(offset, end);
    }

    /** {retcode:0, counttotal, <key>: one page by count (-1 = all) and offset}. */
    private static JSONObject paged(List<JSONObject> all, JSONObject p, String key) throws Exception {
        return o("retcode", 0, "counttotal", all.size(), key, new JSONArray(window(all, p)));
    }
}
