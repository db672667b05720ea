package com.galsario.streamer.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsario.fulong.FulongCapabilities;
import com.galsario.fulong.FulongClient;
import com.galsario.fulong.FulongConfig;
import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.fulong.task.SyncTask;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.account.TeamAccountInfo;
import com.galsario.stubs.cloud.CloudServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import v4.AppInfo;

/** Portal login with retry, as StreamerApp builds it: LoginControllerBuilder, RetryingLoginController, the sessions. */
@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {

    private CloudServer cloud;
    private FulongClient.Builder fulong;
    private PortalClient portal;
    private final LinkedBlockingQueue<AuthResult> results = new LinkedBlockingQueue<>();
    private final List<String> notices = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        cloud.lookup().addRegion("US");
        AppInfo.getInstance().setUserAgent("streamer/3.7.4.16").setDevUuid("dev-1").setVersion("3.7.416");
        cloud.fulong().addAccount("account@vendor.example", "YOUR_ACCOUNT_CODE");
        cloud.fulong().addTeam("TEAM7", "7", "Support", "boss@example.com");
        cloud.fulong().addDeployCode("ABCDEFGHIJKLUS", "TEAM7", "tag-1", "profile-1", null, false);
        fulong = new FulongClient.Builder()
                .setConfig(new FulongConfig.Builder().setProduct("SRS").setVersion("3.7.4.16").build())
                .setStatusAddress(cloud.url() + "/")
                .setUuid("dev-1")
                .setDeviceModel("Pixel 7");
        LoginControllerBuilder builder = new LoginControllerBuilder()
                .setProvider(() -> GlobalLookupTest.newLookup(cloud))
                .setCapsBuilder(fulong)
                .setCaps(new FulongCapabilities().add(61))
                .setLooper(Looper.getMainLooper());
        builder.setDeployCode("TEAM7");
        portal = builder.create(RuntimeEnvironment.getApplication(), new PortalListener() {
            @Override
            public void onResult(AuthResult result) {
                results.add(result);
            }

            @Override
            public void onNotifications(List<FulongNotificationJson> list, FulongNotificationJson once) {
                if (once != null) notices.add(once.getText());
            }
        });
    }

    @After
    public void tearDown() {
        portal.logout();
        cloud.close();
    }

    private AuthResult next() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AuthResult result = results.poll(50, TimeUnit.MILLISECONDS);
            if (result != null) return result;
        }
        throw new AssertionError("no login result");
    }

    private AccountInfo account(AccountInfo.AuthType type) {
        return new AccountInfo.AccountInfoBuilder().setUsername("account@vendor.example")
                .setAccountCode("YOUR_ACCOUNT_CODE").setAddress("https://unresolved.example")
                .setType(AccountInfo.AccountType.CLOUD).setAuthType(type).build();
    }

    /** A verify cancelled by stop() leaves the session stopped, so the same session can sign in again. */
    @Test
    public void cancelledVerifyLeavesTheSessionFreeToSignInAgain() throws Exception {
        List<Runnable> queue = new ArrayList<>();
        PortalLoginBase login = new PortalLoginBase(RuntimeEnvironment.getApplication(), new PortalLoginBase.LoginCallback() {
            @Override
            public void onResult(AuthResult result) {
            }

            @Override
            public void onNotifications(List<FulongNotificationJson> list, FulongNotificationJson once) {
            }
        }).setFulongSession(fulong.setAddress(cloud.url()).setExecutor(queue::add).build());
        AccountInfo account = new AccountInfo.AccountInfoBuilder().setUsername("account@vendor.example")
                .setAccountCode("YOUR_ACCOUNT_CODE").setAddress(cloud.url())
                .setType(AccountInfo.AccountType.ENTERPRISE).setAuthType(AccountInfo.AuthType.CSRS).build();

        login.login(account);
        queue.remove(0).run(); // the verify's first step sends its request
        login.stop();
        while (!queue.isEmpty()) {
            queue.remove(0).run(); // the answer finds the verify cancelled
        }
        login.login(account);

        assertEquals(PortalLoginBase.LoginState.ST_LOGGING, login.state);
    }

    @Test
    public void csrsTeamAccountFindsItsTeamAndSignsIn() throws Exception {
        new SyncTask(new DeployTask(fulong.setAddress(cloud.url()).build(), "ABCDEFGHIJKLUS")).awaitResult();
        portal.loginWith(new TeamAccountInfo.TeamAccountInfoBuilder(account(AccountInfo.AuthType.CSRS))
                .setTeamCode("TEAM7").build(), null);

        AuthResult result = next();
        assertEquals(0, result.result);
        assertEquals(PortalClient.PortalAuthType.CSRS, result.getAuthInfo().authType);
        assertEquals(7, result.getAuthInfo().teamId);
        assertEquals("TEAM7", result.getAuthInfo().teamCode);
        assertEquals(cloud.url(), result.getAuthInfo().address);
        assertNotNull(result.getFulongContext().getToken());
    }

    @Test
    public void sosLoginReportsLoggingThenSignsIn() throws Exception {
        portal.loginWith(account(AccountInfo.AuthType.SOS), null);

        assertEquals(AuthResult.LOGGING, next().result);
        AuthResult result = next();
        assertEquals(0, result.result);
        assertEquals(PortalClient.PortalAuthType.SOS, result.getAuthInfo().authType);
        assertEquals("TEAM7", result.getAuthInfo().teamCode);
        assertEquals("US", result.getAccount().region);
    }

    @Test
    public void systemCrisisNoticeReachesTheListenerAndTheLoginIsRetried() throws Exception {
        cloud.fulong().setDown(true);
        cloud.beStatus().post("Pixel 7", "maintenance", "2", "2030-01-01 00:00", "https://status.example/1", "Down for maintenance");
        portal.loginWith(account(AccountInfo.AuthType.RMM), null);

        AuthResult failed = next();
        assertEquals(2, failed.result);
        assertEquals(1, cloud.beStatus().fetches().size());
        assertEquals(List.of("Down for maintenance"), notices);

        cloud.fulong().setDown(false);
        // the retry is scheduled just after the failure is reported
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(20);
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        AuthResult result = next();
        assertEquals(0, result.result);
        assertEquals(PortalClient.PortalAuthType.RMM, result.getAuthInfo().authType);
        assertEquals(2, cloud.fulong().signIns().size());
    }
}
