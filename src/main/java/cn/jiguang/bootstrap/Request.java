package cn.jiguang.bootstrap;

import java.nio.ByteBuffer;

/**
 * A packet sent to the push server that waits for the answer carrying its request id.
 */
final class Request {
    final long rid;
    final int cmd;
    final byte[] packet;
    final String tag;
    final int timeoutSeconds;
    int attempts;

    Request(byte[] packet, String tag, int timeoutSeconds) {
        ByteBuffer head = ByteBuffer.wrap(packet);
        this.cmd = head.get(3) & 0xFF;
        this.rid = head.getLong(16);
        this.packet = packet;
        this.tag = tag;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public String toString() {
        return "Request rid:" + rid + ", cmd:" + cmd + ", tag:" + tag + ", attempts:" + attempts;
    }
}
