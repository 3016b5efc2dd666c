/*
 * Static helpers covering Base64 and AES string encoding, a paired marker wrap and unwrap,
 * dp-to-pixel and screen-size lookups through the current activity, a persisted list of random
 * indexes, and checks for special characters, Arabic script, digits and email format. encrypt and
 * decrypt derive their key from App.instance's hash key and do not throw: they log the error and
 * return a fallback string. A non-null token passed to wrapMarker comes back unchanged from
 * unwrapMarker.
 */
package app.util;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainController;
import util.JsonUtils;

import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class AppUtils {

    private static String TAG = "i";
    /**
     * HashSet copies of Locale's ISO code lists, built once when the class loads.
     */
    private static final Set<String> ISO_LANGUAGES = new HashSet<>(Arrays.asList(Locale.getISOLanguages()));
    private static final Set<String> ISO_COUNTRIES = new HashSet<>(Arrays.asList(Locale.getISOCountries()));

    public static String base64Decode(String encoded) {
        String decoded = null;
        try {
            if (encoded != null) {
                // Decodes to bytes and builds the string with the platform default charset; null
                // input or a decode error yields null.
                decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decoded;
    }

    public static String decrypt(String encrypted) {
        try {
            if (encrypted != null && !encrypted.isEmpty()) {
                // The key is the 32-length digest of the app's hash key, and a fixed 16-character
                // string is passed as the third argument; it must match the one used in encrypt.
                return new AesCrypto().decrypt(encrypted, AesCrypto.digestHex(App.instance.getHashKey(), 32), "ddc0f15cc2c90fca");
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        // Null input, empty input and decryption failure all return the empty string, so callers
        // cannot tell them apart.
        return "";
    }

    public static String unwrapMarker(String wrapped) {
        if (wrapped != null && wrapped.endsWith("5f65406e76636e73")) {
            // The marker is 16 characters, so the last 16 are removed before decoding, and again
            // after decoding. A value missing either marker returns null.
            String decodedStr = base64Decode(wrapped.substring(0, wrapped.length() - 16));
            if (decodedStr != null && decodedStr.endsWith("5f65406e76636e73")) {
                return decodedStr.substring(0, decodedStr.length() - 16);
            }
        }
        return null;
    }

    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, App.instance.getResources().getDisplayMetrics());
    }

    public static int dpToPxInt(int dp) {
        // The cast truncates: at density 1.5, 3dp gives 4.5 and returns 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, App.instance.getResources().getDisplayMetrics());
    }

    public static String base64Encode(String text) {
        String encoded = null;
        if (text != null) {
            encoded = Base64.encodeToString(text.getBytes(), 0);
            // Base64.DEFAULT adds line breaks, so they are removed to give a single-line result.
            encoded = encoded.replace("\n", "");
        }
        return encoded;
    }

    public static Uri toUri(String urlStr) {
        if (urlStr == null) return null;

        Uri uri = null;
        try {
            URL url = new URL(urlStr);
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, so a space in the path becomes %20 before Uri parses it.
            uri = Uri.parse(new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
                    url.getPath(), url.getQuery(), url.getRef()).toString());
        } catch (MalformedURLException | URISyntaxException e) {
            e.printStackTrace();
        }
        // Null when the input is null or cannot be parsed as a URL or URI.
        return uri;
    }

    public static String encrypt(String plainText) {
        try {
            return new AesCrypto().encrypt(plainText, AesCrypto.digestHex(App.instance.getHashKey(), 32), "ddc0f15cc2c90fca");
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        // On failure the plain text is returned unencrypted.
        return plainText;
    }

    public static String wrapMarker(String token) {
        //token + marker,  base64encode,  bEncoded + marker
        if (token != null) {
            // The marker is added before encoding and again after, matching the two checks in
            // unwrapMarker.
            token = token + "5f65406e76636e73";
            token = base64Encode(token);
        }
        return (token + "5f65406e76636e73");
    }

    public static String getSymbolAlphabet() {
        return "abcefghijklmnopqrstuvwxyz1234567890=/?;.:$!@*";
    }

    private static JSONArray createRandomIndexes(int maxLength) {
        JSONArray random_indexes = new JSONArray();
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            int srand = randomInt(0, maxLength);
            random_indexes.put(srand);
        }
        return random_indexes;
    }

    private static int randomInt(int min, int max) {
        Random random = new Random();
        // Both bounds are inclusive: randomInt(0, 5) calls nextInt(6) and returns 0 to 5.
        return random.nextInt((max - min) + 1) + min;
    }

    public static int getScreenSideLength(Boolean longestSide) {
        // Returns 0 when no activity is attached.
        if(MainController.getInstance().activity == null) return 0;
        Display display = MainController.getInstance().activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError ignore) {
            display.getSize(size);
        }
        // For a 1080x1920 display, true gives 1920 and false gives 1080.
        return longestSide ? Math.max(size.x, size.y) : Math.min(size.x, size.y);
    }

    public static int getScreenSideLengthInverse(Boolean longestSide) {
        if(MainController.getInstance().activity == null){
            Logger.debug("ERROR", "UIComponent context should always be an instance of Activity (getScreenWidth)");
            return 0;
        }
        Display display = MainController.getInstance().activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError ignore) {
            display.getSize(size);
        }
        // Reversed from getScreenSideLength: for 1080x1920, true gives 1080 and false gives 1920.
        return longestSide ? Math.min(size.x, size.y) : Math.max(size.x, size.y);
    }

    public static JSONArray getIndexes(int maxLength) {
        String indexesStr = PrefsHelper.getSecureString("INDEXES");
        JSONArray indexes = null;
        // The first call creates 100 random values in 0..maxLength and stores them. Later calls
        // return the stored array and ignore maxLength.
        if (indexesStr == null || indexesStr.isEmpty()) {
            indexes = createRandomIndexes(maxLength);
            PrefsHelper.putSecureString("INDEXES", indexes.toString());
        }
        else {
            indexes = JsonUtils.parseArray(indexesStr);
        }
        return indexes;
    }

    public static boolean containsSpecialChars(String text) {
        if (text != null && !text.isEmpty()) {
            // The match is ASCII-only, so any character outside a-z, A-Z, 0-9 and space counts as
            // special: "a-b" is true, "abc" is false. A space also makes the result true.
            Pattern pattern = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            boolean hasSpecialChar = matcher.find();
            return (text.contains(" ") || hasSpecialChar);
        }
        return false;
    }
    public static boolean containsArabic(String text) {
        // text must not be null. Returns at the first character in the Arabic Unicode block and
        // logs it.
        char[] chars = text.toCharArray();
        for (char c : chars) {
            if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.ARABIC) {
                Logger.debug("-->Arabic", String.valueOf(c));
                return true;
            }
        }
        return false;
    }

    public static boolean isNumericOnly(String text) {
        // Requires at least one digit, and rejects letters, spaces and symbols, so "123" is true
        // while "", "12 3" and "1a" are false; text must not be null.
        return (text.matches(".*[0-9].*") && !text.matches(".*[a-z].*") && !text.matches(".*[A-Z].*")
                && !containsSpecialChars(text));
    }

    public static boolean isValidEmail(String target) {
        // Null and empty input are rejected before the pattern is matched.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static boolean isNotRestricted() {
        return !FeatureFlags.isFeatureEnabled();
    }
}
