package cn.jiguang.core.protocol.packet;

import cn.jiguang.api.JResponse;

import java.nio.ByteBuffer;

/**
 * The server's status answer (to a heartbeat): its body starts with the U16 status code.
 */
public class StatusResponse extends JResponse {
    private final int code;

    public StatusResponse(Object head, ByteBuffer body) {
        super(head, body);
        // Absolute read, so the body's position is unchanged for later readers. Under 2 bytes
        // gives -1.
        code = body.remaining() >= 2 ? body.getShort(body.position()) & 0xFFFF : -1;
    }

    public int getCode() {
        return code;
    }
}
