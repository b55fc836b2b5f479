/*
 * Resolves one host name to an address on its own thread. The constructor stores the name, run
 * does the blocking lookup through InetAddress.getByName and keeps the result, and getAddress
 * hands it back later, logging and returning null when nothing was stored. Callers start the
 * thread and read getAddress once it has finished.
 */
package cn.jiguang.action;

import cn.jiguang.log.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class HostResolver extends Thread {

    private static final String[] strings;

    static {
        // Builds the five log strings in order: each pass transforms the current text, stores it
        // at slot, and step picks the next slot until step 3 fills slot 4 and publishes the table.
        String[] table = new String[5];
        String text = "";
        int step = -1;
        int slot = 0;
        decode:
        while (true) {
            char[] chars = text.toCharArray();
            int length = chars.length;
            int pos = 0;
            // XOR-decode the string
            if (length == 1) {
                // The key index is pos % 5, so characters cycle through the five-character key.
                chars[pos] = (char) (chars[pos] ^ "\u0016H@cZ".charAt(pos % 5));
                pos++;
            }
            while (length > pos) {
                chars[pos] = (char) (chars[pos] ^ "\u0016H@cZ".charAt(pos % 5));
                pos++;
            }
            text = new String(chars).intern();
            switch (step) {
                case 0:
                    table[slot] = text;
                    text = "";
                    step = 1;
                    slot = 2;
                    break;
                case 1:
                    table[slot] = text;
                    text = "";
                    step = 2;
                    slot = 3;
                    break;
                case 2:
                    table[slot] = text;
                    text = "";
                    step = 3;
                    slot = 4;
                    break;
                case 3:
                    table[slot] = text;
                    strings = table;
                    break decode;
                default:
                    table[slot] = text;
                    text = "";
                    step = 0;
                    slot = 1;
                    break;
            }
        }
    }

    private String host = null;
    /**
     * Stays null until a lookup succeeds; a failed lookup leaves it null.
     */
    private InetAddress address = null;

    public HostResolver(String host) {
        this.host = host;
    }

    /**
     * Returns null both before run has finished and after a failed lookup, so callers must check
     * for null.
     */
    public final synchronized InetAddress getAddress() {
        if (null != address) {
            return address;
        }
        Logger.error(strings[1], strings[0] + host);
        return null;
    }

    @Override
    public final void run() {
        try {
            Logger.info(strings[1], strings[4] + host);
            // Any failure is caught and logged below, so the thread ends normally with address
            // left null.
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            Logger.logThrowable(strings[1], strings[2], e);
        } catch (Exception e) {
            Logger.logThrowable(strings[1], strings[3], e);
        }
    }
}
