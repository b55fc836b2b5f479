/*
 * Helpers for building app storage directories, writing strings or bytes to files, and resolving
 * paths on external storage. getCacheDir prefers a per-package folder on external storage. When
 * that is unavailable, it trims the internal cache folder, using LastModifiedComparator and
 * deleteRecursive to remove the oldest entry, then creates the named subfolder through
 * createInternalDir. The write methods create a missing file, replace its contents and report
 * success as a boolean. Failures are mostly caught and then logged or printed, yielding false or
 * an empty string; writeBytesToFile instead lets IOException reach the caller.
 */
package cn.jpush.android.c;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import cn.jiguang.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class FileUtils {
    /**
     * Log and message text picked by index in the methods below; index 2 is the log tag in every
     * Logger call here, and index 8 names the charset used to encode strings.
     */
    private static final String[] strings = {"", "", "", "", "", "", "", "", "", ""};
    /**
     * Segment placed between getFilesDir() and a name to form the internal cache folder, in both
     * getCacheDir and createInternalDir.
     */
    public static final String CACHE_DIR = File.separator + "" + File.separator;

    /**
     * Creates only the last directory level with mkdir, so a missing parent makes creation fail
     * without an exception; the path is returned whether or not the directory now exists.
     */
    public static String createFilesDir(Context context, String name) {
        name = context.getFilesDir() + "" + name;
        try {
            File dir = new File(name);
            if (!dir.exists()) {
                dir.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name + "";
    }

    public static String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        return path.substring(path.lastIndexOf("") + 1, path.length());
    }

    /**
     * Returns false when the target is absent or an exception occurs, otherwise the result of
     * deleting the target itself. Results for nested entries are ignored, so a child that cannot
     * be deleted shows up only as the final directory delete returning false.
     */
    private static boolean deleteRecursive(File target) {
        try {
            if (!target.exists()) {
                return false;
            } else if (target.isFile()) {
                return target.delete();
            } else {
                File[] files = target.listFiles();
                // listFiles gives null on an I/O error, in which case the method goes straight to
                // deleting the directory, which fails if it is not empty.
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            deleteRecursive(file);
                        } else {
                            file.delete();
                        }
                    }
                }
                return target.delete();
            }
        } catch (Exception ignored) {
            Logger.info(strings[2], strings[5]);
            return false;
        }
    }

    /**
     * A null context throws IllegalArgumentException before anything else; a null or empty path or
     * content returns false without touching the disk.
     */
    public static boolean writeStringToFile(String path, String content, Context context) {
        FileOutputStream fileOutputStream = null;
        if (context == null) {
            throw new IllegalArgumentException(strings[7]);
        }
        Logger.debug(strings[2], strings[9] + path + strings[6] + content);
        if (!TextUtils.isEmpty(path)) {
            if (!TextUtils.isEmpty(content)) {
                try {
                    File file = new File(path);
                    if (!file.exists()) {
                        // A missing parent directory makes this throw IOException, which is caught
                        // below and turned into false.
                        file.createNewFile();
                    }
                    try {
                        // Opened without append, so earlier contents are truncated and replaced.
                        fileOutputStream = new FileOutputStream(file);
                        fileOutputStream.write(content.getBytes(strings[8]));
                        fileOutputStream.flush();
                        return true;
                    } finally {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    }
                } catch (IOException e) {
                    Logger.debug(strings[2], "", e);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * A null or empty path or an empty array returns false; a null array throws
     * NullPointerException at data.length, and I/O errors propagate.
     */
    public static boolean writeBytesToFile(String path, byte[] data) throws IOException {
        FileOutputStream fileOutputStream = null;
        if (!TextUtils.isEmpty(path)) {
            if (data.length > 0) {
                File file = new File(path);
                if (!file.exists()) {
                    file.createNewFile();
                }
                try {
                    fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write(data);
                    fileOutputStream.flush();
                    return true;
                } finally {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                }
            }
        }
        return false;
    }

    /**
     * With external storage available, returns the per-package external path for name, ending in a
     * separator and created with mkdirs. Otherwise it returns createInternalDir's path, which has
     * no trailing separator. Any exception yields an empty string.
     */
    public static String getCacheDir(Context context, String name) {
        try {
            if (ExternalStorage.isAvailable()) {
                String file = Environment.getExternalStorageDirectory().getAbsolutePath() + strings[4] + context.getPackageName() + File.separator + name + File.separator;
                File dir = new File(file);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                return file;
            } else {
                String file = context.getFilesDir() + CACHE_DIR;
                File dir = new File(file);
                if (dir.exists()) {
                    if (dir.isDirectory()) {
                        // Keep the internal cache small: drop the oldest entry once there are more than 10
                        File[] entries = dir.listFiles();
                        if ((entries != null) && (entries.length > 10)) {
                            // Only one entry goes per call: with 14 entries sorted newest first,
                            // only index 13, the oldest, is deleted, leaving 13.
                            Arrays.sort(entries, new LastModifiedComparator());
                            deleteRecursive(entries[(entries.length - 1)]);
                        }
                    }
                }
                return createInternalDir(context, name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Creates nothing and returns a path only if it already exists; unavailable storage, a missing
     * path or an exception all give an empty string.
     */
    public static String getExternalFilePath(Context context, String name) {
        try {
            if (ExternalStorage.isAvailable()) {
                String file = Environment.getExternalStorageDirectory().getAbsolutePath() + strings[4] + context.getPackageName() + File.separator + name;
                File target = new File(file);
                if (target.exists()) {
                    return file;
                } else {
                    Logger.warn(strings[2], strings[3]);
                    return "";
                }
            } else {
                Logger.warn(strings[2], strings[1]);
                return "";
            }
        } catch (Exception e) {
            Logger.warn(strings[2], strings[0]);
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uses mkdirs, so the cache folder and any missing parents are created along with name; the
     * path is returned even if creation failed.
     */
    private static String createInternalDir(Context context, String name) {
        name = context.getFilesDir() + CACHE_DIR + name;
        try {
            File dir = new File(name);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name + "";
    }
}
