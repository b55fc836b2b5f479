/*
 * Reads and writes longs and strings in one app-private preferences file through a single shared
 * instance that keeps no state of its own. Each call looks the file up again through the context
 * it is given.
 */
package cn.jiguang.analytics.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The page and session statistics' own preferences. A key that holds a value of another type
 * reads as the default.
 */
public final class PreferenceStore {
    private static final String FILE_NAME = "cn.jiguang.analytics";
    private static final PreferenceStore instance = new PreferenceStore();

    private PreferenceStore() {
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A key never written gives defValue: getLong(context, "k", 5) before any putLong returns 5.
     */
    public long getLong(Context context, String key, long defValue) {
        try {
            return prefs(context).getLong(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public String getString(Context context, String key, String defValue) {
        try {
            return prefs(context).getString(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void putLong(Context context, String key, long value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // read right after sees the new value, but a process that dies before the write may lose
        // it.
        prefs(context).edit().putLong(key, value).apply();
    }

    public void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
