package cn.jiguang.api;

import java.nio.ByteBuffer;

import cn.jiguang.core.protocol.packet.inbound.Command;

/**
 * An answer of the push server: the packet head (an inbound {@link Command}); subclasses read the body they are
 * given (the answer's body starts with its U16 code).
 */
public class JResponse {
    protected final Command head;

    /**
     * The body is not read here. A head that is not a Command throws ClassCastException.
     */
    public JResponse(Object head, ByteBuffer body) {
        this.head = (Command) head;
    }

    public Command getHead() {
        return head;
    }

    public int getCommand() {
        return head.getCmd();
    }

    public long getRid() {
        return head.getRid();
    }
}
