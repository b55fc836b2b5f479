package cn.jiguang.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.jiguang.config.CoreConfig;
import cn.jiguang.core.SdkConstants;
import cn.jiguang.report.WakeLockHolder;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionUtilTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // appContext is static, so each test points it at the current application.
        SdkConstants.appContext = app;
    }

    // The udid is made once and then read from the config; the device id stays the same.
    @Test
    public void makesTheUdidOnceAndKeepsTheDeviceId() {
        String udid = ActionUtil.getUdid(app);
        // idSource holds the IdSource constant minus one; the first call generates the udid.
        assertEquals(IdSource.GENERATED - 1, ActionUtil.idSource);
        assertEquals(udid, ActionUtil.getUdid(app));
        // The second call reads the udid from the config and returns the same value.
        assertEquals(IdSource.CACHE - 1, ActionUtil.idSource);

        String deviceId = ActionUtil.getDeviceId(app);
        assertFalse(deviceId.trim().isEmpty());
        assertEquals(deviceId, ActionUtil.getDeviceId(app));
        // The device id is also kept in CoreConfig.
        assertEquals(deviceId, CoreConfig.getDeviceId(app));
    }

    // The ids are dropped and made anew when the stored android id and mac differ from the device's, kept when equal.
    @Test
    public void checkIdChangeClearsIdsOnlyWhenTheDeviceChanged() {
        String first = ActionUtil.getUdid(app);
        // The first check sees a difference, so the udid is replaced.
        ActionUtil.checkIdChange(app);
        String second = CoreConfig.getUdid();
        assertNotEquals(first, second);
        // The second check finds the stored values equal and keeps the udid.
        ActionUtil.checkIdChange(app);
        assertEquals(second, ActionUtil.getUdid(app));
    }

    // Broadcasts carry the extra and the app's package as category.
    @Test
    public void sendsBroadcastWithExtra() {
        ActionUtil.sendBroadcastWithExtra(app, "cn.jiguang.test.EVENT", "code", "7");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last intent in the list is the one just sent.
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("cn.jiguang.test.EVENT", intent.getAction());
        assertEquals("7", intent.getStringExtra("code"));
        assertTrue(intent.hasCategory(app.getPackageName()));
    }

    // Component checks find the service and receivers the manifest declares.
    @Test
    public void findsDeclaredComponents() {
        // Passes only while the test manifest declares the service and the alarm receiver.
        assertTrue(ActionUtil.isPushServiceRegistered(app));
        assertTrue(ActionUtil.isAlarmReceiverRegistered(app));
    }

    // Digest algorithm, service and permission names are blank strings: digests are empty, the network
    // counts as down, no wake lock is taken, no alarm set and no notification shown.
    @Test
    public void blankNamesLeaveDigestNetworkLockAlarmAndNotificationEmpty() {
        assertEquals("", ActionUtil.md5("abc"));
        assertEquals("", ActionUtil.md5("abc".getBytes()));
        assertFalse(ActionUtil.isNetworkConnected(app));
        assertEquals("", ActionUtil.getNetworkType(app));
        ActionUtil.acquireWakeLock(app);
        assertNull(WakeLockHolder.getInstance().getWakeLock());
        // Releasing when no lock is held must not throw.
        ActionUtil.releaseWakeLock();
        ActionUtil.scheduleAlarm(app);
        assertNull(shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm());
        ActionUtil.showNotification(app, "hello", 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }
}
