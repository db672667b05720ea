package com.galsario.remote.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.galsario.http.HttpConfig;
import com.galsario.http.HttpService;
import com.galsario.stubs.cloud.CloudServer;
import com.galsario.stubs.cloud.TrackingCollector;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    @Test
    public void trackedEntryReachesCollectorThroughTrackingWorker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // set up as StreamerApp does, with the collector URL the lookup hands out
        TrackingContext context = RemoteTracking.getInstance()
                .setHttpService(HttpService.getInstance(1).setConfig(new HttpConfig.Builder().setMode(1).build()))
                .getTracker()
                .setEnabled(true)
                .setUserAgent("streamer/3.7.4.16")
                .setEntry(new RemoteTrackingEntry().setPlatform(6).setVersion("3.7.416").setProduct(2)
                        .setOsVersion("15").setUuid("dev-1"));
        context.setCas(cloud.url() + TrackingCollector.PATH + "/hit");
        context.getCustomIdTracking().setCustomId("desk 7, floor 2");

        com.galsario.streamer.utils.Tracker.init(app);
        com.galsario.streamer.utils.Tracker.track(new QuicEntry().setStreamerPlatform(6).setStreamerUid("dev-1")
                .setStreamerVersion("3.7.416").setQuicVersion(1.5f).setQuicConnectionType(2).setQuicErrorCode(0)
                .setResult("ok"));
        shadowOf(Looper.getMainLooper()).idle();

        List<TrackingCollector.Hit> hits = cloud.tracking().hits();
        assertEquals(1, hits.size());
        TrackingCollector.Hit hit = hits.get(0);
        assertEquals("/tracking/hit", hit.path);
        assertEquals("streamer/3.7.4.16", hit.userAgent);
        assertEquals("dev-1", hit.fields.get("uid"));
        assertEquals("desk 7, floor 2", hit.fields.get("cid"));
        assertEquals("6", hit.fields.get("t"));
        assertEquals("0", hit.fields.get("ec"));
    }
}
