package cn.jpush.protocol;

import java.nio.ByteBuffer;

import cn.jiguang.api.JResponse;

/**
 * The push server's answer to a request of the push module (command 3): its body starts with the U16 result
 * code (0 is success); the head carries the request id it answers.
 */
public class ResponseAction extends JResponse {
    private final int code;

    public ResponseAction(Object head, ByteBuffer body) {
        super(head, body);
        // The indexed read leaves the position alone. The mask reads the code unsigned (0xFFFF is
        // 65535), and -1 marks a body shorter than 2 bytes.
        code = body.remaining() >= 2 ? body.getShort(body.position()) & 0xFFFF : -1;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ResponseAction rid:" + getRid() + ", code:" + code;
    }
}
