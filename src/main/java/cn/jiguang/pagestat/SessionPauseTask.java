/*
 * Queued by onPause, this runs saveSession on the worker thread so the record for the still-open
 * page is persisted.
 */
package cn.jiguang.pagestat;

import android.content.Context;

final class SessionPauseTask implements Runnable {
    final PageSessionTracker owner;
    final Context context;

    SessionPauseTask(PageSessionTracker owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        PageSessionTracker.saveSession(owner, context);
    }
}
