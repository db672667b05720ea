package com.galsario.streamer.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceNameChainTest {

    /** The chain in the order StreamerApp builds it: each source falls back to the one before. */
    @Test
    public void manualNameWinsThenSystemThenBluetoothThenModel() {
        Application app = RuntimeEnvironment.getApplication();
        ProviderChain chain = new ProviderChain()
                .addLast(DeviceModelProvider.DEFAULT_NAME, new DeviceModelProvider())
                .addLast(BluetoothNameProvider.NAME, new BluetoothNameProvider())
                .addLast(DeviceNameProvider.SOURCE_NAME, new DeviceNameProvider(app))
                .addLast(ManualNameSetting.MANUAL_NAME, new ManualNameSetting());

        BluetoothAdapter.getDefaultAdapter().setName("");
        String model = (Build.MANUFACTURER + "-" + Build.MODEL).replace(" ", "");
        assertEquals(model, chain.get());

        BluetoothAdapter.getDefaultAdapter().setName("BT Phone");
        assertEquals("BT Phone", chain.get());

        // "unknown" counts as no system name.
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "unknown");
        assertEquals("BT Phone", chain.get());
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "Front Desk");
        assertEquals("Front Desk", chain.get());

        ManualNameSetting manual = (ManualNameSetting) chain.getProvider(ManualNameSetting.MANUAL_NAME);
        manual.setName("Kiosk 7");
        assertEquals("Kiosk 7", chain.get());

        manual.setEnabled(false);
        assertEquals("Front Desk", chain.get());
        manual.setEnabled(true);

        chain.reset();
        assertEquals("Front Desk", chain.get());
    }
}
