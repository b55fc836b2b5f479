package cn.jiguang.wifi;

import android.content.Context;

/**
 * Runs the Wi-Fi and cell report (ReportTask under its own name) off the caller's thread.
 */
final class ReportThread extends Thread {
    private final Context context;

    ReportThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Each run builds a new task, passing ReportTask's shared tag and debug flag.
        new ReportTask(context, false, ReportTask.tag, true, ReportTask.debugEnabled).report();
    }
}
