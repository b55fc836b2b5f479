package cn.jiguang.collect.settings;

import cn.jiguang.api.MultiSpHelper;
import cn.jiguang.core.SdkConstants;

/**
 * Settings of the Wi-Fi and cell report, kept with the library's shared values.
 */
public final class ReportSettings {
    private static final String KEY_REPORT_INTERVAL = "collect_report_interval";
    // An hour between two uploads of the collected Wi-Fi and cell data unless set otherwise.
    private static final long DEFAULT_REPORT_INTERVAL = 60 * 60 * 1000L;

    private ReportSettings() {
    }

    // Least time (ms) between two uploads of the collected data.
    public static long getReportInterval() {
        // Read on every call, so a stored change applies at the next check.
        return MultiSpHelper.getLong(SdkConstants.context, KEY_REPORT_INTERVAL, DEFAULT_REPORT_INTERVAL);
    }
}
