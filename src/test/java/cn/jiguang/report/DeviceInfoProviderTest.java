package cn.jiguang.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import cn.jiguang.config.CoreConfig;
import cn.jiguang.core.SdkConstants;
import cn.jiguang.device.IdSource;
import cn.jiguang.device.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoProviderTest {

    // collectInfo reads the phone's ids, makes and keeps the udid, stores the ids it compares later.
    @Test
    public void collectInfoReadsPhoneIdsAndKeepsTheUdid() {
        Application app = RuntimeEnvironment.getApplication();
        SdkConstants.appContext = app;
        // Without this permission the phone's ids could not be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Fixed IMEI and IMSI values, so the getters can be checked against them.
        tm.setDeviceId("356938035643809");
        tm.setSubscriberId("460001234567890");

        DeviceInfoProvider provider = DeviceInfoProvider.getInstance();
        provider.collectInfo(app);
        assertEquals("356938035643809", provider.getImei());
        assertEquals("460001234567890", provider.getImsi());
        String udid = CoreConfig.getUdid();
        // collectInfo made the udid and stored it in CoreConfig.
        assertNotNull(udid);
        // The summary's separators are blank strings: source of the udid, then the udid.
        assertTrue(provider.getDeviceSummary().startsWith((IdSource.GENERATED - 1) + udid));
        // ActionUtil's own imei lookup names a blank permission, so the " " placeholder is stored.
        assertEquals(" ", CoreConfig.getImei());
        // The device ids are the stored imei followed by its hash.
        assertEquals(" " + StringUtils.hash(" "), DeviceIdProvider.getDeviceIds());

        // On the second call the udid comes from the cache, so only the source in the summary
        // changes.
        provider.collectInfo(app);
        assertTrue(provider.getDeviceSummary().startsWith((IdSource.CACHE - 1) + udid));
    }
}
