package cn.jpush.android.tagalias;

import android.content.Context;

import cn.jiguang.api.JResponse;
import cn.jpush.protocol.ResponseAction;

/**
 * Passes the push server's answer (command 3) to the request it answers.
 */
public final class ResponseSender {

    private ResponseSender() {
    }

    // Returns the request id answered, which the core marks done.
    public static long handleResponse(Context context, long connection, JResponse response) {
        // The cast holds only for command 3 answers; any other response throws ClassCastException.
        ResponseAction answer = (ResponseAction) response;
        // The caller's callback runs before the id goes back to the core.
        ResultCallback.getInstance(context).onResponse(answer.getRid(), answer.getCode());
        return answer.getRid();
    }
}
