package cn.jiguang.core.report;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the reports made while the service is up on their own thread; release (when the service stops)
 * drops the ones not yet run.
 */
public final class ReportManager {
    private static final ReportManager instance = new ReportManager();
    private ExecutorService executor;

    private ReportManager() {
    }

    public static ReportManager getInstance() {
        return instance;
    }

    public synchronized void submit(Runnable report) {
        if (executor == null) {
            // Made lazily, so a submit after release starts a new thread.
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(report);
    }

    public synchronized void release() {
        if (executor != null) {
            // Interrupts the running report and drops the queued ones. Nulling lets the next
            // submit start afresh.
            executor.shutdownNow();
            executor = null;
        }
    }
}
