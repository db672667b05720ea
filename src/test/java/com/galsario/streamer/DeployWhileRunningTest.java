package com.galsario.streamer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galsario.streamer.alert.AlertManager;
import com.galsario.streamer.portal.BundleDeployConfigSource;
import com.galsario.streamer.portal.DeployClientTest;
import com.galsario.stubs.cloud.CloudServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeployWhileRunningTest {
    private final StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private StreamerService service;

    @After
    public void tearDown() {
        if (service != null) service.onDestroy();
        if (cloud != null) cloud.close();
    }

    /** A deploy that succeeds while the service runs restores the saved alert reporting. */
    @Test
    public void deployWhileRunningRestoresAlertReporting() throws Exception {
        app.getServiceSettings().set(34, "{\"id\":\"p1\",\"policy\":{\"a1\":{\"code\":\"CPU\",\"over\":\"90%\",\"time\":60}}}");
        app.getServiceSettings().set(33, "{\"api_max\":10,\"queue_max\":5,\"api_interval\":1800}");
        cloud = DeployClientTest.startCloud(app);
        List<Object> events = new CopyOnWriteArrayList<>();
        // The app's deploy client, its region lookup on the stand-in's server list.
        ReflectionHelpers.setField(app, "portalManager", DeployClientTest.newClient(app, cloud, null, events));
        service = MainActivityTest.startStreamerService();
        AlertManager alerts = ReflectionHelpers.getField(service, "alertManager");
        assertFalse(alerts.running);

        app.sendBroadcast(new Intent("com.galsario.streamer.api.DEPLOY")
                .putExtra(BundleDeployConfigSource.DEPLOY_CODE_KEY, "ABCDEFGHIJKLUS"));
        shadowOf(Looper.getMainLooper()).idle();
        DeployClientTest.await(events, 0);
        // The service restores the reporting on its own thread after the deploy reports its end.
        for (int i = 0; i < 100 && !alerts.running; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(alerts.running);
    }
}
