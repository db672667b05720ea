package com.galsario.streamer.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.galsario.fulong.FulongContext;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.service.SrsSessionManagerTest;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.stubs.cloud.CloudServer;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The alert jobs the service leaves running: the periodic upload worker AlertManager enqueues, and
 * restore re-arming the checkers from the settings saved before a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertWorkerTest {

    private static final String POLICY = "{\"api_max\":10,\"queue_max\":5,\"api_interval\":900}";
    private static final String PROFILE = "{\"id\":\"p1\",\"policy\":{\"a1\":{\"code\":\"CPU\",\"over\":\"0%\",\"time\":0}}}";

    private final StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
    /** The alert database of a new install, read off the main thread. */
    private final AlertManagerTest store = new AlertManagerTest();
    private CloudServer cloud;
    private FulongContext signedIn;

    /** What the service hands AlertManager: its cloud client and its settings. */
    private final AlertManager.AlertCondition condition = new AlertManager.AlertCondition() {
        @Override
        public FulongContext getContext() {
            return signedIn;
        }

        @Override
        public StreamerSettings getService() {
            return app.getServiceSettings();
        }
    };

    @Before
    public void setUp() throws Exception {
        // as StreamerApp starts it
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        store.setUp();
        cloud = CloudServer.start();
        cloud.fulong().addAccount("user@example.com", "secret");
        signedIn = SrsSessionManagerTest.signedIn(cloud);
    }

    @After
    public void tearDown() {
        store.tearDown();
        cloud.close();
    }

    @Test
    public void periodicWorkerUploadsTheRaisedAlertToTheServer() throws Exception {
        // the worker waits for a connected, validated network
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        AlertManager manager = new AlertManager(app, condition);
        manager.updateAlertSettings(AlertManager.parseSystemAlertPolicy(POLICY), AlertManager.parseAlertProfile(PROFILE));
        assertNotNull(store.await(() -> store.repo.loadPendingEvents("p1")));
        assertTrue(cloud.fulong().alerts().isEmpty());
        // an alert left from the device's previous profile
        assertTrue(store.onWorker(() -> store.repo.saveEvent(new AlertEvent("p0", "a0", "memory"))));

        // the worker's first run is 6 minutes after reporting starts; it asks for the upload by broadcast
        UUID work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload_worker").get().get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work);
        for (int i = 0; i < 100 && (cloud.fulong().alerts().isEmpty() || store.onWorker(() -> store.repo.findEvent("a0")) != null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Map<String, Object> sent = cloud.fulong().alerts().get("log-1");
        assertNotNull(sent);
        assertEquals("a1", sent.get("alert_id"));
        assertEquals("dev-1", sent.get("dev_uuid"));
        assertEquals(1, cloud.fulong().alerts().size());
        // and the previous profile's alerts are dropped
        assertNull(store.onWorker(() -> store.repo.findEvent("a0")));
        manager.stop();
    }

    @Test
    public void restoreRearmsTheCheckersFromTheSavedSettings() throws Exception {
        AlertManager before = new AlertManager(app, condition);
        before.updateAlertSettings(AlertManager.parseSystemAlertPolicy(POLICY), AlertManager.parseAlertProfile(PROFILE));
        assertNotNull(store.await(() -> store.repo.loadPendingEvents("p1")));
        before.stop();
        // stop closes the open alert
        for (int i = 0; i < 100 && store.onWorker(() -> store.repo.findEvent("a1")) != null; i++) {
            Thread.sleep(20);
        }
        assertNull(store.onWorker(() -> store.repo.findEvent("a1")));

        AlertManager after = new AlertManager(app, condition);
        after.restore();
        assertTrue(after.running);
        // the re-armed checker opens it again
        assertNotNull(store.await(() -> store.repo.findEvent("a1")));
        after.stop();
    }
}
