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
    private static Map<String, String> cachedInfo = null;
    private static final String[] strings;
    private static final String TAG;

    static {
        // decode the obfuscated string table
        String[] decoded = new String[14];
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

    public static Map<String, String> collectDeviceInfo(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        String s = null;
        String s1 = null;
        String s2 = null;
        String s3 = null;
        String s4 = null;
        String s5 = null;
        String s6 = null;
        try {
            s4 = ActionUtil.readCpuSerial();
            s5 = ActionUtil.getScreenSize(context);
            s6 = (new DecimalFormat(strings[13])).format(ActionUtil.getScreenSizeInches(context));
            s2 = (new StringBuilder()).append("").append(Build.VERSION.RELEASE).toString();
            s1 = Build.MODEL;
            s = context.getResources().getConfiguration().locale.toString();
            long l = TimeZone.getDefault().getRawOffset() / 0x36ee80L;
            if (l > 0L)
                s3 = (new StringBuilder()).append("").append(l).toString();
            else
            if (l < 0L)
                s3 = (new StringBuilder()).append("").append(l).toString();
            else
                s3 = (new StringBuilder()).append(l).toString();
        } catch (Exception exception) {
            Logger.i(TAG, exception.getMessage());
        }
        Map<String, String> map1;
        String s7;
        String s8;
        String s9;
        if (StringUtils.isEmpty(s4)) {
            s7 = "";
        } else {
            s7 = s4;
        }
        map1 = map;
        map1.put(strings[2], s7);
        if (StringUtils.isEmpty(s5)) {
            s8 = "";
        } else {
            s8 = s5;
        }
        map1.put(strings[8], s8);
        if (StringUtils.isEmpty(s2)) {
            s9 = "";
        } else {
            s9 = s2;
        }
        map1.put(strings[7], s9);
        if (StringUtils.isEmpty(s)) {
            s = "";
        }
        map1.put(strings[10], s);
        if (StringUtils.isEmpty(s3)) {
            s3 = "";
        }
        map1.put(strings[5], s3);
        if (StringUtils.isEmpty(s1)) {
            s1 = "";
        }
        map1.put(strings[3], s1);
        if (StringUtils.isEmpty(s6)) {
            s6 = "";
        }
        map1.put(strings[4], s6);
        return map;
    }

    public static String getCachedString(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(strings[0], 0);
        String s = strings[12];
        String s2 = null;
        return sharedpreferences.getString(s, s2);
    }

    private static void saveInfoMap(Context context, Map<String, String> map) {
        if (map == null) {
            return;
        }
        Set<String> keySet = map.keySet();
        if (keySet == null || keySet.size() <= 0)
            return;
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences(strings[0], 0).edit();
        Iterator<String> localIterator = keySet.iterator();
        do {
            if (!localIterator.hasNext())
                break;
            String str = (String)localIterator.next();
            editor.putString(str, (String)map.get(str));
        } while (true);
        editor.commit();
    }

    public static void saveCachedString(Context context, String cachedString) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(strings[0], 0);
        String s = strings[12];
        String s2 = cachedString;
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(s, s2);
        editor.commit();
    }

    public static void reportDeviceInfo(Context context) {
        Logger.debug(TAG, strings[6]);
        if (!CoreConfig.isReportEnabled()) {
            return;
        }
        Map<String, String> map = collectDeviceInfo(context);
        if (map == null || map.isEmpty())
            return;
        if (cachedInfo == null) {
            cachedInfo = new HashMap<String, String>();
            SharedPreferences sharedpreferences = context.getSharedPreferences(strings[0], 0);
            String s = sharedpreferences.getString(strings[2], null);
            String s2 = sharedpreferences.getString(strings[8], null);
            String s3 = sharedpreferences.getString(strings[10], null);
            String s4 = sharedpreferences.getString(strings[7], null);
            String s5 = sharedpreferences.getString(strings[5], null);
            String s6 = sharedpreferences.getString(strings[3], null);
            String s7 = sharedpreferences.getString(strings[4], null);
            Map<String, String> map1;
            String s8;
            String s9;
            String s10;
            String s11;
            String s12;
            String s13;
            if (StringUtils.isEmpty(s)) {
                s8 = "";
            } else {
                s8 = s;
            }
            map1 = cachedInfo;
            map1.put(strings[2], s8);
            if (StringUtils.isEmpty(s2)) {
                s9 = "";
            } else {
                s9 = s2;
            }
            map1.put(strings[8], s9);
            if (StringUtils.isEmpty(s4)) {
                s10 = "";
            } else {
                s10 = s4;
            }
            map1.put(strings[7], s10);
            if (StringUtils.isEmpty(s3)) {
                s11 = "";
            } else {
                s11 = s3;
            }
            map1.put(strings[10], s11);
            if (StringUtils.isEmpty(s5)) {
                s12 = "";
            } else {
                s12 = s5;
            }
            map1.put(strings[5], s12);
            if (StringUtils.isEmpty(s6)) {
                s13 = "";
            } else {
                s13 = s6;
            }
            map1.put(strings[3], s13);
            map1.put(strings[4], StringUtils.isEmpty(s7) ? "" : s7);
        }
        boolean canReport = cachedInfo != null && !cachedInfo.isEmpty() && map.equals(cachedInfo) ? false : true;
        if (canReport) {
            cachedInfo = map;
            saveInfoMap(context, map);
            try {
                JSONObject jsonobject = new JSONObject(map);
                jsonobject.put(strings[1], CoreConfig.getUid());
                jsonobject.put(strings[9], strings[11]);
                ReportCache.cacheObject(context, jsonobject);
            } catch (JSONException jsonexception) {
                Logger.i(TAG, jsonexception.getMessage());
            }
        }
    }

}
