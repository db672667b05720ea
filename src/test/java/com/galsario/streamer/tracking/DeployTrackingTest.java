package com.galsario.streamer.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.DeployClientTest;
import com.galsario.stubs.cloud.CloudServer;
import com.galsario.stubs.cloud.TrackingCollector;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own tracking records, sent through utils.Tracker to the collector the lookup names. */
@RunWith(RobolectricTestRunner.class)
public class DeployTrackingTest {

    @Test
    public void finishedDeployIsTrackedAsAGeneralRecordWithItsMethodAndTeam() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Object> events = new CopyOnWriteArrayList<>();
        try (CloudServer cloud = DeployClientTest.startCloud(app)) {
            DeployClient client = DeployClientTest.newClient(app, cloud, null, events);
            client.deployWithMethod(new AccountInfo.AccountInfoBuilder().setType(AccountInfo.AccountType.CLOUD).build(),
                    new DeployClient.CodeInfo.CodeInfoBuilder().setCode("ABCDEFGHIJKLUS").build(), true,
                    DeployClient.DeployMethod.APP_CONFIG);
            DeployClientTest.await(events, 0);
            for (int i = 0; i < 100 && cloud.tracking().hits().isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            List<TrackingCollector.Hit> hits = cloud.tracking().hits();
            assertEquals(1, hits.size());
            Map<String, String> fields = hits.get(0).fields;
            assertEquals(String.valueOf(GeneralEntry.GENERAL_TYPE), fields.get("t"));
            assertEquals("3", fields.get("d"));
            assertEquals("TEAM7", fields.get("tc"));
            assertEquals(Build.BRAND, fields.get("db"));
            assertEquals(Build.MODEL, fields.get("dm"));
        }
    }
}
