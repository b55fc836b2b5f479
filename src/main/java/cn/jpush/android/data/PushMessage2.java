package cn.jpush.android.data;

/**
 * A push message handed to the service by an intent: its JSON content, its type and source as the intent
 * named them, and whether it came from within the app (innerMessage).
 */
public class PushMessage2 extends PushMessage {
    private static final long serialVersionUID = 1L;

    public final String content;
    public final String type;
    public final String source;
    /**
     * Not set by the constructor, so it stays false until code marks it.
     */
    public boolean innerMessage;

    /**
     * Equality stays by msgId only, as in PushMessage.
     */
    public PushMessage2(String msgId, String content, String type, String source) {
        super(msgId);
        this.content = content;
        this.type = type;
        this.source = source;
    }
}
