/* Stand-in for the TV middleware (not the real server): the catalogue and the per-user state of
 * MiddlewareServer. It reads stubs/server/data.json once and builds every content object the app
 * reads (channels, programmes, films, series, categories, products) from it; what the app writes
 * (subscriptions, favourites, profiles, ...) is kept in memory only. */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.MiddlewareServer.Session;

class Catalog {

    /** Everything the server knows about one account; filled from data.json, changed by the app. */
    static class User {
        JSONObject data;
        String key;                                   // Md5 short code of the password
        int loginMode;
        final List<JSONObject> profiles = new ArrayList<>();
        final Map<String, Profile> state = new HashMap<>();
        final List<JSONObject> devices = new ArrayList<>();
        final Map<String, JSONObject> subs = new LinkedHashMap<>();  // productId -> subscription
        final List<JSONObject> orders = new ArrayList<>();           // every purchase, newest last
        final List<JSONObject> pvrs = new ArrayList<>();
        final Map<String, Integer> versions = new HashMap<>();
        final Map<String, String> ebill = new HashMap<>();
        int nextId = 1;

        void bump(String version) {
            versions.merge(version, 1, Integer::sum);
        }
    }

    /** What one profile has written. */
    static class Profile {
        final Map<String, JSONObject> favorites = new LinkedHashMap<>();  // id -> {id,type}
        final Set<String> locks = new HashSet<>();
        final Map<String, JSONObject> reminders = new LinkedHashMap<>();
        final Map<String, JSONObject> bookmarks = new LinkedHashMap<>();
        final List<JSONObject> playlists = new ArrayList<>();           // {id,name,contents[]}
        final Map<String, Integer> chanNo = new LinkedHashMap<>();
        final Map<String, Object> ext = new LinkedHashMap<>();
        final List<String> searches = new ArrayList<>();
        final Map<String, Integer> plays = new HashMap<>();
        final Map<String, Integer> downloads = new LinkedHashMap<>();   // content id -> last report (8 started, 9 done)
    }

    /** One airing, made from a channel's daily schedule entry. */
    static class Prog {
        String id, channelId, lifetimeId;
        long start, end;
        JSONArray tpl;                                 // [startMin, durMin, name, genre, intro?]
        boolean filler;
    }

    final JSONObject data;
    final String base;
    final Map<String, JSONObject> channels = new LinkedHashMap<>();
    final Map<String, JSONObject> vods = new LinkedHashMap<>();
    final Map<String, JSONObject> categories = new LinkedHashMap<>();
    final Map<String, JSONObject> products = new LinkedHashMap<>();
    final Map<String, String> config = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Integer> plays = new HashMap<>();              // all users' plays per id
    final Map<String, Integer> searchCounts = new LinkedHashMap<>();
    final Map<String, List<Integer>> scores = new HashMap<>();

    Catalog(Path file, String base) throws Exception {
        this.base = base;
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // the file opens with "//" comment lines, which JSON itself does not allow
            text.append(line.trim().startsWith("//") ? "" : line).append('\n');
        }
        data = new JSONObject(text.toString());
        for (JSONObject c : list(data.optJSONArray("categories"))) categories.put(c.getString("id"), c);
        for (JSONObject c : list(data.optJSONArray("channels"))) channels.put(c.getString("id"), c);
        for (JSONObject v : list(data.optJSONArray("vods"))) addVod(v, null, 0);
        for (JSONObject p : list(data.optJSONArray("products"))) {
            products.put(p.getString("id"), p);
            // ProductManager keeps only products named by an ET_PACKAGE_INFO record
            config.put("ET_PACKAGE_INFO_" + p.getString("id"), priceObjectId(p) + "|" + p.getString("name")
                    + "|" + p.optString("kind") + "|" + p.getString("id") + "|1|0");
        }
        JSONObject cfg = data.optJSONObject("config");
        for (String k : keys(cfg)) config.put(k, cfg.getString(k).replace("{base}", base));
        for (JSONObject u : list(data.optJSONArray("users"))) {
            User user = new User();
            user.data = u;
            user.key = shortCode(u.getString("password"));
            user.loginMode = u.optInt("loginMode", 1);
            for (JSONObject p : list(u.optJSONArray("profiles"))) {
                JSONObject profile = new JSONObject(p.toString());
                profile.put("password", shortCode(profile.optString("pin")));
                profile.remove("pin");
                profile.put("loginName", profile.optInt("profiletype") == 0 ? u.getString("username") : "");
                profile.put("subscriberId", u.getString("userID"));
                seed(user, profile);
                user.profiles.add(profile);
            }
            for (JSONObject d : list(u.optJSONArray("devices"))) user.devices.add(new JSONObject(d.toString()));
            for (String productId : strings(u.optJSONArray("subscriptions"))) {
                long now = System.currentTimeMillis();
                user.subs.put(productId, o("productId", productId, "start", now - 10L * DAY, "end", now + 365L * DAY,
                        "deviceId", user.devices.isEmpty() ? "" : user.devices.get(0).optString("deviceId")));
            }
            seedPurchases(user);
            user.ebill.put("emailID", u.optString("email"));
            user.ebill.put("ContactNo", u.optString("contactNo"));
            user.ebill.put("PreferLang", u.optString("preferLang", "English"));
            users.put(u.getString("username").toLowerCase(Locale.ROOT), user);
        }
    }

    /**
     * What a profile starts with, from its optional data.json lists: "favorites" and "locks" (ids),
     * "reminders" and "watchlist" (ids, or airings as [channel, schedule index, day from today];
     * the watchlist is the app's playlist "WatchList_<profile id>"), "ext" (extension settings) and
     * "plays" (how often it played each channel or film).
     */
    private void seed(User user, JSONObject profile) throws JSONException {
        Profile ps = user.state.computeIfAbsent(profile.getString("id"), k -> new Profile());
        for (String id : strings((JSONArray) profile.remove("favorites"))) {
            ps.favorites.put(id, o("id", id, "type", contentType(id)));
        }
        JSONArray reminders = (JSONArray) profile.remove("reminders"), contents = new JSONArray();
        for (int i = 0; reminders != null && i < reminders.length(); i++) {
            Prog p = seeded(reminders.getJSONArray(i));
            ps.reminders.put(p.id, o("contentID", p.id, "type", "2", "contentType", "PROGRAM", "reminderTime", fmt(p.start)));
        }
        JSONArray watchlist = (JSONArray) profile.remove("watchlist");
        for (int i = 0; watchlist != null && i < watchlist.length(); i++) {
            String id = watchlist.optJSONArray(i) != null ? seeded(watchlist.getJSONArray(i)).id : watchlist.getString(i);
            contents.put(o("id", id, "type", contentType(id).replace("VIDEO_", "")));
        }
        if (contents.length() > 0) {
            String id = profile.getString("id");
            ps.playlists.add(o("id", "PL" + id, "name", "WatchList_" + id, "contents", contents));
        }
        ps.locks.addAll(strings((JSONArray) profile.remove("locks")));
        JSONObject ext = (JSONObject) profile.remove("ext"), plays = (JSONObject) profile.remove("plays");
        for (String k : keys(ext)) ps.ext.put(k, ext.get(k));
        for (String k : keys(plays)) ps.plays.put(k, plays.getInt(k));
    }

    /**
     * What an account starts with besides subscriptions: "rentals" (films rented yesterday with
     * their cheapest rental, by the first profile), "bought" (films bought to own the same way)
     * and "pvrs" (airings recorded or to record, as [channel, schedule index, day from today]).
     */
    private void seedPurchases(User user) throws JSONException {
        long now = System.currentTimeMillis();
        String deviceId = user.devices.isEmpty() ? "" : user.devices.get(0).optString("deviceId");
        String profileId = user.profiles.isEmpty() ? "" : user.profiles.get(0).optString("id");
        for (String id : strings(user.data.optJSONArray("rentals"))) {
            JSONObject product = cheapest(id, "time");
            long start = now - DAY, end = start + product.optInt("rentperiod", 48) * 3600000L;
            user.subs.put(product.getString("id") + "/" + id, o("productId", product.getString("id"), "start", start,
                    "end", end, "deviceId", deviceId, "contentId", id));
            user.orders.add(o("id", product.getString("id"), "name", product.getString("name"),
                    "price", product.optInt("price"), "points", 0, "contentid", id, "contenttype", "VIDEO_VOD",
                    "contentname", vods.get(id).optString("name"), "starttime", fmt(start), "endtime", fmt(end),
                    "ordertime", fmt(start), "isEst", 0, "profileId", profileId, "rental", true));
        }
        for (String id : strings(user.data.optJSONArray("bought"))) {
            // bought to own (EST) through its rental product: kept for good
            JSONObject product = cheapest(id, "time");
            user.subs.put(product.getString("id") + "/" + id, o("productId", product.getString("id"), "start", now - DAY,
                    "end", now + 3650 * DAY, "deviceId", deviceId, "contentId", id, "est", 1));
            user.orders.add(o("id", product.getString("id"), "name", product.getString("name"),
                    "price", product.optInt("price"), "points", 0, "contentid", id, "contenttype", "VIDEO_VOD",
                    "contentname", vods.get(id).optString("name"), "starttime", fmt(now - DAY),
                    "ordertime", fmt(now - DAY), "isEst", 1, "profileId", profileId, "rental", false));
        }
        JSONArray pvrs = user.data.optJSONArray("pvrs");
        for (int i = 0; pvrs != null && i < pvrs.length(); i++) {
            Prog p = seeded(pvrs.getJSONArray(i));
            user.pvrs.add(o("pvrId", "PVR" + user.data.optString("userID") + "-" + (user.nextId++), "programId", p.id,
                    "channelId", p.channelId, "channelNo", channels.get(p.channelId).optInt("channo"),
                    "beginTime", fmt(p.start), "endTime", fmt(p.end), "type", 2, "profileId", profileId,
                    "pvrName", p.tpl.optString(2), "mediaId", p.channelId + "_live", "deviceId", deviceId));
        }
    }

    /** The airing [channel, schedule index, day from today]. */
    private Prog seeded(JSONArray at) {
        return findProgram(programId(at.optString(0), LocalDate.now().plusDays(at.optInt(2)), at.optInt(1)));
    }

    /** Series come nested (series -> seasons -> episodes) and are flattened into vodtype 1/2/0. */
    private void addVod(JSONObject v, JSONObject father, int number) throws JSONException {
        JSONObject vod = new JSONObject(v.toString());
        JSONArray children = (JSONArray) vod.remove(v.has("seasons") ? "seasons" : "episodes");
        if (father != null) {
            for (String k : new String[]{"genres", "languages", "subtitles", "categories", "free", "ratingid", "producedate",
                    "country", "director", "actor", "averagescore", "introduce", "isdownload"}) {
                if (!vod.has(k) && father.has(k)) vod.put(k, father.get(k));
            }
            vod.put("father", father.getString("id"));
            vod.put("number", number);
            if (!vod.has("url")) vod.put("url", father.optString("url") + (father.optString("url").contains("?") ? "&" : "?") + "episode=" + vod.getString("id"));
        }
        vod.put("vodtype", children == null ? 0 : v.has("seasons") ? 1 : 2);
        vod.put("childCount", children == null ? 0 : children.length());
        vods.put(vod.getString("id"), vod);
        for (int i = 0; children != null && i < children.length(); i++) addVod(children.getJSONObject(i), vod, i + 1);
    }

    // ---- content objects as the app reads them ----

    JSONObject channel(String id, Session s) throws JSONException {
        JSONObject c = channels.get(id);
        if (c == null) return null;
        return o("id", id, "name", c.getString("name"), "type", "VIDEO_CHANNEL", "channo", c.getInt("channo"),
                "introduce", c.optString("introduce"), "playurl", c.getString("playurl"), "mediaid", id + "_live",
                "istvod", c.optInt("istvod"), "ispltv", c.optInt("ispltv"), "isnpvr", c.optInt("isnpvr"),
                "previewenable", c.optInt("previewenable"), "previewlength", c.optInt("previewlength"),
                "previewcount", c.optInt("previewcount"),
                "ratingid", c.optInt("ratingid"), "issubscribed", entitled(s, "VIDEO_CHANNEL", id) ? 1 : 0,
                "categoryIds", new JSONArray(strings(c.optJSONArray("categories"))),
                "logo", o("url", image("logo", id)), "picture", o("icon", image("logo", id)));
    }

    JSONObject vod(String id, Session s) throws JSONException {
        JSONObject v = vods.get(id);
        if (v == null) return null;
        int vodtype = v.getInt("vodtype");
        JSONObject out = o("id", id, "name", v.getString("name"), "type", "VIDEO_VOD", "vodtype", vodtype,
                "introduce", v.optString("introduce"), "genres", v.optString("genres"),
                "languages", v.optString("languages"), "subtitles", v.optString("subtitles"),
                "ratingid", v.optInt("ratingid"), "averagescore", String.valueOf(averageScore(id)),
                "producedate", v.optString("producedate"), "country", v.optString("country"),
                "director", v.optString("director"), "actor", v.optString("actor"),
                "cast", o("director", v.optString("director"), "actor", v.optString("actor")),
                "duration", v.optInt("duration"), "categoryIds", new JSONArray(strings(v.optJSONArray("categories"))),
                "issubscribed", entitled(s, "VIDEO_VOD", id) ? 1 : 0, "isdownload", v.optInt("isdownload"),
                "isEST", v.opt("isEST"), "extensionInfo", v.opt("extensionInfo"),
                "picture", o("poster", image("poster", id), "still", image("still", id)));
        // series and seasons count their children; an episode counts its place in the season
        out.put("sitcomnum", vodtype == 0 ? v.optInt("number") : v.getInt("childCount"));
        if (v.has("father")) {
            JSONObject father = o("vodid", v.getString("father"), "sitcomnum", v.getInt("number"));
            out.put("fathervodlist", new JSONArray().put(father));
        }
        if (vodtype == 0) {
            out.put("mediafiles", new JSONArray().put(o("id", id + "_m", "elapsetime", v.optInt("duration"),
                    "isdownload", v.optInt("isdownload"), "encrypt", 0, "nDefinition", v.optInt("definition", 1))));
        }
        JSONObject rental = v.optBoolean("free") ? null : cheapest(id, "time");
        if (rental != null) {
            out.put("price", rental.optInt("price") / 100.0);   // products count fils, content dirhams
            out.put("rentperiod", rental.optInt("rentperiod") * 3600);   // products count hours, content seconds
        }
        // rented (or bought to own): the seconds left of the user's own rental; held through a
        // package: no countdown
        JSONObject own = s == null ? null : activeSub(s.user, entitlement(s, "VIDEO_VOD", id) + "/" + root(id));
        if (own != null) out.put("rentperiod", (own.getLong("end") - System.currentTimeMillis()) / 1000);
        else if (out.getInt("issubscribed") == 1) out.put("rentperiod", 0);
        return out;
    }

    JSONObject program(Prog p, Session s) throws JSONException {
        JSONObject c = channels.get(p.channelId);
        JSONObject out = o("id", p.id, "name", p.filler ? "" : p.tpl.optString(2), "type", "PROGRAM",
                "channelid", p.channelId, "starttime", fmt(p.start), "endtime", fmt(p.end));
        if (p.filler) return out;
        return out.put("lifetimeId", p.lifetimeId).put("genres", p.tpl.optString(3))
                .put("introduce", p.tpl.optString(4, p.tpl.optString(2))).put("ratingid", c.optInt("ratingid"))
                .put("istvod", c.optInt("istvod")).put("isnpvr", c.optInt("isnpvr"))
                .put("issubscribed", entitled(s, "VIDEO_CHANNEL", p.channelId) ? 1 : 0)
                .put("picture", o("poster", image("program", p.lifetimeId)));
    }

    JSONObject category(JSONObject c) throws JSONException {
        boolean parent = false;
        for (JSONObject other : categories.values()) parent |= c.getString("id").equals(other.optString("parent"));
        return o("id", c.getString("id"), "name", c.getString("name"), "type", c.optString("type"),
                "haschildren", parent ? 1 : 0, "picture", o("poster", image("category", c.getString("id"))));
    }

    /**
     * A product as GetAllProducts and friends report it, with this user's subscription state
     * (subscriptionState 1 would be a cancelled one running to its end: CancelSubscribe ends it at once).
     */
    JSONObject product(JSONObject p, User u, String contentId) throws JSONException {
        String id = p.getString("id");
        JSONArray priceObjects = new JSONArray();
        // a price object is named by the content it sells
        for (String cat : strings(p.optJSONArray("categories"))) {
            priceObjects.put(o("id", cat, "type", "3", "contentid", cat, "contenttype", "SUBJECT"));
        }
        for (String cid : strings(p.optJSONArray("contents"))) {
            priceObjects.put(o("id", cid, "type", "2", "contentid", cid,
                    "contenttype", channels.containsKey(cid) ? "VIDEO_CHANNEL" : "VIDEO_VOD"));
        }
        JSONObject first = priceObjects.optJSONObject(0);
        boolean rental = "time".equals(p.optString("kind"));
        JSONObject sub = u == null ? null : activeSub(u, rental && contentId != null ? id + "/" + root(contentId) : id);
        JSONObject out = o("id", id, "productId", id, "name", p.getString("name"), "introduce", p.optString("introduce"),
                "priceobjectid", priceObjectId(p), "priceobjecttype", first == null ? "" : first.optString("type"),
                "price", p.optInt("price"), "points", p.optInt("points"), "rentperiod", p.optInt("rentperiod"),
                "continueable", "month".equals(p.optString("kind")) ? 1 : 0, "isEST", p.optInt("isEST"),
                "isEnableOnlinePurchase", p.optInt("onlinePurchase", 1),
                "issubscribed", sub != null ? 1 : 0, "subscriptionState", 0,
                "contentid", contentId != null ? contentId : first == null ? "" : first.optString("contentid"),
                "contenttype", contentId != null ? contentType(contentId)
                        : first == null ? "" : first.optString("contenttype"),
                "package", o("id", "PKG_" + id, "name", p.getString("name"), "priceobjects", priceObjects));
        if (sub != null) {
            out.put("deviceId", sub.optString("deviceId")).put("starttime", fmt(sub.getLong("start")))
                    .put("endtime", fmt(sub.getLong("end"))).put("ordertime", fmt(sub.getLong("start")));
        }
        return out;
    }

    String priceObjectId(JSONObject p) {
        return p.optString("priceobjectid", "PO_" + p.optString("id"));
    }

    // ---- entitlement ----

    JSONObject activeSub(User u, String productId) {
        JSONObject s = u.subs.get(productId);
        return s != null && s.optLong("end") > System.currentTimeMillis() ? s : null;
    }

    /** The root film or series an episode or season belongs to. */
    String root(String vodId) {
        JSONObject v = vods.get(vodId);
        while (v != null && v.has("father")) v = vods.get(v.optString("father"));
        return v == null ? vodId : v.optString("id");
    }

    boolean covers(JSONObject product, String id) {
        List<String> contents = strings(product.optJSONArray("contents"));
        if (contents.contains(id) || contents.contains(root(id))) return true;
        JSONObject item = channels.containsKey(id) ? channels.get(id) : vods.get(root(id));
        if (item == null) return false;
        for (String cat : strings(product.optJSONArray("categories"))) {
            for (String own : strings(item.optJSONArray("categories"))) if (inCategory(own, cat)) return true;
        }
        return false;
    }

    /**
     * The product id that lets the session's user watch the item on the session's device, "" when it
     * is free, null when none. A subscription bound to another device does not count here.
     */
    String entitlement(Session session, String type, String id) {
        if (type.contains("PROGRAM")) {
            Prog p = findProgram(id);
            if (p == null) return null;
            id = p.channelId;
        }
        JSONObject item = channels.containsKey(id) ? channels.get(id) : vods.get(id);
        if (item == null) return null;
        if (item.optBoolean("free")) return "";
        if (session == null) return null;
        for (JSONObject s : session.user.subs.values()) {
            JSONObject product = products.get(s.optString("productId"));
            if (product == null || s.optLong("end") <= System.currentTimeMillis()) continue;
            if (!s.optString("deviceId").isEmpty() && !s.optString("deviceId").equals(session.deviceId)) continue;
            String bought = s.optString("contentId");
            // a rental covers only the content it was bought for
            if (bought.isEmpty() ? covers(product, id) : bought.equals(id) || bought.equals(root(id))) {
                return product.optString("id");
            }
        }
        return null;
    }

    boolean entitled(Session s, String type, String id) {
        return entitlement(s, type, id) != null;
    }

    /** Products that would let the user watch the item, of kind "time" or "month". */
    List<JSONObject> offers(String id, String kind) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : products.values()) if (kind.equals(p.optString("kind")) && covers(p, id)) out.add(p);
        return out;
    }

    private JSONObject cheapest(String id, String kind) {
        JSONObject best = null;
        for (JSONObject p : offers(id, kind)) if (best == null || p.optInt("price") < best.optInt("price")) best = p;
        return best;
    }

    String contentType(String id) {
        if (channels.containsKey(id)) return "VIDEO_CHANNEL";
        if (vods.containsKey(id)) return "VIDEO_VOD";
        return findProgram(id) != null ? "PROGRAM" : "";
    }

    // ---- categories ----

    boolean inCategory(String catId, String ancestor) {
        for (int guard = 0; catId != null && guard < 20; guard++) {
            if (catId.equals(ancestor)) return true;
            JSONObject c = categories.get(catId);
            catId = c == null ? null : c.optString("parent", null);
        }
        return false;
    }

    boolean itemInCategory(JSONObject item, String categoryId) {
        for (String own : strings(item.optJSONArray("categories"))) if (inCategory(own, categoryId)) return true;
        return false;
    }

    // ---- programme guide ----

    /** Airings of one channel that overlap [from, to): the daily schedule, repeated over epgDays. */
    List<Prog> programs(String channelId, long from, long to) {
        List<Prog> out = new ArrayList<>();
        JSONObject c = channels.get(channelId);
        if (c == null) return out;
        JSONArray days = data.optJSONArray("epgDays");
        LocalDate today = LocalDate.now();
        for (int d = days == null ? -7 : days.optInt(0); d <= (days == null ? 7 : days.optInt(1)); d++) {
            LocalDate day = today.plusDays(d);
            long midnight = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            JSONArray schedule = c.optJSONArray("schedule");
            for (int i = 0; schedule != null && i < schedule.length(); i++) {
                Prog p = airing(channelId, day, midnight, i, schedule.optJSONArray(i));
                if (p.start < to && p.end > from || p.start <= from && from == to && p.end > from) out.add(p);
            }
        }
        out.sort(Comparator.comparingLong(p -> p.start));
        return out;
    }

    private Prog airing(String channelId, LocalDate day, long midnight, int index, JSONArray tpl) {
        Prog p = new Prog();
        p.channelId = channelId;
        p.tpl = tpl;
        p.start = midnight + tpl.optLong(0) * 60000L;
        p.end = p.start + tpl.optLong(1) * 60000L;
        p.id = programId(channelId, day, index);
        p.lifetimeId = "lt." + channelId + "." + index;
        return p;
    }

    /** Programme ids are numbers, as the middleware's are: the channel's place (from 1) x 10^7 + the
     *  day (epoch day mod 10000) x 1000 + the schedule index, so any airing can be rebuilt. */
    String programId(String channelId, LocalDate day, int index) {
        int place = new ArrayList<>(channels.keySet()).indexOf(channelId) + 1;
        return String.valueOf(place * 10_000_000L + day.toEpochDay() % 10000 * 1000 + index);
    }

    Prog findProgram(String id) {
        long n;
        try {
            n = Long.parseLong(id);
        } catch (RuntimeException e) {
            return null;
        }
        List<String> ids = new ArrayList<>(channels.keySet());
        int place = (int) (n / 10_000_000L), index = (int) (n % 1000);
        if (n < 0 || place < 1 || place > ids.size()) return null;
        String channelId = ids.get(place - 1);
        JSONArray schedule = channels.get(channelId).optJSONArray("schedule");
        long today = LocalDate.now().toEpochDay(), dayMod = n / 1000 % 10000;
        LocalDate day = LocalDate.ofEpochDay(today - Math.floorMod(today - dayMod + 5000, 10000) + 5000);
        if (schedule == null || index >= schedule.length()) return null;
        return airing(channelId, day, day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                index, schedule.optJSONArray(index));
    }

    /** Adds unnamed placeholder airings (id "-1") where the schedule leaves [from, to) uncovered. */
    static List<Prog> fill(String channelId, List<Prog> progs, long from, long to) {
        List<Prog> out = new ArrayList<>();
        long at = from;
        for (Prog p : progs) {
            if (p.start > at) out.add(filler(channelId, at, p.start));
            out.add(p);
            at = Math.max(at, p.end);
        }
        if (at < to) out.add(filler(channelId, at, to));
        return out;
    }

    private static Prog filler(String channelId, long start, long end) {
        Prog p = new Prog();
        p.id = "-1";
        p.channelId = channelId;
        p.start = start;
        p.end = end;
        p.filler = true;
        return p;
    }

    // ---- scores and images ----

    double averageScore(String id) {
        JSONObject v = vods.get(id);
        List<Integer> given = scores.getOrDefault(id, List.of());
        double sum = v == null ? 0 : v.optDouble("averagescore", 0);
        int n = v != null && v.has("averagescore") ? 1 : 0;
        for (int s : given) sum += s;
        n += given.size();
        return n == 0 ? 0 : Math.round(sum / n * 10) / 10.0;
    }

    String image(String kind, String id) {
        return base + "/EPG/jsp/webtv/hybrid/resources/images/" + kind + "/" + id + ".png";
    }

    // ---- helpers ----

    static final long DAY = 24L * 3600 * 1000;

    static String fmt(long ms) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date(ms));
    }

    static long parse(String s, long fallback) {
        try {
            return s == null || s.length() < 14 ? fallback
                    : new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(s.substring(0, 14)).getTime();
        } catch (java.text.ParseException e) {
            return fallback;
        }
    }

    /** The app's Md5Codes.shortCode: 8 hex digits of md5(text + "99991231"), skipping a "0" at odd steps. */
    static String shortCode(String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest((text + "99991231").getBytes());
            StringBuilder md5 = new StringBuilder();
            for (byte b : digest) md5.append(String.format("%02x", b));
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < md5.length() && code.length() < 8; i++) {
                char c = md5.charAt(i);
                if (c == '0' && (i + 1) % 2 != 0) continue;
                code.append(c);
            }
            return code.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds an object from key/value pairs; null values are left out. */
    static JSONObject o(Object... kv) throws JSONException {
        JSONObject out = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) out.put((String) kv[i], kv[i + 1]);
        return out;
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    /** Ids sent either as "a,b" or as a JSON array. */
    static List<String> ids(Object value) {
        if (value instanceof JSONArray) return strings((JSONArray) value);
        List<String> out = new ArrayList<>();
        if (value == null || value == JSONObject.NULL) return out;
        for (String s : value.toString().split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        if (o != null) o.keys().forEachRemaining(out::add);
        return out;
    }

    static boolean anyMatch(String commaList, String wanted) {
        List<String> have = Arrays.asList(commaList.toLowerCase(Locale.ROOT).split("\\s*,\\s*"));
        for (String w : wanted.toLowerCase(Locale.ROOT).split("\\s*,\\s*")) if (have.contains(w)) return true;
        return false;
    }
}
