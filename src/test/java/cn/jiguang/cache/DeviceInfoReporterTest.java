/*
 * Checks that device info is stored only when it differs from what was last reported. It also
 * checks that WifiStore's installed-app list and its JSON form agree about an app installed
 * through Robolectric's package manager.
 */
package cn.jiguang.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import cn.jiguang.core.SdkConstants;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoReporterTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkConstants.appContext = app;
    }

    // Device info is reported (and kept) when it differs from the last report, not again while unchanged.
    @Test
    public void reportsDeviceInfoOnlyWhenItChanged() {
        // Changing the screen qualifiers changes the collected info, so the second report differs
        // from the first.
        RuntimeEnvironment.setQualifiers("w320dp-h480dp-mdpi");
        DeviceInfoReporter.reportDeviceInfo(app);
        RuntimeEnvironment.setQualifiers("w600dp-h1024dp-mdpi");
        // Taken after the change, this is the map the second report is expected to write.
        Map<String, String> info = DeviceInfoReporter.collectDeviceInfo(app);
        DeviceInfoReporter.reportDeviceInfo(app);
        // The preference file's name and the info's keys are blank strings: one entry stands for them all.
        SharedPreferences kept = app.getSharedPreferences("", 0);
        assertEquals(info, kept.getAll());

        // With the file emptied, reporting the unchanged info again leaves it empty.
        kept.edit().clear().commit();
        DeviceInfoReporter.reportDeviceInfo(app);
        assertTrue(kept.getAll().isEmpty());
    }

    // WifiStore lists the installed apps with their label, package and version.
    @Test
    public void listsInstalledApps() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.versionName = "2.1";
        info.versionCode = 21;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).installPackage(info);

        ArrayList<WifiRecord> apps = WifiStore.getInstalledApps(app, true);
        WifiRecord notes = null;
        // Scans the whole list; if the package is missing, notes stays null and the next assertion
        // fails with a NullPointerException.
        for (WifiRecord record : apps) {
            if (info.packageName.equals(record.packageName)) {
                notes = record;
            }
        }
        assertEquals("Notes", notes.appName);
        assertEquals("2.1", notes.versionName);
        assertEquals(21, notes.versionCode);
        JSONArray json = WifiStore.getInstalledAppsJson(app);
        // The JSON form holds one element per listed app, and the list is not empty.
        assertEquals(apps.size(), json.length());
        assertNotEquals(0, json.length());
    }
}
