package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;

/**
 * Passes the push intents the service gets on to the app's own receivers: a copy limited to the app's
 * package, with the package as its category.
 */
public final class IntentDispatcher {
    private static final IntentDispatcher instance = new IntentDispatcher();

    private IntentDispatcher() {
    }

    public static IntentDispatcher getInstance() {
        return instance;
    }

    public void dispatch(Context context, Intent intent) {
        Intent copy = new Intent(intent);
        // Cleared so the copy is matched by action and category rather than sent back to the
        // original component.
        copy.setComponent(null);
        copy.setPackage(context.getPackageName());
        // The same category TagAliasOperator.init filters on through PushRuntime.category.
        copy.addCategory(context.getPackageName());
        context.sendBroadcast(copy);
    }
}
