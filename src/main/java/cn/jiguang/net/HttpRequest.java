package cn.jiguang.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request: its URL and the header fields to send.
 */
public class HttpRequest {
    final String url;
    /**
     * Insertion-ordered, so headers go out in the order set. Setting a key again replaces its
     * value.
     */
    final Map<String, String> properties = new LinkedHashMap<>();

    public HttpRequest(String url) {
        this.url = url;
    }

    public void setRequestProperty(String key, String value) {
        properties.put(key, value);
    }
}
