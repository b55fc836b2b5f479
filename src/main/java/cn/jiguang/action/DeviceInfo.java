package cn.jiguang.action;

import android.content.Context;

import cn.jiguang.api.SdkType;
import cn.jiguang.config.CoreConfig;
import cn.jiguang.device.ActionUtil;

/**
 * What the core knows of this device's push set-up: filled by refresh (after each connection), and the
 * serial that numbers the heartbeats.
 */
public final class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();
    private volatile boolean ready;
    private volatile boolean pushEnabled;
    private volatile boolean pushRequired;
    /**
     * Guarded by the instance lock through nextSerial. As a short it wraps, so the call after the
     * one returning 32767 returns -32768.
     */
    private short serial;

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    // Registered: the server has given this device its uid.
    public static boolean isRegistered() {
        return CoreConfig.isReady();
    }

    // The push service is declared in the manifest.
    public boolean isPushEnabled() {
        return pushEnabled;
    }

    // The push module is packed in (its action is registered), so it needs the push components.
    public boolean isPushRequired() {
        return pushRequired;
    }

    // Refreshed since the process started.
    public boolean isReady() {
        return ready;
    }

    public synchronized short nextSerial() {
        return ++serial;
    }

    /**
     * Sets ready last, after the two other volatile writes. A reader that sees ready true
     * therefore also sees the flags of this refresh.
     */
    public void refresh(Context context) {
        pushEnabled = ActionUtil.isPushServiceRegistered(context);
        // This reflects the actions registered at the time of this call. An action registered
        // later is seen only at the next refresh.
        pushRequired = ActionDispatcher.actions.containsKey(SdkType.JPUSH.name());
        ready = true;
    }
}
