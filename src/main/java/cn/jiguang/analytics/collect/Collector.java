package cn.jiguang.analytics.collect;

import android.content.Context;

import cn.jiguang.core.report.ReportManager;
import cn.jiguang.report.StatsReporter;

/**
 * Sends the statistics kept while offline once the push channel is up.
 */
public final class Collector {
    private Collector() {
    }

    /**
     * Runs on ReportManager's executor, not the caller's thread. The context is held until the
     * task runs.
     */
    public static void onConnected(final Context context) {
        ReportManager.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                StatsReporter.flush(context);
            }
        });
    }
}
