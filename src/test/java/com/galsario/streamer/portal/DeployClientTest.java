package com.galsario.streamer.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.galsario.fulong.FulongClient;
import com.galsario.fulong.FulongConfig;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.preference.DeployPreferences;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.security.TrustStoreManager;
import com.galsario.streamer.service.ProviderChain;
import com.galsario.streamer.utils.Tracker;
import com.galsario.stubs.cloud.CloudServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DeployClientTest {

    private CloudServer cloud;
    private Application app;
    private DeployPreferences saved;
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = startCloud(app);
        saved = new DeployPreferences(app);
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    /** The stand-in with region US and the deploy code ABCDEFGHIJKLUS of team TEAM7; tracking goes to a test WorkManager. */
    public static CloudServer startCloud(Application app) throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        Tracker.init(app);
        CloudServer cloud = CloudServer.start();
        cloud.lookup().addRegion("US");
        cloud.fulong().addTeam("TEAM7", "7", "Support", "boss@example.com");
        cloud.fulong().addDeployCode("ABCDEFGHIJKLUS", "TEAM7", "tag-1", "profile-1", null, false);
        return cloud;
    }

    /** The deploy client as StreamerApp wires it: a DeployController per deploy, the persister as storage. */
    public static DeployClient newClient(Application app, CloudServer cloud, TrustStoreManager trustStore, List<Object> events) {
        DeployClient client = new DeployClient(app, Looper.getMainLooper(), trustStore, new ProviderChain());
        FulongClient.Builder fulong = new FulongClient.Builder()
                .setConfig(new FulongConfig.Builder().setProduct("SRS").setVersion("3.7.4.16").build())
                .setUuid("dev-1").setDeviceName("Front desk");
        client.setDeployerFactory((account, code, callback, online) -> new DeployController(account, code)
                .setCallback(callback)
                .setContext(fulong.build())
                .setGlobalLookup(GlobalLookupTest.newLookup(cloud))
                .setTrustStore(trustStore)
                .setLoginRmm(online));
        client.setStorage(new StreamerApp.DeployPersister(app, null, new StreamerPreferences(app), new DeployPreferences(app)));
        client.addListener(new DeployClient.DeployListener() {
            @Override
            public void onResult(DeployClient c, DeployResult result) {
                events.add(result.result);
            }

            @Override
            public void onState(DeployClient c, DeployClient.DeployState state) {
                events.add(state);
            }
        });
        return client;
    }

    public static void await(List<Object> events, Object last) throws InterruptedException {
        for (int i = 0; i < 200 && !events.contains(last); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void deployCodeFindsTheRegionDeploysSavesTheTeamAndAsksForLogin() throws Exception {
        DeployClient client = newClient(app, cloud, null, events);
        AccountInfo account = new AccountInfo.AccountInfoBuilder().setType(AccountInfo.AccountType.CLOUD).build();

        client.deployWithMethod(account, new DeployClient.CodeInfo.CodeInfoBuilder().setCode("ABCDEFGHIJKLUS").build(),
                true, DeployClient.DeployMethod.MANUAL);
        await(events, 0);

        assertEquals(List.of(DeployClient.DeployState.INIT, DeployClient.DeployState.PROGRESSING,
                DeployClient.DeployState.SUCCESS, 0), events);
        assertEquals("TEAM7", cloud.fulong().deployedDevices().get("dev-1"));
        assertTrue(client.isRegistered());
        assertEquals("ABCDEFGHIJKLUS", saved.getCode());
        assertEquals("TEAM7", saved.getTeamCode());
        assertEquals("boss@example.com", saved.getTeamOwner());
        assertTrue(saved.getDeployJson().contains("tag-1"));

        Intent login = shadowOf(app).getNextStartedService();
        assertEquals("com.galsario.streamer.action.DEPLOY_OVER", login.getAction());
        assertEquals("tag-1", login.getStringExtra("tagId"));
        assertEquals("profile-1", login.getStringExtra("profileId"));
        assertEquals("TEAM7", login.getStringExtra("teamCode"));
    }

    @Test
    public void failedDeployIsRetriedWithGrowingJitteredDelaysAndWhenTheNetworkReturns() throws Exception {
        DeployClient client = newClient(app, cloud, null, events);
        AccountInfo account = new AccountInfo.AccountInfoBuilder().setType(AccountInfo.AccountType.CLOUD).build();

        client.deploy(account, new DeployClient.CodeInfo.CodeInfoBuilder().setCode("NEWCODE00000US").build(), true);
        await(events, DeployClient.DeployState.FAILED);
        long first = client.getRemainingDelay();
        assertTrue(String.valueOf(first), first >= 20 && first <= 40);

        events.clear();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(first));
        await(events, DeployClient.DeployState.FAILED);
        long second = client.getRemainingDelay();
        assertTrue(String.valueOf(second), second >= 50 && second <= 70);

        // offline: the pending retry is dropped; back online: it deploys at once
        events.clear();
        client.onNetworkChanged(false);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(second));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), events);
        // a team with no alert profile: the login is still asked for
        cloud.fulong().addDeployCode("NEWCODE00000US", "TEAM7", "tag-2", null, null, false);
        client.onNetworkChanged(true);
        await(events, 0);
        assertTrue(client.isRegistered());
        assertEquals("TEAM7", cloud.fulong().deployedDevices().get("dev-1"));
        assertEquals("tag-2", shadowOf(app).getNextStartedService().getStringExtra("tagId"));
    }
}
