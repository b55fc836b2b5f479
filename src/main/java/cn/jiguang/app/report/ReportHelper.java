/*
 * Submits device-info reporting to ReportManager as a task so report returns at once; the captured
 * context is used only when the task runs.
 */
package cn.jiguang.app.report;

import android.content.Context;

import cn.jiguang.cache.DeviceInfoReporter;
import cn.jiguang.core.report.ReportManager;

/**
 * Reports the device's information off the handler's thread.
 */
public final class ReportHelper {
    private ReportHelper() {
    }

    public static void report(final Context context) {
        ReportManager.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                DeviceInfoReporter.reportDeviceInfo(context);
            }
        });
    }
}
