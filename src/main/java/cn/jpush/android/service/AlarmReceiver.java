package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jiguang.action.ActionDispatcher;
import cn.jiguang.bootstrap.StateHolder;
import cn.jiguang.core.SdkConstants;

/**
 * The heartbeat alarm (ActionUtil.scheduleAlarm): while the channel is up it asks the core for a heartbeat
 * (an empty heartbeat setting to the core's action); otherwise it starts the push service again.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (StateHolder.isRunning()) {
            ActionDispatcher.sendMessage(context, SdkConstants.DEFAULT_ACTION_ID, new Bundle());
        } else {
            // Restarting through startIntent asks for the channel to be up again, not only for the
            // service to be running.
            context.startService(PushService.startIntent(context));
        }
    }
}
