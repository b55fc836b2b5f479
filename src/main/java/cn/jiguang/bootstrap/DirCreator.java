/*
 * Creates one named subdirectory under the app's files directory on its own thread, so the
 * file-system work does not block the caller. Startup.prepareDirectory starts it, and dirName is
 * filled once by the static block.
 */
package cn.jiguang.bootstrap;

import android.content.Context;

import java.io.File;

final class DirCreator extends Thread {

    /**
     * Only getFilesDir is read from this context, and only when run executes on the new thread.
     */
    final Context context;
    private static final String dirName;

    DirCreator(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        File filesDir = this.context.getFilesDir();
        // getFilesDir can return null; then nothing is created and the thread just ends.
        if (filesDir != null) {
            File storageDirectory = new File(filesDir, dirName);
            if (!storageDirectory.exists()) {
                // The boolean from mkdirs is ignored, so a failed creation is not reported; any
                // missing parents are created too.
                storageDirectory.mkdirs();
            }
        }
    }

    // Decodes the obfuscated directory name.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        if (length == 1 || length > pos) {
            do {
                int keyIndex = pos;
                while (true) {
                    char ch = chars[pos];
                    int mod = keyIndex % 5;
                    chars[pos] = (char) (ch ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 28 : 39 : 85 : 4 : 56));
                    keyIndex++;
                    if (length != 0) {
                        break;
                    }
                    pos = length;
                }
                pos = keyIndex;
            } while (length > pos);
        }
        dirName = new String(chars).intern();
    }
}
