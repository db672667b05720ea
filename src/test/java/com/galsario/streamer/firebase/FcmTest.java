package com.galsario.streamer.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.galsario.fulong.FulongClient;
import com.galsario.fulong.FulongConfig;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.UserVerifyApi;
import com.galsario.fulong.auth.AuthToken;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.fulong.task.ResponseCapturingTask;
import com.galsario.fulong.task.SyncTask;
import com.galsario.stubs.cloud.CloudServer;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push wake and push token, delivered as FCM delivers them to the manifest's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class FcmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;

    @After
    public void tearDown() {
        FcmReceiver.setMessageListener(null);
        FcmReceiver.setTokenListener(null);
        if (cloud != null) cloud.close();
    }

    @Test
    public void dataMessageReachesMessageListener() {
        List<Map<String, String>> received = new ArrayList<>();
        FcmReceiver.setMessageListener(received::add);

        FirebaseMessaging.deliverMessage(app, "sender-1", Collections.singletonMap("action", "wake"));

        assertEquals(1, received.size());
        assertEquals(Collections.singletonMap("action", "wake"), received.get(0));
    }

    @Test
    public void newTokenIsUploadedOnceEnabled() throws Exception {
        cloud = CloudServer.start();
        cloud.fulong().addAccount("user@example.com", "secret");
        FcmRegistrar registrar = new FcmRegistrar(app).setUploader(new FcmRegistrar.FulongTokenUploader(signedIn()));
        FcmReceiver.setTokenListener(registrar);

        FirebaseMessaging.deliverNewToken(app, "push-7");
        // kept while disabled; enabling uploads it (Play services are missing here, so no fetch)
        assertFalse(FcmRegistrar.isPlayServicesAvailable(app));
        assertEquals(null, cloud.fulong().pushTokens().get("dev-1"));
        registrar.setEnabled(true);

        long deadline = System.currentTimeMillis() + 10_000;
        while (cloud.fulong().pushTokens().get("dev-1") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("push-7", cloud.fulong().pushTokens().get("dev-1").get("token"));
    }

    private FulongContext signedIn() throws InterruptedException {
        FulongContext context = new FulongClient.Builder()
                .setConfig(new FulongConfig.Builder().setProduct("SRS").setBrand("galsario2").setVersion("3.7.4.16").build())
                .setAddress(cloud.url())
                .setUuid("dev-1")
                .setCredentials("user@example.com", "secret")
                .build();
        ResponseCapturingTask task = new ResponseCapturingTask(context, new UserVerifyApi.UserVerifyBuilder(context, false).build());
        assertEquals(2, new SyncTask(task).awaitResult());
        FulongVerifyJson verify = (FulongVerifyJson) task.getResponse().getData();
        context.getAuthManager().save(new AuthToken(context, verify.getUser().getAuthToken()));
        return context;
    }
}
