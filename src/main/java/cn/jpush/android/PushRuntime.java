package cn.jpush.android;

import android.content.Context;

import cn.jiguang.bootstrap.StateHolder;

/**
 * The push module's state as a caller sees it.
 */
public final class PushRuntime {
    // The category of the module's broadcasts: the app's package name, so only this app's receivers match.
    public static String category;

    private PushRuntime() {
    }

    // Ready once the push service is connected to the push server.
    public static boolean isReady(Context context) {
        // Set on every check. TagAliasOperator.init adds this category to its filter, so this or
        // ServiceHelper.getInstance must run before it.
        category = context.getPackageName();
        return StateHolder.isRunning();
    }
}
