package cn.jpush.android.c;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

/**
 * Whether the shared external storage can be used.
 */
public final class ExternalStorage {
    private ExternalStorage() {
    }

    // The storage is mounted for reading and writing.
    public static boolean isAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY instead, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // The storage is mounted and this app may write to it.
    public static boolean isAvailable(Context context) {
        // This also passes when the calling process is this app itself.
        return isAvailable() && context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
