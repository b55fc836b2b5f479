package cn.jiguang.device;

// Where ActionUtil.getUdid found the udid, in the order it looks (ActionUtil.idSource holds the value - 1).
public final class IdSource {
    /**
     * ActionUtil.idSource holds these minus one, e.g. SDCARD (3) is stored as 2.
     */
    public static final int CACHE = 1;
    public static final int SETTINGS = 2;
    public static final int SDCARD = 3;
    public static final int GENERATED = 4;

    private IdSource() {
    }
}
