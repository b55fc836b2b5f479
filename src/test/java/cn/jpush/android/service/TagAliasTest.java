/*
 * Sets tags and aliases through TagAliasHelper while PushService runs against a PushServerStandIn,
 * checking which requests reach the server, which are refused with a broadcast, and which
 * ErrorCode each callback receives. Tests that need the service call startService, which starts a
 * fresh server and service; the @After method destroys them. Codes are collected in a
 * CopyOnWriteArrayList, which lets callbacks on other threads append while the test thread polls
 * it.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import cn.jiguang.action.ActionDispatcher;
import cn.jiguang.bootstrap.NetworkGate;
import cn.jiguang.bootstrap.StateHolder;
import cn.jiguang.config.CoreConfig;
import cn.jpush.android.api.ErrorCode;
import cn.jpush.android.api.TagAliasRequest;
import cn.jpush.android.tagalias.TagAliasHelper;
import stubs.push.PushServerStandIn;

/**
 * Tags and aliases through the running push service and the push server stand-in. The methods run in name order: the
 * rate limit of TagAliasHelper is static and counts the requests of the last 10 s.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TagAliasTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this list starts empty in each one.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private PushServerStandIn server;
    private ServiceController<PushService> service;

    @Test
    public void a_aliasSetIsAnsweredByTheStandInAndATimeOutReachesItsCaller() throws Exception {
        startService();
        // processSetRequest reads alias, tags and request id under one blank key: what stays is the alias, with id 0
        TagAliasOperator.getInstance().addRequest(0L, new TagAliasRequest("alice", null, (code, alias, tags) -> codes.add(code)));
        // The null callback here is not the one that reports; the code arrives through the request
        // registered above.
        TagAliasHelper.setTagAlias(app, "alice", null, null);
        assertTrue(until(() -> !codes.isEmpty()));
        assertEquals(Collections.singletonList(0), codes);
        assertEquals(1, server.requests());

        TagAliasOperator.getInstance().addRequest(42L, new TagAliasRequest("bob", null, (code, alias, tags) -> codes.add(code)));
        // A time-out for id 42 hands TIMEOUT to the callback registered under that id; it lands at
        // index 1, after the earlier 0.
        ActionDispatcher.dispatchTimeOut(app, 42L, 10);
        assertEquals(ErrorCode.TIMEOUT, (int) codes.get(1));
    }

    @Test
    public void b_requestsBreakingTheRulesAreRefusedAndBroadcast() throws Exception {
        // 10.1 s is just past the 10 s window, leaving 100 ms of slack.
        Thread.sleep(10100); // the request of a_ leaves the rate limit's window
        startService();
        // An alias with spaces, a tag with a dash, a call with neither alias nor tags, and the 250
        // long tags below make the four refusals by the rules.
        TagAliasHelper.setTagAlias(app, "not an alias", null, null);
        TagAliasHelper.setTagAlias(app, null, Collections.singleton("bad-tag"), null);
        TagAliasHelper.setTagAlias(app, null, null, null);
        Set<String> longTags = new HashSet<>();
        for (int i = 0; i < 250; i++) {
            // Each tag is 32 to 34 characters (tag_, one to three digits, an underscore and 26
            // letters), about 8,300 characters for all 250.
            longTags.add("tag_" + i + "_abcdefghijklmnopqrstuvwxyz");
        }
        TagAliasHelper.setTagAlias(app, null, longTags, null);
        // The four rule-breaking calls count toward the window, so these seven are calls five to
        // eleven and only the last is refused as too frequent.
        for (int i = 0; i < 7; i++) {
            TagAliasHelper.setTagAlias(app, "alias" + i, null, null);
        }
        // four refused by the rules, the eleventh request within 10 s as too frequent; six sent
        assertTrue(until(() -> refusals() == 5 && server.requests() == 6));
        // A short extra wait shows the counts stay at 5 and 6, so no late request went out.
        Thread.sleep(300);
        assertEquals(5, refusals());
        assertEquals(6, server.requests());
    }

    @Test
    public void c_stoppedPushAndAServiceNotReadyAnswerAtOnce() {
        // No service runs in this test, so the first call answers NOT_READY.
        TagAliasHelper.setTagAlias(app, "alice", null, (code, alias, tags) -> codes.add(code));
        CoreConfig.setStopped(app, true);
        TagAliasHelper.setTagAlias(app, "alice", null, (code, alias, tags) -> codes.add(code));
        // Both codes are there with no wait, so both answers come back during the calls
        // themselves.
        assertEquals(List.of(ErrorCode.NOT_READY, ErrorCode.PUSH_STOPPED), codes);
    }

    @After
    public void stop() {
        // Only tests that called startService have a service and server to stop.
        if (service != null) {
            service.destroy();
            server.stop();
        }
    }

    private void startService() throws Exception {
        server = new PushServerStandIn(0, false).start();
        System.setProperty(NetworkGate.SERVER_SETTING, server.address());
        // the library asks for the connectivity service under its blanked name
        ShadowContextImpl host = Shadow.extract(app.getBaseContext());
        host.setSystemService("", app.getSystemService(Context.CONNECTIVITY_SERVICE));
        service = Robolectric.buildService(PushService.class, PushService.startIntent(app)).create().startCommand(0, 1);
        // until polls in real time only; no looper ticks are needed for the connection.
        assertTrue(until(StateHolder::isRunning));
    }

    // The result broadcasts TagAliasHelper sent for refused requests.
    private int refusals() {
        int count = 0;
        // Copied so the loop works on a snapshot of the recorded broadcasts.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            // A refusal broadcast carries the package name as a category and a blank action; any
            // other broadcast is not counted.
            if (intent.hasCategory(app.getPackageName()) && "".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        // At most 250 × 20 ms = 5 s of real time; this class never advances the looper clock.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
