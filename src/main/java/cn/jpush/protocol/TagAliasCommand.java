package cn.jpush.protocol;

import java.nio.charset.StandardCharsets;

import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.config.CoreConfig;
import cn.jiguang.core.protocol.packet.inbound.Command;

/**
 * The tag and alias request sent to the push server (command 10): the common head (U16 length, U8 version,
 * U8 command, U64 uid, U32 sid, U64 rid) and a body of the app key and the JSON payload, each a U16 byte
 * count followed by its UTF-8 bytes. The server answers by the request id.
 */
public class TagAliasCommand {
    private static final int COMMAND = 10;
    private static final int VERSION = 4;

    private final long rid;
    private final String appKey;
    private final String payload;

    public TagAliasCommand(long rid, String appKey, String payload) {
        this.rid = rid;
        // A null app key is sent as an empty string with a count of 0.
        this.appKey = appKey == null ? "" : appKey;
        this.payload = payload;
    }

    public long getRid() {
        return rid;
    }

    public byte[] toByteArray() {
        byte[] key = appKey.getBytes(StandardCharsets.UTF_8);
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        // Capacity is the head, plus two U16 counts (4 bytes), plus both byte arrays.
        OutputDataUtil out = new OutputDataUtil(Command.HEAD_LENGTH + 4 + key.length + body.length);
        // A length placeholder, overwritten at the end once the total size is known.
        out.writeU16(0);
        out.writeU8(VERSION);
        out.writeU8(COMMAND);
        out.writeU64(CoreConfig.getUserId());
        out.writeU32(CoreConfig.getSessionId());
        out.writeU64(rid);
        out.writeU16(key.length);
        out.writeByteArray(key);
        out.writeU16(body.length);
        out.writeByteArray(body);
        // Writes the total size at offset 0. For example: 24-byte head + 2+4 key + 2+10 body = 42.
        out.writeU16At(out.current(), 0);
        return out.toByteArray();
    }
}
