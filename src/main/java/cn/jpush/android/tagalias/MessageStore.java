package cn.jpush.android.tagalias;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.log.Logger;
import cn.jpush.android.c.MessageCache;
import cn.jpush.android.data.PushMessage2;

/**
 * Reads the push messages handed to the service and keeps them in the message cache, which drops repeats.
 */
public final class MessageStore {
    private static final String TAG = "MessageStore";

    private MessageStore() {
    }

    // The message when its content is a JSON object, else null.
    public static PushMessage2 parse(Context context, String content, String type, String msgId, String source) {
        try {
            // Parsed only as a check; the original string is what gets kept.
            new JSONObject(content);
        } catch (JSONException e) {
            Logger.warn(TAG, "message " + msgId + " is not JSON: " + e.getMessage());
            return null;
        }
        return new PushMessage2(msgId, content, type, source);
    }

    public static void store(Context context, PushMessage2 message) {
        // A true result is taken to mean the id was seen before.
        if (MessageCache.enqueue(context, message)) {
            Logger.info(TAG, "message " + message.msgId + " was had before");
        }
    }
}
