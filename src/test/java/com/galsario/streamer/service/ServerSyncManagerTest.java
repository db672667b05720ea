package com.galsario.streamer.service;

import static com.galsario.streamer.service.SrsManagerTest.await;
import static org.junit.Assert.assertEquals;

import com.galsario.fulong.FulongEnv;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.portal.AuthInfo;
import com.galsario.streamer.portal.PortalClient;
import com.galsario.streamer.utils.NetworkUtils;
import com.galsario.stubs.cloud.CloudServer;
import com.galsario.stubs.cloud.SrsDevices;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** ServerSyncManager's policy, network and unlink paths, through the SrsManager SessionFactory builds. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncManagerTest {

    private CloudServer cloud;
    private SrsDevices srsDevices;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private SessionController srs;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        srsDevices = cloud.fulong().srs();
        // The app's own settings: inventory (28) off, push messages (35) on.
        StreamerSettings settings = ((StreamerApp) RuntimeEnvironment.getApplication()).getServiceSettings();
        srs = SrsManagerTest.newSrs(cloud, settings, new AuthInfo.AuthInfoBuilder().setTeamId(7)
                .setAuthType(PortalClient.PortalAuthType.CSRS), calls);
    }

    @After
    public void tearDown() {
        srs.stop();
        FulongEnv.getInstance().setDeviceInfo(null);
        cloud.close();
    }

    private JsonObject lastPolicySent() {
        List<JsonObject> sent = srsDevices.policies().get("dev-1");
        return sent.get(sent.size() - 1);
    }

    private static String setting(JsonObject policy, String item) {
        return policy.getAsJsonObject(item).get("setting").getAsString();
    }

    /**
     * The inventory, push (FCM) and relay recording items go out from their own settings, and the
     * server's values reach the inventory, push and relay-recording hooks of the service.
     */
    @Test
    public void policyItemsReachTheirHooks() throws Exception {
        srsDevices.setServerPolicy(Map.of("policy", Map.of(
                "inventory", Map.of("setting", "1"),
                "google_fcm", Map.of("setting", "0"),
                "remote_relay_recording", Map.of("setting", "1"))));
        srs.start();
        await(() -> srsDevices.policies().containsKey("dev-1"));
        JsonObject first = srsDevices.policies().get("dev-1").get(0).getAsJsonObject("policy");
        assertEquals("0", setting(first, "inventory"));
        assertEquals("1", setting(first, "google_fcm"));
        assertEquals("0", setting(first, "remote_relay_recording"));

        await(() -> calls.contains("setInventoryEnabled true") && calls.contains("onPolicyFcm false")
                && calls.contains("setTransferEnabled true"));
        // The next payload reports the server's values in place of the settings.
        srs.prepare();
        await(() -> srsDevices.policies().get("dev-1").size() >= 3);
        JsonObject next = lastPolicySent().getAsJsonObject("policy");
        assertEquals("1", setting(next, "inventory"));
        assertEquals("0", setting(next, "google_fcm"));
        assertEquals("1", setting(next, "remote_relay_recording"));
    }

    /** The admin turns EMM policies on: the device fetches its team's EMM policy and hands it to the service. */
    @Test
    public void emmPolicyFetchedWhenEnabled() throws Exception {
        srsDevices.setEmmPolicy(Map.of("stb_team_id", "7", "policy_id", "emm-1", "version", "3",
                "emm_streamer_pref_policy_settings", Map.of()));
        srs.start();
        await(() -> calls.contains("onStateChanged READY"));
        cloud.fulong().command("dev-1", "enable_emm_policies", true);
        await(() -> calls.contains("onSettingsPolicyUpdated emm-1"));
    }

    /** A new preference policy is fetched, handed to the service, and reported in later policy payloads. */
    @Test
    public void preferencePolicyFetchedAndReported() throws Exception {
        srsDevices.setPreferencePolicy(Map.of("stb_team_id", "7", "policy_id", "pref-2", "policy_md5", "md5-2",
                "pref_policy_settings", Map.of()));
        srs.start();
        await(() -> calls.contains("onStateChanged READY"));
        srs.applyPolicy("pref-2", "md5-2");
        await(() -> calls.contains("onPolicyUpdate pref-2"));

        await(() -> srsDevices.policies().containsKey("dev-1"));
        int sent = srsDevices.policies().get("dev-1").size();
        srs.prepare();
        await(() -> srsDevices.policies().get("dev-1").size() > sent);
        JsonObject preference = lastPolicySent().getAsJsonObject("preference_policy");
        assertEquals("pref-2", preference.get("id").getAsString());
        assertEquals("md5-2", preference.get("md5").getAsString());
    }

    /** The device's interfaces reach the server when the network changes. */
    @Test
    public void networkChangeSendsInterfaces() throws Exception {
        srs.start();
        await(() -> calls.contains("onStateChanged READY"));
        srs.setDevices(6783, List.of(new NetworkUtils.InterfaceAddress(InetAddress.getLoopbackAddress(),
                new byte[]{2, 0, 0, 0, 0, 1}, "wlan0")));
        await(() -> srsDevices.networks().containsKey("dev-1"));
        JsonObject nic = srsDevices.networks().get("dev-1").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("wlan0", nic.get("name").getAsString());
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), nic.get("ip_addr").getAsString());
        assertEquals(6783, nic.get("port").getAsInt());
    }
}
