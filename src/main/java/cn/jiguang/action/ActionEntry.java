package cn.jiguang.action;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import cn.jiguang.api.JAction;
import cn.jiguang.bootstrap.StateHolder;
import cn.jiguang.core.SdkConstants;
import cn.jiguang.core.protocol.packet.StatusResponse;

import java.nio.ByteBuffer;

/**
 * The core's own action (registered under SdkConstants.DEFAULT_ACTION_ID): it answers the heartbeat's
 * status, keeps the heartbeat alarm set while the link is up, and takes heartbeat settings and run requests.
 */
public class ActionEntry implements JAction {
    /**
     * The only command this action claims through isSupportedCMD; it has the same value as
     * NetworkGate.HEARTBEAT.
     */
    static final int HEARTBEAT = 2;
    private Binder binder;

    /**
     * A heartbeat that got no answer is passed to the core's handler as message 1022. Time-outs of
     * other commands, or any time-out before the handler exists, are dropped.
     */
    @Override
    public void dispatchTimeOutMessage(Context context, long connection, long requestId, int command) {
        Handler handler = StateHolder.getInstance().getHandler();
        if (command == HEARTBEAT && handler != null) {
            handler.sendEmptyMessage(1022);
        }
    }

    @Override
    public long dispatchMessage(Context context, long connection, int command, Object head, ByteBuffer body) {
        // The answer goes to StateHolder with the connection it arrived on. The request id
        // returned is read from the packet head.
        StatusResponse response = new StatusResponse(head, body);
        StateHolder.getInstance().handleResponse(response, connection);
        return response.getRid();
    }

    @Override
    public synchronized IBinder getBinderByType(String type) {
        // Made once and returned for every type. The method is synchronized so that concurrent
        // first calls share one instance.
        if (binder == null) {
            binder = new Binder();
        }
        return binder;
    }

    @Override
    public boolean isSupportedCMD(int command) {
        return command == HEARTBEAT;
    }

    // Running the core: connect when there is no connection, else check the link with a heartbeat.
    @Override
    public void onActionRun(Context context, long connection, Bundle data, Object handler) {
        // A handler of any other type, or null, makes this a no-op.
        if (handler instanceof Handler) {
            ((Handler) handler).sendEmptyMessage(connection == 0 ? 1011 : 1005);
        }
    }

    // Connected: set the heartbeat alarm and the normal run mode; heartbeat answered: set the alarm again.
    @Override
    public void onEvent(Context context, long connection, int event) {
        Handler handler = StateHolder.getInstance().getHandler();
        // Events that arrive before StateHolder has a handler are dropped, not queued.
        if (handler == null) {
            return;
        }
        if (event == 1) {
            handler.sendEmptyMessage(1001);
        } else if (event == 19) {
            handler.sendEmptyMessage(1031);
        }
    }

    @Override
    public String getSdkVersion() {
        return SdkConstants.sdkVersion;
    }

    // A bundle is a heartbeat setting (StateHolder.handleConfig); the heartbeat alarm sends an empty one.
    @Override
    public void handleMessage(Context context, long connection, Object message) {
        if (message instanceof Bundle) {
            StateHolder.getInstance().handleConfig((Bundle) message);
        }
    }
}
