/*
 * Holds the process-wide state flag and starts the background work that settles it.
 * prepareDirectory runs a DirCreator thread, and scheduleCheck hands a StartupTask to the
 * TaskRunner singleton; that task later writes state. state starts at -1, so isEnabled and
 * isDisabled both return false until the task sets it to 1 or 0. StartupTask reads the five
 * strings entries.
 */
package cn.jiguang.bootstrap;

import android.content.Context;

import cn.jiguang.core.task.TaskRunner;

public final class Startup {
    static final String[] strings;
    /**
     * Written from the StartupTask thread and read by any caller: -1 means not yet decided, 1
     * enabled, 0 disabled.
     */
    public static int state = -1;

    // Decodes the obfuscated string table.
    static {
        // The first pass, with step -1, takes the last else and writes slot 0. Steps 0, 1 and 2
        // write slots 1, 2 and 3, and step 3 writes slot 4 and publishes the array.
        String[] result = new String[5];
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
                        chars[pos] = (char) (ch ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 56 : 85 : 62 : 47 : 97));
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
                    if (step != 0) {
                        if (step != 1) {
                            if (step != 2) {
                                if (step == 3) {
                                    result[slot] = decoded;
                                    strings = result;
                                    break outer;
                                }
                                result[slot] = decoded;
                                encoded = "";
                                step = 0;
                                slot = 1;
                            } else {
                                result[slot] = decoded;
                                slot = 4;
                                encoded = "";
                                step = 3;
                            }
                        } else {
                            result[slot] = decoded;
                            encoded = "";
                            slot = 3;
                            step = 2;
                        }
                    } else {
                        result[slot] = decoded;
                        encoded = "";
                        slot = 2;
                        step = 1;
                    }
                    // Leaving the inner loop lets the outer loop load a new chars array for the
                    // next slot.
                    break;
                }
                pending = 1;
            }
        }
    }

    public static void prepareDirectory(Context context) {
        // Returns at once, so the directory may not exist yet when this method returns.
        new DirCreator(context).start();
    }

    public static void scheduleCheck() {
        // Asynchronous: state stays -1 until the task ends, which can take about a second of
        // polling.
        TaskRunner.getInstance().execute(new StartupTask());
    }

    public static boolean isEnabled() {
        return state == 1;
    }

    public static boolean isDisabled() {
        return state == 0;
    }

}
