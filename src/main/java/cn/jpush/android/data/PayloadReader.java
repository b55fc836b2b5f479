package cn.jpush.android.data;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import cn.jiguang.log.Logger;

/**
 * Reads the payload a view intent carries in its data: URL-safe Base64 of UTF-8 text.
 */
public final class PayloadReader {
    private static final String TAG = "PayloadReader";

    private PayloadReader() {
    }

    // The payload's text, or null when it is not Base64.
    public static String read(Context context, String encoded) {
        try {
            // URL_SAFE expects '-' and '_' in place of '+' and '/'. For example, "aGk=" reads as
            // "hi".
            return new String(Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "payload is not Base64: " + e.getMessage());
            return null;
        }
    }
}
