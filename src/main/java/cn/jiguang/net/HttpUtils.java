/*
 * Sends a GET request with the request's header fields and returns only its status code. It also
 * drains input streams into byte arrays.
 */
package cn.jiguang.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plain HTTP helpers over HttpURLConnection.
 */
public final class HttpUtils {
    /**
     * Used for both the connect and the read timeout, in milliseconds, so a silent server blocks
     * the caller for about 30 seconds per phase.
     */
    private static final int TIMEOUT_MS = 30000;

    private HttpUtils() {
    }

    // Sends the GET request; the response's code is -1 when the server could not be reached.
    public static HttpResponse httpGet(Context context, HttpRequest request) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> property : request.properties.entrySet()) {
                conn.setRequestProperty(property.getKey(), property.getValue());
            }
            // Only the status line is read and the body is never fetched. The finally block
            // disconnects on every path, including failures.
            return new HttpResponse(conn.getResponseCode());
        } catch (IOException e) {
            // Timeouts, unknown hosts and malformed URLs all arrive here as IOException
            // subclasses, so the caller sees them only as -1.
            return new HttpResponse(-1);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // Reads the stream to its end.
    public static byte[] readInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Copies in 4096-byte chunks until read returns -1. The stream is not closed here, and an
        // empty stream gives an empty array.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
