/*
 * Reads the phone's IMEI and IMSI through TelephonyManager, and both reads pass the same
 * permission check first. Without READ_PHONE_STATE, the service is never fetched.
 */
package cn.jiguang.core.action;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

// The phone's IMEI and IMSI, when the app holds READ_PHONE_STATE; null otherwise.
public final class DeviceIdentifiers {

    private DeviceIdentifiers() {
    }

    public static String readImei(Context context) {
        TelephonyManager tm = telephony(context);
        try {
            // Any exception thrown by the read also becomes null, so callers only ever need to
            // handle a null result.
            return tm == null ? null : tm.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String readImsi(Context context) {
        TelephonyManager tm = telephony(context);
        try {
            return tm == null ? null : tm.getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    private static TelephonyManager telephony(Context context) {
        // checkCallingOrSelfPermission also counts the calling process's permission when this runs
        // inside an IPC call.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
