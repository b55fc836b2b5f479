/*
 * Gathers a few device properties into a string map and reports it only when it differs from the
 * last copy reported. The properties are values read through ActionUtil and Build, the current
 * locale and a whole-hour time-zone offset. reportDeviceInfo drives the flow. It asks
 * collectDeviceInfo for a fresh map and compares it with the in-memory cachedInfo, which is filled
 * from a private SharedPreferences file on first use. On a change it stores the new map in memory
 * and on disk, then hands a JSON copy to ReportCache. Every preference key, JSON key, file name
 * and log text comes from the static strings table, which the class initializer builds before any
 * method can run.
 */
package cn.jiguang.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import cn.jiguang.action.ReportCache;
import cn.jiguang.config.CoreConfig;
import cn.jiguang.log.Logger;
import cn.jiguang.device.ActionUtil;
import cn.jiguang.device.StringUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoReporter {
    /**
     * Last map reported or loaded from preferences, shared by every call in the process; null
     * until reportDeviceInfo first runs, after which each fresh map is compared with it to
     * suppress unchanged reports.
     */
    private static Map<String, String> cachedInfo = null;
    /**
     * Fourteen entries built once by the static initializer; indexes serve as preference keys,
     * JSON keys, the log message and the number-format pattern, so reordering entries changes what
     * is stored and reported.
     */
    private static final String[] strings;
    /**
     * Log tag, assigned inside the initializer only after the table is complete.
     */
    private static final String TAG;

    static {
        // decode the obfuscated string table
        String[] decoded = new String[14];
        // Each encoded string is processed in turn: every character is XOR-ed with one of five
        // keys chosen by its position modulo 5, then the finished string is interned and stored at
        // decoded[j].
        String s = "";
        int i = -1;
        int j = 0;
        outer:
        while (true) {
            char[] chars = s.toCharArray();
            int len = chars.length;
            int k = 0;
            boolean flag;
            int l;
            if (len == 1)
                flag = true;
            else
                flag = false;
            while (true) {
                // When flag is set, one character at index k is transformed and k advances by one;
                // control then falls to the length check below, so transform and check alternate
                // until every character is done.
                if (flag) {
                    int pos = k;
                    while (true) {
                        l = chars[k];
                        switch (pos % 5) {
                            case 0:
                                chars[k] = (char)(l ^ 0x11);
                                break;
                            case 1:
                                chars[k] = (char)(l ^ 0x3f);
                                break;
                            case 2:
                                chars[k] = (char)(l ^ 0x50);
                                break;
                            case 3:
                                chars[k] = (char)(l ^ 0x1e);
                                break;
                            default:
                                chars[k] = (char)(l ^ 0x66);
                                break;
                        }
                        pos++;
                        if (len != 0)
                            break;
                        k = len;
                    }
                    k = pos;
                    flag = false;
                    continue;
                }
                // k reaching len means the current string is complete; the switch on i stores it
                // and moves j to the next slot, with i always one step behind j.
                if (len <= k) {
                    s = new String(chars).intern();
                    switch (i) {
                        default:
                            decoded[j] = s;
                            s = "";
                            i = 0;
                            j = 1;
                            break;
                        case 0:
                            decoded[j] = s;
                            s = "";
                            i = 1;
                            j = 2;
                            break;
                        case 1:
                            decoded[j] = s;
                            s = "";
                            i = 2;
                            j = 3;
                            break;
                        case 2:
                            decoded[j] = s;
                            s = "";
                            i = 3;
                            j = 4;
                            break;
                        case 3:
                            decoded[j] = s;
                            s = "";
                            i = 4;
                            j = 5;
                            break;
                        case 4:
                            decoded[j] = s;
                            s = "";
                            i = 5;
                            j = 6;
                            break;
                        case 5:
                            decoded[j] = s;
                            s = "";
                            i = 6;
                            j = 7;
                            break;
                        case 6:
                            decoded[j] = s;
                            s = "";
                            i = 7;
                            j = 8;
                            break;
                        case 7:
                            decoded[j] = s;
                            s = "";
                            i = 8;
                            j = 9;
                            break;
                        case 8:
                            decoded[j] = s;
                            s = "";
                            i = 9;
                            j = 10;
                            break;
                        case 9:
                            decoded[j] = s;
                            s = "";
                            i = 10;
                            j = 11;
                            break;
                        case 10:
                            decoded[j] = s;
                            s = "";
                            i = 11;
                            j = 12;
                            break;
                        case 11:
                            decoded[j] = s;
                            j = 13;
                            s = "";
                            i = 12;
                            break;
                        case 12:
                            decoded[j] = s;
                            // After slot 13 is written the finished table is published, TAG is set
                            // and the labeled break ends the initializer.
                            strings = decoded;
                            TAG = DeviceInfoReporter.class.getSimpleName();
                            cachedInfo = null;
                            break outer;
                    }
                    continue outer;
                }
                flag = true;
            }
        }
    }

    /**
     * Builds a fresh snapshot. All readings share one try block, so an exception from an earlier
     * call leaves every later value null; null or empty values are stored as empty strings rather
     * than omitted, so each key is put on every call.
     */
    public static Map<String, String> collectDeviceInfo(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        String locale = null;
        String model = null;
        String release = null;
        String timezone = null;
        String cpuSerial = null;
        String screenSize = null;
        String screenInches = null;
        try {
            cpuSerial = ActionUtil.readCpuSerial();
            screenSize = ActionUtil.getScreenSize(context);
            // The inches value is formatted with the pattern held in strings[13]; a format failure
            // lands in the same catch as any other reading.
            screenInches = new DecimalFormat(strings[13]).format(ActionUtil.getScreenSizeInches(context));
            release = "" + Build.VERSION.RELEASE;
            model = Build.MODEL;
            locale = context.getResources().getConfiguration().locale.toString();
            // getRawOffset excludes daylight saving and integer division truncates toward zero:
            // UTC+5:30 gives 19800000 / 3600000 = 5, and UTC-3:30 gives -12600000 / 3600000 = -3.
            long offsetHours = TimeZone.getDefault().getRawOffset() / 3600000L;
            if (offsetHours > 0L)
                timezone = "" + offsetHours;
            else
            if (offsetHours < 0L)
                timezone = "" + offsetHours;
            else
                timezone = String.valueOf(offsetHours);
        } catch (Exception e) {
            // The failure is only logged; the method still returns a map built from whatever was
            // read before the exception.
            Logger.i(TAG, e.getMessage());
        }
        map.put(strings[2], StringUtils.isEmpty(cpuSerial) ? "" : cpuSerial);
        map.put(strings[8], StringUtils.isEmpty(screenSize) ? "" : screenSize);
        map.put(strings[7], StringUtils.isEmpty(release) ? "" : release);
        map.put(strings[10], StringUtils.isEmpty(locale) ? "" : locale);
        map.put(strings[5], StringUtils.isEmpty(timezone) ? "" : timezone);
        map.put(strings[3], StringUtils.isEmpty(model) ? "" : model);
        map.put(strings[4], StringUtils.isEmpty(screenInches) ? "" : screenInches);
        return map;
    }

    /**
     * Reads the single string stored under strings[12] in the same preferences file that holds the
     * device map; returns null when nothing was saved.
     */
    public static String getCachedString(Context context) {
        return context.getSharedPreferences(strings[0], Context.MODE_PRIVATE).getString(strings[12], null);
    }

    /**
     * Writes each entry as its own preference key and applies them all with one synchronous
     * commit; a null or empty map returns before the preferences are opened.
     */
    private static void saveInfoMap(Context context, Map<String, String> map) {
        if (map == null) {
            return;
        }
        Set<String> keySet = map.keySet();
        if (keySet == null || keySet.size() <= 0)
            return;
        SharedPreferences.Editor editor = context.getSharedPreferences(strings[0], Context.MODE_PRIVATE).edit();
        Iterator<String> keys = keySet.iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            editor.putString(key, map.get(key));
        }
        editor.commit();
    }

    /**
     * Stores under the same key that getCachedString reads; commit blocks until the write is
     * persisted.
     */
    public static void saveCachedString(Context context, String cachedString) {
        SharedPreferences.Editor editor = context.getSharedPreferences(strings[0], Context.MODE_PRIVATE).edit();
        editor.putString(strings[12], cachedString);
        editor.commit();
    }

    public static void reportDeviceInfo(Context context) {
        Logger.debug(TAG, strings[6]);
        // When reporting is disabled in CoreConfig, nothing is collected, compared or stored.
        if (!CoreConfig.isReportEnabled()) {
            return;
        }
        Map<String, String> map = collectDeviceInfo(context);
        if (map == null || map.isEmpty())
            return;
        // The previous snapshot is loaded from disk only once per process; missing keys become
        // empty strings, so a first run with empty preferences compares against a map of empty
        // values.
        if (cachedInfo == null) {
            cachedInfo = new HashMap<String, String>();
            SharedPreferences prefs = context.getSharedPreferences(strings[0], Context.MODE_PRIVATE);
            String cpuSerial = prefs.getString(strings[2], null);
            String screenSize = prefs.getString(strings[8], null);
            String locale = prefs.getString(strings[10], null);
            String release = prefs.getString(strings[7], null);
            String timezone = prefs.getString(strings[5], null);
            String model = prefs.getString(strings[3], null);
            String screenInches = prefs.getString(strings[4], null);
            cachedInfo.put(strings[2], StringUtils.isEmpty(cpuSerial) ? "" : cpuSerial);
            cachedInfo.put(strings[8], StringUtils.isEmpty(screenSize) ? "" : screenSize);
            cachedInfo.put(strings[7], StringUtils.isEmpty(release) ? "" : release);
            cachedInfo.put(strings[10], StringUtils.isEmpty(locale) ? "" : locale);
            cachedInfo.put(strings[5], StringUtils.isEmpty(timezone) ? "" : timezone);
            cachedInfo.put(strings[3], StringUtils.isEmpty(model) ? "" : model);
            cachedInfo.put(strings[4], StringUtils.isEmpty(screenInches) ? "" : screenInches);
        }
        // Reporting happens whenever the cache is null, empty or unequal to the fresh map. For
        // example, if only the locale moves from en_US to fr_FR, equals fails and a report is
        // queued, while an identical snapshot queues nothing.
        boolean canReport = !(cachedInfo != null && !cachedInfo.isEmpty() && map.equals(cachedInfo));
        if (canReport) {
            // Memory and disk are updated before the JSON is built, so a later JSONException still
            // leaves this snapshot recorded and it will not be sent again.
            cachedInfo = map;
            saveInfoMap(context, map);
            try {
                // The JSON starts as a copy of the map, gains the uid and one fixed entry under
                // two more table keys, and is passed to ReportCache.cacheObject.
                JSONObject json = new JSONObject(map);
                json.put(strings[1], CoreConfig.getUid());
                json.put(strings[9], strings[11]);
                ReportCache.cacheObject(context, json);
            } catch (JSONException e) {
                Logger.i(TAG, e.getMessage());
            }
        }
    }

}
