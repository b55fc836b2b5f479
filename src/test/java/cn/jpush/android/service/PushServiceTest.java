/*
 * Runs PushService under Robolectric against a PushServerStandIn, pointing the library at it
 * through the NetworkGate.SERVER_SETTING system property before the service starts. The first test
 * follows one connection: connect, one heartbeat within 16 host seconds, a reconnect after the
 * server drops the client, and no new connection once the service is destroyed. The second has a
 * bare socket read one registration frame and close, then checks that the retry registers once,
 * that the uid survives a reconnect, and that a report reaches a ReportServerStandIn. The until
 * helper advances the main looper's clock and then polls in real time, because the network work
 * runs on other threads.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import cn.jiguang.action.ReportCache;
import cn.jiguang.bootstrap.NetworkGate;
import cn.jiguang.bootstrap.StateHolder;
import cn.jiguang.config.CoreConfig;
import cn.jiguang.core.SdkConstants;
import stubs.push.PushServerStandIn;
import stubs.report.ReportServerStandIn;

// The service's life against the push server stand-in, started as PushReceiver starts it; its registration,
// and a report once registered.
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * Each test assigns this on its first line, so tearDown can stop it even when a later
     * assertion throws.
     */
    private PushServerStandIn server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void connectsHeartbeatsRetriesAfterALossAndStopsOnDestroy() throws Exception {
        server = new PushServerStandIn(0, false).start();
        System.setProperty(NetworkGate.SERVER_SETTING, server.address());
        Application app = RuntimeEnvironment.getApplication();
        // the library's blanked system service name answers with the connectivity manager (its network check)
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("", app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With a null intent the receiver asks for the service start, which the shadow application
        // records instead of running; the service is then built from that recorded intent.
        new PushReceiver().onReceive(app, null);
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);

        // Zero seconds means no clock advance, only the real-time poll of up to 5 s.
        assertTrue(until(StateHolder::isRunning, 0));
        assertEquals(1, server.connections());
        // Up to 16 one-second ticks; ticking stops as soon as one heartbeat is counted.
        assertTrue(until(() -> server.heartbeats() == 1, 16));
        // answered: no time-out (10 s), so no second try 5 s after it
        assertFalse(until(() -> server.heartbeats() > 1, 26));
        assertTrue(StateHolder.isRunning());

        // The first until below waits for the running flag to clear, so the reconnect check after
        // it cannot match the old connection.
        server.dropClients();
        assertTrue(until(() -> !StateHolder.isRunning(), 0));
        // Up to 5 ticks cover the retry delay; a second counted connection that is also running
        // shows the reconnect.
        assertTrue(until(() -> server.connections() == 2 && StateHolder.isRunning(), 5));

        service.destroy();
        // A zero connection value is what this test takes as the link being closed after destroy.
        assertTrue(until(() -> NetworkGate.connection.get() == 0L, 0));
        assertFalse(StateHolder.isRunning());
        // The real-time pause lets the network threads settle before 300 s of host time run, so
        // any retry still scheduled would fire and show as a third connection.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertFalse(until(() -> server.connections() > 2, 0));
    }

    @Test
    public void registersOnceAfterAFailedTryThenReportsReachTheReportServer() throws Exception {
        server = new PushServerStandIn(0, false).start();
        Application app = RuntimeEnvironment.getApplication();
        SdkConstants.appContext = app;
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("", app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // first a server that reads the registration and drops the link before answering
        AtomicInteger dropped = new AtomicInteger();
        // A bare loopback listener that accepts exactly one client plays the first server.
        ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = dropping.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                // The first two bytes give an unsigned length that counts themselves, so length
                // minus 2 more bytes complete one frame; a length of 40 leaves 38 to read.
                in.readFully(new byte[in.readUnsignedShort() - 2]);
                // Counted only after the whole frame is read; the try-with-resources then closes
                // the socket without any answer.
                dropped.incrementAndGet();
            } catch (Exception ignored) {
                // closed
            }
        }).start();
        System.setProperty(NetworkGate.SERVER_SETTING, "127.0.0.1:" + dropping.getLocalPort());
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, PushService.startIntent(app))
                .create().startCommand(0, 1);
        // Both must hold: the frame arrived and the library's connection value went back to 0
        // after the close.
        assertTrue(until(() -> dropped.get() == 1 && NetworkGate.connection.get() == 0L, 0));
        // Closing the listener leaves nothing on that port for a retry to reach.
        dropping.close();
        assertFalse(StateHolder.isRunning());
        // No uid is stored, since the dropped server never answered the registration.
        assertEquals(0L, CoreConfig.getUid());

        // the retry, 3 s later, reaches the push stand-in and registers
        System.setProperty(NetworkGate.SERVER_SETTING, server.address());
        // Changing the property after the failed try is enough for the retry to reach
        // PushServerStandIn; 5 ticks cover its 3 s delay.
        assertTrue(until(StateHolder::isRunning, 5));
        long uid = CoreConfig.getUid();
        assertNotEquals(0L, uid);
        assertFalse(CoreConfig.getToken().isEmpty());
        assertTrue(CoreConfig.getTimestamp() > 0L);
        assertEquals(1, server.registrations());
        // a second connection keeps the uid and does not register again
        server.dropClients();
        assertTrue(until(() -> server.connections() == 2 && StateHolder.isRunning(), 5));
        assertEquals(uid, CoreConfig.getUid());
        // Still one registration: with a uid already stored the reconnect does not register again.
        assertEquals(1, server.registrations());

        ReportServerStandIn reports = new ReportServerStandIn(0, false);
        System.setProperty(CoreConfig.REPORT_SETTING, reports.url());
        // Seeded with 5 so a callback that never runs cannot pass as code 0; the array lets the
        // lambda write it.
        int[] result = {5};
        ReportCache.cacheAndReport(app, new JSONArray().put(new JSONObject().put("event", "login")), code -> result[0] = code);
        // Cleared right away so later tests do not send reports to the stopped report server.
        System.clearProperty(CoreConfig.REPORT_SETTING);
        reports.stop();
        service.destroy();
        assertEquals(0, result[0]);
        assertEquals(1, reports.reports().size());
    }

    // Runs the host's clock forward second by second (as long as the condition is false), then waits for it
    // (real time, up to 5 s).
    private static boolean until(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Each tick runs one second of main-looper time, then sleeps 50 ms of real time so the
        // network threads can act before the next check.
        for (int i = 0; i < seconds && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        // Up to 250 × 20 ms = 5 s of real time, with the looper clock left alone.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        // Checked once more so the answer reflects the state after the last wait.
        return condition.getAsBoolean();
    }
}
