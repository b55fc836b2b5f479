package cn.jiguang.cache;

// One installed app, as WifiStore lists them.
public final class WifiRecord {
    /**
     * Plain mutable fields with no checks. versionCode reads 0 until set.
     */
    public String appName;
    public String packageName;
    public String versionName;
    public int versionCode;
}
