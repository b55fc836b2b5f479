/*
 * Looks up a system property by name, falling back to a default value.
 */
package cn.jiguang.device;

import android.content.Context;

// Reads Android system properties (android.os.SystemProperties, not public API) by reflection.
public final class PropertyReader {

    private PropertyReader() {
    }

    public static String get(Context context, String key) {
        return get(context, key, "");
    }

    public static String get(Context context, String key, String defValue) {
        try {
            Class<?> props = context.getClassLoader().loadClass("android.os.SystemProperties");
            // SystemProperties.get is static, so it is invoked with a null receiver. Any
            // reflection failure (class or method not found, access denied) gives defValue.
            return (String) props.getMethod("get", String.class, String.class).invoke(null, key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }
}
