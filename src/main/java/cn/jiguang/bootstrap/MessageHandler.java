/*
 * Handles messages on the given Looper for one StateHolder owner. If a message's bundle carries an
 * action id other than SdkConstants.selfAction, the bundle is forwarded to ActionDispatcher and
 * message.what is ignored. Otherwise message.what picks a local step: alarm scheduling, reporting,
 * destroy, heartbeats, connection callbacks into StateHolder's static methods, and request send,
 * reply, resend and complete through the RequestManager singleton. Codes 1006 and 1007 post
 * delayed 1011 and 1010 messages back to this same handler. Any exception is logged with the
 * message and not rethrown, so the looper thread keeps running.
 */
package cn.jiguang.bootstrap;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.app.report.ReportHelper;
import cn.jiguang.core.SdkConstants;
import cn.jiguang.action.ActionDispatcher;
import cn.jiguang.action.DeviceInfo;
import cn.jiguang.action.DispatchClient;
import cn.jiguang.device.ActionUtil;
import cn.jiguang.device.StringUtils;
import cn.jiguang.log.Logger;

final class MessageHandler extends Handler {
    /**
     * Every case reads owner.context or passes owner to StateHolder, so it must be set before the
     * first message arrives.
     */
    final StateHolder owner;
    /**
     * Fifteen strings set once by the static block. Slot 5 is the first argument of every log
     * call, slot 1 is the bundle key for the action id, and slot 7 is the key for the long value
     * read by the connection and reply cases.
     */
    static final String[] labels;

    public MessageHandler(StateHolder owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        Logger.debug(labels[5], labels[4] + message.toString());
        try {
            // Starts empty so that a message without a bundle falls through to the switch on
            // message.what.
            String actionId = "";
            Bundle data = message.getData();
            if (data != null) {
                // If the key is absent, getString returns null, which replaces the empty default.
                actionId = data.getString(labels[1]);
            }
            // A non-empty foreign action id wins over message.what. For example, what=1002 with
            // another action's id is forwarded and never reaches ReportHelper.
            if (!StringUtils.isEmpty(actionId) && !actionId.equals(SdkConstants.selfAction)) {
                ActionDispatcher.sendMessage(this.owner.context, actionId, data);
            } else {
                switch (message.what) {
                    case 1001:
                        Logger.info(labels[5], labels[8]);
                        // The alarm is scheduled with the application context, not the owner's
                        // context, before the run mode is set to DEFAULT.
                        ActionUtil.scheduleAlarm(this.owner.context.getApplicationContext());
                        DispatchClient.setRunMode(this.owner.context, ChannelType.DEFAULT);
                        break;
                    case 1002:
                        ReportHelper.report(this.owner.context);
                        break;
                    case 1003:
                        this.owner.onDestroy();
                        break;
                    case 1004:
                        // The flag is true here and false for 1005; its meaning is defined in
                        // StateHolder.sendHeartbeat.
                        StateHolder.sendHeartbeat(this.owner, true);
                        break;
                    case 1005:
                        StateHolder.sendHeartbeat(this.owner, false);
                        break;
                    case 1006:
                        // Debounce: pending 1011 and 1010 messages are dropped and one 1011 is
                        // posted for 3000 ms later. Five 1006 messages 1 s apart therefore cause a
                        // single tryStart 3 s after the last one.
                        removeMessages(1011);
                        removeMessages(1010);
                        sendEmptyMessageDelayed(1011, 3000);
                        break;
                    case 1007:
                        // Earlier 1010 messages are not removed, so two 1007 messages give two
                        // releaseExecutor calls. A 1006 that arrives within the 200 ms cancels
                        // both.
                        sendEmptyMessageDelayed(1010, 200);
                        break;
                    case 1010:
                        // owner.executor is read when 1010 is handled, not when 1007 was posted.
                        StateHolder.releaseExecutor(this.owner, this.owner.executor);
                        break;
                    case 1011:
                        this.owner.tryStart();
                        break;
                    case 1022:
                        StateHolder.onHeartbeatTimeout(this.owner);
                        break;
                    case 1031:
                        ActionUtil.scheduleAlarm(this.owner.context.getApplicationContext());
                        break;
                    case 1032:
                        DeviceInfo.getInstance().refresh(this.owner.context);
                        break;
                    case 7301:
                        // Message.getData creates an empty bundle when none was attached, so a
                        // missing key gives 0 for getLong here and in the next three cases.
                        StateHolder.onConnected(this.owner, message.getData().getLong(labels[7]));
                        break;
                    case 7303:
                        StateHolder.onDisconnected(this.owner, message.getData().getLong(labels[7]));
                        break;
                    case 7304:
                        StateHolder.onHeartbeatResponse(this.owner, message.getData().getLong(labels[7]));
                        break;
                    case 7306:
                        // arg2 carries a second value beside the bundle's long, and both go to
                        // onConnectionError.
                        StateHolder.onConnectionError(this.owner, message.getData().getLong(labels[7]), message.arg2);
                        break;
                    case 7307:
                        // Only clears the shared in-progress flag in SendState.
                        SendState.inProgress.set(false);
                        break;
                    case 7401:
                        Bundle request = message.getData();
                        if (request == null) {
                            Logger.error(labels[5], labels[6]);
                            break;
                        }
                        // The byte array, string and int are read with keys in slots 12, 10 and
                        // 13. Absent keys reach send as null, null and 0.
                        RequestManager.getInstance().send(request.getByteArray(labels[12]), request.getString(labels[10]), request.getInt(labels[13]));
                        break;
                    case 7402:
                        Bundle reply = message.getData();
                        if (reply == null) {
                            Logger.error(labels[5], labels[3]);
                            break;
                        }
                        // message.obj is passed on unchecked; handleReply decides what to do with
                        // its type.
                        RequestManager.getInstance().handleReply(reply.getLong(labels[7]), reply.getString(labels[10]), message.obj);
                        break;
                    case 7403:
                        // The Request for 7403 and 7404 comes from message.obj, not from the
                        // bundle. A null or non-Request object is logged as a warning and dropped.
                        if (message.obj == null) {
                            Logger.warn(labels[5], labels[2]);
                            break;
                        } else if (message.obj instanceof Request) {
                            RequestManager.getInstance().resend((Request) message.obj);
                            break;
                        } else {
                            Logger.warn(labels[5], labels[11]);
                            break;
                        }
                    case 7404:
                        if (message.obj == null) {
                            Logger.warn(labels[5], labels[14]);
                            break;
                        } else if (message.obj instanceof Request) {
                            RequestManager.getInstance().complete((Request) message.obj);
                            break;
                        } else {
                            Logger.warn(labels[5], labels[0]);
                            break;
                        }
                    default:
                        // An unknown code is logged with its number and otherwise ignored.
                        Logger.warn(labels[5], labels[9] + message.what);
                        break;
                }
            }
        } catch (Exception e) {
            // Catching Exception stops a bad message, such as one with a missing bundle value,
            // from ending the looper thread.
            Logger.error(labels[5], message.toString(), e);
        }
    }

    // Decodes the obfuscated string table.
    static {
        // Slots are filled in fixed order. The first pass has step -1, takes default and writes
        // slot 0. Each case k then writes slot k+1 and advances step, until case 13 writes slot 14
        // and publishes the array.
        String[] result = new String[15];
        String encoded = "";
        int step = -1;
        int slot = 0;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int pending;
            if (length == 1) {
                pending = 1;
            } else {
                pending = 0;
            }
            while (true) {
                if (pending != 0) {
                    int keyIndex = pos;
                    while (true) {
                        char ch = chars[pos];
                        int mod = keyIndex % 5;
                        // Each char is XORed with one of five constants chosen by its index mod 5,
                        // one char per pass of the loop, so the key repeats every five characters.
                        chars[pos] = (char) (ch ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 64 : 106 : 82 : 71 : 113));
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = keyIndex;
                    pending = 0;
                    continue;
                }
                if (length <= pos) {
                    String decoded = new String(chars).intern();
                    switch (step) {
                        case 0:
                            result[slot] = decoded;
                            encoded = "";
                            slot = 2;
                            step = 1;
                            continue outer;
                        case 1:
                            result[slot] = decoded;
                            encoded = "";
                            slot = 3;
                            step = 2;
                            continue outer;
                        case 2:
                            result[slot] = decoded;
                            encoded = "";
                            slot = 4;
                            step = 3;
                            continue outer;
                        case 3:
                            result[slot] = decoded;
                            encoded = "";
                            step = 4;
                            slot = 5;
                            continue outer;
                        case 4:
                            result[slot] = decoded;
                            encoded = "";
                            slot = 6;
                            step = 5;
                            continue outer;
                        case 5:
                            result[slot] = decoded;
                            encoded = "";
                            slot = 7;
                            step = 6;
                            continue outer;
                        case 6:
                            result[slot] = decoded;
                            encoded = "";
                            slot = 8;
                            step = 7;
                            continue outer;
                        case 7:
                            result[slot] = decoded;
                            encoded = "";
                            slot = 9;
                            step = 8;
                            continue outer;
                        case 8:
                            result[slot] = decoded;
                            encoded = "";
                            step = 9;
                            slot = 10;
                            continue outer;
                        case 9:
                            result[slot] = decoded;
                            encoded = "";
                            step = 10;
                            slot = 11;
                            continue outer;
                        case 10:
                            result[slot] = decoded;
                            encoded = "";
                            step = 11;
                            slot = 12;
                            continue outer;
                        case 11:
                            result[slot] = decoded;
                            encoded = "";
                            step = 12;
                            slot = 13;
                            continue outer;
                        case 12:
                            result[slot] = decoded;
                            slot = 14;
                            encoded = "";
                            step = 13;
                            continue outer;
                        case 13:
                            result[slot] = decoded;
                            // labels is assigned only here, after all 15 slots are set, so the
                            // final field is written exactly once.
                            labels = result;
                            break outer;
                        default:
                            result[slot] = decoded;
                            encoded = "";
                            step = 0;
                            slot = 1;
                            continue outer;
                    }
                }
                pending = 1;
            }
        }
    }
}
