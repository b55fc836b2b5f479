/*
 * Checks that SharedPrefs stores int, long, string and boolean values by key through the app
 * context and returns them. With a null context, writes are skipped and reads return the caller's
 * default.
 */
package cn.jiguang.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsTest {

    // Values of each type are kept under their keys.
    @Test
    public void keepsValuesOfEachType() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefs.putInt(app, "count", 3);
        SharedPrefs.putLong(app, "time", 1700000000000L);
        SharedPrefs.putString(app, "name", "demo");
        SharedPrefs.putBoolean(app, "on", true);
        assertEquals(3, SharedPrefs.getInt(app, "count", 0));
        assertEquals(1700000000000L, SharedPrefs.getLong(app, "time", 0L));
        assertEquals("demo", SharedPrefs.getString(app, "name", null));
        assertTrue(SharedPrefs.getBoolean(app, "on", false));
        // An absent key yields the default given, here 9.
        assertEquals(9, SharedPrefs.getInt(app, "missing", 9));
    }

    // Without a context nothing is written and each getter gives its default.
    @Test
    public void givesDefaultsWithoutContext() {
        // A null context must not throw; the getters below return their own defaults, which shows
        // nothing was kept.
        SharedPrefs.putString(null, "name", "x");
        assertEquals("d", SharedPrefs.getString(null, "name", "d"));
        assertEquals(4, SharedPrefs.getInt(null, "count", 4));
        assertEquals(5L, SharedPrefs.getLong(null, "time", 5L));
        assertFalse(SharedPrefs.getBoolean(null, "on", false));
    }
}
