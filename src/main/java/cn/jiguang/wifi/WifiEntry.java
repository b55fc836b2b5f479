package cn.jiguang.wifi;

import android.net.wifi.ScanResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Wi-Fi network seen by a WifiScanBatch: its BSSID, signal level and SSID. Entries are the same
 * network when their BSSIDs are; they sort strongest first.
 */
final class WifiEntry implements Comparable<WifiEntry> {
    final String bssid;
    final int level;
    final String ssid;

    WifiEntry(WifiScanBatch batch, String bssid, int level, String ssid) {
        this.bssid = bssid;
        this.level = level;
        // WifiInfo gives the SSID in quotes, scan results without
        this.ssid = ssid == null ? "" : ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")
                ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    WifiEntry(WifiScanBatch batch, ScanResult result) {
        this(batch, result.BSSID, result.level, result.SSID);
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("bssid", bssid);
            json.put("ssid", ssid);
            json.put("level", level);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public int compareTo(WifiEntry other) {
        // Arguments reversed for descending order: -40 dBm sorts before -70.
        return Integer.compare(other.level, level);
    }

    @Override
    public boolean equals(Object o) {
        // Only the BSSID counts, so a set keeps one entry per network whatever its level or SSID.
        return o instanceof WifiEntry && (bssid == null ? ((WifiEntry) o).bssid == null : bssid.equals(((WifiEntry) o).bssid));
    }

    @Override
    public int hashCode() {
        // Matches equals: hashes the BSSID alone, with 0 for null.
        return bssid == null ? 0 : bssid.hashCode();
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
