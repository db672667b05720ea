package com.galsario.streamer.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.galsario.fulong.json.FulongDeployJson;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeployNameSettingTest {

    /** The deploy document's device-name node names the device: prefix mode 2 puts it in front, 1 replaces. */
    @Test
    public void deploySettingPrefixesOrReplacesTheName() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "Front Desk");
        DeviceNameSetting deploy = new DeviceNameSetting();
        ProviderChain chain = new ProviderChain()
                .addLast(DeviceNameProvider.SOURCE_NAME, new DeviceNameProvider(app))
                .addLast(DeviceNameSetting.DEPLOY_SETTING_KEY, deploy);

        deploy.setSetting(devName("{\"deployment_settings\":{\"dev_name\":{\"setting\":\"Clinic\",\"mode\":\"2\",\"prefix\":\"2\"}}}"))
                .setMaxLength(12);
        assertEquals("Clinic - Fro", chain.get());

        deploy.setSetting(devName("{\"deployment_settings\":{\"dev_name\":{\"setting\":\"Clinic\",\"prefix\":\"1\"}}}"));
        assertEquals("Clinic", chain.get());
    }

    private static FulongDeployJson.FulongDeploySettingNode devName(String json) {
        return new Gson().fromJson(json, FulongDeployJson.class).getDeploymentSettings().getDevName();
    }
}
