/*
 * Reads and writes the default SharedPreferences of the Context given to init, which has to be
 * called before any other method. The getters, the putters and hasPref catch and print any
 * exception, returning false or null on failure; removePref does not catch. The secure variants
 * transform keys and values with AppUtils before delegating to putString, getStringPref and
 * removePref. A value can only be read back through the getter that applies the same transform as
 * its setter.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {

    private static Context appContext;

    public static void init(Context c) {
        PrefsHelper.appContext = c;
    }

    public static Boolean getBooleanPref(String key) {
        boolean result = false;

        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PrefsHelper.appContext);
            // A missing key reads as false, the same as a failed read, so callers cannot tell the
            // two apart.
            result = sharedPref.getBoolean(key, false);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public static void putBoolean(String key, Boolean value) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PrefsHelper.appContext);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean(key, value);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putString(String key, String value) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PrefsHelper.appContext);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getStringPref(String key) {
        String result = null;
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PrefsHelper.appContext);

            // Returns null for a missing key, a failed read, or a value stored under a different
            // type.
            result = sharedPref.getString(key, null);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static String getString(String key) {
        return getStringPref(key);
    }

    public static void removePref(String key) {
        // There is no try here, so any exception from the preferences reaches the caller.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PrefsHelper.appContext);
        SharedPreferences.Editor settings = sharedPref.edit();
        settings.remove(key);
        settings.apply();
    }


    public static void removeSecurePref(String key) {
        // The key goes through AppUtils.encrypt, the same transform putSecureStringLegacy applies
        // to keys.
        String k = AppUtils.encrypt(key);
        PrefsHelper.removePref(k);
    }


    public static void putSecureString(String key, String value) {
        // Both key and value go through wrapMarker; getSecureString wraps the key the same way to
        // find the entry.
        String maskKey = AppUtils.wrapMarker(key);
        String maskValue = AppUtils.wrapMarker(value);

        PrefsHelper.putString(maskKey, maskValue);
    }

    public static void putSecureStringLegacy(String key, String value) {
        String encKey = AppUtils.encrypt(key);
        String encValue = AppUtils.encrypt(value);

        PrefsHelper.putString(encKey, encValue);
    }

    public static String getSecureString(String key) {
        String maskKey = AppUtils.wrapMarker(key);

        String maskVal = PrefsHelper.getStringPref(maskKey);

        // unwrapMarker receives null when nothing is stored under the wrapped key.
        return AppUtils.unwrapMarker(maskVal);
    }


    public static String getSecureStringLegacy(String key) {
        String encKey = AppUtils.encrypt(key);

        String encStrVal = PrefsHelper.getStringPref(encKey);

        // decrypt receives null when no legacy entry exists for the encrypted key.
        return AppUtils.decrypt(encStrVal);
    }

    public static boolean hasPref(String key) {
        boolean result = false;
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PrefsHelper.appContext);
            // Checks the raw key as given, so a secure entry has to be checked under its
            // transformed key.
            result = sharedPref.contains(key);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }


}
