package com.galsario.streamer.portal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsario.lookup.json.RegionInfoJson.Fqdn;
import com.galsario.streamer.StreamerApp;
import com.galsario.stubs.cloud.CloudServer;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import v4.AppInfo;

/** Admin check before locked settings open: LoginManager asks the signed-in account's team for its role. */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    private CloudServer cloud;
    private final LinkedBlockingQueue<String> outcomes = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        cloud.lookup().addRegion("US");
        AppInfo.getInstance().setUserAgent("streamer/3.7.4.16").setDevUuid("dev-1").setVersion("3.7.416");
        cloud.fulong().addTeam("TEAM7", "7", "Support", "boss@example.com");
        cloud.fulong().addAccount("admin@example.com", "secret");
        cloud.fulong().addTeamMember("TEAM7", "admin@example.com", "admin");
        cloud.fulong().addAccount("member@example.com", "secret");
        cloud.fulong().addTeamMember("TEAM7", "member@example.com", "user");
        // The region the portal lookup found is kept by the app; its API address is the stand-in.
        CompletableFuture<List<Fqdn>> regions = new CompletableFuture<>();
        GlobalLookupTest.newLookup(cloud).lookupRegion("US", (list, extra) -> regions.complete(list));
        StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
        app.getGlobalLookup().setRegion(regions.get(10, TimeUnit.SECONDS).get(0));
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    private String check(String email) throws InterruptedException {
        LoginManager manager = new LoginManager(RuntimeEnvironment.getApplication());
        manager.setListener(new LoginManager.LoginListener() {
            @Override
            public void onProgressing(LoginManager m) {
            }

            @Override
            public void onSuccess(LoginManager m) {
                outcomes.add("ok");
            }

            @Override
            public void onFailed(LoginManager m, String errorMessage, int resultCode, Integer errorCode) {
                outcomes.add(errorMessage);
            }
        });
        manager.login(email, "secret");
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String outcome = outcomes.poll(50, TimeUnit.MILLISECONDS);
            if (outcome != null) return outcome;
        }
        throw new AssertionError("no outcome");
    }

    @Test
    public void teamAdminPassesAndAPlainMemberIsRefused() throws Exception {
        assertEquals("ok", check("admin@example.com"));
        assertEquals("Only an administrator can unlock the settings.", check("member@example.com"));
    }
}
