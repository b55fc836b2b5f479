package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import cn.jiguang.bootstrap.NetworkGate;
import cn.jiguang.bootstrap.StateHolder;
import stubs.push.PushServerStandIn;

// Job 8: the service's life against the push server stand-in, started as PushReceiver starts it.
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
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
        new PushReceiver().onReceive(app, null);
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);

        assertTrue(until(StateHolder::isRunning, 0));
        assertEquals(1, server.connections());
        assertTrue(until(() -> server.heartbeats() == 1, 16));
        // answered: no time-out (10 s), so no second try 5 s after it
        assertFalse(until(() -> server.heartbeats() > 1, 26));
        assertTrue(StateHolder.isRunning());

        server.dropClients();
        assertTrue(until(() -> !StateHolder.isRunning(), 0));
        assertTrue(until(() -> server.connections() == 2 && StateHolder.isRunning(), 5));

        service.destroy();
        assertTrue(until(() -> NetworkGate.connection.get() == 0L, 0));
        assertFalse(StateHolder.isRunning());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertFalse(until(() -> server.connections() > 2, 0));
    }

    // Runs the host's clock forward second by second (as long as the condition is false), then waits for it
    // (real time, up to 5 s).
    private static boolean until(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
