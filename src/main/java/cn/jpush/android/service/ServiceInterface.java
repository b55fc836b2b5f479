package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import cn.jiguang.action.ActionDispatcher;
import cn.jiguang.api.SdkType;
import cn.jiguang.bootstrap.NetworkGate;
import cn.jiguang.bootstrap.StateHolder;
import cn.jiguang.config.CoreConfig;
import cn.jpush.android.tagalias.TagAliasHelper;

/**
 * The push module's calls into the running push service.
 */
public final class ServiceInterface {
    // The keys TagAliasHelper.processSetRequest reads the request under. Its table of names is blank in this
    // build, so all three are the empty string and a Bundle keeps only the value put last.
    private static final String KEY_ALIAS = TagAliasHelper.strings[12];
    private static final String KEY_TAGS = TagAliasHelper.strings[11];
    private static final String KEY_RID = TagAliasHelper.strings[10];

    private ServiceInterface() {
    }

    // Push was stopped by the app (StateHolder keeps this in CoreConfig).
    public static boolean isPushStopped(Context context) {
        return CoreConfig.isStopped(context);
    }

    // The service side of the same switch: while push is stopped the service passes on no answers.
    public static boolean isServiceStopped(Context context) {
        // The same check as isPushStopped, used on the service's side.
        return isPushStopped(context);
    }

    // Hands the request to the push module's action in the service, which runs it on the core's handler.
    public static void sendTagAlias(Context context, String alias, ArrayList<String> tags, long rid) {
        Bundle extras = new Bundle();
        // the request id first and the alias last, so that with one key what stays is what is to be set
        extras.putLong(KEY_RID, rid);
        // A null tag list or alias is left out of the Bundle rather than put as null.
        if (tags != null) {
            extras.putStringArrayList(KEY_TAGS, tags);
        }
        if (alias != null) {
            extras.putString(KEY_ALIAS, alias);
        }
        // The connection is read at call time, and the handler makes the action run on the core's
        // thread.
        ActionDispatcher.runAction(context, SdkType.JPUSH.name(), NetworkGate.connection.get(), extras,
                StateHolder.getInstance().getHandler());
    }
}
