package com.galsario.streamer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.galsario.lookup.utils.GsonHolder;
import com.galsario.streamer.json.RelayItemJson;
import com.galsario.stubs.cloud.RelayZones;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZoneProberTest {

    private RelayZones zones;

    @Before
    public void setUp() throws Exception {
        zones = new RelayZones();
        zones.addZone("us-west", 300);
        zones.addZone("eu-central", 0);
    }

    @After
    public void tearDown() {
        zones.close();
    }

    @Test
    public void fastestZoneIsChosenAndKept() throws Exception {
        List<ZoneInfo> candidates = new ArrayList<>();
        for (RelayItemJson item : GsonHolder.getGson().fromJson(GsonHolder.getGson().toJson(zones.zonal()),
                RelayItemJson[].class)) {
            candidates.add(ZoneInfo.fromRelayItem(item));
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        CountDownLatch chosen = new CountDownLatch(1);
        // The probe SessionFactory builds: HTTPS for relay zones, WebSocket for mapped hosts.
        ZoneProber prober = new ZoneProber()
                .setPreferences(prefs)
                .setProberFactory(type -> type == Pinger.ConnectionType.WEBSOCKET ? new WebSocketProbe() : new HttpsProbe())
                .setProbeDelayProvider(() -> 0)
                .setRetryDelayProvider(() -> 0)
                .setProbeIntervalProvider(() -> 0);
        prober.addObserver((source, value) -> chosen.countDown());

        prober.start().setCandidates(candidates);

        assertTrue(chosen.await(20, TimeUnit.SECONDS));
        assertEquals("eu-central", prober.getBestZoneId());
        assertEquals("eu-central", prefs.getString("PREFS_KEY_BEST_ZONE_ID", null));
        assertEquals(Integer.valueOf(3), zones.pings().get("us-west"));
        assertEquals(Integer.valueOf(3), zones.pings().get("eu-central"));
        prober.stop();

        // Started again (as SrsManager does after a stop), the prober probes the zones anew.
        prober.start();
        for (int i = 0; i < 200 && !Integer.valueOf(6).equals(zones.pings().get("eu-central")); i++) {
            Thread.sleep(50);
        }
        assertEquals(Integer.valueOf(6), zones.pings().get("eu-central"));
        prober.stop();
    }
}
