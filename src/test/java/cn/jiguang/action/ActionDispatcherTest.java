/*
 * Tests ActionDispatcher under Robolectric. Test actions are registered by class name.
 * ModuleAction records each callback it receives as a line in the shared calls list, so a test can
 * check which calls reached it and in what order. The actions map is static and shared between
 * tests, so tearDown removes what the tests registered and resets the recorded state.
 */
package cn.jiguang.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.api.JAction;
import cn.jiguang.api.SdkType;
import cn.jiguang.core.SdkConstants;
import cn.jiguang.core.protocol.packet.inbound.Command;

// ActionDispatcher registers actions and hands them what comes in.
@RunWith(RobolectricTestRunner.class)
public class ActionDispatcherTest {
    /**
     * These fields are static because the dispatcher builds ModuleAction itself from its class
     * name, so the test never holds the instance.
     */
    static final List<String> calls = new ArrayList<>();
    /**
     * While this is empty, checkSdkVersion returns the default it is given, as the second test
     * shows.
     */
    static String version = "";
    /**
     * All ModuleAction instances return this one binder, so assertSame can tell whether getBinder
     * returns the action's own binder.
     */
    static final IBinder binder = new Binder();

    // An action of a module: it takes command 77 and answers with the request id plus one.
    public static class ModuleAction implements JAction {
        public void dispatchTimeOutMessage(Context c, long connection, long rid, int command) {
            calls.add("timeout " + rid + " " + command);
        }

        /**
         * Reads the two-byte code from the body and answers with the request id plus one. For
         * request id 40, the result stored on the command is 41.
         */
        public long dispatchMessage(Context c, long connection, int command, Object head, ByteBuffer body) {
            calls.add("command " + command + " " + body.getShort());
            return ((Command) head).getRid() + 1;
        }

        public IBinder getBinderByType(String type) {
            return binder;
        }

        /**
         * Only command 77 is taken, so command 78 reaches no action and its dispatch result stays
         * null.
         */
        public boolean isSupportedCMD(int command) {
            return command == 77;
        }

        public void onActionRun(Context c, long connection, Bundle data, Object handler) {
            calls.add("run " + data.getInt("n"));
        }

        public void onEvent(Context c, long connection, int event) {
            calls.add("event " + event);
        }

        public String getSdkVersion() {
            return version;
        }

        public void handleMessage(Context c, long connection, Object message) {
            calls.add("message " + message);
        }
    }

    @After
    public void tearDown() {
        // registerAction keeps the first action registered under a name. Without these removals, a
        // later test would get the earlier instance.
        ActionDispatcher.actions.remove("MODULE");
        ActionDispatcher.actions.remove(SdkType.JSHARE.name());
        calls.clear();
        version = "";
    }

    /**
     * The buffer holds 26 bytes: a 24-byte head (length 26, version 4, command, uid 0, sid 0, rid)
     * followed by a two-byte code. flip() moves the position back to 0 so that Command reads from
     * the start.
     */
    private static Command command(int cmd, long rid, int code) {
        ByteBuffer packet = ByteBuffer.allocate(26).putShort((short) 26).put((byte) 4).put((byte) cmd)
                .putLong(0).putInt(0).putLong(rid).putShort((short) code);
        packet.flip();
        return new Command(packet);
    }

    @Test
    public void registersActionsAndHandsThemCommandsEventsTimeOutsMessagesAndBinders() {
        Context context = RuntimeEnvironment.getApplication();
        ActionDispatcher.getInstance();
        // Calling getInstance is enough to register the default ActionEntry under the default id.
        assertTrue(ActionDispatcher.actions.get(SdkConstants.DEFAULT_ACTION_ID) instanceof ActionEntry);
        ActionDispatcher.registerAction("MODULE", ModuleAction.class.getName());
        JAction module = ActionDispatcher.actions.get("MODULE");
        // Registering the same name again, or registering a class that is not a JAction (String),
        // changes nothing, as the two checks below show.
        ActionDispatcher.registerAction("MODULE", ActionEntry.class.getName());
        ActionDispatcher.registerAction("OTHER", String.class.getName());
        assertSame(module, ActionDispatcher.actions.get("MODULE"));
        assertFalse(ActionDispatcher.actions.containsKey("OTHER"));

        ByteBuffer body = ByteBuffer.allocate(2).putShort((short) 5);
        body.flip();
        Command inbound = command(77, 40L, 5);
        ActionDispatcher.dispatchCommand(context, inbound, body);
        assertEquals(Long.valueOf(41L), inbound.getDispatchResult());
        Command unsupported = command(78, 50L, 0);
        ActionDispatcher.dispatchCommand(context, unsupported, ByteBuffer.allocate(2));
        assertNull(unsupported.getDispatchResult());

        ActionDispatcher.dispatchEvent(context, 0L, 19);
        ActionDispatcher.dispatchTimeOut(context, 40L, 77);
        // A message sent with an empty name also reaches the module, as "message all" in the
        // expected list shows.
        ActionDispatcher.sendMessage(context, "MODULE", "one");
        ActionDispatcher.sendMessage(context, "", "all");
        Bundle data = new Bundle();
        data.putInt("n", 3);
        // The run is recorded before the assertion, and ModuleAction ignores the handler it is
        // given.
        ActionDispatcher.runAction(context, "MODULE", 0L, data, new Handler(Looper.getMainLooper()));
        ActionDispatcher.runAction(context, "NONE", 0L, data, null);
        // The unsupported command 78 and the run sent to the unknown name "NONE" add no entries to
        // this list.
        assertEquals(List.of("command 77 5", "event 19", "timeout 40 77", "message one", "message all", "run 3"), calls);
        assertSame(binder, ActionDispatcher.getBinder("MODULE", "any"));
        assertNull(ActionDispatcher.getBinder("NONE", "any"));
    }

    @Test
    public void versionsComeFromTheRegisteredActionElseTheDefault() throws Exception {
        ActionDispatcher.registerAction(SdkType.JSHARE.name(), ModuleAction.class.getName());
        // While version is empty, the default "1.0.0" is returned. Once the action reports
        // "2.1.5", its version is returned. An unknown name always gets the default.
        assertEquals("1.0.0", ActionDispatcher.checkSdkVersion(SdkType.JSHARE.name(), "1.0.0"));
        version = "2.1.5";
        assertEquals("2.1.5", ActionDispatcher.checkSdkVersion(SdkType.JSHARE.name(), "1.0.0"));
        assertEquals("1.0.0", ActionDispatcher.checkSdkVersion("NONE", "1.0.0"));

        // fillVersions returns false for null. Given an empty object, it adds at least one version
        // to it and returns true.
        assertFalse(ActionDispatcher.getInstance().fillVersions(null));
        JSONObject versions = new JSONObject();
        assertTrue(ActionDispatcher.getInstance().fillVersions(versions));
        assertTrue(versions.length() > 0);
    }
}
