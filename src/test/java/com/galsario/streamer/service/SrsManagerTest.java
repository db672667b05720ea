package com.galsario.streamer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.galsario.fulong.Capability;
import com.galsario.fulong.FulongEnv;
import com.galsario.streamer.portal.AuthInfo;
import com.galsario.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The SRS connection SessionFactory builds, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SrsManagerTest {

    private CloudServer cloud;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private SessionController srs;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        srs = newSrs(cloud, new StreamerSettings.PreferenceSettings(RuntimeEnvironment.getApplication()),
                new AuthInfo.AuthInfoBuilder(), calls);
    }

    /**
     * The SRS connection SessionFactory builds on these settings for device dev-1 signed in to the
     * stand-in (one second heartbeats); its StreamerCallback calls go into calls as "name firstArg".
     */
    static SessionController newSrs(CloudServer cloud, StreamerSettings settings, AuthInfo.AuthInfoBuilder auth,
            List<String> calls) throws Exception {
        cloud.fulong().addAccount("user@example.com", "secret");
        cloud.fulong().srs().setIntervals(1, 60, 60);
        // What StreamerApp sets at boot.
        FulongEnv.getInstance().setDeviceInfo(new FulongEnv.DeviceInfo() {
            public String getMacAddress() { return "02:00:00:00:00:00"; }
            public String getOsVersion() { return "15"; }
            public String getAppVersion() { return "3.7.4.16"; }
            public int getSdkVersion() { return 35; }
            public long getUptime() { return 1000L; }
        });
        StreamerCallback callback = (StreamerCallback) Proxy.newProxyInstance(SrsManagerTest.class.getClassLoader(),
                new Class<?>[]{StreamerCallback.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args != null && args.length > 0 ? " " + args[0] : ""));
                    return method.getReturnType() == boolean.class ? false : null;
                });
        return new SessionFactory(RuntimeEnvironment.getApplication())
                .setLooper(Looper.getMainLooper())
                .setDeviceIdProvider(() -> "Test phone")
                .setTokenProvider(() -> "serial-1")
                .setUuidProvider(() -> "dev-1")
                .create(SrsSessionManagerTest.signedIn(cloud), settings, null,
                        auth.setCapability(new Capability()).setBeSrsCapability(new Capability()).build(), callback, new SessionController.SessionConfig());
    }

    @After
    public void tearDown() {
        FulongEnv.getInstance().setDeviceInfo(null);
        cloud.close();
    }

    /** Runs the main looper (the SRS handler) until the condition holds, at most 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Init registers the device, heartbeats follow the server's interval, the merged policy comes back. */
    @Test
    public void serverInitHeartbeatAndPolicy() throws Exception {
        srs.start();
        await(() -> calls.contains("onStateChanged READY"));
        assertEquals("Test phone", cloud.fulong().srs().inits().get("dev-1").get("name").getAsString());
        await(() -> cloud.fulong().srs().heartbeats().getOrDefault("dev-1", 0) >= 2);
        // A busy server's Retry-After holds the next heartbeat back that long instead of the 1 s interval.
        int beats = cloud.fulong().srs().heartbeats().get("dev-1");
        cloud.fulong().srs().setRetryAfter(30);
        long busyAt = SystemClock.uptimeMillis();
        await(() -> cloud.fulong().srs().heartbeats().get("dev-1") > beats + 1);
        assertTrue(SystemClock.uptimeMillis() - busyAt >= 30_000);
        await(() -> cloud.fulong().srs().policies().containsKey("dev-1"));
        // The server echoes the device's policy; its merge reaches the service.
        await(() -> calls.contains("onDeviceNameChanged Test phone"));

        srs.cancel();
        await(() -> Boolean.FALSE.equals(cloud.fulong().srs().online().get("dev-1")));
    }

    /** The server's policy update interval keeps the policy coming; one due while paused is asked for on resume. */
    @Test
    public void periodicPolicyUpdateGoesOnAfterPause() throws Exception {
        srs.start();
        await(() -> cloud.fulong().srs().policies().containsKey("dev-1"));
        cloud.fulong().command("dev-1", "update_interval", 5);
        await(() -> cloud.fulong().srs().policies().get("dev-1").size() >= 3);

        srs.pause();
        // Paused past the next update (and any answer on its way).
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(50);
        }
        int sent = cloud.fulong().srs().policies().get("dev-1").size();
        srs.resume();
        await(() -> cloud.fulong().srs().policies().get("dev-1").size() > sent);
        srs.cancel();
    }

    private List<String> logTypes() {
        List<String> types = new java.util.ArrayList<>();
        for (Map<String, String> log : cloud.fulong().srs().sessionLogs()) {
            types.add(log.get("type") + ":" + log.get("log_id"));
        }
        return types;
    }

    /** A session's start log gets a log id from the server; its end sends the stop log under that id. */
    @Test
    public void sessionLogStartedAndClosed() throws Exception {
        srs.start();
        await(() -> calls.contains("onStateChanged READY"));

        // The session as StreamerGlobal describes it when the engine creates it.
        srs.reportError(7, new SessionInfo.Builder().setId(7).setPeerUuid("peer-1").setPeerAccount("tech@example.com")
                .setPeerName("Tech").setRecorded(false).setDynamicResolution(false).build());
        await(() -> calls.stream().anyMatch(c -> c.startsWith("onSessionLogId")));
        Map<String, String> start = cloud.fulong().srs().sessionLogs().get(0);
        assertEquals("1", start.get("type"));
        assertEquals("tech@example.com", start.get("account"));
        assertEquals("peer-1", start.get("uuid"));

        srs.endSession(7);
        await(() -> logTypes().contains("2:1000"));
    }
}
