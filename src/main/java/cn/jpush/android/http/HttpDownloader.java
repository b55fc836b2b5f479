/*
 * Downloads a URL's body over HTTP with bounded retries, and separately runs a GET that hands back
 * the whole response. download calls fetchBytes up to four times. fetchBytes opens an
 * HttpURLConnection, sets two request headers and reads the body only on status 200; other
 * statuses return null at once, while exceptions lead to retries with growing sleeps. getWithRetry
 * goes through HttpRequest and HttpUtils.httpGet and retries non-200 answers or failures with a
 * fixed delay. Header names, values, the system property and log texts all come from the STRINGS
 * table.
 */
package cn.jpush.android.http;

import android.os.Build;

import cn.jiguang.net.HttpRequest;
import cn.jiguang.net.HttpResponse;
import cn.jiguang.net.HttpUtils;
import cn.jiguang.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class HttpDownloader {

    /**
     * Indexed by position. The static block runs before LOG_TAG's initializer because static
     * initializers run in textual order, so LOG_TAG reads a filled table.
     */
    private static final String[] STRINGS;

    // The string table is stored XOR-encoded and decoded when the class is loaded.
    static {
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            STRINGS[n] = decode(encoded[n]);
        }
    }

    private static final String LOG_TAG = STRINGS[9];

    /**
     * XORs each char with a five-entry key picked by index modulo 5, so positions 0, 5 and 10
     * share a key. Index 7 gives 7 % 5 = 2, which selects the third key value. The do-while is
     * guarded so an empty array is never indexed.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        if (length > 0) do {
            int keyIndex = index % 5;
            chars[index] = (char) (chars[index] ^ (keyIndex == 0 ? 6
                    : keyIndex == 1 ? 53
                    : keyIndex == 2 ? 3
                    : keyIndex == 3 ? 108
                    : 33));
            index++;
        } while (index < length);
        return new String(chars).intern();
    }

    /**
     * Returns the first non-null result of up to four fetchBytes calls, otherwise null. Each of
     * those calls may make several attempts of its own.
     */
    public static byte[] download(String urlStr, int maxRetryTimes, long retryDelayTime, int max) {
        byte[] bytes = null;
        for (int i = 0; i < 4; i++) {
            bytes = fetchBytes(urlStr, maxRetryTimes, retryDelayTime);
            if (bytes != null) {
                return bytes;
            }
        }
        return bytes;
    }

    /**
     * Retry counts outside 1..10 become 1, and delays outside 200..60000 ms become 2000. Only
     * exceptions lead to another attempt, so retryTimes + 1 attempts are the most per call.
     */
    private static byte[] fetchBytes(String urlStr, int retryTimes, long retryDelayTime) {
        if (retryTimes <= 0 || retryTimes > 10) {
            retryTimes = 1;
        }
        if (retryDelayTime < 200 || retryDelayTime > 60000) {
            retryDelayTime = 2000;
        }

        /** 连接对象 HttpURLConnection **/
        HttpURLConnection conn = null;
        /** 响应主体 **/
        InputStream responseBodyInputStream = null;

        Logger.log(LOG_TAG, STRINGS[1] + urlStr);

        int retry = 0;

        //循环操作，当循环次数大雨重试次数的时候返回内容体空，否则开始执行
        while (true) {
            try {

                conn = (HttpURLConnection) new URL(urlStr).openConnection();

                //设置http请求标头
                conn.setRequestProperty(STRINGS[3], STRINGS[10]);
                conn.addRequestProperty(STRINGS[17], STRINGS[6]);

                // The SDK level is parsed from its string form. Below that level a JVM-wide system
                // property is set, which also affects every later connection in the process.
                if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
                    System.setProperty(STRINGS[5], STRINGS[12]);
                }

                // Reading the status code is what sends the request.
                int responseStatusCode = conn.getResponseCode();
                Logger.logDetail(LOG_TAG, STRINGS[4] + responseStatusCode);
                int contentLength = conn.getContentLength();

                // only a 200 answer has a body to read; the others are told apart below
                responseBodyInputStream = responseStatusCode == HttpURLConnection.HTTP_OK ? conn.getInputStream() : null;
                byte[] body = null;
                if (responseBodyInputStream != null) {
                    body = HttpUtils.readInputStream(responseBodyInputStream);
                }

                if (HttpURLConnection.HTTP_OK == responseStatusCode) {
                    try {
                        // getContentLength gives -1 when the length is unknown, so such a body is
                        // returned. A declared length of 0 gives null, and a declared 100 with 80
                        // bytes read also gives null.
                        if (contentLength != 0) {
                            if (body.length < contentLength) {
                                Logger.log(LOG_TAG, STRINGS[13]);
                                return null;
                            }
                        } else {
                            Logger.log(LOG_TAG, STRINGS[15]);
                            return null;
                        }
                        return body;

                    } catch (Exception e) {
                        // A failure here returns null without retrying. The finally block still
                        // closes the stream and connection.
                        Logger.logError(LOG_TAG, STRINGS[2], e);
                    }
                    return null;

                } else if (HttpURLConnection.HTTP_BAD_REQUEST == responseStatusCode) {
                    Logger.log(LOG_TAG, STRINGS[11] + urlStr);
                    return null;

                } else if (HttpURLConnection.HTTP_NOT_FOUND == responseStatusCode) {
                    Logger.log(LOG_TAG, STRINGS[7] + urlStr);
                    return null;
                } else {
                    Logger.log(LOG_TAG, STRINGS[14] + responseStatusCode + STRINGS[8] + urlStr);
                    return null;
                }
            } catch (SSLPeerUnverifiedException e1) {
                // It happens when https and Certificate's problem.
                Logger.logNotice(LOG_TAG, STRINGS[16]);
            } catch (Exception e2) {
                // Both exception kinds fall through to the retry step below, unlike the status
                // branches, which return.
                Logger.logError(LOG_TAG, STRINGS[0], e2);
            } finally {
                // Runs on every return as well, and the body has already been copied into memory
                // before this point.
                if (responseBodyInputStream != null) {
                    try {
                        responseBodyInputStream.close();
                    } catch (IOException e) {
                    }
                }
                responseBodyInputStream = null;
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
            }

            // The sleep grows linearly: with a delay of 2000 and retryTimes 3, the waits are 2000,
            // 4000 and 6000 ms before giving up.
            if (retry >= retryTimes) {
                return null;
            }
            retry++;
            long prepareRetryDelayTime = retryDelayTime * retry;
            try {
                Thread.sleep(prepareRetryDelayTime);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so callers can see it, then abandons the download.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * maxRetryTimes is not clamped here, and the delay stays fixed. Since i starts at 0, there are
     * maxRetryTimes + 1 attempts, and a value of 0 or below means a single attempt.
     */
    public static HttpResponse getWithRetry(String urlStr, int maxRetryTimes, long retryDelayTime) {
        Logger.log(LOG_TAG, STRINGS[19] + urlStr);
        if (retryDelayTime < 200 || retryDelayTime > 60000) {
            retryDelayTime = 2000;
        }
        HttpResponse response = null;
        for (int i = 0;;) {
            try {
                HttpRequest request = new HttpRequest(urlStr);

                request.setRequestProperty(STRINGS[17], STRINGS[6]);
                request.setRequestProperty(STRINGS[3], STRINGS[10]);

                if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
                    System.setProperty(STRINGS[5], STRINGS[12]);
                }

                response = HttpUtils.httpGet(null, request);
                int responseStatusCode = response.getResponseCode();
                Logger.logDetail(LOG_TAG, STRINGS[4] + responseStatusCode);
                if (responseStatusCode == HttpURLConnection.HTTP_OK) {
                    break;
                }
            } catch (Exception e) {
                Logger.logError(LOG_TAG, STRINGS[0], e);
            } catch (AssertionError e) {
                // AssertionError is an Error, not an Exception, so it needs its own catch to reach
                // the retry step.
                Logger.logWarning(LOG_TAG, STRINGS[18] + e.toString());
            }

            if (i < maxRetryTimes) {
                ++i;
                try {
                    Thread.sleep(retryDelayTime);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } else {
                break;
            }
        }

        // This is the last response seen, which may carry a non-200 status, or null if every
        // attempt threw, so callers must check the code.
        return response;
    }
}
