package cn.jiguang.net;

/**
 * The answer to an HttpRequest: its status code, -1 when no answer came.
 */
public class HttpResponse {
    private final int responseCode;

    /**
     * Package-private: only this package makes responses.
     */
    HttpResponse(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
