package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;

import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.session.voip.VoiceCallController;
import com.galsario.stubs.cloud.SrsDevices;
import com.galsario.stubs.engine.ShadowStreamerGlobal;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The logged-in service's session jobs on the stand-in server and engine: the policy stores and
 * device name kept for the next login, a voice call's audio focus and the session's wake lock, and
 * a session's log and events on the server. Built on StreamerServiceTest's helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceSessionJobsTest {

    private final StreamerServiceTest base = new StreamerServiceTest();

    @Before
    public void setUp() throws Exception {
        base.setUp();
    }

    @After
    public void tearDown() throws Exception {
        base.tearDown();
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
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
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
}
