package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galsario.stubs.cloud.SrsDevices;
import com.galsario.stubs.engine.ShadowStreamerGlobal;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's policy stores (preference policy: ConfigStore, EMM policy: StreamerSettingsStore) and
 * the device name in the service settings keep what the server sent; the next login reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyStoresTest {

    private final StreamerServiceTest base = new StreamerServiceTest();

    @Before
    public void setUp() {
        base.setUp();
    }

    @After
    public void tearDown() throws Exception {
        base.tearDown();
    }

    /**
     * A preference policy (idle timeout 5 min), an EMM policy and a new device name arrive; at the
     * next login the server hears the stored policy ids and the name, and the engine gets the
     * timeout.
     */
    @Test
    public void storedPoliciesAndNameReachTheNextLogin() throws Exception {
        StreamerService service = base.create(new Intent());
        service.onPolicyUpdate("pref-2", "md5-2", "{\"policy_id\":\"pref-2\",\"policy_md5\":\"md5-2\","
                + "\"pref_policy_settings\":{\"idle_session_timeout\":{\"setting\":\"5\"}}}");
        service.onSettingsPolicyUpdated("emm-1", "3", "{\"policy_id\":\"emm-1\",\"version\":\"3\","
                + "\"emm_streamer_pref_policy_settings\":{\"enabled\":false}}");
        service.onDeviceNameChanged("Kiosk 7");
        base.settle();

        ShadowStreamerGlobal engine = base.logIn();
        SrsDevices srs = base.cloud.fulong().srs();
        for (int i = 0; i < 100 && srs.policies().isEmpty(); i++) {
            Thread.sleep(100);
            base.settle();
        }
        assertTrue(engine.isStarted());
        assertEquals(300, engine.getIdleTimeoutSecs());
        assertEquals("Kiosk 7", srs.inits().values().iterator().next().get("name").getAsString());
        JsonObject sent = srs.policies().values().iterator().next().get(0);
        JsonObject preference = sent.getAsJsonObject("preference_policy");
        assertEquals("pref-2", preference.get("id").getAsString());
        assertEquals("md5-2", preference.get("md5").getAsString());
        JsonObject emm = sent.getAsJsonObject("emm_policies").getAsJsonObject("streamer_policy");
        assertEquals("emm-1", emm.get("id").getAsString());
        assertEquals("3", emm.get("version").getAsString());
    }
}
