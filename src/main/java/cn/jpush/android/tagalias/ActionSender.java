package cn.jpush.android.tagalias;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.action.ReportCache;
import cn.jiguang.log.Logger;

/**
 * Reports what was done with a push message (e.g. 1002: its content was opened) through the report cache.
 */
public final class ActionSender {
    private static final String TAG = "ActionSender";

    private ActionSender() {
    }

    /**
     * On a JSONException the report is only logged and then dropped.
     */
    public static void send(String id, int result, Context context) {
        try {
            JSONObject report = new JSONObject();
            report.put("msg_id", id);
            report.put("result", result);
            // Whole seconds. For example, 123456789 ms becomes 123456.
            report.put("itime", System.currentTimeMillis() / 1000);
            ReportCache.cacheObject(context, report);
        } catch (JSONException e) {
            Logger.warn(TAG, "report not made: " + e.getMessage());
        }
    }
}
