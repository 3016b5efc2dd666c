/*
 * Wraps org.json so callers never handle JSONException or null checks. Each parse returns null on
 * null or malformed text, each getter returns null, "" or 0 when its container is null, and each
 * put or append does nothing on a null target. Most public methods are aliases that forward to one
 * core method per kind (parseObject, parseArray, getArray, getObject, getString, put, append,
 * removeById, copyArray), so behaviour changes belong in those core methods. The sort and copy
 * helpers build new arrays and leave the input array unchanged, and sortByKey relies on isNumber
 * to decide between numeric and text order.
 */
package util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Null-safe helpers around org.json: parse, read, write and copy without checked exceptions.
 * A bad input gives null (parse) or leaves the target unchanged (put).
 */
public final class JsonUtils {

    /** Cached session data, dropped on logout. */
    public static Object sessionCache;

    /**
     * Private so the class is used only through its static methods.
     */
    private JsonUtils() {
    }

    // ---- parse ----

    public static JSONObject parseObject(String text) {
        // A null text short-circuits to null instead of reaching the constructor; text that is
        // valid JSON but not an object, such as "[1]", also ends up as null through the catch.
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * parse, parseJson, toJsonObject and parseJsonObject are plain aliases of parseObject and keep
     * its null-on-failure result.
     */
    public static JSONObject parse(String text) {
        return parseObject(text);
    }

    public static JSONObject parseJson(String text) {
        return parseObject(text);
    }

    public static JSONObject toJsonObject(String text) {
        return parseObject(text);
    }

    public static JSONObject parseJsonObject(String text) {
        return parseObject(text);
    }

    /**
     * Mirror of parseObject for arrays: null text gives null, and text such as "{}" that is not an
     * array makes the constructor throw, which also gives null.
     */
    public static JSONArray parseArray(String text) {
        if (text == null) return null;
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONArray parseJsonArray(String text) {
        return parseArray(text);
    }

    /** Reads a value stored with {@link #encodeValue}: a JSON object or array where it is one, else the text. */
    public static Object parseValue(String text) {
        if (text == null) return null;
        // Trimming is used only to detect the leading bracket; when the text does not parse, the
        // caller gets back the original untrimmed string, so "{oops" comes back as "{oops" rather
        // than null.
        String t = text.trim();
        if (t.startsWith("{")) {
            JSONObject o = parseObject(t);
            if (o != null) return o;
        } else if (t.startsWith("[")) {
            JSONArray a = parseArray(t);
            if (a != null) return a;
        }
        return text;
    }

    /** The text form in which a setting value is stored on the server. */
    public static String encodeValue(String value) {
        // Returns the value unchanged, so parseValue(encodeValue(s)) yields s itself unless s is
        // the text of a JSON object or array.
        return value;
    }

    /** Drops the empty entries of a dot-separated list. */
    public static String sanitize(String list) {
        if (list == null) return null;
        StringBuilder sb = new StringBuilder();
        // split drops trailing empty strings and the loop skips blank ones, so "a..b. " becomes
        // "a.b"; kept entries are not trimmed, and input with no real entries gives an empty
        // string.
        for (String part : list.split("\\.")) {
            if (part.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append('.');
            sb.append(part);
        }
        return sb.toString();
    }

    public static String toJsonString(JSONArray array) {
        return array == null ? null : array.toString();
    }

    // ---- get ----

    public static JSONArray getArray(JSONObject o, String key) {
        // optJSONArray gives null both when the key is missing and when its value is not an array,
        // so callers cannot tell the two apart.
        return o == null ? null : o.optJSONArray(key);
    }

    public static JSONArray getJsonArray(JSONObject o, String key) {
        return getArray(o, key);
    }

    public static JSONArray optArray(JSONObject o, String key) {
        return getArray(o, key);
    }

    /**
     * An out-of-range index or a non-object entry yields null, as optJSONObject does.
     */
    public static JSONObject getObject(JSONArray a, int index) {
        return a == null ? null : a.optJSONObject(index);
    }

    public static JSONObject getObject(JSONObject o, String key) {
        return o == null ? null : o.optJSONObject(key);
    }

    public static JSONObject getObjectAt(JSONArray a, int index) {
        return getObject(a, index);
    }

    public static JSONObject getJsonObject(JSONArray a, int index) {
        return getObject(a, index);
    }

    public static JSONObject getJSONObject(JSONArray a, int index) {
        return getObject(a, index);
    }

    public static JSONObject optObject(JSONArray a, int index) {
        return getObject(a, index);
    }

    /**
     * Falls back to "" for a null object, matching optString, which also gives "" for a missing
     * key, so callers should test for empty rather than null.
     */
    public static String getString(JSONObject o, String key) {
        return o == null ? "" : o.optString(key);
    }

    public static String getStringValue(JSONObject o, String key) {
        return getString(o, key);
    }

    public static String optString(JSONObject o, String key) {
        return getString(o, key);
    }

    /**
     * Unlike getString, this keeps absence distinct: a null object, a missing key or a JSON null
     * all give null instead of a string.
     */
    public static String optStringOrNull(JSONObject o, String key) {
        return o == null || o.isNull(key) ? null : o.optString(key);
    }

    /**
     * Missing keys and values that cannot be read as a number give 0, so a stored 0 and an absent
     * key look the same.
     */
    public static int getInt(JSONObject o, String key) {
        return o == null ? 0 : o.optInt(key);
    }

    // ---- put ----

    public static void put(JSONObject o, String key, Object value) {
        // Every put variant funnels here; a null object or key is ignored, a null value removes
        // the key as org.json does, and if org.json rejects the value the exception is swallowed
        // and the object stays as it was.
        if (o == null || key == null) return;
        try {
            o.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public static void putString(JSONObject o, String key, String value) {
        put(o, key, value);
    }

    public static void putInt(JSONObject o, String key, int value) {
        put(o, key, value);
    }

    public static void putInteger(JSONObject o, String key, int value) {
        put(o, key, value);
    }

    public static void setInt(JSONObject o, String key, int value) {
        put(o, key, value);
    }

    public static void putLong(JSONObject o, String key, long value) {
        put(o, key, value);
    }

    public static void putBoolean(JSONObject o, String key, boolean value) {
        put(o, key, value);
    }

    public static void putNumber(JSONObject o, String key, Number value) {
        put(o, key, value);
    }

    public static void putObject(JSONObject o, String key, Object value) {
        put(o, key, value);
    }

    public static void putValue(JSONObject o, String key, Object value) {
        put(o, key, value);
    }

    public static void putJson(JSONObject o, String key, Object value) {
        put(o, key, value);
    }

    public static void putJsonObject(JSONObject o, String key, JSONObject value) {
        put(o, key, value);
    }

    public static void putInto(JSONObject o, String key, JSONObject value) {
        put(o, key, value);
    }

    public static void putArray(JSONObject o, String key, JSONArray value) {
        put(o, key, value);
    }

    public static void putJsonArray(JSONObject o, String key, JSONArray value) {
        put(o, key, value);
    }

    public static void putSafe(JSONObject o, String key, String value) {
        put(o, key, value);
    }

    public static void setField(JSONObject o, String key, String value) {
        put(o, key, value);
    }

    // ---- arrays ----

    public static JSONArray append(JSONArray a, Object value) {
        // A null array is returned as null with nothing added; otherwise the same array is
        // modified and returned, so calls can be chained.
        if (a != null) a.put(value);
        return a;
    }

    public static void add(JSONArray a, Object value) {
        append(a, value);
    }

    public static void addObject(JSONArray a, Object value) {
        append(a, value);
    }

    public static void addToArray(JSONArray a, Object value) {
        append(a, value);
    }

    public static void appendObject(JSONArray a, Object value) {
        append(a, value);
    }

    public static void addItem(JSONArray a, Object value) {
        append(a, value);
    }

    public static void addJsonObject(JSONArray a, Object value) {
        append(a, value);
    }

    public static void addString(JSONArray a, String value) {
        append(a, value);
    }

    /** A new array without the entries whose "id" is the given one. */
    public static JSONArray removeById(JSONArray a, String id) {
        JSONArray out = new JSONArray();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            Object item = a.opt(i);
            // Non-object entries and objects with another id are copied over, and a null id
            // removes nothing; optString turns a numeric id into text, so an entry {"id":3} is
            // removed for id "3".
            if (item instanceof JSONObject && id != null && id.equals(((JSONObject) item).optString("id"))) continue;
            out.put(item);
        }
        return out;
    }

    public static JSONArray removeItem(JSONArray a, String id) {
        return removeById(a, id);
    }

    public static JSONArray sortByKey(JSONArray a, String key) {
        return sortByKey(a, key, false);
    }

    /** A new array of the objects sorted by the value under key: numbers by value, else as text. */
    public static JSONArray sortByKey(JSONArray a, final String key, boolean descending) {
        // Entries that are not JSON objects are dropped, so the result can be shorter than the
        // input.
        if (a == null) return null;
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) items.add(o);
        }
        Collections.sort(items, (x, y) -> {
            String sx = x.optString(key), sy = y.optString(key);
            // Values are compared numerically only when both parse as numbers, so "9" sorts before
            // "10"; otherwise case-insensitive text order applies, and a missing key reads as "",
            // which sorts first in ascending order.
            if (isNumber(sx) && isNumber(sy)) return Double.compare(Double.parseDouble(sx), Double.parseDouble(sy));
            return sx.compareToIgnoreCase(sy);
        });
        // Reversing after a stable sort leaves items with equal keys in the reverse of their input
        // order.
        if (descending) Collections.reverse(items);
        JSONArray out = new JSONArray();
        for (JSONObject o : items) out.put(o);
        return out;
    }

    public static JSONArray copyArray(JSONArray a) {
        // Printing and re-parsing gives a deep copy whose nested objects and arrays are
        // independent of the source.
        return a == null ? null : parseArray(a.toString());
    }

    public static JSONArray copy(JSONArray a) {
        return copyArray(a);
    }

    public static JSONObject copyObject(JSONObject o) {
        return o == null ? null : parseObject(o.toString());
    }

    // ---- text checks ----

    /** Only digits, with an optional leading minus, that fit an int (callers read them with Integer.valueOf). */
    public static boolean isNumeric(String s) {
        // The regex rejects "+5", spaces and decimals, and isInteger then rejects digit strings
        // that overflow, so "2147483648" gives false while "-2147483648" gives true.
        return s != null && s.matches("-?\\d+") && isInteger(s);
    }

    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Accepts anything Double.parseDouble reads, including decimals and forms like "1e3" or "NaN";
     * null and blank text give false.
     */
    public static boolean isNumber(String s) {
        if (s == null || s.trim().isEmpty()) return false;
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
