package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import cn.jiguang.log.Logger;
import cn.jpush.android.PushRuntime;
import cn.jpush.android.tagalias.ResultCallback;
import cn.jpush.android.tagalias.TagAliasHelper;

/**
 * The push module's work inside the service: the requests handed to its action and the core's events.
 */
public final class ServiceHelper {
    private static final String TAG = "ServiceHelper";
    // The binder the service gives bound clients, made on first use.
    public static IBinder binder;
    private static ServiceHelper instance;
    private final Context context;

    private ServiceHelper(Context context) {
        this.context = context;
    }

    public static synchronized ServiceHelper getInstance(Context context) {
        // Only the application context is kept, so the singleton holds no activity or service.
        Context app = context.getApplicationContext();
        // Rebuilt for a different application context, so it never keeps an old one.
        if (instance == null || instance.context != app) {
            instance = new ServiceHelper(app);
        }
        // the module's result broadcasts carry the app's package as their category
        PushRuntime.category = app.getPackageName();
        return instance;
    }

    // A request handed to the action runs on the core's handler thread, in turn with the core's own work.
    public void runAction(Bundle data, Handler handler) {
        // Without a handler the request runs at once on the caller's thread.
        if (handler == null) {
            handleBundle(data);
            return;
        }
        handler.post(() -> handleBundle(data));
    }

    public void handleBundle(Bundle data) {
        // Results reach TagAliasOperator through ResultCallback by request id.
        TagAliasHelper.processSetRequest(context, data, ResultCallback.getInstance(context));
    }

    // The push server answered a heartbeat: the channel the requests go through is up; the core keeps
    // the requests itself, so the module only notes it.
    public void handleEvent() {
        Logger.debug(TAG, "heartbeat answered, channel up");
    }
}
