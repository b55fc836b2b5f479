/*
 * Mutable holder for one report record: five strings and six ints, each with a plain getter and
 * setter and no validation. toString joins every field into one line and puts a fixed label from
 * strings before each value. strings is an 11-entry table filled once by the static block.
 */
package cn.jiguang.config;

public final class ReportInfo {
    /**
     * toString reads indexes 1, 5, 8, 3, 7, 9, 0, 4, 10, 2, 6, which uses each of the 11 slots
     * exactly once.
     */
    private static final String[] strings;
    /**
     * Setters accept null, after which toString prints the word null for that field.
     */
    private String name = "";
    private String version = "";
    private String channel = "";
    private String packageName = "";
    private String token = "";
    /**
     * Int fields start at 0, and setters store any value, including negatives.
     */
    private int code = 0;
    private int status = 0;
    private int retries = 0;
    private int interval = 0;
    private int timeout = 0;
    private int count = 0;

    // Decodes the obfuscated string table.
    static {
        // The first pass, with step -1, takes default and writes slot 0. Case k then writes slot
        // k+1, so case 9 writes slot 10 and publishes the array.
        String[] result = new String[11];
        String encoded = "";
        int step = -1;
        int slot = 0;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int pending;
            if (length == 1) {
                pending = 1;
            } else {
                pending = 0;
            }
            while (true) {
                if (pending != 0) {
                    int keyIndex = pos;
                    while (true) {
                        char ch = chars[pos];
                        int mod = keyIndex % 5;
                        // Each char is XORed with one of five constants chosen by its index mod 5,
                        // one char per pass, so the key repeats every five characters.
                        chars[pos] = (char) (ch ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 74 : 38 : 53 : 48 : 127));
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = keyIndex;
                    pending = 0;
                    continue;
                }
                if (length <= pos) {
                    String decoded = new String(chars).intern();
                    switch (step) {
                        case 0:
                            result[slot] = decoded;
                            encoded = "";
                            slot = 2;
                            step = 1;
                            break;
                        case 1:
                            result[slot] = decoded;
                            encoded = "";
                            slot = 3;
                            step = 2;
                            break;
                        case 2:
                            result[slot] = decoded;
                            encoded = "";
                            slot = 4;
                            step = 3;
                            break;
                        case 3:
                            result[slot] = decoded;
                            encoded = "";
                            step = 4;
                            slot = 5;
                            break;
                        case 4:
                            result[slot] = decoded;
                            encoded = "";
                            slot = 6;
                            step = 5;
                            break;
                        case 5:
                            result[slot] = decoded;
                            encoded = "";
                            slot = 7;
                            step = 6;
                            break;
                        case 6:
                            result[slot] = decoded;
                            encoded = "";
                            step = 7;
                            slot = 8;
                            break;
                        case 7:
                            result[slot] = decoded;
                            encoded = "";
                            step = 8;
                            slot = 9;
                            break;
                        case 8:
                            result[slot] = decoded;
                            slot = 10;
                            encoded = "";
                            step = 9;
                            break;
                        case 9:
                            result[slot] = decoded;
                            strings = result;
                            // This is the only exit from the outer loop, and it runs right after
                            // slot 10 is filled.
                            break outer;
                        default:
                            result[slot] = decoded;
                            encoded = "";
                            step = 0;
                            slot = 1;
                            break;
                    }
                    // This second break leaves the inner loop, after the switch's own break, so
                    // the outer loop restarts with a fresh chars array for the next slot.
                    break;
                }
                pending = 1;
            }
        }
    }

    /**
     * Getters return the stored values as they are, with no defaults applied after construction.
     */
    public final String getName() {
        return name;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getVersion() {
        return version;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public final String getChannel() {
        return channel;
    }

    public final void setRetries(int retries) {
        this.retries = retries;
    }

    public final void setChannel(String channel) {
        this.channel = channel;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final void setInterval(int interval) {
        this.interval = interval;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final String getToken() {
        return token;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final int getCode() {
        return code;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final int getStatus() {
        return status;
    }

    public final int getRetries() {
        return retries;
    }

    public final int getInterval() {
        return interval;
    }

    public final int getTimeout() {
        return timeout;
    }

    public final int getCount() {
        return count;
    }

    @Override
    public final String toString() {
        // Field order is name, version, channel, packageName, token, code, status, retries,
        // interval, timeout, count. For example, with code 7 and count 2 the text contains
        // strings[9] followed by 7 and ends with strings[6] followed by 2.
        return strings[1] + name + strings[5] + version + strings[8] + channel + strings[3] + packageName + strings[7] + token + strings[9] + code + strings[0] + status + strings[4] + retries + strings[10] + interval + strings[2] + timeout + strings[6] + count + "";
    }
}
