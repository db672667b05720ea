package com.galsario.streamer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsario.fulong.FulongClient;
import com.galsario.fulong.FulongConfig;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.UserVerifyApi;
import com.galsario.fulong.auth.AuthToken;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.fulong.task.ResponseCapturingTask;
import com.galsario.fulong.task.SyncTask;
import com.galsario.stubs.cloud.CloudServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SrsSessionManagerTest {

    private CloudServer cloud;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** Held here: the manager keeps its listeners weakly. */
    private final SupportSession.EventListener listener = new NoOpEventListener() {
        @Override
        public void onToken(String token) {
            events.add("token " + token);
        }

        @Override
        public void onPermissionRequest(int permissionId, int permission) {
            events.add("permission " + permissionId + " " + permission);
        }

        @Override
        public void onSessionState(String sessionId, int status, int resultCode) {
            events.add("state " + sessionId + " " + status + " " + resultCode);
        }

        @Override
        public void onUrl(String url) {
            events.add("url " + url);
        }

        @Override
        public void onCardInfo(String teamCode, String card, String name, String issue) {
            events.add("card " + teamCode + " " + card + " " + name + " " + issue);
        }
    };

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        cloud.fulong().addAccount("user@example.com", "secret");
        cloud.fulong().addSupportSession("T1", "42", "open", "Printer jam");
        cloud.fulong().addPin("123456", "svc-token", 37);
        cloud.fulong().setSurvey("T1", "42", "https://survey.example/42");
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    /** A device context signed in to the stand-in server as user@example.com. */
    public static FulongContext signedIn(CloudServer cloud) throws InterruptedException {
        FulongContext context = new FulongClient.Builder()
                .setConfig(new FulongConfig.Builder().setProduct("SRS").setVersion("3.7.4.16").build())
                .setAddress(cloud.url())
                .setUuid("dev-1")
                .setCredentials("user@example.com", "secret")
                .build();
        ResponseCapturingTask task = new ResponseCapturingTask(context, new UserVerifyApi.UserVerifyBuilder(context, false).build());
        assertEquals(2, new SyncTask(task).awaitResult());
        context.getAuthManager().save(new AuthToken(context, ((FulongVerifyJson) task.getResponse().getData()).getUser().getAuthToken()));
        return context;
    }

    private String next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void pinCardPermissionGrantAndRevoke() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        SrsSessionManager manager = new SrsSessionManager()
                .attachKeyProvider(keys::getPrivate)
                .attachContext(signedIn(cloud));
        manager.addCallback(listener);

        manager.lookupPin("123456");
        assertEquals("token svc-token:37", next());

        manager.updateCardInfo("T1", "card-9", "Alice", "Printer jam", false);
        assertEquals("card T1 card-9 Alice Printer jam", next());

        manager.setSession("42", "T1", 0);
        assertEquals("state 42 0 0", next());
        // The server's permission request comes with the next answer the device gets.
        cloud.fulong().command("dev-1", "request_permission", Map.of("request_permission_id", 7, "request_permission", 0x84));
        manager.fetchSurvey();
        assertEquals("permission 7 132", next());
        assertEquals("url https://survey.example/42", next());

        manager.updatePermission(7, 1, 0x84);
        assertEquals("state 42 1 20200", next());
        assertTrue(manager.isActive());
        JsonObject granted = (JsonObject) cloud.fulong().grants().get("T1/42");
        assertEquals(1, granted.get("result").getAsInt());
        assertEquals(0x84, granted.get("grant_permission").getAsLong());

        manager.revokePermission();
        assertEquals("state 42 0 20200", next());
        assertNull(cloud.fulong().grants().get("T1/42"));
    }
}
