package cn.jiguang.device;

import android.content.Context;
import android.widget.Toast;

// Shows a message as a toast; ActionUtil posts it to the main thread when no receiver can show a notification.
public final class MessageRunnable implements Runnable {
    private final Context context;
    private final String message;

    public MessageRunnable(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        // Toast.makeText needs a thread with a looper, so this must run on the main thread.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
