/*
 * Checks FileUtils' cache directory on internal storage. getCacheDir makes a directory in the
 * app's files that writeBytesToFile can fill, and it deletes the oldest entry once more than ten
 * exist. setUp marks external storage as removed before each test so the internal path is taken.
 */
package cn.jpush.android.c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    }

    // Without external storage the cache directory is made in the app's files and takes a file
    @Test
    public void cacheDirHoldsWrittenFile() throws Exception {
        String dir = FileUtils.getCacheDir(app, "images");
        assertTrue(new File(dir).isDirectory());
        String path = dir + File.separator + "a.bin";
        // Returns true on a successful write; the bytes are then read back and compared.
        assertTrue(FileUtils.writeBytesToFile(path, new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
    }

    // With more than ten entries in the internal cache, the oldest one is deleted
    @Test
    public void oldestEntryIsDeletedBeyondTen() throws Exception {
        File root = app.getFilesDir();
        for (int i = 0; i < 11; i++) {
            File entry = new File(root, "entry" + i);
            assertTrue(entry.mkdirs());
            new File(entry, "data").createNewFile();
            // Modification times one minute apart make entry0 the oldest and entry10 the newest.
            entry.setLastModified(1_000_000_000_000L + i * 60_000L);
        }
        // Asking for an existing entry is enough to run the pruning over the eleven entries.
        FileUtils.getCacheDir(app, "entry10");
        assertFalse(new File(root, "entry0").exists());
        assertEquals(10, root.listFiles((d, name) -> name.startsWith("entry")).length);
    }
}
