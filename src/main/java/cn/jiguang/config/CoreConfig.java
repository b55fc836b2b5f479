package cn.jiguang.config;

import android.content.Context;

import cn.jiguang.core.SdkConstants;

/**
 * The core's settings and the ids it was given or found, kept in SharedPrefs. Members without a
 * Context use the application context set at start (SdkConstants.appContext); before that,
 * SharedPrefs gives their defaults.
 */
public final class CoreConfig {
    // The setting (a system property) that gives the report server's address, a URL.
    public static final String REPORT_SETTING = "jpush.report";
    /**
     * The keys values are stored under in SharedPrefs. Renaming one makes installed apps lose the
     * value stored under the old name.
     */
    private static final String KEY_UID = "core_uid";
    private static final String KEY_TOKEN = "core_token";
    private static final String KEY_SESSION_ID = "core_session_id";
    private static final String KEY_SESSION_KEY = "core_session_key";
    private static final String KEY_INSTANCE_ID = "core_instance_id";
    private static final String KEY_TIMESTAMP = "core_timestamp";
    private static final String KEY_LAST_REPORT_TIME = "core_last_report_time";
    private static final String KEY_HEARTBEAT_INTERVAL = "core_heartbeat_interval";
    private static final String KEY_APP_KEY = "core_app_key";
    private static final String KEY_BROADCAST_TAG = "core_broadcast_tag";
    private static final String KEY_DEVICE_EXTRA = "core_device_extra";
    private static final String KEY_UDID = "core_udid";
    private static final String KEY_DEVICE_ID = "core_device_id";
    private static final String KEY_STORAGE_ID = "core_storage_id";
    private static final String KEY_IMEI = "core_imei";
    private static final String KEY_ANDROID_ID = "core_android_id";
    private static final String KEY_MAC = "core_mac";
    private static final String KEY_STOPPED = "core_stopped";
    private static final String KEY_ENABLED = "core_enabled";
    private static final String KEY_REPORT_ENABLED = "core_report_enabled";
    private static final String KEY_STATS_ENABLED = "core_stats_enabled";
    private static final String KEY_ID_CHECK_DISABLED = "core_id_check_disabled";
    // Heartbeat interval (seconds) until the server gives one.
    private static final int DEFAULT_HEARTBEAT_INTERVAL = 290;

    private CoreConfig() {
    }

    /**
     * Read on every call, so getters follow the context set at start. While it is unset,
     * SharedPrefs gives each default.
     */
    private static Context app() {
        return SdkConstants.appContext;
    }

    // Registered: the server has given this device a uid.
    public static boolean isReady() {
        // A uid of 0 is the stored default. A uid of 0 from the server would also read as not
        // registered.
        return getUid() != 0L;
    }

    public static long getUid() {
        return SharedPrefs.getLong(app(), KEY_UID, 0L);
    }

    // The user id the heartbeat carries is the registered uid.
    public static Long getUserId() {
        // Boxes the stored uid, so this is never null; 0 when not registered.
        return getUid();
    }

    public static void setUid(long uid) {
        SharedPrefs.putLong(app(), KEY_UID, uid);
    }

    public static String getToken() {
        // Defaults to "" rather than null, unlike the session key.
        return SharedPrefs.getString(app(), KEY_TOKEN, "");
    }

    public static void setToken(String token) {
        SharedPrefs.putString(app(), KEY_TOKEN, token);
    }

    public static int getSessionId() {
        return SharedPrefs.getInt(app(), KEY_SESSION_ID, 0);
    }

    public static String getSessionKey() {
        // Null until stored; callers must allow for it.
        return SharedPrefs.getString(app(), KEY_SESSION_KEY, null);
    }

    public static long getInstanceId() {
        return SharedPrefs.getLong(app(), KEY_INSTANCE_ID, 0L);
    }

    // Time of registration (ms); 0 while not registered, and reports are then not signed.
    public static long getTimestamp() {
        return SharedPrefs.getLong(app(), KEY_TIMESTAMP, 0L);
    }

    public static void setTimestamp(long timestamp) {
        SharedPrefs.putLong(app(), KEY_TIMESTAMP, timestamp);
    }

    public static long getLastReportTime() {
        return SharedPrefs.getLong(app(), KEY_LAST_REPORT_TIME, 0L);
    }

    // Seconds between heartbeats.
    public static int getHeartbeatInterval() {
        // 290 until a value is stored.
        return SharedPrefs.getInt(app(), KEY_HEARTBEAT_INTERVAL, DEFAULT_HEARTBEAT_INTERVAL);
    }

    public static String getAppKey() {
        // Falls back to SdkConstants.APP_KEY, which is itself null until the caller sets it.
        return SharedPrefs.getString(app(), KEY_APP_KEY, SdkConstants.APP_KEY);
    }

    public static String getSdkVersion() {
        return SdkConstants.sdkVersion;
    }

    // The report server's address, from the setting REPORT_SETTING; null when none is given.
    public static String getServiceName() {
        // A JVM system property, not SharedPrefs. It lives only as long as the process and is
        // never persisted here.
        return System.getProperty(REPORT_SETTING);
    }

    public static String getBroadcastTag() {
        return SharedPrefs.getString(app(), KEY_BROADCAST_TAG, "");
    }

    public static String getDeviceExtra() {
        return SharedPrefs.getString(app(), KEY_DEVICE_EXTRA, null);
    }

    public static boolean isEnabled() {
        // Enabled, report and stats all default to on until turned off.
        return SharedPrefs.getBoolean(app(), KEY_ENABLED, true);
    }

    public static boolean isReportEnabled() {
        return SharedPrefs.getBoolean(app(), KEY_REPORT_ENABLED, true);
    }

    public static boolean isStatsEnabled() {
        return SharedPrefs.getBoolean(app(), KEY_STATS_ENABLED, true);
    }

    public static boolean isIdCheckDisabled() {
        // Defaults to false, so the id check runs unless it is turned off.
        return SharedPrefs.getBoolean(app(), KEY_ID_CHECK_DISABLED, false);
    }

    /**
     * Takes a Context, so it works before SdkConstants.appContext is set.
     */
    public static boolean isStopped(Context context) {
        return SharedPrefs.getBoolean(context, KEY_STOPPED, false);
    }

    public static void setStopped(Context context, boolean stopped) {
        SharedPrefs.putBoolean(context, KEY_STOPPED, stopped);
    }

    public static String getUdid() {
        return SharedPrefs.getString(app(), KEY_UDID, null);
    }

    public static void setUdid(String udid) {
        SharedPrefs.putString(app(), KEY_UDID, udid);
    }

    public static String getDeviceId(Context context) {
        return SharedPrefs.getString(context, KEY_DEVICE_ID, null);
    }

    public static void setDeviceId(Context context, String deviceId) {
        SharedPrefs.putString(context, KEY_DEVICE_ID, deviceId);
    }

    public static String getStorageId(Context context) {
        return SharedPrefs.getString(context, KEY_STORAGE_ID, null);
    }

    public static void setStorageId(Context context, String storageId) {
        SharedPrefs.putString(context, KEY_STORAGE_ID, storageId);
    }

    public static String getImei() {
        return SharedPrefs.getString(app(), KEY_IMEI, null);
    }

    public static void setImei(String imei) {
        SharedPrefs.putString(app(), KEY_IMEI, imei);
    }

    public static void setAndroidId(String androidId) {
        SharedPrefs.putString(app(), KEY_ANDROID_ID, androidId);
    }

    public static void setMacAddress(String mac) {
        SharedPrefs.putString(app(), KEY_MAC, mac);
    }

    // Whether the stored imei and android id are the given ones.
    public static boolean matchesImeiAndAndroidId(String imei, String androidId) {
        // Uses equal(), so a null argument matches an id that was never stored.
        return equal(imei, getImei()) && equal(androidId, SharedPrefs.getString(app(), KEY_ANDROID_ID, null));
    }

    // Whether the stored android id and mac address are the given ones.
    public static boolean matchesAndroidIdAndMac(String androidId, String mac) {
        return equal(androidId, SharedPrefs.getString(app(), KEY_ANDROID_ID, null))
                && equal(mac, SharedPrefs.getString(app(), KEY_MAC, null));
    }

    // Forgets the device's ids (the udid and the device id, and the imei/android id/mac they were made from).
    public static void clearIds() {
        // Read once, so all five writes go through the same context. The storage id is kept.
        Context context = app();
        SharedPrefs.putString(context, KEY_UDID, null);
        SharedPrefs.putString(context, KEY_DEVICE_ID, null);
        SharedPrefs.putString(context, KEY_IMEI, null);
        SharedPrefs.putString(context, KEY_ANDROID_ID, null);
        SharedPrefs.putString(context, KEY_MAC, null);
    }

    private static boolean equal(String a, String b) {
        // Null-safe: two nulls are equal; null and any string are not.
        return a == null ? b == null : a.equals(b);
    }
}
