package cn.jpush.protocol;

import java.nio.ByteBuffer;

import cn.jiguang.api.JResponse;

/**
 * A tag and alias packet (command 10) coming from the push server; its body starts with a U16 code.
 * The module only logs it: results of its own requests come as a ResponseAction.
 */
public class TagAliasAction extends JResponse {
    private final int code;

    public TagAliasAction(Object head, ByteBuffer body) {
        super(head, body);
        // An absolute read, so the position is unchanged. -1 for a short body never clashes with
        // real codes, which run from 0 to 65535.
        code = body.remaining() >= 2 ? body.getShort(body.position()) & 0xFFFF : -1;
    }

    @Override
    public String toString() {
        return "TagAliasAction rid:" + getRid() + ", code:" + code;
    }
}
