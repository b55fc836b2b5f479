package cn.jpush.android.api;

/**
 * Codes a TagAliasCallback gets besides the push server's own (0 is success). They are the library's,
 * given where a request is refused before it reaches the server or gets no answer in time.
 */
public final class ErrorCode {
    // more than 10 requests in 10 seconds
    public static final int TOO_FREQUENT = 101;
    // neither an alias nor tags
    public static final int EMPTY_TAG_ALIAS = 102;
    /**
     * An alias that breaks TagAliasChecker's rules.
     */
    public static final int INVALID_ALIAS = 103;
    /**
     * A tag set in which a tag is empty or breaks TagAliasChecker's rules.
     */
    public static final int INVALID_TAGS = 104;
    // the tags take more than 7000 bytes together
    public static final int TAGS_TOO_LONG = 105;
    // the push server did not answer in time
    public static final int TIMEOUT = 106;
    // push was stopped by the app
    public static final int PUSH_STOPPED = 107;
    // the device is not yet registered with the push server
    public static final int NOT_READY = 108;

    private ErrorCode() {
    }
}
