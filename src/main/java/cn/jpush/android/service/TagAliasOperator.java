package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.jiguang.log.Logger;
import cn.jpush.android.PushRuntime;
import cn.jpush.android.api.TagAliasRequest;
import cn.jpush.android.tagalias.TagAliasHelper;

/**
 * Keeps the callers' tag and alias requests by request id and gives each its result: the push server's answer
 * or time-out (from ResultCallback) or a refusal the service broadcasts (TagAliasHelper.sendResultBroadcast).
 */
public final class TagAliasOperator {
    private static final String TAG = "TagAliasOperator";
    // The action and extras of TagAliasHelper's result broadcast, blank in this build.
    private static final String ACTION_RESULT = TagAliasHelper.strings[22];
    private static final String EXTRA_CODE = TagAliasHelper.strings[23];
    private static final String EXTRA_RID = TagAliasHelper.strings[24];
    private static final TagAliasOperator instance = new TagAliasOperator();

    /**
     * Concurrent because requests are added on callers' threads and removed where results arrive.
     */
    private final Map<Long, TagAliasRequest> requests = new ConcurrentHashMap<>();
    private Context registeredIn;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Read as an Object so a missing or non-int code is told apart from 0, which means
            // success.
            Object code = extras == null ? null : extras.get(EXTRA_CODE);
            // A missing rid reads as 0 and matches a request only if one was added under 0.
            long rid = intent.getLongExtra(EXTRA_RID, 0L);
            if (!(code instanceof Integer)) {
                Logger.warn(TAG, "result for request " + rid + " carries no code");
                return;
            }
            onResult(rid, (Integer) code);
        }
    };

    private TagAliasOperator() {
    }

    public static TagAliasOperator getInstance() {
        return instance;
    }

    public void addRequest(long rid, TagAliasRequest request) {
        requests.put(rid, request);
    }

    // Listens for the service's result broadcasts in the caller's application.
    public synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        // Skips registering the same receiver again with the same context.
        if (app == registeredIn) {
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION_RESULT);
        // PushRuntime.category must already be set by PushRuntime.isReady or
        // ServiceHelper.getInstance.
        filter.addCategory(PushRuntime.category);
        // From API 33 an export flag can be given. NOT_EXPORTED admits only this app's broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
        // Set only after registering succeeds, so a failed registration is tried again on the next
        // call.
        registeredIn = app;
    }

    // Gives the request with this id its result, once.
    public void onResult(long rid, int code) {
        // remove makes each result one-shot. A late answer after a timeout, or a second broadcast,
        // finds nothing.
        TagAliasRequest request = requests.remove(rid);
        if (request == null) {
            Logger.debug(TAG, "no request waits for " + rid);
            return;
        }
        Logger.info(TAG, "request " + rid + " -> " + code);
        // The callback runs on whichever thread delivered the result.
        request.callback.gotResult(code, request.alias, request.tags);
    }
}
