package cn.jiguang.api;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import java.nio.ByteBuffer;

/**
 * One module of the SDK that ActionDispatcher hands connection events, inbound commands,
 * time-outs, messages and binder requests to.
 */
public interface JAction {

    void dispatchTimeOutMessage(Context context, long connection, long requestId, int command);

    long dispatchMessage(Context context, long connection, int command, Object head, ByteBuffer body);

    /**
     * ActionEntry returns the same binder whatever the type.
     */
    IBinder getBinderByType(String type);

    boolean isSupportedCMD(int command);

    /**
     * handler is untyped. ActionEntry acts only when it is an android.os.Handler.
     */
    void onActionRun(Context context, long connection, Bundle data, Object handler);

    void onEvent(Context context, long connection, int event);

    String getSdkVersion();

    /**
     * message is untyped. ActionEntry acts only on a Bundle.
     */
    void handleMessage(Context context, long connection, Object message);
}
