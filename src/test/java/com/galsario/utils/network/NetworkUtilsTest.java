package com.galsario.utils.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NetworkUtilsTest {

    @Test
    public void macAddressIsFormattedAsColonSeparatedHex() {
        assertEquals("0A:1B:2C:3D:4E:5F", NetworkUtils.formatMacAddress(NetworkUtils.parseMacAddress("0a1b2c3d4e5f")));
        assertEquals(NetworkUtils.DEFAULT_MAC_ADDRESS, NetworkUtils.formatMacAddress(new byte[0]));
    }
}
