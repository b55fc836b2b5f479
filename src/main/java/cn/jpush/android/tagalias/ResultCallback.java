package cn.jpush.android.tagalias;

import android.content.Context;

import cn.jiguang.api.SdkType;
import cn.jiguang.bootstrap.StateHolder;
import cn.jiguang.log.Logger;
import cn.jpush.android.api.ErrorCode;
import cn.jpush.android.service.TagAliasOperator;
import cn.jpush.protocol.TagAliasCommand;

/**
 * Sends the tag and alias commands through the core, which follows each until the push server answers it by
 * its request id (the answer comes as a ResponseAction to ResponseSender) or it times out (onTimeout), and
 * passes the outcome to the request's caller.
 */
public final class ResultCallback {
    private static final String TAG = "ResultCallback";
    private static ResultCallback instance;
    private final Context context;

    private ResultCallback(Context context) {
        this.context = context;
    }

    public static synchronized ResultCallback getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Rebuilt for a different application context, as ServiceHelper is.
        if (instance == null || instance.context != app) {
            instance = new ResultCallback(app);
        }
        return instance;
    }

    // The core waits timeoutMs for each of its sends before it sends again or gives up.
    public void sendRequest(TagAliasCommand command, int timeoutMs) {
        Logger.debug(TAG, "send request " + command.getRid());
        // Passed to the core in seconds, rounded down: 2500 ms becomes 2, and anything under 1000
        // ms becomes 0.
        StateHolder.sendData(command.toByteArray(), SdkType.JPUSH.name(), timeoutMs / 1000);
    }

    public void onTimeout(long rid) {
        Logger.info(TAG, "request " + rid + " timed out");
        // Goes through the same one-shot path, so a server answer arriving later is dropped.
        TagAliasOperator.getInstance().onResult(rid, ErrorCode.TIMEOUT);
    }

    /**
     * Package-private, so server answers enter only through ResponseSender.
     */
    void onResponse(long rid, int code) {
        TagAliasOperator.getInstance().onResult(rid, code);
    }
}
