/*
 * Gives report tasks the data they send: nearby cells as a JSON array, nearby Wi-Fi from a
 * WifiScanBatch made lazily, and the connected Wi-Fi network as JSON text. Subclasses implement
 * report, call these getters while collecting, then call finish. The scan batch is made by
 * getWifiArray and shared within a run. getWifiJson passes the current batch on as it is, which is
 * null if getWifiArray was not called first in that run.
 */
package cn.jiguang.wifi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import cn.jiguang.log.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collect-and-report task under a name. It collects the cells, the Wi-Fi networks around and the
 * connected Wi-Fi network; each is null when nothing could be collected (or, for Wi-Fi, when the
 * task was made without Wi-Fi).
 */
public abstract class BaseTask {
    private static final String TAG = "BaseTask";
    private final Context context;
    private final String name;
    /**
     * When false, both Wi-Fi getters return null without touching the Wi-Fi service.
     */
    private final boolean wifiEnabled;
    private WifiScanBatch scanBatch;

    public BaseTask(Context context, String name, boolean wifiEnabled) {
        this.context = context;
        this.name = name;
        this.wifiEnabled = wifiEnabled;
    }

    public abstract void report();

    // The cells the phone sees (GSM, WCDMA, LTE), with location permission only.
    protected JSONArray getCells() {
        // getAllCellInfo needs fine location permission. Without it the method gives null rather
        // than an empty array.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        JSONArray cells = new JSONArray();
        try {
            // A null TelephonyManager throws here and is caught below. Since no cell has been
            // added, the result is then null.
            List<CellInfo> infos = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getAllCellInfo();
            if (infos == null) {
                return null;
            }
            for (CellInfo info : infos) {
                JSONObject cell = new JSONObject();
                if (info instanceof CellInfoLte) {
                    CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
                    // getMccString and getMncString can be null for cells whose identity is
                    // unknown. JSONObject.put with a null value removes the key, so such cells
                    // lack mcc or mnc.
                    putCell(cell, "lte", id.getMccString(), id.getMncString(), id.getTac(), id.getCi(), ((CellInfoLte) info).getCellSignalStrength().getDbm());
                } else if (info instanceof CellInfoGsm) {
                    CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
                    putCell(cell, "gsm", id.getMccString(), id.getMncString(), id.getLac(), id.getCid(), ((CellInfoGsm) info).getCellSignalStrength().getDbm());
                } else if (info instanceof CellInfoWcdma) {
                    CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
                    putCell(cell, "wcdma", id.getMccString(), id.getMncString(), id.getLac(), id.getCid(), ((CellInfoWcdma) info).getCellSignalStrength().getDbm());
                } else {
                    // Other radio types, such as CDMA or NR, are skipped rather than added as
                    // empty objects.
                    continue;
                }
                cells.put(cell);
            }
        } catch (Exception e) {
            // An exception partway through keeps the cells already added, so a partial list can
            // still be returned.
            Logger.warn(TAG, "cells unavailable: " + e);
        }
        // An empty result is reported as null, the same as having no permission.
        return cells.length() > 0 ? cells : null;
    }

    private static void putCell(JSONObject cell, String type, String mcc, String mnc, int lac, long cid, int dbm) throws JSONException {
        cell.put("type", type);
        cell.put("mcc", mcc);
        cell.put("mnc", mnc);
        // For LTE cells, lac holds the tracking area code and cid holds the cell identity from
        // getCi.
        cell.put("lac", lac);
        cell.put("cid", cid);
        cell.put("dbm", dbm);
    }

    // The Wi-Fi networks around (WifiScanBatch.collectWifi).
    protected JSONArray getWifiArray() {
        if (!wifiEnabled) {
            return null;
        }
        // The batch made here lasts until finish, so later calls in the same run reuse it.
        if (scanBatch == null) {
            scanBatch = new WifiScanBatch(context);
        }
        JSONArray wifi = scanBatch.collectWifi();
        return wifi.length() > 0 ? wifi : null;
    }

    // The connected Wi-Fi network as a JSON object string.
    protected String getWifiJson() {
        if (!wifiEnabled) {
            return null;
        }
        // A null WifiManager or null connection info leads to null below.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // A null BSSID means no network is connected, so nothing is reported.
        if (info == null || info.getBSSID() == null) {
            return null;
        }
        // Gives a JSON object with bssid, ssid and level keys, where the connection's RSSI becomes
        // the level.
        return new WifiEntry(scanBatch, info.getBSSID(), info.getRssi(), info.getSSID()).toJson().toString();
    }

    // Ends the run: drops what was collected.
    protected void finish() {
        // After this, the next getWifiArray call makes a new batch, and getWifiJson passes null
        // until it does.
        scanBatch = null;
        Logger.debug(TAG, "finished " + name);
    }
}
