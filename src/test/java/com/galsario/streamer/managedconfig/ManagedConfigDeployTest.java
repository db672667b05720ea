package com.galsario.streamer.managedconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.portal.BundleDeployConfigSource;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.DeployClientTest;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.stubs.cloud.CloudServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Deploy configuration an MDM pushes (app restrictions) or the app ships (config.deploy.json). */
@RunWith(RobolectricTestRunner.class)
public class ManagedConfigDeployTest {

    private CloudServer cloud;
    private Application app;
    private DeployClient client;
    private final List<Object> events = new CopyOnWriteArrayList<>();

    /** The MDM account as the settings give it (PrefSettingsProvider's needs StreamerApp). */
    private final StreamerSettings settings = new StreamerSettings.PreferenceSettings(RuntimeEnvironment.getApplication()) {
        @Override
        public AccountInfo loadAccount(ManagementMode managementMode) {
            return new AccountInfo.AccountInfoBuilder().setType(AccountInfo.AccountType.CLOUD).build();
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = DeployClientTest.startCloud(app);
        client = DeployClientTest.newClient(app, cloud, null, events);
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    @Test
    public void appRestrictionsDeployWithTheirCodeAndGateway() throws Exception {
        Bundle restrictions = new Bundle();
        restrictions.putString(BundleDeployConfigSource.DEPLOY_CODE_KEY, "ABCDEFGHIJKLUS");
        restrictions.putString(BundleDeployConfigSource.GATEWAY_ADDRESS_KEY, cloud.url());
        restrictions.putString(BundleDeployConfigSource.RELAY_ADDRESS_KEY, "relay.example:443");
        restrictions.putBoolean(BundleDeployConfigSource.GATEWAY_CERT_IGNORE_KEY, true);
        restrictions.putBoolean(BundleDeployConfigSource.CHECK_ADDON_KEY, false);
        restrictions.putString(BundleDeployConfigSource.DEFAULT_LANGUAGE_KEY, "de");
        RestrictionsManager manager = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(restrictions);

        new RestrictionsReceiver(app, manager, client, settings).applyRestrictions(true);
        DeployClientTest.await(events, 0);

        assertTrue(client.isRegistered());
        assertEquals(DeployClient.DeployMethod.APP_CONFIG, client.getMethod());
        DeployClient.CodeInfo info = client.getDeployInfo();
        assertEquals(cloud.url(), info.addrApi);
        assertEquals("relay.example:443", info.addrRelay);
        assertTrue(info.certIgnore);
        assertEquals(Boolean.FALSE, info.enableCheckAddon);
        assertEquals("de", info.defaultLanguage);
        assertEquals("TEAM7", cloud.fulong().deployedDevices().get("dev-1"));
    }

    @Test
    public void assetConfigDeploysWithItsCode() throws Exception {
        String json = "{\"deploy_code\":\"ABCDEFGHIJKLUS\",\"deploy_product\":\"SRS\",\"rand_uuid\":true,"
                + "\"system_setting\":false,\"custom_token_rule\":2,\"infra_gen\":16842753}";

        new AssetConfigLoader().setInput(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)))
                .setDeployClient(client).setSettings(settings).load();
        DeployClientTest.await(events, 0);

        assertTrue(client.isRegistered());
        assertEquals(DeployClient.DeployMethod.APP_CONFIG, client.getMethod());
        DeployClient.CodeInfo info = client.getDeployInfo();
        assertEquals("SRS", info.product);
        assertEquals(Boolean.TRUE, info.enableRandomUUID);
        assertEquals(Boolean.FALSE, info.enableSystemSetting);
        assertEquals(2, info.customTokenRule);
        assertEquals(Integer.valueOf(0x01010001), info.infraGen);
        assertEquals("TEAM7", cloud.fulong().deployedDevices().get("dev-1"));
    }
}
