package cn.jiguang.bootstrap;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import cn.jiguang.config.SharedPrefs;
import cn.jiguang.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the packets to send to the handler (MessageHandler 7401) while the channel is up and keeps them
 * while it is down, until it comes up again.
 */
final class RequestSender {
    private static final String TAG = "RequestSender";
    private static RequestSender instance;
    /**
     * Guarded by this.
     */
    private final List<Bundle> queue = new ArrayList<>();
    private Context context;
    private MessageHandler handler;
    private boolean up;

    private RequestSender() {
    }

    static synchronized RequestSender getInstance() {
        if (instance == null) {
            instance = new RequestSender();
        }
        return instance;
    }

    synchronized void init(Context context, MessageHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    void enqueue(byte[] data, String tag, int timeoutSeconds) {
        // MessageHandler reads these three keys; the packet goes in last so that it is what stays if the keys are one
        Bundle bundle = new Bundle();
        bundle.putInt(MessageHandler.labels[13], timeoutSeconds);
        bundle.putString(MessageHandler.labels[10], tag);
        bundle.putByteArray(MessageHandler.labels[12], data);
        synchronized (this) {
            // Before init the handler is null, so requests are kept.
            if (!up || handler == null) {
                queue.add(bundle);
                Logger.debug(TAG, "channel down, kept: " + queue.size());
                return;
            }
        }
        // Posted outside the lock.
        post(bundle);
    }

    synchronized void onConnected() {
        // up is set even when no drain starts, so later enqueues post directly.
        up = true;
        // Nothing is posted when the queue is empty or a drain is already running; the queue waits
        // for the next onConnected.
        if (queue.isEmpty() || !SendState.inProgress.compareAndSet(false, true)) {
            return;
        }
        for (Bundle bundle : queue) {
            post(bundle);
        }
        queue.clear();
        // Sent after all queued bundles, so it reaches the handler after them.
        handler.sendEmptyMessage(7307);
    }

    synchronized void onDisconnected() {
        up = false;
    }

    // Values the library gives along for later starts, kept in the preferences by their type.
    void put(String key, Object value) {
        if (value instanceof Integer) {
            SharedPrefs.putInt(context, key, (Integer) value);
        } else if (value instanceof Long) {
            SharedPrefs.putLong(context, key, (Long) value);
        } else if (value instanceof Boolean) {
            SharedPrefs.putBoolean(context, key, (Boolean) value);
        } else {
            // Any other type is kept as its text, so 1.5f becomes "1.5"; null is stored as null.
            SharedPrefs.putString(context, key, value == null ? null : value.toString());
        }
    }

    private void post(Bundle bundle) {
        Message message = Message.obtain(handler, 7401);
        message.setData(bundle);
        message.sendToTarget();
    }
}
