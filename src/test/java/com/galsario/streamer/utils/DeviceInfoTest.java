package com.galsario.streamer.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Which serial and IMEI the device reports: the app's configured serial, then the add-on's, then the system's. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @After
    public void tearDown() {
        DeviceInfo.setOverrideSerial(null);
        DeviceInfo.setExternalSerial(null);
        DeviceInfo.setExternalImei(null);
    }

    @Test
    public void configuredSerialWinsOverTheAddonsWhichWinsOverTheSystems() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setSerial("R58M0001");
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("356938035643809");
        assertEquals("R58M0001", DeviceInfo.getSerialNumber());
        assertEquals("356938035643809", DeviceInfo.getImei(app));

        DeviceInfo.setExternalSerial("ADDON-7");
        DeviceInfo.setExternalImei("490154203237518");
        assertEquals("ADDON-7", DeviceInfo.getSerialNumber());
        assertEquals("490154203237518", DeviceInfo.getImei(app));

        DeviceInfo.setOverrideSerial("SN-CFG");
        assertEquals("SN-CFG", DeviceInfo.resolveSerial());
    }
}
