package cn.jpush.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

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
import cn.jiguang.config.CoreConfig;
import stubs.push.PushServerStandIn;

/**
 * Starts the push service as the host does, with the push server stand-in on loopback: the boot broadcast goes to
 * the manifest's PushReceiver, the host creates PushService from the start it asks for, and this prints what the
 * service did as time runs (connect and registration, heartbeats, the stand-in dropping it, the retry) until it is
 * destroyed.
 * Takes about 40 s (the library sends no heartbeat within 30 s of the last answer, by the real clock).
 * Run: mvn -q test -Dtest=StartPushService
 */
@RunWith(RobolectricTestRunner.class)
public class StartPushService {
    private PushServerStandIn server;

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a free port, and address() gives what was bound.
        server = new PushServerStandIn(0, true).start();
        System.setProperty(NetworkGate.SERVER_SETTING, server.address());
        System.out.println("push server stand-in on " + server.address() + " (-D" + NetworkGate.SERVER_SETTING + ")");
        Application app = RuntimeEnvironment.getApplication();
        // The library asks for its system services under its blanked names: this host answers them with the
        // connectivity manager, so the network check works; the wake lock call then fails (see stderr) and the alarm
        // call fails too (MessageHandler logs it to the Android log).
        ShadowContextImpl host = Shadow.extract(app.getBaseContext());
        host.setSystemService("", app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Stderr is captured so the exceptions thrown during the run can be counted at the end;
        // the saved stream is restored before printing.
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));

        // The boot broadcast goes through the manifest, so a receiver missing from the manifest
        // fails here.
        deliver(app, PushReceiver.class, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(app).getNextStartedService();
        System.out.println("PushReceiver (boot) asked to start " + start.getComponent().getShortClassName());
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        report("created and started", until(StateHolder::isRunning, 0));
        System.out.println("registered with the stand-in: uid " + CoreConfig.getUid() + ", token " + CoreConfig.getToken()
                + ", registration time " + CoreConfig.getTimestamp());
        report("15 s later (first heartbeat)", until(() -> server.heartbeats() >= 1, 16));
        // The library holds back the next heartbeat for 30 s of real time after the last answer;
        // sleeping past that lets the alarm below send one.
        Thread.sleep(30000);
        // The alarm call fails on this host, so the due alarm is delivered to the receiver by
        // hand.
        deliver(app, AlarmReceiver.class, new Intent());
        report("heartbeat alarm due, delivered to AlarmReceiver", until(() -> server.heartbeats() >= 2, 0));
        server.dropClients();
        report("stand-in dropped the connection", until(() -> !StateHolder.isRunning(), 0));
        // The retry comes 3 s after the loss; 4 steps leave one of margin.
        report("after the retry (3 s after the loss)", until(() -> server.connections() >= 2 && StateHolder.isRunning(), 4));
        service.destroy();
        report("destroyed", until(() -> NetworkGate.connection.get() == 0L, 0));
        server.stop();
        // Stderr is restored before printing, so the summary goes to the real stream.
        System.setErr(err);
        Map<String, Integer> traces = new TreeMap<>();
        for (String line : errors.toString().split("\n")) {
            // Keeps only lines starting with a lower-case, dotted class name that ends in
            // Exception or Error, the heads of stack traces; "at" lines and "Caused by" lines do
            // not match.
            if (line.matches("^[a-z][\\w.]*(Exception|Error).*")) {
                // Repeats are counted, and the TreeMap prints them in sorted order.
                traces.merge(line, 1, Integer::sum);
            }
        }
        traces.forEach((line, count) -> System.out.println("stderr x" + count + ": " + line));
    }

    // The host hands the broadcast to the receiver class the manifest declares.
    private static void deliver(Application app, Class<?> receiver, Intent intent) throws Exception {
        // get(0) fails when the manifest declares no receiver for the class; the declared name is
        // then built through its no-argument constructor, as the host does.
        String declared = app.getPackageManager().queryBroadcastReceivers(new Intent(app, receiver), 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(declared).getDeclaredConstructor().newInstance()).onReceive(app, intent);
    }

    // Runs the host's clock forward second by second (as long as the condition is false), then waits for it
    // (real time, up to 10 s).
    private static boolean until(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        // 500 × 20 ms gives up to 10 s of real time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * "(not reached)" marks a condition that timed out; the run goes on either way.
     */
    private void report(String when, boolean reached) {
        System.out.println(when + ": connected=" + StateHolder.isRunning() + " connection=" + NetworkGate.connection.get()
                + " uid=" + CoreConfig.getUid() + " | stand-in: connections=" + server.connections()
                + ", registrations=" + server.registrations() + ", heartbeats answered=" + server.heartbeats()
                + (reached ? "" : " (not reached)"));
    }
}
