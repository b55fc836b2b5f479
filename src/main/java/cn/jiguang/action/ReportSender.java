package cn.jiguang.action;

import android.content.Context;

import cn.jiguang.config.CoreConfig;
import cn.jiguang.device.StringUtils;
import cn.jiguang.log.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts a report to the report server.
 */
public final class ReportSender {
    private static final String TAG = "ReportSender";
    /**
     * Used for both the connect and the read.
     */
    private static final int TIMEOUT_MS = 30000;
    // How long the report server's host may take to resolve.
    private static final long RESOLVE_TIMEOUT_MS = 5000;

    private ReportSender() {
    }

    /**
     * Posts the report as JSON to ReportCache's report URL, or to the configured service path
     * (CoreConfig.getServiceName) when that URL is empty. When asked to sign and ReportCache can
     * sign the report, the request carries the uid and the signature as Basic authorization.
     *
     * @return the answer's HTTP status code, -1 when the report could not be sent
     */
    public static int send(Context context, JSONObject report, boolean sign) {
        // An empty report URL falls back to the configured service path. The value setBaseUrl
        // returns is the URL posted to.
        String url = ReportCache.getHost(0);
        if (StringUtils.isEmpty(url)) {
            url = ReportCache.setBaseUrl(CoreConfig.getServiceName());
        }
        HttpURLConnection conn = null;
        try {
            URL target = new URL(url);
            // The host is resolved on its own thread with a bounded wait, so a slow lookup costs
            // at most 5 s. A host not resolved by then gives -1 without opening a connection.
            HostResolver resolver = new HostResolver(target.getHost());
            resolver.start();
            resolver.join(RESOLVE_TIMEOUT_MS);
            if (resolver.getAddress() == null) {
                return -1;
            }
            String content = report.toString();
            conn = (HttpURLConnection) target.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // A report that cannot be signed is still posted, only without the Authorization
            // header.
            String signature = sign ? ReportCache.signPayload(content, 0) : null;
            if (signature != null) {
                // The header value is Base64 of "uid:signature".
                conn.setRequestProperty("Authorization", "Basic " + ReportCache.base64Encode(CoreConfig.getUid() + ":" + signature));
            } else if (sign) {
                Logger.warn(TAG, "report cannot be signed, sent unsigned");
            }
            // The length is the count of UTF-8 bytes, not of characters: "é" is one character but
            // two bytes.
            byte[] body = content.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // Any status is returned, error statuses included; only failure to send gives -1.
            return conn.getResponseCode();
        } catch (Exception e) {
            Logger.warn(TAG, "report not sent to " + url + ": " + e);
            return -1;
        } finally {
            // Runs on success and on failure alike, including the early -1 after a failed lookup,
            // where conn is still null.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
