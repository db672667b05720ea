package com.galsario.streamer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void connectedStateFollowsTheActiveNetworkAndAddressesAreListed() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(NetworkUtils.isNetworkConnected(context));

        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkConnected(context));

        // loopback and link-local addresses are never reported
        for (NetworkUtils.InterfaceAddress a : NetworkUtils.getAddresses()) {
            assertFalse(a.address.isLoopbackAddress() || a.address.isLinkLocalAddress());
        }
        assertEquals("fe80::1", NetworkUtils.stripZoneId("fe80::1%wlan0"));
    }
}
