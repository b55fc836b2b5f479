/*
 * Scans nearby Wi-Fi networks through WifiManager and builds a JSON array of at most ten entries
 * from them. collectWifi passes its own array to scanNetworks. scanNetworks appends the current
 * connection tagged with strs[7] and, when one exists, the strongest network with a different SSID
 * tagged with strs[2]. It then returns the remaining scan entries sorted and trimmed, and
 * collectWifi appends those untagged. WifiEntry wraps each network and supplies the equality,
 * ordering and JSON used throughout, and any error is caught in collectWifi.
 */
package cn.jiguang.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import cn.jiguang.log.Logger;
import cn.jiguang.device.ActionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WifiScanBatch {
    private static final String[] strings;
    /**
     * Obtained once in the constructor from the system service named by strings[14].
     */
    private WifiManager wifiManager;
    /**
     * Used only for the permission check on API 23 and above.
     */
    private Context context = null;

    public WifiScanBatch(Context context) {
        this.wifiManager = (WifiManager) context.getSystemService(strings[14]);
        this.context = context;
    }

    /**
     * Appends to array as a side effect and returns the entries still to add. null means Wi-Fi is
     * off and array is untouched. limit is how many returned entries may follow the tagged ones.
     */
    private List<WifiEntry> scanNetworks(JSONArray array) throws JSONException {
        String[] strs = strings;
        int limit = 9;
        Logger.verbose(strs[9], strs[8]);

        if (!this.isWifiEnabled()) {
            return null;
        }

        // The connection info, when present, becomes the reference entry: it goes first in array,
        // and scan results equal to it are skipped.
        WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
        WifiEntry connected = null;

        if (wifiInfo != null) {
            String mac = wifiInfo.getBSSID();
            int rssi = wifiInfo.getRssi();
            String ssid = wifiInfo.getSSID();
            connected = new WifiEntry(this, mac, rssi, ssid);
            Logger.verbose(strs[9], strs[4] + connected.toString());
        }

        ArrayList<WifiEntry> list = new ArrayList<>();
        WifiEntry strongest = null;
        if (connected != null) {
            JSONObject connectedJson = connected.toJson();
            connectedJson.put(strs[0], strs[7]);
            array.put(connectedJson);
        }

        List<ScanResult> scanResults;
        readResults:
        {
            // From API 23 on, scan results are read only when a context exists and holds the
            // permission named by strs[3]; otherwise they are treated as absent.
            if (Build.VERSION.SDK_INT >= 23) {
                if (this.context == null || !ActionUtil.hasPermission(this.context, strs[3])) {
                    scanResults = null;
                    break readResults;
                }
            }

            scanResults = this.wifiManager.getScanResults();
        }

        if (scanResults != null && scanResults.size() > 0) {
            // Starts at -200, so the first qualifying entry with a higher level becomes strongest.
            int bestLevel = -200;

            for (ScanResult result : scanResults) {
                WifiEntry entry = new WifiEntry(this, result);
                Logger.verbose(strs[9], strs[5] + entry.toString());
                // With no connection info no scan entry is ever added, so the method returns an
                // empty list.
                if (connected == null) {
                    Logger.verbose(strs[9], strs[6]);
                } else if (!connected.equals(entry)) {
                    list.add(entry);
                    // Entries sharing the connected SSID stay in the list but cannot become
                    // strongest. The comparison is strict, so on a tie the first entry seen is
                    // kept.
                    if (!entry.ssid.equals(connected.ssid)) {
                        int level = entry.level;
                        if (level > bestLevel) {
                            bestLevel = level;
                            strongest = entry;
                        }
                    }
                } else {
                    Logger.verbose(strs[9], strs[1]);
                }
            }

            // Sorted by WifiEntry's own ordering before trimming, so the entries kept below are
            // the first ones in that order.
            Collections.sort(list);
            // Limit example with a connection: if a strongest entry is found, 9 - 1 = 8 list
            // entries follow two tagged ones. If none is found, 10 - 1 = 9 follow one. Both cases
            // total ten.
            if (strongest != null) {
                JSONObject strongestJson = strongest.toJson();
                strongestJson.put(strs[0], strs[2]);
                array.put(strongestJson);
                list.remove(strongest);
            } else {
                limit = 10;
            }

            if (connected != null) {
                list.remove(connected);
                limit--;
            }

            if (list.size() > limit) {
                // subList is only a view of list, so its entries are copied into a fresh ArrayList
                // that no longer depends on the larger one.
                List<WifiEntry> head = list.subList(0, limit);
                list = new ArrayList<>();
                list.addAll(head);
            }
        }

        return list;
    }

    /**
     * Any exception from WifiManager is logged and reported as disabled, which makes scanNetworks
     * return null.
     */
    public final boolean isWifiEnabled() {
        boolean enabled;
        try {
            enabled = this.wifiManager.isWifiEnabled();
        } catch (Exception ex) {
            Logger.error(strings[9], strings[13], ex);
            enabled = false;
        }

        return enabled;
    }

    /**
     * Always returns a non-null array: empty when Wi-Fi is off, otherwise the tagged entries first
     * and then the returned list in sorted order. A Throwable part way through keeps whatever was
     * appended before it.
     */
    public final JSONArray collectWifi() {
        JSONArray jsonArray = new JSONArray();

        try {
            List<WifiEntry> entries = this.scanNetworks(jsonArray);

            int size;
            if (entries == null) {
                size = 0;
            } else {
                size = entries.size();
            }

            Logger.verbose(strings[9], strings[12] + size);
            if (entries != null) {
                for (WifiEntry entry : entries) {
                    jsonArray.put(entry.toJson());
                }
            }
        } catch (Throwable ex) {
            Logger.info(strings[9], strings[10] + ex.getMessage());
        }

        Logger.verbose(strings[9], strings[11] + jsonArray.toString());
        return jsonArray;
    }

    // Builds the string table.
    static {
        // 15 slots, filled in order from 0 to 14, one per pass of the outer loop. The start step
        // -1 sends the first pass to the default case, which writes slot 0.
        String[] table = new String[15];
        String encoded = "";
        int step = -1;
        int slot = 0;

        decode:
        while (true) {
            // Each pass converts one input string. pending starts true only for a one-char string,
            // and longer strings set it before each char.
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            boolean pending = length == 1;

            while (true) {
                if (pending) {
                    int counter = pos;

                    // Each char is XOR-ed with one of five fixed keys picked by its index mod 5.
                    // For a non-empty string the break makes every inner pass handle exactly one
                    // char.
                    while (true) {
                        char ch = chars[pos];
                        int key;
                        switch (counter % 5) {
                            case 0:
                                key = 45;
                                break;
                            case 1:
                                key = 36;
                                break;
                            case 2:
                                key = 6;
                                break;
                            case 3:
                                key = 82;
                                break;
                            default:
                                key = 57;
                        }

                        chars[pos] = (char) (ch ^ key);
                        ++counter;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = counter;
                    pending = false;
                    continue;
                }

                // After the last char, the interned result goes into slot, and step and slot
                // advance by one.
                if (length <= pos) {
                    String decoded = new String(chars).intern();
                    switch (step) {
                        case 0:
                            table[slot] = decoded;
                            encoded = "";
                            step = 1;
                            slot = 2;
                            continue decode;
                        case 1:
                            table[slot] = decoded;
                            encoded = "";
                            step = 2;
                            slot = 3;
                            continue decode;
                        case 2:
                            table[slot] = decoded;
                            encoded = "";
                            step = 3;
                            slot = 4;
                            continue decode;
                        case 3:
                            table[slot] = decoded;
                            encoded = "";
                            step = 4;
                            slot = 5;
                            continue decode;
                        case 4:
                            table[slot] = decoded;
                            encoded = "";
                            step = 5;
                            slot = 6;
                            continue decode;
                        case 5:
                            table[slot] = decoded;
                            encoded = "";
                            step = 6;
                            slot = 7;
                            continue decode;
                        case 6:
                            table[slot] = decoded;
                            encoded = "";
                            step = 7;
                            slot = 8;
                            continue decode;
                        case 7:
                            table[slot] = decoded;
                            encoded = "";
                            step = 8;
                            slot = 9;
                            continue decode;
                        case 8:
                            table[slot] = decoded;
                            encoded = "";
                            step = 9;
                            slot = 10;
                            continue decode;
                        case 9:
                            table[slot] = decoded;
                            encoded = "";
                            step = 10;
                            slot = 11;
                            continue decode;
                        case 10:
                            table[slot] = decoded;
                            encoded = "";
                            step = 11;
                            slot = 12;
                            continue decode;
                        case 11:
                            table[slot] = decoded;
                            encoded = "";
                            step = 12;
                            slot = 13;
                            continue decode;
                        case 12:
                            table[slot] = decoded;
                            slot = 14;
                            encoded = "";
                            step = 13;
                            continue decode;
                        case 13:
                            // The final case stores slot 14 and only then publishes the table to
                            // strings.
                            table[slot] = decoded;
                            strings = table;
                            break decode;
                        default:
                            table[slot] = decoded;
                            encoded = "";
                            step = 0;
                            slot = 1;
                            continue decode;
                    }
                }

                pending = true;
            }
        }
    }
}
