package cn.jiguang.action;

/**
 * Receives the result of ReportCache.cacheAndReport: 0 when the report was accepted, -1 otherwise.
 */
public interface ReportCallback {
    /**
     * Only this code is passed back, not the report, so a caller that needs the report must keep
     * it.
     */
    void onResult(int code);
}
