package cn.jpush.android.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.jiguang.log.Logger;

/**
 * Opens what a push message points at (a URL or an app's deep link) in the activity that handles it.
 */
public final class ApiDispatcher {
    private static final String TAG = "ApiDispatcher";

    private ApiDispatcher() {
    }

    /**
     * A target that no activity handles is only logged, and the caller gets no sign of it.
     */
    public static void dispatch(Context context, String target) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        // Needed because the context may be the service or the application rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn(TAG, "nothing opens " + target);
        }
    }
}
