/*
 * Subclass of BaseLogger whose getCommonTag returns the class's constant TAG.
 */
package cn.jpush.android.c;

import cn.jiguang.api.BaseLogger;

public final class StorageLogger extends BaseLogger {
    @Override
    public final String getCommonTag() {
        return TAG;
    }

    private static final String TAG = "";
}
