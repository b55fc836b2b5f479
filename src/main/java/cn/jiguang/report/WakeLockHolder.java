/*
 * Keeps one process-wide wake lock reference. Get and set are each synchronized, but a get
 * followed by a set is not a single atomic step.
 */
package cn.jiguang.report;

import android.os.PowerManager;

// Holds the one wake lock ActionUtil acquires and releases.
public final class WakeLockHolder {
    private static final WakeLockHolder instance = new WakeLockHolder();
    private PowerManager.WakeLock wakeLock;

    private WakeLockHolder() {
    }

    public static WakeLockHolder getInstance() {
        return instance;
    }

    public synchronized PowerManager.WakeLock getWakeLock() {
        return wakeLock;
    }

    public synchronized void setWakeLock(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }
}
