/*
 * Queued by onStart, this runs checkSession on the tracker's worker thread to decide whether the
 * activity start opens a new session.
 */
package cn.jiguang.pagestat;

import android.content.Context;

final class SessionStartTask implements Runnable {
    final PageSessionTracker owner;
    final Context context;

    SessionStartTask(PageSessionTracker owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        PageSessionTracker.checkSession(owner, context);
    }
}
