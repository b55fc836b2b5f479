package cn.jpush.android.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
    private final byte[] file = "file content".getBytes(StandardCharsets.UTF_8);
    private final Queue<Integer> codes = new ConcurrentLinkedQueue<>();
    private final AtomicInteger requests = new AtomicInteger();
    private ServerSocket server;

    // A plain HTTP server on loopback: /file answers 200 with the file, any other path the next queued
    // code (503 when none). It reads headers leniently: the downloader's header names are blank strings,
    // which strict servers (com.sun.net.httpserver) refuse with 400.
    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, and binding to loopback keeps the server off other interfaces.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // The request line reads "METHOD path version", so the second token is the
                    // path.
                    String path = in.readLine().split(" ")[1];
                    // The headers are read up to the blank line before answering, so the whole
                    // request is taken in first.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    }
                    requests.incrementAndGet();
                    // Every request takes one queued code, including /file, which still answers
                    // 200.
                    Integer code = codes.poll();
                    byte[] body = path.equals("/file") ? file : new byte[0];
                    OutputStream out = socket.getOutputStream();
                    // Content-Length and Connection: close mark where the body ends; the socket
                    // closes after each answer.
                    out.write(("HTTP/1.1 " + (path.equals("/file") ? 200 : code == null ? 503 : code) + " X\r\nContent-Length: "
                            + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(body);
                } catch (Exception ignored) {
                }
            }
        });
        // As a daemon the thread cannot keep the JVM alive; closing the server in tearDown ends
        // accept and the loop.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    // download gives the body of a 200 answer
    @Test
    public void downloadReturnsBody() {
        assertArrayEquals(file, HttpDownloader.download(url("/file"), 3, 1000L, 0));
    }

    // A 404 answer is not asked for again: each of download's four rounds makes one request
    @Test
    public void downloadDoesNotRetryNotFound() {
        for (int i = 0; i < 4; i++) {
            codes.add(404);
        }
        // One 404 is queued per round, so a retried 404 would make a fifth request and find the
        // queue empty.
        assertNull(HttpDownloader.download(url("/missing"), 3, 200L, 0));
        assertEquals(4, requests.get());
    }

    // getWithRetry asks again until a 200 answer, at most 1 + maxRetryTimes times in all, and gives the last answer
    @Test
    public void getWithRetryRetriesUntilOk() {
        codes.add(503);
        codes.add(500);
        codes.add(200);
        assertEquals(200, HttpDownloader.getWithRetry(url("/flaky"), 3, 200L).getResponseCode());
        // getAndSet(0) also resets the count for the second call.
        assertEquals(3, requests.getAndSet(0));
        // The queue is now empty, so every answer is 503: 1 + 3 retries = 4 requests, and the last
        // 503 is returned.
        assertEquals(503, HttpDownloader.getWithRetry(url("/flaky"), 3, 200L).getResponseCode());
        assertEquals(4, requests.get());
    }
}
