package cn.jiguang.action;

import android.content.Context;

import org.json.JSONArray;

/**
 * Merges the actions into the report cache and reports it, on ReportCache's executor.
 */
final class CacheTask implements Runnable {
    private final Context context;
    private final JSONArray actions;
    private final String requestType;

    /**
     * The arguments are kept as given and passed unchanged to ReportCache.processReports when the
     * task runs.
     */
    CacheTask(Context context, JSONArray actions, String requestType) {
        this.context = context;
        this.actions = actions;
        this.requestType = requestType;
    }

    @Override
    public final void run() {
        ReportCache.processReports(context, actions, requestType);
    }
}
