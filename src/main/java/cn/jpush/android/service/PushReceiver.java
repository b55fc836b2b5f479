package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the push service again on the broadcasts it is registered for (boot, network change, user present,
 * and the library's own).
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the service already runs, this only delivers another onStartCommand.
        context.startService(PushService.startIntent(context));
    }
}
