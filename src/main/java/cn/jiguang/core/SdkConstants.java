package cn.jiguang.core;

import android.content.Context;

import cn.jiguang.api.SdkType;

/**
 * The library's shared values. The mutable ones are set where the library is started
 * (the push service or the caller's init): the application context, the app key, the version.
 */
public final class SdkConstants {
    // Actions are registered under their SDK's name; the core's own action is the default one.
    public static final String DEFAULT_ACTION_ID = SdkType.JCORE.name();
    // Prefix of the library's wake lock tags.
    public static final String TAG_PREFIX = "cn.jiguang:";

    // Messages whose action is this one are the core's own (MessageHandler handles them itself).
    public static String selfAction = DEFAULT_ACTION_ID;
    // App key given by the caller; when empty ActionUtil.getAppKey reads the manifest's meta-data.
    public static String APP_KEY;
    // The core's version ("major.minor.patch"), reported with each report.
    public static String sdkVersion;
    /**
     * Volatile, because it is set where the library starts and read from the task and report
     * threads, which must see the new value.
     */
    public static volatile Context appContext;
    public static volatile Context context;
    // Set once the library has started; until then SharedPrefs reopens its file on each use.
    public static volatile Boolean initState;
    public static volatile boolean PUSH_RUNNING;

    private SdkConstants() {
    }
}
