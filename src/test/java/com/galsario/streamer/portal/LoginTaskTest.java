package com.galsario.streamer.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galsario.fulong.FulongClient;
import com.galsario.fulong.FulongConfig;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.task.SyncTask;
import com.galsario.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTaskTest {

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        cloud.fulong().addAccount("user@example.com", "secret");
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    private FulongContext context() {
        return new FulongClient.Builder()
                .setConfig(new FulongConfig.Builder().setProduct("SRS").setVersion("3.7.4.16").build())
                .setAddress(cloud.url())
                .setStatusAddress(cloud.url() + "/")
                .setUuid("dev-1")
                .setDeviceModel("Pixel 7")
                .setCredentials("user@example.com", "secret")
                .build();
    }

    @Test
    public void signInSavesTheSessionToken() throws Exception {
        FulongContext context = context();
        LoginTask task = new LoginTask(context, false);

        assertEquals(2, new SyncTask(task).awaitResult());
        assertEquals(task.getVerifyJson().getUser().getAuthToken(), context.getToken());
        assertEquals("0", cloud.fulong().signIns().get(0).get("auto_login"));
        assertNull(task.getNotification());
    }
}
