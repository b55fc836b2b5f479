package cn.jiguang.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import cn.jiguang.config.CoreConfig;
import cn.jiguang.core.SdkConstants;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportCacheTest {
    /**
     * The server's handler thread adds to this list while the test thread reads it, so it has to
     * be a concurrent list.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * The test thread sets this and the server's handler thread reads it, so volatile makes each
     * new value visible to the next request.
     */
    private volatile int status = 200;
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SdkConstants.appContext = app;
        // Port 0 lets the system pick a free loopback port, which is read back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/report", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // The report host is a blank string, so reports go to the report setting's address, here the loopback server
        System.setProperty(CoreConfig.REPORT_SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + "/report");
        CoreConfig.setTimestamp(1700000000000L);
        // The cache is static, so it is reset here to keep one test's cached data out of the next.
        ReportCache.cache = null;
    }

    @After
    public void tearDown() {
        // Frees the port and clears the property, so later tests are not pointed at a stopped
        // server.
        server.stop(0);
        System.clearProperty(CoreConfig.REPORT_SETTING);
    }

    // cacheAndReport posts the report, the callback gets 0 for a 200 answer, -1 otherwise or for an
    // empty report (md5's algorithm name is a blank string, so the report cannot be signed and goes unsigned)
    @Test
    public void cacheAndReportPostsReport() throws Exception {
        // Starts at 5, which is neither 0 nor -1, so the assertion passes only if the callback
        // wrote its code.
        int[] result = {5};
        JSONArray report = new JSONArray().put(new JSONObject().put("page", "main"));
        ReportCache.cacheAndReport(app, report, code -> result[0] = code);
        assertEquals(0, result[0]);
        assertEquals(1, bodies.size());
        // Throws unless the posted body parses as a single JSON object.
        new JSONObject(bodies.get(0));

        status = 500;
        ReportCache.cacheAndReport(app, report, code -> result[0] = code);
        assertEquals(-1, result[0]);
        result[0] = 5;
        ReportCache.cacheAndReport(app, new JSONArray(), code -> result[0] = code);
        assertEquals(-1, result[0]);
        // Only the 200 and 500 calls posted a body; the empty report never reached the server.
        assertEquals(2, bodies.size());
    }

    // ReportSender answers the server's status code, and -1 when no server answers or no URL is set
    @Test
    public void senderReturnsStatusOrMinusOne() throws Exception {
        JSONObject report = new JSONObject().put("k", "v");
        status = 429;
        assertEquals(429, ReportSender.send(app, report, false));
        assertEquals("{\"k\":\"v\"}", bodies.get(0));

        // Once the server is stopped nothing listens on the port, so the send fails and returns
        // -1.
        server.stop(0);
        assertEquals(-1, ReportSender.send(app, report, false));
        System.clearProperty(CoreConfig.REPORT_SETTING);
        assertEquals(-1, ReportSender.send(app, report, false));
    }

    // trimCache drops the whole cache for new data of 200 KB or more and keeps it for less
    @Test
    public void trimCacheDropsCacheForLargeData() throws Exception {
        JSONObject cached = new JSONObject().put("", new JSONArray().put(new JSONObject().put("a", 1)));
        ReportCache.cache = cached;
        ReportCache.trimCache(app, 1024);
        assertSame(cached, ReportCache.cache);
        // 204800 is 200 × 1024, the smallest size that drops the cache.
        ReportCache.trimCache(app, 204800);
        assertNull(ReportCache.cache);
    }
}
