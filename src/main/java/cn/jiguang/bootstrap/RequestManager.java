/*
 * One lazily made instance keeps each pending request in ActionStore under its request id. send
 * stores and transmits it, and transmit schedules a 7403 check after the request's timeout. resend
 * retransmits on that check until MAX_ATTEMPTS, while complete removes the request and cancels its
 * check.
 */
package cn.jiguang.bootstrap;

import android.os.Handler;
import android.os.Message;

import cn.jiguang.action.ActionDispatcher;
import cn.jiguang.core.action.ActionStore;
import cn.jiguang.core.protocol.packet.codec.PacketEncoder;
import cn.jiguang.core.protocol.packet.inbound.Command;
import cn.jiguang.log.Logger;
import cn.jiguang.service.Protocol;

/**
 * Sends requests on the handler's thread and follows each until the answer with its request id comes
 * (MessageHandler 7401 send, 7402 answer, 7403 no answer in time, 7404 done). A request unanswered after
 * MAX_ATTEMPTS sends is handed to the actions as a time-out.
 */
final class RequestManager {
    private static final String TAG = "RequestManager";
    static final int MAX_ATTEMPTS = 3;
    static final int DEFAULT_TIMEOUT_SECONDS = 10;
    private static RequestManager instance;

    private RequestManager() {
    }

    static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    void send(byte[] packet, String tag, int timeoutSeconds) {
        // A packet shorter than the common head has no command byte or request id for Request to
        // read, so it is dropped before anything is stored.
        if (packet == null || packet.length < Command.HEAD_LENGTH) {
            Logger.warn(TAG, "not a packet, dropped");
            return;
        }
        // A zero or negative timeout falls back to DEFAULT_TIMEOUT_SECONDS, so send(packet, tag,
        // 0) waits 10 seconds per attempt.
        Request request = new Request(packet, tag, timeoutSeconds > 0 ? timeoutSeconds : DEFAULT_TIMEOUT_SECONDS);
        ActionStore.getInstance().put(request.rid, request);
        transmit(request);
    }

    void handleReply(long rid, String tag, Object reply) {
        Object request = ActionStore.getInstance().get(rid);
        if (request instanceof Request) {
            complete((Request) request);
        } else {
            Logger.debug(TAG, "answer " + rid + " matches no request");
        }
    }

    void resend(Request request) {
        // Drops a stale 7403: once the request was completed or timed out below, the store no
        // longer holds this object.
        if (ActionStore.getInstance().get(request.rid) != request) {
            return;
        }
        // transmit counts each send first, so with MAX_ATTEMPTS 3 the request goes out three times
        // and the third check ends it, up to 3 × timeout in all.
        if (request.attempts >= MAX_ATTEMPTS) {
            ActionStore.getInstance().remove(request.rid);
            Logger.info(TAG, "no answer, timed out: " + request);
            ActionDispatcher.dispatchTimeOut(StateHolder.getInstance().context, request.rid, request.cmd);
            return;
        }
        transmit(request);
    }

    void complete(Request request) {
        Handler handler = StateHolder.getInstance().getHandler();
        if (handler != null) {
            handler.removeMessages(7403, request);
        }
        ActionStore.getInstance().remove(request.rid);
        Logger.debug(TAG, "answered: " + request);
    }

    private void transmit(Request request) {
        request.attempts++;
        long connection = NetworkGate.connection.get();
        byte[] packet = PacketEncoder.encode(request.packet, PacketEncoder.PLAIN);
        // With no connection nothing is sent, yet the attempt still counts and the check is still
        // scheduled.
        int sent = connection == 0 || packet == null ? -1 : Protocol.SendData(connection, packet, 3);
        Logger.debug(TAG, "sent " + request + " -> " + sent);
        Handler handler = StateHolder.getInstance().getHandler();
        handler.sendMessageDelayed(Message.obtain(handler, 7403, request), request.timeoutSeconds * 1000L);
    }
}
