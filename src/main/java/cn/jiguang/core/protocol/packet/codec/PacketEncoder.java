package cn.jiguang.core.protocol.packet.codec;

import cn.jiguang.core.protocol.packet.inbound.Command;

/**
 * Makes a packet ready for the wire. Format 1 is the plain one: the packet goes as it is, once its head
 * is whole and its length field gives its real length; anything else gives null.
 */
public final class PacketEncoder {
    public static final int PLAIN = 1;

    private PacketEncoder() {
    }

    public static byte[] encode(byte[] packet, int format) {
        if (format != PLAIN || packet == null || packet.length < Command.HEAD_LENGTH) {
            return null;
        }
        // Big-endian U16. For example, bytes 0x00 0x20 give 32, so only a 32-byte array passes.
        int length = ((packet[0] & 0xFF) << 8) | (packet[1] & 0xFF);
        // Copied, so later changes to the caller's array don't reach the wire.
        return length == packet.length ? packet.clone() : null;
    }
}
