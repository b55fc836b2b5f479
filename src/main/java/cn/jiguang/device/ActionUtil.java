/*
 * Collects device facts such as OS, model, screen, network, battery, IP, MAC and telephony ids. It
 * derives and persists device identifiers, schedules a heartbeat alarm, holds a wake lock, posts
 * broadcasts and notifications, and checks that the manifest declares the components and
 * permissions the SDK expects. All text constants come from the static `strings` table, which the
 * static initializer fills before anything else runs. getUdid searches the config cache, then
 * system settings, then a file on external storage, and finally generates a value, copying
 * whatever it finds back into the other stores. getDeviceId reuses a cached id only while
 * isValidDeviceId accepts it; otherwise resolveDeviceId walks a fallback chain. acquireWakeLock
 * and releaseWakeLock share the lock through WakeLockHolder and the `wakeLockStartTime` field, so
 * they are meant to be called in pairs.
 */
package cn.jiguang.device;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import cn.jiguang.core.SdkConstants;
import cn.jiguang.action.DeviceInfo;
import cn.jiguang.config.CoreConfig;
import cn.jiguang.report.DeviceInfoProvider;
import cn.jiguang.report.WakeLockHolder;
import cn.jiguang.log.Logger;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionUtil
{
    /**
     * Created lazily by registerReceivers and reused for every dynamic registration, so one
     * instance receives all five intent filters.
     */
    private static PushReceiver pushReceiver;
    /**
     * Records which store getUdid's latest result came from, as an IdSource constant minus one. It
     * starts at 1 and changes only inside getUdid.
     */
    public static int idSource;
    /**
     * Permissions checkComponents treats as mandatory: a single missing grant makes it return
     * false. checkComponents also appends the app-specific permission here before looping.
     */
    private static final ArrayList<String> requiredPermissions;
    /**
     * Permissions checkComponents only warns about when they are not granted; their absence never
     * fails the check.
     */
    private static final ArrayList<String> optionalPermissions;
    private static final ArrayList<String> extraPermissions;
    /**
     * Values isValidDeviceId rejects. A candidate id fails if it equals an entry or merely starts
     * with one, so every entry also acts as a prefix filter.
     */
    private static List<String> blacklist;
    /**
     * Set to the current time when acquireWakeLock actually acquires the lock. releaseWakeLock
     * subtracts it to log how long the lock was held, then resets it to 0.
     */
    private static long wakeLockStartTime;
    /**
     * Every text constant in the class is read through this array by index (0 to 152). It is
     * assigned during class initialization, so it must be filled before any other static field
     * uses it.
     */
    private static final String[] strings;

    static {
        // String table; every entry is stored encoded
        final String[] decoded = new String[153];
        // Fills all 153 slots before any other static field is built, because later initializers
        // index into the finished table.
        for (int i = 0; i < decoded.length; ++i) {
            decoded[i] = decode("");
        }
        strings = decoded;
        ActionUtil.idSource = 1;
        ActionUtil.blacklist = new ArrayList<String>();
        ActionUtil.blacklist.add(decode(""));
        ActionUtil.blacklist.add(decode(""));
        ActionUtil.blacklist.add(decode(""));
        ActionUtil.blacklist.add(decode(""));
        ActionUtil.wakeLockStartTime = 0L;
        requiredPermissions = new ArrayList<String>();
        optionalPermissions = new ArrayList<String>();
        requiredPermissions.add(decode(""));
        requiredPermissions.add(decode(""));
        requiredPermissions.add(decode(""));
        optionalPermissions.add(decode(""));
        optionalPermissions.add(decode(""));
        extraPermissions = new ArrayList<String>();
        extraPermissions.add(decode(""));
        extraPermissions.add(decode(""));
        extraPermissions.add(decode(""));
        // Reads `strings` directly, which is why the table is assigned earlier in this block.
        // Reordering so this line runs first would fail class initialization with a
        // NullPointerException.
        extraPermissions.add(strings[50]);
    }

    // Reverses the per-character XOR applied to the stored string literals
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // The key cycles with period 5 over the character position. For example, position 6
            // uses k = 1 and therefore XOR 121. Because XOR undoes itself, the same routine both
            // encodes and decodes.
            final int k = i % 5;
            chars[i] = (char)(chars[i] ^ (k == 0 ? 10 : k == 1 ? 121 : k == 2 ? 102 : k == 3 ? 127 : 88));
        }
        // Interning returns the pooled canonical instance, so equal decoded strings share one
        // object.
        return new String(chars).intern();
    }

    public static int toUnsigned(final byte b) {
        // Masks away sign extension. For example, (byte)0xF0 is -16 as a Java byte and becomes
        // 240.
        return b & 0xFF;
    }

    /**
     * Joins widthPixels and heightPixels in that order, both in the current orientation. Falls
     * back to strings[52] when no metrics are available.
     */
    public static String getScreenSize(final Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (displayMetrics == null) {
            return ActionUtil.strings[52];
        }
        return displayMetrics.widthPixels + "" + displayMetrics.heightPixels;
    }

    /**
     * Builds one record whose fields are joined by strings[28]: OS release plus API level, model,
     * a property-derived device name, device, a configured extra, the caller's SDK version, an
     * install-location flag and the screen size.
     */
    public static String getDeviceInfo(final Context context, final String sdkVersion) {
        final String osVersion = Build.VERSION.RELEASE + "" + Integer.toString(Build.VERSION.SDK_INT);
        final String model = Build.MODEL;
        final String deviceName = PropertyReader.get(context, ActionUtil.strings[29], ActionUtil.strings[23]);
        final String device = Build.DEVICE;
        // Each empty field is replaced by a single space, so the number of separators stays
        // constant and a reader that splits on them keeps every field in its position.
        final String modelText = TextUtils.isEmpty(model) ? " " : model;
        final String deviceText = TextUtils.isEmpty(device) ? " " : device;
        final String deviceNameText = TextUtils.isEmpty(deviceName) ? " " : deviceName;
        final String deviceExtra = CoreConfig.getDeviceExtra();
        String extraText;
        if (StringUtils.isEmpty(deviceExtra)) {
            extraText = " ";
        }
        else {
            extraText = deviceExtra;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(osVersion).append(ActionUtil.strings[28]).append(modelText).append(ActionUtil.strings[28]).append(deviceNameText).append(ActionUtil.strings[28]).append(deviceText).append(ActionUtil.strings[28]).append(extraText).append(ActionUtil.strings[28]).append(sdkVersion).append(ActionUtil.strings[28]);
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        // The flag stays 0 unless sourceDir starts with strings[25]. A path that matches neither
        // strings[25] nor strings[24] is only logged, and an empty sourceDir logs an error and
        // keeps 0.
        int sourceFlag = 0;
        if (StringUtils.isEmpty(applicationInfo.sourceDir)) {
            Logger.error(ActionUtil.strings[1], ActionUtil.strings[22]);
        }
        else {
            Logger.debug(ActionUtil.strings[1], ActionUtil.strings[27] + applicationInfo.sourceDir);
            if (applicationInfo.sourceDir.startsWith(ActionUtil.strings[25])) {
                sourceFlag = 1;
            }
            else if (!applicationInfo.sourceDir.startsWith(ActionUtil.strings[24])) {
                Logger.info(ActionUtil.strings[1], ActionUtil.strings[26]);
            }
        }
        // The screen size is appended last with no trailing separator, unlike every earlier field.
        return sb.append(sourceFlag).append(ActionUtil.strings[28]).append(getScreenSize(context)).toString();
    }

    /**
     * Each char is narrowed to its low byte before hashing, so characters above U+00FF lose their
     * high bits. For example, U+0141 hashes like 0x41. md5WithCharset encodes through a charset
     * instead.
     */
    public static String md5(final String text) {
        try {
            final MessageDigest instance = MessageDigest.getInstance(ActionUtil.strings[2]);
            final char[] charArray = text.toCharArray();
            final byte[] array = new byte[charArray.length];
            for (int i = 0; i < charArray.length; ++i) {
                array[i] = (byte)charArray[i];
            }
            final byte[] digest = instance.digest(array);
            final StringBuffer sb = new StringBuffer();
            for (int j = 0; j < digest.length; ++j) {
                int n;
                // Turns the signed byte into 0 to 255 (for example -1 becomes 255), the same
                // result as toUnsigned, before hex formatting.
                if (digest[j] < 0) {
                    n = digest[j] + 256;
                }
                else {
                    n = digest[j];
                }
                String s2 = "";
                if (n < 16) {
                    s2 = "";
                }
                sb.append(s2 + Integer.toHexString(n));
            }
            return sb.toString();
        }
        catch (Exception ex) {
            Logger.debug(ActionUtil.strings[1], ActionUtil.strings[0]);
            return "";
        }
    }

    /**
     * Same digest and hex formatting as the String overload, but it hashes the caller's bytes as
     * given, with no char narrowing.
     */
    public static String md5(final byte[] array) {
        try {
            final byte[] digest = MessageDigest.getInstance(ActionUtil.strings[2]).digest(array);
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                int n;
                if (digest[i] < 0) {
                    n = digest[i] + 256;
                }
                else {
                    n = digest[i];
                }
                String s = "";
                if (n < 16) {
                    s = "";
                }
                sb.append(s + Integer.toHexString(n));
            }
            return sb.toString();
        }
        catch (Exception ex) {
            Logger.debug(ActionUtil.strings[1], ActionUtil.strings[0]);
            return "";
        }
    }

    public static String md5WithCharset(final String text) {
        try {
            final MessageDigest instance = MessageDigest.getInstance(ActionUtil.strings[2]);
            // Encodes through the charset named by strings[3]. If that charset is unsupported,
            // getBytes throws and the catch returns an empty string.
            final byte[] bytes = text.getBytes(ActionUtil.strings[3]);
            final StringBuffer sb = new StringBuffer();
            final byte[] digest = instance.digest(bytes);
            for (int i = 0; i < digest.length; ++i) {
                int n;
                if (digest[i] < 0) {
                    n = digest[i] + 256;
                }
                else {
                    n = digest[i];
                }
                String s2 = "";
                if (n < 16) {
                    s2 = "";
                }
                sb.append(s2 + Integer.toHexString(n));
            }
            return sb.toString();
        }
        catch (Exception ex) {
            Logger.debug(ActionUtil.strings[1], ActionUtil.strings[0]);
            return "";
        }
    }

    /**
     * Wraps a payload with its type and the configured uid under keys strings[125], strings[48]
     * and strings[124]. A null or empty payload returns null rather than an object without data,
     * so callers can skip sending.
     */
    public static JSONObject createJsonObject(final String type, final String data) {
        if (data == null || data.length() == 0) {
            return null;
        }
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ActionUtil.strings[125], data);
            jsonObject.put(ActionUtil.strings[48], type);
            jsonObject.put(ActionUtil.strings[124], CoreConfig.getUid());
            return jsonObject;
        }
        catch (Exception ex) {
            Logger.error(ActionUtil.strings[1], ex.getMessage());
            return null;
        }
    }

    /**
     * Array overload with the same keys. An empty array also returns null, so an object is only
     * produced when there is at least one element.
     */
    public static JSONObject createJsonObject(final String type, final JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ActionUtil.strings[125], jsonArray);
            jsonObject.put(ActionUtil.strings[48], type);
            jsonObject.put(ActionUtil.strings[124], CoreConfig.getUid());
            return jsonObject;
        }
        catch (Exception ex) {
            Logger.error(ActionUtil.strings[1], ex.getMessage());
            return null;
        }
    }

    /**
     * Releases the lock stored in WakeLockHolder only if it is currently held, then logs the
     * elapsed time since acquireWakeLock. If no lock was ever stored, the method does nothing.
     */
    public static void releaseWakeLock() {
        try {
            final PowerManager.WakeLock wakeLock = WakeLockHolder.getInstance().getWakeLock();
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    try {
                        wakeLock.release();
                        // Elapsed time is computed before the reset. Resetting to 0 marks that
                        // there is no active hold.
                        final long heldMs = System.currentTimeMillis() - ActionUtil.wakeLockStartTime;
                        ActionUtil.wakeLockStartTime = 0L;
                        Logger.verbose(ActionUtil.strings[1], ActionUtil.strings[30] + heldMs);
                    }
                    catch (RuntimeException ex) {
                        Logger.debug(ActionUtil.strings[1], ActionUtil.strings[33], ex);
                    }
                }
                else {
                    Logger.verbose(ActionUtil.strings[1], ActionUtil.strings[34]);
                }
            }
        }
        catch (IllegalStateException ex2) {
            ex2.printStackTrace();
            Logger.debug(ActionUtil.strings[1], ActionUtil.strings[31]);
        }
        catch (Exception ex3) {
            ex3.printStackTrace();
            Logger.debug(ActionUtil.strings[1], ActionUtil.strings[32]);
        }
    }

    /**
     * Proceeds only when checkSignature accepts the app's signing certificate. If PushReceiver is
     * not declared in the manifest, it hands the message to a MessageRunnable on the main thread.
     * Otherwise it posts an ongoing, non-clearable notification whose tap broadcasts to
     * PushReceiver.
     */
    public static void showNotification(final Context context, final String message, final int n) {
        if (!checkSignature(context)) {
            Logger.verbose(ActionUtil.strings[1], ActionUtil.strings[42]);
            return;
        }
        if (!isReceiverRegistered(context, PushReceiver.class)) {
            // The Handler is bound to the main looper, so the runnable runs on the UI thread
            // whatever thread called this method.
            new Handler(Looper.getMainLooper()).post(new MessageRunnable(context, message));
            return;
        }
        Logger.debug(ActionUtil.strings[1], ActionUtil.strings[39]);
        final Intent intent = new Intent(context, PushReceiver.class);
        intent.setAction(ActionUtil.strings[41]);
        intent.putExtra(ActionUtil.strings[47], true);
        intent.putExtra(ActionUtil.strings[49], message);
        // The extra under strings[48] is always -1 for notifications built here.
        intent.putExtra(ActionUtil.strings[48], -1);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call replaces the extras of the
        // existing pending intent instead of creating a second one.
        final PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(ActionUtil.strings[40]);
        int icon;
        try {
            // Uses the application's launcher icon. If the lookup fails, it falls back to a
            // built-in system drawable so the notification still has a small icon.
            icon = context.getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), 0).icon;
        }
        catch (Exception ex) {
            Logger.infoInternal(ActionUtil.strings[1], ActionUtil.strings[46], ex);
            icon = android.R.drawable.ic_menu_share;
        }
        final String title = ActionUtil.strings[44];
        final String text = ActionUtil.strings[45];
        final long currentTimeMillis = System.currentTimeMillis();
        Notification notification = null;
        // From API 11 the Builder is used (getNotification is the older name for build). Before
        // that, the constructor is used and the content is set through a reflective call to method
        // strings[43] on class strings[38].
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notification = new Notification.Builder(context.getApplicationContext()).setContentTitle(title).setContentText(text).setContentIntent(broadcast).setSmallIcon(icon).setTicker(message).setWhen(currentTimeMillis).getNotification();
            // FLAG_NO_CLEAR together with FLAG_ONGOING_EVENT keeps the notification from being
            // swiped or cleared in bulk.
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        }
        else {
            notification = new Notification(icon, message, currentTimeMillis);
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            try {
                // A reflection failure is only printed. The notification is still posted, just
                // without the title, text and tap intent.
                Class.forName(ActionUtil.strings[38]).getDeclaredMethod(ActionUtil.strings[43], Context.class, CharSequence.class, CharSequence.class, PendingIntent.class).invoke(notification, context, title, text, broadcast);
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        if (notification != null) {
            // The message's hashCode is the notification id, so posting the same message text
            // again replaces the earlier notification instead of stacking a new one.
            notificationManager.notify(message.hashCode(), notification);
        }
    }

    /**
     * A null bundle is rejected with an internal error log. Otherwise the caller's bundle is
     * modified to carry the broadcast tag under strings[149] before the intent is sent.
     */
    public static void sendBroadcast(final Context context, final String action, final Bundle bundle) {
        if (bundle == null) {
            Logger.errorInternal(ActionUtil.strings[1], ActionUtil.strings[146]);
            return;
        }
        try {
            final Intent intent = new Intent(action);
            bundle.putString(ActionUtil.strings[149], CoreConfig.getBroadcastTag());
            intent.putExtras(bundle);
            // The package name is added as a category. An intent matches only filters that list
            // all of its categories, so only receivers filtering on this app's package see it.
            intent.addCategory(context.getPackageName());
            context.sendBroadcast(intent);
        }
        catch (Throwable t) {
            Logger.warnInternal(ActionUtil.strings[1], ActionUtil.strings[148] + t.getMessage() + ActionUtil.strings[147] + action);
        }
    }

    /**
     * With a null key the bundle stays empty but is still sent, carrying only the tag that
     * sendBroadcast adds.
     */
    public static void sendBroadcastWithExtra(final Context context, final String action, final String key, final String value) {
        final Bundle bundle = new Bundle();
        if (key != null) {
            bundle.putString(key, value);
        }
        sendBroadcast(context, action, bundle);
    }

    /**
     * Resolves an explicit intent for the class through the PackageManager, so only
     * manifest-declared receivers count, not ones registered at runtime. Any error is logged and
     * reported as not registered.
     */
    private static boolean isReceiverRegistered(final Context context, final Class<?> clazz) {
        boolean empty = true;
        try {
            empty = context.getPackageManager().queryBroadcastReceivers(new Intent(context, clazz), 0).isEmpty();
        }
        catch (Throwable t) {
            Logger.warnInternal(ActionUtil.strings[1], ActionUtil.strings[119] + t.getMessage());
            return false;
        }
        return !empty;
    }

    /**
     * Looks among this package's receivers that handle `action` for one whose class name equals
     * receiverName exactly. A failure falls through to false.
     */
    private static boolean hasBroadcastReceiver(final Context context, final String receiverName, final String action) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            for (final ResolveInfo resolveInfo : packageManager.queryBroadcastReceivers(intent, 0)) {
                final ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (activityInfo != null && activityInfo.name.equals(receiverName)) {
                    return true;
                }
            }
        }
        catch (Throwable t) {
            Logger.warnInternal(ActionUtil.strings[1], ActionUtil.strings[130] + t.getMessage());
        }
        return false;
    }

    /**
     * Resolves an implicit intent by action across all installed packages and returns true if any
     * service answers. Errors return false.
     */
    private static boolean isServiceAvailable(final Context context, final String action, final boolean b) {
        boolean empty = true;
        try {
            empty = context.getPackageManager().queryIntentServices(new Intent(action), 0).isEmpty();
        }
        catch (Throwable t) {
            Logger.warnInternal(ActionUtil.strings[1], ActionUtil.strings[71] + t.getMessage());
            return false;
        }
        return !empty;
    }

    /**
     * Reads file strings[53] line by line. For every line containing strings[54], it appends the
     * trimmed text after the separator. Matching lines are concatenated with nothing between them.
     */
    public static String readCpuSerial() {
        final StringBuffer sb = new StringBuffer();
        if (new File(ActionUtil.strings[53]).exists()) {
            try {
                final BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(ActionUtil.strings[53])));
                while (true) {
                    final String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    if (!line.contains(ActionUtil.strings[54])) {
                        continue;
                    }
                    final int index = line.indexOf("");
                    // The bound check skips lines where the separator is missing or is the last
                    // character, which would otherwise leave an empty tail.
                    if (index >= 0 && index < line.length() - 1) {
                        sb.append(line.substring(index + 1).trim());
                    }
                }
                bufferedReader.close();
            }
            catch (IOException ex) {}
        }
        return sb.toString();
    }

    public static boolean isNetworkConnected(final Context context) {
        try {
            final NetworkInfo activeNetworkInfo = ((ConnectivityManager)context.getSystemService(ActionUtil.strings[37])).getActiveNetworkInfo();
            // Requires both an active network and a connected state; an active but
            // still-connecting network counts as false.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Explicit-intent counterpart of isReceiverRegistered for services: true only if the manifest
     * declares the class as a service.
     */
    private static boolean isServiceRegistered(final Context context, final Class<?> clazz) {
        boolean empty = true;
        try {
            empty = context.getPackageManager().queryIntentServices(new Intent(context, clazz), 0).isEmpty();
        }
        catch (Throwable t) {
            Logger.warnInternal(ActionUtil.strings[1], ActionUtil.strings[113] + t.getMessage());
            return false;
        }
        return !empty;
    }

    /**
     * A null context or empty permission throws inside the try block and ends as false, so this
     * method never propagates an exception. It reports whether this app's own package holds the
     * permission.
     */
    public static boolean hasPermission(final Context context, final String permission) {
        try {
            if (context == null || TextUtils.isEmpty(permission)) {
                throw new IllegalArgumentException(ActionUtil.strings[72]);
            }
            if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Packs the first three parts, split on the regex strings[85], into one int as major<<16 +
     * minor<<8 + patch. For example, parts 3, 1 and 7 give 196608 + 256 + 7 = 196871. Fewer than
     * three parts or non-digits throw. A part of 256 or more spills into the next field.
     */
    public static int parseVersion(final String version) {
        final String[] split = version.split(ActionUtil.strings[85]);
        return (Integer.parseInt(split[0]) << 16) + (Integer.parseInt(split[1]) << 8) + Integer.parseInt(split[2]);
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order. IPv6 addresses
     * are skipped. Returns an empty string when none exists or enumeration fails.
     */
    public static String getLocalIpAddress() {
        try {
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                final Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    final InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        }
        catch (Exception ex) {
            Logger.warn(ActionUtil.strings[1], ActionUtil.strings[131]);
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns strings[36] when there is no active network, no type name, or an error. Otherwise it
     * returns the type name, with the subtype name appended when one is present.
     */
    public static String getNetworkType(final Context context) {
        try {
            final NetworkInfo activeNetworkInfo = ((ConnectivityManager)context.getSystemService(ActionUtil.strings[37])).getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                return ActionUtil.strings[36];
            }
            String typeName = activeNetworkInfo.getTypeName();
            final String subtypeName = activeNetworkInfo.getSubtypeName();
            if (typeName == null) {
                typeName = ActionUtil.strings[36];
            }
            else if (!StringUtils.isEmpty(subtypeName)) {
                typeName = typeName + "" + subtypeName;
            }
            return typeName;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return ActionUtil.strings[36];
        }
    }

    /**
     * Below API 23, reads the Wi-Fi connection MAC, but only with permission strings[50],
     * returning defValue when the permission is missing, the read fails or the result is empty.
     * From API 23, it runs command strings[129] and returns its trimmed first output line, or an
     * empty string.
     */
    public static String getMacAddress(final Context context, final String defValue) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (!hasPermission(context, ActionUtil.strings[50])) {
                    return defValue;
                }
                String macAddress;
                try {
                    macAddress = ((WifiManager)context.getSystemService(ActionUtil.strings[127])).getConnectionInfo().getMacAddress();
                }
                catch (Exception ex3) {
                    Logger.info(ActionUtil.strings[1], "", ex3);
                    return defValue;
                }
                if (StringUtils.isEmpty(macAddress)) {
                    return defValue;
                }
                return macAddress;
            }
            InputStreamReader inputStreamReader = null;
            LineNumberReader lineNumberReader = null;
            String mac = "";
            try {
                // Only the first line of the command's output is read. Later lines are ignored.
                inputStreamReader = new InputStreamReader(Runtime.getRuntime().exec(ActionUtil.strings[129]).getInputStream());
                lineNumberReader = new LineNumberReader(inputStreamReader);
                final String line = lineNumberReader.readLine();
                if (!TextUtils.isEmpty(line)) {
                    mac = line.trim();
                    Logger.debug(ActionUtil.strings[1], ActionUtil.strings[128] + mac);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                // Both readers are closed separately in finally, so a failure while closing one
                // still lets the other close.
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    }
                    catch (IOException ex5) {
                        ex5.printStackTrace();
                    }
                }
                if (lineNumberReader != null) {
                    try {
                        lineNumberReader.close();
                    }
                    catch (IOException ex4) {
                        ex4.printStackTrace();
                    }
                }
            }
            return mac;
        }
        catch (Throwable t) {
            Logger.warnInternal(ActionUtil.strings[1], ActionUtil.strings[126] + t.getMessage());
            return "";
        }
    }

    // Returns the battery level while the device is charging or full, otherwise -1
    public static int getBatteryLevel(final Context context) {
        if (context == null) {
            return -1;
        }
        final IntentFilter intentFilter = new IntentFilter(ActionUtil.strings[139]);
        Intent batteryStatus = null;
        try {
            // Registering a null receiver for this filter returns the current sticky battery
            // intent without keeping any registration, so nothing needs to be unregistered.
            batteryStatus = context.registerReceiver(null, intentFilter);
        }
        catch (SecurityException ex2) {
            ex2.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (batteryStatus == null) {
            return -1;
        }
        final int status = batteryStatus.getIntExtra(ActionUtil.strings[140], -1);
        // Any status other than charging or full, including a missing extra (-1), returns -1
        // without reading the level.
        if (status != BatteryManager.BATTERY_STATUS_CHARGING && status != BatteryManager.BATTERY_STATUS_FULL) {
            return -1;
        }
        return batteryStatus.getIntExtra(ActionUtil.strings[141], -1);
    }

    /**
     * The second argument is the fallback returned when the phone-state permission strings[10] is
     * missing or the call throws. When permitted, the value returned by TelephonyManager replaces
     * it.
     */
    public static String getSimSerialNumber(final Context context, String simSerialNumber) {
        try {
            if (hasPermission(context, ActionUtil.strings[10])) {
                simSerialNumber = ((TelephonyManager)context.getSystemService(ActionUtil.strings[11])).getSimSerialNumber();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return simSerialNumber;
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state equals strings[62]. Every other state is
        // logged at debug level and treated as unavailable.
        final boolean mounted = Environment.getExternalStorageState().equals(ActionUtil.strings[62]);
        if (!mounted) {
            Logger.debug(ActionUtil.strings[1], ActionUtil.strings[63]);
        }
        return mounted;
    }

    /**
     * Rejects empty ids, ids shorter than 10 characters, and any id equal to or starting with a
     * blacklist entry. For example, a 9-character id fails before the blacklist is consulted.
     */
    private static boolean isValidDeviceId(final String id) {
        if (StringUtils.isEmpty(id)) {
            return false;
        }
        if (id.length() < 10) {
            return false;
        }
        for (int i = 0; i < ActionUtil.blacklist.size(); ++i) {
            if (id.equals(ActionUtil.blacklist.get(i)) || id.startsWith(ActionUtil.blacklist.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the external storage root with suffix strings[122] appended, or null when the root
     * cannot be read. Both file helpers build their paths on this.
     */
    private static String getStoragePath() {
        String path;
        try {
            path = Environment.getExternalStorageDirectory().getPath();
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            path = null;
        }
        catch (Exception ex2) {
            path = null;
        }
        return !StringUtils.isEmpty(path) ? path + ActionUtil.strings[122] : path;
    }

    /**
     * A cached id is reused only while it still passes isValidDeviceId. Otherwise resolveDeviceId
     * runs and its result is stored, even the single-space placeholder. That placeholder fails
     * validation, so the next call resolves again.
     */
    public static String getDeviceId(final Context context) {
        final String cachedId = CoreConfig.getDeviceId(context);
        if (!StringUtils.isEmpty(cachedId) && isValidDeviceId(cachedId)) {
            return cachedId;
        }
        final String resolvedId = resolveDeviceId(context);
        CoreConfig.setDeviceId(context, resolvedId);
        return resolvedId;
    }

    /**
     * Same fallback pattern as getSimSerialNumber: the argument is returned unless permission
     * strings[10] is granted and the TelephonyManager call succeeds.
     */
    public static String getImei(final Context context, String deviceId) {
        try {
            if (hasPermission(context, ActionUtil.strings[10])) {
                deviceId = ((TelephonyManager)context.getSystemService(ActionUtil.strings[11])).getDeviceId();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Writes the id to storagePath + strings[35], the same path getIdFilePath and readIdFile use.
     * It returns the id on success and null after any failure along the way.
     */
    private static String writeIdFile(final String id) {
        final String storagePath = getStoragePath();
        if (StringUtils.isEmpty(storagePath)) {
            Logger.error(ActionUtil.strings[1], ActionUtil.strings[116]);
            return null;
        }
        final File file = new File(storagePath);
        // mkdir creates only the last directory level, so the storage root itself must already
        // exist.
        if (!file.exists()) {
            try {
                file.mkdir();
            }
            catch (Exception ex2) {
                Logger.info(ActionUtil.strings[1], ActionUtil.strings[117], ex2);
            }
        }
        if (StringUtils.isEmpty(getIdFilePath())) {
            Logger.errorInternal(ActionUtil.strings[1], ActionUtil.strings[118]);
            return null;
        }
        final File idFile = new File(storagePath + ActionUtil.strings[35]);
        // An existing file is deleted before createNewFile, which creates a new empty file. A
        // SecurityException during deletion aborts with null.
        if (idFile.exists()) {
            try {
                idFile.delete();
            }
            catch (SecurityException ex) {
                return null;
            }
        }
        try {
            idFile.createNewFile();
        }
        catch (IOException ex3) {
            Logger.info(ActionUtil.strings[1], ActionUtil.strings[6], ex3);
            return null;
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(idFile);
            // getBytes uses the platform default charset, and readIdFile reads the first line
            // back.
            fileOutputStream.write(id.getBytes());
            fileOutputStream.flush();
            Logger.info(ActionUtil.strings[1], ActionUtil.strings[114]);
            return id;
        }
        catch (IOException ex5) {
            Logger.info(ActionUtil.strings[1], ActionUtil.strings[115], ex5);
            return null;
        }
        finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (IOException ex6) {}
            }
        }
    }

    /**
     * Maps an id to a kind: 0 for empty ids, for ids matching pattern strings[57], or for no
     * match; 1 for strings[55]; 2 for strings[60]. strings[57] is tested first, so an id matching
     * it and another pattern is still kind 0.
     */
    private static int classifyId(final String id) {
        if (StringUtils.isEmpty(id)) {
            Logger.warn(ActionUtil.strings[1], ActionUtil.strings[59]);
            return 0;
        }
        if (Pattern.matches(ActionUtil.strings[57], id)) {
            Logger.info(ActionUtil.strings[1], ActionUtil.strings[58]);
            return 0;
        }
        if (Pattern.matches(ActionUtil.strings[55], id)) {
            Logger.info(ActionUtil.strings[1], ActionUtil.strings[61]);
            return 1;
        }
        if (Pattern.matches(ActionUtil.strings[60], id)) {
            Logger.info(ActionUtil.strings[1], ActionUtil.strings[56]);
            return 2;
        }
        return 0;
    }

    /**
     * Returns null when external storage cannot be resolved. Otherwise it returns the path
     * writeIdFile writes to.
     */
    private static String getIdFilePath() {
        final String storagePath = getStoragePath();
        if (storagePath == null) {
            return null;
        }
        return storagePath + ActionUtil.strings[35];
    }

    /**
     * Reads secure setting strings[123]. Exceptions leave an empty string, and the platform
     * returns null when the setting is absent, so callers test for both cases.
     */
    public static String getAndroidId(final Context context) {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), ActionUtil.strings[123]);
        }
        catch (Exception ex) {}
        return androidId;
    }

    /**
     * Same permission-gated fallback pattern as getImei, here for the subscriber id.
     */
    public static String getImsi(final Context context, String subscriberId) {
        try {
            if (hasPermission(context, ActionUtil.strings[10])) {
                subscriberId = ((TelephonyManager)context.getSystemService(ActionUtil.strings[11])).getSubscriberId();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return subscriberId;
    }

    /**
     * Returns the first line of the id file, or null when the path is unknown, the file is missing
     * or empty, or reading throws.
     */
    private static String readIdFile() {
        final String idFilePath = getIdFilePath();
        if (StringUtils.isEmpty(idFilePath)) {
            Logger.errorInternal(ActionUtil.strings[1], ActionUtil.strings[118]);
            return null;
        }
        final File file = new File(idFilePath);
        if (file.exists()) {
            try {
                final ArrayList<String> lines = FileLines.readLines(new FileInputStream(file));
                if (lines.size() > 0) {
                    final String id = lines.get(0);
                    Logger.info(ActionUtil.strings[1], ActionUtil.strings[120] + id);
                    return id;
                }
            }
            catch (Exception ex) {}
        }
        return null;
    }

    /**
     * Search order: config cache, then system settings, then the external id file, then a freshly
     * generated hash. Each value found is copied into the stores it was not read from, so later
     * calls hit the cache first. idSource records which branch produced the value.
     */
    public static String getUdid(final Context context) {
        final String cachedUdid = CoreConfig.getUdid();
        if (!StringUtils.isEmpty(cachedUdid)) {
            ActionUtil.idSource = IdSource.CACHE - 1;
            return cachedUdid;
        }
        // The cache is empty at this point, so the value passed in is only the fallback returned
        // when the settings permission is missing.
        final String settingsId = readIdFromSettings(context, cachedUdid);
        if (!StringUtils.isEmpty(settingsId)) {
            ActionUtil.idSource = IdSource.SETTINGS - 1;
            saveIdToFile(context, settingsId);
            CoreConfig.setUdid(settingsId);
            return settingsId;
        }
        String fileId = null;
        if (!isExternalStorageMounted()) {
            Logger.error(ActionUtil.strings[1], ActionUtil.strings[150]);
        }
        else if (hasPermission(context, ActionUtil.strings[87]) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasPermission(context, ActionUtil.strings[87]) && hasPermission(context, ActionUtil.strings[86]))) {
            fileId = readIdFile();
        }
        if (!StringUtils.isEmpty(fileId)) {
            ActionUtil.idSource = IdSource.SDCARD - 1;
            saveIdToSettings(context, fileId);
            CoreConfig.setUdid(fileId);
            return fileId;
        }
        // IMEI is mixed in only below API 23. Later versions use an empty string for it.
        final String imei = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? getImei(context, fileId) : "";
        final String androidId = getAndroidId(context);
        final String macAddress = getMacAddress(context, "");
        // Starts from a random UUID so the result is unique even when every hardware id is empty.
        // The MD5 of all parts replaces it unless hashing returned empty.
        String udid = UUID.randomUUID().toString();
        final String md5 = md5(imei + androidId + macAddress + udid);
        if (!StringUtils.isEmpty(md5)) {
            udid = md5;
        }
        CoreConfig.setUdid(udid);
        ActionUtil.idSource = IdSource.GENERATED - 1;
        saveIdToSettings(context, udid);
        saveIdToFile(context, udid);
        return udid;
    }

    /**
     * Writes one id to settings, the external file and the config cache. An empty id is ignored,
     * so this cannot be used to clear the id (clearIdentity does that).
     */
    public static void saveId(final Context context, final String udid) {
        if (!StringUtils.isEmpty(udid)) {
            saveIdToSettings(context, udid);
            saveIdToFile(context, udid);
            CoreConfig.setUdid(udid);
        }
    }

    /**
     * The interval is the configured heartbeat in seconds times 1000; for example, 290 seconds
     * gives 290000 ms.
     */
    public static void scheduleAlarm(final Context context) {
        Logger.debug(ActionUtil.strings[1], ActionUtil.strings[74]);
        final long intervalMs = CoreConfig.getHeartbeatInterval() * 1000;
        final long triggerAt = System.currentTimeMillis() + intervalMs;
        Logger.info(ActionUtil.strings[1], ActionUtil.strings[76] + intervalMs + ActionUtil.strings[75]);
        // Request code 0, an explicit AlarmReceiver intent and no flags match cancelAlarm exactly,
        // which is what lets cancelAlarm find and cancel this alarm.
        final PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(ActionUtil.strings[73]);
        try {
            // Below API 19, the alarm repeats inexactly on its own. From API 19, setWindow with a
            // zero-length window fires once at the trigger time, so further beats depend on this
            // method being called again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAt, intervalMs, broadcast);
            }
            else {
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, triggerAt, 0L, broadcast);
            }
        }
        catch (Exception ex) {
            Logger.warnInternal(ActionUtil.strings[1], ActionUtil.strings[77] + ex.getMessage());
        }
    }

    /**
     * Checks that the permission is declared on the device, not that it is granted. Unlike
     * hasPermission, bad arguments throw IllegalArgumentException to the caller.
     */
    private static boolean isPermissionDefined(final Context context, final String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            throw new IllegalArgumentException(ActionUtil.strings[72]);
        }
        try {
            context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
            return true;
        }
        catch (Throwable t) {
            Logger.warnInternal(ActionUtil.strings[1], ActionUtil.strings[132] + t.getMessage());
            return false;
        }
    }

    /**
     * Uses the same permission gate as the file read in getUdid, strings[87] plus strings[86] from
     * API 23. It returns null when the gate fails, otherwise writeIdFile's result.
     */
    private static String saveIdToFile(final Context context, final String id) {
        if (isExternalStorageMounted() && hasPermission(context, ActionUtil.strings[87])) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return writeIdFile(id);
            }
            if (hasPermission(context, ActionUtil.strings[87]) && hasPermission(context, ActionUtil.strings[86])) {
                return writeIdFile(id);
            }
        }
        return null;
    }

    public static void cancelAlarm(final Context context) {
        // Builds a pending intent equal to the one scheduleAlarm used, so AlarmManager.cancel
        // matches and removes it.
        final PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        try {
            ((AlarmManager)context.getSystemService(ActionUtil.strings[73])).cancel(broadcast);
        }
        catch (Exception ex) {
            Logger.warn(ActionUtil.strings[1], ActionUtil.strings[133]);
        }
    }

    /**
     * Reads system setting strings[143] only when permission strings[103] is granted. Otherwise,
     * or if the read throws, defValue is returned. A granted read can return null when the setting
     * is absent.
     */
    private static String readIdFromSettings(final Context context, String defValue) {
        if (hasPermission(context, ActionUtil.strings[103])) {
            try {
                defValue = Settings.System.getString(context.getContentResolver(), ActionUtil.strings[143]);
            }
            catch (Exception ex) {
                Logger.error(ActionUtil.strings[1], ActionUtil.strings[152]);
            }
        }
        return defValue;
    }

    /**
     * Releases any previous lock first, then creates a new partial wake lock (CPU only) with a
     * prefixed tag and stores it in WakeLockHolder. It is acquired without a timeout, so it stays
     * held until releaseWakeLock runs.
     */
    public static void acquireWakeLock(final Context context) {
        releaseWakeLock();
        try {
            final PowerManager.WakeLock wakeLock = ((PowerManager)context.getSystemService(ActionUtil.strings[84])).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SdkConstants.TAG_PREFIX + ActionUtil.strings[80]);
            // With reference counting off, a single release undoes any number of acquires, which
            // matches the single release in releaseWakeLock.
            wakeLock.setReferenceCounted(false);
            WakeLockHolder.getInstance().setWakeLock(wakeLock);
            if (WakeLockHolder.getInstance().getWakeLock().isHeld()) {
                Logger.verbose(ActionUtil.strings[1], ActionUtil.strings[83]);
                return;
            }
            WakeLockHolder.getInstance().getWakeLock().acquire();
            // The start time is recorded only on an actual acquire, so the duration
            // releaseWakeLock logs measures this hold.
            ActionUtil.wakeLockStartTime = System.currentTimeMillis();
            Logger.verbose(ActionUtil.strings[1], ActionUtil.strings[79]);
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
            Logger.debug(ActionUtil.strings[1], ActionUtil.strings[81]);
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
            Logger.debug(ActionUtil.strings[1], ActionUtil.strings[82]);
        }
    }

    /**
     * The compiled-in key takes priority. Only when it is empty is manifest meta-data strings[151]
     * read, and the result can still be null.
     */
    public static String getAppKey(final Context context) {
        String appKey = SdkConstants.APP_KEY;
        if (StringUtils.isEmpty(appKey)) {
            final PackageManager packageManager = context.getPackageManager();
            try {
                final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    appKey = applicationInfo.metaData.getString(ActionUtil.strings[151]);
                }
            }
            catch (PackageManager.NameNotFoundException ex) {}
        }
        return appKey;
    }

    /**
     * Returns the id only when Settings.System reports a successful write; a missing permission
     * strings[103] or a thrown exception gives null. clearIdentity passes an empty string through
     * here.
     */
    private static String saveIdToSettings(final Context context, final String id) {
        if (hasPermission(context, ActionUtil.strings[103])) {
            try {
                if (Settings.System.putString(context.getContentResolver(), ActionUtil.strings[143], id)) {
                    return id;
                }
            }
            catch (Exception ex) {
                Logger.error(ActionUtil.strings[1], ActionUtil.strings[142]);
            }
        }
        return null;
    }

    /**
     * Compares the current IMEI, Android ID and MAC with stored values and calls clearIdentity
     * when they no longer match, unless config disables the check. Empty Android ID or MAC become
     * a single space, so they compare the same way they were presumably stored.
     */
    public static void checkIdChange(final Context context) {
        if (CoreConfig.isIdCheckDisabled()) {
            return;
        }
        final String imei = getImei(context, "");
        final String storedImei = CoreConfig.getImei();
        String androidId = getAndroidId(context);
        if (StringUtils.isEmpty(androidId)) {
            androidId = " ";
        }
        final String macAddress = getMacAddress(context, "");
        String macText;
        if (StringUtils.isEmpty(macAddress)) {
            macText = " ";
        }
        else {
            macText = macAddress;
        }
        final int storedKind = classifyId(storedImei);
        final int imeiKind = classifyId(imei);
        // When both kinds are nonzero they are each 1 or 2: a 1/2 or 2/1 pair is accepted as
        // unchanged. Equal kinds with the same IMEI require the IMEI and Android ID pair to match.
        // Equal kinds with different IMEIs require the Android ID and MAC pair to match.
        if (storedKind != 0 && imeiKind != 0) {
            if (1 == storedKind && 2 == imeiKind || 2 == storedKind && 1 == imeiKind) {
                return;
            }
            if (storedKind == imeiKind) {
                if (imei.equals(storedImei)) {
                    if (CoreConfig.matchesImeiAndAndroidId(imei, androidId)) {
                        return;
                    }
                }
                else if (CoreConfig.matchesAndroidIdAndMac(androidId, macText)) {
                    return;
                }
            }
        }
        else if (CoreConfig.matchesAndroidIdAndMac(androidId, macText)) {
            return;
        }
        clearIdentity(context);
    }

    /**
     * Looks up the declared process of the named service in this package and tests it against text
     * built from the package name. An unknown service or a null process name gives false.
     */
    private static boolean isServiceInProcess(final Context context, final String serviceName) {
        final PackageManager packageManager = context.getPackageManager();
        final ComponentName componentName = new ComponentName(context.getPackageName(), serviceName);
        try {
            final ServiceInfo serviceInfo = packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
            Logger.verbose(ActionUtil.strings[1], ActionUtil.strings[145] + serviceInfo.processName);
            return serviceInfo.processName.contains(context.getPackageName() + "");
        }
        catch (PackageManager.NameNotFoundException ex) {}
        catch (NullPointerException ex2) {
            Logger.verbose(ActionUtil.strings[1], ActionUtil.strings[144] + serviceName);
        }
        return false;
    }

    /**
     * Clears the config ids first, then blanks the settings entry and the external file. After
     * that it recollects device info, so the fresh collection sees empty stores.
     */
    public static void clearIdentity(final Context context) {
        Logger.debug(ActionUtil.strings[1], ActionUtil.strings[121]);
        CoreConfig.clearIds();
        saveIdToSettings(context, "");
        saveIdToFile(context, "");
        DeviceInfoProvider.getInstance().collectInfo(context);
    }

    /**
     * Returns false only when property strings[91] equals strings[92], property strings[95] is
     * non-empty, and property strings[93] starts with strings[89]. Every other case, including
     * unreadable properties, returns true.
     */
    public static boolean isSafeDevice(final Context context) {
        final String property = PropertyReader.get(context, ActionUtil.strings[91]);
        Logger.debug(ActionUtil.strings[1], ActionUtil.strings[90] + property);
        final String property2 = PropertyReader.get(context, ActionUtil.strings[95]);
        if (!TextUtils.isEmpty(property) && ActionUtil.strings[92].equals(property) && !TextUtils.isEmpty(property2)) {
            final String property3 = PropertyReader.get(context, ActionUtil.strings[93]);
            if (!TextUtils.isEmpty(property3) && property3.startsWith(ActionUtil.strings[89])) {
                Logger.warn(ActionUtil.strings[1], ActionUtil.strings[94]);
                return false;
            }
        }
        return true;
    }

    /**
     * Diagonal size in inches is sqrt((w/xdpi)^2 + (h/ydpi)^2). For example, 1080 by 1920 px at
     * 480 dpi gives 2.25 and 4.0 inches, and the diagonal is about 4.59 inches.
     */
    public static double getScreenSizeInches(final Context context) {
        final Point point = new Point();
        final boolean isActivity = context instanceof Activity;
        if (isActivity) {
            final Display defaultDisplay = ((Activity)context).getWindowManager().getDefaultDisplay();
            // Activities report the full display size (API 17+ includes system bars). Non-activity
            // contexts fall back to DisplayMetrics pixels, which may exclude bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                defaultDisplay.getRealSize(point);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                defaultDisplay.getSize(point);
            }
            else {
                point.x = defaultDisplay.getWidth();
                point.y = defaultDisplay.getHeight();
            }
            Logger.debug(ActionUtil.strings[1], ActionUtil.strings[66] + point.x + ActionUtil.strings[70] + point.y);
        }
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        Logger.debug(ActionUtil.strings[1], ActionUtil.strings[69] + displayMetrics.xdpi + ActionUtil.strings[65] + displayMetrics.ydpi);
        double widthSquared;
        int height;
        if (isActivity) {
            // Int pixels divided by float dpi gives floating-point division, so fractional inches
            // are kept.
            widthSquared = Math.pow(point.x / displayMetrics.xdpi, 2.0);
            height = point.y;
        }
        else {
            Logger.debug(ActionUtil.strings[1], ActionUtil.strings[68] + displayMetrics.widthPixels + ActionUtil.strings[64] + displayMetrics.heightPixels);
            widthSquared = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2.0);
            height = displayMetrics.heightPixels;
        }
        final double inches = Math.sqrt(widthSquared + Math.pow(height / displayMetrics.ydpi, 2.0));
        Logger.debug(ActionUtil.strings[1], ActionUtil.strings[67] + inches);
        return inches;
    }

    public static boolean isPushServiceRegistered(final Context context) {
        return isServiceRegistered(context, PushService.class);
    }

    public static boolean isAlarmReceiverRegistered(final Context context) {
        return isReceiverRegistered(context, AlarmReceiver.class);
    }

    /**
     * When push is enabled or required, the first missing mandatory piece returns false. A missing
     * declared PushReceiver is tolerated only if dynamic registration succeeds. Permissions that
     * are only optional are logged as warnings and never change the result.
     */
    public static boolean checkComponents(final Context context) {
        Logger.debugInternal(ActionUtil.strings[1], ActionUtil.strings[99]);
        if (DeviceInfo.getInstance().isPushEnabled() || DeviceInfo.getInstance().isPushRequired()) {
            int serviceFound = 1;
            if (!isServiceRegistered(context, PushService.class)) {
                Logger.errorInternal(ActionUtil.strings[1], ActionUtil.strings[101] + PushService.class.getCanonicalName());
                serviceFound = 0;
            }
            if (serviceFound == 0) {
                return false;
            }
            // Updates the global PUSH_RUNNING flag from the service's declared process on every
            // call that gets this far.
            if (isServiceInProcess(context, PushService.class.getCanonicalName())) {
                Logger.verbose(ActionUtil.strings[1], ActionUtil.strings[109]);
                SdkConstants.PUSH_RUNNING = true;
            }
            else {
                Logger.verbose(ActionUtil.strings[1], ActionUtil.strings[102]);
                SdkConstants.PUSH_RUNNING = false;
            }
            if (!isReceiverRegistered(context, PushReceiver.class)) {
                Logger.errorInternal(ActionUtil.strings[1], ActionUtil.strings[100] + PushReceiver.class.getCanonicalName());
                if (!registerReceivers(context)) {
                    return false;
                }
            }
            // A PushReceiver that also handles action strings[98] only produces a warning.
            if (hasBroadcastReceiver(context, PushReceiver.class.getCanonicalName(), ActionUtil.strings[98])) {
                Logger.warnInternal(ActionUtil.strings[1], ActionUtil.strings[105]);
            }
            // Requires some installed service answering action strings[111]; the lookup is not
            // limited to this package.
            if (!isServiceAvailable(context, ActionUtil.strings[111], false)) {
                Logger.errorInternal(ActionUtil.strings[1], ActionUtil.strings[107]);
                return false;
            }
            if (!isReceiverRegistered(context, AlarmReceiver.class)) {
                Logger.errorInternal(ActionUtil.strings[1], ActionUtil.strings[100] + AlarmReceiver.class.getCanonicalName());
                return false;
            }
            // The app-specific permission is the package name plus suffix strings[110]. It must be
            // declared on the device and then granted to the app.
            final String pushPermission = context.getPackageName() + ActionUtil.strings[110];
            if (!isPermissionDefined(context, pushPermission)) {
                Logger.errorInternal(ActionUtil.strings[1], ActionUtil.strings[96] + pushPermission);
                return false;
            }
            // Added to the shared required list so the loop below checks it together with the
            // fixed entries.
            ActionUtil.requiredPermissions.add(pushPermission);
            for (final String permission : ActionUtil.requiredPermissions) {
                if (!hasPermission(context.getApplicationContext(), permission)) {
                    Logger.errorInternal(ActionUtil.strings[1], ActionUtil.strings[108] + permission);
                    return false;
                }
            }
            // Below API 23 the two storage and settings permissions are mandatory. From API 23
            // they are not checked here, since the id helpers re-check them before use.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                final Context applicationContext = context.getApplicationContext();
                if (!hasPermission(applicationContext, ActionUtil.strings[87])) {
                    Logger.errorInternal(ActionUtil.strings[1], ActionUtil.strings[97]);
                    return false;
                }
                if (!hasPermission(context.getApplicationContext(), ActionUtil.strings[103])) {
                    Logger.errorInternal(ActionUtil.strings[1], ActionUtil.strings[112]);
                    return false;
                }
            }
        }
        for (final String permission : ActionUtil.optionalPermissions) {
            if (!hasPermission(context.getApplicationContext(), permission)) {
                Logger.warn(ActionUtil.strings[1], ActionUtil.strings[104] + permission);
            }
        }
        for (final String permission : ActionUtil.extraPermissions) {
            if (!hasPermission(context.getApplicationContext(), permission)) {
                Logger.warn(ActionUtil.strings[1], ActionUtil.strings[104] + permission + ActionUtil.strings[106]);
            }
        }
        return true;
    }

    /**
     * Returns the MD5 of the MAC followed by Build.MODEL, or null when permission strings[50] is
     * missing, the MAC is empty, or anything throws.
     */
    private static String getSerialHash(final Context context) {
        if (!hasPermission(context, ActionUtil.strings[50])) {
            return null;
        }
        try {
            final String macAddress = getMacAddress(context, "");
            if (macAddress == null || macAddress.equals("")) {
                return null;
            }
            Logger.info(ActionUtil.strings[1], ActionUtil.strings[51] + macAddress);
            return md5(macAddress + Build.MODEL);
        }
        catch (Exception ex) {
            Logger.info(ActionUtil.strings[1], "", ex);
            return null;
        }
    }

    // True when one of the app's signing certificates matches the expected subject
    private static boolean checkSignature(final Context context) {
        final X500Principal x500Principal;
        final String[] array;
        final Signature[] signatures;
        final CertificateFactory instance;
        try {
            x500Principal = new X500Principal(ActionUtil.strings[137]);
            array = new String[] { ActionUtil.strings[138], ActionUtil.strings[134], ActionUtil.strings[135] };
            // Flag 64 is PackageManager.GET_SIGNATURES. Any failure while preparing the lookup
            // returns false immediately.
            signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), 64).signatures;
            instance = CertificateFactory.getInstance(ActionUtil.strings[136]);
        }
        catch (Throwable t) {
            return false;
        }
        boolean equals = false;
        try {
            for (int i = 0; i < signatures.length; ++i) {
                final X509Certificate x509Certificate = (X509Certificate)instance.generateCertificate(new ByteArrayInputStream(signatures[i].toByteArray()));
                // A certificate is accepted if its subject equals the expected principal exactly,
                // or if its subject name contains all three fragments. Stopping at the first exact
                // match leaves `equals` true for the return.
                equals = x509Certificate.getSubjectX500Principal().equals(x500Principal);
                if (equals) {
                    break;
                }
                String name = null;
                try {
                    name = x509Certificate.getSubjectX500Principal().getName();
                }
                catch (Exception ex) {}
                if (name != null && name.contains(array[0]) && name.contains(array[1]) && name.contains(array[2])) {
                    return true;
                }
            }
        }
        catch (Throwable t) {}
        return equals;
    }

    /**
     * Tries, in order: the IMEI, the Android ID, a MAC and model hash, and finally a preferences
     * or storage id. Each must pass isValidDeviceId. A null final value becomes a single space;
     * any exception falls straight to getPrefsId.
     */
    private static String resolveDeviceId(final Context context) {
        try {
            final String imei = getImei(context, "");
            if (isValidDeviceId(imei)) {
                return imei;
            }
            final String androidId = getAndroidId(context);
            // The Android ID is also rejected when its lowercase form, using the default locale,
            // equals strings[78].
            if (!StringUtils.isEmpty(androidId) && isValidDeviceId(androidId) && !ActionUtil.strings[78].equals(androidId.toLowerCase(Locale.getDefault()))) {
                return androidId;
            }
            final String serialHash = getSerialHash(context);
            if (!StringUtils.isEmpty(serialHash) && isValidDeviceId(serialHash)) {
                return serialHash;
            }
            final String prefsId = getPrefsId(context);
            if (prefsId == null) {
                return " ";
            }
            return prefsId;
        }
        catch (Exception ex) {
            Logger.info(ActionUtil.strings[1], "", ex);
            return getPrefsId(context);
        }
    }

    /**
     * Reads key strings[20] from private preferences file strings[21]. If it is empty, it uses a
     * UUID when storage is unmounted, or on API 23+ without both storage permissions. Otherwise it
     * uses the cached storage id or the external file.
     */
    private static String getPrefsId(final Context context) {
        Logger.debug(ActionUtil.strings[1], ActionUtil.strings[88]);
        final String prefsId = context.getSharedPreferences(ActionUtil.strings[21], Context.MODE_PRIVATE).getString(ActionUtil.strings[20], null);
        if (!StringUtils.isEmpty(prefsId)) {
            return prefsId;
        }
        if (!isExternalStorageMounted()) {
            // getOrCreateUuid writes the same preference key this method reads first, so later
            // calls return that UUID immediately.
            return getOrCreateUuid(context);
        }
        String storageId = CoreConfig.getStorageId(context);
        if (TextUtils.isEmpty(storageId)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!hasPermission(context, ActionUtil.strings[87]) || !hasPermission(context, ActionUtil.strings[86]))) {
                return getOrCreateUuid(context);
            }
            storageId = getFileDeviceId(context);
        }
        return storageId;
    }

    /**
     * Returns the first line of file strings[8] under the storage path and caches it as the
     * storage id. If the file is missing or empty, it creates an id, caches it, and tries to write
     * it. The new id is returned even when writing fails.
     */
    private static String getFileDeviceId(final Context context) {
        final String storagePath = getStoragePath();
        String path;
        if (storagePath == null) {
            path = null;
        }
        else {
            path = storagePath + ActionUtil.strings[8];
        }
        File file;
        if (!StringUtils.isEmpty(path)) {
            file = new File(path);
        }
        else {
            file = null;
        }
        try {
            if (file != null && file.exists()) {
                final ArrayList<String> lines = FileLines.readLines(new FileInputStream(file));
                if (lines.size() > 0) {
                    final String id = lines.get(0);
                    CoreConfig.setStorageId(context, id);
                    Logger.info(ActionUtil.strings[1], ActionUtil.strings[7] + id);
                    return id;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // The new id is a hash of a name-based UUID built from the current time in milliseconds.
        final String newId = StringUtils.hash(UUID.nameUUIDFromBytes(("" + System.currentTimeMillis()).getBytes()).toString());
        // Cached before any file work, so getPrefsId finds it next time even if the file cannot be
        // created.
        CoreConfig.setStorageId(context, newId);
        try {
            if (file == null) {
                Logger.error(ActionUtil.strings[1], ActionUtil.strings[4]);
                return newId;
            }
            file.createNewFile();
        }
        catch (IOException ex2) {
            Logger.info(ActionUtil.strings[1], ActionUtil.strings[6], ex2);
            return newId;
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(newId.getBytes());
            fileOutputStream.flush();
            Logger.info(ActionUtil.strings[1], ActionUtil.strings[5]);
        }
        catch (IOException ex4) {
            Logger.info(ActionUtil.strings[1], ActionUtil.strings[9], ex4);
        }
        finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (IOException ex5) {}
            }
        }
        return newId;
    }

    /**
     * Reads the same preference key as getPrefsId. A random UUID is created and stored only when
     * the key is absent, so this method yields a stable value for each install.
     */
    private static String getOrCreateUuid(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(ActionUtil.strings[21], Context.MODE_PRIVATE);
        String uuid;
        if ((uuid = sharedPreferences.getString(ActionUtil.strings[20], null)) == null) {
            uuid = UUID.randomUUID().toString();
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(ActionUtil.strings[20], uuid);
            // commit writes synchronously, so the UUID is on disk before the method returns.
            edit.commit();
        }
        return uuid;
    }

    /**
     * Registers the shared receiver for five filters: two plain actions, two actions restricted to
     * data scheme strings[17], and one restricted to this package's category. The first exception
     * returns false, and registrations already made stay in place.
     */
    private static boolean registerReceivers(final Context context) {
        Logger.info(ActionUtil.strings[1], ActionUtil.strings[15]);
        try {
            if (ActionUtil.pushReceiver == null) {
                ActionUtil.pushReceiver = new PushReceiver();
            }
            context.registerReceiver(ActionUtil.pushReceiver, new IntentFilter(ActionUtil.strings[18]));
            context.registerReceiver(ActionUtil.pushReceiver, new IntentFilter(ActionUtil.strings[19]));
            final IntentFilter intentFilter = new IntentFilter(ActionUtil.strings[14]);
            // A filter with a data scheme matches only intents whose data URI uses that scheme.
            // Intents without data do not match it.
            intentFilter.addDataScheme(ActionUtil.strings[17]);
            final IntentFilter intentFilter2 = new IntentFilter(ActionUtil.strings[12]);
            intentFilter2.addDataScheme(ActionUtil.strings[17]);
            final IntentFilter intentFilter3 = new IntentFilter(ActionUtil.strings[13]);
            // SYSTEM_HIGH_PRIORITY is 1000, so ordered broadcasts reach this filter ahead of
            // lower-priority receivers.
            intentFilter3.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            intentFilter3.addCategory(context.getPackageName());
            context.registerReceiver(ActionUtil.pushReceiver, intentFilter);
            context.registerReceiver(ActionUtil.pushReceiver, intentFilter2);
            context.registerReceiver(ActionUtil.pushReceiver, intentFilter3);
        }
        catch (Exception ex) {
            Logger.warnInternal(ActionUtil.strings[1], ActionUtil.strings[16] + ex.getMessage());
            return false;
        }
        return true;
    }

    // Base64 (no line breaks) of the bytes.
    public static String encode(final byte[] data) {
        // For example, bytes 0, 1 and 2 encode to AAEC; every 3 input bytes become 4 characters,
        // padded with '=' otherwise.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
