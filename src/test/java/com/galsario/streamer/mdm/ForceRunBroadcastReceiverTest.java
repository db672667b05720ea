package com.galsario.streamer.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.StreamerService;
import com.galsario.streamer.portal.BundleDeployConfigSource;
import com.galsario.streamer.portal.DeployClient;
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

/** An MDM's RUN and DEPLOY broadcasts, delivered to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class ForceRunBroadcastReceiverTest {
    private final StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
    private CloudServer cloud;

    @After
    public void tearDown() {
        if (cloud != null) cloud.close();
    }

    private Intent startedBy(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** RUN waits for a deploy; DEPLOY's extras deploy the device to the gateway they name; then RUN starts the service. */
    @Test
    public void deployExtrasDeployAndRunStartsTheService() throws Exception {
        assertNull(startedBy(new Intent("com.galsario.streamer.api.RUN")));

        // The app's deploy client, its region lookup on the stand-in's server list.
        cloud = DeployClientTest.startCloud(app);
        List<Object> events = new CopyOnWriteArrayList<>();
        DeployClient client = DeployClientTest.newClient(app, cloud, null, events);
        ReflectionHelpers.setField(app, "portalManager", client);
        startedBy(new Intent("com.galsario.streamer.api.DEPLOY")
                .putExtra(BundleDeployConfigSource.DEPLOY_CODE_KEY, "ABCDEFGHIJKLUS")
                .putExtra(BundleDeployConfigSource.GATEWAY_ADDRESS_KEY, cloud.url())
                .putExtra(BundleDeployConfigSource.GATEWAY_CERT_IGNORE_KEY, true));
        DeployClientTest.await(events, 0);
        assertEquals(DeployClient.DeployMethod.INTENT, client.getMethod());
        assertEquals(cloud.url(), client.getDeployInfo().addrApi);
        assertEquals("TEAM7", cloud.fulong().deployedDevices().get("dev-1"));
        assertEquals(StreamerService.ACTION_DEPLOY_OVER, shadowOf(app).getNextStartedService().getAction());

        for (String action : new String[]{"com.galsario.streamer.api.RUN", Intent.ACTION_RUN}) {
            Intent started = startedBy(new Intent(action));
            assertEquals(action, StreamerService.class.getName(), started.getComponent().getClassName());
            assertEquals(action, Intent.ACTION_RUN, started.getAction());
        }
    }
}
