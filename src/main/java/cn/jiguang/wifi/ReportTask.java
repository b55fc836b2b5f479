/*
 * Collects Wi-Fi and cell data and hands it to ReportCache. It either sends the data at once or
 * batches it in a JSON file until a report interval passes. report() picks one of four branches by
 * comparing the action name given to the constructor with string table entries: cells only, the
 * scanned Wi-Fi array only, the getWifiJson text only, or a combined entry. The combined branch,
 * taken when the action equals tag, drops data that isDuplicate finds equal to the last entry it
 * built and then records lastId, lastCells and lastWifi for the next call. startReport starts a
 * new ReportThread for a non-null context.
 */
package cn.jiguang.wifi;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.api.MultiSpHelper;
import cn.jiguang.collect.settings.ReportSettings;
import cn.jiguang.core.SdkConstants;
import cn.jiguang.action.ReportCache;
import cn.jiguang.config.CoreConfig;
import cn.jiguang.log.Logger;
import cn.jiguang.device.ActionUtil;
import cn.jiguang.device.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deduplication compares only against values kept in this instance's fields, so a fresh task
 * instance treats its first combined call as new data.
 */
public final class ReportTask extends BaseTask {
    /**
     * Filled once by the static block at the end of the class. The log tags, JSON keys, file name
     * and preference keys used below are all read from it by index, so reordering the table
     * changes what each index names.
     */
    private static final String[] strings;

    /**
     * Set by the static block to strings[16], the same entry report() compares the action against
     * to choose the combined branch.
     */
    public static String tag;
    public static boolean enabled;
    public static boolean debugEnabled;
    private String action;
    /**
     * While this is false, report() does no work except call finish(); the constructor sets it to
     * true.
     */
    private boolean ready;
    private Context context;
    /**
     * The strs[0] field of the first entry of the last Wi-Fi array put in a combined entry; null
     * until one has been built.
     */
    private String lastId = null;
    /**
     * String form of the last non-empty cell array put in a combined entry.
     */
    private String lastCells = null;
    /**
     * Raw getWifiJson text from the last combined entry whose Wi-Fi JSON parsed.
     */
    private String lastWifi = null;

    /**
     * The name becomes the action report() dispatches on, and it is also passed to BaseTask along
     * with enabled.
     */
    public ReportTask(Context context, boolean erasable, String name, boolean enabled, boolean debugEnabled) {
        super(context, name, enabled);
        this.context = context;
        this.action = name;
        this.ready = true;
    }

    /**
     * With a null context only a severe log is written. Otherwise each call starts a separate
     * thread and returns without waiting for it.
     */
    public static void startReport(Context context) {
        if (context == null) {
            Logger.severe(strings[2], strings[33]);
            return;
        }
        new ReportThread(context).start();
    }

    // True when the collected data equals what was reported last time.
    private boolean isDuplicate(JSONArray wifiArray, JSONArray cellArray, String wifiJson) {
        // First check: the Wi-Fi JSON matches when both it and lastWifi are empty, or when it
        // equals lastWifi. In any other case the method returns false before the cell and array
        // checks run.
        wifiMatches:
        {
            if (StringUtils.isEmpty(wifiJson)) {
                if (StringUtils.isEmpty(this.lastWifi)) {
                    break wifiMatches;
                }
            } else if (wifiJson.equals(this.lastWifi)) {
                break wifiMatches;
            }

            return false;
        }

        // Second check: with no earlier cells, only a null or empty cell array matches. With
        // earlier cells, the new array must be non-empty and have the same toString text.
        if (StringUtils.isEmpty(this.lastCells)) {
            if (cellArray != null && cellArray.length() != 0) {
                return false;
            }
        } else {
            if (cellArray == null) {
                return false;
            }

            if (cellArray.length() == 0) {
                return false;
            }

            if (!this.lastCells.equals(cellArray.toString())) {
                return false;
            }

            Logger.error(strings[2], strings[1]);
        }

        // Third check, on the first Wi-Fi array entry. Example: lastId null and an empty wifiArray
        // gives true; lastId set and a first entry with the same strs[0] value also gives true.
        if (!StringUtils.isEmpty(this.lastId)) {
            if (wifiArray == null) {
                return false;
            } else if (wifiArray.length() == 0) {
                return false;
            } else {
                try {
                    // Reads the same field report() stores in lastId. A first element that is not
                    // a JSONObject throws, and the catch treats it as not a duplicate.
                    String firstId = ((JSONObject) wifiArray.get(0)).optString(strings[0]);
                    if (StringUtils.isEmpty(firstId)) {
                        // A first entry that lacks that field counts as matching.
                        return true;
                    } else {
                        return firstId.equals(this.lastId);
                    }
                } catch (Exception ex) {
                    return false;
                }
            }
        } else {
            return wifiArray == null || wifiArray.length() == 0;
        }
    }

    @Override
    public final void report() {
        try {
            // Every return inside this try still runs the finally block, so finish() is called on
            // each path.
            if (!this.ready) {
                return;
            }

            String action = this.action;
            String[] strs = strings;
            // Cells-only action: the getCells array is wrapped with the strs[21] key by
            // ActionUtil.createJsonObject and passed straight to ReportCache, with no batching or
            // deduplication.
            if (action.equals(strs[30])) {
                // Each branch first requires CoreConfig.isEnabled(); when it returns false,
                // nothing is cached.
                if (!CoreConfig.isEnabled()) {
                    return;
                }
                JSONArray arr = getCells();

                JSONObject dataObj = ActionUtil.createJsonObject(strs[21], arr);
                // A null or empty object is not cached.
                if (dataObj != null && dataObj.length() > 0) {
                    ReportCache.cacheObject(this.context, dataObj);
                    Logger.error(strs[2], strs[32] + dataObj);
                }

                return;
            }

            // Wi-Fi array action, handled like the cells one. It also logs the byte length of the
            // object's JSON text in the platform default charset.
            if (this.action.equals(strs[26])) {
                if (!CoreConfig.isEnabled()) {
                    return;
                }
                JSONArray arr = getWifiArray();

                JSONObject dataObj = ActionUtil.createJsonObject(strs[4], arr);

                if (dataObj != null && dataObj.length() > 0) {
                    ReportCache.cacheObject(this.context, dataObj);
                    Logger.error(strs[2], strs[5] + dataObj.toString().getBytes().length);
                    Logger.error(strs[2], strs[32] + dataObj);
                }
                return;
            }

            // Single-network action: the getWifiJson text must parse as a JSON object, which is
            // wrapped in a one-element array. A parse failure is logged and nothing is cached.
            if (this.action.equals(strs[25])) {
                if (CoreConfig.isEnabled()) {
                    String wifi = getWifiJson();

                    if (wifi != null && !"".equals(wifi)) {
                        try {
                            JSONObject wifiJson = new JSONObject(wifi);
                            JSONArray dataArr = new JSONArray();
                            dataArr.put(wifiJson);

                            JSONObject dataObj = ActionUtil.createJsonObject(strs[8], dataArr);

                            if (dataObj != null && dataObj.length() > 0) {
                                ReportCache.cacheObject(this.context, dataObj);
                                Logger.error(strs[2], strs[32] + dataObj);
                            }
                        } catch (JSONException ex) {
                            Logger.info(strings[2], ex.getMessage());
                        }
                    }
                }

            } else if (this.action.equals(strs[16])) {
                // Combined action. Unlike the other branches, it deduplicates against the previous
                // call and batches entries in a file.
                if (CoreConfig.isEnabled()) {
                    String wifi;
                    JSONArray cells;
                    JSONObject wifiObj;
                    JSONArray wifiArr;
                    wifiArr = getWifiArray();
                    cells = getCells();
                    wifi = getWifiJson();
                    Logger.debug(strs[2], strs[31] + wifi);
                    // The ternaries log the text null when a value is missing.
                    Logger.debug(strs[2], strs[12] + (wifiArr == null ? wifiArr : wifiArr.toString()));
                    Logger.debug(strs[2], strs[20] + (cells == null ? cells : cells.toString()));

                    wifiObj = new JSONObject();
                    JSONArray wifiJsonArr = new JSONArray();

                    // Returns only when all three sources are absent; a non-null but empty array
                    // still goes on to isDuplicate.
                    if (TextUtils.isEmpty(wifi) && cells == null && wifiArr == null) {
                        Logger.debug(strs[2], strs[17]);
                        return;
                    }
                    // Duplicate data is dropped before any last* field changes, so those fields
                    // keep describing the last entry actually built.
                    if (this.isDuplicate(wifiArr, cells, wifi)) {
                        Logger.error(strs[2], strs[19]);
                        return;
                    }

                    // Wi-Fi JSON that fails to parse sets wifiJsonArr to null. That leaves it out
                    // of the entry and keeps lastWifi unchanged, while the Wi-Fi array and cells
                    // are still sent.
                    if (wifi != null && !"".equals(wifi)) {
                        try {
                            JSONObject wifiJson = new JSONObject(wifi);
                            wifiJsonArr.put(wifiJson);
                        } catch (Exception ex) {
                            wifiJsonArr = null;
                        }
                    }

                    try {
                        // Fixed fields: the strs[23] constant under strs[10], then the app key,
                        // the network type and the local IP address.
                        wifiObj.put(strs[10], strs[23]);
                        wifiObj.put(strs[13], CoreConfig.getAppKey());
                        wifiObj.put(strs[29], ActionUtil.getNetworkType(this.context));
                        wifiObj.put(strs[11], ActionUtil.getLocalIpAddress());

                        // Each source is added and recorded only when non-empty. An empty source
                        // leaves its last* field at the earlier value, which isDuplicate then
                        // compares against.
                        if (wifiArr != null && wifiArr.length() > 0) {
                            wifiObj.put(strs[22], wifiArr);
                            // Stores the strs[0] value of the first entry, the same field
                            // isDuplicate reads.
                            this.lastId = ((JSONObject) wifiArr.get(0)).optString(strs[0]);
                        }
                        if (cells != null && cells.length() > 0) {
                            wifiObj.put(strs[14], cells);
                            this.lastCells = cells.toString();
                        }
                        if (wifiJsonArr != null && wifiJsonArr.length() > 0) {
                            // The parsed network goes under strs[25], the same entry that names
                            // the single-network action.
                            wifiObj.put(strs[25], wifiJsonArr);
                            this.lastWifi = wifi;
                        }

                        JSONArray cachedArray;
                        // Pending entries live in the JSON file strs[3] as an array under strs[7];
                        // a missing object or array starts an empty one.
                        JSONObject cachedObj = ReportCache.readJsonFile(this.context, strs[3]);
                        if (cachedObj == null) {
                            cachedObj = new JSONObject();
                        }

                        cachedArray = cachedObj.optJSONArray(strs[7]);
                        if (cachedArray == null) {
                            cachedArray = new JSONArray();
                        }

                        try {
                            // The new entry is appended before deciding whether to flush, so it
                            // either leaves with this flush or stays in the file.
                            cachedArray.put(wifiObj);
                            // The last flush time is read from strs[24] with default 0, so when no
                            // time is stored the batch is due for any interval below the current
                            // epoch milliseconds. Example: interval 3600000, last 1000000 and now
                            // 4700000 give 3700000 > 3600000, so it is due.
                            long lastReportTime = MultiSpHelper.getLong(SdkConstants.context, strs[24], 0L);
                            long now = System.currentTimeMillis();

                            boolean due;
                            if (now - lastReportTime > ReportSettings.getReportInterval()) {
                                MultiSpHelper.commitLong(SdkConstants.context, strs[24], now);
                                due = true;
                            } else {
                                due = false;
                            }

                            // The boolean under strs[28] forces a flush even when not due, and
                            // each flush resets it to false. The time is stored again so the next
                            // interval starts from this flush.
                            if (due || MultiSpHelper.getBoolean(this.context, strs[28], false)) {
                                MultiSpHelper.commitBoolean(this.context, strs[28], false);
                                MultiSpHelper.commitLong(SdkConstants.context, strs[24], System.currentTimeMillis());
                                // Hands the whole batch to ReportCache, then clears the file by
                                // writing null. If that write fails the file is deleted instead;
                                // if deletion also fails, a severe log is written and the method
                                // returns.
                                ReportCache.cacheReports(this.context, cachedArray);
                                if (!ReportCache.writeJsonFile(this.context, strs[3], null)) {
                                    if (!this.context.deleteFile(strs[3])) {
                                        Logger.severe(strs[2], strs[18]);
                                        return;
                                    }
                                    // wifi is reused here to hold the log message for the outcome.
                                    wifi = strs[15];
                                } else {
                                    wifi = strs[9];
                                }

                                Logger.debug(strs[2], wifi);
                            } else {
                                // Not due: the grown array is written back to the file, and the
                                // result of the write is not checked.
                                cachedObj.put(strs[7], cachedArray);
                                ReportCache.writeJsonFile(this.context, strs[3], cachedObj);
                            }
                        } catch (JSONException ex) {
                            // A JSON error while batching is logged; the last* fields already hold
                            // this entry's values.
                            Logger.warn(strings[2], strings[6], ex);
                        }
                    } catch (JSONException ex) {
                        // A JSON error while building the entry returns without a log. Any last*
                        // field set before the error keeps its new value.
                        return;
                    }

                }
            }
        } catch (Exception ex) {
            // Any other exception from a branch is logged with its stack trace.
            Logger.error(strings[2], strings[27], ex);
        } finally {
            // Runs on every exit from report(), including each early return and each caught
            // exception.
            this.finish();
        }

    }

    // Builds the string table.
    static {
        // 34 slots, filled in order from 0 to 33, one per pass of the outer loop.
        String[] table = new String[34];
        String encoded = "";
        // step selects the next switch case and slot is the index to write. The start value -1
        // sends the first pass to the default case, which writes slot 0.
        int step = -1;
        int slot = 0;

        decode:
        while (true) {
            // Each pass converts one input string. pending starts true only for a one-char string;
            // for longer strings the inner loop sets it before each char is processed.
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            boolean pending = length == 1;

            while (true) {
                if (pending) {
                    int counter = pos;

                    // Handles one char per entry: it is XOR-ed with one of five fixed keys chosen
                    // by its index mod 5, so index 7 uses the key of case 2.
                    while (true) {
                        char ch = chars[pos];
                        int key;
                        switch (counter % 5) {
                            case 0:
                                key = 15;
                                break;
                            case 1:
                                key = 66;
                                break;
                            case 2:
                                key = 45;
                                break;
                            case 3:
                                key = 110;
                                break;
                            default:
                                key = 62;
                        }

                        chars[pos] = (char) (ch ^ key);
                        ++counter;
                        // For a non-empty string the break always fires, so this loop handles
                        // exactly one char, and pos then moves to the next index.
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = counter;
                    pending = false;
                    continue;
                }

                // Once every char is processed, the result is interned and stored in slot, and
                // step and slot both advance by one for the next pass.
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
                            encoded = "";
                            step = 13;
                            slot = 14;
                            continue decode;
                        case 13:
                            table[slot] = decoded;
                            encoded = "";
                            step = 14;
                            slot = 15;
                            continue decode;
                        case 14:
                            table[slot] = decoded;
                            encoded = "";
                            step = 15;
                            slot = 16;
                            continue decode;
                        case 15:
                            table[slot] = decoded;
                            encoded = "";
                            step = 16;
                            slot = 17;
                            continue decode;
                        case 16:
                            table[slot] = decoded;
                            encoded = "";
                            step = 17;
                            slot = 18;
                            continue decode;
                        case 17:
                            table[slot] = decoded;
                            encoded = "";
                            step = 18;
                            slot = 19;
                            continue decode;
                        case 18:
                            table[slot] = decoded;
                            encoded = "";
                            step = 19;
                            slot = 20;
                            continue decode;
                        case 19:
                            table[slot] = decoded;
                            encoded = "";
                            step = 20;
                            slot = 21;
                            continue decode;
                        case 20:
                            table[slot] = decoded;
                            slot = 22;
                            encoded = "";
                            step = 21;
                            continue decode;
                        case 21:
                            table[slot] = decoded;
                            slot = 23;
                            step = 22;
                            encoded = "";
                            continue decode;
                        case 22:
                            table[slot] = decoded;
                            slot = 24;
                            step = 23;
                            encoded = "";
                            continue decode;
                        case 23:
                            table[slot] = decoded;
                            slot = 25;
                            step = 24;
                            encoded = "";
                            continue decode;
                        case 24:
                            table[slot] = decoded;
                            slot = 26;
                            step = 25;
                            encoded = "";
                            continue decode;
                        case 25:
                            table[slot] = decoded;
                            slot = 27;
                            step = 26;
                            encoded = "";
                            continue decode;
                        case 26:
                            table[slot] = decoded;
                            slot = 28;
                            step = 27;
                            encoded = "";
                            continue decode;
                        case 27:
                            table[slot] = decoded;
                            slot = 29;
                            step = 28;
                            encoded = "";
                            continue decode;
                        case 28:
                            table[slot] = decoded;
                            slot = 30;
                            step = 29;
                            encoded = "";
                            continue decode;
                        case 29:
                            table[slot] = decoded;
                            slot = 31;
                            step = 30;
                            encoded = "";
                            continue decode;
                        case 30:
                            table[slot] = decoded;
                            slot = 32;
                            step = 31;
                            encoded = "";
                            continue decode;
                        case 31:
                            table[slot] = decoded;
                            slot = 33;
                            step = 32;
                            encoded = "";
                            continue decode;
                        case 32:
                            table[slot] = decoded;
                            // The last case stores slot 33 and then publishes the table. tag must
                            // be assigned after this line because it reads from strings.
                            strings = table;
                            tag = strings[16];
                            enabled = false;
                            debugEnabled = false;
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
