/*
 * Queued by onPageStop, this runs saveSession on the tracker's worker thread, writing the new page
 * record into the cached session JSON.
 */
package cn.jiguang.pagestat;

import android.content.Context;

final class PageStopTask implements Runnable {
    final PageSessionTracker owner;
    final Context context;

    PageStopTask(PageSessionTracker owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        PageSessionTracker.saveSession(owner, context);
    }
}
