package cn.jiguang.action;

import android.content.Context;
import android.os.Message;

import cn.jiguang.bootstrap.ChannelType;
import cn.jiguang.bootstrap.NetworkGate;
import cn.jiguang.log.Logger;

/**
 * The channel's state (a up, b down) and run mode (b suspends the retries), and the delivery of messages
 * that concern one connection: they go through only while that connection is the current one and up.
 */
public final class DispatchClient {
    private static final String TAG = "DispatchClient";
    private static volatile ChannelType runMode = ChannelType.DEFAULT;
    /**
     * Starts down, so send drops every message until notifyState reports the channel up (a).
     */
    private static volatile ChannelType state = ChannelType.b;

    private DispatchClient() {
    }

    public static boolean isSuspended() {
        return runMode == ChannelType.b;
    }

    public static void setRunMode(Context context, ChannelType mode) {
        runMode = mode;
        Logger.debug(TAG, "run mode " + mode);
    }

    public static void notifyState(Context context, ChannelType channelState) {
        state = channelState;
        Logger.debug(TAG, "channel " + channelState);
    }

    public static void send(Message message, long connection) {
        // Both checks are needed. A message for an earlier connection is dropped even while a
        // newer connection is up.
        if (state == ChannelType.a && connection == NetworkGate.connection.get()) {
            message.sendToTarget();
        } else {
            Logger.debug(TAG, "connection " + connection + " is gone, message " + message.what + " dropped");
            // The message goes back to the pool, so the caller must not touch it after send.
            message.recycle();
        }
    }
}
