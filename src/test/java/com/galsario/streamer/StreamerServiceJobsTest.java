package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;

import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.task.SyncTask;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.streamer.account.TeamAccountInfo;
import com.galsario.streamer.notification.Notification2;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.DeployClientTest;
import com.galsario.streamer.portal.DeployTask;
import com.galsario.streamer.portal.GlobalLookupTest;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.service.NoOpEventListener;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.SrsManager;
import com.galsario.streamer.service.StreamerCallback;
import com.galsario.streamer.session.voip.VoiceCallController;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.stubs.cloud.CloudServer;
import com.galsario.stubs.cloud.SrsDevices;
import com.galsario.stubs.engine.ShadowStreamerGlobal;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.Reference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import notification.NotificationIds.NotifyId;

/**
 * StreamerService jobs past login, on the stand-in server and engine: start by RUN with a saved
 * deploy, push wakeup, a reboot action's countdown, a policy update, the service-desk answer and
 * gateway reset; the policy stores and device name kept for the next login, a voice call's audio
 * focus and the session's wake lock, a session's log and events on the server, the cloud's
 * commands (log off, new id, preference policy, support session info), a PIN's support session and
 * the cloud's notices. Built on StreamerServiceTest's service helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamerServiceJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StreamerServiceTest base = new StreamerServiceTest();

    @Before
    public void setUp() throws Exception {
        base.setUp();
    }

    @After
    public void tearDown() throws Exception {
        base.tearDown();
        DeviceInfo.setUniqueIdOverride(null);
    }

    /** Waits until the device is registered on the stand-in's SRS endpoints: first heartbeat and policy sent. */
    private SrsDevices registered() throws InterruptedException {
        SrsDevices srs = base.cloud.fulong().srs();
        base.await(() -> !srs.heartbeats().isEmpty() && !srs.policies().isEmpty());
        return srs;
    }

    private ShadowStreamerGlobal engine() {
        return Shadow.extract(ReflectionHelpers.getField(base.service, "streamerGlobal"));
    }

    /** With a deploy registered earlier, RUN logs in with the saved team's account and starts the server. */
    @Test
    public void runWithARegisteredDeployLogsInAndStartsTheServer() throws Exception {
        logInWithRegisteredDeploy();
        assertNotNull(shadowOf(base.service).getLastForegroundNotification());
        assertTrue(engine().isStarted());
        assertEquals("TEAM7", ((TeamAccountInfo) base.control().getInfo().account).teamCode);
    }

    /** The app started by RUN with a deploy registered earlier (team 7), logged in and started. */
    private void logInWithRegisteredDeploy() throws Exception {
        CloudServer cloud = base.cloud = DeployClientTest.startCloud(app);
        cloud.fulong().addAccount("account@vendor.example", "YOUR_ACCOUNT_CODE");
        // A deploy registered earlier: the server put this device in the code's team, the app kept both.
        DeployTask deployed = new DeployTask(((StreamerApp) app).getClientBuilder().setAddress(cloud.url()).build(), "ABCDEFGHIJKLUS");
        assertEquals(2, new SyncTask(deployed).awaitResult());
        DeployClient deploy = ((StreamerApp) app).getDeployClient();
        DeployClient.TeamInfo team = new DeployClient.TeamInfo();
        team.id = 7;
        team.code = "TEAM7";
        deploy.getStorage().saveCode(deploy, GsonHolder.getGson().toJson(deployed.getDeployJson()));
        deploy.getStorage().saveTeamInfo(deploy, team);
        // The app starts again with it; its region lookup runs on the stand-in.
        deploy.setStorage(deploy.getStorage());
        ((StreamerApp) app).getLoginController().setProvider(() -> GlobalLookupTest.newLookup(cloud));

        base.create(new Intent("android.intent.action.RUN"));
        base.controller.startCommand(0, 1);
        base.await(() -> base.state() == StreamerService.ServerStatus.STATUS_SERVER_STARTED);
    }

    /** GENERATE_UUID while logged in: the service logs in again and registers with the server under the new id. */
    @Test
    public void generatedIdReachesTheServerAtTheNextLogin() throws Exception {
        logInWithRegisteredDeploy();
        base.broadcast(new Intent(StreamerService.ACTION_GENERATE_UUID));
        String id = DeviceInfo.getUniqueId(app);
        base.await(() -> base.cloud.fulong().srs().inits().containsKey(id));
        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_STARTED, base.state());
    }

    /**
     * The admin turns the team's EMM policy on for a logged-in device that keeps a preference
     * policy (idle timeout 10 min): the EMM policy counts as applied and its idle timeout (5 min) wins.
     */
    @Test
    public void emmPolicyAppliedWhileLoggedInTakesOver() throws Exception {
        logInWithRegisteredDeploy();
        SrsDevices srs = registered();
        base.service.onPolicyUpdate("pref-2", "md5-2", "{\"policy_id\":\"pref-2\",\"policy_md5\":\"md5-2\","
                + "\"pref_policy_settings\":{\"idle_session_timeout\":{\"setting\":\"10\"}}}");
        srs.setEmmPolicy(Map.of("stb_team_id", "7", "policy_id", "emm-1", "version", "3", "emm_streamer_pref_policy_settings",
                Map.of("enabled", true, "idle_session_timeout", Map.of("setting", "5"))));
        base.cloud.fulong().command(DeviceInfo.getUniqueId(app), "enable_emm_policies", true);
        base.service.onPolicyUpdateRequested();
        StreamerPreferences preferences = new StreamerPreferences(app);
        base.await(() -> preferences.isEmmPolicyApplied() && engine().getIdleTimeoutSecs() == 300);
    }

    /** A push wakeup while logged in registers the device with the server again, with no new login. */
    @Test
    public void wakeupWhileLoggedInRegistersTheDeviceAgain() throws Exception {
        base.logIn();
        SrsDevices srs = registered();
        JsonObject first = srs.inits().values().iterator().next();
        int signIns = base.cloud.fulong().signIns().size();

        base.controller.withIntent(new Intent(StreamerService.ACTION_WAKEUP)).startCommand(0, 2);
        base.await(() -> srs.inits().values().iterator().next() != first);
        assertEquals(signIns, base.cloud.fulong().signIns().size());
        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_STARTED, base.state());
    }

    /** A reboot action posts the countdown notice; when it runs out the reboot goes to the device add-on. */
    @Test
    public void rebootActionCountsDownThenRebootsThroughTheAddon() throws Exception {
        base.logInWithRebootingAddon();

        base.service.onActionPrimary(GsonHolder.getGson().fromJson(
                "{\"action_id\":\"r1\",\"action_type\":1,\"action_log_id\":\"L1\",\"reboot_warn\":30}", FulongActionJson.class));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        base.await(() -> shadowOf(nm).getNotification(NotifyId.REBOOT) != null);
        PowerManager power = app.getSystemService(PowerManager.class);
        assertEquals(0, shadowOf(power).getTimesRebooted());
        shadowOf(base.worker()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, shadowOf(power).getTimesRebooted());
    }

    /** The server's policy-update request (message 13) fetches the policy and applies it: no chat sessions. */
    @Test
    public void policyUpdateRequestAppliesTheServerPolicy() throws Exception {
        ShadowStreamerGlobal engine = base.logIn();
        // The server changes the policy after the device's registration has fetched it.
        SrsDevices srs = registered();
        srs.setServerPolicy(Map.of("policy", Map.of("chat_session", Map.of("setting", "0"))));
        assertTrue(engine.getServerOption().chatSessionConcurrent > 0);

        base.service.onPolicyUpdateRequested();
        base.await(() -> engine.getServerOption().chatSessionConcurrent == 0);
    }

    /**
     * The user's answer to a service-desk permission (SERVICE_DESK) reaches the support session on
     * the server; CLEAR_GATEWAY goes back to the default device id and logs out.
     */
    @Test
    public void serviceDeskAnswerReachesTheServerAndClearGatewayLogsOut() throws Exception {
        base.logIn();
        base.cloud.fulong().addSupportSession("T1", "42", "open", "Printer jam");
        SrsManager.TokenParam param = new SrsManager.TokenParam();
        param.supportSessionId = "42";
        param.supportTeamId = "T1";
        base.service.onNewAccessToken(StreamerCallback.AccessType.SERVICE_DESK, "svc-token", param);
        base.settle();

        base.broadcast(new Intent(StreamerService.ACTION_SERVICE_DESK)
                .putExtra("PERMISSION_ID", 7).putExtra("PERMISSION", 0x84).putExtra("RESULT", true));
        base.await(() -> base.cloud.fulong().grants().get("T1/42") != null);
        JsonObject granted = (JsonObject) base.cloud.fulong().grants().get("T1/42");
        assertEquals(1, granted.get("result").getAsInt());
        assertEquals(0x84, granted.get("grant_permission").getAsLong());

        base.broadcast(new Intent(StreamerService.ACTION_CLEAR_GATEWAY));
        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_STOP, base.state());
        assertFalse(engine().isStarted());
        assertEquals(DeviceInfo.getUniqueId(app), new StreamerPreferences(app).getCustomId());
    }

    private static List<String> logs(SrsDevices srs) {
        List<String> logs = new ArrayList<>();
        for (Map<String, String> log : srs.sessionLogs()) logs.add(log.get("type") + ":" + log.get("log_id"));
        return logs;
    }

    /**
     * A desktop session's start log gets its log id from the server; the voice call's accept and
     * hang-up reach the session events under that id (permission 39: type 1, then type 2), and the
     * session's end sends the stop log.
     */
    @Test
    public void sessionStartLogIdCarriesTheCallEvents() throws Exception {
        ShadowStreamerGlobal engine = base.logIn();
        SrsDevices srs = base.cloud.fulong().srs();
        // A peer as the relay describes it, with its device uuid (the session log's key).
        SessionOption peer = new SessionOption();
        peer.sessionType = SessionInfo.SessionType.DESKTOP.ordinal();
        peer.cSpid = "tech@example.com";
        peer.cUUID = "peer-1";
        long id = engine.createSession(peer);
        engine.startSession(id, 1920, 1080);
        base.await(() -> base.control().getSessionManager().get(id).getInfo().logId != null);
        long logId = base.control().getSessionManager().get(id).getInfo().logId;
        assertEquals("1", srs.sessionLogs().get(0).get("type"));
        assertEquals("peer-1", srs.sessionLogs().get(0).get("uuid"));

        base.ring(id);
        base.control().getSessionManager().getVoipManager().accept();
        base.settle();
        base.control().getSessionManager().getVoipManager().hangup();
        String key = String.valueOf(logId);
        base.await(() -> base.cloud.events().events().getOrDefault(key, List.of()).size() == 2);
        List<Map<String, String>> events = base.cloud.events().events().get(key);
        assertEquals("39", events.get(0).get("category"));
        assertEquals("1", events.get(0).get("type"));
        assertEquals("2", events.get(1).get("type"));

        engine.stopSession(id, 1);
        base.await(() -> logs(srs).contains("2:" + logId));
    }

    /**
     * The session holds a wake lock while it runs; an accepted call takes the voice-call audio focus
     * and the communication mode, and hanging up gives both back.
     */
    @Test
    public void callTakesAudioFocusAndSessionHoldsTheWakeLock() throws Exception {
        ShadowStreamerGlobal engine = base.logIn();
        AudioManager audio = app.getSystemService(AudioManager.class);
        ShadowAudioManager shadowAudio = shadowOf(audio);
        long id = base.startSession(engine, SessionInfo.SessionType.DESKTOP, 1920, 1080);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("ST:SESSION", shadowOf(lock).getTag());
        assertTrue(lock.isHeld());

        VoiceCallController call = base.control().getSessionManager().getVoipManager();
        base.ring(id);
        assertNull(shadowAudio.getLastAudioFocusRequest());
        call.accept();
        base.settle();
        ShadowAudioManager.AudioFocusRequest focus = shadowAudio.getLastAudioFocusRequest();
        assertNotNull(focus);
        assertEquals(AudioManager.STREAM_VOICE_CALL, focus.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.durationHint);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        call.hangup();
        base.settle();
        assertEquals(focus.listener, shadowAudio.getLastAbandonedAudioFocusListener());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        engine.stopSession(id, 1);
        base.settle();
        assertFalse(lock.isHeld());
    }

    /**
     * A preference policy (idle timeout 5 min, at most 15 fps), an EMM policy and a new device
     * name arrive; at the next login the server hears the stored policy ids and the name, and the
     * engine and sessions get the timeout and frame rate.
     */
    @Test
    public void storedPoliciesAndNameReachTheNextLogin() throws Exception {
        StreamerService service = base.create(new Intent());
        service.onPolicyUpdate("pref-2", "md5-2", "{\"policy_id\":\"pref-2\",\"policy_md5\":\"md5-2\","
                + "\"pref_policy_settings\":{\"idle_session_timeout\":{\"setting\":\"5\"},"
                + "\"max_fps\":{\"setting\":\"15\"}}}");
        service.onSettingsPolicyUpdated("emm-1", "3", "{\"policy_id\":\"emm-1\",\"version\":\"3\","
                + "\"emm_streamer_pref_policy_settings\":{\"enabled\":false}}");
        service.onDeviceNameChanged("Kiosk 7");
        base.settle();

        ShadowStreamerGlobal engine = base.logIn();
        SrsDevices srs = base.cloud.fulong().srs();
        base.await(() -> !srs.policies().isEmpty());
        assertTrue(engine.isStarted());
        assertEquals(300, engine.getIdleTimeoutSecs());
        assertEquals(Integer.valueOf(15), base.control().getSessionManager().getMaxFps());
        assertEquals("Kiosk 7", srs.inits().values().iterator().next().get("name").getAsString());
        JsonObject sent = srs.policies().values().iterator().next().get(0);
        JsonObject preference = sent.getAsJsonObject("preference_policy");
        assertEquals("pref-2", preference.get("id").getAsString());
        assertEquals("md5-2", preference.get("md5").getAsString());
        JsonObject emm = sent.getAsJsonObject("emm_policies").getAsJsonObject("streamer_policy");
        assertEquals("emm-1", emm.get("id").getAsString());
        assertEquals("3", emm.get("version").getAsString());
    }

    /** A log_off command from the cloud logs the service out. */
    @Test
    public void logOffCommandLogsTheServiceOut() throws Exception {
        ShadowStreamerGlobal engine = base.logIn();
        base.command("log_off", List.of("Logged off by the admin"));
        base.await(() -> base.state() == StreamerService.ServerStatus.STATUS_SERVER_STOP);
        assertFalse(engine.isStarted());
    }

    /** change_unique_id from the cloud gives the device a new random id, kept as its custom id. */
    @Test
    public void changeUniqueIdCommandGivesTheDeviceANewId() throws Exception {
        base.logIn();
        String before = DeviceInfo.getUniqueId(app);
        base.command("change_unique_id", true);
        base.await(() -> !DeviceInfo.getUniqueId(app).equals(before));
        assertEquals(DeviceInfo.getUniqueId(app), new StreamerPreferences(app).getCustomId());
    }

    /** update_preference_policy on a policy answer fetches the team's preference policy: its idle timeout reaches the engine. */
    @Test
    public void updatePreferencePolicyCommandAppliesTheTeamsPolicy() throws Exception {
        ShadowStreamerGlobal engine = base.logIn();
        registered().setPreferencePolicy(Map.of("stb_team_id", "0", "policy_id", "pref-3", "policy_md5", "md5-3",
                "pref_policy_settings", Map.of("idle_session_timeout", Map.of("setting", "5"))));
        base.command("update_preference_policy", true);
        base.await(() -> engine.getIdleTimeoutSecs() == 300);
    }

    /**
     * A PIN the user enters stands for a service-desk token: the token the service makes with it
     * comes back with its support session, whose status the cloud's ss_info has the app fetch.
     */
    @Test
    public void pinTokenBringsItsSupportSession() throws Exception {
        base.cloud = CloudServer.start();
        base.cloud.fulong().addAccount("user@example.com", "secret");
        base.cloud.fulong().addSupportSession("7", "42", "open", "Printer jam");
        base.cloud.fulong().addSessionCode("desk-token", "7", "42");
        base.cloud.fulong().addPin("123456", "desk-token", 0);
        // As at every start after the first, the app pins its stored id (StreamerApp), which a token keeps.
        DeviceInfo.setUniqueIdOverride(DeviceInfo.getUniqueId(app));
        base.logIn();
        List<String> heard = new ArrayList<>();
        NoOpEventListener listener = new NoOpEventListener() {
            @Override
            public void onSupportSessionStatus(String sessionId, int status) {
                heard.add(sessionId + ":" + status);
            }

            @Override
            public void onSessionIdChanged(String sessionId) {
                heard.add(sessionId);
            }
        };
        base.control().registerCallback(listener).lookupPin("123456");
        base.await(() -> heard.contains("42"));
        base.command("ss_info", true);
        base.await(() -> heard.contains("42:1"));
        // The support session holds its listeners weakly: this one must live until here
        Reference.reachabilityFence(listener);
    }

    /** A notice the cloud holds comes with its sign-in and heartbeat answers and reaches the service's notifications. */
    @Test
    public void cloudNoticeReachesTheNotifications() throws Exception {
        base.cloud = CloudServer.start();
        base.cloud.fulong().addAccount("user@example.com", "secret");
        base.cloud.fulong().addNotification(Map.of("id", 5, "kind", "info", "severity", 2,
                "until", "2099-01-01 00:00:00", "text", "Maintenance tonight", "link", "https://status.example"));
        base.logIn();
        base.await(() -> !base.control().getNotificationScheduler().getActiveNotifications().isEmpty());
        List<Notification2> notices = base.control().getNotificationScheduler().getActiveNotifications();
        assertEquals("Maintenance tonight", notices.get(0).getText());
    }
}
