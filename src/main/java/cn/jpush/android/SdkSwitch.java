package cn.jpush.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import cn.jpush.android.service.PushService;

/**
 * Whether the push module is on: an app switches it off by disabling its PushService component.
 */
public final class SdkSwitch {
    // The application context the module last ran in.
    public static Context appContext;

    private SdkSwitch() {
    }

    /**
     * Any state except an explicit disable counts as on, so the manifest's default state counts as
     * enabled too.
     */
    public static boolean isEnabled(Context context) {
        // Recorded even when the answer turns out false.
        appContext = context.getApplicationContext();
        try {
            int state = context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, PushService.class));
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } catch (IllegalArgumentException e) {
            // the service is not declared: nothing of the module can run
            return false;
        }
    }
}
