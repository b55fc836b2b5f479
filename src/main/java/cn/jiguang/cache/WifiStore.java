/*
 * Lists the packages installed on the device and the permissions this app requests, using a static
 * string table for the log tag, log text and JSON keys. getInstalledApps turns each PackageInfo
 * into a WifiRecord holding the label, package name and version fields. getInstalledAppsJson
 * converts that list into a JSONArray with one object per package. getRequestedPermissions reads
 * this app's own requested permissions. No state is kept between calls apart from the string
 * table.
 */
package cn.jiguang.cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jiguang.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WifiStore {
    /**
     * Eight entries built once by the static initializer; strings[1] is the log tag and the other
     * indexes are log messages and JSON keys, so their order matters.
     */
    private static final String[] strings;
    
    static {
        // decode the obfuscated string table
        String[] decoded = new String[8];
        // Each encoded string is XOR-ed character by character with one of five keys chosen by
        // position modulo 5, then interned and stored in the next slot of decoded; the table is
        // published once slot 7 is filled.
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
                                chars[k] = (char)(l ^ 9);
                                break;
                            case 1:
                                chars[k] = (char)(l ^ 0x24);
                                break;
                            case 2:
                                chars[k] = (char)(l ^ 0x2b);
                                break;
                            case 3:
                                chars[k] = (char)(l ^ 0x32);
                                break;
                            default:
                                chars[k] = (char)(l ^ 0xc);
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
                            j = 7;
                            s = "";
                            i = 6;
                            break;
                        case 6:
                            decoded[j] = s;
                            strings = decoded;
                            break outer;
                    }
                    continue outer;
                }
                flag = true;
            }
        }
    }

    /**
     * Returns a list that is never null. A package whose label or fields cannot be read is logged
     * and skipped by the inner catch, while a failure of the whole query returns whatever was
     * gathered so far, possibly nothing.
     */
    public static ArrayList<WifiRecord> getInstalledApps(Context context, boolean flag) {
        ArrayList<WifiRecord> apps = new ArrayList<WifiRecord>();
        try {
            // Flag 0 requests basic package data only, without permissions or other optional
            // sections.
            List<PackageInfo> list = context.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < list.size(); i++) {
                try {
                    PackageInfo packageInfo = list.get(i);
                    WifiRecord app = new WifiRecord();
                    // The label is resolved through the package manager for each package, which is
                    // the most likely step to throw and is why each package has its own try.
                    app.appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                    app.packageName = packageInfo.packageName;
                    app.versionName = packageInfo.versionName;
                    app.versionCode = packageInfo.versionCode;
                    apps.add(app);
                } catch (Exception e) {
                    Logger.debug(strings[1], strings[3] + e.getMessage());
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // An IndexOutOfBoundsException escaping the loop is logged with its own message,
            // separate from the message used for other failures below.
            Logger.debug(strings[1], strings[0]);
        } catch (Exception e) {
            Logger.debug(strings[1], strings[2]);
        }
        return apps;
    }

    /**
     * GET_PERMISSIONS is needed for requestedPermissions to be filled in. The method returns null
     * when this package cannot be found, and the array itself may be null if the manifest requests
     * no permissions.
     */
    public static String[] getRequestedPermissions(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return packageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(strings[1], "", e);
            return null;
        }
    }

    /**
     * Builds one JSON object per record, putting the label, package name, version name and version
     * code under table keys. A JSONException stops the loop, and the objects added so far are
     * returned.
     */
    public static JSONArray getInstalledAppsJson(Context context) {
        ArrayList<WifiRecord> list = getInstalledApps(context, true);
        JSONArray apps = new JSONArray();
        try{
            for (Iterator<WifiRecord> records = list.iterator(); records.hasNext();) {
                WifiRecord app = records.next();
                JSONObject json = new JSONObject();
                json.put(strings[4], app.appName);
                json.put(strings[7], app.packageName);
                json.put(strings[6], app.versionName);
                json.put(strings[5], app.versionCode);
                apps.put(json);
            }
        } catch (JSONException e) {}
        return apps;
    }

}
