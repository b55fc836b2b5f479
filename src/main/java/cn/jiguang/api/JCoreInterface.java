package cn.jiguang.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.concurrent.atomic.AtomicLong;

import cn.jiguang.config.CoreConfig;
import cn.jiguang.core.SdkConstants;

/**
 * What the core gives the modules packed with it (push): the app key, whether the app runs in debug mode,
 * and the request ids that match the push server's answers to their requests.
 */
public final class JCoreInterface {
    // seeded with the start time so that ids of an earlier run are not used again
    private static final AtomicLong lastRid = new AtomicLong(System.currentTimeMillis());

    private JCoreInterface() {
    }

    public static String getAppKey() {
        return CoreConfig.getAppKey();
    }

    // The app is built debuggable.
    public static boolean getDebugMode() {
        Context context = SdkConstants.appContext;
        // Returns false rather than throwing while the application context is not set yet.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static long getNextRid() {
        // Ids are unique across threads and always increase within a process. The first one is the
        // start time in ms plus 1.
        return lastRid.incrementAndGet();
    }
}
