package cn.jiguang.device;

import java.security.MessageDigest;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        // Only null or zero length count; whitespace is not empty.
        return s == null || s.length() == 0;
    }

    // MD5 of the string's UTF-8 bytes as 32 lower-case hex digits; null when the digest cannot be made.
    public static String hash(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask turns a byte into 0-255, e.g. -1 into 255, printed "ff". Every byte
                // gives two digits.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
