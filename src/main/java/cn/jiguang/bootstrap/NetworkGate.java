package cn.jiguang.bootstrap;

import android.content.Context;
import android.os.Message;

import cn.jiguang.action.ActionDispatcher;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.config.CoreConfig;
import cn.jiguang.core.protocol.packet.codec.PacketEncoder;
import cn.jiguang.core.protocol.packet.inbound.Command;
import cn.jiguang.device.ActionUtil;
import cn.jiguang.log.Logger;
import cn.jiguang.service.Protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The connection task StateHolder runs: connects to the push server, reads its packets until the link
 * ends, and hands each outcome to StateHolder through MessageHandler (7301 connected, 7303 disconnected,
 * 7304 heartbeat answered, 7306 error); every packet also goes to ActionDispatcher.dispatchCommand.
 * The server is the one the setting {@value #SERVER_SETTING} names ("host:port", a system property).
 * A device with no uid yet registers on the new connection before it counts as connected (see register).
 */
public final class NetworkGate implements Runnable {
    public static final String SERVER_SETTING = "jpush.server";
    static final int REGISTER = 1;
    static final int HEARTBEAT = 2;
    private static final int CONNECT_TIMEOUT_SECONDS = 10;
    private static final String TAG = "NetworkGate";

    /**
     * Handle of the connection that is up and registered, or 0 if none. It is cleared only by
     * compareAndSet, so a newer connection's handle is never wiped.
     */
    public static final AtomicLong connection = new AtomicLong(0L);
    /**
     * Set while a link is ending or after stop. Cleared only when a new link comes up.
     */
    public static final AtomicBoolean closing = new AtomicBoolean(false);

    private final Context context;
    private final MessageHandler handler;
    /**
     * True from construction until run returns or stop is called, so isRunning is true even before
     * the thread starts.
     */
    private volatile boolean running = true;
    private volatile boolean stopped;
    /**
     * The handle this task opened. It lets stop close the handle before it is published in
     * connection.
     */
    private volatile long own;

    NetworkGate(Context context, MessageHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            // A task stopped before it starts never connects.
            if (!stopped) {
                connectAndRead();
            }
        } finally {
            running = false;
        }
    }

    private void connectAndRead() {
        String server = System.getProperty(SERVER_SETTING, "");
        // The port is what follows the last colon, so "h:7000" gives host "h" and port 7000. An
        // empty setting, or one with nothing before the colon, fails without a connect.
        int colon = server.lastIndexOf(':');
        long handle = colon > 0 ? Protocol.Connect(server.substring(0, colon), parsePort(server.substring(colon + 1)), CONNECT_TIMEOUT_SECONDS) : -1L;
        if (handle <= 0) {
            Logger.warn(TAG, "cannot connect to " + SERVER_SETTING + "=" + server);
            fail((int) handle);
            return;
        }
        // own is written before stopped is read, and stop writes stopped before reading own. A
        // stop that races this point is therefore caught by one side or the other.
        own = handle;
        if (stopped) {
            Protocol.Close(handle);
            return;
        }
        // Registration happens only for a device without a uid. Its failure is reported like a
        // failed connect, so a retry follows.
        if (!CoreConfig.isReady() && !register(handle)) {
            Logger.warn(TAG, "registration failed on connection " + handle);
            Protocol.Close(handle);
            fail(-1);
            return;
        }
        // Reset and publish before 7301, so the handler sees the new connection when it learns of
        // it.
        closing.set(false);
        connection.set(handle);
        post(7301, handle, 0);
        byte[] packet;
        // The loop ends on stop or when no packet comes. stopped is checked only between packets.
        while (!stopped && (packet = Protocol.RecvPacket(handle)) != null) {
            ByteBuffer buffer = ByteBuffer.wrap(packet);
            Command command = new Command(buffer);
            Logger.debug(TAG, "received " + command);
            if (command.getCmd() == HEARTBEAT) {
                post(7304, handle, 0);
            }
            // Command consumes the head from buffer, so the slice holds only the body.
            ActionDispatcher.dispatchCommand(context, command, buffer.slice());
        }
        closing.set(true);
        Protocol.Close(handle);
        // Only clears the value if it is still this handle, so a newer connection is kept.
        connection.compareAndSet(handle, 0L);
        // No 7303 after a stop, so a stopped task schedules no retry.
        if (!stopped) {
            post(7303, handle, 0);
        }
    }

    // A failed connection: the error, then the loss, which schedules the retry.
    private void fail(int code) {
        post(7306, 0L, code);
        if (!stopped) {
            post(7303, 0L, 0);
        }
    }

    /*
     * Registers the device with the push server and keeps what the answer gives. The request is the common head
     * (command 1, uid 0) with the udid as its body, a U16 byte count and its UTF-8 bytes; the answer's body is
     * the U16 code (0: registered), the U64 uid, the token (U16 byte count and UTF-8 bytes) and the U64
     * registration time (ms). False when it can't be sent, no answer comes, or the answer refuses.
     */
    private boolean register(long handle) {
        byte[] udid = ActionUtil.getUdid(context).getBytes(StandardCharsets.UTF_8);
        OutputDataUtil out = new OutputDataUtil(Command.HEAD_LENGTH + 2 + udid.length);
        // Placeholder for the total length, which is patched in at the end.
        out.writeU16(0);
        // Layout: the command byte at offset 3 and the U64 at offset 16, which is where Request
        // reads them. The request id is 0 here.
        out.writeU8(4);
        out.writeU8(REGISTER);
        out.writeU64(0L);
        out.writeU32(0);
        out.writeU64(0L);
        out.writeU16(udid.length);
        out.writeByteArray(udid);
        // The total length counts the length field itself. A 10-byte udid gives 2+1+1+8+4+8+2+10 =
        // 36.
        out.writeU16At(out.current(), 0);
        byte[] packet = PacketEncoder.encode(out.toByteArray(), PacketEncoder.PLAIN);
        // A send that reports 0 or less skips the read and counts as no answer.
        byte[] answer = Protocol.SendData(handle, packet, CONNECT_TIMEOUT_SECONDS) > 0 ? Protocol.RecvPacket(handle) : null;
        if (answer == null) {
            return false;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(answer);
            // The code is read only when the command matches; any nonzero code is a refusal.
            if (new Command(buffer).getCmd() != REGISTER || buffer.getShort() != 0) {
                return false;
            }
            long uid = buffer.getLong();
            // Masked so that counts from 32768 to 65535 do not turn negative.
            byte[] token = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(token);
            long time = buffer.getLong();
            // These are stored even when the uid is 0, although false is returned then.
            CoreConfig.setToken(new String(token, StandardCharsets.UTF_8));
            CoreConfig.setTimestamp(time);
            CoreConfig.setUid(uid);
            Logger.info(TAG, "registered: uid " + uid);
            return uid != 0L;
        } catch (BufferUnderflowException e) {
            return false;
        }
    }

    /**
     * Anything that is not a number gives -1, which is passed to Connect.
     */
    private static int parsePort(String port) {
        try {
            return Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // MessageHandler reads the connection under its label 7 and an error code in arg2.
    private void post(int what, long handle, int code) {
        // arg2 is 0 when there is no error; the handle is 0 for a failed connect.
        Message message = Message.obtain(handler, what);
        message.arg2 = code;
        message.getData().putLong(MessageHandler.labels[7], handle);
        message.sendToTarget();
    }

    public void stop() {
        // stopped is set first, so the read loop and connectAndRead see it. The task's own handle
        // is then closed.
        stopped = true;
        running = false;
        closing.set(true);
        long handle = own;
        if (handle != 0L) {
            Protocol.Close(handle);
            connection.compareAndSet(handle, 0L);
        }
    }

    public boolean isRunning() {
        return running;
    }
}
