package cn.jiguang.core.protocol.packet.inbound;

import java.nio.ByteBuffer;

/**
 * The head of a packet the push server sent. Every packet, in both directions, starts with the same head
 * (big-endian): U16 total length, U8 version, U8 command, U64 user id, U32 session id, U64 request id (rid);
 * the body follows.
 */
public final class Command {
    /**
     * 2 + 1 + 1 + 8 + 4 + 8 = 24 bytes.
     */
    public static final int HEAD_LENGTH = 24;

    private final int length;
    private final int version;
    private final int cmd;
    private final long uid;
    private final int sid;
    private long rid;
    /**
     * Null until set.
     */
    private Long dispatchResult;

    public Command(ByteBuffer packet) {
        // Relative reads: the buffer must sit at the packet's start and is left at the body. The
        // masks keep unsigned fields non-negative.
        length = packet.getShort() & 0xFFFF;
        version = packet.get() & 0xFF;
        cmd = packet.get() & 0xFF;
        uid = packet.getLong();
        sid = packet.getInt();
        rid = packet.getLong();
    }

    public int getCmd() {
        return cmd;
    }

    public long getRid() {
        return rid;
    }

    public void setRequestId(long rid) {
        this.rid = rid;
    }

    public Long getDispatchResult() {
        return dispatchResult;
    }

    public void setDispatchResult(Long dispatchResult) {
        this.dispatchResult = dispatchResult;
    }

    @Override
    public String toString() {
        return "[Command] len:" + length + ", ver:" + version + ", cmd:" + cmd + ", uid:" + uid + ", sid:" + sid + ", rid:" + rid;
    }
}
