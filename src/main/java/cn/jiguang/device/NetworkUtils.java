/*
 * Describes the device's active network as a single string for reports.
 */
package cn.jiguang.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    // The active network's type name with its subtype (e.g. "MOBILE" + "LTE"); "" when there is none.
    public static String getNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) {
                return "";
            }
            String subtype = info.getSubtypeName();
            // Type and subtype are joined with no separator. A null or empty subtype leaves just
            // the type name, such as "WIFI".
            return StringUtils.isEmpty(subtype) ? info.getTypeName() : info.getTypeName() + subtype;
        } catch (Exception e) {
            // A failure, such as a null service throwing NullPointerException on the call above,
            // gives "" just as having no network does.
            return "";
        }
    }
}
