package cn.jpush.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.jiguang.action.ActionDispatcher;
import cn.jiguang.api.SdkType;
import cn.jiguang.bootstrap.ChannelType;
import cn.jiguang.bootstrap.StateHolder;
import cn.jiguang.bootstrap.Startup;
import cn.jiguang.core.SdkConstants;
import cn.jpush.android.tagalias.ServiceActionHandler;

/**
 * The push service the host creates from the manifest. It sets the core going (StateHolder), registers the push
 * module's action, passes each start's extras to StateHolder.onAction and stops the core when destroyed.
 */
public class PushService extends Service {

    // The start that asks for the channel to be up (StateHolder.onAction reads the action under its key 21).
    static Intent startIntent(Context context) {
        return new Intent(context, PushService.class).putExtra(StateHolder.strings[21], ChannelType.a.name());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps an application context set earlier and fills it only while it is unset.
        if (SdkConstants.appContext == null) {
            SdkConstants.appContext = getApplicationContext();
        }
        // Always mirrored from appContext, so both fields name the same context.
        SdkConstants.context = SdkConstants.appContext;
        Startup.prepareDirectory(this);
        Startup.scheduleCheck();
        // ServiceInterface.sendTagAlias reaches the module through this JPUSH registration.
        ActionDispatcher.registerAction(SdkType.JPUSH.name(), ServiceActionHandler.class.getName());
        StateHolder holder = StateHolder.getInstance();
        holder.init(this);
        holder.setService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent. That becomes an empty Bundle, so onAction never
        // gets null.
        Bundle extras = intent == null ? null : intent.getExtras();
        StateHolder.getInstance().onAction(extras == null ? new Bundle() : extras);
        // The system recreates the service after killing it and then passes a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bound client gets the default action's binder, chosen by the intent's action.
        return ActionDispatcher.getBinder(SdkConstants.DEFAULT_ACTION_ID, intent.getAction());
    }

    @Override
    public void onDestroy() {
        // The core stops before the service's own teardown.
        StateHolder.getInstance().onDestroy();
        super.onDestroy();
    }
}
