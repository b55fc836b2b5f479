/*
 * Settles Startup.state on a worker thread. It sets 0 when ActionUtil.isPushServiceRegistered
 * returns false. Otherwise it polls for a named file in the app's files directory and sets 1 as
 * soon as the file exists, or 0 if every check misses.
 */
package cn.jiguang.bootstrap;

import android.content.Context;

import java.io.File;

import cn.jiguang.core.SdkConstants;
import cn.jiguang.device.ActionUtil;
import cn.jiguang.log.Logger;

final class StartupTask implements Runnable {
    StartupTask() {
    }

    @Override
    public final void run() {
        Context context = SdkConstants.appContext;
        if (!ActionUtil.isPushServiceRegistered(context)) {
            Startup.state = 0;
        } else {
            // Up to 10 checks with a 100 ms sleep after each miss, so a file that never appears
            // costs about one second before state becomes 0.
            int i = 10;
            while (i > 0) {
                try {
                    File file = new File(context.getFilesDir(), Startup.strings[1]);
                    Logger.debug(Startup.strings[3], Startup.strings[0] + i);
                    if (file.exists()) {
                        Startup.state = 1;
                        break;
                    }
                    i--;
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Neither break nor i-- runs here, but i was already decremented before the
                    // sleep, so polling goes on and state stays 1 even if the file never appears.
                    Startup.state = 1;
                } catch (Exception e2) {
                    // Any other exception is treated as enabled and ends the polling.
                    Logger.info(Startup.strings[3], Startup.strings[2]);
                    Startup.state = 1;
                    break;
                }
            }
            // Only a run that never found the file and never caught an exception still has -1
            // here, and it becomes 0.
            if (Startup.state == -1) {
                Startup.state = 0;
            }
            Logger.debug(Startup.strings[3], Startup.strings[4] + Startup.state);
        }
    }
}
