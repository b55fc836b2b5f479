/*
 * Reads and writes typed values in one named SharedPreferences file opened in multi-process mode,
 * with the handle cached in a static field. Every getter and setter first checks the context. With
 * a null context it logs a warning, setters do nothing and getters return the given default.
 * Setters use apply, so later reads see the new value at once while the disk write happens in the
 * background.
 */
package cn.jiguang.config;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.core.SdkConstants;
import cn.jiguang.log.Logger;

/**
 * SharedPreference 操作
 *
 */
public final class SharedPrefs {
    /**
     * Cached preferences handle. ensurePrefs sets it on first use and replaces it whenever
     * SdkConstants.initState is null.
     */
    private static SharedPreferences prefs;
    private static final String[] strings = {decode(""), decode(""), decode(""), decode("")};

    // Decodes a string literal with a repeating five-value XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int position = index % 5;
            // For example, character 3 (3 % 5 = 3) is XORed with 93.
            int key = position == 0 ? 120 : position == 1 ? 91 : position == 2 ? 50 : position == 3 ? 93 : 101;
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static void putInt(Context context, String key, int value) {
        if (checkContext(context)) {
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
            return;
        }
        Logger.warn(strings[1], strings[0]);
    }

    public static void putLong(Context context, String key, long value) {
        if (checkContext(context)) {
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.apply();
            return;
        }
        Logger.warn(strings[1], strings[0]);
    }

    public static void putString(Context context, String key, String value) {
        if (checkContext(context)) {
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
            return;
        }
        Logger.warn(strings[1], strings[0]);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (checkContext(context)) {
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
            return;
        }
        Logger.warn(strings[1], strings[0]);
    }

    private static boolean checkContext(Context context) {
        if (context == null) {
            // A null context produces this unconditional warning, and the calling method then logs
            // a second warning through Logger.warn.
            Logger.warnAlways(strings[1], strings[3]);
            return false;
        }
        return true;
    }

    /**
     * Returns defValue both when the key is absent and when the context is null.
     */
    public static int getInt(Context context, String key, int defValue) {
        if (checkContext(context)) {
            ensurePrefs(context);
            return prefs.getInt(key, defValue);
        }
        Logger.warn(strings[1], strings[0]);
        return defValue;
    }

    public static long getLong(Context context, String key, long defValue) {
        if (checkContext(context)) {
            ensurePrefs(context);
            return prefs.getLong(key, defValue);
        }
        Logger.warn(strings[1], strings[0]);
        return defValue;
    }

    public static String getString(Context context, String key, String defValue) {
        if (checkContext(context)) {
            ensurePrefs(context);
            return prefs.getString(key, defValue);
        }
        Logger.warn(strings[1], strings[0]);
        return defValue;
    }

    /**
     * With no cached handle, or whenever SdkConstants.initState is null, the preferences are
     * fetched again from the context. Once initState is non-null, the handle already cached stays
     * in use.
     */
    private static void ensurePrefs(Context context) {
        if (prefs == null) {
            // MODE_MULTI_PROCESS makes getSharedPreferences reload the file from disk when it has
            // changed, on platform versions that honour the flag.
            prefs = context.getSharedPreferences(strings[2], Context.MODE_MULTI_PROCESS);
        } else {
            if (SdkConstants.initState == null) {
                prefs = context.getSharedPreferences(strings[2], Context.MODE_MULTI_PROCESS);
            }
        }
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        if (checkContext(context)) {
            ensurePrefs(context);
            return prefs.getBoolean(key, defValue);
        }
        Logger.warn(strings[1], strings[0]);
        return defValue;
    }
}
