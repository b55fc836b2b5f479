/*
 * Checks StateHolder's reconnect and heartbeat rules by calling its static entry points with a
 * MessageHandler on Robolectric's main looper, then reading which message codes were queued and
 * how far ahead. setUp puts a fresh handler and the test context into the shared singleton, and
 * tearDown restores the saved values so no state leaks between tests. onWifi sets the active
 * network type and delayOf measures a queued message's delay, and retry timing depends on both.
 */
package cn.jiguang.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.jiguang.action.DeviceInfo;
import cn.jiguang.config.CoreConfig;

// The rules the connection rests on, on StateHolder with its handler on the main looper.
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {
    /**
     * The one shared instance the code under test also reaches, which is why every field the tests
     * change is saved and restored.
     */
    private final StateHolder holder = StateHolder.getInstance();
    private Application app;
    private ConnectivityManager network;
    private MessageHandler savedHandler;
    private Context savedContext;
    private NetworkGate savedTask;
    private long savedActive;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("", network);
        savedHandler = holder.handler;
        savedContext = holder.context;
        savedTask = holder.currentTask;
        savedActive = holder.lastActiveTime;
        holder.handler = new MessageHandler(holder, Looper.getMainLooper());
        holder.context = app;
        holder.currentTask = null;
    }

    @After
    public void tearDown() {
        // Drops every pending message first, so nothing a test scheduled runs after the handler is
        // restored.
        holder.handler.removeCallbacksAndMessages(null);
        holder.handler = savedHandler;
        holder.context = savedContext;
        holder.currentTask = savedTask;
        holder.lastActiveTime = savedActive;
        holder.retryCount = 0;
        holder.failCount = 0;
        StateHolder.running = false;
    }

    private void onWifi(boolean wifi) {
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    // The delay of the next message 'what' on the handler, -1 when there is none.
    private long delayOf(int what) {
        if (!holder.handler.hasMessages(what)) {
            return -1;
        }
        // Reads the main looper's earliest scheduled task, so this is the delay of 'what' only
        // while it is the first message queued.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    private long retryDelay(int retries) {
        // Clears any earlier retry so hasMessages sees only the one that scheduleRetry posts for
        // this count.
        holder.handler.removeMessages(1011);
        holder.retryCount = retries;
        holder.scheduleRetry();
        return delayOf(1011);
    }

    @Test
    public void retryDelayDoublesFrom3sUpToHalfTheHeartbeatAndEndsAfter5TriesOffWifi() {
        long cap = CoreConfig.getHeartbeatInterval() * 500L;
        onWifi(true);
        for (int retries = 0; retries < 8; retries++) {
            // Each retry doubles the 3 s base until the cap holds it; for example retries 3 gives
            // 3000 << 3 = 24000 ms.
            assertEquals(Math.min(3000L << retries, cap), retryDelay(retries));
        }
        onWifi(false);
        // Off wifi, retries 4 (48000 ms) is the last delay, and at retries 5 nothing is scheduled.
        assertEquals(Math.min(48000L, cap), retryDelay(4));
        assertEquals(-1, retryDelay(5));
    }

    @Test
    public void heartbeatTimesOutAfter10sAndTheSecondMissEndsTheConnection() {
        DeviceInfo.getInstance().refresh(app);
        StateHolder.running = true;
        NetworkGate.closing.set(false);
        onWifi(true);
        StateHolder.sendHeartbeat(holder, true);
        assertEquals(10000, delayOf(1022));

        // The first missed answer counts one failure and queues message 1005 but no retry; the
        // second miss queues the retry 1011.
        StateHolder.onHeartbeatTimeout(holder);
        assertEquals(1, holder.failCount);
        assertTrue(holder.handler.hasMessages(1005));
        assertFalse(holder.handler.hasMessages(1011));
        StateHolder.onHeartbeatTimeout(holder);
        assertEquals(2, holder.failCount);
        assertTrue(holder.handler.hasMessages(1011));

        // An answer for another connection id is ignored; only the current id resets the failure
        // count and clears the pending 1022.
        StateHolder.onHeartbeatResponse(holder, NetworkGate.connection.get() + 1);
        assertEquals(2, holder.failCount);
        StateHolder.onHeartbeatResponse(holder, NetworkGate.connection.get());
        assertEquals(0, holder.failCount);
        assertFalse(holder.handler.hasMessages(1022));
    }

    @Test
    public void lostConnectionIsRetriedUnlessPushWasStopped() {
        onWifi(true);
        StateHolder.running = true;
        // A drop while running clears the running flag and schedules the first retry 3 s ahead,
        // counting it.
        StateHolder.onDisconnected(holder, 7L);
        assertFalse(StateHolder.isRunning());
        assertEquals(3000, delayOf(1011));
        assertEquals(1, holder.retryCount);

        holder.handler.removeMessages(1011);
        holder.retryCount = 0;
        // The stopped flag is kept in config, so it is reset at the end to leave later tests
        // unaffected.
        CoreConfig.setStopped(app, true);
        StateHolder.onDisconnected(holder, 7L);
        assertEquals(-1, delayOf(1011));
        assertEquals(0, holder.retryCount);
        CoreConfig.setStopped(app, false);
    }
}
