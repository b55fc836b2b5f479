package cn.jpush.android.data;

import java.io.Serializable;

/**
 * A received push message, known by its message id; MessageCache keeps these to drop repeats.
 */
public class PushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String msgId;

    public PushMessage(String msgId) {
        this.msgId = msgId;
    }

    @Override
    public boolean equals(Object o) {
        // Equal exactly when the ids are, null ids included. Subclass fields are ignored, so a
        // repeat is caught by its id alone.
        return o instanceof PushMessage && (msgId == null ? ((PushMessage) o).msgId == null : msgId.equals(((PushMessage) o).msgId));
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null id hashes to 0.
        return msgId == null ? 0 : msgId.hashCode();
    }

    @Override
    public String toString() {
        return "PushMessage{" + msgId + "}";
    }
}
