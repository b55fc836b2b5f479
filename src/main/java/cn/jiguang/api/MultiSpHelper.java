/*
 * Passes long and boolean reads and writes straight to SharedPrefs with the same context, key and
 * value. What happens on a missing key or a failed write is whatever SharedPrefs does.
 */
package cn.jiguang.api;

import android.content.Context;

import cn.jiguang.config.SharedPrefs;

/**
 * Values shared by the library's processes, kept in the multi-process SharedPrefs.
 */
public final class MultiSpHelper {
    private MultiSpHelper() {
    }

    public static long getLong(Context context, String key, long defValue) {
        return SharedPrefs.getLong(context, key, defValue);
    }

    public static void commitLong(Context context, String key, long value) {
        SharedPrefs.putLong(context, key, value);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return SharedPrefs.getBoolean(context, key, defValue);
    }

    public static void commitBoolean(Context context, String key, boolean value) {
        SharedPrefs.putBoolean(context, key, value);
    }
}
